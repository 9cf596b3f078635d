/*
 * Computes a file's MD5 digest as upper-case hex. The file is streamed in 8 KB blocks, so it is
 * never read into memory whole. Any read or digest failure gives an empty string instead of an
 * exception.
 */
package com.talletia.sports.ble;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /** Upper-case hex MD5 of the file, or "" when it cannot be read. */
    public static String calculateFileMD5Digest(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop; each block feeds only the bytes
            // actually read.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return Util.bytesToHexString(digest.digest());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return "";
        }
    }
}
