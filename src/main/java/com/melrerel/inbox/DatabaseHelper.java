/*
 * Opens the SQLite database holding the inbox message table through ORMLite and hands out one
 * cached DAO for Message rows.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrerel.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {


	private static final String DATABASE_NAME = "melrerel_inbox.db";
	/**
	 * Raising this version runs onUpgrade, which drops the message table and so discards every
	 * stored message.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private Dao<Message, Long> messageDao;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		Utils.Debug("Inbox DatabaseHelper onCreate() Called");
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Utils.Debug("Inbox DatabaseHelper onUpgrade() Called");
		try {
			TableUtils.dropTable(connectionSource, Message.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
	}
	
	@Override
	public void close() {
		super.close();
		// Clearing the cached DAO makes the next getMessageDao call ask ORMLite for a new one.
		messageDao = null;
	}
	
	public Dao<Message, Long> getMessageDao() {
		if (messageDao == null) {
			try {
				messageDao = getDao(Message.class);
			} catch (SQLException e) {
				Utils.DebugException(e);
			}
		}
		// Null if getDao failed; the failure is not cached, so the next call tries again.
		return messageDao;
	}
}
