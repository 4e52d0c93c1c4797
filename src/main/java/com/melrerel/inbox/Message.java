/*
 * Maps one inbox message to the ORMLite table "message" and builds messages from two server JSON
 * layouts. FromJson reads the fuller layout with group, app, type and update date; FromJson_V3
 * reads a shorter one with lowercase keys and leaves those fields at their defaults. Both return
 * null instead of throwing on bad input, and neither sets read, sound or badge, which keep false,
 * null and 0. Update stores the results through DatabaseHelper's DAO, keyed on the server id.
 */
package com.melrerel.inbox;

import android.annotation.SuppressLint;

import com.melrerel.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression silences Android lint's warning about a SimpleDateFormat built without an
 * explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
@DatabaseTable(tableName = "message")
public class Message {

	//constants
	public static final String ID_COLUME			 	= "_id";
	/**
	 * DatabaseHelper recreates the table only when its version rises, so a renamed column also
	 * needs a version bump, which drops stored messages.
	 */
	public static final String GROUP_ID_COLUME 			= "group_id";
	public static final String APP_ID_COLUME 			= "app_id";
	public static final String READ_COLUME 				= "read";
	public static final String DELETED_COLUME 			= "deleted";
	public static final String SOUND_COLUME 			= "sound";
	/**
	 * The column keeps the spelling "bandge". Changing it alters the table.
	 */
	public static final String BADGE_COLUME 			= "bandge";
	public static final String LINK_COLUME 				= "link";
	public static final String POST_DATE_COLUME 		= "post_date";
	public static final String UPDATE_DATE_COLUME 		= "update_date";
	public static final String EXPIRATION_DATE_COLUME 	= "expiration";
    public static final String TITLE_COLUME 			= "title";
	public static final String DESCRIPTION_COLUME 		= "description";
    public static final String MESSAGETYPE_COLUME 		= "message_type";
    
    
	/**
	 * The key is the server's message id, not generated locally, so creating a row whose id
	 * already exists fails; Update checks idExists first.
	 */
	@DatabaseField(columnName = ID_COLUME, generatedId = false, id = true)
	private long id;
	@DatabaseField(columnName = GROUP_ID_COLUME)
	private long groupId;
	@DatabaseField(columnName = APP_ID_COLUME)
	private long appId;

	@DatabaseField(columnName = READ_COLUME)
	private boolean read;
	@DatabaseField(columnName = DELETED_COLUME)
	private boolean deleted;

	@DatabaseField(columnName = SOUND_COLUME)
	private String sound;
	@DatabaseField(columnName = BADGE_COLUME)
	private int badge;
	@DatabaseField(columnName = LINK_COLUME)
	private String link;

	@DatabaseField(columnName = POST_DATE_COLUME)
	private Date postDate;
	@DatabaseField(columnName = UPDATE_DATE_COLUME)
	private Date updateDate;
	/**
	 * Holds the epoch, Date(0), when the JSON had no Expiration key.
	 */
	@DatabaseField(columnName = EXPIRATION_DATE_COLUME)
	private Date expirationDate;
    
    @DatabaseField(columnName = TITLE_COLUME)
    private String title;
    @DatabaseField(columnName = DESCRIPTION_COLUME)
    private String description;
	@DatabaseField(columnName = MESSAGETYPE_COLUME)
	private String messageType;

	/**
	 * ORMLite instantiates rows through this no-argument constructor, so it has to remain.
	 */
	Message() {		
	}

	public static Message FromJson(JSONObject jsonMessage)
	{		

		Message message = null;
	     // The pattern carries no zone, so dates are read in the device's default time zone and
	     // locale.
	     DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try{
			
			// Any of these seven keys missing, or an id that is not numeric, throws JSONException,
			// and the method returns null.
			long messageId                    = jsonMessage.getLong("MessageID");
			long groupId                      = jsonMessage.getLong("MessageGroupID");
			long appId                        = jsonMessage.getLong("AppID");
			String messageType				  = jsonMessage.getString("type");

			String messageLink                = jsonMessage.getString("MessageLink");
			String messageHeader              = jsonMessage.getString("MessageHeader");
			String messageDescription         = jsonMessage.getString("MessageDescription");
			
			Date messagePostDate  = null;
			Date messageUpdateDate  = null;
			Date expirationDate  = null;
			

			// A missing date becomes the epoch rather than null, so Update's compareTo on post
			// dates has a value; a present but malformed date aborts with ParseException and a
			// null result.
			if(jsonMessage.has("MessagePostDate"))
				messagePostDate = formatter.parse( jsonMessage.getString("MessagePostDate"));
			else
				messagePostDate = new Date(0);
			
			if(jsonMessage.has("MessageUpdateDate"))
				messageUpdateDate = formatter.parse( jsonMessage.getString("MessageUpdateDate")) ;
			else
				messageUpdateDate = new Date(0);
			
			if(jsonMessage.has("Expiration"))
				expirationDate = formatter.parse(jsonMessage.getString("Expiration"));
			else
				expirationDate = new Date(0);
			
			boolean deleted = false;
			if(jsonMessage.has("Deleted"))
				deleted = jsonMessage.getBoolean("Deleted");
			
			// The Message is built only after every field parsed, so a caller never receives a
			// half-filled object.
			message = new Message();
			message.setId(messageId);
			message.setGroupId(groupId);
			message.setAppId(appId);
			message.setMessageType(messageType);
			message.setLink(messageLink);
			message.setTitle(messageHeader);
			message.setDescription(messageDescription);			
			message.setPostDate(messagePostDate);		
			message.setUpdateDate(messageUpdateDate);
			message.setDeleted(deleted);
			if(expirationDate != null)
				message.setExpirationDate(expirationDate);			
		}
		catch(JSONException ex)
		{
			Utils.Debug("Message FromJson error: JSONException");
			Utils.DebugException(ex);
		} catch (ParseException ex) {
            Utils.Debug("Message FromJson error: error parsing Date values");
            Utils.DebugException(ex);
        }

		return message;
	}
	//YYYY-MM-DD'T'HH:MM:SS     
	public static Message FromJson_V3(JSONObject jsonMessage)
	{		

		Message message = null;     
	    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try{
			
			// Only id, link, title, desc and postDate are required here; postDate has no epoch
			// fallback, so its absence returns null.
			long messageId = jsonMessage.getLong("id");
			
			String messageLink = jsonMessage.getString("link");
			String messageHeader = jsonMessage.getString("title");
			String messageDescription = jsonMessage.getString("desc");
			
			Date messagePostDate  = null;
			Date expirationDate  = null;
			

			messagePostDate = formatter.parse(jsonMessage.getString("postDate"));
			
			// Expiration and Deleted keep the capitalized keys of the fuller layout.
			if(jsonMessage.has("Expiration"))
				expirationDate = formatter.parse(jsonMessage.getString("Expiration"));
			else
				expirationDate = new Date(0);
			
			boolean deleted = false;
			if(jsonMessage.has("Deleted"))
				deleted = jsonMessage.getBoolean("Deleted");
			
			// groupId, appId, messageType and updateDate are not set and stay 0 or null.
			message = new Message();
			message.setId(messageId);
			message.setLink(messageLink);
			message.setTitle(messageHeader);
			message.setDescription(messageDescription);			
			message.setPostDate(messagePostDate);		
			message.setDeleted(deleted);
			if(expirationDate != null)
				message.setExpirationDate(expirationDate);			
		}
		catch(JSONException ex)
		{
			Utils.Debug("Message FromJson error: JSONException");
			Utils.DebugException(ex);
		} catch (ParseException ex) {
            Utils.Debug("Message FromJson error: error parsing Date values");
            Utils.DebugException(ex);
        }

		return message;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	public int getBandge() {
		return badge;
	}
	public void setBandge(int badge) {
		this.badge = badge;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public Date getPostDate() {
		return postDate;
	}
	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	



	
	
}
