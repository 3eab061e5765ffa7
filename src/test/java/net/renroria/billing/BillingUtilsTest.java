/*
 * Tests BillingUtils helpers on their own: transaction IDs, the encode and decode pair, the
 * purchase encoding built on them, and the MD5 checksum. The purchase test reads its records back
 * with decode, so it relies on the round trip holding.
 */
package net.renroria.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {
    @Test
    public void transactionIdIsNewUuidEachCall() {
        String first = BillingUtils.generateTransactionId();

        // Parsing and printing again must return the same string, so the ID is a UUID in canonical
        // form, and a second call must give a different one.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, BillingUtils.generateTransactionId());
    }

    @Test
    public void encodeAndDecodeRoundTrip() {
        // Covers a null entry, an empty string, non-ASCII text and the characters |, & and #, all
        // of which must come back unchanged.
        String[] values = {"gems_100", null, "", "Grüße ☃ 日本", "a|b&c#d"};

        assertArrayEquals(values, BillingUtils.decode(BillingUtils.encode(values)));
        // Encoding no values or a null array gives the empty string, and decoding null or
        // whitespace-only text gives an empty array.
        assertEquals("", BillingUtils.encode());
        assertEquals("", BillingUtils.encode((String[]) null));
        assertEquals(0, BillingUtils.decode(null).length);
        assertEquals(0, BillingUtils.decode("  ").length);
    }

    @Test
    public void encodePurchasesGivesOneRecordPerPurchase() throws JSONException {
        String gems = "{\"orderId\":\"GPA.1\",\"packageName\":\"net.renroria.match\",\"productId\":\"gems_100\","
                + "\"purchaseToken\":\"token1\",\"obfuscatedAccountId\":\"account1\",\"obfuscatedProfileId\":\"profile1\"}";
        // This purchase lists two product IDs in productIds, but its record is expected to hold
        // only the first, pass.
        String pass = "{\"orderId\":\"GPA.2\",\"packageName\":\"net.renroria.match\",\"productIds\":[\"pass\",\"extra\"],"
                + "\"purchaseToken\":\"token2\",\"obfuscatedAccountId\":\"account2\",\"obfuscatedProfileId\":\"profile2\"}";
        Purchase first = new Purchase(gems, "signature1");
        Purchase second = new Purchase(pass, "signature2");

        String encoded = BillingUtils.encodePurchases(Arrays.asList(first, second), true);

        // The expected layout is records joined by & and then # and the flag, as in
        // record1&record2#true. Each record decodes to profile ID, product ID, account ID,
        // original JSON and signature.
        String[] parts = encoded.split("#");
        assertEquals("true", parts[1]);
        String[] records = parts[0].split("&");
        assertEquals(2, records.length);
        assertArrayEquals(new String[]{"profile1", "gems_100", "account1", gems, "signature1"}, BillingUtils.decode(records[0]));
        assertArrayEquals(new String[]{"profile2", "pass", "account2", pass, "signature2"}, BillingUtils.decode(records[1]));
        assertEquals(records[0] + "#false", BillingUtils.encodePurchases(Collections.singletonList(first), false));
        assertEquals("", BillingUtils.encodePurchases(null, true));
        assertEquals("", BillingUtils.encodePurchases(Collections.emptyList(), true));
    }

    @Test
    public void md5AndChecksum() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BillingUtils.md5("abc"));
        // This matches md5("abc"), so the checksum hashes its parts joined with no separator.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BillingUtils.calculateChecksum("a", "bc"));
    }
}
