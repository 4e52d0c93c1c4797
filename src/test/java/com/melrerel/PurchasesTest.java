/*
 * Checks that purchase amounts and product counts add up on the server, through both the public
 * number and text methods and the client's text methods. A third test checks that text which does
 * not parse is refused before any inc request is sent. The SDK starts before each test, so each
 * total begins at zero.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrerel.connection.MelrerelClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void purchasesAddUpOnTheServer() throws Exception {
        // Payments total 2.5 + 1.5 = 4.0, and product counts total 3 + 2 = 5.
        assertTrue(Melrerel.increaseInAppPayment(2.5f));
        assertTrue(Melrerel.increaseInAppPayment("1.5"));
        assertTrue(Melrerel.increaseNumProductPurchased(3));
        assertTrue(Melrerel.increaseNumProductPurchased("2"));

        assertEquals(4.0f, Melrerel.getInAppPayment(), 0.001f);
        assertEquals(5, Melrerel.getNumProductPurchased().intValue());
    }

    @Test
    public void theClientsTextIncreasesAddToTheTotals() throws Exception {
        MelrerelClient client = MelrerelManager.getClient();
        // Through the client: counts 2 + 3 = 5, payments 1.5 + 2 = 3.5.
        assertTrue(client.increaseNumProductPurchased_SQS("2"));
        assertTrue(client.increaseNumProductPurchased_SQS("3"));
        assertTrue(client.increaseInAppPayment_SQS("1.5"));
        assertTrue(client.increaseInAppPayment_SQS("2"));

        assertEquals(5, Melrerel.getNumProductPurchased().intValue());
        assertEquals(3.5f, Melrerel.getInAppPayment(), 0.001f);
    }

    @Test
    public void badTextIsRefusedWithoutARequest() throws Exception {
        // Non-numeric, empty and null text fail, and so does "1.5" for an integer count. None of
        // them sends an inc request.
        assertFalse(Melrerel.increaseInAppPayment("abc"));
        assertFalse(Melrerel.increaseInAppPayment(""));
        assertFalse(Melrerel.increaseNumProductPurchased("1.5"));
        assertFalse(Melrerel.increaseNumProductPurchased((String) null));
        assertEquals(0, sdk.device().received("inc").size());
    }
}
