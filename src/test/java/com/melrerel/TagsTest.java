/*
 * Checks adding, removing and reading device tags, and the local tag cache. The SDK starts before
 * each test. The first read of device tags sends one get request. Later adds and removes update
 * the cache, so reads make no new request until cleanTagCache clears it.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    /**
     * The tag methods take an ArrayList, so a mutable list is built from the arguments.
     */
    private static ArrayList<String> tags(String... tags) {
        return new ArrayList<>(Arrays.asList(tags));
    }

    @Test
    public void tagsAreAddedReadAndListed() throws Exception {
        assertTrue(Melrerel.addTagsToDevice(tags("sports", "music")));
        // The server keeps the added tags in the order sent.
        assertEquals("[sports, music]", sdk.device().tags.toString());
        assertEquals(tags("sports", "music"), Melrerel.getDeviceTags());
        // The tag list holds the app's "news" tag from the settings, then the two added.
        assertEquals(tags("news", "sports", "music"), Melrerel.getTagList());
    }

    @Test
    public void theCacheFollowsChangesUntilCleaned() throws Exception {
        Melrerel.addTagsToDevice(tags("sports", "music"));
        Melrerel.getDeviceTags();
        // The first read fetches from the server once.
        assertEquals(1, sdk.device().received("get").size());

        assertTrue(Melrerel.removeTagsFromDevice(tags("sports")));
        assertTrue(Melrerel.addTagsToDevice(tags("art")));
        assertEquals("[music, art]", sdk.device().tags.toString());
        assertEquals(tags("music", "art"), Melrerel.getDeviceTags());
        // The remove and the add changed the cache too, so the read is answered without a second
        // get.
        assertEquals(1, sdk.device().received("get").size());

        assertTrue(Melrerel.cleanTagCache());
        assertEquals(tags("music", "art"), Melrerel.getDeviceTags());
        // Once the cache is cleaned, the next read fetches again: 2 gets.
        assertEquals(2, sdk.device().received("get").size());
    }
}
