/*
 * Turns DD description text into update settings. Target version, release notes, mandatory time,
 * build date, confirmation message and common tips are held in static fields, while NeedBackUp,
 * WifiOnly, SDCardPKG, ShareUrl and MandatoryTime are also written through AndroidConfiguration.
 * splidDDdescription first tries key lookups through DDParserUtil and, only if none hits, falls
 * back to a slash-separated or <Key:Value> form. Download, network, delay, UI and post-install
 * controllers are built from the text and read through static getters that supply defaults when
 * none exist. initKeyStatus and clearAllFlag put this state back to blank values.
 */
package com.talletia.zdm.protocol.dm.util;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.protocol.dm.util.ddparser.DDParserUtil;
import com.talletia.zdm.protocol.dm.util.ddparser.PostInstallController;
import com.talletia.zdm.protocol.dm.util.ddparser.UserDelayDownloadController;
import com.talletia.zdm.protocol.dm.util.ddparser.UserDelayInstallController;
import com.talletia.zdm.protocol.dm.util.ddparser.UserDownloadNetController;
import com.talletia.zdm.protocol.dm.util.ddparser.UserDownloadingController;
import com.talletia.zdm.protocol.dm.util.ddparser.UserInterfaceController;
import com.talletia.zdm.util.MyLog;

import java.util.Objects;

/**
 * 解析dd文件
 * 
 */
public class ParseDDdescription {
	private Context context;
	private static final String LOG_TAG = "ParseDDdescription";
	/**
	 * Set once by getInstance; the static fields below are shared by every caller no matter which
	 * instance touched them.
	 */
	private static ParseDDdescription mParseDD;
	private static final String KEY_TARGET_VERSION = "TargetVersion";
	private static final String KEY_RELEASENOTES = "ReleaseNotes";
	private static final String KEY_MANDATORY_TIME = "MandatoryTime";
	private static final String KEY_NEEDBACKUP = "NeedBackUp";
	private static final String KEY_WIFINONLY = "WifiOnly";
	private static final String KEY_SDCardPKG = "SDCardPKG";
	// 是否检测用户安全状态
	private static final String KEY_USER_SERCURTY_CHECK = "CheckUserSercurty";
	private static final String KEY_CACHE_SPACE = "CacheSpace";
	// 下载过程和下载网络控制
	private static UserDownloadingController downloadingController;
	private static UserDownloadNetController netController;
	/**
	 * ROM包时间戳
	 */
	private static final String KEY_ROBUILDDATE = "RoBuildDate";
	/**
	 * Starts as null, unlike the other text fields, until initKeyStatus or a parse sets it.
	 */
	private static String sRoBuildDate;
	/**
	 * 分享链接
	 */
	private static final String KEY_SHARE_URL = "ShareUrl";
	// 升级提示信息
	private static final String KEY_DCONFIRM_Msg = "DConfirmMsg";
	/**
	 * Null until a lookup finds DConfirmMsg; clearAllFlag sets it back to null rather than to an
	 * empty string.
	 */
	private static String dConfirmMsg;
	private static String sTargetVersion = "";
	private static String sReleaseNotes = "";
	// 强制升级时间
	private static String sMandatoryTime = "";
	/**
	 * 通用提示语，消息中心和提示中要显示
	 */
	private static String commonTips = "";
	private static final String KEY_COMMON_TIPS = "CommonTips";

	// 三次延迟下载时间、检查更新延迟时间、延迟时间到后提示时间
	private static UserDelayDownloadController delayDownloadController;
	private static UserDelayInstallController delayInstallController;

	private static UserInterfaceController uiController;

	// 更新安装完成后的Demo网址设置控制器
	private static PostInstallController postInstallController;

	/**
	 * Creates the instance on the first call only, so the Context passed then is the one kept;
	 * later arguments are ignored, and later calls do not reset parsed state.
	 */
	public static ParseDDdescription getInstance(Context context) {
		MyLog.d("ParseDDdescriptionBatteryMonitorReceiver getInstance() ");
		if (mParseDD == null) {
			mParseDD = new ParseDDdescription(context);
		}
		return mParseDD;
	}

	private ParseDDdescription(Context context) {
		this.context = context;
		// 初始化标记
		initKeyStatus();
	}

	/**
	 * Blanks the static text fields and drops every controller so the getters fall back to
	 * defaults. It also writes false for NeedBackUp and WifiOnly, and the MandatoryTime setter
	 * persists its blank value too.
	 */
	private void initKeyStatus() {
		setsTargetVersion("");
		setsReleaseNotes("");
		setsRoBuildDate("");
		setsMandatoryTime("");
		commonTips = "";
		// 恢复网络控制为允许任意网络下载
		netController = null;
		// 下载过程控制器处理
		downloadingController = null;
		// 延迟下载、延迟安装、用户界面 控制器处理
		delayDownloadController = null;
		delayInstallController = null;
		uiController = null;
		// 更新安装完成后的Demo网址设置控制器
		postInstallController = null;

		/**
		 * 备份和wifionly清除标记
		 */
		AndroidConfiguration.getInstance(context).putBoolean(KEY_NEEDBACKUP,
				false);
		AndroidConfiguration.getInstance(context).putBoolean(KEY_WIFINONLY,
				false);
	}

	/**
	 * 是不是立即升级任务
	 */
	public static boolean isMandatoryImmediatelyUpdate() {
		String mandatoryTime = getsMandatoryTime();
		// Only a mandatory time equal to "Immediately", in any letter case, counts; an empty value
		// or a clock time returns false.
		if (mandatoryTime != null && !Objects.equals(mandatoryTime, "")
				&& mandatoryTime.compareToIgnoreCase("Immediately") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the forced-update time in minutes after midnight. The time is chosen once and saved
	 * under key_mandatoryupdate_time so repeat calls agree. It returns -1 when the MandatoryTime
	 * field matches none of the handled shapes.
	 */
	public int getMandatoryUpdateTime() {
		AndroidConfiguration preManager = AndroidConfiguration
				.getInstance(context);
		String mandatoryTime = getsMandatoryTime();
		// 如果已经进行过随机获取，则直接取一次值后返回
		int tempmandatoryTime = 0;
		tempmandatoryTime = preManager.loadIntKey(
				"key_mandatoryupdate_time", 0);
		// Only a positive saved value is reused, so a computed 0 (00:00) is saved but recomputed
		// on the next call; clearAllFlag does not remove this key.
		if (tempmandatoryTime > 0)
			return tempmandatoryTime;
		if (mandatoryTime == null || Objects.equals(mandatoryTime, "")) {
			// Math.random is in [0, 1), so the value picked here lies between 120 and 239.
			int time = (60 * 2) + (int) (Math.random() * 120);
			preManager.saveIntKey("key_mandatoryupdate_time",
					time);
			return time;
		} else if (mandatoryTime.contains("-")) {
			// 开始时间-截止时间 如 10：00 - 24:00
			String[] times = mandatoryTime.split("-");
			int start = 0;
			int end = 0;
			// Each side must look like H:MM or HH:MM. A side without ':' makes substring throw,
			// non-digits make parseInt throw, and a missing right side ("10:00-") makes times[1]
			// throw.
			times[0] = times[0].trim();
			int index0 = times[0].indexOf(":");
			start = (Integer.parseInt(times[0].substring(0, index0)) * 60)
					+ Integer.parseInt(times[0].substring(index0 + 1));
			times[1] = times[1].trim();
			int index1 = times[1].indexOf(":");
			end = (Integer.parseInt(times[1].substring(0, index1)) * 60)
					+ Integer.parseInt(times[1].substring(index1 + 1));
			// 在设置的时间中随机取一个值
			MyLog.d("ParseDDdescription" + "startMinute =" + start + "  endMinute = "
					+ end);
			// An end earlier than the start is taken as the next day. For example, "22:00-02:00"
			// gives start 1320 and end 120, which becomes 1560; the pick lies in [1320, 1560), and
			// % 1440 maps it back to 22:00 through 01:59.
			if (end < start)
				end += 24 * 60;
			// Equal ends give end - start = 0, so the result is just start.
			int time = (start + (int) (Math.random() * (end - start))) % (24 * 60);
			preManager.saveIntKey("key_mandatoryupdate_time",
					time);
			return time;
		} else if (!mandatoryTime.contains("-") && mandatoryTime.contains(":")) {
			// 时间点 如 10：00
			mandatoryTime = mandatoryTime.trim();
			int index0 = mandatoryTime.indexOf(":");
			// A single time is used as given: "10:30" gives 10 * 60 + 30 = 630.
			int time = (Integer.parseInt(mandatoryTime.substring(0, index0)) * 60)
					+ Integer.parseInt(mandatoryTime.substring(index0 + 1));
			MyLog.d("ParseDDdescription" + "startMinute =" + time);
			preManager.saveIntKey("key_mandatoryupdate_time",
					time);
			return time;
		}
		return -1;
	}

	/**
	 * 解析DD文件中的关键信息
	 */
	public void splidDDdescription(String data) {
		// Null or empty input leaves every field as it was.
		if (data == null || "".equals(data)) {
			return;
		}
		// The key lookup runs first. Even when it finds nothing, it has already blanked release
		// notes, target version and mandatory time and rebuilt the delay, UI and post-install
		// controllers, so the fallbacks below start from that state.
		if (handeDDWithNewPattern(data)) {
			MyLog.d("ParseDDdescription" + "splidDDdescription sTargetVersion="
					+ getsTargetVersion());
			MyLog.d("ParseDDdescription" + "splidDDdescription sReleaseNotes="
					+ getsReleaseNotes(true));
			MyLog.d("ParseDDdescription" + "splidDDdescription sMandatoryTime="
					+ getsMandatoryTime());
			return;// 成功处理
		}
		// 仅仅只是升级提示的描述
		if (!data.contains("/") && !data.contains("<")) {
			// Text with neither '/' nor '<' is taken whole as the release notes, except "0", which
			// leaves them blank.
			if (!"0".equalsIgnoreCase(data)) {
				setsReleaseNotes(data);
			}
			return;
		}

		// 98.1-//- 10/-/ 98.1/升级提示
		String[] sl = data.split("/");
		// Exactly three parts and no ':' is the positional form: "98.1/Bug fixes/Immediately"
		// gives version 98.1, notes "Bug fixes" and time "Immediately".
		if (sl.length == 3 && !data.contains(":")) {
			setsTargetVersion(sl[0]);
			setsReleaseNotes(sl[1]);
			setsMandatoryTime(sl[2]);
		}
		// When both '<' and '>' are present, the pieces come from splitting on '<' instead,
		// replacing the slash split.
		if (data.contains("<") && data.contains(">")) {
			// <PrivacyControl:True><CheckUserSercurty:True><DownloadControl:RestoreOnlyWhenHasPrivacy>
			data = data.replace(">", ":");
			// PrivacyControl:True<CheckUserSercurty:True<DownloadControl:RestoreOnlyWhenHasPrivacy
			sl = data.split("<");
		}
		for (String string : sl) {
			MyLog.d("ParseDDdescription" + "splidDDdescription:" + string);

			string = string.trim();
			// Only pieces holding ':' are used. The key is the text before the first ':' and is
			// matched ignoring case, and the value is everything after that ':'.
			int index0 = string.indexOf(":");
			if (-1 != index0) {
				String key = string.substring(0, index0);
				MyLog.d("KEY_NEEDBACKUP " + "key: " + key);
				String value = string.substring(index0 + 1);
				if (key.equalsIgnoreCase(KEY_TARGET_VERSION)) {
					setsTargetVersion(value);
				} else if (key.equalsIgnoreCase(KEY_RELEASENOTES)) {
					// 将升级提示语中转义的换行符替换为真正的换行符
					if (value.contains("\\n"))
						value = value.replace("\\n", "\n");
					setsReleaseNotes(value);
				} else if (key.equalsIgnoreCase(KEY_MANDATORY_TIME)) {
					setsMandatoryTime(value);
				} else if (key.equalsIgnoreCase(KEY_NEEDBACKUP)) {
					// These flags are only ever set to true here; a false value or a missing key
					// keeps what was stored, so false comes back only through the reset methods.
					if ("True".equalsIgnoreCase(value))
						AndroidConfiguration.getInstance(context).putBoolean(
								KEY_NEEDBACKUP, true);
				} else if (key.equalsIgnoreCase(KEY_WIFINONLY)) {
					if ("true".equalsIgnoreCase(value))
						AndroidConfiguration.getInstance(context).putBoolean(
								KEY_WIFINONLY, true);
				} else if (key.equalsIgnoreCase(KEY_SDCardPKG)) {
					if ("True".equalsIgnoreCase(value))
						AndroidConfiguration.getInstance(context).putBoolean(
								KEY_SDCardPKG, true);
				} else if (key.equalsIgnoreCase(KEY_ROBUILDDATE)) {
					setsRoBuildDate(value);
				} else if (key.equalsIgnoreCase(KEY_SHARE_URL)) {
					setShareUrl(value);
				}
			}

		}
		MyLog.d("ParseDDdescription" + "splidDDdescription sTargetVersion="
				+ getsTargetVersion());
		MyLog.d("ParseDDdescription" + "splidDDdescription sReleaseNotes="
				+ getsReleaseNotes(true));
		MyLog.d("ParseDDdescription" + "splidDDdescription sMandatoryTime="
				+ getsMandatoryTime());
		MyLog.d("ParseDDdescription" + "splidDDdescription KEY_SDCardPKG="
				+ isSDCardPKG());
		return;
	}

	/**
	 * Looks up each known key with DDParserUtil.handleKey, where a non-null result means the key
	 * was found, and returns true if any key was found. Release notes, target version and
	 * mandatory time are set to "" when absent. The other fields keep their earlier values.
	 */
	private boolean handeDDWithNewPattern(String data) {
		// 如果新模式下发现了，就不在获取
		// <UpgradeTips><DownloadControl><DownloadInstallController><InstallRunController><User
		// InterfaceController><SystemControl><ReleaseNotes:NA>
		boolean result = false;
		String targetValue = DDParserUtil.handleKey(KEY_RELEASENOTES, data);
		if (targetValue != null) {
			setsReleaseNotes(targetValue);
			result = true;
		} else {
			setsReleaseNotes("");
		}
		targetValue = DDParserUtil.handleKey(KEY_TARGET_VERSION, data);
		if (targetValue != null) {
			setsTargetVersion(targetValue);
			result = true;
		} else {
			setsTargetVersion("");
		}
		targetValue = DDParserUtil.handleKey(KEY_MANDATORY_TIME, data);
		if (targetValue != null) {
			setsMandatoryTime(targetValue);
			result = true;
		} else {
			setsMandatoryTime("");
		}
		targetValue = DDParserUtil.handleKey(KEY_NEEDBACKUP, data);
		if (targetValue != null) {
			if ("True".equalsIgnoreCase(targetValue))
				AndroidConfiguration.getInstance(context).putBoolean(
						KEY_NEEDBACKUP, true);
			result = true;
		}
		targetValue = DDParserUtil.handleKey(KEY_WIFINONLY, data);
		if (targetValue != null) {
			if ("true".equalsIgnoreCase(targetValue))
				AndroidConfiguration.getInstance(context).putBoolean(
						KEY_WIFINONLY, true);
			result = true;
		}
		targetValue = DDParserUtil.handleKey(KEY_SDCardPKG, data);
		if (targetValue != null) {
			if ("True".equalsIgnoreCase(targetValue))
				AndroidConfiguration.getInstance(context).putBoolean(
						KEY_SDCardPKG, true);
			result = true;
		}
		targetValue = DDParserUtil.handleKey(KEY_ROBUILDDATE, data);
		if (targetValue != null) {
			setsRoBuildDate(targetValue);
			result = true;
		}
		targetValue = DDParserUtil.handleKey(KEY_SHARE_URL, data);
		if (targetValue != null) {
			setShareUrl(targetValue);
			result = true;
		}
		// 升级提示语
		targetValue = DDParserUtil.handleKey(KEY_DCONFIRM_Msg, data);
		if (targetValue != null) {
			setdConfirmMsg(targetValue);
			result = true;
		}
		// 通用提示语
		targetValue = DDParserUtil.handleKey(KEY_COMMON_TIPS, data);
		if (targetValue != null) {
			commonTips = targetValue;
			result = true;
		}

		// 下载控制
		targetValue = DDParserUtil.handleKey("DownloadControl", data);
		if (targetValue != null) {
			downloadingController = new UserDownloadingController(targetValue);
			result = true;
		}
		// 网络控制
		targetValue = DDParserUtil.handleKey(UserDownloadNetController.KEY,
				data);
		if (targetValue != null) {
			netController = new UserDownloadNetController(targetValue);
			result = true;
		}
		// 可使用的空间
		targetValue = DDParserUtil.handleKey(KEY_CACHE_SPACE, data);
		if (targetValue != null) {
			result = true;
		}
		// 安全测试
		targetValue = DDParserUtil.handleKey(KEY_USER_SERCURTY_CHECK, data);
		if (targetValue != null) {
			result = true;
		}
		// 延迟下载、延迟安装、用户界面及安装后控制器
		delayDownloadController = new UserDelayDownloadController(data);
		delayInstallController = new UserDelayInstallController(data);
		uiController = new UserInterfaceController(data);
		postInstallController = new PostInstallController(data);

		MyLog.d("ParseDDdescription" + "handeDDWithNewPattern result="
				+ result);
		return result;
	}

	public static String getsTargetVersion() {
		return sTargetVersion;
	}

	public static void setsTargetVersion(String sTargetVersion) {
		ParseDDdescription.sTargetVersion = sTargetVersion;
	}

	private static String getsMandatoryTime() {
		return sMandatoryTime;
	}

	/**
	 * Also persisted under MandatoryTime, but getsMandatoryTime and getMandatoryUpdateTime read
	 * only the static copy. It needs the instance's context, which is why it is not static.
	 */
	private void setsMandatoryTime(String sMandatoryTime) {
		ParseDDdescription.sMandatoryTime = sMandatoryTime;
		AndroidConfiguration.getInstance(context)
				.saveStringKey(KEY_MANDATORY_TIME, sMandatoryTime);
	}

	public static String getsRoBuildDate() {
		return sRoBuildDate;
	}

	private static void setsRoBuildDate(String sRoBuildDate) {
		ParseDDdescription.sRoBuildDate = sRoBuildDate;
	}

	/**
	 * With isDescNeeded the common tips are appended: notes "Fixes." and tips " See more" give
	 * "Fixes. See more". Empty notes yield the tips alone, and both empty yield "". Without the
	 * flag the raw notes are returned.
	 */
	public static String getsReleaseNotes(boolean isDescNeeded) {
		String result = "";
		if (isDescNeeded) {
			if (!TextUtils.isEmpty(sReleaseNotes)) {
				result = sReleaseNotes + commonTips;
			} else if (!TextUtils.isEmpty(commonTips)) {
				result = commonTips;
			}
		} else {
			result = sReleaseNotes;
		}
		return result;
	}

	public static void setsReleaseNotes(String sReleaseNotes) {
		ParseDDdescription.sReleaseNotes = sReleaseNotes;
	}

	public static boolean isNeedBackUp(Context context) {
		boolean result = AndroidConfiguration.getInstance(context).getBoolean(
				KEY_NEEDBACKUP);
		MyLog.d("KEY_NEEDBACKUP " + "result: " + result);
		return result;
	}

	public void setNeedBackUp(boolean b) {
		AndroidConfiguration.getInstance(context).putBoolean(KEY_NEEDBACKUP, b);
	}

	/**
	 * True if either the stored WifiOnly flag or the network controller says so; the getter
	 * supplies a default controller when none was parsed.
	 */
	public boolean isWifiOnly() {
		return AndroidConfiguration.getInstance(context).getBoolean(
				KEY_WIFINONLY)
				|| getUserDownloadNetController().isWifiOnly();
	}

	private void setWifiOnly(boolean b) {
		AndroidConfiguration.getInstance(context)
				.putBoolean(KEY_WIFINONLY, b);
	}

	public boolean isSDCardPKG() {
		return AndroidConfiguration.getInstance(context).getBoolean(KEY_SDCardPKG);
	}

	private void setSDCardPKG(boolean b) {
		AndroidConfiguration.getInstance(context).putBoolean(
				KEY_SDCardPKG, b);
	}
	public void setShareUrl(String sInstallURL) {
		AndroidConfiguration.getInstance(context).putString(KEY_SHARE_URL,
				sInstallURL);
	}

	public String getShareUrl() {
		return AndroidConfiguration.getInstance(context).getString(KEY_SHARE_URL);
	}

	public static String getdConfirmMsg() {
		return dConfirmMsg;
	}

	private static void setdConfirmMsg(String dConfirmMsg) {
		ParseDDdescription.dConfirmMsg = dConfirmMsg;
	}

	/**
	 * Like the getters below, this never returns null. A missing controller, for example after
	 * clearAllFlag or for text without the key, is replaced by a no-argument default, which is
	 * then kept.
	 */
	public static UserDownloadingController getUserDownloadingController() {
		// 如果未初始化，给一个默认的
		if (downloadingController == null) {
			downloadingController = new UserDownloadingController();
		}
		return downloadingController;
	}

	public static UserDownloadNetController getUserDownloadNetController() {
		// 如果未初始化，给一个默认的
		if (netController == null) {
			netController = new UserDownloadNetController();
		}
		return netController;
	}

	public static UserDelayDownloadController getUserDelayDownloadController() {
		// 如果未初始化，给一个默认的
		if (delayDownloadController == null) {
			delayDownloadController = new UserDelayDownloadController();
		}
		return delayDownloadController;
	}

	public static UserDelayInstallController getUserDelayInstallController() {
		// 如果未初始化，给一个默认的
		if (delayInstallController == null) {
			delayInstallController = new UserDelayInstallController();
		}
		return delayInstallController;
	}

	public static UserInterfaceController getUiController() {
		// 如果未初始化，给一个默认的
		if (uiController == null) {
			uiController = new UserInterfaceController();
		}
		return uiController;
	}

	public static PostInstallController getPostInstallController() {
		if (postInstallController == null) {
			postInstallController = new PostInstallController();
		}
		return postInstallController;
	}

	/**
	 * 清除部分关键信息标记为固件的下载和安装做准备（备份、wifionly、强制安装时间）
	 */
	public void clearAllFlag() {
		setsTargetVersion("");
		setsRoBuildDate("");
		setsReleaseNotes("");
		setsMandatoryTime("");
		setNeedBackUp(false); // 备份
		setWifiOnly(false);
		setSDCardPKG(false);
		setdConfirmMsg(null);
		commonTips = "";
		// 恢复网络控制为允许任意网络下载
		netController = null;
		// 下载过程控制器处理
		downloadingController = null;
		// 延迟下载、延迟安装、用户界面 控制器处理
		delayDownloadController = null;
		// Runs before the reference is dropped, so setPresentDelayTimes(..., 0) acts on the
		// current controller, creating a default first if none exists.
		getUserDelayInstallController().setPresentDelayTimes(
				AndroidConfiguration.getInstance(context), 0);
		delayInstallController = null;
		uiController = null;
		postInstallController = null;
	}

}
