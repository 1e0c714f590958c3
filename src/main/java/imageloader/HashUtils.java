/*
 * Computes an MD5 hex digest of a file's contents, reading it in 8 KB chunks so a large file is
 * never held whole in memory; any failure, such as a missing file, yields null instead of an
 * exception.
 */
package imageloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digests of files, used as cache keys.
 */
public class HashUtils {

    /** The MD5 digest of the file's bytes in hex, or null when it can't be read. */
    public static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result is always 32 characters
            // long.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
