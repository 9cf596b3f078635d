/*
 * List-event callback created by FotaListenerFactory. The constructor stores the given UpdateInfo
 * in the inherited info field, and onListEvent takes no action.
 */
package com.talletia.zdm.fota.session;

import com.talletia.zdm.callback.ListCallback;
import com.talletia.zdm.callback.UpdateHolder;
import com.talletia.zdm.callback.UpdateInfo;

import java.util.ArrayList;

public class FotaArrayListener extends UpdateHolder implements ListCallback {
	private ArrayList<String> names = new ArrayList<String>();

	public FotaArrayListener(UpdateInfo updateInfo) {
		this.info = updateInfo;
	}

	@Override
	public void onListEvent(String obj, String[] eventList, String option, int operation) {
	}
}
