/*
 * Turns a SyncML message context into XML or WBXML text through an XmlPull serializer. The public
 * entry points store a new serializer and the indent flag in static fields, then write the SyncML
 * root, an optional SyncHdr and an optional SyncBody. Every private helper writes through those
 * static fields, so helpers only work inside a write call, and calls share that state. Body
 * commands are grouped by runtime type and written in a fixed order: Alert, then Status, then
 * Replace, then Results. Most helpers write nothing for a null argument, so optional parts
 * disappear from the output instead of producing empty elements.
 */
package com.talletia.zdm.c.c.syncml;

import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.Results;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SourceRef;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeWriter;
import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.Command;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.xml.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class SyncMLWriter {
    /**
     * Serializer used by every helper; it is null until write assigns it, and each write call
     * replaces it.
     */
    private static XmlSerializer serializer;
    /**
     * True for plain XML output only; it decides whether writeNewline adds line-break text nodes.
     */
    private static boolean indent;

    private static void writeNewline() throws IOException {
        if (indent) {
            serializer.text("\n");
        }
    }

    /**
     * The nonce goes out in Base64 form, inside CDATA, with the metinf namespace; a null nonce
     * writes nothing.
     */
    private static void writeNextNonce(Nonce nextNonce) throws IOException {
        if (nextNonce != null) {
            writeElement("NextNonce", nextNonce.getBase64Value(), "syncml:metinf", true);
        }
    }

    /**
     * Source tags are written whenever the source object exists, but LocURI and LocName each
     * vanish when null, because writeElement skips null content.
     */
    private static void writeSource(Source source) throws IOException {
        if (source != null) {
            String uri = source.getLocUri();
            String name = source.getLocName();
            writeStartTag("Source");
            writeTextElement("LocURI", uri);
            writeTextElement("LocName", name);
            writeEndTag("Source");
        }
    }

    /**
     * Meta is written as a sibling after SourceRef, not nested inside it.
     */
    private static void writeSourceRef(SourceRef sourceRef) throws IOException {
        if (sourceRef != null) {
            writeTextElement("SourceRef", sourceRef.getValue());
            writeMeta(sourceRef.getMeta());
        }
    }

    /**
     * Final appears only when the message has a final flag and that flag is true;
     * writeEmptyElement drops a false value.
     */
    private static void writeSyncBody(ResponseMessage message) throws IOException {
        writeStartTag("SyncBody");
        writeCommands((SyncCommand[]) message.getCommands().toArray(new SyncCommand[0]));
        if (message.hasFinal()) {
            writeEmptyElement("Final", message.isFinal());
        }
        writeEndTag("SyncBody");
    }

    /**
     * Child order follows the SyncHdr layout: version fields, IDs, Target, Source, RespURI,
     * NoResp, Cred, Meta. VerDTD is optional, but getVerProto and getSessionId are dereferenced
     * directly, so both must be non-null.
     */
    private static void writeSyncHeader(ProtocolConfig tmp) throws IOException {
        writeStartTag("SyncHdr");
        VerDtd verDtd = tmp.getVerDtd();
        if (verDtd != null) {
            writeTextElement("VerDTD", verDtd.getValue());
        }
        writeTextElement("VerProto", tmp.getVerProto().getValue());
        writeTextElement("SessionID", tmp.getSessionId().getValue());
        writeTextElement("MsgID", tmp.getMsgId());
        writeTarget(tmp.getTarget());
        writeSource(tmp.getSource());
        writeTextElement("RespURI", tmp.getRespUri());
        writeEmptyElement("NoResp", tmp.getNoResp());
        writeCred(tmp.getCred());
        writeMeta(tmp.getMeta());
        writeEndTag("SyncHdr");
    }

    /**
     * The encoding is given both to the output stream and to the XML declaration, so the two
     * always agree.
     */
    public static void write(MessageContext packet, OutputStream os, String encoding, boolean asWbxml)
            throws IOException {
        serializer = XmlUtils.createSerializer(asWbxml);
        serializer.setOutput(os, encoding);

        // line breaks are only written for plain XML output
        indent = !asWbxml;

        // The XML declaration is written with standalone set to true.
        serializer.startDocument(encoding, true);
        writeNewline();

        // The root element carries the SyncML 1.2 namespace as a plain xmlns attribute.
        writeStartTagWithNamespace("SyncML", "SYNCML:SYNCML1.2");

        ProtocolConfig syncHeader = packet.getSyncHdr();
        ResponseMessage syncBody = packet.getSyncBody();

        // Header and body are each optional; with both null the output is just an empty SyncML
        // root.
        if (syncHeader != null) {
            writeSyncHeader(syncHeader);
        }

        if (syncBody != null) {
            writeSyncBody(syncBody);
        }

        writeEndTag("SyncML");

        // endDocument closes any tags left open and flushes the serializer output.
        serializer.endDocument();
    }

    private static void writeTarget(Target target) throws IOException {
        if (target != null) {
            String uri = target.getLocUri();
            String name = target.getLocName();
            writeStartTag("Target");
            writeTextElement("LocURI", uri);
            writeTextElement("LocName", name);
            writeEndTag("Target");
        }
    }

    /**
     * Meta follows TargetRef as a sibling element; a null reference writes nothing.
     */
    private static void writeTargetRef(CommandData targetRef) throws IOException {
        if (targetRef != null) {
            writeTextElement("TargetRef", targetRef.getValue());
            writeMeta(targetRef.getMeta());
        }
    }

    /**
     * Chal contains only its Meta element.
     */
    private static void writeChal(AuthHeader chal) throws IOException {
        if (chal != null) {
            writeStartTag("Chal");
            writeMeta(chal.getMeta());
            writeEndTag("Chal");
        }
    }

    /**
     * A management tree takes precedence: when one is present, the plain data string is not
     * written.
     */
    private static void writeDataObject(DataObject dataObj, AuthMeta meta) throws IOException {
        if (dataObj != null) {
            MgmtTree mgmtTree = dataObj.getMgmtTree();
            if (mgmtTree != null) {
                // a management tree is embedded as serialized text without CDATA
                byte[] data = MgmtTreeWriter.toBytes(mgmtTree);
                writeElement("Data", new String(data), null, false);
            } else {
                writeTextElement("Data", dataObj.getData());
            }
        }
    }

    /**
     * Meta comes from the credential's auth info, which is read without a null check, then Data
     * follows.
     */
    private static void writeCred(Cred cred) throws IOException {
        if (cred != null) {
            writeStartTag("Cred");
            writeMeta(cred.getAuthInfo().getMeta());
            writeTextElement("Data", cred.getData());
            writeEndTag("Cred");
        }
    }

    /**
     * Shorthand for writeTextWithMeta with no meta.
     */
    private static void writeText(IntValue textElement) throws IOException {
        writeTextWithMeta(textElement, null);
    }

    /**
     * Only a Data element is written, and nothing at all when the element or its data is null.
     */
    private static void writeTextWithMeta(IntValue textElement, AuthMeta meta) throws IOException {
        if (textElement != null) {
            String data = textElement.getData();
            if (data != null) {
                writeTextElement("Data", data);
            }
        }
    }

    /**
     * Child order is Target, Source, Meta, Data, MoreData; MoreData appears only when the flag is
     * true.
     */
    private static void writeItem(CommandItem item) throws IOException {
        writeStartTag("Item");
        writeTarget(item.getTarget());
        writeSource(item.getSource());
        AuthMeta format = item.getMeta();
        writeMeta(format);
        writeDataObject(item.getData(), format);
        writeEmptyElement("MoreData", item.isMoreData());
        writeEndTag("Item");
    }

    /**
     * Writes the fields every command shares; the caller writes the wrapping element (Alert,
     * Replace) around them. Items are written in list order.
     */
    private static void writeCommand(Command command) throws IOException {
        if (command != null) {
            writeTextElement("CmdID", command.getCmdId().getValue());
            writeEmptyElement("NoResp", command.getNoResp());
            writeCred(command.getCred());
            writeMeta(command.getMeta());
            CommandItem[] items = command.getItems().toArray(new CommandItem[0]);
            for (int i = 0; i < items.length; i++) {
                writeItem(items[i]);
            }
        }
    }

    /**
     * Size uses no namespace and CDATA, while Format, Type, Mark and the two limits carry the
     * metinf namespace. For example, a size of 1024 becomes a Size element with CDATA 1024. Every
     * child is omitted when its value is null.
     */
    private static void writeMeta(AuthMeta meta) throws IOException {
        if (meta != null) {
            writeStartTag("Meta");

            Long size = meta.getSize();
            if (size != null) {
                writeTextElement("Size", "" + size);
            }

            String format = meta.getFormat();
            String type = meta.getType();
            String mark = meta.getMark();
            writeElement("Format", format, "syncml:metinf", true);
            writeElement("Type", type, "syncml:metinf", false);
            writeElement("Mark", mark, "syncml:metinf", false);
            writeNextNonce(meta.getNextNonce());

            Long maxMsgSize = meta.getMaxMsgSize();
            if (maxMsgSize != null) {
                writeElement("MaxMsgSize", String.valueOf(maxMsgSize), "syncml:metinf", false);
            }

            Long maxObjSize = meta.getMaxObjSize();
            if (maxObjSize != null) {
                writeElement("MaxObjSize", String.valueOf(maxObjSize), "syncml:metinf", false);
            }
            writeEndTag("Meta");
        }
    }

    /**
     * The newline after the start tag puts child elements on their own lines in XML mode.
     */
    private static void writeStartTag(String tag) throws IOException {
        serializer.startTag(null, tag);
        writeNewline();
    }

    /**
     * Only Boolean.TRUE produces output: an element with empty content and no text node. Null and
     * false write nothing.
     */
    public static void writeEmptyElement(String tag, Boolean value) throws IOException {
        if (value != null && value == true) {
            writeTextElement(tag, "");
        }
    }

    private static void writeTextElement(String tag, String content) throws IOException {
        writeElement(tag, content, null, true);
    }

    /**
     * Null content writes nothing. Empty content writes an element with no text. The namespace is
     * set through a literal xmlns attribute, and useCdata picks a CDATA section or escaped text.
     */
    private static void writeElement(String tag, String content, String namespace, boolean useCdata)
            throws IOException {
        if (content != null) {
            serializer.startTag(null, tag);
            if (namespace != null) {
                serializer.attribute(null, "xmlns", namespace);
            }
            if (content.length() != 0) {
                if (useCdata) {
                    serializer.cdsect(content);
                } else {
                    serializer.text(content);
                }
            }
            serializer.endTag(null, tag);
            writeNewline();
        }
    }

    /**
     * Grouping reorders the commands. For example, input Results, Alert, BatchCommand comes out as
     * Alert, Status, Results. A command that is none of these four types is not written.
     */
    private static void writeCommands(SyncCommand[] commands) throws IOException {
        Alert[] alertCommands = (Alert[]) DmCommandFactory.filterByType(commands, Alert.class).toArray(new Alert[0]);
        BatchCommand[] batchCommand = (BatchCommand[]) DmCommandFactory.filterByType(commands, BatchCommand.class).toArray(new BatchCommand[0]);
        DevInfoCommand[] devInfoCommand = (DevInfoCommand[]) DmCommandFactory.filterByType(commands, DevInfoCommand.class).toArray(new DevInfoCommand[0]);
        Results[] resultsCommand = (Results[]) DmCommandFactory.filterByType(commands, Results.class).toArray(new Results[0]);
        writeAlerts(alertCommands);
        writeStatuses(batchCommand);
        writeReplaces(devInfoCommand);
        writeResults(resultsCommand);
    }

    /**
     * Each DevInfoCommand is wrapped in a Replace element, and null entries are skipped.
     */
    private static void writeReplaces(DevInfoCommand[] devInfoCommand) throws IOException {
        for (int i = 0, totalLines = devInfoCommand.length; i < totalLines; i++) {
            if(null != devInfoCommand[i]) {
                writeStartTag("Replace");
                writeCommand(devInfoCommand[i]);
                writeEndTag("Replace");
            }
        }
    }

    /**
     * Child order is CmdID, MsgRef, CmdRef, Meta, then each item in list order; null entries are
     * skipped.
     */
    private static void writeResults(Results[] resultsCommand) throws IOException {
        for (int i = 0, totalLines = resultsCommand.length; i < totalLines; i++) {
            if (null != resultsCommand[i]) {
                writeStartTag("Results");
                writeTextElement("CmdID", resultsCommand[i].getCmdId().getValue());
                writeTextElement("MsgRef", resultsCommand[i].getMsgRef());
                writeTextElement("CmdRef", resultsCommand[i].getCmdRef());
                writeMeta(resultsCommand[i].getMeta());
                ArrayList<CommandItem> commdItems = resultsCommand[i].getItems();
                for(int m = 0; m < commdItems.size(); m++) {
                    writeItem(commdItems.get(m));
                }
                writeEndTag("Results");
            }
        }
    }

    /**
     * Each BatchCommand is written as a Status element. Its entries are read without a null check,
     * so the array must not hold nulls.
     */
    private static void writeStatuses(BatchCommand[] batchCommand) throws IOException {
        for (int i = 0, totalLines = batchCommand.length; i < totalLines; i++) {
            writeStartTag("Status");
            writeTextElement("CmdID", batchCommand[i].getCmdId().getValue());
            writeTextElement("MsgRef", batchCommand[i].getMsgRef());
            writeTextElement("CmdRef", batchCommand[i].getCmdRef());
            writeTextElement("Cmd", batchCommand[i].getCmd());
            // Target and source reference lists are optional; a null list writes no references.
            if(null != batchCommand[i].getTargetRefs()) {
                CommandData[] commandData = batchCommand[i].getTargetRefs().toArray(new CommandData[0]);
                for(int m = 0; m < commandData.length; m ++) {
                    writeTargetRef(commandData[m]);
                }
            }
            if(null != batchCommand[i].getSourceRefs()) {
                SourceRef[] sourceRef = batchCommand[i].getSourceRefs().toArray(new SourceRef[0]);
                for(int m = 0; m < sourceRef.length; m ++) {
                    writeSourceRef(sourceRef[m]);
                }
            }
            writeCred(batchCommand[i].getCred());
            writeChal(batchCommand[i].getChal());
            writeText(batchCommand[i].getData());
            // getItems is dereferenced directly, so the item list must be non-null.
            CommandItem[] items = batchCommand[i].getItems().toArray(new CommandItem[0]);
            if(items != null) {
                for(int m = 0; m < items.length; m ++) {
                    writeItem(items[m]);
                }
            }
            writeEndTag("Status");
        }
    }

    /**
     * Common command fields come first, then Data and Correlator.
     */
    private static void writeAlerts(Alert[] alertCommands) throws IOException {
        for (int i = 0, totalLines = alertCommands.length; i < totalLines; i++) {
            if(null != alertCommands[i]) {
                writeStartTag("Alert");
                writeCommand(alertCommands[i]);
                // Concatenating with an empty string writes the string form of whatever getData
                // returns.
                writeTextElement("Data", "" + alertCommands[i].getData());
                writeTextElement("Correlator", alertCommands[i].getCorrelator());
                writeEndTag("Alert");
            }
        }
    }


    /**
     * Writes the whole message as UTF-8 into memory and returns the bytes.
     */
    public static byte[] toBytes(MessageContext packet, boolean asWbxml) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        write(packet, baos, "UTF-8", asWbxml);
        return baos.toByteArray();
    }

    /**
     * Closing tags also get a trailing line break, so sibling elements line up in XML mode.
     */
    private static void writeEndTag(String tag) throws IOException {
        serializer.endTag(null, tag);
        writeNewline();
    }

    /**
     * Used only for the root element, where the namespace must sit on the start tag before any
     * children.
     */
    private static void writeStartTagWithNamespace(String tag, String namespace) throws IOException {
        serializer.startTag(null, tag);
        serializer.attribute(null, "xmlns", namespace);
        writeNewline();
    }
}
