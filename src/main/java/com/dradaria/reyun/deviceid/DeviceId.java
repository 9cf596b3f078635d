package com.dradaria.reyun.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunConst;

import java.util.UUID;

/**
 * Client of the vendor device-id ContentProvider. The provider uri names the random id it asks
 * for as its path ("grndid", "vaid") and the extra columns as its query ("mids", "altoaid",
 * "udid"). Mobile ids (IMEI/MEID) come from {@link com.dradaria.reyun.utils.DeviceId}; a local
 * random id stands in when the provider has none.
 */
public class DeviceId {

    private static final String TAG = ReYunConst.TAG;
    /** Mode: ask the provider (otherwise only the device and the local random id are used). */
    public static final int MODE_PROVIDER = 1;
    public static final String COLUMN_MIDS = "mids";
    public static final String COLUMN_ALTOAID = "altoaid";
    public static final String COLUMN_UDID = "udid";
    private static final String SP_CACHE = "reyun_device_ids";

    private final String mProviderUri;
    private final int mMode;
    private final com.dradaria.reyun.utils.DeviceId mMobile = new com.dradaria.reyun.utils.DeviceId(null, false);
    private Context mContext;
    private String mAltId;
    private String mUdid;
    private String mRemoteRndId;
    private String mRemoteMids;

    public DeviceId(String providerUri, int mode) {
        mProviderUri = providerUri;
        mMode = mode;
    }

    /** Re-reads the provider (clear drops the last answer first) and, with readDevice, the mobile ids. */
    public synchronized void refresh(Context context, boolean clear, boolean readDevice) {
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (clear) {
            mAltId = null;
            mUdid = null;
            mRemoteRndId = null;
            mRemoteMids = null;
        }
        if (mMode == MODE_PROVIDER && !TextUtils.isEmpty(mProviderUri)) {
            readProvider(context);
        }
        if (readDevice) {
            mMobile.refresh(context, clear);
        }
    }

    private void readProvider(Context context) {
        Cursor cr = null;
        try {
            Uri uri = Uri.parse(mProviderUri);
            cr = context.getContentResolver().query(uri, null, null, null, null);
            if (cr != null && cr.moveToFirst()) {
                mRemoteRndId = column(cr, uri.getLastPathSegment());
                mRemoteMids = column(cr, COLUMN_MIDS);
                mAltId = column(cr, COLUMN_ALTOAID);
                mUdid = column(cr, COLUMN_UDID);
            }
        } catch (Exception e) {
            CommonUtil.logd(TAG, "device id provider not readable: " + e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    private static String column(Cursor cr, String name) {
        int index = name == null ? -1 : cr.getColumnIndex(name);
        return index < 0 ? null : cr.getString(index);
    }

    public String getALTID() {
        return mAltId;
    }

    public String getUDID() {
        return mUdid;
    }

    public String getRemoteRNDID() {
        return mRemoteRndId;
    }

    /** The app's own random id for this provider path, made once and kept in the app's prefs. */
    public synchronized String getLocalRNDID() {
        if (mContext == null) {
            return null;
        }
        String key = "lrndid_" + (mProviderUri == null ? "" : Uri.parse(mProviderUri).getLastPathSegment());
        SharedPreferences sp = mContext.getSharedPreferences(SP_CACHE, Context.MODE_PRIVATE);
        String id = sp.getString(key, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    public boolean hasProvider(Context context) {
        return getProviderInfo(context) != null;
    }

    public String getProviderAuthority(Context context) {
        ProviderInfo info = getProviderInfo(context);
        return info == null ? null : info.authority;
    }

    private ProviderInfo getProviderInfo(Context context) {
        if (context == null || TextUtils.isEmpty(mProviderUri)) {
            return null;
        }
        String authority = Uri.parse(mProviderUri).getAuthority();
        return authority == null ? null : context.getPackageManager().resolveContentProvider(authority, 0);
    }

    /** The device's IMEIs as "|a|b|", else the provider's mobile ids, else null. */
    public String getIMEIs() {
        String imeis = mMobile.getIMEIs();
        return TextUtils.isEmpty(imeis) || "|".equals(imeis) ? mRemoteMids : imeis;
    }

    /** The first real IMEI; when there is none, FAKE_ID if fake is set, else null. */
    public String getImei(boolean fake) {
        String imei = mMobile.getImei();
        if (TextUtils.isEmpty(imei)) {
            return fake ? com.dradaria.reyun.utils.DeviceId.FAKE_ID : null;
        }
        return imei;
    }

    public String getMEIDs() {
        return mMobile.getMEIDs();
    }

    /** The device id built from the mobile ids (IMEI, else MEID, with the serial). */
    public String getNewDeviceId() {
        return mMobile.getDeviceId();
    }
}
