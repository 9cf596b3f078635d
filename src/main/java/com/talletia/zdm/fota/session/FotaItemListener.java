/*
 * Progress-detail callback created by FotaListenerFactory. It stores its UpdateInfo in the
 * inherited info field and leaves onProgressDetail without effect.
 */
package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.ProgressCallback;
import com.talletia.zdm.callback.UpdateHolder;
import com.talletia.zdm.callback.UpdateInfo;

public class FotaItemListener extends UpdateHolder implements ProgressCallback {

	public FotaItemListener(UpdateInfo updateInfo) {
		this.info = updateInfo;
	}

	@Override
	public void onProgressDetail(String nuri, String option, int operation,
			int error, int total, int current, int downloadType) {
	}
}
