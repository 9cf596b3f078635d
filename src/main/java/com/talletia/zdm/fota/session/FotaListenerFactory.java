/*
 * Creates the engine's callback objects, returning a new listener on each call, bound to the
 * UpdateInfo passed in. The pairing is by interface, not by name. A DownloadListener comes from
 * FotaStatusListener and a StatusCallback from FotaProgressListener. A GroupCallback comes from
 * FotaIntegerListener, a ListCallback from FotaArrayListener and a ProgressCallback from
 * FotaItemListener.
 */
package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.CallbackFactory;
import com.talletia.zdm.callback.DownloadListener;
import com.talletia.zdm.callback.GroupCallback;
import com.talletia.zdm.callback.ListCallback;
import com.talletia.zdm.callback.ProgressCallback;
import com.talletia.zdm.callback.StatusCallback;
import com.talletia.zdm.callback.UpdateInfo;

public class FotaListenerFactory implements CallbackFactory {

	@Override
	public GroupCallback createGroupCallback(UpdateInfo updateInfo) {
		return new FotaIntegerListener(updateInfo);
	}

	@Override
	public ListCallback createListCallback(UpdateInfo updateInfo) {
		return new FotaArrayListener(updateInfo);
	}

	@Override
	public DownloadListener createDownloadListener(UpdateInfo updateInfo) {
		return new FotaStatusListener(updateInfo);
	}

	@Override
	public StatusCallback createStatusCallback(UpdateInfo updateInfo) {
		return new FotaProgressListener(updateInfo);
	}

	@Override
	public ProgressCallback createProgressCallback(UpdateInfo updateInfo) {
		return new FotaItemListener(updateInfo);
	}

}
