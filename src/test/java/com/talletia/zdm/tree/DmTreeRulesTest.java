/*
 * Checks the DM tree handlers' rules against the tree that TreeFixture loads fresh for each test.
 * The tests cover ACL and access-type refusals, Add, Copy, Get and Delete with persistence across
 * a close and reopen, Atomic rollback, and a TNDS export that is parsed back and re-imported. Each
 * handler is built from session id "1", a server id and one command. The status helper runs the
 * handler and reads the first Status it produces.
 */
package com.talletia.zdm.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.engine.handler.AbstractSessionHandler;
import com.talletia.zdm.engine.handler.AtomicHandler;
import com.talletia.zdm.engine.handler.CxItemsTask;
import com.talletia.zdm.engine.handler.ItemListHandler;
import com.talletia.zdm.engine.handler.ItemProcessHandler;
import com.talletia.zdm.engine.handler.PlainItemsTask;
import com.talletia.zdm.engine.handler.TreePerformTask;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeReader;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeWriter;
import com.talletia.zdm.syncml.model.AtomicCommand;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.ItemListCommand;
import com.talletia.zdm.syncml.model.ItemProcessCommand;
import com.talletia.zdm.syncml.model.MessageId;
import com.talletia.zdm.syncml.model.Results;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.TreeSourceA;
import com.talletia.zdm.syncml.model.TreeSourceC;
import com.talletia.zdm.tree.operation.DmTreeHandler;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

public class DmTreeRulesTest {

    /**
     * Must match the account name under ./DMAcc that TreeFixture's AppInfo points at; "intruder"
     * below is any other server.
     */
    private static final String SERVER = "ExampleCo";
    private DmTreeHandler tree;

    @Before
    public void setUp() throws Exception {
        // A new copy of the seed tree for every test, so changes made by one test do not show in
        // the next.
        TreeFixture.setUp();
        tree = DmTreeHandler.getInstance();
    }

    /**
     * A null format gives an item with no Meta, and a null value gives one with no Data; the
     * Source is always null.
     */
    private static CommandItem item(String target, String format, String value) {
        AuthMeta meta = null;
        if (format != null) {
            meta = new AuthMeta();
            meta.setFormat(format);
        }
        return new CommandItem(new Target(target), null, meta, value == null ? null : new DataObject(value), false);
    }

    /**
     * Returns the code of the first Status the handler produced, or -1 if it produced none; any
     * later Status is ignored.
     */
    private static int status(AbstractSessionHandler handler) {
        handler.process();
        for (SyncCommand cmd : handler.getResults()) {
            if (cmd instanceof BatchCommand) {
                return ((BatchCommand) cmd).getStatusCode();
            }
        }
        return -1;
    }

    @Test
    public void aclDeniesReplaceOutsideAcl() {
        CommandItem mod = item("./DevInfo/Mod", "chr", "Other");
        // DevInfo leaves have AccessType Get only: 405; the account is only the server's: 425
        assertEquals(405, status(new CxItemsTask("1", SERVER, new DevInfoCommand(new MessageId("2"), false, null, null, new CommandItem[] {mod}))));
        // This leaf can be replaced only by the server that owns the account: "intruder" gets 425
        // and ExampleCo gets 200.
        CommandItem name = item("./DMAcc/ExampleCo/Name", "chr", "x");
        assertEquals(425, status(new CxItemsTask("1", "intruder", new DevInfoCommand(new MessageId("3"), false, null, null, new CommandItem[] {name}))));
        assertEquals(200, status(new CxItemsTask("1", SERVER, new DevInfoCommand(new MessageId("4"), false, null, null, new CommandItem[] {name}))));
        assertEquals("x", tree.read("./DMAcc/ExampleCo/Name"));
    }

    @Test
    public void addCopyGetDeleteAndSave() throws Exception {
        assertEquals(200, status(new ItemListHandler("1", SERVER, new ItemListCommand(new MessageId("2"), false, null, null,
                new CommandItem[] {item("./FUMO/FirmwareUpdate/Ext/Note", "chr", "hello")}))));
        // The leaf added just before already exists, so a second Add of it gets 418.
        assertEquals(418, status(new ItemListHandler("1", SERVER, new ItemListCommand(new MessageId("3"), false, null, null,
                new CommandItem[] {item("./FUMO/FirmwareUpdate/Ext/Note", "chr", "again")}))));
        // Copy reads the value at Source and writes it to the new Target; it needs no Meta or
        // Data.
        CommandItem copy = new CommandItem(new Target("./FUMO/FirmwareUpdate/Ext/Copy"), new Source("./FUMO/FirmwareUpdate/Ext/Note"), null, null, false);
        assertEquals(200, status(new ItemProcessHandler("1", SERVER, new ItemProcessCommand(new MessageId("4"), false, null, null, new CommandItem[] {copy}))));
        TreePerformTask get = new TreePerformTask("1", SERVER, new TreeSourceC(new MessageId("5"), false, null, null,
                new CommandItem[] {item("./FUMO/FirmwareUpdate/Ext/Copy", null, null)}));
        get.process();
        // The Results answer is the second entry of the Get's results.
        Results results = (Results) get.getResults().get(1);
        assertEquals("hello", results.getItems().get(0).getData().getText());
        // an Add item without a target is answered 500
        assertEquals(500, status(new ItemListHandler("1", SERVER, new ItemListCommand(new MessageId("8"), false, null, null,
                new CommandItem[] {new CommandItem((Target) null, null, null, null, false)}))));
        // Delete by target alone: 200, then the leaf reads back as null.
        assertEquals(200, status(new PlainItemsTask("1", SERVER, new TreeSourceA(new MessageId("6"), false, null, null,
                new CommandItem[] {item("./FUMO/FirmwareUpdate/Ext/Note", null, null)}))));
        assertNull(tree.read("./FUMO/FirmwareUpdate/Ext/Note"));
        // the permanent DevInfo node cannot be deleted
        assertEquals(405, status(new PlainItemsTask("1", SERVER, new TreeSourceA(new MessageId("7"), false, null, null,
                new CommandItem[] {item("./FUMO", null, null)}))));
        // The tree is closed and the loader reset before reopening, so the Copy result read next
        // comes from storage rather than from the tree loaded before.
        tree.close();
        XmlTreeLoader.getInstance().reset();
        tree.open();
        assertEquals("hello", tree.read("./FUMO/FirmwareUpdate/Ext/Copy"));
    }

    @Test
    public void atomicRollsBackWhenOneCommandFails() {
        SyncCommand add = new ItemListCommand(new MessageId("3"), false, null, null,
                new CommandItem[] {item("./FUMO/FirmwareUpdate/Ext/A", "chr", "1")});
        SyncCommand bad = new DevInfoCommand(new MessageId("4"), false, null, null,
                new CommandItem[] {item("./DevInfo/Man", "chr", "x")});
        // The Add is valid on its own, but the Replace targets a Get-only DevInfo leaf, so the
        // Atomic as a whole fails.
        AtomicHandler atomic = new AtomicHandler("1", SERVER, new AtomicCommand(new MessageId("2"), false, null, new SyncCommand[] {add, bad}));
        atomic.process();
        List<SyncCommand> answers = atomic.getResults();
        // The first answer, 216, reports the rollback; the last, 507, reports that the Atomic
        // failed.
        assertEquals(216, ((BatchCommand) answers.get(0)).getStatusCode());
        assertEquals(507, ((BatchCommand) answers.get(answers.size() - 1)).getStatusCode());
        // The leaf the Add created inside the Atomic is gone again after the rollback.
        assertNull(tree.read("./FUMO/FirmwareUpdate/Ext/A"));
    }

    @Test
    public void tndsExportImportRoundTrip() throws Exception {
        TreePerformTask get = new TreePerformTask("1", SERVER, new TreeSourceC(new MessageId("2"), false, null, null,
                new CommandItem[] {item("./DevDetail?list=TNDS+Format+Value", null, null)}));
        get.process();
        CommandItem result = ((Results) get.getResults().get(1)).getItems().get(0);
        // the Results item names the exported node as its Source
        assertEquals("./DevDetail?list=TNDS+Format+Value", result.getSource().getLocUri());
        assertNull(result.getTarget());
        MgmtTree tnds = result.getData().getTree();
        // The tree is written to XML and read back with KXmlParser, so the re-import below uses a
        // parsed tree and not the exported object.
        byte[] xml = MgmtTreeWriter.toBytes(tnds);
        assertTrue(new String(xml).contains("SwV"));
        org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
        parser.setInput(new ByteArrayInputStream(xml), null);
        MgmtTree back = MgmtTreeReader.read(parser);
        // An xml-format Add carrying the tree places its root node DevDetail under Ext. That is
        // why SwV is then found at .../Ext/DevDetail/SwV with the seed's value 1.0.0.
        CommandItem add = item("./FUMO/FirmwareUpdate/Ext", "xml", null);
        DataObject data = new DataObject();
        data.setTree(back);
        add.setData(data);
        assertEquals(200, status(new ItemListHandler("1", SERVER, new ItemListCommand(new MessageId("3"), false, null, null, new CommandItem[] {add}))));
        assertEquals("1.0.0", tree.read("./FUMO/FirmwareUpdate/Ext/DevDetail/SwV"));
    }
}
