/*
 * Parses a download descriptor from FotaPackageHost into DownloadMedia and gives its description
 * to DdDescriptionParser. The parser is a shared instance whose results are read through static
 * getters, so each parse replaces what the previous one set. Three description forms are covered:
 * slash-separated, open tags and closed tags.
 */
package com.talletia.zdm.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.description.DdDescriptionParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Download descriptor: the media fields and the rules carried in its description. */
@RunWith(RobolectricTestRunner.class)
public class DescriptorRulesTest {

    @Test
    public void descriptorGivesPackageAndRules() throws Exception {
        FotaPackageHost host = new FotaPackageHost("v1235", "Better sound", 100);
        // The size comes back as a decimal string of the package length, so it is compared with
        // String.valueOf.
        DownloadMedia media = DownloadMedia.parse(1, host.getDescriptor());
        assertEquals(String.valueOf(host.getPackage().length), media.getSize());
        assertTrue(media.getObjectUri().endsWith("/fota/pkg"));
        assertTrue(media.getUri().endsWith("/fota/notify"));

        // The target version, release notes and backup flag are read through static getters after
        // parse, not from a return value.
        DdDescriptionParser parser = DdDescriptionParser.getInstance(RuntimeEnvironment.getApplication());
        parser.parse(media.getDescription());
        assertEquals("v1235", DdDescriptionParser.getTargetVersion());
        assertEquals("Better sound", DdDescriptionParser.getReleaseNotes(true));
    }

    @Test
    public void legacyFormsAndBackupFlag() {
        DdDescriptionParser parser = DdDescriptionParser.getInstance(RuntimeEnvironment.getApplication());
        // Slash form: version first, then notes; the third part is not read here.
        parser.parse("v2000/Fixes/30");
        assertEquals("v2000", DdDescriptionParser.getTargetVersion());
        assertEquals("Fixes", DdDescriptionParser.getReleaseNotes(false));

        // In the Java source, \\n gives a backslash followed by n in the string, and the parser
        // turns it into a real newline.
        parser.parse("<TargetVersion>v2001<ReleaseNotes>line1\\nline2<NeedBackUp>true");
        assertEquals("v2001", DdDescriptionParser.getTargetVersion());
        assertEquals("line1\nline2", DdDescriptionParser.getReleaseNotes(false));
        assertTrue(DdDescriptionParser.isNeedBackUp(RuntimeEnvironment.getApplication()));

        parser.parse("<ReleaseNotes>A</ReleaseNotes><CommonTips>Keep close</CommonTips>");
        // With true, the CommonTips text is appended straight after the notes, with no separator:
        // "A" + "Keep close".
        assertEquals("AKeep close", DdDescriptionParser.getReleaseNotes(true));
        // This parse has no TargetVersion, and it gives "" rather than keeping v2001, while the
        // backup flag goes from true to false.
        assertEquals("", DdDescriptionParser.getTargetVersion());
        assertFalse(DdDescriptionParser.isNeedBackUp(RuntimeEnvironment.getApplication()));

        // a key after NeedBackUp leaves the flag as it was given
        parser.parse("<TargetVersion>v2002<NeedBackUp>true<WifiOnly>true");
        assertTrue(DdDescriptionParser.isNeedBackUp(RuntimeEnvironment.getApplication()));
    }
}
