/*
 * Compares the version element of the bundled asset tree with the installed tree.xml under the
 * package's files directory. verifyTreeVersion reads both and stores them in fields; the getters
 * return null until it has run at least once. Both reads go through findVersion, which consumes
 * and closes the given stream and returns the whole matched element text, or null.
 */
package com.talletia.zdm.protocol.dm.util.treeMerger;

import android.content.Context;

import com.talletia.zdm.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidTreeVersion {

    private String apkTreeVersion;
    private String currentTreeVersion;
    private Context context;

    public AndroidTreeVersion(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the asset has no readable version, and otherwise the case-insensitive
     * equality of both elements. A missing installed file gives a null current version, and
     * equalsIgnoreCase(null) is false, so the result is false.
     */
    public boolean verifyTreeVersion() {
        apkTreeVersion = requireAPKVersion();

        currentTreeVersion = requireCurrentVersion();

        if (apkTreeVersion == null) {
            LogUtil.logInfo("treeVersion can't be read from assets tree and no copy");
            return true;
        }

        boolean verifyTreeVersion = apkTreeVersion.equalsIgnoreCase(currentTreeVersion);
        LogUtil.logInfo("verifyTreeVersion = " + verifyTreeVersion);
        return verifyTreeVersion;
    }

    private String requireCurrentVersion() {
        String readZmdVersionFromCurrent = null;
        String path = "/data/data/" + context.getPackageName() + "/files/tree.xml";

        try {
            // FileNotFoundException here means no installed tree yet; the method then returns
            // null.
            readZmdVersionFromCurrent = findVersion(new FileInputStream(path));
            LogUtil.logDebug("CurrentVersion = " + readZmdVersionFromCurrent);
        } catch (FileNotFoundException e) {
            LogUtil.logError("tree current version error :[" + e + " ]");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readZmdVersionFromCurrent;
    }

    private String requireAPKVersion() {
        String readZmdVersionFromAPK = null;
        try {
            readZmdVersionFromAPK = findVersion(context.getResources().getAssets().open("tree/tree.xml"));
            LogUtil.logInfo("APK zmd Version = " + readZmdVersionFromAPK);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readZmdVersionFromAPK;
    }

    /**
     * Sizes the buffer from available() and does a single read, so the whole content is expected
     * in that one call. The stream is closed here, so callers hand over ownership.
     */
    private String findVersion(InputStream in) throws IOException {

        String version = null;
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();

        // Bytes are decoded with the platform default charset.
        String dmTree = new String(buffer);

        // The (?i) flag makes the rest of the pattern case-insensitive, and '.' does not cross
        // line breaks, so the element must sit on one line. The greedy .+ spans from the first
        // opening tag to the last closing tag on that line.
        String pattern = "(<(?i)version>.+</(?i)version>)";
        Pattern treeVersion = Pattern.compile(pattern);
        Matcher matcher = treeVersion.matcher(dmTree);
        if (matcher.find()) {
            // Group 0 keeps the tags, e.g. "<Version>1.2</Version>", so versions are compared as
            // full element text.
            version = matcher.group(0);
        }
        return version;
    }

    public String getApkTreeVersion() {
        return apkTreeVersion;
    }

    public String getCurrentTreeVersion() {
        return currentTreeVersion;
    }

}
