package com.melrerel.api.tags;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is responsible to add/remove/get device tags and to get the app's tag list
 */
public class MelrerelTagsAPI {

	/**
	 * The client is static and is made once, by the singleton's constructor.
	 */
	private MelrerelTagsAPI(){
		if (melrerelRestClient == null)
			melrerelRestClient = new MelrerelClient ();
	}

	// Keep a reference to the RestClient
	private static MelrerelClient melrerelRestClient;
	/**
	 * Built at class load. The client set by the constructor stays, because the client field has
	 * no initializer to overwrite it.
	 */
	private static final MelrerelTagsAPI INSTANCE = new MelrerelTagsAPI();
	private static final String TAGS_CACHE_KEY = "tags";

	/**
	 * Get a singleton instance of the MelrerelTagsAPI
	 * @return - MelrerelTagsAPI instance
	 */
	public static MelrerelTagsAPI getInstance() {
		return INSTANCE;
	}

	private static boolean isReady () {
		return Melrerel.isReady();
	}

	/**
	 * Adds tags to this device on the server; a cached tag list gets them too.
	 * @return true if the server accepted the tags
	 */
	public boolean addTagsToDevice (ArrayList<String> tags) {
		Utils.Log ("addTagsToDevice() Called");

		if (!isReady())
			return false;

		// One call serves both ways: the added tags go first, and null stands for no removals.
		boolean res = melrerelRestClient.setTags_V3(tags, null);
		// The cache is changed only when one exists. With no cache, the next getDeviceTags fetches
		// the server's full list.
		ArrayList<String> cached = getCachedTags();

		if (res && cached != null) {
			for (String tag : tags) {
				// Tags already cached are skipped, so the list keeps no duplicates.
				if (!cached.contains(tag))
					cached.add(tag);
			}
			MelrerelManager.setConfiguration(TAGS_CACHE_KEY, cached);
		}
		return res;
	}

	/**
	 * Removes tags from this device on the server; a cached tag list loses them too.
	 * @return true if the server accepted the removal
	 */
	public boolean removeTagsFromDevice (ArrayList<String> tags) {
		Utils.Log ("removeTagsFromDevice() Called");

		if (!isReady())
			return false;

		boolean res = melrerelRestClient.setTags_V3(null, tags);
		ArrayList<String> cached = getCachedTags();

		if (res && cached != null) {
			// removeAll drops every copy of each tag.
			cached.removeAll(tags);
			MelrerelManager.setConfiguration(TAGS_CACHE_KEY, cached);
		}
		return res;
	}

	/**
	 * Get the device tags from the cache, else from the server, whose answer is cached
	 * @return the tags, or null when not cached and the SDK is not ready or the server failed
	 */
	public ArrayList<String> getDeviceTags () {
		Utils.Log ("getDeviceTags() Called");

		// A cached list is returned even when the SDK is not ready.
		ArrayList<String> tags = getCachedTags();
		if (tags != null) {
			Utils.Debug ("Tags taken From Cache : " + tags);
			return tags;
		}

		if (isReady()) {
			try {
				// The server answers the device attribute "tags" as {"tags":[...]} in payload.get.
				JSONObject response = melrerelRestClient.tag_V3("get");
				// "get" holds JSON as a string, so it is parsed a second time.
				String getValue = response.getJSONObject("payload").getString("get");
				tags = melrerelRestClient.getArrayResult_V3(new JSONObject(getValue).getJSONArray(TAGS_CACHE_KEY));
				// Only a fully read answer is cached. On failure tags stays null and nothing is
				// stored.
				MelrerelManager.setConfiguration(TAGS_CACHE_KEY, tags);
			} catch (Exception e) {
				Utils.Error ("MelrerelSDK : No Tags from Server, failed to read payload. Check connectivity/networking.");
				Utils.DebugException(e);
			}
		}
		return tags;
	}

	/**
	 * Get the list of the app's tags from the server
	 * @return the tags, or null when the SDK is not ready or the server failed
	 */
	public ArrayList<String> getTagList () {
		Utils.Log ("getTagList() Called");

		if (!isReady())
			return null;

		try {
			JSONObject response = melrerelRestClient.tag_V3("app_tags");
			return melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload").getJSONArray("app_tags"));
		} catch (Exception e) {
			Utils.Error ("MelrerelSDK : No Tag List from Server, failed to read payload. Check connectivity/networking.");
			Utils.DebugException(e);
			return null;
		}
	}

	/**
	 * Clears only the local copy; the next getDeviceTags call will ask the server.
	 */
	public boolean cleanTagCache () {
		Utils.Log ("cleanTagCache() Called");
		// Only the local copy goes; the tags on the server stay.
		return MelrerelManager.removeConfiguration(TAGS_CACHE_KEY);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String> getCachedTags () {
		// A stored value that cannot be deserialized counts as no cache.
		String cached = MelrerelManager.getSharedPreferences().getString(TAGS_CACHE_KEY, null);
		if (cached == null)
			return null;
		try {
			return (ArrayList<String>) ObjectSerializer.deserialize(cached);
		} catch (Exception e) {
			Utils.DebugException(e);
			return null;
		}
	}
}
