/*
 * Shows the app's inbox messages from a local database in a pull-to-refresh list, where a long
 * press reveals a per-row delete button. onCreate builds the layout, wires the list listeners,
 * starts loader 0 and runs an Update task with the last known message ID. InboxCursorLoader
 * selects the messages not flagged deleted, newest post date first, and broadcasts the row count;
 * onLoadFinished swaps that cursor into InboxCursorAdapter, which reloads each row's Message by
 * its _id to fill and style the row. While the activity is resumed, one receiver restarts the
 * loader on an update broadcast and another shows or hides the empty-inbox view from the broadcast
 * count. The touch, scroll, long-click, refresh and delete handlers all share the delete-button
 * state held in deleteButton, positionOfDeleteButton and deleteButtonPressed.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerel.MelrerelManager;
import com.melrerel.Configuration;
import com.melrerel.R;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.SimpleCursorLoader;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.melrerel.widgets.PullToRefreshListView;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("ClickableViewAccessibility")
public class Inbox extends MelrerelBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public final static int MENU_LOGS = Menu.FIRST;
	public final static int MENU_TAGS = Menu.FIRST + 1;
	private InboxCursorAdapter mAdapter;
	/**
	 * Read from the OPENED_FROM_NOTIFICATION extra; close() uses it to decide whether to start the
	 * app's default activity before finishing.
	 */
	private boolean mOpenedFromNotification = false;
	/**
	 * The delete button of the row last passed to showDeleteButton; null until the first long
	 * press. Several handlers hide it through this reference.
	 */
	Button deleteButton;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Adapter position of the row whose delete button was last shown, or -1 for none; the touch
	 * and scroll listeners compare rows against it.
	 */
	private int positionOfDeleteButton=-1;
	/**
	 * Set true on a long press and false when the button is hidden by hideDeleteButton or used by
	 * deleteItem; read only through isDeleteButtonPressed.
	 */
	private boolean deleteButtonPressed = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The extras are read before inboxInit so the flag is already set before any handler can
		// call close().
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
	    }
		
		// Stores the application context, not the activity, in the manager's static field.
		MelrerelManager.mContext = getApplicationContext();
		
		inboxInit();
	}

	public void inboxInit() {
		LayoutInflater mInflater = getLayoutInflater();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.melrerel_default_inbox_layout,null);
		// The title and buttons are set up on the inflated layout before it becomes the content
		// view.
		setInboxTitle(layout);
		setButtons(layout);
		setContentView(layout);

		// A touch on the root layout only hides the button; unlike hideDeleteButton it leaves
		// positionOfDeleteButton and the pressed flag unchanged. Returning true consumes the
		// touch.
		layout.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(deleteButton!=null)
				if(deleteButton.getVisibility()==View.VISIBLE)
					deleteButton.setVisibility(View.GONE);
				return true;
			}
		});

		// Starts with no cursor; the loader started below supplies one through onLoadFinished.
		mAdapter = new InboxCursorAdapter(this, null, true);
		mPullRefreshListView =  (PullToRefreshListView) findViewById(R.id.melrerel_default_inbox_list);
		mPullRefreshListView.setAdapter(mAdapter);
		// Loader ID 0 is the same ID that inboxUpdateReceiver restarts.
		getSupportLoaderManager().initLoader(0, null, this);
		// On ACTION_DOWN this hides an open delete button when the touch lands on a different row
		// than the one showing it.
		mPullRefreshListView.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					int first = mPullRefreshListView.getFirstVisiblePosition();
					int last = mPullRefreshListView.getLastVisiblePosition();
					// Estimates one row's height by splitting the list height evenly over the
					// visible rows and adding the divider. Example: 800px across rows 0..3 with a
					// 2px divider gives 202px, so a touch at y=450 maps to row 2. An empty list
					// counts as one row.
					int itemHeight = (mPullRefreshListView.getHeight() / Math.max(last-first + 1, 1)) + mPullRefreshListView.getDividerHeight();
					// The row under the touch, counted from the first visible row, as an adapter
					// position like positionOfDeleteButton.
					int position = first + (int)event.getY() / itemHeight;
					if(positionOfDeleteButton>-1 && positionOfDeleteButton!=position){
						hideDeleteButton();
					}
				}
				// Returning false lets the list still handle the same touch as a click, long
				// press, scroll or pull.
				return false;
			}
		});
		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					Utils.Debug("scrolling stopped...");
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Hides the button once its row scrolls above the top. For example, with the
				// button on row 3 and firstVisibleItem 4, it is hidden. Rows scrolled below the
				// bottom are not checked.
				if(positionOfDeleteButton>-1 && positionOfDeleteButton<firstVisibleItem){
					hideDeleteButton();
				}
			}
		});
		// Marks the tapped row as read in place, so it changes at once without waiting for a
		// reload. Any exception from the casts, a view lookup or openInboxItem is caught and
		// logged.
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					TextView title = (TextView)view.findViewById(R.id.melrerel_default_inbox_message_title);
					TextView description = (TextView)view.findViewById(R.id.melrerel_default_inbox_message_description);
					TextView date = (TextView)view.findViewById(R.id.melrerel_default_inbox_message_date);

					if (title != null) {
						title.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_read_color));
						title.setTypeface(null, Typeface.NORMAL);
					}

					if (description != null) {
						description.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_content_read_color));
						date.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_content_unread_color));
					}
					// Taps are ignored while a refresh runs; isEnabled in the adapter also
					// disables the rows then.
					if(!mPullRefreshListView.isRefreshing()){
						openInboxItem(position);
					}
				}catch(Exception e){
					Utils.Error("Not a Message Cell, Error is "+e.getMessage());
				}
			}
		});
		
		// If a button is already visible, it is hidden first, and then showDeleteButton toggles
		// this row's button. When the same row is long-pressed again, its button goes GONE and is
		// then made VISIBLE again, so it stays shown. Returning true stops a click from following
		// the long press.
		mPullRefreshListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				positionOfDeleteButton = position;
				setDeleteButtonPressed(true);
				if(deleteButton!=null){
					if(deleteButton.getVisibility() == View.VISIBLE){
						deleteButton.setVisibility(View.GONE);
						showDeleteButton(view, position);
					}else{
						showDeleteButton(view, position);
					}
				}else{
					// With no earlier button there is no reference to reset, so the call runs
					// alone, with its exceptions logged.
					try {
						showDeleteButton(view, position);
					} catch (Exception e) {
						Utils.Error("showDeleteButton(),Exception Message : "+e.getMessage());
					}
				}
				return true;
			}
		});
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Fetches messages newer than the last known ID. SetRefreshDone refreshes the list
				// after a fixed delay whether or not the update has finished.
				new Update().execute(MelrerelManager.getLastMessageID_V3());
				new SetRefreshDone().execute();
				
				hideDeleteButton();
				stopRefreshAnimation();
			}
			
			// Ends the refresh animation after the manager's connection timeout if it is still
			// running, in case SetRefreshDone has not ended it by then.
			private void stopRefreshAnimation(){
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(mPullRefreshListView.isRefreshing()){
							mPullRefreshListView.onRefreshComplete();
						}
					}
				}, MelrerelManager.getConnectionTimeout());
			}
		});
		
		String lastID = MelrerelManager.getLastMessageID_V3();
		Update inboxUpdate = new Update();
		// When parallel execution is not available, execute() is used. Otherwise the task runs on
		// THREAD_POOL_EXECUTOR so it does not queue behind other AsyncTasks on the serial
		// executor.
		if (!Utils.checkForParallelExecutionCapability()){
			inboxUpdate.execute(lastID);
		} 
		else {
			inboxUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastID);
		}
	}	

	/**
	 * Waits 1500 ms off the UI thread, then on the UI thread redraws the list and ends the
	 * pull-to-refresh state. An interrupt only ends the wait early.
	 */
	private class SetRefreshDone extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) { }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Does not query again; visible rows are bound again from the current cursor, and
			// bindView rereads each Message from the DAO.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * position is an adapter position from the click listener. The cursor must be loaded and the
	 * position in range, because the link and _id columns are read from that row and passed on to
	 * InboxMessage.
	 */
	public void openInboxItem(int position) {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		
		Intent i = new Intent(Inbox.this, InboxMessage.class);
		i.putExtra("url", cursor.getString(cursor.getColumnIndex("link")));
		i.putExtra("messageId", cursor.getLong(cursor.getColumnIndex("_id")));
		i.putExtra("hasMessage", true);
		i.putExtra("fromInbox", true);
		startActivity(i);
	}

	/**
	 * Toggles the row's own delete button and stores the row position in its tag, which deleteItem
	 * reads back. A null view or a row layout without the button is only logged.
	 */
	private void showDeleteButton(View view, int position) {
		if(view==null){
			Utils.Debug("no View to attach Delete Button to");
			return;
		}
		deleteButton = (Button)view.findViewById(R.id.melrerel_default_delete_button);
		if(deleteButton!=null){
			if(deleteButton.getVisibility()==View.VISIBLE){
				deleteButton.setVisibility(View.GONE);
			}else{
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setTag(position);
			}
		}else{
			Utils.Debug("no Delete Button to show/hide");
		}
	}
	
	/**
	 * v must be the delete button whose tag showDeleteButton set. Its row's _id is read from the
	 * adapter cursor, narrowed to int and handed to a Delete task, run with the same executor
	 * choice as the initial update.
	 */
	public void deleteItem(View v){
		Object tag = v.getTag();
		if(tag==null){
			Utils.Debug("Error: DELETE button was visible without information about the current row. Note: the DELETE Button visibility in the XML must be set to GONE by default");
		}else{
			int position = (Integer)tag;
			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			int id = (int)cursor.getLong(cursor.getColumnIndex("_id"));
        	
        	Delete deleteInboxMessage = new Delete();
        	if (!Utils.checkForParallelExecutionCapability()){
        		deleteInboxMessage.execute(id);
        	} else {
        		deleteInboxMessage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        	}
		}
		// The button is hidden and the delete state is reset whether or not the tag was present.
		v.setVisibility(View.GONE);

        Utils.Debug("Deleting Message in Position="+tag+",positionOfDelete="+positionOfDeleteButton);

		setDeleteButtonPressed(false);
        positionOfDeleteButton=-1;
	}
	
	// VIEW HELPERS
	
	private void setInboxTitle(RelativeLayout layout) {
		// Keeps the layout's own title text when the manager returns a null or empty title.
		TextView title = (TextView)layout.findViewById(R.id.melrerel_default_inbox_title);
		
		if (title != null) {
			String inboxTitle = MelrerelManager.getInboxTitle();
			if ((inboxTitle != null) && !inboxTitle.isEmpty()) {
				title.setText(inboxTitle);
			}
		}
	}
	
	/**
	 * Shows the button bar when at least one of feedback or more-apps is enabled. With both
	 * enabled, the bar is aligned to the top left and the separator is shown; with neither, the
	 * bar is hidden. Each button is then set up on its own by the two calls below.
	 */
	private void setButtons(RelativeLayout layout) {
		RelativeLayout buttons = (RelativeLayout)layout.findViewById(R.id.inbox_buttons);
		ImageView separator = (ImageView)layout.findViewById(R.id.separator);
		
		if (buttons != null) {
			if (MelrerelManager.isFeedbackEnabled() || MelrerelManager.isMoreAppsEnabled()) {
				buttons.setVisibility(View.VISIBLE);
				if (MelrerelManager.isFeedbackEnabled() && MelrerelManager.isMoreAppsEnabled()) {
					buttons.setGravity(Gravity.LEFT | Gravity.TOP);
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
				}
			} else {
				buttons.setVisibility(View.GONE);
			}
		}
		this.setFeedbackButton(layout);
		this.setMoreAppsButton(layout);
	}
	
	private void setFeedbackButton(RelativeLayout layout) {
		// When enabled, the button is shown and wired to openFeedback; otherwise it is hidden. The
		// click tints the view, so this view must be a TextView.
		View button = layout.findViewById(R.id.feedback_button);
		
		if (button != null) {
			if (MelrerelManager.isFeedbackEnabled()) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((TextView)v).setTextColor(getResources().getColor(R.color.pressed));
						openFeedback();
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}
    }
	
	private void setMoreAppsButton(RelativeLayout layout) {
		// Same pattern as the feedback button: shown and wired to openMoreApps when enabled,
		// hidden otherwise. The view must be a TextView for the tint cast.
		View button = layout.findViewById(R.id.moreapps_button);

		if (button != null) {
			if (MelrerelManager.isMoreAppsEnabled()) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((TextView)v).setTextColor(getResources().getColor(R.color.pressed));
						openMoreApps();
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}
    }
	
	public void openFeedback() {
		// The flag is checked again here because this public method can be reached without going
		// through the button.
		if (MelrerelManager.isFeedbackEnabled()) {
			Intent intent = new Intent(this, Feedback.class);
			startActivity(intent);
		} 
	}
	
	public void openMoreApps() {
		Intent intent = new Intent(this, MoreApps.class);
		startActivity(intent);
	}
	
	// CURSOR ADAPTER
	
	public final class InboxCursorAdapter extends CursorAdapter {
		private Context mContext;
		/**
		 * Caches a row's child views. newView stores it in the row's tag and bindView reads it,
		 * which avoids repeated findViewById calls.
		 */
		public class ViewHolder {
			TextView messageDate;
			TextView messageTitle;
			TextView messageDescription;
			RelativeLayout messageLayout;
			Button deleteButton;
			
		}

		/**
		 * While a refresh is running, every row reports itself disabled, so the list delivers no
		 * item clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			return !mPullRefreshListView.isRefreshing();
		}
		
		public InboxCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mContext = context;
		}
		
		public InboxCursorAdapter(Context context, Cursor c, boolean autoRequery) {
	    	super(context, c, autoRequery);
	    	mContext = context;
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// The row layout ID comes from the manager. Whatever layout it names must contain the
			// IDs looked up below; a missing one leaves a null holder field, which makes bindView
			// fail and log.
			View v = LayoutInflater.from(context).inflate(
					MelrerelManager.getInboxListItemView(), parent, false); 
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.messageDate = ((TextView) v.findViewById(R.id.melrerel_default_inbox_message_date));
			viewHolder.messageTitle = ((TextView) v.findViewById(R.id.melrerel_default_inbox_message_title));
			viewHolder.messageDescription = ((TextView) v.findViewById(R.id.melrerel_default_inbox_message_description));
			viewHolder.messageLayout = ((RelativeLayout) v.findViewById(R.id.melrerel_default_inbox_message_layout));
			viewHolder.deleteButton = ((Button) v.findViewById(R.id.melrerel_default_delete_button));
			v.setTag(viewHolder);
			return v;

		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// Only _id is taken from the cursor. The full Message is loaded from the DAO for each
			// bound row, on the calling thread.
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
			Message message = null;
	        try {
				// If the lookup fails or finds nothing, the exception is caught below and the row
				// keeps whatever text and colors it already had.
				message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				Date date = message.getPostDate();
				String dateText = getDateText(date);
				
				viewHolder.messageDate.setText(dateText);
				viewHolder.messageTitle.setText(message.getTitle());
				viewHolder.messageDescription.setText(message.getDescription());
				
				Utils.Debug("[" + messageId + "] - viewHolder.messageDate = "+viewHolder.messageDate.getText()+", viewHolder.messageTitle = "+viewHolder.messageTitle.getText());
				// Read messages get normal weight and read colors; unread ones get bold title and
				// description and the unread background.
				if (message.isRead()) {
					viewHolder.messageTitle.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_content_read_color));
					viewHolder.messageTitle.setTypeface(null, Typeface.NORMAL);
					viewHolder.messageDescription.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_content_read_color));
					viewHolder.messageDescription.setTypeface(null, Typeface.NORMAL);
					viewHolder.messageDate.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_unread_color));
					viewHolder.messageLayout.setBackgroundResource(R.color.melrerel_default_inbox_message_read_backgound_color);
				} else {
					viewHolder.messageTitle.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_unread_color));
					viewHolder.messageTitle.setTypeface(null, Typeface.BOLD);
					viewHolder.messageDescription.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_unread_color));
					viewHolder.messageDescription.setTypeface(null, Typeface.BOLD);
					viewHolder.messageDate.setTextColor(getResources().getColor(R.color.melrerel_default_inbox_message_unread_color));
					viewHolder.messageLayout.setBackgroundResource(R.color.melrerel_default_inbox_message_unread_backgound_color);
				}
			} catch (Exception e) {
                Utils.Error("Inbox failure, failed to load message with ID "+messageId+"Exception : "+e.getMessage());
                Utils.DebugException(e);
			} 	
		}
		
		/**
		 * The suppression covers Date.getHours. A post whose shifted date is today, compared as
		 * dd/MM/yy strings, shows a time, and any other day shows a date. For example, a shifted
		 * post date of today 11:00 gives "11:00AM", and one from yesterday gives its dd/MM/yy
		 * date.
		 */
		@SuppressWarnings("deprecation")
		private String getDateText(Date date) {
			String dateText = null;
	    	
	    	TimeZone tz = TimeZone.getDefault();
	    	// Shifts the post date by the zone's offset at that date, DST included only when it
	    	// is in force then. Example: a zone at +1h in winter and +2h in summer moves a winter
	    	// 10:00 to 11:00.
	    	long newMilli = date.getTime() + tz.getOffset(date.getTime());
	    	Date newDate = new Date(newMilli);
	    	Date deviceNow = new Date();
	    	if ((DateFormat.format("dd/MM/yy", newDate).toString()).compareTo(DateFormat.format("dd/MM/yy", deviceNow).toString()) == 0) {
	    		// When the device's current hour equals the unshifted post hour, the unshifted
	    		// time is formatted; otherwise the shifted one is.
	    		if(deviceNow.getHours() == date.getHours()){
	    			dateText = DateFormat.format("h:mmaa", date).toString();
	    		}else{
		    		dateText = DateFormat.format("h:mmaa", newDate).toString();
	    		}
	    	} else {
	    		dateText = DateFormat.format("dd/MM/yy", newDate).toString();
	    	}
	    	return dateText;
		}
		
		@Override
	    	public View getView(final int position, final View convertView, final ViewGroup parent) {
	        	return super.getView(position, convertView, parent);
	    	}
	}
	
	// CURSOR LOADER
	
	public static final class InboxCursorLoader extends SimpleCursorLoader {
		/**
		 * Supplies the DAO and the connection source used to build and compile the query.
		 */
		private DatabaseHelper mHelper;
		
		public InboxCursorLoader(Context context, DatabaseHelper helper) {
	        super(context);
	        this.mHelper = helper;
	    }

		/**
		 * Runs on the loader's background thread. It builds an ORMLite query for rows whose
		 * deleted flag is not true, ordered by post_date descending, and compiles it on a
		 * read-only connection into an Android cursor.
		 */
		@Override
		public Cursor loadInBackground() {						
			Cursor cursor = null;
				
			QueryBuilder<Message, Long> qb = this.mHelper.getMessageDao().queryBuilder();
			SharedPreferences preferences = MelrerelManager.getSharedPreferences();
        	long diff = preferences.getLong("SERVER_DEVICE_TIME_DIFF", 0);
        	Date dateNow = new Date();
        	if(diff!=0)dateNow = new Date(dateNow.getTime() + diff);
        			
			try {
				Where<Message, Long> where = qb.where();
				 where.ne("deleted", true);
				qb.orderBy("post_date", false);
				PreparedQuery<Message> preparedQuery;
				try {
					preparedQuery = qb.prepare();
					// The cast to AndroidCompiledStatement is what gives direct access to the
					// Android Cursor that the CursorAdapter needs.
					AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) preparedQuery.compile(
							this.mHelper.getConnectionSource().getReadOnlyConnection(), 
							StatementBuilder.StatementType.SELECT);
					cursor = compiledStatement.getCursor();
					Intent msg = new Intent(MelrerelManager.INBOX_STATUS);
					// Broadcasts the row count so inboxStatusReceiver can toggle the empty-inbox view.
					// When preparing the query fails, the cursor stays null and nothing is
					// broadcast.
					msg.putExtra("count", cursor.getCount());
					MelrerelManager.getContext().sendBroadcast(msg);
				} catch (SQLException e) {
					Utils.DebugException(e);
				}
				
			} catch (java.sql.SQLException ex) {
				Utils.Debug("Inbox messages query problem - bad SQL query");
				Utils.DebugException(ex);
			}
			// Null when the query fails; onLoadFinished then swaps in null and the list shows no
			// rows.
			return cursor;
		}
	}

	// CURSOR LOADER CALLBACKS
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every load, including restarts from inboxUpdateReceiver, gets a new loader over the
		// manager's shared helper.
		return new InboxCursorLoader(this, MelrerelManager.getHelper());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Installs the new result; swapCursor hands back the old cursor rather than closing it.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor when the loader resets.
		mAdapter.swapCursor(null);
	}
	
	// ACTIVITY METHODS
	
	public void onResume() {
		super.onResume();
		// These registrations pair with the unregistrations in onPause; Android throws if a
		// receiver that is not registered is unregistered.
		registerReceiver(inboxUpdateReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
		registerReceiver(inboxStatusReceiver, new IntentFilter(MelrerelManager.INBOX_STATUS));
		// Broadcasts the current count again so the empty-inbox view is correct on return, even if
		// no new load arrives. This is skipped until a cursor has been loaded.
		if (this.mAdapter != null && this.mAdapter.getCursor() != null) {
			Intent msg = new Intent(MelrerelManager.INBOX_STATUS);
			msg.putExtra("count", this.mAdapter.getCursor().getCount());
			MelrerelManager.getContext().sendBroadcast(msg);
		}
	}
	
	private BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Restarting loader 0 discards the old load and runs the query again, so new or
				// deleted messages appear.
				getSupportLoaderManager().restartLoader(0, null, Inbox.this);
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	};
	
	private BroadcastReceiver inboxStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				// A broadcast with no extras throws here and is only logged; one with extras but
				// no count reads 0 and shows the empty view.
				int count = extras.getInt("count");
				
				RelativeLayout emptyInboxView = (RelativeLayout) findViewById(R.id.melrerel_default_empty_inbox);
				if (emptyInboxView != null) {
					// The visibility checks mean setVisibility runs only when the state actually
					// changes.
					if (count == 0 && emptyInboxView.getVisibility() != View.VISIBLE) {
						emptyInboxView.setVisibility(View.VISIBLE);
					} else if (count > 0 && emptyInboxView.getVisibility() != View.GONE) {
						emptyInboxView.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	}; 
	
	public void onPause() {
		super.onPause();
		unregisterReceiver(inboxUpdateReceiver);
		unregisterReceiver(inboxStatusReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through close() so the notification case is handled here too.
		close(null);
	}
	
	public void close(View view) {
		Utils.Debug("Inbox: closing, openedFromNotification is  "+this.mOpenedFromNotification);
		// Only when opened from a notification and a default activity class is configured is that
		// activity started; the inbox finishes in every case.
		if(mOpenedFromNotification && Configuration.GetAppDefaultActivityClass() != null){
			Utils.Debug("Inbox: openning activity class "+Configuration.GetAppDefaultActivityClass());
			
			Intent intent = new Intent();
			intent.setClassName(this, Configuration.GetAppDefaultActivityClass());
			startActivity(intent);
		}
		finish();
    }
	
	private void hideDeleteButton(){
		// State is reset only when the button is currently visible; if it is already gone, the
		// position and flag are left unchanged.
		if (deleteButton!=null){
			if(deleteButton.getVisibility() == View.VISIBLE){
				deleteButton.setVisibility(View.GONE);
				positionOfDeleteButton=-1;
				setDeleteButtonPressed(false);
			}
		}
	}
	public boolean isDeleteButtonPressed() {
		return deleteButtonPressed;
	}

	public void setDeleteButtonPressed(boolean deleteButtonPressed) {
		this.deleteButtonPressed = deleteButtonPressed;
	}

	
}
