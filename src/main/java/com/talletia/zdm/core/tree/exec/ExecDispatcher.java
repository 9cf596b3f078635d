package com.talletia.zdm.core.tree.exec;

import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.engine2.DmEngine;

/**
 * Exec on a plain tree node: handed to the node handler registered for its path, if any.
 */
public class ExecDispatcher {

    private static final ExecDispatcher sInstance = new ExecDispatcher();

    public static ExecDispatcher getInstance() {
        return sInstance;
    }

    public boolean canExecute(DmNode node) {
        return DmEngine.getInstance().getObjectManager().findHandlerPath(node.getUri()) != null;
    }

    public void execute(String path, byte[] data, String correlator) throws Exception {
        if (DmEngine.getInstance().getObjectManager().execute(path, correlator) == 0) {
            throw new IllegalStateException("no Exec handler took " + path);
        }
    }
}
