/*
 * Copies the bundled asset tree/tree.xml over tree.xml in the app's private files directory, as
 * the TreeCopier implementation. Any I/O failure is logged and rethrown as an unchecked exception,
 * so callers need no checked handling.
 */
package com.talletia.zdm.protocol.dm.util.treeMerger;

import android.content.Context;

import com.talletia.zdm.g.update.fumo.merge.TreeCopier;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidNormalTreeMerger implements TreeCopier {
    private Context context;

    public AndroidNormalTreeMerger(Context context) {
        this.context = context;
    }

    private static final String ASSET_TREE_XML = "tree/tree.xml";

    private static final String CONF_TREE_XML_FILE = "tree.xml";

    @Override
    public void copyTree() {
        try {
            String treeFilePath = context.getFilesDir().getAbsolutePath() + File.separator + CONF_TREE_XML_FILE;
            File treeFile = new File(treeFilePath);
            if (!treeFile.exists()) {
                treeFile.createNewFile();
            }

            InputStream in = context.getResources().getAssets().open(ASSET_TREE_XML);
            // FileOutputStream opened without append truncates the file, so the asset fully
            // replaces any older tree instead of being added to its end.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(treeFilePath));

            StreamUtil.copy(in, out);

            LogUtil.logInfo("copy from[" + ASSET_TREE_XML + "] to [" + treeFilePath + "] Tree OK");

            if (null != in) {
                in.close();
            }
            out.close();
        } catch (IOException e) {
            LogUtil.logError("copyAssertTreeFile failed: " + e.getLocalizedMessage());
            // Callers only see a RuntimeException with a fixed message; the IOException text
            // reaches the log alone.
            throw new RuntimeException("copyAssertTreeFile failed");
        }
    }

}
