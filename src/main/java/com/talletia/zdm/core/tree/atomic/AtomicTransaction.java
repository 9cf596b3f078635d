package com.talletia.zdm.core.tree.atomic;

import com.talletia.zdm.core.tree.DmTreeManager;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo journal of an Atomic command: each change made in transaction mode is recorded with what
 * it replaced, and rollback undoes them in reverse order.
 */
public class AtomicTransaction {

    private final DmTreeManager mTree;
    private final Journal mJournal = new Journal();

    public AtomicTransaction(DmTreeManager tree) {
        mTree = tree;
    }

    public Journal getJournal() {
        return mJournal;
    }

    /** The Atomic command succeeded: forget the journal. */
    public void complete() {
        mJournal.mEntries.clear();
    }

    /** Undoes the recorded changes, newest first. */
    public void rollback() {
        List<Runnable> entries = mJournal.mEntries;
        for (int i = entries.size() - 1; i >= 0; i--) {
            entries.get(i).run();
        }
        Logger.debug(this, "atomic rollback of " + entries.size() + " changes");
        entries.clear();
    }

    public class Journal {

        private final List<Runnable> mEntries = new ArrayList<>();

        public void recordAdd(String path, boolean unused) {
            mEntries.add(() -> removeNode(path));
        }

        public void recordDelete(String path) {
            final TreeNode<DmNode> node = mTree.findByPath(path);
            if (node == null) {
                return;
            }
            final TreeNode<DmNode> parent = node.getParent();
            mEntries.add(() -> parent.addChild(node));
        }

        public void recordReplace(String path, DmNode newNode) {
            final TreeNode<DmNode> node = mTree.findByPath(path);
            if (node == null) {
                return;
            }
            final DmNode old = node.getValue();
            mEntries.add(() -> node.setValue(old));
        }

        public void recordCopy(String source, String target) {
            // the add or replace of the target was recorded by addNode/replaceNode
        }

        private void removeNode(String path) {
            TreeNode<DmNode> node = mTree.findByPath(path);
            if (node != null && node.getParent() != null) {
                node.getParent().removeChildByPath(path);
            }
        }
    }
}
