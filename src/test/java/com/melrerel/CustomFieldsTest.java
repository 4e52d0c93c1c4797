/*
 * Robolectric tests of custom fields against the SdkTestSupport server, with three tests. The
 * first checks that int, long, float, string and date values reach the server and the local store,
 * and that reads fall back to the server. The second checks which repeated sets are skipped and
 * which bad inputs are refused. The third checks numeric increases done on the server.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void customFieldsGoToTheServerAndTheLocalStore() throws Exception {
        assertTrue(Melrerel.setCustomField("age", 30));
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so this checks that a long keeps its
        // full value.
        assertTrue(Melrerel.setCustomField("visits", 5000000000L));
        assertTrue(Melrerel.setCustomField("ratio", 1.5f));
        assertTrue(Melrerel.setCustomField("name", "bob"));
        assertTrue(Melrerel.setCustomField("seen", "apx_current_date"));

        assertEquals(30, sdk.device().attributes.getLong("age"));
        assertEquals(5000000000L, sdk.device().attributes.getLong("visits"));
        assertEquals(1.5, sdk.device().attributes.getDouble("ratio"), 0.001);
        assertEquals("bob", sdk.device().attributes.getString("name"));
        String today = new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date());
        // The server holds the current date and time instead of the text: today's date with 'T',
        // then two digits each for hours, minutes and seconds.
        assertTrue(sdk.device().attributes.getString("seen").matches(today + "\\d\\d:\\d\\d:\\d\\d"));

        assertEquals(30L, MelrerelManager.getCustomFieldLong("age"));
        assertEquals(1.5f, MelrerelManager.getCustomFieldFloat("ratio"), 0.001f);
        assertEquals("bob", MelrerelManager.getCustomFieldString("name"));
        // A field never stored reads as Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, MelrerelManager.getCustomFieldInt("missing"));
        // One JSON string is returned per name, in the order asked, and the number comes back as
        // the string "30".
        assertEquals(Arrays.asList("{\"name\":\"bob\"}", "{\"age\":\"30\"}"),
                Melrerel.getCustomFieldsValues(new ArrayList<>(Arrays.asList("name", "age"))));

        // Values not stored on the device come from the server.
        MelrerelManager.getSharedPreferences().edit().remove("name").remove("age").commit();
        // The answer matches the local one, so values removed from preferences are fetched from
        // the server.
        assertEquals(Arrays.asList("{\"name\":\"bob\"}", "{\"age\":\"30\"}"),
                Melrerel.getCustomFieldsValues(new ArrayList<>(Arrays.asList("name", "age"))));
    }

    @Test
    public void aCachedValueIsNotSentAgain() throws Exception {
        int sets = sdk.device().received("set").size();
        Melrerel.setCustomField("name", "bob");
        Melrerel.setCustomField("age", 30);
        assertTrue(Melrerel.setCustomField("name", "BOB"));
        assertTrue(Melrerel.setCustomField("age", 30));
        // Four calls cause only two sets: neither the repeated 30 nor "BOB" after "bob" is sent
        // again.
        assertEquals(sets + 2, sdk.device().received("set").size());
        // An empty name and a null value are both refused with false.
        assertFalse(Melrerel.setCustomField("", "x"));
        assertFalse(Melrerel.setCustomField("score", (Integer) null));
    }

    @Test
    public void numericFieldsAreIncreasedOnTheServer() throws Exception {
        assertTrue(MelrerelManager.getClient().increaseNumericCustomField("score", 5));
        assertTrue(MelrerelManager.getClient().increaseNumericCustomField("score", "2"));
        assertTrue(MelrerelManager.getClient().increaseNumericCustomField("score", "0.5"));
        assertFalse(MelrerelManager.getClient().increaseNumericCustomField("score", "many"));
        // Starting from no score, 5 + "2" + "0.5" gives 7.5; the non-numeric "many" is refused and
        // leaves the total unchanged.
        assertEquals(7.5, sdk.device().attributes.getDouble("score"), 0.001);
    }
}
