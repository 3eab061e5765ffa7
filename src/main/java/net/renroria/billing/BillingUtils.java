/*
 * Packs billing data into delimited strings and hashes text. Each value in a record is encoded as
 * UTF-8 Base64 and joined with "|", and a null is carried as a marker string; decode reverses this
 * for one record. encodePurchases builds one such record per purchase, joins the records with "&"
 * and appends "#" plus the retry flag. md5 renders an MD5 digest as lowercase hex, and
 * calculateChecksum passes it the concatenation of its arguments.
 */
package net.renroria.billing;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BillingUtils {
    /**
     * String.split takes a regex, and a bare pipe there means alternation of empty patterns, which
     * would split at every position. The pipe is therefore escaped here, while STR_SEPARATOR is
     * the plain form used for appending.
     */
    private static final String STR_SEPARATOR_REGEXP = "\\|";
    private static final String STR_SEPARATOR = "|";
    private static final String LIST_SEPARATOR = "&";
    /**
     * Stands in for null inside an encoded record; a real value equal to this text also decodes to
     * null.
     */
    private static final String NULL = "__null__";
    private static final String RETRY_DELIMINATOR = "#";

    public static String generateTransactionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns one entry per "|"-separated part, each Base64-decoded as UTF-8, and gives an empty
     * array for null, empty or blank input. For example, the output of encode("a", null) decodes
     * back to ["a", null].
     */
    public static String[] decode(String str) {
        String[] result;

        if (str == null || "".equals(str.trim())) {
            result = new String[0];
        } else {
            String[] parts = str.split(STR_SEPARATOR_REGEXP);
            result = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    String value = new String(Base64.decode(parts[i], Base64.DEFAULT), "UTF-8");
                    result[i] = NULL.equals(value) ? null : value;
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("UTF-8 Not Supported!?");
                }
            }
        }

        return result;
    }

    /**
     * The pipe is not in the Base64 alphabet, so it cannot collide with encoded content.
     * Separators go only between items: three ids yield three parts and two pipes, and no
     * arguments (or a null array) yield "".
     */
    public static String encode(String... ids) {
        if (ids == null || ids.length < 1) {
            return "";
        }

        final StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < ids.length; i++) {
            final String str;
            if (ids[i] == null) {
                str = NULL;
            } else {
                str = ids[i];
            }

            String result;
            try {
                result = new String(Base64.encode(str.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 not supported?");
            }

            sb.append(result);
            if (i < ids.length - 1) {
                sb.append(STR_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Each purchase contributes its profile id, first product, account id, original JSON and
     * signature, in that order. For example, two purchases with retry true give "R1&R2#true". A
     * null or empty list returns "" with no retry marker.
     */
    public static String encodePurchases(List<Purchase> purchases, final boolean retry) {
        if (purchases == null || purchases.isEmpty()) {
            return "";
        }

        final StringBuilder stringBuilder = new StringBuilder();
        for (Purchase purchase : purchases) {
            stringBuilder.append(
                    encode(
                            purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                            purchase.getProducts().get(0),
                            purchase.getAccountIdentifiers().getObfuscatedAccountId(),
                            purchase.getOriginalJson(),
                            purchase.getSignature()));
            // The loop runs at least once here, so a trailing "&" always exists for the delete
            // below to strip.
            stringBuilder.append(LIST_SEPARATOR);
        }

        // Remove the last separator character at the end.
        stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

        // Mark the retrying list
        stringBuilder.append(RETRY_DELIMINATOR).append(retry);

        return stringBuilder.toString();
    }

    /**
     * Hashes the text's bytes in the platform default charset. Each digest byte is masked to
     * 0..255 and zero-padded to two hex digits, so 0x0A becomes "0a" and -1 becomes "ff", giving
     * 32 characters in all. Returns "" if MD5 is unavailable.
     */
    public static String md5(String clearText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(clearText.getBytes());
            
            StringBuffer hexString = new StringBuffer();            
            for (byte aMessageDigest : digest.digest()) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Arguments are appended in order with no separator, and a null argument contributes the text
     * "null". With no arguments, the MD5 of the empty string is returned.
     */
    public static String calculateChecksum(String... props) {
        StringBuilder checksumBuilder = new StringBuilder();
        for (String prop : props) {
            checksumBuilder.append(prop);
        }
        return md5(checksumBuilder.toString());
    }
}
