/*
 * Download callback made by FotaListenerFactory for createDownloadListener. It stores the
 * UpdateInfo it receives in the inherited info field, and onDownload has no effect.
 */
package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.DownloadListener;
import com.talletia.zdm.callback.UpdateHolder;
import com.talletia.zdm.callback.UpdateInfo;

public class FotaStatusListener extends UpdateHolder implements DownloadListener {

	public FotaStatusListener(UpdateInfo updateInfo) {
		this.info = updateInfo;
	}

	@Override
	public void onDownload(String fileName, String downloadUrl,
			String useName, int state) {
	}
}
