/*
 * Stores per-user messages in the info table of msg.db and supports insert, deletion, marking
 * read, an unread count and ordered listing. Every public method fetches the database again with
 * getReadableDatabase and ends with the overridden close, which shuts both the held handle and the
 * helper, so no connection stays open between calls. Reads go through getMsgByCondition, which
 * splices a WHERE fragment into the SQL and maps each row to a MessageData.
 */
package com.cybetia.card.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybetia.card.vo.MessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Message database help
 */
public class MsgDBHelp extends SQLiteOpenHelper{
	/**
	 * Most recent handle; each operation replaces it and close shuts it.
	 */
	private SQLiteDatabase mDatabase;
	public MsgDBHelp(Context mContext){
		super(mContext, "msg.db", null, Constant.DB_MSG_STRUCT_VERSION);
		// Opening in the constructor runs onCreate or onUpgrade as soon as the helper is built,
		// not on first use.
		mDatabase = getReadableDatabase();
	}


	@Override
	public void onCreate(SQLiteDatabase m) {
		///message area TABLE
		m.execSQL("Create  TABLE info(" +
				"id integer  Primary Key autoincrement NOT NULL,"+
				"M_Content varchar(300),"+
				"M_Read integer,"+
				"M_Sender varchar(50),"+
				"M_SendTime varchar(50),"+
				"M_Title varchar(50),"+
				"M_Type integer,"+
				"M_OwnerID integer ,"+
				"M_imageURL varchar(50),"+
				"M_infoType integer,"+
				"M_jumpFlag varchar(100),"+
				"SBK1 varchar(50),"+
				"SBK2 varchar(50),"+
				"IBK2 integer,"+
				"IBK1 integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase m, int arg1, int arg2) {
		// Adds the seven columns that onCreate has beyond its first eight, whatever arg1 and arg2
		// are, so it expects an info table that has none of them yet.
		String newField62 ="M_imageURL varchar(50)";
		m.execSQL("ALTER TABLE info ADD  "+newField62+" default \"\" ");
		String newField63 ="M_infoType integer";
		m.execSQL("ALTER TABLE info ADD  "+newField63+" default 0 ");
		String newField64 = "M_jumpFlag varchar(100)";
		m.execSQL("ALTER TABLE info ADD  "+newField64+" default \"\" ");
		String newField24 = "SBK1 varchar(50)";
		m.execSQL("ALTER TABLE info ADD  "+newField24+" default \"\" ");
		String newField25 = "SBK2 varchar(50)";
		m.execSQL("ALTER TABLE info ADD  "+newField25+" default \"\" ");
		String newField42 = "IBK1 integer";
		m.execSQL("ALTER TABLE info ADD  "+newField42+" default 0 ");
		String newField43 = "IBK2 integer";
		m.execSQL("ALTER TABLE info ADD  "+newField43+" default 0 ");

	}

	/**
	 * Each message becomes its own row. id is left out, so SQLite assigns it and the MessageData
	 * id is not stored. An empty list only opens and closes the database.
	 */
	public void insert(List<MessageData> msg){
		mDatabase = getReadableDatabase();
		for (MessageData tempdata : msg){
			ContentValues values = new ContentValues();
			values.put(DataVolumn.MSG_CONTENT, tempdata.getContent());
			values.put(DataVolumn.MSG_READ, tempdata.getRead());
			values.put(DataVolumn.MSG_SENDER, tempdata.getSender());
			values.put(DataVolumn.MSG_SENDTIME, tempdata.getSendTime());
			values.put(DataVolumn.MSG_TITLE, tempdata.getTitle());
			values.put(DataVolumn.MSG_TYPE, tempdata.getType());
			values.put(DataVolumn.MSG_OWNERID, tempdata.getOwnerID());
			values.put(DataVolumn.MSG_IMAGEURL, tempdata.getImageURL());
			values.put(DataVolumn.MSG_INFOTYPE, tempdata.getInfoType());
			values.put(DataVolumn.MSG_JUMPFLAG, tempdata.getJumpFlag());
			// The four reserve columns always get "" and 0.
			values.put(DataVolumn.MSG_SBK1, "");
			values.put(DataVolumn.MSG_SBK2, "");
			values.put(DataVolumn.MSG_IBK1, 0);
			values.put(DataVolumn.MSG_IBK2, 0);
			mDatabase.insert("info", null, values);
		}
		close();
	}

	public void deleteById(int id){
		mDatabase = getReadableDatabase();
		// The int is formatted straight into the SQL; id 7 gives "delete from info where id = 7 ".
		String sql = String.format("delete from %s where %s = %s ","info",DataVolumn.MSG_ID,id);
		mDatabase.execSQL(sql);
		close();
	}

	/**
	 * Removes only the rows whose M_OwnerID is that user, leaving other users' messages.
	 */
	public void deleteAll(int currentUserId){
		mDatabase = getReadableDatabase();
		String sql = String.format("delete from %s where %s = %s","info",DataVolumn.MSG_OWNERID,currentUserId);
		mDatabase.execSQL(sql);
		close();
	}
	
	public void updateRead(int msgId,int read){
		mDatabase = getReadableDatabase();
		// For msgId 7 and read 1 this runs "update info set M_Read = 1 where id = 7".
		String sql = String.format("update %s set %s = %s where %s = %s","info",DataVolumn.MSG_READ,read,DataVolumn.MSG_ID,msgId);
		mDatabase.execSQL(sql);
		close();
	}
	
	public int getUnReadMsgCount(int currentUserId){
		mDatabase = getReadableDatabase();
		// count(*) always yields exactly one row, so moveToNext succeeds even when the user has no
		// messages, and the count is then 0.
		String sql = String.format("select count(*) from %s where %s = 0 and %s = %s","info",DataVolumn.MSG_READ,DataVolumn.MSG_OWNERID,currentUserId);
		Cursor cursor = mDatabase.rawQuery(sql, null);
		cursor.moveToNext();
		int count = cursor.getInt(0);
		cursor.close();
		close();
		return count;
	}

	/**
	 * Takes the first matching row. get(0) throws IndexOutOfBoundsException when no row has that
	 * id, and fails with NullPointerException when the query returned null.
	 */
	public MessageData getMsgById(int id){
		String condition = " "+DataVolumn.MSG_ID+" = "+id;
		return getMsgByCondition(condition).get(0);
	}

	public List<MessageData> getAllMsg(int currentUserId){
		String condition = String.format(" %s = %s ",DataVolumn.MSG_OWNERID,currentUserId);
		return getMsgByCondition(condition);
	}

	/**
	 * condition is used as raw WHERE text. Unread rows (M_Read 0) sort before read rows, and
	 * within each group M_SendTime sorts descending as text because the column is varchar.
	 * Example: rows (read 1, "b") and (read 0, "a") come back with the read 0 row first.
	 */
	public List<MessageData> getMsgByCondition(String condition){
		mDatabase = getReadableDatabase();
		List<MessageData> msgDatas = new ArrayList<MessageData>();
		String sql = String.format("select * from %s  where %s  order by %s asc, %s desc","info",condition,DataVolumn.MSG_READ,DataVolumn.MSG_SENDTIME);
		try{
			Cursor cursor = mDatabase.rawQuery(sql, null);
			while(cursor.moveToNext()){
				MessageData msgData =new MessageData();
				msgData.setId(cursor.getInt(cursor.getColumnIndex(DataVolumn.MSG_ID)));
				msgData.setContent(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_CONTENT)));
				msgData.setRead(cursor.getInt(cursor.getColumnIndex(DataVolumn.MSG_READ)));
				msgData.setSender(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_SENDER)));
				msgData.setSendTime(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_SENDTIME)));
				msgData.setTitle(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_TITLE)));
				msgData.setType(cursor.getInt(cursor.getColumnIndex(DataVolumn.MSG_TYPE)));
				msgData.setOwnerID(cursor.getInt(cursor.getColumnIndex(DataVolumn.MSG_OWNERID)));
				msgData.setImageURL(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_IMAGEURL)));
				msgData.setInfoType(cursor.getInt(cursor.getColumnIndex(DataVolumn.MSG_INFOTYPE)));
				msgData.setJumpFlag(cursor.getString(cursor.getColumnIndex(DataVolumn.MSG_JUMPFLAG)));
				msgDatas.add(msgData);
			}
			cursor.close();
		}catch(Exception e){
			// Any exception while querying or mapping returns null. A query that matches nothing
			// returns an empty list instead.
			return null;
		}finally{
			close();
		}
		return msgDatas;
	}

	/**
	 * Closes the handle kept in mDatabase before the helper's own close.
	 */
	@Override
	public synchronized void close() {
		if(mDatabase != null)
			mDatabase.close();
		super.close();
	}
}
