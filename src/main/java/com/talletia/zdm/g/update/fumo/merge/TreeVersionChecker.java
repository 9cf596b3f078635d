/*
 * Compares the version tag of the bundled asset tree.xml with the one in the copy in the app's
 * files directory. verifyTreeVersion reads both, keeps them in fields and reports whether they
 * match. Both readers swallow IO errors and return null. A missing asset version counts as a
 * match, while a missing installed one counts as a mismatch.
 */
package com.talletia.zdm.g.update.fumo.merge;

import android.content.Context;
import android.content.res.AssetManager;

import com.talletia.zdm.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TreeVersionChecker {

    private String apkVersion;
    private String installedVersion;
    private Context context;

    public TreeVersionChecker(Context context) {
        this.context = context;
    }

    /**
     * Sizes one buffer from available(), reads once, closes the stream and decodes with the
     * platform default charset before searching.
     */
    private String parseVersion(InputStream inputFile) throws IOException {

        int count = inputFile.available();
        byte[] bytes = new byte[count];

        inputFile.read(bytes);
        inputFile.close();
        String result = new String(bytes);

        // The inline (?i) makes matching case-insensitive from that point on. The whole first
        // element is returned with its tags, for example "<Version>2.0</Version>" rather than just
        // 2.0.
        String regex = "(<(?i)version>.+</(?i)version>)";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(result);
        String verString = null;
        while (matcher.find()) {
            verString = matcher.group(0);
            break;
        }
        return verString;
    }

    private String readInstalledVersion() {
        String installedFileName;
        String installedVersion = null;
        // tree.xml is at :/data/data/packagename/files/
        installedFileName = context.getFilesDir().getAbsolutePath() + "/tree.xml";
        try {
            installedVersion = parseVersion(new FileInputStream(installedFileName));
            LogUtil.logDebug("CurrentVersion = " + installedVersion);
        } catch (FileNotFoundException e) {
            LogUtil.logError("tree current version error :[" + e + " ]");//第一次安装运行，没有 files/tree.xml 则读到 null
        } catch (IOException e) {
            e.printStackTrace();
        }
        return installedVersion;
    }

    private String readApkVersion() {
        String apkVersion = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputFile = assetManager.open("tree/tree.xml");
            apkVersion = parseVersion(inputFile);
            LogUtil.logInfo("APK zmd Version = " + apkVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return apkVersion;
    }

    public boolean verifyTreeVersion() {
        apkVersion = readApkVersion();
        installedVersion = readInstalledVersion();

        boolean tVerifyResult = false;
        if (apkVersion == null) { // 读不到 assets/tree.xml 的版本
            LogUtil.logInfo("treeVersion can't be read from assets tree and no copy");
            // An unreadable asset version leaves nothing to compare, so the check counts as
            // verified.
            tVerifyResult = true;
        } else {
            // equalsIgnoreCase(null) is false, so on a first run with no installed tree the check
            // fails. Whole tags are compared, so <version>1</version> and <VERSION>1</VERSION>
            // match.
            tVerifyResult = apkVersion.equalsIgnoreCase(installedVersion);
            LogUtil.logInfo("verifyTreeVersion = " + tVerifyResult);
        }

        return tVerifyResult;
    }
}
