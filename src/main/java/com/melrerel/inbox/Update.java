/*
 * Fetches inbox messages newer than a given id on a background thread and merges them into the
 * local message table. doInBackground passes its first argument to LoadDeviceMessages_V3, which
 * returns -1 when the inbox is disabled and otherwise the count of messages the server sent.
 * onPostExecute logs that result and, unless it is -1, tells the Setup observer if one is set. A
 * successful fetch also broadcasts INBOX_UPDATED and records the highest message id in shared
 * preferences.
 */
package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;

public class Update extends AsyncTask<String, Void, Integer>
{
	@Override
	protected Integer doInBackground(String... params) {
		return LoadDeviceMessages_V3(params[0]);
	}	
	
	@Override
	protected void onPostExecute(Integer result) {	
		
		if (result == -1){
			Utils.Warn("Inbox is Disabled, Either opted out or not permitted");
		}
		else
			Utils.Log("Inbox is Enabled, Loading Messages from Server Process Complete : Num of Results = " + result);
		
		if ( (Setup.getInstance().getmObserver() != null) && (result != -1) )
			{
				Setup.getInstance().getmObserver().onMessagesUpdateCompleted();
			}
		
		super.onPostExecute(result);	
	}	

	
	public Integer LoadDeviceMessages_V3(String lastId) 
	{
		// The inbox stays off until the "inboxEnabled" preference is set true; -1 marks this case
		// for onPostExecute.
		if(!MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled",false))
		{	
			return -1;
		}
		else
		{
		//use client to retrieve messages and populate database
		int newMessages = 0;
		long newestMessageId = -1;
		
		try {
				
			if(lastId.equalsIgnoreCase(""))
				lastId = "0";
			
			HashMap<Long, Message> messages = MelrerelManager.getClient().getDeviceMessages_V3(lastId);
			
			if(messages==null){
				Utils.Debug("messages from getDeviceMessages_V3 is null");
			}else{
				Utils.Debug("messages from getDeviceMessages_V3 is not null");
			}
	
			if(messages!=null && messages.size()>0){
				ArrayList<Long> keyList = new ArrayList<Long>();
				
				for (Message message : messages.values()) {
					try {
						
						keyList.add(message.getId());
						
						boolean messageExists = MelrerelManager.getHelper().getMessageDao().idExists(message.getId());
						
						if(messageExists)
						{	
							Utils.Debug("message exists in the SQL server. ID=" + message.getId());
							
							Message msgFromDB = MelrerelManager.getHelper().getMessageDao().queryForId(message.getId());
							
							// A message the user already read is replaced only when the server
							// copy has a strictly later post date; an unread one is always
							// replaced.
							if(msgFromDB.isRead()){
								
								Utils.Debug("Message was read = " + message.getId());
								if(msgFromDB.getPostDate().compareTo(message.getPostDate())<0)
								{
									MelrerelManager.getHelper().getMessageDao().update(message);
									Utils.Debug("Success to update a newer version of existing message in the SQL server. ID=" + message.getId());
								}
								else
								{
									Utils.Debug("Will not update a newer version of existing message in the SQL server. ID=" + message.getId());
								}
							}
							else
							{
								Utils.Debug("Message was not read = " + message.getId());
								MelrerelManager.getHelper().getMessageDao().update(message);
								Utils.Debug("Success to update existing message in the SQL server. ID=" + message.getId());
							}
						}
						else
						{
							Utils.Debug("message doesnt exists in the SQL server. ID=" + message.getId());
							MelrerelManager.getHelper().getMessageDao().create(message);
							Utils.Debug("Success to create new message in the SQL server. ID=" + message.getId());
						}	
										
					} catch (SQLException e) {		
						Utils.Debug("Failed to create new message in the SQL server. ID=" + message.getId() + ",Message : " + e.getMessage());
						// A database error skips only this message; the others are still stored.
						continue;
					}
				}		
				
				// Counts every message received, including existing, unchanged or failed ones, so
				// it can exceed the number of new rows.
				newMessages = messages.size();	
				
				Intent inboxUpdate = new Intent(MelrerelManager.INBOX_UPDATED);
				inboxUpdate.putExtra("numberOfMessage", newMessages);			      
				MelrerelManager.getContext().sendBroadcast(inboxUpdate);
				
				MelrerelManager.setConfiguration("FirstTimeExecution", false);
				
				// Take newestMessageId and compare with cachedLastMessageId
				Comparator<Long> comparator = Collections.reverseOrder();
				// Sorting the ids in descending order puts the highest first, e.g. ids 7, 12, 9
				// give 12; the list is non-empty because messages.size() is above 0.
				Collections.sort(keyList, comparator);
				newestMessageId = keyList.get(0);
										
				long cachedLastMessageId = -1;
				
				try{
					// If the stored value does not parse as a long, the cached id stays -1, so any
					// received id replaces it.
					cachedLastMessageId = Long.valueOf(MelrerelManager.getSharedPreferences().getString("latestMessageID", "0"));
				}
				catch(Exception ex)
				{
					
				}
				
				Utils.Debug("UPDATE() : last_message_new = " + newestMessageId);
				Utils.Debug("UPDATE() : latestMessageID = " + cachedLastMessageId);
				
				// The stored id only grows: with 12 received and "10" cached, "12" is saved; with
				// "15" cached, nothing changes.
				if(newestMessageId > cachedLastMessageId){
					MelrerelManager.setConfiguration("latestMessageID",""+newestMessageId);
				}
				
			}
			else
			{
				Utils.Debug("No new messages arrived.");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}
		
		// Stays 0 when a JSONException or MelrerelClientException is thrown before the count is
		// set, which onPostExecute then reports like an empty fetch.
		return newMessages;
	
	}
}
	
}
