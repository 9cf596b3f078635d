/*
 * Checks SyncML message parsing in both encodings. package1 builds a client message, and
 * SyncMLWriter writes it once as XML and once as WBXML. assertPackage1 checks the parsed result of
 * each. The other tests parse hand-written XML bodies that parse wraps in a fixed header: server
 * commands with a large-object chunk, Exec, a TNDS Add and a Sequence. They also check that
 * malformed messages are refused, and that two chunks of one object are joined through
 * ChunkedItemBuffer.
 */
package com.talletia.zdm.protocol.syncml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talletia.zdm.c.c.syncml.SyncMLWriter;
import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.command.DmException;
import com.talletia.zdm.protocol.wbxml.WbxmlDecoder;
import com.talletia.zdm.sync.auth.ChunkedItemBuffer;
import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.Command;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.MessageId;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.ProtocolVersion;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.SessionId;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SourceRef;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.TreeSourceB;
import com.talletia.zdm.syncml.model.VerDtd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    /** A client package 1 as the session builds it: header with basic Cred, Alert 1200, Replace DevInfo. */
    private static MessageContext package1() {
        // The two values set here come back after parsing as MaxMsgSize 5000 and MaxObjSize 100000
        // (see assertPackage1).
        AuthMeta hdrMeta = new AuthMeta();
        hdrMeta.setMinTimeout(5000L);
        hdrMeta.setMaxTimeout(100000L);
        // The parsed Cred data is expected in encoded form, not as the plain "user:pass" given
        // here.
        ProtocolConfig hdr = new ProtocolConfig(new VerDtd("1.2"), new ProtocolVersion("DM/1.2"),
                new SessionId("1000"), "1", new Target("https://dm.example/dm"), new Source("IMEI:1234"), null,
                false, new Cred(new AuthInfo("syncml:auth-basic", "user:pass", true)), hdrMeta);
        // The nonce goes into the Chal as raw bytes; assertPackage1 Base64-decodes the parsed
        // value and expects "n0nce" again.
        AuthHeader chal = AuthHeader.createMd5();
        chal.setNonce(new Nonce("n0nce".getBytes()));
        // A Status answering the SyncHdr (command ref "0") with code 212, target ref IMEI:1234 and
        // source ref srv.
        BatchCommand status = new BatchCommand(new MessageId("1"), "1", "0", "SyncHdr",
                new CommandData[] {new CommandData("IMEI:1234")}, new SourceRef[] {new SourceRef("srv")}, null,
                chal, new IntValue(212), null);
        // The Status is listed last here, but after the round trip it is the second command.
        // Status commands therefore come ahead of the other commands they were listed after.
        SyncCommand[] cmds = {
            DmCommandFactory.createCommand(new MessageId("2"), false, null, 1200),
            new DevInfoCommand(new MessageId("3"), false, null, null, new CommandItem[] {
                DmCommandFactory.createStringItem("./DevInfo/Mod", "Bud <1> & co"),
                DmCommandFactory.createDataItem("./DevInfo/Ext", "42")}),
            status};
        // The true flag comes back as isLast() on the parsed body.
        return new MessageContext(hdr, new ResponseMessage(cmds, true));
    }

    /**
     * Shared by the XML and WBXML cases, so both encodings must give the same model.
     */
    private static void assertPackage1(MessageContext msg) {
        ProtocolConfig hdr = msg.getSyncHdr();
        assertEquals(new VerDtd("1.2"), hdr.getVerDtd());
        assertEquals(new ProtocolVersion("DM/1.2"), hdr.getVerProto());
        assertEquals("1000", hdr.getSessionIdValue());
        assertEquals("1", hdr.getMsgId());
        assertEquals("https://dm.example/dm", hdr.getTarget().getLocUri());
        assertEquals("IMEI:1234", hdr.getSource().getLocUri());
        assertEquals("syncml:auth-basic", hdr.getCred().getType());
        assertEquals("dXNlcjpwYXNz", hdr.getCred().getData());
        assertEquals(Long.valueOf(5000), hdr.getMeta().getMaxMsgSize());
        assertEquals(Long.valueOf(100000), hdr.getMeta().getMaxObjSize());
        ResponseMessage body = msg.getSyncBody();
        assertTrue(body.isLast());
        List<SyncCommand> cmds = body.getCommands();
        assertEquals(3, cmds.size());
        Alert alert = (Alert) cmds.get(0);
        assertEquals(1200, alert.getAlertCode());
        assertEquals("2", alert.getCmdId().getValue());
        BatchCommand status = (BatchCommand) cmds.get(1);
        assertEquals(212, status.getStatusCode());
        assertEquals("SyncHdr", status.getCmd());
        assertEquals("0", status.getCmdRef());
        assertEquals("IMEI:1234", status.getTargetRefs().get(0).getValue());
        assertEquals("srv", status.getSourceRefs().get(0).getValue());
        assertEquals("syncml:auth-md5", status.getChallenge().getType());
        assertEquals("b64", status.getChallenge().getFormat());
        // the Chal carries the nonce Base64-encoded, as its Format says
        assertEquals("n0nce", new String(com.talletia.zdm.util.id.Base64.decode(status.getChallenge().getNextNonce().getValue())));
        DevInfoCommand replace = (DevInfoCommand) cmds.get(2);
        assertEquals(2, replace.getItems().size());
        CommandItem mod = replace.getItems().get(0);
        assertEquals("./DevInfo/Mod", mod.getSource().getLocUri());
        assertEquals("Bud <1> & co", mod.getData().getData());
        assertEquals("chr", mod.getMeta().getFormat());
        assertEquals("int", replace.getItems().get(1).getMeta().getFormat());
    }

    @Test
    public void package1RoundTripsThroughXmlAndWbxml() throws Exception {
        // The second argument picks the encoding: false for XML, true for WBXML.
        byte[] xml = SyncMLWriter.toBytes(package1(), false);
        assertPackage1(MessageParser.parse(xml, false));

        byte[] wbxml = SyncMLWriter.toBytes(package1(), true);
        assertEquals(0x03, wbxml[0]); // WBXML 1.3
        assertPackage1(MessageParser.parse(wbxml, true));
        // Decoding the WBXML tokens back to text must give the element names and values again.
        assertTrue(WbxmlDecoder.decode(wbxml, "UTF-8").contains("<LocURI>./DevInfo/Mod</LocURI>"));
    }

    private static MessageContext parse(String body) throws Exception {
        // The header has no Final element, so each message built here parses with isLast() false.
        String msg = "<SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>"
                + "<SessionID>7</SessionID><MsgID>3</MsgID><Target><LocURI>IMEI:1</LocURI></Target>"
                + "<Source><LocURI>srv</LocURI></Source></SyncHdr><SyncBody>" + body + "</SyncBody></SyncML>";
        return MessageParser.parse(msg.getBytes("UTF-8"), false);
    }

    @Test
    public void serverCommandsLargeObjectsAndTnds() throws Exception {
        // Five commands are sent: Replace, Exec, Add, Sequence and Sync. Only four come back,
        // because the Sync element does not appear in the command list.
        MessageContext msg = parse(
                "<Replace><CmdID>4</CmdID><Item><Target><LocURI>./Ext/Big</LocURI></Target>"
                + "<Meta><MetInf><Size>10</Size><Format>chr</Format></MetInf></Meta>"
                + "<Data>0123 </Data><MoreData/></Item></Replace>"
                + "<Exec><CmdID>5</CmdID><Correlator>c-9</Correlator><Item><Target>"
                + "<LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate</LocURI></Target></Item></Exec>"
                + "<Add><CmdID>6</CmdID><Item><Target><LocURI>./A</LocURI></Target><Meta><Format>xml</Format></Meta>"
                + "<Data><MgmtTree><VerDTD>1.2</VerDTD><Node><NodeName>A</NodeName></Node></MgmtTree></Data></Item></Add>"
                + "<Sequence><CmdID>7</CmdID><Get><CmdID>8</CmdID><Item><Target><LocURI>./DevInfo</LocURI></Target>"
                + "</Item></Get></Sequence><Sync><CmdID>9</CmdID></Sync>");
        assertFalse(msg.getSyncBody().isLast());
        List<SyncCommand> cmds = msg.getSyncBody().getCommands();
        assertEquals(4, cmds.size());
        CommandItem chunk = DmCommandFactory.getFirstItem(cmds.get(0));
        assertTrue(DmCommandFactory.hasMoreData(cmds.get(0)));
        // getLongValue reads the declared Size of 10 from the item's MetInf, not the five
        // characters actually sent.
        assertEquals(Long.valueOf(10), DmCommandFactory.getLongValue(chunk));
        // The trailing space is kept: chunk data is not trimmed, since trimming would corrupt
        // joined objects.
        assertEquals("0123 ", chunk.getData().getValue());
        assertNull(chunk.getSource());
        assertEquals("./Ext/Big", chunk.getTargetUri());
        // Exec is parsed as TreeSourceB, and its Correlator becomes the exec argument.
        TreeSourceB exec = (TreeSourceB) cmds.get(1);
        assertEquals("c-9", exec.getExecArgument());
        assertEquals("Exec", exec.getName());
        assertNotNull(((Command) cmds.get(2)).getItems().get(0).getData().getMgmtTree());
        // Sequence is parsed as a CommandSource whose nested commands keep their own types, here a
        // Get.
        assertEquals("Get", ((com.talletia.zdm.syncml.model.CommandSource) cmds.get(3)).getCommands().get(0).getName());
    }

    @Test
    public void malformedMessagesAreRefused() throws Exception {
        // Each input is well-formed XML but fails the message rules: a header with no body, a root
        // that is not SyncML, and an Alert whose Data is not a number.
        String[] bad = {"<SyncML><SyncHdr/></SyncML>", "<Other/>", "<SyncML><SyncHdr></SyncHdr><SyncBody>"
                + "<Alert><CmdID>1</CmdID><Data>abc</Data></Alert></SyncBody></SyncML>"};
        for (String s : bad) {
            try {
                MessageParser.parse(s.getBytes("UTF-8"), false);
                fail(s);
            } catch (DmException expected) {
            }
        }
        try {
            // A truncated document fails in the XML parser itself, and that error reaches the
            // caller without being turned into a DmException.
            MessageParser.parse("<SyncML><SyncHdr>".getBytes("UTF-8"), false);
            fail();
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void largeObjectChunksJoinIntoTheLastCommand() throws Exception {
        String item = "<Item><Target><LocURI>./Ext/Big</LocURI></Target>";
        // Two Replace commands for one target: the first holds 5 of the declared 10 characters
        // with MoreData, and the second holds the last 5.
        List<SyncCommand> cmds = parse("<Replace><CmdID>2</CmdID>" + item + "<Meta><Size>10</Size></Meta>"
                + "<Data>01234</Data><MoreData/></Item></Replace>"
                + "<Replace><CmdID>3</CmdID>" + item + "<Data>56789</Data></Item></Replace>").getSyncBody().getCommands();
        ChunkedItemBuffer buffer = new ChunkedItemBuffer();
        // receive answers 213 for each chunk, including the last one.
        assertEquals(213, buffer.receive((Command) cmds.get(0)));
        assertFalse(buffer.isComplete());
        assertEquals(213, buffer.receive((Command) cmds.get(1)));
        // After the second chunk, 5 + 5 characters match the declared Size of 10, so the buffer
        // reports complete.
        assertTrue(buffer.isComplete());
        // The joined value is placed in the item of the last command, cmds.get(1).
        assertEquals("0123456789", DmCommandFactory.findItem(cmds.get(1), "./Ext/Big").getData().getData());
    }
}
