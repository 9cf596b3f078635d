/*
 * Turns a download-descriptor description string into update settings. Some settings go into
 * static fields: target version, release notes, mandatory time, build date, confirm message,
 * common tips and the config objects. Others are stored as flags in ConfigStore. parse first tries
 * the tag form through parseNewPattern. If no known tag is found, it falls back to a slash or
 * "<key>value" form, and otherwise takes the whole text as release notes. Every setting lives in
 * static fields, so the static getters return whatever the last parse left, whichever instance
 * wrote it. initDefaults runs only when the singleton is first built.
 */
package com.talletia.zdm.download.description;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.zdm.download.config.DelayDownloadConfig;
import com.talletia.zdm.download.config.DelayInstallConfig;
import com.talletia.zdm.download.config.NetworkTypeConfig;
import com.talletia.zdm.download.config.NotifyConfig;
import com.talletia.zdm.download.config.PauseCancelConfig;
import com.talletia.zdm.download.config.TagExtractor;
import com.talletia.zdm.download.config.UiTypeConfig;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.LogUtil;

public class DdDescriptionParser {
    private static DdDescriptionParser instance;
    private static NetworkTypeConfig extraConfig;
    private static PauseCancelConfig downloadControl;
    private static DelayDownloadConfig checkConfig;
    private static DelayInstallConfig cacheConfig;
    private static UiTypeConfig shareConfig;
    private static NotifyConfig backupConfig;
    private static String targetVersion = "";
    private static String releaseNotes = "";
    private static String roBuildDate;
    private static String mandatoryTime = "";
    /**
     * Unlike the other strings this stays null until a DConfirmMsg tag is parsed, since
     * initDefaults never resets it.
     */
    private static String dConfirmMsg;
    private static String commonTips = "";
    private Context context;

    private DdDescriptionParser(Context context) {
        this.context = context;
        // context must be assigned first because initDefaults writes to ConfigStore through it,
        // including via setMandatoryTime.
        initDefaults();
    }

    /**
     * Lazy singleton: the Context from the first call is kept, and the Context passed on later
     * calls is ignored.
     */
    public static DdDescriptionParser getInstance(Context context) {
        LogUtil.logDebug("ParseDDdescriptionBatteryMonitorReceiver getInstance() ");
        if (instance == null) {
            instance = new DdDescriptionParser(context);
        }
        return instance;
    }

    public static String getTargetVersion() {
        return targetVersion;
    }

    /**
     * With canCommont true the tips are appended to the notes, so notes "Fixes." and tips " Back
     * up first" give "Fixes. Back up first". Empty notes give the tips alone. With false the
     * stored notes come back unchanged.
     */
    public static String getReleaseNotes(boolean canCommont) {
        String releasenotesTemp = "";
        if (canCommont) {
            if (!TextUtils.isEmpty(releaseNotes)) {
                releasenotesTemp = releaseNotes + commonTips;
            } else if (!TextUtils.isEmpty(commonTips)) {
                releasenotesTemp = commonTips;
            }
        } else {
            releasenotesTemp = releaseNotes;
        }
        return releasenotesTemp;
    }

    public static void setTargetVersion(String tempTargetVersion) {
        targetVersion = tempTargetVersion;
    }

    /**
     * Reads the persisted NeedBackUp flag, defaulting to false, so it reflects the last parse even
     * from a static context.
     */
    public static boolean isNeedBackUp(Context mContext) {
        boolean KEY_NEEDBACKUP = ConfigStore.getInstance(mContext).getBoolean2("NeedBackUp", false);
        LogUtil.logDebug("KEY_NEEDBACKUP result: " + KEY_NEEDBACKUP);
        return KEY_NEEDBACKUP;
    }

    /**
     * Clears every static value except dConfirmMsg and resets the NeedBackUp and WifiOnly flags.
     * SDCardPKG and ShareUrl in ConfigStore are left as they were.
     */
    private void initDefaults() {
        setTargetVersion("");
        setReleaseNotes("");
        setRoBuildDate("");
        setMandatoryTime("");
        commonTips = "";
        extraConfig = null;
        downloadControl = null;
        checkConfig = null;
        cacheConfig = null;
        shareConfig = null;
        backupConfig = null;
        ConfigStore.getInstance(context).setBoolean("NeedBackUp", false);
        ConfigStore.getInstance(context).setBoolean("WifiOnly", false);
    }

    public static void setReleaseNotes(String tempReleaseNotes) {
        releaseNotes = tempReleaseNotes;
    }

    private static String getMandatoryTimeStatic() {
        return mandatoryTime;
    }

    /**
     * Returns true as soon as any recognised tag is present, which tells parse to skip the legacy
     * formats. Release notes, target version, mandatory time and NeedBackUp are reset when their
     * tag is missing, so values from an earlier parse do not leak through.
     */
    private boolean parseNewPattern(String description) {
        boolean result = false;

        // release notes are taken from the last <ReleaseNotes> onwards, all other tags from the whole text
        int index = description.lastIndexOf("<ReleaseNotes>");
        String releaseNotesPart = description;
        if (index != -1) {
            releaseNotesPart = description.substring(index);
        }
        LogUtil.logDebug("releaseNotes: " + releaseNotesPart);
        String releaseNotesTemp = TagExtractor.extractTag("ReleaseNotes", releaseNotesPart);
        if (null != releaseNotesTemp) {
            setReleaseNotes(releaseNotesTemp);
            result = true;
        } else {
            setReleaseNotes("");
        }

        String targetVersionTemp = TagExtractor.extractTag("TargetVersion", description);
        if (null != targetVersionTemp) {
            setTargetVersion(targetVersionTemp);
            result = true;
        } else {
            setTargetVersion("");
        }

        String mandatoryTimeTemp = TagExtractor.extractTag("MandatoryTime", description);
        if (null != mandatoryTimeTemp) {
            setMandatoryTime(mandatoryTimeTemp);
            result = true;
        } else {
            setMandatoryTime("");
        }

        String needBackUpTemp = TagExtractor.extractTag("NeedBackUp", description);
        if (null != needBackUpTemp) {
            ConfigStore.getInstance(context).setBoolean("NeedBackUp", "True".equalsIgnoreCase(needBackUpTemp));
            result = true;
        } else {
            ConfigStore.getInstance(context).setBoolean("NeedBackUp", false);
        }

        // WifiOnly is only ever switched on here; a "false" value or a missing tag leaves the
        // stored flag unchanged, though it still counts as a tag found.
        String wifiOnlyTemp = TagExtractor.extractTag("WifiOnly", description);
        if (null != wifiOnlyTemp) {
            if ("true".equalsIgnoreCase(wifiOnlyTemp)) {
                ConfigStore.getInstance(context).setBoolean("WifiOnly", true);
            }
            result = true;
        }

        // Same rule as WifiOnly: SDCardPKG can be set true but never cleared by a later parse.
        String sdCardPkgTemp = TagExtractor.extractTag("SDCardPKG", description);
        if (null != sdCardPkgTemp) {
            if ("True".equalsIgnoreCase(sdCardPkgTemp)) {
                ConfigStore.getInstance(context).setBoolean("SDCardPKG", true);
            }
            result = true;
        }

        // RoBuildDate, ShareUrl, DConfirmMsg and CommonTips keep their previous values when their
        // tag is absent.
        String RoBuildDateTemp = TagExtractor.extractTag("RoBuildDate", description);
        if (null != RoBuildDateTemp) {
            setRoBuildDate(RoBuildDateTemp);
            result = true;
        }
        String ShareUrlTemp = TagExtractor.extractTag("ShareUrl", description);
        if (null != ShareUrlTemp) {
            setShareUrl(ShareUrlTemp);
            result = true;
        }
        String DConfirmMsgTemp = TagExtractor.extractTag("DConfirmMsg", description);
        if (null != DConfirmMsgTemp) {
            setDConfirmMsg(DConfirmMsgTemp);
            result = true;
        }
        String CommonTipsTemp = TagExtractor.extractTag("CommonTips", description);
        if (null != CommonTipsTemp) {
            commonTips = CommonTipsTemp;
            result = true;
        }

        // The DownloadControl and network-type config objects are replaced only when their tag
        // exists; otherwise the previous object, or null from initDefaults, remains.
        String DownloadControl = TagExtractor.extractTag("DownloadControl", description);
        if (null != DownloadControl) {
            downloadControl = new PauseCancelConfig(DownloadControl);
            result = true;
        }

        String DlType = TagExtractor.extractTag(NetworkTypeConfig.DOWNLOAD_NET, description);
        if (null != DlType) {
            extraConfig = new NetworkTypeConfig(DlType);
            result = true;
        }

        String InstantDownload = TagExtractor.extractTag("CacheSpace", description);
        if (null != InstantDownload) {
            result = true;
        }

        String mandatoryTimeReplace = TagExtractor.extractTag("CheckUserSercurty", description);
        if (null != mandatoryTimeReplace) {
            result = true;
        }

        // These four configs are rebuilt from the full description on every call, even when no tag
        // matched and parse then falls back.
        checkConfig = new DelayDownloadConfig(description);
        cacheConfig = new DelayInstallConfig(description);
        shareConfig = new UiTypeConfig(description);
        backupConfig = new NotifyConfig(description);

        LogUtil.logDebug("ParseDDdescriptionhandeDDWithNewPattern result=" + result);
        return result;
    }

    /**
     * Caches the value for the static getter and also persists it under "MandatoryTime".
     */
    private void setMandatoryTime(String mandatoryTimeTemp) {
        mandatoryTime = mandatoryTimeTemp;
        ConfigStore.getInstance(context).setString("MandatoryTime", mandatoryTimeTemp);
    }

    private static void setRoBuildDate(String tempRoBuildDate) {
        roBuildDate = tempRoBuildDate;
    }

    private static void setDConfirmMsg(String msg) {
        dConfirmMsg = msg;
    }

    public void parse(String description) {
        // Null or empty input returns before any state is touched, so all earlier values stay in
        // place.
        if (description == null || "".equals(description)) {
            return;
        }
        // new pattern
        if (true == parseNewPattern(description)) {
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sTargetVersion=" + getTargetVersion());
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sReleaseNotes=" + getReleaseNotes(true));
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sMandatoryTime=" + getMandatoryTimeStatic());
            return;
        }
        // Legacy formats: text with "/" or "<" is split into key:value pieces, and other text is
        // treated as plain release notes.
        if (description.contains("/") || description.contains("<")) {
            String[] arr = description.split("/");
            // Exactly three parts with no colon are read by position: "V2/Bug fixes/3600" gives
            // target version V2, notes "Bug fixes" and mandatory time 3600.
            if (arr.length == 3 && !description.contains(":")) {
                setTargetVersion(arr[0]);
                setReleaseNotes(arr[1]);
                setMandatoryTime(arr[2]);
            }

            // Angle-bracket form: each ">" becomes ":" and the text is split on "<". So
            // "<TargetVersion>V2</TargetVersion>" yields "", "TargetVersion:V2" and
            // "/TargetVersion:", and only the middle piece matches a key. Without angle brackets,
            // the slash pieces such as "TargetVersion:V2" are used directly.
            if (description.contains("<") && description.contains(">")) {
                description = description.replace(">", ":");
                arr = description.split("<");
            }

            for (String temp : arr) {
                LogUtil.logDebug("ParseDDdescriptionsplidDDdescription:" + temp);
                temp = temp.trim();
                // Splits at the first colon only, so later colons stay in the value. Pieces
                // without a colon are skipped.
                int index = temp.indexOf(":");
                if (-1 != index) {
                    String key = temp.substring(0, index);
                    LogUtil.logDebug("KEY_NEEDBACKUP key: " + key);
                    String value = temp.substring(index + 1);
                    if (key.equalsIgnoreCase("TargetVersion")) {
                        setTargetVersion(value);
                    } else if (key.equalsIgnoreCase("ReleaseNotes")) {
                        // A literal backslash-n sequence in the text is turned into a real line
                        // break.
                        if (value.contains("\\n")) {
                            value = value.replace("\\n", "\n");
                        }
                        setReleaseNotes(value);
                    } else if (key.equalsIgnoreCase("MandatoryTime")) {
                        setMandatoryTime(value);
                    } else if (key.equalsIgnoreCase("NeedBackUp")) {
                        boolean isNeedBackUp = "True".equalsIgnoreCase(value);
                        ConfigStore.getInstance(context).setBoolean("NeedBackUp", isNeedBackUp);
                    } else {
                        // As in the tag form, WifiOnly and SDCardPKG can only be switched on,
                        // never off.
                        if (key.equalsIgnoreCase("WifiOnly")) {
                            if ("true".equalsIgnoreCase(value)) {
                                ConfigStore.getInstance(context).setBoolean("WifiOnly", true);
                            }
                        } else if (key.equalsIgnoreCase("SDCardPKG")) {
                            if ("True".equalsIgnoreCase(value)) {
                                ConfigStore.getInstance(context).setBoolean("SDCardPKG", true);
                            }
                        } else if (key.equalsIgnoreCase("RoBuildDate")) {
                            setRoBuildDate(value);
                        } else if (key.equalsIgnoreCase("ShareUrl")) {
                            setShareUrl(value);
                        }
                    }
                }
            }
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sTargetVersion=" + getTargetVersion());
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sReleaseNotes=" + getReleaseNotes(true));
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription sMandatoryTime=" + getMandatoryTimeStatic());
            LogUtil.logDebug("ParseDDdescriptionsplidDDdescription KEY_SDCardPKG=" + isSdCardPkg());
        } else {
            // Text with no "/" or "<" becomes the release notes, except the value "0", which
            // leaves everything unchanged.
            if (!"0".equalsIgnoreCase(description))
                setReleaseNotes(description);
        }
    }

    /**
     * Reads the persisted SDCardPKG flag, defaulting to false; it stays true once any parse has
     * set it.
     */
    public boolean isSdCardPkg() {
        return ConfigStore.getInstance(context).getBoolean2("SDCardPKG", false);
    }

    public void setShareUrl(String shareUrl) {
        ConfigStore.getInstance(context).putString("ShareUrl", shareUrl);
    }
}
