/*
 * Sends a JSON object as the body of an HTTP PUT request to the client API URL and parses the
 * reply as a JSON object. call_V3 first runs two guards kept in shared preferences: a deleted
 * flag, and the app key/secret pair. It then builds the URL, resolves the X_KEY header value and
 * checks connectivity, and only then opens the connection. It returns null when a guard fails, the
 * network is unavailable, or the request or parsing fails. The method is synchronized, so calls on
 * one instance run one at a time.
 */
package com.melrerel.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONServerClient
{
    /**
     * params is dereferenced to build the body, so it must be non-null once the guards pass.
     */
    public synchronized JSONObject call_V3(JSONObject params)
    {
				if (isAppDeleted(params))
						return null;

				if (isCredentialsMissing())
						return null;

				SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref",Context.MODE_PRIVATE);
				Long appID = MelrerelManager.getAppId_V3();
        String apiLink = MelrerelManager.getClientApiURL();
				// With no stored API URL, the link is prefix plus base suffix, and a prefix
				// without "http" gets the string-resource prefix put in front.
				if(apiLink.equalsIgnoreCase(""))
				{
						//No API URL defined by server response, use default base URL
						String prefix = MelrerelManager.GetUrl();
						if(!prefix.contains("http"))
						{
							Utils.Debug("No Config Properties file found, auto melrerel_url_prefix is secured");
							prefix = MelrerelManager.mContext.getString(R.string.melrerel_url_prefix) + prefix;
						}
            apiLink = prefix + "" + MelrerelManager.getBaseUrlSuffix();
            Utils.Debug("Network Request on a fresh install (No API_URL came from server) : "+apiLink);
				}
				else
				{
						String baseUrlSuffix = MelrerelManager.getBaseUrlSuffix();
						MelrerelManager.getPrefixSecure();
						MelrerelManager.getPrefixNonSecure();

						// Removing suffix from URL
						if (apiLink.endsWith(baseUrlSuffix)) {
							int suffixLocation = apiLink.lastIndexOf(baseUrlSuffix);
							apiLink = apiLink.substring(0, suffixLocation);
						}

						if (appID == 0) {
								Utils.Log("Network Request on a fresh install , APP_ID is missing");
						} else {
								Utils.Log("Network Request on an existing install");
						}

						// The url_prefix preference supplies the scheme and falls back to the
						// string resource; since "://" is added here, a stored apiLink is expected
						// to carry no scheme.
						String urlScheme = pref.getString("url_prefix", MelrerelManager.mContext.getString(R.string.melrerel_url_prefix));
						apiLink = urlScheme + "://" + apiLink + "" + baseUrlSuffix;
				}
				// The key comes from the manager first, then from the mSetAppSDKKey preference.
				// The literal "false" marks "not set" here and in isCredentialsMissing.
				String appKey = MelrerelManager.getAppSDKId();
				if (appKey == null) {
						appKey = pref.getString("mSetAppSDKKey", "false");
				}

        // Only the "false" marker is logged as is; a real key is masked.
        Utils.Debug("X_KEY : " + (appKey.equalsIgnoreCase("false") ? appKey : "****"));
				if (appKey.equalsIgnoreCase("false"))
				{
            Utils.Error("X_KEY is false, request will not go out to server");
						return null;
				}

				if (Utils.isNetworkingAvailable(MelrerelManager.getmContext()))
				{
						URL url = null;
				    HttpURLConnection urlConnection = null;
						// A malformed link or a failed openConnection returns null before any
						// stream exists.
						try {
								url = new URL(apiLink);
								urlConnection = (HttpURLConnection) url.openConnection();

								Utils.Debug("connection to url: " + urlConnection.getURL());
						} catch (Exception e) {
								Utils.Error("Unable to create URL and/or open a connection. reason : " + e.toString());
								e.printStackTrace();
                return null;
						}

					      InputStream in = null;
						try
						{
							urlConnection.setDoOutput(true);
							urlConnection.setRequestMethod("PUT");
							urlConnection.setRequestProperty("X_KEY", appKey);
							urlConnection.setDoOutput(true);
							urlConnection.setDoInput(true);

							urlConnection.setConnectTimeout(MelrerelManager.getConnectionTimeout());

                            // A chunk length of 0 lets HttpURLConnection pick its default chunk
                            // size, so the body is streamed without a Content-Length.
                            urlConnection.setChunkedStreamingMode(0);

                            // The body is params' JSON text in UTF-8, and the output stream is
                            // closed before the response is read.
                            byte[] requestBodyAsBytes = params.toString().getBytes("UTF8");
                            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                            dataOutputStream.write(requestBodyAsBytes);
                            dataOutputStream.close();

								in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine drops line terminators, so a multi-line reply is joined without
                // newlines before parsing.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);

                String serverResponse = responseStrBuilder.toString();
                Utils.Debug("Server response: "+ serverResponse);
                JSONObject responseAsJSON = new JSONObject(serverResponse);
                Utils.Log("Melrerel SDK received a response successfully from server");
                return responseAsJSON;

            } catch (JSONException | IOException e) {
                if(e instanceof JSONException) Utils.Error("Error parsing JSON from HTTP Body");
                if(e instanceof IOException) Utils.Error("Error reading Body from HTTP Response");
                Log.w("JsonServerClient", "Error parsing response: ", e);
            }
            catch (Exception e)
            {
                Log.e("JsonServerClient", "Some network error: ", e);
                return null;
            } finally {
                // This runs on every path out of the try, including the successful return, so the
                // stream is closed and the connection dropped each time.
                try {
                    // close the stream; this can throw an exception too, so
                    // wrap it in another try/catch block.
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e("JsonServerClient", "Error: ", e);
                }
                if(urlConnection != null) { urlConnection.disconnect(); }
            }
        } else
				{
						Utils.Error("Melrerel SDK detected that current connection is unavailable/not-connected, aborting request");
				}
				return null;
    }

	private boolean isAppDeleted(JSONObject params) {

		// Returns true only when the stored "deleted" flag equals "true" in any case and params
		// lacks app_conf, so requests carrying app_conf still go out.
		String isDeleted = MelrerelManager.getSharedPreferences().getString("deleted", "false");
		if(isDeleted.equalsIgnoreCase("true") && !params.has("app_conf"))
		{
				Utils.Warn("App was probably deleted from Melrerel Server");
				return true;
		}
		return false;
	}

	private boolean isCredentialsMissing() {

		// Keys absent from preferences default to "false", so both must be stored with another
		// value for the check to pass.
		SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		String appKey = pref.getString("mSetAppSDKKey", "false");
		String appSecret = pref.getString("mSetAppSecretKey", "false");

		if(appKey.equalsIgnoreCase("false") || appSecret.equalsIgnoreCase("false"))
		{
				Utils.Error("Missing AppKey/AppSecret Pair, Check initAsync Method in your code");
				return true;
		}
		return false;
	}

}
