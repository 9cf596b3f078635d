/*
 * Copies the asset tree/tree.xml over files/tree.xml in the app's private storage. Any IOException
 * is logged and then rethrown as an unchecked RuntimeException.
 */
package com.talletia.zdm.g.update.fumo.merge;

import android.content.Context;
import android.content.res.AssetManager;

import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TreeFileCopier implements TreeCopier {
	private Context context;

	public TreeFileCopier(Context context) {
		this.context = context;
	}

	@Override
	public void copyTree() {
		InputStream input = null;
		OutputStream output = null;
		try {
			File file = context.getFilesDir();
			String destPath = file.getAbsolutePath() + File.separator + "tree.xml";
			File destFile = new File(destPath);
			if (!destFile.exists()) {
				// Creating the file first does no harm when it already exists; FileOutputStream
				// then truncates it, so the copy fully replaces any older tree.
				destFile.createNewFile();
			}
			// 拷贝assets下的一个文件到指定目录
			AssetManager am = context.getResources().getAssets();
			input = am.open("tree/tree.xml");
			output = new BufferedOutputStream(new FileOutputStream(destPath));
			StreamUtil.copy(input, output);
			LogUtil.logInfo("copy from[tree/tree.xml] to [" + destPath + "] Tree OK");
			if (input != null) {
				input.close();
			}
			output.close();
		} catch (IOException ex) {
			LogUtil.logError("copyAssertTreeFile failed: " + ex.getLocalizedMessage());
			// The IOException is not attached as the cause, so only the logged message keeps its
			// detail.
			throw new RuntimeException("copyAssertTreeFile failed");
		}
	}
}
