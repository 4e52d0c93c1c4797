/*
 * Shows one inbox message in a WebView when launched from a push notification or an inbox list,
 * then hands back to another screen. onCreate and onNewIntent read the launch extras through
 * bindDataToView, and onResume either forwards to a push-open activity saved in preferences or
 * registers inboxUpdateReceiver and posts a delayed fallback broadcast. On that broadcast the
 * message is read from the local store with retries, or fetched through Update, and its link
 * loaded. markMessageAsReadWrap then reports the open and, on success, marks it read and clears
 * its notification. messageId, hasMessage and message are shared between UI-thread callbacks and
 * background work.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.Configuration;
import com.melrerel.R;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.listeners.OnTaskCompleted;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.ReachabilityTest;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the WebView, spinner and error panel, and implements OnTaskCompleted with an
 * empty callback; the JavaScript lint warning is silenced for the class because onCreate turns
 * scripting on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage
		extends
		MelrerelBaseActivity 
		implements
		OnTaskCompleted 
{
	/**
	 * Links starting with this prefix are handed to another app through ACTION_VIEW and are
	 * neither loaded nor error-reported in the WebView.
	 */
	protected static final String MARKET_URL = "market://";
	
	/**
	 * Views looked up in onCreate: the spinner shows while a page loads, and the error panel
	 * replaces the WebView when a load fails.
	 */
	ProgressBar progressBar 		= null;
	RelativeLayout errorMessage 	= null;
	WebView webView 				= null;
	ImageView closeBtn 				= null;

	
	/**
	 * True when the activity was launched to show a pushed or inbox message; bindDataToView also
	 * sets it when fromInbox is true, and onResume closes the screen when it is false.
	 */
	private boolean   mOpenedFromNotification	= false;
	private Message message;
	/**
	 * Store key of the message to show; the receiver ignores an id of 0 and markMessageAsRead
	 * ignores ids of zero or less.
	 */
	private long messageId;
	/**
	 * Whether the launch carried a message to display; it chooses between waiting for an inbox
	 * update and forwarding to the push-open activity, and whether onPause unregisters the
	 * receiver.
	 */
	private boolean hasMessage = false;
	/**
	 * Set by inboxUpdateReceiver so the delayed fallback posted in onResume sends no second update
	 * broadcast.
	 */
	protected boolean broadcastReceived = false;
	/**
	 * Together with fromCustomInbox, decides where close returns to: the built-in Inbox, nowhere,
	 * or the default activity; fromInbox also skips the push-open report.
	 */
	private boolean fromInbox=false;
	private boolean fromCustomInbox=false;
	
	/**
	 * Set when markMessageAsRead finds no stored record for messageId; read back through
	 * isMessageNull().
	 */
	private boolean isMessageNull = false;
	/**
	 * Read state for messageId, first seeded from the stored read flag in markMessageAsReadWrap
	 * and then replaced by the server report result.
	 */
	private boolean isMessageReported = false;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);		
		
		Utils.Debug("InboxMessage onCreate");
		
		// Remove title bar, set layout
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// setContentView has to follow requestWindowFeature, which Android rejects once content
		// has been set.
		setContentView( R.layout.melrerel_default_inbox_message );
		
		// Stores the application context, not the activity, in the manager; the delayed fallback
		// in onResume later sends its broadcast through MelrerelManager.getContext().
		MelrerelManager.setmContext( this.getApplicationContext() );
		
		webView 			= (WebView)  findViewById( R.id.melrerel_default_inbox_message_webview );
		
		Utils.Debug("InboxMessage : webview infalted and we have a message");
		
		progressBar			= (ProgressBar)  findViewById( R.id.melrerel_default_inbox_message_progress_bar );
		// The spinner stays visible until onPageFinished or showErrorMessage hides it.
		progressBar.setVisibility(View.VISIBLE);
		
		errorMessage		= (RelativeLayout)  findViewById( R.id.melrerel_default_inbox_message_error_message );
		
		WebSettings webSettings = webView.getSettings();
		// Scripting is on for the message pages, and text that declares no charset is decoded as
		// UTF-8.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		
		webView.setWebChromeClient( new WebChromeClient() 
		{
		});
		
		// The WebView stays hidden until a non-blank page finishes, so no empty or half-drawn page
		// is shown.
		webView.setVisibility(View.INVISIBLE);
				
		// Override button to use it as hardware buttons as well
		webView.setOnKeyListener( new View.OnKeyListener() 
		{
		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event ) 
		    {
		        WebView mWebView = (WebView) v;
		        
		        // Only a BACK key-down is consumed: it steps back through the page history, or
		        // finishes the activity at the first page; key-ups and every other key return
		        // false so the WebView handles them itself.
		        switch ( event.getAction() ) 
		        {
		        	case KeyEvent.ACTION_DOWN:
			            switch (keyCode) 
			            {
			                case KeyEvent.KEYCODE_BACK:
			                    if ( mWebView.canGoBack() == true ) 
			                    {
			                        mWebView.goBack();
			                    } 
			                    else  
			                    {
			                    	finish();
			                    }
			                    
			                    return true;
			            }
		        }
		        return false;
		    }
		});
		
		webView.setWebViewClient( new WebViewClient() 
		{
			@Override 
		    public boolean shouldOverrideUrlLoading( WebView view, String url ) 
		    {
				Utils.Debug( "InboxMessage : webview shouldOverrideUrlLoading() Called with URL : " + url );
				
				// Each navigation hides the WebView again; onPageFinished reveals it once the new
				// page is done.
				webView.setVisibility( View.INVISIBLE );
				
				// A link with the market prefix is handed off, and returning true keeps the
				// WebView from trying that scheme itself.
				if ( url.startsWith( MARKET_URL ) == true ) 
				{
					loadMarketUrl( url );
					
					return true;
				}
				
				Utils.Debug( "InboxMessage : webview shouldOverrideUrlLoading() Loading URL : " + url );
				webView.loadUrl( url );
				
				return false;		
		    }
			
			
			private void loadMarketUrl( String url )
			{
				try
				{
					Utils.Debug( "InboxMessage : webview loadMarketUrl() Loading URL : " + url );
					// A failed start, such as ActivityNotFoundException when no app handles the
					// URI, is logged and swallowed, leaving the page as it was.
					startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(url) ) ); 
				}
				catch( Exception e )
				{
					Utils.DebugException( e );
				}				
			}
			
			
		    @Override
		    public void onPageFinished( WebView view, String url) 
		    {
		        super.onPageFinished(view, url);
		        
	        	// The blank page loaded by onNewIntent to clear the old message also fires this
	        	// callback; returning early keeps the spinner up and the WebView hidden until the
	        	// real message loads.
	        	if ( "about:blank".equals(url) == true )
	        	{
	        		return;
	        	}
		          
		        Utils.Debug( "InboxMessage : webview onPageFinished() Called for URL : " + url );
		        		        
		        if ( progressBar != null )
				{
		        	progressBar.setVisibility( View.GONE );
				}
			
				if ( webView.getVisibility() != View.VISIBLE )
				{
					webView.setVisibility(View.VISIBLE);
				}
				
				// A later successful load removes an error panel left by an earlier failure.
				if ( errorMessage.getVisibility() == View.VISIBLE )
				{
					errorMessage.setVisibility( View.INVISIBLE );
				}

	        	Utils.Debug( "InboxMessage Finished Loading" );
		    }
		    
		    
			@Override
		    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) 
		    {	
				// Market links go to another app, so a load error for them does not replace the
				// page with the error panel.
				if ( failingUrl.startsWith( MARKET_URL ) == true ) 
				{
					return;
				}
						
				Utils.Error( "InboxMessage error, error code:" +  errorCode + "for URL : " + failingUrl +",Description : " + description);
				
				showErrorMessage();
				
				super.onReceivedError(view, errorCode, description, failingUrl);
		    }
		});
		
		// Binding runs last, after the clients and key listener are set, so any load it starts
		// uses the configured WebView.
		bindDataToView( getIntent() );
		
	}
	
	
	@Override 
	protected void onNewIntent( Intent intent ) 
	{ 
		super.onNewIntent( intent ); 
		// Later hand-offs read getIntent(), so it is the newest notification's intent.
		setIntent( intent );
		
		// Clearing to a blank page and showing the spinner resets the screen before the new
		// intent's extras are bound.
		webView.loadUrl( "about:blank" );
		webView.setVisibility( View.INVISIBLE );
		progressBar.setVisibility( View.VISIBLE );
		
		bindDataToView( intent );
	}
	
	
	private void bindDataToView( Intent intent )
	{
   		// Keys absent from the extras read as false or 0; when the intent has no extras at all,
   		// the fields keep their values from the previous intent.
   		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			mOpenedFromNotification 		= extras.getBoolean("OPENED_FROM_NOTIFICATION");	
			messageId 						= extras.getLong   ("messageId");
			hasMessage 						= extras.getBoolean("hasMessage");
			fromInbox                       = extras.getBoolean("fromInbox");
			fromCustomInbox                    = extras.getBoolean("fromCustomInbox");
			Utils.Debug("InboxMessage fromInbox = "+String.valueOf(fromInbox)+" , fromPushNotification = "+String.valueOf(mOpenedFromNotification));
			// A message opened from the inbox takes the same load-and-show path in onResume as one
			// opened from a notification.
			if(fromInbox) mOpenedFromNotification =fromInbox;
	    }
		
		// Keys saved in the private preferences file are copied into the static Configuration on
		// every bind; a missing key sets null.
		SharedPreferences pref 			= getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		
		String appSDKKey 			= pref.getString("mSetAppSDKKey", null);
		String appSecretKey 		= pref.getString("mSetAppSecretKey", null);
		String appDefaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
		
		Configuration conf = new Configuration()
		{
		};
		
		Configuration.SetAppSDKKey(appSDKKey);
		Configuration.SetAppSecretKey(appSecretKey);
		Configuration.SetAppDefaultActivityClass(appDefaultActivityClass);
		
		// The empty Configuration subclass is installed only when none is set yet and the launch
		// is not from the inbox; otherwise the existing one is kept.
		if(!fromInbox && MelrerelManager.melrerelConfiguration == null) MelrerelManager.melrerelConfiguration = conf;
		
		if (mOpenedFromNotification)
		{
			LoadMessageData();
		}
				
	}
	
	
	
	/**
	 * Starts an Update task, passing the last message id held by MelrerelManager.
	 */
	private void LoadMessageData()
	{
		Utils.Debug(	"InboxMessage : Launch message data load for push inbox messasge : " + messageId);
		
		Update inboxUpdate = new Update();
		
		// The thread pool is used when Utils reports parallel execution is available; otherwise
		// execute() uses the default executor.
		if (Utils.checkForParallelExecutionCapability())
		{
			inboxUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MelrerelManager.getLastMessageID_V3());
		}
		else
		{
			inboxUpdate.execute(MelrerelManager.getLastMessageID_V3());
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		Utils.Debug( "InboxMessage : onPause" );
		try
		{
			// The receiver is registered in onResume only when hasMessage is true; unregistering
			// one that is not registered throws IllegalArgumentException, which the catch absorbs.
			if ( hasMessage == true )
			{
				unregisterReceiver( inboxUpdateReceiver );
			}
		}
		catch( Exception e )
		{
			Utils.DebugException(e);
		}
	}
	
	
	@Override
	public void onResume() 
	{
		super.onResume();		
		
		Utils.Debug("InboxMessage onResume : Flags : mOpenedFromNotification="+ mOpenedFromNotification + "MessageId = " + messageId);
		
        if(mOpenedFromNotification)
        {
        	if (!fromInbox)
        	{
        		// Inbox-opened messages are not reported as push opens; only notification launches
        		// are.
        		reportDevicePushOpen(messageId);
        	}

            // Without a message to show, a push-open activity saved in preferences takes over: it
            // gets all launch extras plus OPENED_FROM_NOTIFICATION and BOOM, and this screen
            // returns without closing.
            if ( hasMessage == false )
            {
            	SharedPreferences pref 			= getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
        		String pushOpenActivityClass = pref.getString("mPushOpenActivity", null);
        		
        		if ( null != pushOpenActivityClass ) 
        		{
        			// activity found in preferences, lets try to open
        			try 
        			{
                       	Utils.Debug("InboxMessage onResume starting overriden activity ");
        				Intent intent = new Intent();
    					intent.setClassName(this, pushOpenActivityClass);
    					intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
    					intent.putExtra("BOOM",true);
    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    					
        				
    					Bundle bundle = getIntent().getExtras();
    					if ( null != bundle )
    					{
    						intent.putExtras( bundle );
    					}
    					
    					// Cleared before starting, so a later onResume of this instance skips the
    					// notification path and closes.
    					mOpenedFromNotification = false;
    					startActivity( intent );
    					
    					return;
        			} 
        			catch ( Exception e ) 
        			{
        				// If the class cannot be started, control falls through to the second
        				// attempt below, which closes this screen afterwards.
        				Utils.DebugException( e );
         			}	
        		}
            }
            else if(mOpenedFromNotification==false)
			{
           	   Utils.Debug("InboxMessage onResume ELSE OF FIRST CONDITION, Should Finish()");
           	   
				finish();
				
				return;
            }
			
			Utils.Debug("InboxMessage onResume: skipped overriden activity ");
            
 			
			// With a message, the screen waits for an inbox update broadcast; if none has arrived
			// after getAppInboxMessageTimeout(), the posted runnable sends one with
			// numberOfMessage 0 so the receiver still runs.
			if ( hasMessage == true )
			{
				try
				{
					// message id is valid, register listener with inbox logic
					// if we get broadcast, try to open a new message
					
					Utils.Debug("InboxMessage onResume: message try to open id=" + messageId + " hasMessage=" + hasMessage);
										
					Utils.Debug("InboxMessage onResume: Registering broadcastReceiver");
		            registerReceiver( inboxUpdateReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED) ); 
	            
		            Utils.Debug("InboxMessage onResume: Creating PostHandler");
		            // The Handler is created on the main thread, so run() executes on the UI
		            // thread after the delay.
		            Handler handler = new Handler();
		            
		            // Create and start Runnable delayed by the inbox message timeout
		            handler.postDelayed( new Runnable() 
		            {
	                    @Override
	                    public void run() 
	                    {
	                    	Utils.Debug("InboxMessage onResume: Run() Called");
	                    	
	                    	if ( broadcastReceived == false )
	                    	{
	                    		Intent inboxUpdate = new Intent(MelrerelManager.INBOX_UPDATED);
		                        inboxUpdate.putExtra( "numberOfMessage", 0 );
		                        Utils.Debug("InboxMessage onResume: Sending Broadcast for InboxUpdate");
		                        MelrerelManager.getContext().sendBroadcast(inboxUpdate);
	                    	}
	                    }
		            }, 

		            // if no broadcast arrived by then, send one manually to launch open message
		            MelrerelManager.getAppInboxMessageTimeout() ); 

				}
				catch( Exception e )
				{
					Utils.Error("InboxMessage onResume: Error while handling Message(" + messageId + "), Reason = " + e.toString() );
					Utils.DebugException( e );
				}
			}
			else
			{
			
				try
				{
					Utils.Debug("InboxMessage onResume: message not opened id=" + messageId + " hasMessage=" + hasMessage);
		
					if ( hasMessage == true )
					{
						return;
					}

					// The preferred class is read again so a failed start in the first attempt
					// gets one more try; a missing class returns at once, and on every way out the
					// finally block closes this screen.
					SharedPreferences pref 				= getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
					String pushOpenActivityClass 	= pref.getString("mPushOpenActivity", null);
					
					if ( null == pushOpenActivityClass ) 
					{
						return;
					}

					// activity found in preferences, lets try to open
					try 
					{
	                   	Utils.Debug("InboxMessage onResume starting not opened secondary step activity ");
	    				Intent intent = new Intent();
						intent.setClassName(this, pushOpenActivityClass);
						intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
    					intent.putExtra("BOOM",true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						
	    				
						Bundle bundle = getIntent().getExtras();
						if ( null != bundle )
						{
							intent.putExtras( bundle );
						}
						
						startActivity( intent );
					} 
					catch ( Exception e ) 
					{
						Utils.DebugException( e );
						
						return;
					}	
				}
				catch( Exception e )
				{
					Utils.DebugException( e );
				}
				finally
				{
					// close(null) runs even after the push-open activity was started, and may
					// start the default or Inbox activity too before finishing.
					close( null );
				}
			}
        }
        else 
        {
        	Utils.Debug( "InboxMessage OnResume - ELSE" );
        	// A resume with no message launch goes straight on through close.
        	close( null );
        }
	}
	
	
	/**
	 * Fair lock shared by markMessageAsReadWrap tasks, so report-and-mark runs in one task at a
	 * time and waiting tasks are served in arrival order.
	 */
	Lock richMsgLock;
	/**
	 * Creates the lock on first use; later calls keep the same instance.
	 */
	private void CreateRichMsgLock()
	{
		if ( richMsgLock == null )
		{
			richMsgLock = new ReentrantLock(true);
		}
	}

	
	/**
	 * The id is captured as a final parameter, so a later onNewIntent changing messageId does not
	 * change which open is reported; client failures are only logged.
	 */
	private void reportDevicePushOpen(final long messageId)
	{
		// Reported off the main thread, as PushOpenIntentService reports a push open.
		AsyncTask<Void, Void, Void> pushOpenTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);
				}
				catch (Exception e)
				{
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				return null;
			}
		};

		// Runs on the thread pool without the parallel-execution check used elsewhere.
		pushOpenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	
	
	
	/**
	 * Reports the open to the server before marking the stored message read: the local flag is set
	 * only after the client returns true, so a failed report leaves the message unread for a later
	 * try, and a message already stored as read is not reported again.
	 */
	private void markMessageAsReadWrap()
	{
		AsyncTask<Void, Void, Void> readMarkTask = new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				
				
				Utils.Debug("markMessageAsReadWrap doInBackground");
				
				try
				{
					CreateRichMsgLock();
					
					richMsgLock.lock();
					
					Utils.Debug("markMessageAsReadWrap doInBackground Locking");
					
					Message message = null;
					
					try
					{
						message = MelrerelManager.getHelper().getMessageDao().queryForId( messageId );
						
						if (null == message)
						{
							isMessageReported = false;
						}
						else
						{
							isMessageReported = message.isRead();
						}
					}
					catch (SQLException sqle)
					{
						// A failed query leaves message null, so isMessageReported becomes false
						// and the open is still reported.
						if (null == message)
						{
							isMessageReported = false;
						}
					}
					Utils.Log("markMessageAsReadWrap(Checking) isMessageReported - " +isMessageReported +",messageId:" +messageId);

					if (false == isMessageReported)
					{
						// Only a true result from the client leads to markMessageAsRead.
						isMessageReported = MelrerelManager.getClient().reportDeviceMessageActionOpen_V3(messageId);
						
						if (isMessageReported)
						{
							
							Utils.Log("markMessageAsReadWrap(Success) isMessageReported - " +isMessageReported +",messageId:" +messageId);
							
							markMessageAsRead();
						}
						else
						{
							Utils.Log("markMessageAsReadWrap(Failed) isMessageReported - " +isMessageReported +",messageId:" +messageId);
						}
					}
					else
					{
						Utils.Log("markMessageAsReadWrap(Already Done) isMessageReported - " +isMessageReported +",messageId:" +messageId);
			
					}
					
					
					
				} 
				catch (MelrerelClientException e) 
				{
					// Client and JSON failures are printed, finally still releases the lock, and
					// the notification is cleared afterwards.
					e.printStackTrace();
				}
				catch (JSONException je)
				{
					je.printStackTrace();
				}
				finally
				{
					richMsgLock.unlock();

					Utils.Debug("markMessageAsReadWrap doInBackground UnLocking");
				}
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is the message id cast to int: id 42 clears notification 42,
				// while ids beyond the int range are truncated by the cast.
				NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(notificationManager, (int)messageId);
								
				return null;
			}
			
			
			@Override
			protected void onPostExecute(Void result) 
			{
				super.onPostExecute(result);
				
				Utils.Debug("markMessageAsReadWrap onPostExecute");
				
			}
		};
		
		readMarkTask.execute();
	}
	
	
	/**
	 * Called only from markMessageAsReadWrap's background task, while the lock is held.
	 */
	private void markMessageAsRead()
	{
		// Ids of zero or less are never looked up.
		if ( messageId <= 0 )
		{
			Utils.Debug("InboxMessage : markMessageAsRead: invalid messageID " + messageId );
			
			return;
		}
		
		try 
		{
			Message message = MelrerelManager.getHelper().getMessageDao().queryForId( messageId );
			
			// A missing record sets isMessageNull to true and leaves the store untouched.
			if ( message == null )
			{
				Utils.Debug("InboxMessage : markMessageAsRead: aborted for null messageID " + messageId );
				setMessageNull(true);
				
				return;
				
			}
		
			// Only an unread record is written back, so repeated calls cause at most one update.
			if( message.isRead() == false )
			{
				Utils.Debug("InboxMessage : markMessageAsRead: Reading messageID " + messageId );
				Utils.Debug("InboxMessage : Marking as Read -> messageID " + messageId);
				
				message.setRead(true);
				MelrerelManager.getHelper().getMessageDao().update(message);
			}
			else
			{
				Utils.Debug("InboxMessage : markMessageAsRead: messageID " + messageId +" Was Read??" );
			}
		} 
		catch (Exception e)
		{
			Utils.Debug("InboxMessage : markMessageAsRead: problem marking message as read " + messageId );
			Utils.DebugException(e);
		}
	}
	
	
	@Override
	public void onBackPressed() 
	{
		try 
		{
			// Back goes through close, so the user lands on the inbox or default activity rather
			// than just leaving this screen.
			close(null);
		} 
		catch (Exception e)
		{
			Utils.DebugException(e);
		}
	}

	
	/**
	 * Chooses where to go before finishing: with NoInbox set, the default activity if one is
	 * configured, else nothing; without it, the built-in Inbox when opened from a non-custom
	 * inbox, nothing for a custom inbox, and the default activity otherwise. CLEAR_TOP brings an
	 * existing instance forward and drops activities above it.
	 */
	public void close( View view )
	{
		if( Configuration.GetAppNoInbox() == true && Configuration.GetAppDefaultActivityClass() != null )
		{
			Utils.Debug( "InboxMessage: closing, NoInbox is true and default no inbox class exist" );
			
			Utils.Debug( "InboxMessage: openning " + Configuration.GetAppDefaultActivityClass() );
			Utils.Debug( "InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
			
			Intent backIntent = new Intent();
			
			backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass() );
			backIntent.putExtra( "OPENED_FROM_NOTIFICATION", mOpenedFromNotification  );
			backIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			
			startActivity( backIntent );		
		}
		else if ( Configuration.GetAppNoInbox() == true ) 
		{
			Utils.Debug( "InboxMessage close: closing, NoInbox is true, but no default no inbox class, so closing" );
		}
		else
		{
			if(fromInbox)
			{
				if (!fromCustomInbox)
				{
					Utils.Debug( "InboxMessage close: closing, Inbox was in background" );
					Intent backIntent = new Intent( this, Inbox.class );
					backIntent.putExtra( "OPENED_FROM_NOTIFICATION", mOpenedFromNotification  );
					backIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( backIntent );
				}
			}
			else
			{
				Utils.Debug( "InboxMessage close: closing, Inbox was not in background" );

				Intent backIntent = new Intent();
				backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass() );
				backIntent.putExtra( "OPENED_FROM_NOTIFICATION", mOpenedFromNotification  );
				backIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( backIntent );
			}
		}
		
		// Every branch ends by finishing this activity.
		finish();
	} 
		
	
	/**
	 * Runs on INBOX_UPDATED, real or the fallback from onResume, while registered between onResume
	 * and onPause.
	 */
	private BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive( Context context, Intent intent ) 
	    {
	    	// Set first so a still-pending fallback sends nothing.
	    	broadcastReceived = true;
	       
	            // Without a message, or with id 0, there is nothing to show, so the screen closes
	            // at once.
	            if ( hasMessage == true && messageId != 0 )
	            {
	            	// The store is read, with its waits, off the main thread.
	            	AsyncTask.THREAD_POOL_EXECUTOR.execute( new Runnable()
	            	{
	            		@Override
	            		public void run()
	            		{
			            	// Get message from cache and show it in webview 
			                if ( openInboxMessage() == false )
			                {
			            		// no Message in cache load it from network
			                	try
			                	{
			                		// When the store has no usable link after the retries, the
			                		// last message id is fetched and OpenInboxMsg then shows the
			                		// link or the error panel.
			                		String id = MelrerelManager.getLastMessageID_V3();
	                		
			                		Utils.Debug("InboxMessage onReceive:Calling Update().execute(" + id + ")");
			                		new Update().execute( id );
	                		
			                		Update inboxUpdate = new Update();
	                				                			
			                		// The same capability check as LoadMessageData picks the pool
			                		// or the default executor.
			                		if (Utils.checkForParallelExecutionCapability())
			                		{
			    	                	inboxUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
			    	                }
			    	                else
			    	                {
			    	                	inboxUpdate.execute( id);
			    	                }
			    		        }
			                	catch ( Exception e )
			                	{
			                		Utils.DebugException( e );
			                	}

			                	Utils.Debug("InboxMessage onReceive: Calling OpenInboxMsg().execute()");

			                	// Queued on the serial executor behind the first update above, so it reads the
			                	// store once that update has finished; a message found above is not loaded again.
			                	new OpenInboxMsg().execute();
			                }
	            		}
	            	});
	            }
	            else
	            {
    	        	Utils.Debug("InboxMessage onReceive: message not opened because id=" + messageId + " hasMessage=" + hasMessage);
    	        
    	            try
    	            {
    	        		close( null );
    	        	}
    	            catch( Exception e )
    	            {
    	        		Utils.DebugException( e );
    	        	}
	            }
	       
	    }
	};
	
	
	/**
	 * Blocks the calling thread while it retries, up to getMessageLoadTries() times with
	 * getMessageLoadWait() between tries; onReceive calls it off the main thread.
	 */
	private boolean openInboxMessage()
	{
		String url = null;
		boolean result = false;
		// Counts extra queries after the first: with getMessageLoadTries() 3 and
		// getMessageLoadWait() 500, a missing message is queried 4 times and the thread blocks
		// about 1.5 s before giving up.
		int tryCounter = 0;
		
		Utils.Debug( "InboxMessage: openning using message ID " + messageId );
					
		try 
		{
			message = MelrerelManager.getHelper().getMessageDao().queryForId( messageId );

			// Without a WebView no retry or load happens and the result stays false.
			if ( webView != null )
			{
				while ( message == null && tryCounter < MelrerelManager.getMessageLoadTries() )
				{
					try 
					{
						Thread.sleep( MelrerelManager.getMessageLoadWait() );
					} 
					catch (InterruptedException e)
					{
						Utils.Debug( "openInboxMessage error: failed to sleep while waiting to isReady()" );
						Utils.DebugException( e );
					}
				
					tryCounter ++;
					Utils.Debug( "InboxMessage openInboxMessage: retry count = " + tryCounter );
					
					message = MelrerelManager.getHelper().getMessageDao().queryForId( messageId );
				}
					
				// A found message that is marked deleted is not shown.
				if ( message != null && message.isDeleted() == false ) 
				{
					url = message.getLink();
					
					Utils.Debug( "InboxMessage openInboxMessage: open url = " + url );
					
					if ( url != null && url.length() > 0  ) 
					{
						// The result is set before the reachability check runs, so true means a
						// link was found, not that the page loaded; a failed check only logs.
						result = true;
						
						final String linkUrl = url;
						
						new ReachabilityTest(this, "saas.melrerel.com", 80 ,  new ReachabilityTest.Callback() 
						{

							@Override
							public boolean onReachabilityTestPassed() {

								Log.i("MelrerelSDK", "Loading Message(" + messageId + ")");
								// The page load and the read report start only once the server
								// host is reachable.
								webView.loadUrl(linkUrl);
						
								markMessageAsReadWrap();
								
								return true;
							}
							
							@Override
							public boolean onReachabilityTestFailed() {
								Log.e("MelrerelSDK", "Cannot Reach Melrerel Server in Order to load Message(" + messageId + ")");
								
								return false;
							}
						}).execute();
					}
				}
				else if ( message == null )
				{
					Utils.Debug( "InboxMessage openInboxMessage: message " + messageId  + " not opened because it is null" );
				}
				else
				{
					Utils.Debug( "InboxMessage openInboxMessage: message " + messageId  + " not opened because it is deleted" );
				}
			}
		} 
		catch (SQLException e) 
		{
			Utils.DebugException( e );
		}
		
		return result;
	}
	
	
	protected void showErrorMessage()
	{ 
		Utils.Debug( "showErrorMessage: launched" );
		
		// The error panel replaces both the spinner and the WebView; onPageFinished hides it again
		// after a later successful load.
		errorMessage.setVisibility( View.VISIBLE );
		progressBar.setVisibility( View.GONE );
		webView.setVisibility( View.GONE );
	}
	
	
	/**
	 * Looks the message up once, without retries, and updates the screen on the UI thread: the
	 * link is loaded, or the error panel shown when the record is missing or deleted; a present
	 * message with an empty link changes nothing on screen.
	 */
	private class OpenInboxMsg 
	extends 
	AsyncTask
	<
	Void,
	Void,
	Void
	>
	{
		/**
		 * Set in doInBackground before the UI runnable reads it.
		 */
		String url=null;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground( Void... params )
		{
			try 
			{
				// Writes the shared message field that openInboxMessage also sets.
				message = MelrerelManager.getHelper().getMessageDao().queryForId( messageId );
				
				if ( message != null && message.isDeleted() == false )
				{
					url = message.getLink();
					
					Utils.Debug( "OpenInboxMsg: open melrerel_base_url = " + url );
					
					if ( url != null && url.length() > 0  ) 
					{
						runOnUiThread( new Runnable() 
						{
						    @Override
						    public void run() 
						    { 
						    	webView.loadUrl( url );
						    }
						});
					}
				}
				else if ( message == null || message.isDeleted() == true )
				{
					Utils.Debug( "OpenInboxMsg: message " + messageId  + " not opened because it is Null or Deleted" );
				
					runOnUiThread( new Runnable() 
					{
					    @Override
					    public void run() 
					    { 
					    	showErrorMessage();
					    }
					});
				}
			} 
			catch (SQLException e) 
			{
				// Store errors are only printed, leaving the screen as it was.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
	}


	@Override
	public void onTaskCompleted() {
	}
	
	/**
	 * Sends a POST with no body to the given URL and parses the whole response body as one JSON
	 * object; a failure in the request, the read or the parse returns null instead of throwing.
	 * Example: a body of {"a":1} is read as that text plus a newline and parsed to an object with
	 * key a.
	 */
	public JSONObject getJson(String request)
	{	
        InputStream is = null;
        String result = "";
        JSONObject jObject = null;
        
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(request);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        }
        catch(Exception e)
        {
             return null;
        }
        
        try
        {
            // The reader has an 8-character buffer; each line gets its newline back, which the
            // JSON parser skips as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                    sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        }
        catch(Exception e)
        {
            return null;
        }
        
        try
        {
            jObject = new JSONObject(result);
        }
        catch(JSONException e)
        {
                return null;
        }
        return jObject;

	}


	/**
	 * Tells whether markMessageAsRead last found no stored record for messageId.
	 */
	protected boolean isMessageNull() {
		return isMessageNull;
	}


	protected void setMessageNull(boolean isMessageNull) {
		this.isMessageNull = isMessageNull;
	}
}
