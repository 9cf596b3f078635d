/*
 * Stores and reads one mandatory-update flag string under the key FOTA_Mandatory through
 * StorageUtil; a reset writes "0".
 */
package com.talletia.zdm.update;

import android.content.Context;

import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.StorageUtil;

public class MandatoryStatus {
	
	public static void resetMandatory(Context context) {
		setMandatoryValue(context, "0");
	}
	
	public static String getMandatoryValue(Context context, String defaultValue) {
		String value = StorageUtil.getString(context, "FOTA_Mandatory", defaultValue);
		// Every read is logged at error level, including when the default is returned.
		LogUtil.logError("MandatoryValue: " + value);
		return value;
	}
	
	public static void setMandatoryValue(Context context, String value) {
		StorageUtil.saveString(context, "FOTA_Mandatory", value);
	}
}
