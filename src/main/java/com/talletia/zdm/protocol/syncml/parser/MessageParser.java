/*
 * Reads a SyncML message in two passes: parse uses a pull parser, XML or WBXML by the flag, to
 * build a generic Element tree of the whole message, then maps that tree onto the model. toHeader
 * fills the header config, and toBody and toCommands turn each SyncBody child into a command
 * through toCommand. toCommand dispatches on the element name, recurses into Atomic and Sequence,
 * and returns null for names it does not handle, so those drop out. Items pass through toItem,
 * whose Data may also be parsed as a management tree; Meta, Cred, Target and Source are read by
 * small null-safe helpers.
 */
package com.talletia.zdm.protocol.syncml.parser;

import com.talletia.zdm.command.DmException;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeReader;
import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.AtomicCommand;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.CommandSource;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.ItemListCommand;
import com.talletia.zdm.syncml.model.ItemProcessCommand;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.MessageId;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.ProtocolVersion;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.Results;
import com.talletia.zdm.syncml.model.SessionId;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SourceRef;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.TreeSourceA;
import com.talletia.zdm.syncml.model.TreeSourceB;
import com.talletia.zdm.syncml.model.TreeSourceC;
import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.util.log.Logger;
import com.talletia.zdm.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a SyncML DM 1.2 message (XML or WBXML) into the message model: SyncHdr (VerDTD, VerProto,
 * SessionID, MsgID, Target, Source, RespURI, NoResp, Cred, Meta) and SyncBody (Status, Alert, Add,
 * Replace, Delete, Copy, Exec, Get, Results, Atomic, Sequence, Final). Item Data holding a TNDS
 * MgmtTree, as markup or as text, is also read as a tree. Elements the DM protocol does not use
 * are skipped.
 */
public class MessageParser {

    /** A parsed element: name, text and children. */
    private static final class Element {
        final String name;
        /**
         * Concatenation of every TEXT event directly inside this element, including whitespace
         * between child tags; it is left untrimmed here so toData can keep data exactly as sent.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Children in document order, which toCommands relies on to keep commands in message
         * order.
         */
        final List<Element> children = new ArrayList<Element>();

        Element(String name) {
            this.name = name;
        }

        /**
         * Linear search returning the first child of that name, or null, so a repeated
         * single-valued element such as a second Target is ignored by callers of this method.
         */
        Element child(String childName) {
            for (Element e : children) {
                if (e.name.equals(childName)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * All children of that name in order, or an empty list when there are none; used for
         * repeated elements such as Item, TargetRef and SourceRef.
         */
        List<Element> all(String childName) {
            List<Element> result = new ArrayList<Element>();
            for (Element e : children) {
                if (e.name.equals(childName)) {
                    result.add(e);
                }
            }
            return result;
        }

        /**
         * Trimmed text of the first such child: null when absent, and an empty string when present
         * but empty. For example, <CmdID> 3 </CmdID> gives "3".
         */
        String text(String childName) {
            Element e = child(childName);
            return e == null ? null : e.text.toString().trim();
        }

        /**
         * Presence test for empty marker elements such as NoResp, MoreData and Final, whose text
         * is never looked at.
         */
        boolean has(String childName) {
            return child(childName) != null;
        }
    }

    public static MessageContext parse(byte[] data, boolean wbxml)
            throws IOException, XmlPullParserException, DmException {
        XmlPullParser parser = XmlUtils.createParser(wbxml);
        // A null encoding lets the parser detect the encoding from the input.
        parser.setInput(new ByteArrayInputStream(data), null);
        // Skips leading events until the first start tag; a document with no elements reaches
        // END_DOCUMENT and is rejected below.
        int type = parser.next();
        while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            type = parser.next();
        }
        if (type != XmlPullParser.START_TAG || !"SyncML".equals(parser.getName())) {
            throw new DmException("Not a SyncML message");
        }
        // The parser stands on the SyncML start tag here, so the whole message is read into memory
        // at once.
        Element root = readElement(parser);
        Element hdr = root.child("SyncHdr");
        Element body = root.child("SyncBody");
        // Both parts are required; a message missing either fails with DmException instead of
        // yielding a partial context.
        if (hdr == null || body == null) {
            throw new DmException("SyncHdr or SyncBody is missing");
        }
        return new MessageContext(toHeader(hdr), toBody(body));
    }

    /** Reads the element the parser stands on, up to and including its end tag. */
    private static Element readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Precondition: the parser is positioned on a START_TAG. Attributes are not read, and
        // recursion depth follows the nesting depth of the message.
        Element element = new Element(parser.getName());
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                element.children.add(readElement(parser));
            } else if (type == XmlPullParser.TEXT) {
                // Several TEXT events, for example text split around a child element, are appended
                // in order.
                element.text.append(parser.getText());
            } else if (type == XmlPullParser.END_TAG) {
                // This END_TAG belongs to this element, because nested start tags were consumed by
                // the recursive call.
                return element;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                // A message cut off inside an element fails here instead of returning a truncated
                // tree.
                throw new XmlPullParserException("Unexpected end of message in " + element.name);
            }
        }
    }

    private static ProtocolConfig toHeader(Element hdr) throws DmException {
        // Each version and session value is wrapped only when present, so missing header elements
        // give null fields; NoResp counts by presence alone.
        String verDtd = hdr.text("VerDTD");
        String verProto = hdr.text("VerProto");
        String sessionId = hdr.text("SessionID");
        return new ProtocolConfig(verDtd == null ? null : new VerDtd(verDtd),
                verProto == null ? null : new ProtocolVersion(verProto),
                sessionId == null ? null : new SessionId(sessionId),
                hdr.text("MsgID"), toTarget(hdr.child("Target")), toSource(hdr.child("Source")),
                hdr.text("RespURI"), hdr.has("NoResp"), toCred(hdr.child("Cred")), toMeta(hdr.child("Meta")));
    }

    private static ResponseMessage toBody(Element body) throws DmException, IOException, XmlPullParserException {
        // Final is matched here as a flag, and toCommand skips it without a log line because it is
        // not a command.
        List<SyncCommand> commands = toCommands(body);
        return new ResponseMessage(commands.toArray(new SyncCommand[0]), body.has("Final"));
    }

    private static List<SyncCommand> toCommands(Element parent)
            throws DmException, IOException, XmlPullParserException {
        List<SyncCommand> commands = new ArrayList<SyncCommand>();
        // Unrecognised children come back null and are left out, so the list may be shorter than
        // the child count.
        for (Element e : parent.children) {
            SyncCommand cmd = toCommand(e);
            if (cmd != null) {
                commands.add(cmd);
            }
        }
        return commands;
    }

    private static SyncCommand toCommand(Element e) throws DmException, IOException, XmlPullParserException {
        // The CmdID text is wrapped as given; a command without a CmdID gets null.
        MessageId cmdId = e.has("CmdID") ? new MessageId(e.text("CmdID")) : null;
        boolean noResp = e.has("NoResp");
        String name = e.name;
        if ("Status".equals(name)) {
            return toStatus(e, cmdId);
        }
        if ("Atomic".equals(name)) {
            // Atomic and Sequence recurse over all their own children. CmdID, Meta and NoResp are
            // not command names, so toCommand returns null for them and logs them as skipped,
            // leaving only the nested commands.
            return new AtomicCommand(cmdId, noResp, toMeta(e.child("Meta")),
                    toCommands(e).toArray(new SyncCommand[0]));
        }
        if ("Sequence".equals(name)) {
            return new CommandSource(cmdId, noResp, toMeta(e.child("Meta")),
                    toCommands(e).toArray(new SyncCommand[0]));
        }
        // Any other name, such as a nested Meta or CmdID, yields no command; only Final is skipped
        // without a log line.
        if (!"Alert".equals(name) && !"Add".equals(name) && !"Replace".equals(name) && !"Delete".equals(name)
                && !"Copy".equals(name) && !"Exec".equals(name) && !"Get".equals(name) && !"Results".equals(name)) {
            if (!"Final".equals(name)) {
                Logger.debug("MessageParser: skipped element " + name);
            }
            return null;
        }
        // Cred, Meta and Items are read the same way for every item-carrying command before the
        // type is chosen.
        Cred cred = toCred(e.child("Cred"));
        AuthMeta meta = toMeta(e.child("Meta"));
        List<Element> itemElements = e.all("Item");
        CommandItem[] items = new CommandItem[itemElements.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = toItem(itemElements.get(i));
        }
        if ("Alert".equals(name)) {
            // The alert code comes from Data, so <Data>1226</Data> gives 1226; setTitle stores the
            // Correlator.
            Alert alert = new Alert(cmdId, noResp, cred, toAlertCode(e.text("Data")), items);
            alert.setTitle(e.text("Correlator"));
            return alert;
        }
        // Each remaining name maps to its model class. Only Exec also takes a Correlator, and
        // Results takes MsgRef and CmdRef but no NoResp or Cred.
        if ("Add".equals(name)) {
            return new ItemListCommand(cmdId, noResp, cred, meta, items);
        }
        if ("Replace".equals(name)) {
            return new DevInfoCommand(cmdId, noResp, cred, meta, items);
        }
        if ("Delete".equals(name)) {
            return new TreeSourceA(cmdId, noResp, cred, meta, items);
        }
        if ("Copy".equals(name)) {
            return new ItemProcessCommand(cmdId, noResp, cred, meta, items);
        }
        if ("Exec".equals(name)) {
            return new TreeSourceB(cmdId, noResp, cred, meta, items, e.text("Correlator"));
        }
        if ("Get".equals(name)) {
            return new TreeSourceC(cmdId, noResp, cred, meta, items);
        }
        // Only Results reaches this line, because every other accepted name returned above.
        return new Results(cmdId, e.text("MsgRef"), e.text("CmdRef"), meta, items);
    }

    private static int toAlertCode(String data) throws DmException {
        // A missing Data gives null, which parseInt also rejects with NumberFormatException, so
        // both missing and non-numeric codes become DmException; for example, "abc" fails while
        // "1226" gives 1226.
        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            throw new DmException("Invalid alert code: " + data);
        }
    }

    private static BatchCommand toStatus(Element e, MessageId cmdId)
            throws DmException, IOException, XmlPullParserException {
        // Each TargetRef and SourceRef text is trimmed and kept in document order.
        List<Element> targetRefs = e.all("TargetRef");
        CommandData[] targets = new CommandData[targetRefs.size()];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new CommandData(targetRefs.get(i).text.toString().trim());
        }
        List<Element> sourceRefs = e.all("SourceRef");
        SourceRef[] sources = new SourceRef[sourceRefs.size()];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new SourceRef(sourceRefs.get(i).text.toString().trim());
        }
        Element chal = e.child("Chal");
        String data = e.text("Data");
        List<Element> itemElements = e.all("Item");
        CommandItem[] items = new CommandItem[itemElements.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = toItem(itemElements.get(i));
        }
        // A Chal without Meta still yields an AuthHeader whose meta is null. Data is kept as text
        // in IntValue and is parsed only by getStatusCode.
        return new BatchCommand(cmdId, e.text("MsgRef"), e.text("CmdRef"), e.text("Cmd"), targets, sources,
                toCred(e.child("Cred")), chal == null ? null : new AuthHeader(toMeta(chal.child("Meta"))),
                data == null ? null : new IntValue(data), items);
    }

    private static CommandItem toItem(Element e) throws DmException, IOException, XmlPullParserException {
        return new CommandItem(toTarget(e.child("Target")), toSource(e.child("Source")), toMeta(e.child("Meta")),
                toData(e.child("Data")), e.has("MoreData"));
    }

    /**
     * Text data is kept as it is (not trimmed, since chunks of a large object join up to the
     * announced size). A MgmtTree, as markup or as text, is also read into the tree.
     */
    private static DataObject toData(Element e) throws IOException, XmlPullParserException {
        if (e == null) {
            return null;
        }
        // A MgmtTree given as child elements is written back to markup, so one tree reader handles
        // both forms; otherwise the raw, untrimmed text is kept.
        Element treeElement = e.child("MgmtTree");
        String text = treeElement != null ? toXml(treeElement) : e.text.toString();
        DataObject data = new DataObject(text);
        // Only a trimmed copy is tested and parsed, so leading whitespace does not stop tree
        // detection while the stored text keeps it. Any text starting with <?xml is parsed as a
        // tree as well.
        if (text.trim().startsWith("<MgmtTree") || text.trim().startsWith("<?xml")) {
            XmlPullParser treeParser = XmlUtils.createParser(false);
            treeParser.setInput(new StringReader(text.trim()));
            data.setTree(MgmtTreeReader.read(treeParser));
        }
        return data;
    }

    /** Writes a parsed element back as markup, for the TNDS reader. */
    private static String toXml(Element e) {
        // Rebuilds markup without attributes or namespaces; for example, a MgmtTree holding VerDTD
        // with text 1.2 becomes <MgmtTree><VerDTD>1.2</VerDTD></MgmtTree>.
        StringBuilder sb = new StringBuilder("<").append(e.name).append('>');
        // The text of an element that has children is only the whitespace between them, so it is
        // dropped.
        if (e.children.isEmpty()) {
            sb.append(escape(e.text.toString()));
        }
        for (Element c : e.children) {
            sb.append(toXml(c));
        }
        return sb.append("</").append(e.name).append('>').toString();
    }

    private static String escape(String s) {
        // & is replaced first so that the &amp; produced by the later replacements is not escaped
        // again; for example, a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Target toTarget(Element e) {
        // A Target or Source without LocURI or LocName gets null for that part.
        return e == null ? null : new Target(e.text("LocURI"), e.text("LocName"));
    }

    private static Source toSource(Element e) {
        return e == null ? null : new Source(e.text("LocURI"), e.text("LocName"));
    }

    private static Cred toCred(Element e) {
        // Cred Data is kept as sent, without Base64 decoding.
        return e == null ? null : new Cred(new AuthInfo(toMeta(e.child("Meta")), e.text("Data")));
    }

    /** MetInf children may stand directly in Meta or inside a MetInf element. */
    private static AuthMeta toMeta(Element e) {
        if (e == null) {
            return null;
        }
        // When MetInf is present, only its children are read, and any siblings placed directly in
        // Meta are ignored.
        if (e.has("MetInf")) {
            e = e.child("MetInf");
        }
        AuthMeta meta = new AuthMeta();
        meta.setFormat(e.text("Format"));
        meta.setType(e.text("Type"));
        meta.setMark(e.text("Mark"));
        meta.setSize(toLong(e.text("Size")));
        String nonce = e.text("NextNonce");
        // The nonce is the bytes of the text in the platform default charset; it is not
        // Base64-decoded here.
        if (nonce != null) {
            meta.setNonce(new Nonce(nonce.getBytes()));
        }
        meta.setMaxMsgSize(toLong(e.text("MaxMsgSize")));
        meta.setMaxObjSize(toLong(e.text("MaxObjSize")));
        return meta;
    }

    /**
     * Returns null for a missing or non-numeric value, so a bad size never fails the parse; for
     * example, "1024" gives 1024 and "abc" gives null.
     */
    private static Long toLong(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
