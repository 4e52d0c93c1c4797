package com.melrerel.push.actions;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActions {
		
		/**
		 * Initialised once when the class is first loaded, so it holds whatever context
		 * MelrerelManager had at that moment and does not follow later changes.
		 */
		static Context mContext = MelrerelManager.getmContext();
		
		public static void checkActionsInIntentExtras(Intent receivedIntent)	{
			Utils.Debug("checkActionsInIntentExtras extra keys : " + receivedIntent.getExtras().keySet().toString());
			String buttonString;
			 JSONArray actionsArray = null; 
			// Without bgActions nothing happens; invalid JSON, or an element missing a required
			// key, is logged, and elements before the failing one have already started their
			// tasks.
			if(receivedIntent.hasExtra("bgActions"))
			{
				buttonString = receivedIntent.getStringExtra("bgActions");
				try{
				 actionsArray = new JSONArray(buttonString);
				   PushActions.parseActionsFromButton(actionsArray);
				   Utils.Debug("OnButtonReciever Executing : " + buttonString);
				}
				   catch(JSONException e){
					   Utils.Error("checkActionInIntentExtras Error in Button : "+ e.toString());
					   e.printStackTrace();
				   }
			}
		}
		/**
		 * Returns false unless parseLegacyFromButton reports a foreground action; a missing
		 * fgAction or invalid JSON also leaves it false.
		 */
		public static boolean checkForegroundActionInIntentExtras(Intent receivedIntent){
			Utils.Debug("checkForegroundActionInIntentExtras keys : " + receivedIntent.getExtras().keySet().toString());
			String buttonString;
			 JSONObject foregroundAction = null;
			 boolean isForegroundAction = false;
			if(receivedIntent.hasExtra("fgAction"))
			{
				 	buttonString = receivedIntent.getStringExtra("fgAction");
				 	try{
				 		foregroundAction = new JSONObject(buttonString);
				 		isForegroundAction = PushActions.parseLegacyFromButton(foregroundAction);
				 		Utils.Debug("OnButtonReciever Executing : " + buttonString);
				 	}
					   catch(JSONException e){
						   Utils.Error("OnButtonReciever Error in Button1 : "+ e.toString());
						   e.printStackTrace();
					   }
			}
			return isForegroundAction;
		}
		
		public static void checkForgroundFromPayload(boolean isLandingPage,long messageId,Context context,String openType){
			// All three steps run only for landing-page opens: report the open with openType,
			// collapse the panel through Utils, then open the defined activity.
			if(isLandingPage){
				 MelrerelManager.getClient().reportDevicePushOpenFromButton(messageId,openType);
				 Utils.collpasePanel(context.getApplicationContext());
				 MelrerelManager.openMelrerelDefinedActivity(context);
					}
		}
		
		
		
		private static boolean parseLegacyFromButton(JSONObject jsonButton) throws JSONException {
			return false;
		}
		/**
		 * 
		 * @param jsonActions, array of JSON representing the ordered actions of button
		 * @throws JSONException
		 */
		public static void parseActionsFromButton(JSONArray jsonActions)
		throws JSONException {
			if (jsonActions == null)
				return;
			for (int i = 0; i < jsonActions.length(); i++){
				parseActionFromButton(jsonActions.getJSONObject(i));
			}
			
		}
		/**
		 * 
		 * @param jsonAction, JSON representing an action of button
		 * @throws JSONException
		 */
		public static void parseActionFromButton(JSONObject jsonAction)
		throws JSONException {
			String type = jsonAction.getString("type");
			String todo = jsonAction.getString("todo");
			final String nameOfField = jsonAction.getString("name");
			final String valueOfField = jsonAction.getString("value");
			
			if (type.equalsIgnoreCase("tag")) {
				final ArrayList<String> tagsList = new ArrayList<String>();
				tagsList.add(nameOfField);
				if (todo.equalsIgnoreCase("set")) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Melrerel.addTagsToDevice(tagsList);
							return null;
						}
					}.execute();

				} else if (todo.equalsIgnoreCase("remove")) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Melrerel.removeTagsFromDevice(tagsList);
							return null;
						}
					}.execute();
				}
			}

			else if (type.equalsIgnoreCase("custom")) {
				if (todo.equalsIgnoreCase("set")) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Melrerel.setCustomField(nameOfField, valueOfField);
							return null;
						}
					}.execute();

				} else if (todo.equalsIgnoreCase("remove")) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// Removal is done by storing an empty string as the field's value.
							Melrerel.setCustomField(nameOfField,"");
							return null;
						}
					}.execute();
				}
				else if (todo.equalsIgnoreCase("inc")) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The increment is passed on as the raw value string; how it is parsed
							// is left to the client.
							MelrerelManager.getClient().increaseNumericCustomField(nameOfField,valueOfField);
							return null;
						}
					}.execute();
				}

			}

		}

		
	
}
