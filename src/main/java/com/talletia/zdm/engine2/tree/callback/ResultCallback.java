package com.talletia.zdm.engine2.tree.callback;

import java.util.List;

/**
 * Per-item result sink of the tree handler; the return value is handed back by performExec.
 */
public interface ResultCallback {

    int onResult(String uri, int status, List<?> items);
}
