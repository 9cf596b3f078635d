package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.StatusCallback;
import com.talletia.zdm.callback.UpdateHolder;
import com.talletia.zdm.callback.UpdateInfo;

/**
 * Status callback tied to one UpdateInfo. Status events are accepted here and dropped.
 */
public class FotaProgressListener extends UpdateHolder implements StatusCallback {

	public FotaProgressListener(UpdateInfo updateInfo) {
		this.info = updateInfo;
	}

	@Override
	public void onStatus(String obj, String description, int state) {
	}
}
