/*
 * Turns SyncML command items into calls on a single TreeStore and reports each outcome through a
 * ResultCallback as a target URI, a status code and optional result items. Each public perform
 * method first checks the item's shape with a matching isValid method and answers 500 when that
 * check fails. It then sets the shared validator's principal and operation before touching the
 * tree, because the validator keeps them as state between calls. A '?prop=' or '?list=' query in
 * the target URI, parsed by NodeProperties, turns Get and Replace into property operations. open,
 * commit, rollback and close drive the store's lifecycle, and read and write serve StateSerializer
 * callers directly.
 */
package com.talletia.zdm.tree.operation;

import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.core.tree.DmTreeManager;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.core.tree.store.NodeValidator;
import com.talletia.zdm.engine.tree.store.StateSerializer;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.core.tree.store.TreeStore;
import com.talletia.zdm.core.tree.visitor.NodeVisitor;
import com.talletia.zdm.engine2.tree.callback.ResultCallback;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.tree.property.NodeException;
import com.talletia.zdm.tree.property.NodeProperties;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.mo.MoRegistry;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DmTreeHandler implements StateSerializer {

    /**
     * Created eagerly when the class is initialized, so the constructor and the DmEngine lookup in
     * the moRegistry initializer run as soon as this class is first used.
     */
    private static DmTreeHandler instance = new DmTreeHandler();

    /**
     * Management objects that can claim an Exec before the tree sees it; see performExec.
     */
    protected MoRegistry moRegistry = DmEngine.getInstance().getObjectManager();
    /**
     * Set only after openTree and setListener both succeed, and cleared only when closeTree
     * succeeds.
     */
    private boolean isOpen = false;
    private TreeStore tree;
    private NodeValidator validator;

    /**
     * The validator is bound to the same store it guards, so its ACL lookups see the tree this
     * handler changes. commit depends on this store being a DmTreeManager.
     */
    private DmTreeHandler() {
        tree = new DmTreeManager();
        validator = new AccessValidator(tree);
    }

    public static DmTreeHandler getInstance() {
        return instance;
    }

    /**
     * Null-safe target lookup for the rejection paths, where the target may be absent; in that
     * case the callback gets a null URI.
     */
    private static String targetLocUri(CommandItem item) {
        Source target = item.getTarget();
        return target == null ? null : target.getLocUri();
    }

    private DataObject createDataObject(MgmtTree root)  {
        DataObject data = new DataObject();
        data.setTree(root);
        return data;
    }

    /**
     * Wraps a metadata tree as the item returned for a TNDS query. The target is the queried URI,
     * and the meta marks the data as XML of type application/vnd.syncml.dmtnds+xml.
     */
    private CommandItem buildSyncItem(String uri, MgmtTree root) {
        CommandItem item = new CommandItem();
        item.setTarget(new Source(uri, null));
        AuthMeta format = new AuthMeta();
        format.setFormat("xml");
        format.setType("application/vnd.syncml.dmtnds+xml");
        item.setMeta(format);
        DataObject data = createDataObject(root);
        item.setData(data);
        return item;
    }

    /**
     * Answers a TNDS query. On success the store's metadata for the URI goes back as one item; on
     * a TreeException the callback gets an empty list with the exception's status code.
     */
    private void performGetProperty(String principal, String uri, ResultCallback resultCallback) {
        List<CommandItem> items = new ArrayList<CommandItem>();

        validator.setPrincipal(principal);
        int resultCode = 200;
        try {
            CommandItem item = buildSyncItem(uri, tree.getMetadata(uri));
            items.add(item);
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performGetPropteryValue:TreeException", ex);
        }

        resultCallback.onResult(uri, resultCode, items);
    }

    /**
     * Collects one value for each node that the store's readNode visits: the Struct form, or the
     * StructData form when structData is true. Values gathered before a TreeException are still
     * passed along with the error code.
     */
    private void performGetPropertyList(String principal, String uri, ResultCallback resultCallback, final boolean structData) {
        List<Object> values = new ArrayList<Object>();

        validator.setPrincipal(principal);
        int resultCode = 200;
        try {
            tree.readNode(uri, new NodeVisitor() {

                @Override
                public void visit(DmNode node) {
                    Object value = structData ? node.getStructData() : node.getStruct();
                    values.add(value);
                }
            });
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performGetPropteryValue:TreeException", ex);
        }

        resultCallback.onResult(uri, resultCode, values);
    }

    /**
     * Searches the children of the node's parent, the node itself included, for one whose name
     * equals the item's data text. Renaming a node to its current name therefore also finds a
     * match. Used only by the Name replace.
     */
    private boolean hasChildNamed(TreeNode<DmNode> node, CommandItem item) {
        TreeNode<DmNode> parent = node.getParent();
        List<TreeNode<DmNode>> children = parent.getChildren();
        String destNodeName = item.getData().getText();
        Logger.debug(this, "find node name:" + destNodeName);
        for (int i = 0; i < parent.getChildCount(
        ); i++) {
            TreeNode<DmNode> destNode = children.get(i);
            DmNode n = destNode.getValue();
            if (n.getName().equals(destNodeName)) {
                return true;
            }
            Logger.debug(this, "child name:" + n.getName());
        }
        return false;
    }

    /**
     * Each isValid method logs every problem it finds instead of stopping at the first, and
     * returns false if any was found. An Add item needs a target and must carry no source.
     */
    private boolean isValidAddItem(CommandItem item) {
        boolean result = true;
        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }

        if (null != item.getSource()) {
            result = false;
            Logger.error("Item->Source element is not allowed."
                    + " DM Representation protocol (6.6.1)"
                    + " The Target MUST be used to add a item.");
        }

        if (null == item.getTarget()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.1) :"
                    + " Target specified in the Item MUST be full device URI.");
        }
        return result;
    }

    /**
     * Answers a single named property. For ACL (1), the record comes from the store's lookup by
     * path and is attached to the node before getPropertyItem builds the answer. The reply
     * therefore reflects that lookup, not whatever ACL the node object held before.
     */
    private void performGetNodeProperty(String principal, String uri, ResultCallback resultCallback) {
        List<CommandItem> items = new ArrayList<CommandItem>();
        validator.setPrincipal(principal);

        int property = NodeProperties.parseQueryProps(uri);
        int resultCode = 200;
        try {
            DmNode node = tree.getNode(uri);
            if (property == 1) {
                AclRecord acl = tree.getAclForPath(uri);
                node.setAcl(acl);
            }
            CommandItem item = node.getPropertyItem(property);
            items.add(item);
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performGetPropteryValue:TreeException", ex);
        }

        resultCallback.onResult(uri, resultCode, items);

    }

    /**
     * A Delete item needs a target and may carry neither data nor a source.
     */
    private boolean isValidDeleteItem(CommandItem item) {
        boolean result = true;
        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }
        if (null != item.getData()) {
            result = false;
            Logger.error("Item->Data element is not allowed."
                    + " SyncML DM protocol (8.3) :"
                    + " The Data element inside Item is used to include the data "
                    + "itself if the operation is not a deletion.");
        }
        if (null != item.getSource()) {
            result = false;
            Logger.error("Item->Source element is not allowed."
                    + " DM Representation protocol (6.6.5)"
                    + " The Target MUST be used to add a item.");
        }
        if (null == item.getTarget()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.5) :"
                    + " Target specified in the Item MUST be full device URI.");
        }
        return result;
    }

    /**
     * Exec needs only a target; data is optional, and a source is not checked.
     */
    private boolean isValidExecItem(CommandItem item) {
        boolean result = true;
        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }

        if (null == item.getTarget()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.6) :"
                    + " Target specified in the Item MUST be full device URI.");
        }
        return result;
    }

    /**
     * Copy, unlike the other commands, needs both a source and a target, each with a LocURI.
     */
    private boolean isValidCopyItem(CommandItem item) {
        boolean result = true;

        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }

        if (null == item.getSource()
                || null == item.getSource().getLocUri()) {
            result = false;
            Logger.error("Item->Source->LocURI element is missing."
                    + " DM Representation protocol (6.6.4) :"
                    + "The Source specified within the Item element type"
                    + " MUST be a full device URI.");
        }

        if (null == item.getTarget()
                || null == item.getTarget().getLocUri()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.4) :"
                    + "The Target specified within the Item element type"
                    + " MUST be a full device URI.");
        }
        return result;
    }

    /**
     * A Get item needs a target and may carry neither data nor a source.
     */
    private boolean isValidGetItem(CommandItem item) {
        boolean result = true;
        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }
        if (null != item.getData()) {
            result = false;
            Logger.error("Item->Data element is not allowed."
                    + " SyncML DM protocol (8.3) :"
                    + " The Data element inside Item is used to include the data "
                    + "itself if the operation is not a deletion.");
        }

        if (null != item.getSource()) {
            result = false;
            Logger.error("Item->Source element is not allowed.");
        }

        if (null == item.getTarget()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.7) :"
                    + " Target specified in the Item MUST be full device URI.");
        }
        return result;
    }

    /**
     * Changes the one property named by the target's query. A Name (4) change is refused with 405
     * on scope-0 nodes and with 418 when a sibling already has the new name; any other refusal by
     * setProperty becomes 425. Reports with no items. The caller must already have set principal
     * and operation, which performReplace does. With no property in the URI it returns without
     * calling back.
     */
    private void performReplaceProperty(String principal, CommandItem item, ResultCallback resultCallback) {
        int resultCode;
        String path = item.getTarget().getLocUri();
        int property = NodeProperties.parseQueryProps(path);
        if (property == 0) {
            return;
        }

        try {
            TreeNode<DmNode> node = tree.getTreeNode(path);

            if ((property == 4) && (node.getValue()
                    .getScope() == 0)) {

                throw new TreeException(path, 405,
                        "comand not allowed");
            }

            if ((property == 4) && (hasChildNamed(node, item))) {

                throw new TreeException(path, 418,
                        "node already exists");
            }

            if (!((DmNode) node
                    .getValue()).setProperty(property, item)) {
                throw new TreeException(path, 425,
                        "permission denied");
            }

            resultCode = 200;
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performGetPropteryValue:TreeException", ex);
        }

        resultCallback.onResult(item.getTarget()
                .getLocUri(), resultCode, null);
    }

    /**
     * A Replace item needs data and a target and must carry no source.
     */
    private boolean isValidReplaceItem(CommandItem item) {
        boolean result = true;
        if (null == item) {
            result = false;
            Logger.error("Item element is missing.");
        }

        if (null == item.getData()) {
            result = false;
            Logger.error("Item->Data element is missing."
                    + " SyncML DM protocol (8.3) :"
                    + " The Data element inside Item is used to include the data "
                    + "itself if the operation is not a deletion.");
        }

        if (null != item.getSource()) {
            result = false;
            Logger.error("Item->Source element is not allowed.");
        }

        if (null == item.getTarget()) {
            result = false;
            Logger.error("Item->Target->LocURI element is missing."
                    + " DM Representation protocol (6.6.11) :"
                    + " Target specified in the Item MUST be full device URI.");
        }
        return result;
    }

    /**
     * Whole-node Get. The operation is reset to 0 so that a property flag left over from an
     * earlier request does not apply. On failure the node stays null, and the callback gets an
     * empty list with the error status.
     */
    private void performGetValue(String principal, CommandItem item, ResultCallback resultCallback) {
        List<CommandItem> items = new ArrayList<CommandItem>();
        int resultCode;
        validator.setOperation(0);
        validator.setPrincipal(principal);

        DmNode node = null;
        try {
            node = tree.getNode(item.getTargetUri());

            resultCode = 200;
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performGetValue:TreeException", ex);
        }

        if (node != null) {
            items.add(node.toItem());
        }

        resultCallback.onResult(item.getTargetUri(), resultCode, items);
    }

    /**
     * Routes by the parsed flag: Struct (256) and StructData (512) list values over the visited
     * nodes, TNDS (1024) returns metadata, and any other flag is read as a single node property.
     * Example: a target ending in '?prop=Title' parses to 16 and goes to performGetNodeProperty.
     * Returns without a callback if no property is found, a case performGet rules out before
     * calling.
     */
    private void performGetAnyProperty(String principal, CommandItem item, ResultCallback resultCallback) {
        String url = item.getTarget().getLocUri();

        int property = NodeProperties.parseQueryProps(url);
        if (property == 0) {
            return;
        }
        Logger.debug("required property is :" + property);
        switch (property) {
            case 256:
                performGetPropertyList(principal, url, resultCallback, false);
                break;
            case 512:
                performGetPropertyList(principal, url, resultCallback, true);
                break;
            case 1024:
                performGetProperty(principal, url, resultCallback);
                break;
            default:
                performGetNodeProperty(principal, url, resultCallback);
        }
    }

    /**
     * Returns whatever the callback returns. An invalid item is answered with 500 before the
     * validator is touched.
     */
    public int performExec(String principal, CommandItem item, ResultCallback resultCallback, String correlator) {
        Assert.assertNotNull(resultCallback);
        int resultCode;
        if (!isValidExecItem(item)) {
            resultCode = 500;
            return resultCallback.onResult(item.getTargetUri(),
                    resultCode, null);
        }

        validator.setOperation(0);
        validator.setPrincipal(principal);

        // taken over by a management object: reported as 202 Accepted
        if (moRegistry.execute(item.getTargetUri(), correlator) != 0) {
            return resultCallback.onResult(item.getTargetUri(), 202, null);
        }
        try {
            Logger.info(this, "the node url is not mo");
            Logger.info(this, "item->target->locURI is " + item.getTarget().getLocUri() + ", item data is " + item.getData());
            resultCode = 200;

            // Data is optional for Exec, so when there is no data the store receives null text.
            DataObject dataObject = item.getData();
            tree.executeCommand(item.getTargetUri(),
                    dataObject == null ? null : dataObject.getText(), correlator);
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performExec:TreeException", ex);
        }

        return resultCallback.onResult(item.getTargetUri(), resultCode, null);
    }

    /**
     * Reads a node's string value outside any command. A TreeException is logged, and the method
     * then returns null.
     */
    public String getValueFromTree(String nodeURI) {
        Assert.assertNotNull(nodeURI);
        String value = null;
        try {
            DmNode node = tree.getTreeNode(nodeURI).getValue();
            // a node with a read handler (e.g. DevInfo) gives the handler's value, as a Get does
            if (node.needsRefresh()) {
                node.refresh();
            }
            value = node.getStringValue();
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "getValuefromTree:TreeException", ex);
        }
        return value;
    }

    /**
     * An Add item whose meta format is 'xml' carries a whole subtree, which is added under the
     * target URI in one call. Any other format builds a single node from the item, gives it a
     * fresh CommandAcl(63) and stores it under the node's own URI. A NodeException maps to 500,
     * and a TreeException to its own status.
     */
    public void performAdd(String principal, CommandItem item, ResultCallback resultCallback) {
        Assert.assertNotNull(resultCallback);
        int resultCode;
        if (!isValidAddItem(item)) {
            resultCallback.onResult(targetLocUri(item), 500, null);

            return;
        }
        validator.setOperation(0);
        validator.setPrincipal(principal);
        try {
            String format = item.getMeta()
                    .getFormat();
            if (format.equals("xml")) {
                tree.addNodes(item.getTarget()
                        .getLocUri(), item.getData()
                        .getTree());
            } else {
                DmNode node = DmNode.fromItem(item);
                node.setCommandAcl(new CommandAcl(63));
                tree.addNode(node.getUri(), node);
            }

            resultCode = 200;
        } catch (NodeException ex) {
            Logger.errorWithThrowable(this, "performAdd:NodeException:", ex);

            resultCode = 500;
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performAdd:TreeException", ex);
        }

        resultCallback.onResult(item.getTarget()
                .getLocUri(), resultCode, null);
    }

    /**
     * Writes a value without going through a command. Only leaf nodes take it, as the string's
     * bytes in the platform default charset. The node object is then set back on its tree node,
     * and failures are only logged.
     */
    public void replaceValueToTree(String nodeURI, String value) {
        Assert.assertNotNull(nodeURI);
        try {
            TreeNode<DmNode> t = tree.getTreeNode(nodeURI);
            DmNode node = (DmNode) t.getValue();
            if (node.isLeaf()) {
                ((LeafNode) node).setValue(value.getBytes());
            }
            t.setValue(node);
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "replaceValuetoTree:TreeException", ex);
        } catch (NodeException ex) {
            Logger.errorWithThrowable(this, "replaceValuetoTree:NodeException", ex);
        }
    }

    /**
     * Deletes the node at the target URI. The status from a TreeException is passed through;
     * otherwise the result is 200.
     */
    public void performDelete(String principal, CommandItem item, ResultCallback resultCallback) {
        Assert.assertNotNull(resultCallback);
        int resultCode;
        if (!isValidDeleteItem(item)) {
            resultCallback.onResult(targetLocUri(item), 500, null);

            return;
        }
        validator.setOperation(0);
        validator.setPrincipal(principal);
        try {
            tree.deleteNode(item.getTarget()
                    .getLocUri());

            resultCode = 200;
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performDelete:TreeException", ex);
        }

        resultCallback.onResult(item.getTarget()
                .getLocUri(), resultCode, null);
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * The validator is attached only after the tree opens, so a failed open leaves no listener set
     * and isOpen false.
     */
    public void open() {
        Logger.debug(this, "zcc_tree treePerformer_open");
        try {
            tree.openTree();
            tree.setListener(validator);
            isOpen = true;
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "can not load the tree from file", ex);
        }
    }

    /**
     * Without a property query, the node's value is read. With one, the operation is set to the
     * property flag first, because the property readers set only the principal.
     */
    public void performGet(String principal, CommandItem item, ResultCallback resultCallback) {
        Assert.assertNotNull(resultCallback);
        if (!isValidGetItem(item)) {
            resultCallback.onResult(targetLocUri(item), 500, null);

            return;
        }

        int property = NodeProperties.parseQueryProps(item.getTarget()
                .getLocUri());
        if (property == 0) {
            performGetValue(principal, item, resultCallback);
        } else {
            validator.setOperation(property);
            performGetAnyProperty(principal, item, resultCallback);
        }
    }

    public void close() {
        Logger.info(this, "zcc_tree treeperformer_closing");
        Assert.assertNotNull(tree);
        try {
            tree.closeTree();
            isOpen = false;
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "can not save the tree to file", ex);
        }
    }

    /**
     * Copies from the source URI to the target URI and reports the result against the target. A
     * NodeException maps to 500.
     */
    public void performCopy(String principal, CommandItem item, ResultCallback resultCallback) {
        Assert.assertNotNull(resultCallback);

        if (!isValidCopyItem(item)) {
            resultCallback.onResult(targetLocUri(item), 500, null);
            return;
        }

        int resultCode;
        validator.setOperation(0);
        validator.setPrincipal(principal);
        try {
            tree.copyNode(item.getSource()
                    .getLocUri(), item.getTarget()
                    .getLocUri(), false);

            resultCode = 200;
        } catch (TreeException ex) {
            resultCode = ex.getStatusCode();
            Logger.errorWithThrowable(this, "performCopy:TreeException", ex);
        } catch (NodeException ex) {
            Logger.errorWithThrowable(this, "performCopy:NodeException", ex);

            resultCode = 500;
        }

        resultCallback.onResult(item.getTarget()
                .getLocUri(), resultCode, null);
    }

    /**
     * Logs the root element through a cast to DmTreeManager, which holds because the constructor
     * always creates one. A failed commit is only logged.
     */
    public void commit() {
        Logger.error(this, "zcc_trcommiting");
        Logger.error(this, "zcc_tree rootelement = " + ((
                DmTreeManager) tree).getRootElement());
        try {
            tree.commit();
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "can not commit the tree to file", ex);
        }
    }

    /**
     * Without a property query, the whole node is rebuilt from the item and replaced at the node's
     * own URI. With one, the operation is set to the property flag so the validator applies its
     * replace rules, and the principal set above carries over into performReplaceProperty.
     */
    public void performReplace(String principal, CommandItem item, ResultCallback resultCallback) {
        Assert.assertNotNull(resultCallback);
        int resultCode;
        if (!isValidReplaceItem(item)) {
            resultCallback.onResult(targetLocUri(item), 500, null);

            return;
        }
        validator.setOperation(0);
        validator.setPrincipal(principal);
        int property = NodeProperties.parseQueryProps(item.getTarget()
                .getLocUri());
        if (property == 0) {
            try {
                DmNode node = DmNode.fromItem(item);

                tree.replaceNode(node.getUri(), node);

                resultCode = 200;
            } catch (NodeException ex) {
                Logger.errorWithThrowable(this, "performReplace:NodeException", ex);

                resultCode = 500;
            } catch (TreeException ex) {
                resultCode = ex.getStatusCode();
                Logger.errorWithThrowable(this, "performReplace:TreeException", ex);
            }
            resultCallback.onResult(item.getTarget()
                    .getLocUri(), resultCode, null);
            return;
        }
        validator.setOperation(property);
        performReplaceProperty(principal, item, resultCallback);
    }

    /**
     * Rollback is carried out as a flush of the store. A failure is only logged and is not
     * reported to any caller.
     */
    public void rollback() {
        try {
            tree.flush();
        } catch (TreeException ex) {
            Logger.errorWithThrowable(this, "can not rollback the tree to file", ex);
        }
    }

    public void setAddMode() {
        tree.setTransactionMode(2);
    }

    public void resetMode() {
        tree.setTransactionMode(0);
    }

    /**
     * StateSerializer access goes straight to the tree without setting up the validator, which
     * keeps whatever principal and operation the last request left.
     */
    @Override
    public String read(String path) {
        return getValueFromTree(path);
    }

    @Override
    public void write(String path, String value) {
        replaceValueToTree(path, value);
    }

    public void openTree() {
        open();
    }

    public void closeTree() {
        close();
    }

    /**
     * Routes to performReplace.
     */
    public void processCxItem(String principal, CommandItem item, ResultCallback resultCallback) {
        performReplace(principal, item, resultCallback);
    }

    /**
     * Routes to performExec and returns its result.
     */
    public int executeItem(String principal, CommandItem item, ResultCallback resultCallback, String correlator) {
        return performExec(principal, item, resultCallback, correlator);
    }

    /**
     * Routes to performDelete.
     */
    public void processPlainItem(String principal, CommandItem item, ResultCallback resultCallback) {
        performDelete(principal, item, resultCallback);
    }

    /**
     * Routes to performGet.
     */
    public void performTreeItem(String principal, CommandItem item, ResultCallback resultCallback) {
        performGet(principal, item, resultCallback);
    }
}
