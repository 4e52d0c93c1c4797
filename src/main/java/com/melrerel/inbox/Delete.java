/*
 * Deletes inbox messages off the main thread, passing each given id, widened to long, to
 * Melrerel.deleteMessage; the result is always 0.
 */
package com.melrerel.inbox;

import android.os.AsyncTask;

import com.melrerel.Melrerel;

public class Delete extends AsyncTask<Integer, Void, Integer>{

	




	
	public Delete()
	{
		
	}
	
	@Override	
	protected Integer doInBackground(Integer... messageIds) {
		for(int index = 0 ; index < messageIds.length ; index++)
		{
			long id = messageIds[index];		
			Melrerel.deleteMessage(id);
		}
		
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {		
		super.onPostExecute(result);			
	}	
}
