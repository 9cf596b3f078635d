/*
 * Builds a device identifier from IMEIs, MEIDs, a serial string and a random ID, keeping them in
 * SharedPreferences between runs. refresh() is the entry point: it can reload the cache, then ask
 * a remote content provider and then TelephonyManager (through reflection) for IDs, sorts and
 * saves them if anything changed, and then manages a stored fallback random ID. getDeviceId() and
 * the other getters read the lists and strings that refresh() fills. The ID lists only grow during
 * a refresh; only load() clears them. A listener is told when the random ID or the fallback ID is
 * replaced.
 */
package com.dradaria.reyun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeviceId {

    private static final String TAG = "DeviceId";
    public static final String KEY_IMEIS = "device_ids_imeis";
    public static final String KEY_MEIDS = "device_ids_meids";
    public static final String KEY_SERIAL = "device_ids_serial";
    public static final String KEY_GRNDID = "device_ids_grndid";
    public static final String KEY_LRNDID = "device_ids_lrndid";
    /**
     * Placeholder for a missing ID: an empty IMEI is stored as this value, and getDeviceId(),
     * getImei() and serialize() all skip it.
     */
    public static final String FAKE_ID = "00000000";
    /**
     * MEID value that is never added to the MEID list and is skipped by getDeviceId().
     */
    public static final String INVALID_MEID = "00000000000000";
    /**
     * Name of the private SharedPreferences file that holds every cached key, including the
     * fallback random ID.
     */
    private static final String SP_CACHE = "device_ids_cache";

    private String mRemoteProviderUri;
    /**
     * When true, a non-empty remote random ID replaces the local one whenever they differ; when
     * false, the remote value is used only if the local one is still the placeholder.
     */
    private boolean mForceRemoteRNDID;
    private ClassAccessor mCA = new ClassAccessor();
    /**
     * Kept free of duplicates by every add path, so it holds the placeholder at most once;
     * refresh() sorts it.
     */
    private ArrayList<String> mIMEIs = new ArrayList<String>();
    private ArrayList<String> mMEIDs = new ArrayList<String>();
    private String mSerial = FAKE_ID;
    private String mGRNDID = FAKE_ID;
    /**
     * Fallback random ID read from and written to the cache by getLRNDID()/setLRNDID(); null when
     * there is none.
     */
    private String mLRNDID;
    private IdChangedListener mListener;

    /**
     * Receives the old and new ID; remote is true when a provider's random ID replaced the local
     * one and false when a real mobile ID replaced the stored fallback.
     */
    public interface IdChangedListener {
        public void onIdChanged(String old, String id, boolean remote);
    }

    // valid remote provider uri, null if don't want use remote's ids
    public DeviceId(String rpuri, boolean forceRndId) {
        // A null or empty URI makes updateFromRemote() do nothing.
        mRemoteProviderUri = rpuri;
        mForceRemoteRNDID = forceRndId;
    }

    /**
     * Picks in order: the first non-placeholder IMEI, then the first usable MEID, then the global
     * random ID, then the fallback ID, else the placeholder. A serial that is set is appended
     * after '#', so IMEI "123456789012345" with serial "Xm1" gives "123456789012345#Xm1"; the
     * random IDs are returned without it.
     */
    public String getDeviceId() { // prior imei
        if (mIMEIs.size() > 0) { // return first
            for (int i = 0; i < mIMEIs.size(); i++) {
                if (!FAKE_ID.equals(mIMEIs.get(i))) {
                    return FAKE_ID.equals(mSerial) ? mIMEIs.get(i)
                            : (mIMEIs.get(i) + "#" + mSerial);
                }
            }
        }
        if (mMEIDs.size() > 0) {
            for (int i = 0; i < mMEIDs.size(); i++) {
                if (!FAKE_ID.equals(mMEIDs.get(i)) && !INVALID_MEID.equals(mMEIDs.get(i))) {
                    return FAKE_ID.equals(mSerial) ? mMEIDs.get(i)
                            : (mMEIDs.get(i) + "#" + mSerial);
                }
            }
        }
        if (!TextUtils.isEmpty(mGRNDID) && !FAKE_ID.equals(mGRNDID))
            return mGRNDID;
        if (!TextUtils.isEmpty(mLRNDID) && !FAKE_ID.equals(mLRNDID))
            return mLRNDID;
        return FAKE_ID;
    }
    
    /**
     * Sorts mIMEIs in place as a side effect, so the lowest non-placeholder IMEI is returned; null
     * if there is none.
     */
    public String getImei() { // first common
        if (mIMEIs.size() > 0) {
            Collections.sort(mIMEIs);
            for (int i = 0; i < mIMEIs.size(); i++) {
                if (mIMEIs.size() == 0 || i >= mIMEIs.size()) {
                    return null;
                }
                if (!FAKE_ID.equals(mIMEIs.get(i))) {
                    return mIMEIs.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the "|a|b|" form from serialize(), which can be just "|" when the list holds only
     * the placeholder; null for an empty list.
     */
    public String getIMEIs() {
        if (mIMEIs.size() > 0)
            return serialize(mIMEIs);
        else
            return null;
    }

    public String getMEIDs() {
        if (mMEIDs.size() > 0)
            return serialize(mMEIDs);
        else
            return null;
    }

    /**
     * IMEIs come before MEIDs in the combined string; the placeholder is dropped by serialize().
     */
    public String getMobileIds() {
        if (mIMEIs.size() > 0 || mMEIDs.size() > 0) {
            ArrayList<String> mids = new ArrayList<String>();
            mids.addAll(mIMEIs);
            mids.addAll(mMEIDs);
            return serialize(mids);
        } else
            return null;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getGRNDID() {
        return mGRNDID;
    }

    public void setIdChangedListener(IdChangedListener listener) {
        mListener = listener;
    }

    /**
     * Only this method is synchronized. With clear set, load() first replaces the lists and serial
     * with the cached values; otherwise new IDs are added to what is already in memory. Any
     * exception is logged and the rest of the refresh is skipped.
     */
    public synchronized void refresh(Context context, boolean clear) {
        if (context == null)
            return;
        try {
            if (clear) // reload first
                load(context);
            // Copies taken before the update so that save() runs only when an ID actually changed.
            ArrayList<String> oimeis = new ArrayList<String>(mIMEIs);
            ArrayList<String> omeids = new ArrayList<String>(mMEIDs);
            String oSerial = mSerial;
            String oGid = mGRNDID;
            updateData(context);
            String nId = null;
            String oId = null;
            if (!mIMEIs.isEmpty()) {
                Collections.sort(mIMEIs);
            }
            if (!mMEIDs.isEmpty()) {
                Collections.sort(mMEIDs);
            }
            // List comparison depends on order, which is why both lists are sorted first.
            if (!oimeis.equals(mIMEIs) || !omeids.equals(mMEIDs)
                    || !oSerial.equals(mSerial) || !oGid.equals(mGRNDID)) {
                save(context);
            }

            // Must run before the check below, which decides what happens to the stored fallback
            // ID.
            getLRNDID(context);
            // Because the IMEI list has no duplicates, size greater than one when the placeholder
            // is present means at least one real IMEI. With a real IMEI or any MEID, a stored
            // fallback ID is cleared and the listener gets the old fallback and the new
            // getDeviceId(); with no mobile ID and no stored fallback, the global random ID is
            // stored as the fallback.
            if (mIMEIs.size() > (mIMEIs.contains(FAKE_ID) ? 1 : 0) || mMEIDs.size() > 0) {
                //have Mobile Id, use it
                if (mLRNDID != null) {
                    oId = mLRNDID;
                    setLRNDID(context, null);
                    if (mListener != null) {
                        nId = getDeviceId();
                        mListener.onIdChanged(oId, nId, false);
                    }
                }
            } else if (mLRNDID == null) {
                //no mobile id found, use grndid
                setLRNDID(context, mGRNDID);
            }
        } catch (Exception e) {
        	CommonUtil.printStackTrace(e);
        }
    }

    // get imeis and meids
    private void updateData(Context context) {
        // first read remote-provider
        updateFromRemote(context);

        //then try get from device
        updateFromDevice(context);
    }

    /**
     * Reads only the first row of the provider's cursor. IDs are merged into the lists rather than
     * replacing them; the serial is replaced only when non-empty. The cursor is closed in finally
     * even when a column lookup throws.
     */
    private void updateFromRemote( Context context) {
        // try get mid from remote provider, rpuri may be null then ignore
        if (!TextUtils.isEmpty(mRemoteProviderUri)) {
            Cursor cr = null;
            Uri rpuri = null;
            try {
                CommonUtil.logd(TAG, "updateFromRemote:" + mRemoteProviderUri);
                rpuri = Uri.parse(mRemoteProviderUri);
                cr = context.getContentResolver().query(rpuri, null, null, null, null);
                if (cr != null && cr.moveToNext()) {
                    String mids = cr.getString(cr.getColumnIndex(KEY_IMEIS));
                    unserialize(mids, mIMEIs);
                    mids = cr.getString(cr.getColumnIndex(KEY_MEIDS));
                    unserialize(mids, mMEIDs);
                    String serial = cr.getString(cr.getColumnIndex(KEY_SERIAL));
                    if (!TextUtils.isEmpty(serial)) {
                        mSerial = serial;
                    }
                    // Here the listener is called only if the old value was not the placeholder,
                    // so a first assignment is silent.
                    if (mForceRemoteRNDID) {
                        String grnd = cr.getString(cr.getColumnIndex(KEY_GRNDID));
                        if (TextUtils.isEmpty(grnd) || grnd.equals(mGRNDID)) {
                            //skip
                        } else {
                            String old = mGRNDID;
                            mGRNDID = grnd;
                            if (!FAKE_ID.equals(old) && mListener != null) {
                                mListener.onIdChanged(old, mGRNDID, true);
                            }
                        }
                    } else {
                        // Because this runs before updateFromDevice(), a remote random ID fills
                        // the placeholder before a local one can be generated.
                        if (mGRNDID.equals(FAKE_ID)) {
                            String grnd = cr.getString(cr.getColumnIndex(KEY_GRNDID));
                            if (!TextUtils.isEmpty(grnd)) {
                                mGRNDID = grnd;
                            }
                        }
                    }
                } else {
                    CommonUtil.logd(TAG, "cr is null:");
                }
            } catch (Exception e) {
                CommonUtil.printStackTrace(e);
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateFromDevice(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Every TelephonyManager call goes through ClassAccessor, which returns null instead
            // of throwing when a method is missing or fails; a null or empty IMEI becomes the
            // placeholder, while a null MEID is skipped.
            Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Defaults to one slot when getPhoneCount is missing or returns less than 1.
                int phoneCount = 1;
                Integer c = (Integer)mCA.invokeMethod(TelephonyManager.class, tm, "getPhoneCount", null, null);
                if (c != null && c.intValue() >= 1) {
                    phoneCount = c.intValue();
                }

                for (int i = 0; i < phoneCount; i++) { //slot id start from 0
                    // Each slot that yields nothing adds the placeholder, but only once because of
                    // the contains check.
                    String id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getImei", int.class, Integer.valueOf(i));
                    if (TextUtils.isEmpty(id)) id = FAKE_ID;
                    if (!mIMEIs.contains(id)) {
                        mIMEIs.add(id);
                    }
                }
                
                //also query without slot index
                String id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getImei", null, null);
                if (TextUtils.isEmpty(id)) id = FAKE_ID;
                if (!mIMEIs.contains(id)) {
                    mIMEIs.add(id);
                }

                // Empty, duplicate and invalid MEIDs are all dropped here, unlike IMEIs.
                for (int i = 0; i < phoneCount; i++) { //slot id start from 0
                    id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getMeid", int.class, Integer.valueOf(i));
                    if (!TextUtils.isEmpty(id) && !mMEIDs.contains(id) && !INVALID_MEID.equals(id)) {
                        mMEIDs.add(id);
                    }
                }
                
                //if this is cdma phone
                id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getMeid", null, null);
                if (!TextUtils.isEmpty(id) && !mMEIDs.contains(id) && !INVALID_MEID.equals(id)) {
                    mMEIDs.add(id);
                }

                //"getDeviceId" per slot, for devices or apps relying on this api
                for (int i = 0; i < phoneCount; i++) {
                    // getDeviceId results carry no type, so addMID() sorts them into IMEIs or
                    // MEIDs by length.
                    id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getDeviceId", int.class, Integer.valueOf(i));
                    addMID(id, mIMEIs, mMEIDs);
                }
                
                //and "getDeviceId" without slot index
                id = (String)mCA.invokeMethod(TelephonyManager.class, tm, "getDeviceId", null, null);
                addMID(id, mIMEIs, mMEIDs);
            }
            // Read through reflection; getFieldValue ignores the object argument for these static
            // fields.
            String manufaucterNDR = (String)mCA.getFieldValue(Build.class, Build.class, "MANUFACTURER");
            String modelNDR = (String)mCA.getFieldValue(Build.class, Build.class, "MODEL");
            Class sp = mCA.loadClass("android.os.SystemProperties");
            // The serial is set only when manufacturer, model and ro.serialno are all non-empty,
            // as their plain concatenation; otherwise the earlier value stays.
            String s = (String)mCA.invokeMethod(sp, sp, "get", String.class, "ro.serialno");
            if (!TextUtils.isEmpty(manufaucterNDR)
                    && !TextUtils.isEmpty(modelNDR)
                    && !TextUtils.isEmpty(s)) {
                mSerial = manufaucterNDR + modelNDR + s;
            }
            
            // Generated only while no random ID exists yet, so once cached or received from the
            // provider it stays stable.
            if (FAKE_ID.equals(mGRNDID) || TextUtils.isEmpty(mGRNDID)) {
                byte[] buf = new byte[32];
                SecureRandom sr = new SecureRandom();
                sr.nextBytes(buf);
                try {
                    // Hashes the serial bytes followed by 32 random bytes, giving a 64-character
                    // hex string; if hashing fails, the 32 random bytes themselves are
                    // hex-encoded, also 64 characters.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(mSerial.getBytes("UTF-8"));
                    digest.update(buf);
                    mGRNDID = toHexString(digest.digest());
                } catch (Exception e) {
                    e.printStackTrace();
                    mGRNDID = toHexString(buf);
                }
            }
        } catch (Exception e) {
        	CommonUtil.printStackTrace(e);
        }
    }
    
    /**
     * Only the first 16 entries are reachable from toHexString(), since every index is masked to
     * 0..15.
     */
    final private static char mDigits[] = {
              '0' , '1' , '2' , '3' , '4' , '5' ,
              '6' , '7' , '8' , '9' , 'a' , 'b' ,
              'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
              'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
              'o' , 'p' , 'q' , 'r' , 's' , 't' ,
              'u' , 'v' , 'w' , 'x' , 'y' , 'z'
    };
    
    /**
     * Two lower-case hex characters per byte; a null array gives an empty string.
     */
    private String toHexString(byte[] buf) {
        if (buf != null) {
            StringBuilder sb = new StringBuilder(buf.length * 2);
            for (int i = 0; i < buf.length; i++) {
                // The mask undoes sign extension: byte 0xAB (-85) shifted right by 4 is -6, and -6
                // & 0x0f is 10, giving 'a', then 0x0b gives 'b'.
                sb.append(mDigits[(buf[i] >> 4) & 0x0f]);
                sb.append(mDigits[buf[i] & 0x0f]);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Sorts an untyped ID by length alone: 15 characters go to the IMEI list, 8, 11, 14, 18 or 19
     * to the MEID list, anything else is only logged. Empty input is ignored, and duplicates are
     * never added.
     */
    private void addMID(String id, ArrayList<String> imeis, ArrayList<String> meids) {
        if (TextUtils.isEmpty(id)) return;
        switch (id.length()) {
        case 15:
            if (!imeis.contains(id)) {
                imeis.add(id);
            }
            break;
        case 8:
        case 11:
            if (!meids.contains(id))
                meids.add(id);
            break;
        case 14:
        case 18:
        case 19:
            if (!meids.contains(id)) { //14/18/19 digit meid
                meids.add(id);
            }
            break;
        default:
            CommonUtil.logw(TAG, "invalid mobile id format " + id);
            break;
        }
    }

    /**
     * Clears both lists and the serial, but keeps a random ID already held in memory unless it is
     * empty or the placeholder, so a newer value is not overwritten by the cached one.
     */
    private void load(Context context) {
        mIMEIs.clear();
        mMEIDs.clear();
        mSerial = FAKE_ID;
        // After this, mGRNDID is never empty, which the equals checks later in refresh() rely on.
        if (TextUtils.isEmpty(mGRNDID)) {
            mGRNDID = FAKE_ID;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_CACHE, Context.MODE_PRIVATE);
            if (sp != null) {
                String mids = sp.getString(KEY_IMEIS, null);
                unserialize(mids, mIMEIs);
                mids = sp.getString(KEY_MEIDS, null);
                unserialize(mids, mMEIDs);
                String serial = sp.getString(KEY_SERIAL, null);
                if (!TextUtils.isEmpty(serial)) {
                    mSerial = serial;
                }
                String grnd = sp.getString(KEY_GRNDID, null);
                //not overwrite grndid by older
                if (!TextUtils.isEmpty(grnd) && (TextUtils.isEmpty(mGRNDID) || FAKE_ID.equals(mGRNDID))) {
                    mGRNDID = grnd;
                }
            }
        } catch (Exception e) {
            CommonUtil.printStackTrace(e);
        }
    }

    /**
     * Writes all four cached keys together; the fallback ID is written separately by setLRNDID().
     */
    private void save(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_CACHE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_IMEIS, serialize(mIMEIs));
                editor.putString(KEY_MEIDS, serialize(mMEIDs));
                editor.putString(KEY_SERIAL, mSerial);
                editor.putString(KEY_GRNDID, mGRNDID);
                // apply() writes asynchronously, so a later read in the same refresh sees the
                // in-memory editor values.
                editor.apply();
            }
        }
    }

    /**
     * Resets the field first, so an empty or absent cached value leaves it null.
     */
    private void getLRNDID(Context context) {
        mLRNDID = null;
        SharedPreferences sp = context.getSharedPreferences(SP_CACHE, Context.MODE_PRIVATE);
        if (sp != null) {
            String lrid = sp.getString(KEY_LRNDID, null);
            if (!TextUtils.isEmpty(lrid)) {
                mLRNDID = lrid;
            }
        }
    }

    /**
     * Passing null stores null for the key, which getLRNDID() then reads back as absent.
     */
    private void setLRNDID(Context context,  String lrid) {
        mLRNDID = lrid;
        SharedPreferences sp = context.getSharedPreferences(SP_CACHE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_LRNDID, mLRNDID);
                editor.apply();
            }
        }
    }

    /**
     * Produces "|id1|id2|" with empty and placeholder entries skipped, e.g. ["111", placeholder,
     * "222"] gives "|111|222|". An all-skipped list gives "|"; a null or empty list gives "".
     */
    private String serialize(ArrayList<String> ids) {
        String ret = "";
        try {
            if (ids != null && ids.size() > 0) {
                StringBuilder sb = new StringBuilder();
                String id = null;
                for (Iterator<String> it = ids.iterator(); it.hasNext();) {
                    id = it.next();
                    if (TextUtils.isEmpty(id) || FAKE_ID.equals(id)) {
                        continue;
                    }
                    sb.append("|");
                    sb.append(id);
                }
                // The closing separator is added even when no entry was written.
                sb.append("|");
                ret = sb.toString();
            }
        } catch (Exception e) {
        	//ignore
        }
        return ret;
    }

    /**
     * Merges into the given list rather than replacing it, skipping empty pieces and IDs already
     * present.
     */
    private void unserialize(String id, ArrayList<String> ids) {
        if (!TextUtils.isEmpty(id) && ids != null) {
            // Splitting "|111|222|" yields "", "111", "222"; the leading empty piece is skipped
            // below.
            String[] mids = id.split("\\|");
            if (mids != null) {
                for (String mid : mids) {
                    if (!TextUtils.isEmpty(mid) && !ids.contains(mid)) {
                        ids.add(mid);
                    }
                }
            }
        }
    }

    /**
     * Reflection helpers that swallow every exception and return null, so callers treat null as
     * not available.
     */
    private static class ClassAccessor {
        private Class<?> loadClass(final String className) {
            if (!TextUtils.isEmpty(className)) {
                try {
                    return Class.forName(className);
                } catch (Exception e) {
                    //ignore
                }
            }
            return null;
        }

        /**
         * Supports only zero or one parameter: args null means a no-argument call. A null clz is
         * taken from thiz, or thiz itself when it is a Class; passing a Class as thiz invokes a
         * static method.
         */
        @SuppressWarnings("unchecked")
        private <T> T invokeMethod(Class<?> clz, final Object thiz, final String method, final Class<?> args, final Object para) {
            T t = null;
            if (thiz != null && method != null) {
                try {
                    if (clz == null) {
                        clz = (thiz instanceof Class) ? (Class<?>) thiz : thiz.getClass();
                    }
                    if (clz != null) {
                        // getDeclaredMethod finds only methods declared on that exact class, not
                        // inherited ones.
                        Method m = args == null ? clz.getDeclaredMethod(method) : clz.getDeclaredMethod(method, args);
                        if (m != null) {
                            m.setAccessible(true);
                            t = (T) (args == null ? m.invoke(thiz) : m.invoke(thiz, para));
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            return t;
        }

        /**
         * Same null-on-failure rule as invokeMethod; with a Class as obj, it reads a static field.
         */
        @SuppressWarnings("unchecked")
        private <T> T getFieldValue(Class<?> cls, final Object obj, final String field) {
            T ret = null;
            if (obj == null || field == null) {
                return ret;
            }
            try {
                if (cls == null) {
                    cls = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
                }
                if (cls != null) {
                    Field f = cls.getDeclaredField(field);
                    if (f != null) {
                        f.setAccessible(true);
                        ret = (T) f.get(obj);
                    }
                }
            } catch (Exception e) {
                //ignore
            }
            return ret;
        }
    }
}
