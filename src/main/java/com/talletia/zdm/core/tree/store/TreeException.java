package com.talletia.zdm.core.tree.store;

/**
 * A tree operation failed; the status code is the SyncML status reported for the item.
 */
public class TreeException extends Exception {

    private final String mPath;
    private final int mStatusCode;

    public TreeException(String path, int statusCode, String message) {
        super(path + ": " + message);
        mPath = path;
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getPath() {
        return mPath;
    }
}
