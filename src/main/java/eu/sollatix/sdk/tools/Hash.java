package eu.sollatix.sdk.tools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class for hashing strings
 */
public class Hash {

    public final static String SHA_1 = "SHA-1";
    public final static String UTF_8 = "UTF-8";

    /** 
     * Encodes string using SHA-1 hash function
     * @param string source string
     * @return hashed string
     */
    @Nullable
    public static String sha1(@NonNull String string) {
        try {
            return encode(string, SHA_1, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Callers get null, not an exception, when the charset is unsupported.
            return null;
        }
    }

    /** 
     * Encode string with given algorithm hash function
     * @param string source string
     * @param algorithm encoding algorithm
     * @param encoding string encoding
     * @return hash or null if the algorithm is not available
     */
    @Nullable
    public static String encode(@NonNull String string, @NonNull String algorithm, @NonNull String encoding) throws UnsupportedEncodingException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] textBytes = string.getBytes(encoding);
            md.update(textBytes);
            return printHexBinary(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String printHexBinary(byte[] data) {
        // Two hex characters per byte, high nibble first, so a 20-byte SHA-1 digest gives 40
        // uppercase characters.
        StringBuilder r = new StringBuilder(data.length*2);
        for(byte b: data) {
            // Mask after shifting because byte is signed and >> sign-extends: 0xFF is -1, and -1
            // >> 4 stays -1, so & 0xF is needed to get 15 and print "F".
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    public static final char[] hexCode = "0123456789ABCDEF".toCharArray();
}
