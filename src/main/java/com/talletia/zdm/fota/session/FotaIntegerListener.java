/*
 * Group-event callback built by FotaListenerFactory. It keeps the UpdateInfo it is created with in
 * the inherited info field and does nothing when onGroupEvent is called.
 */
package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.GroupCallback;
import com.talletia.zdm.callback.UpdateHolder;
import com.talletia.zdm.callback.UpdateInfo;

public class FotaIntegerListener extends UpdateHolder implements GroupCallback {
	private Integer status = Integer.valueOf(-1);

	public FotaIntegerListener(UpdateInfo updateInfo) {
		this.info = updateInfo;
	}

	@Override
	public void onGroupEvent(String option, String[] nodeList, String operation,
			int errorCode) {
	}
}
