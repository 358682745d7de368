/*
 * Stores and reads card records and city records in one SQLite file whose path is Constant.DB_PATH
 * plus a fixed file name; createDataBase fills that file by copying a bundled asset. Callers get
 * the shared instance from getDBHelper. They may check the file with checkDataBase and the table
 * with tabIsExist or createTab, and then use the card and city methods. Each of those methods
 * opens its own read-write connection through openDataBase and closes it before returning, so no
 * connection is shared between calls. Most of them also lock on the instance held in dbHelp, so
 * getDBHelper must have run before them; Java monitors are reentrant, so a locked method can call
 * another locked method on the same thread without blocking. Card rows live in card_rule and
 * cities in cityList.
 */
package com.cybetia.card.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CityData;
import com.cybetia.card.vo.CloudShopData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The helper's onCreate and onUpgrade do nothing. The schema comes from the copied asset or from
 * createTab, not from SQLiteOpenHelper's version handling.
 */
public class DBHelp extends SQLiteOpenHelper {

    /**
     * Created lazily and shared. It is also the monitor object for the synchronized blocks below,
     * so those blocks need it to be non-null.
     */
    private static DBHelp dbHelp;
    /**
     * Passes Constant.DB_STRUCT_VERSION as the helper version; the file name is fixed.
     */
    private DBHelp(Context context) {
        super(context, "ekabao.db", null, Constant.DB_STRUCT_VERSION);
    }
    
    /**
     * Builds the instance on the first call only, using the context passed then. Contexts passed
     * on later calls are ignored.
     */
    public static DBHelp getDBHelper(Context context){
    	if(dbHelp==null){
    		dbHelp = new DBHelp(context);
    	}
    	return dbHelp;
    }

	/**
	 * Ignores its name and version arguments and uses the fixed file name and
	 * Constant.DB_STRUCT_VERSION. An instance made here does not set dbHelp.
	 */
	public DBHelp(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, "ekabao.db", factory, Constant.DB_STRUCT_VERSION);
	}

	/**
	 * No tables are created here; createTab builds card_rule.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * A version change does nothing to the schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * All four wrappers work only on card_rule. groupBy and having are not forwarded; null goes in
	 * their place.
	 */
	public Cursor query(SQLiteDatabase sd, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
	       return sd.query("card_rule", columns, selection, selectionArgs, null, null, orderBy);
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when the where clause matches nothing.
	 */
	public int update(SQLiteDatabase sd, ContentValues values, String whereClause, String[] whereArgs) {
        return sd.update("card_rule", values, whereClause, whereArgs);
	}
	
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, instead of
	 * throwing.
	 */
	public long insert(SQLiteDatabase sd, String nullColumnHack, ContentValues values) {
        return sd.insert("card_rule", nullColumnHack, values);
	}
	
	/**
	 * Returns the number of rows removed.
	 */
	public int delete(SQLiteDatabase sd, String whereClause, String[] whereArgs) {
        return sd.delete("card_rule", whereClause, whereArgs);
	}
	
	/**
	 * getReadableDatabase first makes the helper create or open its own file, with onCreate and
	 * onUpgrade doing nothing. The asset is then copied to the path under Constant.DB_PATH.
	 * Returns true only when the copy finishes without an IOException; a failed copy is printed
	 * and reported as false.
	 */
	public boolean createDataBase(Context context) {
		boolean result = false;
        getReadableDatabase();
        try {
                copyDataBase(context);
                result = true;
        } catch (IOException e) {
                e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * Reports whether a database file can be opened at the fixed path. Without the create flag,
	 * openDatabase fails on a missing or unreadable file. That SQLiteException is swallowed and
	 * checkDB stays null, which gives false. A successful open is closed at once, so the check
	 * leaves no connection behind.
	 */
	public boolean checkDataBase() {
	    synchronized (dbHelp) {
	        SQLiteDatabase checkDB = null;
	        try {
	            String path = Constant.DB_PATH + "ekabao.db";
	            checkDB = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	
	        } catch (SQLiteException e) {
	        }
	
	        if (checkDB != null) {
	            checkDB.close();
	        }
	
	        return checkDB != null;
	    }
	}
	
	/**
	 * Streams the asset into the database file in 1024-byte chunks. FileOutputStream truncates any
	 * existing file first, so the copy replaces its whole contents. An IOException from open, read
	 * or write propagates to createDataBase.
	 */
	private void copyDataBase(Context context) throws IOException {
	    // the bundled database ships as an asset under a .jpg name
	    InputStream myInput = context.getAssets().open("ekabao.jpg");
	
	    String outFileName = Constant.DB_PATH+"ekabao.db";
	    OutputStream myOutput = new FileOutputStream(outFileName);
	
	    // Example: a 2500-byte asset is written as 1024, 1024 and 452 bytes. The fourth read
	    // returns -1 and ends the loop.
	    byte[] buffer = new byte[1024];
	    int length;
	    while ((length = myInput.read(buffer)) > 0) {
	        myOutput.write(buffer, 0, length);
	        myOutput.flush();
	    }
	
	    myOutput.close();
	    myOutput.close();
	    myInput.close();
	}
	
    /**
     * Opens a new read-write connection on each call; the caller owns it and must close it. A
     * missing file throws SQLiteException, which is a SQLException subtype, so the catch blocks
     * below also catch failed opens made inside their try.
     */
    public SQLiteDatabase openDataBase() throws SQLException {
        String myPath = Constant.DB_PATH+"ekabao.db";
        return SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
    }
	
	/**
	 * Sets IBK1 to 0 on every card_rule row; where 1=1 matches all rows. String.format gets no
	 * arguments, so the text passes through unchanged.
	 */
	public void updateCloudShopAll() {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            String sql = String.format("update card_rule set IBK1 = 0 where 1=1");
	            sd = openDataBase();
	            sd.execSQL(sql);
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        }finally{
	        	if (sd != null)
	        	    sd.close();
	        }
	    }
	}
	
	/**
	 * Deletes the rows whose KID equals each given id, one statement per id on a single
	 * connection. An empty array only opens and closes the connection. A repeated id deletes
	 * nothing the second time. A SQLiteException stops the loop: ids before it stay deleted and
	 * the rest are left.
	 */
	public void deleteCards(String[] rids) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            for (int i = 0; i < rids.length; i++) {
	                // In the schema createTab builds, KID has INTEGER affinity, so SQLite turns a
	                // bound text such as 5 into a number before comparing. Text arguments
	                // therefore still match.
	                delete(sd, "KID=?", new String[] { rids[i] });
	            }
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	    }
	}
	
	/**
	 * For each item, sets SBK1 to its URL and IBK1 to status on the row whose KID matches its rid.
	 * KID is written back with the same value, so the row key does not change. An item whose rid
	 * has no row is skipped by the update, not inserted.
	 */
	public void updateCloudShop1(List<CloudShopData> cards,int status) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            for (int i = 0; i < cards.size(); i++) {
	                CloudShopData cData = cards.get(i);
	                ContentValues values = new ContentValues();
	
	                // rid
	                values.put("KID", cData.getRid());
	                // cloud shop url
	                values.put("SBK1", cData.getUrl());
	                // status
	                values.put("IBK1", status);
	
	                update(sd, values, "KID=?",
	                                new String[] { String.valueOf(cData.getRid()) });
	
	            }
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	    }
	}
	
	/**
	 * Like updateCloudShop1, but builds the SQL text per item. status and rid go in as bare
	 * numbers. The URL is quoted with each single quote doubled, so a'b becomes 'a''b'.
	 * String.valueOf turns a null URL into the word null rather than SQL NULL.
	 */
	public void updateCloudShop(List<CloudShopData> datas,int status) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            // An exception stops the loop. Earlier items stay written because no transaction
	            // wraps the statements.
	            for (CloudShopData item : datas) {
	                String sql = String
	                                .format("update card_rule set IBK1 = %s,SBK1 = '%s' where KID = %s",
	                                                status,
	                                                String.valueOf(item.getUrl()).replace("'", "''"),
	                                                item.getRid());
	                sd.execSQL(sql);
	            }
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        }finally{
	        	if (sd != null)
	        	    sd.close();
	        }
	    }
	}
	
	/**
	 * Returns true only when no card_rule row has IBK1 equal to 0 or 1. The first count checks 0;
	 * the second runs only if the first found none. Example: counts 0 and 3 give false, and an
	 * empty table gives true. A SQLiteException raised before any count is read also leaves true.
	 */
	public boolean cloudShopFieldIsEmpty() {
	    synchronized (dbHelp) {
	        SQLiteDatabase db = null;
	        Cursor cursor = null;
	        boolean result = true;
	        try {
	            db = openDataBase();
	            String sql = "select count(*)  from card_rule where IBK1 = 0 ";
	            cursor = db.rawQuery(sql, null);
	            // count(*) returns exactly one row even for an empty table, holding 0, so the
	            // result rests on the count value.
	            if (cursor.moveToNext()) {
	                int count = cursor.getInt(0);
	                if(count>0){
	                	result = false;
	                }
	            }
	            if(result){
	                sql = "select count(*)  from card_rule where IBK1 = 1 ";
	                // The first cursor is closed before the variable is reused, because finally
	                // closes only the last cursor.
	                cursor.close();
	                cursor = db.rawQuery(sql, null);
	                if (cursor.moveToNext()) {
	                    int count = cursor.getInt(0);
	                    if(count>0){
	                        result = false;
	                    }
	                }
	            }
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (cursor != null)
	                cursor.close();
	
	            if (db != null)
	                db.close();
	        }
	        return result;
	    }
	}
	
	/**
	 * Collects rid and URL for cards with IBK1 = 1 whose K_CityCode equals
	 * BusinessStatic.CITY_CODE. There is no catch, so a SQLiteException from the open or the query
	 * reaches the caller.
	 */
	public List<CloudShopData> getCardIdByCloudShop() {
	    synchronized (dbHelp) {
	        List<CloudShopData> datas = new ArrayList<CloudShopData>();
	        SQLiteDatabase sd = openDataBase();
	        Cursor cursor = query(sd, new String[] {
	                        "KID", "SBK1" },
	                        "IBK1 = ? and K_CityCode = ?",
	                        new String[] { "1" ,BusinessStatic.CITY_CODE}, null, null, null);
	        // Each row becomes one CloudShopData; an empty result gives an empty list.
	        while (cursor.moveToNext()) {
	            CloudShopData data = new CloudShopData();
	            data.setRid(cursor.getInt(cursor
	                            .getColumnIndex("KID")));
	            data.setUrl(cursor.getString(cursor
	                            .getColumnIndex("SBK1")));
	            datas.add(data);
	        }
	        cursor.close();
	        sd.close();
	        return datas;
	    }
	}
	
	/**
	 * Replaces the contents of the caller's list with every card whose K_delete is 0 and whose
	 * K_CityCode equals BusinessStatic.CITY_CODE. The list is cleared before the database is
	 * opened, so a failed open leaves it empty. Exceptions are not caught, but finally still
	 * closes the cursor and the connection.
	 */
	public void getAllExistCards(List<CardRuleData> cardList){
	    synchronized (dbHelp) {
	        cardList.clear();
	        SQLiteDatabase sd = openDataBase();
	        Cursor cursor = null;
	        try {
	            cursor = query(sd, null, "K_delete=? and K_CityCode =? ",
	                            new String[] { "0",BusinessStatic.CITY_CODE}, null, null, null);
	            while (cursor.moveToNext()) {
	                CardRuleData singleCard = new CardRuleData();
	                // Each column maps to one CardRuleData setter. String columns read as null
	                // when the value is NULL, and Cursor.getInt reads a NULL integer column as 0.
	                singleCard.setLongitude(cursor.getString(cursor.getColumnIndex("K_Lng")));
	                singleCard.setLatitude(cursor.getString(cursor.getColumnIndex("K_Lat")));
	                singleCard.setRid(cursor.getInt(cursor.getColumnIndex("KID")));
	                singleCard.setName(cursor.getString(cursor.getColumnIndex("K_Name")));
	                singleCard.setKeyWords(cursor.getString(cursor.getColumnIndex("K_KeyWords")));
	                singleCard.setBigImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorPic")));
	                singleCard.setCategory(cursor.getString(cursor.getColumnIndex("K_CategoryName")));
	                singleCard.setCityCode(cursor.getString(cursor.getColumnIndex("K_CityCode")));
	                singleCard.setHot(cursor.getInt(cursor.getColumnIndex("K_Hot")));
	                singleCard.setInvalide(cursor.getInt(cursor.getColumnIndex("K_delete")));
	                singleCard.setLevelAmmount(cursor.getInt(cursor.getColumnIndex("K_LevelCount")));
	                singleCard.setNeedCode(cursor.getInt(cursor.getColumnIndex("K_YesNoActNumber")));
	                singleCard.setOrder(cursor.getInt(cursor.getColumnIndex("K_Sort")));
	                singleCard.setVersion(cursor.getString(cursor.getColumnIndex("K_Versions")));
	                singleCard.setSmallImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorBerPic")));
	                singleCard.setRecommandation(cursor.getInt(cursor.getColumnIndex("K_Recommend")));
	                singleCard.setNewest(cursor.getInt(cursor.getColumnIndex("K_Newest")));
	                singleCard.setDiscount(cursor.getString(cursor.getColumnIndex("K_Discount")));
	                singleCard.setUseGuide(cursor.getString(cursor.getColumnIndex("K_Intro")));
	                singleCard.setStartTime(cursor.getString(cursor.getColumnIndex("K_ST")));
	                singleCard.setEndTime(cursor.getString(cursor.getColumnIndex("K_ET")));
	                singleCard.setStoreName(cursor.getString(cursor.getColumnIndex("K_StoreName")));
	                singleCard.setStoreAddress(cursor.getString(cursor.getColumnIndex("K_StoreAddress")));
	                singleCard.setStoreTel(cursor.getString(cursor.getColumnIndex("K_StoreTel")));
	                singleCard.setStoreIntro(cursor.getString(cursor.getColumnIndex("K_StoreIntro")));
	                singleCard.setCardActiveRule(cursor.getString(cursor.getColumnIndex("K_CardActiveRule")));
	                String an = cursor.getString(cursor.getColumnIndex("K_ActivityName"));
	                // A NULL column or the literal text "null", in any letter case, becomes an empty
	                // string. Any other value is kept as it is.
	                if(an == null || "null".equals(an.toLowerCase())){
	                    singleCard.setActivityName("");
	                }else{
	                    singleCard.setActivityName(an);
	                }
	                // Uses the same NULL and "null" handling as the activity name above.
	                String ai = cursor.getString(cursor.getColumnIndex("K_ActivityIntro"));
	                if(ai == null || "null".equals(ai.toLowerCase())){
	                    singleCard.setActivityIntro("");
	                }else{
	                    singleCard.setActivityIntro(ai);
	                }
	                singleCard.setLevelDefault(cursor.getInt(cursor.getColumnIndex("K_LevelDefault")));
	                singleCard.setTimeSpan(cursor.getInt(cursor.getColumnIndex("K_TimeSpan")));
	
	                // IBK1 fills the cloud shop value, the same column the cloud shop methods
	                // above write.
	                singleCard.setCloudShop(cursor.getInt(cursor.getColumnIndex("IBK1")));
	
	                cardList.add(singleCard);
	            }
	        } finally {
	            if (cursor != null)
	                cursor.close();
	            sd.close();
	        }
	    }
	}
	
	/**
	 * Adds to the shared list CardRuleData.CARD_RULES_EXIST each card in realCards whose rid is
	 * not yet there, reading it from the database. A null list does nothing. The scan is linear,
	 * so n real cards against m listed ones cost up to n times m comparisons, plus one database
	 * open per missing card. This method takes no lock itself; each readSingleCardFromDB call
	 * locks on its own.
	 */
	public void keepUserRealCard(List<CardRealData> realCards){
	    if(realCards!=null){
	        for(int i = 0;i<realCards.size();i++){
	            boolean realCardInMem = false;
	            // A rid repeated in realCards is added at most once, because the second pass finds
	            // the copy the first pass added.
	            for(int m = 0;m<CardRuleData.CARD_RULES_EXIST.size();m++){
	                if(realCards.get(i).getRid()==CardRuleData.CARD_RULES_EXIST.get(m).getRid()){
	                    realCardInMem = true;
	                    break;
	                }
	            }
	            if(!realCardInMem){
	                // A rid with no card_rule row yields null and is skipped, so the list gains
	                // only cards that exist in the table.
	                CardRuleData cd = readSingleCardFromDB(realCards.get(i).getRid());
	                if(cd!=null){
	                    CardRuleData.CARD_RULES_EXIST.add(cd);
	                }
	            }
	        }
	    }
	}
	
	/**
	 * 根据卡ID数组从数据库中读取卡
	 * @param rids
	 */
	public CardRuleData[] readCardsFromDB(int[] rids) {
	    // The result keeps SQLite's row order, not the order of rids. Ids with no row are left
	    // out, and a KID stored in several rows appears once per row.
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = openDataBase();
	        // Builds one KID=? term per id, joined by or. Example: rids {3, 7} give KID=? or KID=?
	        // with the arguments 3 and 7. An empty array leaves the selection empty, which adds no
	        // WHERE clause, so every card_rule row is returned.
	        String selection = "";
	        String []args = new String[rids.length];
	        for(int i = 0;i<rids.length;i++){
	            args[i] = String.valueOf(rids[i]);
	            if(i==rids.length-1){
	                selection +="KID"+"=?";
	            }else{
	                selection +="KID"+"=? or ";
	            }
	        }
	        Cursor cursor = null;
	        try {
	            cursor = query(sd, null, selection, args, null, null, null);
	            // The array is sized from getCount, so the loop below fills every slot.
	            int len = cursor.getCount();
	            CardRuleData[] cards = new CardRuleData[len];
	            int i = 0;
	            while (cursor.moveToNext()) {
	                CardRuleData singleCard = new CardRuleData();
	                singleCard.setLongitude(cursor.getString(cursor.getColumnIndex("K_Lng")));
	                singleCard.setLatitude(cursor.getString(cursor.getColumnIndex("K_Lat")));
	                singleCard.setRid(cursor.getInt(cursor.getColumnIndex("KID")));
	                singleCard.setName(cursor.getString(cursor.getColumnIndex("K_Name")));
	                singleCard.setKeyWords(cursor.getString(cursor.getColumnIndex("K_KeyWords")));
	                singleCard.setBigImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorPic")));
	                singleCard.setCategory(cursor.getString(cursor.getColumnIndex("K_CategoryName")));
	                singleCard.setCityCode(cursor.getString(cursor.getColumnIndex("K_CityCode")));
	                singleCard.setHot(cursor.getInt(cursor.getColumnIndex("K_Hot")));
	                singleCard.setInvalide(cursor.getInt(cursor.getColumnIndex("K_delete")));
	                singleCard.setLevelAmmount(cursor.getInt(cursor.getColumnIndex("K_LevelCount")));
	                singleCard.setNeedCode(cursor.getInt(cursor.getColumnIndex("K_YesNoActNumber")));
	                singleCard.setOrder(cursor.getInt(cursor.getColumnIndex("K_Sort")));
	                singleCard.setVersion(cursor.getString(cursor.getColumnIndex("K_Versions")));
	                singleCard.setSmallImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorBerPic")));
	                singleCard.setRecommandation(cursor.getInt(cursor.getColumnIndex("K_Recommend")));
	                singleCard.setNewest(cursor.getInt(cursor.getColumnIndex("K_Newest")));
	                singleCard.setDiscount(cursor.getString(cursor.getColumnIndex("K_Discount")));
	                singleCard.setUseGuide(cursor.getString(cursor.getColumnIndex("K_Intro")));
	                singleCard.setStartTime(cursor.getString(cursor.getColumnIndex("K_ST")));
	                singleCard.setEndTime(cursor.getString(cursor.getColumnIndex("K_ET")));
	                singleCard.setStoreName(cursor.getString(cursor.getColumnIndex("K_StoreName")));
	                singleCard.setStoreAddress(cursor.getString(cursor.getColumnIndex("K_StoreAddress")));
	                singleCard.setStoreTel(cursor.getString(cursor.getColumnIndex("K_StoreTel")));
	                singleCard.setStoreIntro(cursor.getString(cursor.getColumnIndex("K_StoreIntro")));
	                singleCard.setCardActiveRule(cursor.getString(cursor.getColumnIndex("K_CardActiveRule")));
	                String an = cursor.getString(cursor.getColumnIndex("K_ActivityName"));
	                // Same NULL and "null" handling as in getAllExistCards.
	                if(an == null || "null".equals(an.toLowerCase())){
	                    singleCard.setActivityName("");
	                }else{
	                    singleCard.setActivityName(an);
	                }
	                String ai = cursor.getString(cursor.getColumnIndex("K_ActivityIntro"));
	                if(ai == null || "null".equals(ai.toLowerCase())){
	                    singleCard.setActivityIntro("");
	                }else{
	                    singleCard.setActivityIntro(ai);
	                }
	                singleCard.setLevelDefault(cursor.getInt(cursor.getColumnIndex("K_LevelDefault")));
	                singleCard.setTimeSpan(cursor.getInt(cursor.getColumnIndex("K_TimeSpan")));
	                singleCard.setCloudShop(cursor.getInt(cursor.getColumnIndex("IBK1")));
	                cards[i] = singleCard;
	                i++;
	            }
	            return cards;
	        } finally {
	            if (cursor != null)
	                cursor.close();
	            sd.close();
	        }
	    }
	}
	
	/**
	 * 根据卡ID从数据库中读取卡
	 * 
	 * @param rid
	 */
	public CardRuleData readSingleCardFromDB(int rid) {
	    // Returns the first row with the given KID, or null when there is none; further rows with
	    // the same KID are ignored. A SQLiteException from the query is not caught: it reaches the
	    // caller after finally closes the connection.
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = openDataBase();
	        // Stays null unless the cursor yields a row. insertOrUpdate and keepUserRealCard read
	        // that null as "absent".
	        CardRuleData singleCard = null;
	        Cursor cursor = null;
	        try {
	            cursor = query(sd, null, "KID=? ",
	                            new String[] { String.valueOf(rid) }, null, null, null);
	            if (cursor.moveToNext()) {
	                singleCard = new CardRuleData();
	                singleCard.setLongitude(cursor.getString(cursor.getColumnIndex("K_Lng")));
	                singleCard.setLatitude(cursor.getString(cursor.getColumnIndex("K_Lat")));
	                singleCard.setRid(cursor.getInt(cursor.getColumnIndex("KID")));
	                singleCard.setName(cursor.getString(cursor.getColumnIndex("K_Name")));
	                singleCard.setKeyWords(cursor.getString(cursor.getColumnIndex("K_KeyWords")));
	                singleCard.setBigImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorPic")));
	                singleCard.setCategory(cursor.getString(cursor.getColumnIndex("K_CategoryName")));
	                singleCard.setCityCode(cursor.getString(cursor.getColumnIndex("K_CityCode")));
	                singleCard.setHot(cursor.getInt(cursor.getColumnIndex("K_Hot")));
	                singleCard.setInvalide(cursor.getInt(cursor.getColumnIndex("K_delete")));
	                singleCard.setLevelAmmount(cursor.getInt(cursor.getColumnIndex("K_LevelCount")));
	                singleCard.setNeedCode(cursor.getInt(cursor.getColumnIndex("K_YesNoActNumber")));
	                singleCard.setOrder(cursor.getInt(cursor.getColumnIndex("K_Sort")));
	                singleCard.setVersion(cursor.getString(cursor.getColumnIndex("K_Versions")));
	                singleCard.setSmallImageUrl(cursor.getString(cursor.getColumnIndex("K_ColorBerPic")));
	                singleCard.setRecommandation(cursor.getInt(cursor.getColumnIndex("K_Recommend")));
	                singleCard.setNewest(cursor.getInt(cursor.getColumnIndex("K_Newest")));
	                singleCard.setDiscount(cursor.getString(cursor.getColumnIndex("K_Discount")));
	                singleCard.setUseGuide(cursor.getString(cursor.getColumnIndex("K_Intro")));
	                singleCard.setStartTime(cursor.getString(cursor.getColumnIndex("K_ST")));
	                singleCard.setEndTime(cursor.getString(cursor.getColumnIndex("K_ET")));
	                singleCard.setStoreName(cursor.getString(cursor.getColumnIndex("K_StoreName")));
	                singleCard.setStoreAddress(cursor.getString(cursor.getColumnIndex("K_StoreAddress")));
	                singleCard.setStoreTel(cursor.getString(cursor.getColumnIndex("K_StoreTel")));
	                singleCard.setStoreIntro(cursor.getString(cursor.getColumnIndex("K_StoreIntro")));
	                singleCard.setCardActiveRule(cursor.getString(cursor.getColumnIndex("K_CardActiveRule")));
	                String an = cursor.getString(cursor.getColumnIndex("K_ActivityName"));
	                // Same NULL and "null" handling as in getAllExistCards.
	                if(an == null || "null".equals(an.toLowerCase())){
	                    singleCard.setActivityName("");
	                }else{
	                    singleCard.setActivityName(an);
	                }
	                String ai = cursor.getString(cursor.getColumnIndex("K_ActivityIntro"));
	                if(ai == null || "null".equals(ai.toLowerCase())){
	                    singleCard.setActivityIntro("");
	                }else{
	                    singleCard.setActivityIntro(ai);
	                }
	                singleCard.setLevelDefault(cursor.getInt(cursor.getColumnIndex("K_LevelDefault")));
	                singleCard.setTimeSpan(cursor.getInt(cursor.getColumnIndex("K_TimeSpan")));
	                singleCard.setCloudShop(cursor.getInt(cursor.getColumnIndex("IBK1")));
	            }
	        } finally {
	            if (cursor != null)
	                cursor.close();
	            sd.close();
	        }
	        return singleCard;
	    }
	}
	
	/**
	 * Inserts one card_rule row from cData with every column set; SBK2 and SBK3 get empty text,
	 * and IBK2 and IBK3 get 0. KID is not unique in the table createTab builds, so inserting a rid
	 * that already has a row adds a second row. insertOrUpdate is the path that checks first.
	 */
	public void addCard2DB(CardRuleData cData) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            ContentValues values = new ContentValues();
	
	            // Longitude
	            values.put("K_Lng", cData.getLongitude());
	
	            // Latitude
	            values.put("K_Lat", cData.getLatitude());
	
	            // Rid
	            values.put("KID", cData.getRid());
	
	            // name
	            values.put("K_Name", cData.getName());
	
	            // keywords
	            values.put("K_KeyWords", cData.getKeyWords());
	
	            // category
	            values.put("K_CategoryName", cData.getCategory());
	
	            // version
	            values.put("K_Versions", cData.getVersion());
	
	            // city code
	            values.put("K_CityCode", cData.getCityCode());
	
	            // bigPic
	            values.put("K_ColorPic", cData.getBigImageUrl());
	
	            // smallPic
	            values.put("K_ColorBerPic",cData.getSmallImageUrl());
	
	            // Recommandation
	            values.put("K_Recommend",cData.getRecommandation());
	
	            // Hot
	            values.put("K_Hot", cData.getHot());
	
	            // levelamount
	            values.put("K_LevelCount",cData.getLevelAmmount());
	
	            // need code
	            values.put("K_YesNoActNumber", cData.getNeedCode());
	
	            // ORDER
	            values.put("K_Sort", cData.getOrder());
	
	            // Invalide
	            values.put("K_delete", cData.getInvalide());
	
	            // Newest
	            values.put("K_Newest", cData.getNewest());
	
	            // Discount
	            values.put("K_Discount", cData.getDiscount());
	
	            // Guide
	            values.put("K_Intro", cData.getUseGuide());
	
	            // Storename
	            values.put("K_StoreName", cData.getStoreName());
	
	            // Storetel
	            values.put("K_StoreTel", cData.getStoreTel());
	
	            // StoreAddress
	            values.put("K_StoreAddress",
	                            cData.getStoreAddress());
	
	            // StoreIntro
	            values.put("K_StoreIntro", cData.getStoreIntro());
	
	            // CardActiveIntro
	            values.put("K_ActivityIntro",
	                            cData.getActivityIntro());
	
	            // CardActiveName
	            values.put("K_ActivityName",
	                            cData.getActivityName());
	
	            // Start Time
	            values.put("K_ST", cData.getStartTime());
	
	            // End Time
	            values.put("K_ET", cData.getEndTime());
	
	            // Active rule
	            values.put("K_CardActiveRule",
	                            cData.getCardActiveRule());
	
	            // level default
	            values.put("K_LevelDefault",
	                            cData.getLevelDefault());
	
	            // time span
	            values.put("K_TimeSpan", cData.getTimeSpan());
	
	            // cloud shop
	            values.put("SBK1",
	                            cData.getCloudShopURL());
	
	            // back string
	            values.put("SBK2", "");
	
	            // back string
	            values.put("SBK3", "");
	
	            // cloud shop
	            values.put("IBK1", cData.getCloudShop());
	
	            // back int
	            values.put("IBK2", 0);
	
	            // back int
	            values.put("IBK3", 0);
	
	            // The values are never empty, so the empty null-column hack is not used. A failed
	            // insert returns -1 instead of throwing, and that result is discarded.
	            insert(sd, "", values);
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	    }
	}
	
	/**
	 * Splits cards by whether readSingleCardFromDB finds their rid, then inserts the new ones and
	 * updates the existing ones, one batch each. The lock is held throughout, and the nested calls
	 * re-enter it. Each lookup opens its own connection, so n cards cost n opens plus up to two
	 * more. A rid that appears twice and is absent lands in inserts twice, because the split is
	 * made before any write.
	 */
	public void insertOrUpdate(List<CardRuleData> cards){
	    synchronized (dbHelp) {
	        List<CardRuleData> updates = new ArrayList<CardRuleData>();
	        List<CardRuleData> inserts = new ArrayList<CardRuleData>();
	        for(CardRuleData item:cards){
	            CardRuleData cardData = this.readSingleCardFromDB(item.getRid());
	            if(cardData==null){
	                inserts.add(item);//不存在才需要插入
	            }else{
	                updates.add(item);//存在就更新
	            }
	        }
	        // Inserts run before updates. No rid can be in both lists, because the table does not
	        // change during the split, so this order does not change the outcome.
	        if(inserts.size()>0){
	            addCard2DB(inserts);
	        }
	        if(updates.size()>0){
	            updateCardDB(updates);
	        }
	    }
	}
	
	/**
	 * Batch form of addCard2DB with the same column mapping, on one connection for all cards. An
	 * insert that fails returns -1 and the loop goes on. A SQLiteException, such as one from
	 * openDataBase, is printed and ends the call.
	 */
	public void addCard2DB(List<CardRuleData> cards) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            for(int i = 0;i<cards.size();i++){
	                CardRuleData cDatas = cards.get(i);
	                ContentValues values = new ContentValues();
	
	                // Longitude
	                values.put("K_Lng", cDatas.getLongitude());
	
	                // Latitude
	                values.put("K_Lat", cDatas.getLatitude());
	
	                // Rid
	                values.put("KID", cDatas.getRid());
	
	                // name
	                values.put("K_Name", cDatas.getName());
	
	                // keywords
	                values.put("K_KeyWords", cDatas.getKeyWords());
	
	                // category
	                values.put("K_CategoryName", cDatas.getCategory());
	
	                // version
	                values.put("K_Versions", cDatas.getVersion());
	
	                // city code
	                values.put("K_CityCode", cDatas.getCityCode());
	
	                // bigPic
	                values.put("K_ColorPic", cDatas.getBigImageUrl());
	
	                // smallPic
	                values.put("K_ColorBerPic",
	                                cDatas.getSmallImageUrl());
	
	                // Recommandation
	                values.put("K_Recommend",
	                                cDatas.getRecommandation());
	
	                // Hot
	                values.put("K_Hot", cDatas.getHot());
	
	                // levelamount
	                values.put("K_LevelCount",
	                                cDatas.getLevelAmmount());
	
	                // need code
	                values.put("K_YesNoActNumber", cDatas.getNeedCode());
	
	                // ORDER
	                values.put("K_Sort", cDatas.getOrder());
	
	                // Invalide
	                values.put("K_delete", cDatas.getInvalide());
	
	                // Newest
	                values.put("K_Newest", cDatas.getNewest());
	
	                // Discount
	                values.put("K_Discount", cDatas.getDiscount());
	
	                // Guide
	                values.put("K_Intro", cDatas.getUseGuide());
	
	                // Storename
	                values.put("K_StoreName", cDatas.getStoreName());
	
	                // Storetel
	                values.put("K_StoreTel", cDatas.getStoreTel());
	
	                // StoreAddress
	                values.put("K_StoreAddress",
	                                cDatas.getStoreAddress());
	
	                // StoreIntro
	                values.put("K_StoreIntro",
	                                cDatas.getStoreIntro());
	
	                // CardActiveIntro
	                values.put("K_ActivityIntro",
	                                cDatas.getActivityIntro());
	
	                // CardActiveName
	                values.put("K_ActivityName",
	                                cDatas.getActivityName());
	
	                // Start Time
	                values.put("K_ST",
	                                cDatas.getStartTime());
	
	                // End Time
	                values.put("K_ET", cDatas.getEndTime());
	
	                // Active rule
	                values.put("K_CardActiveRule",
	                                cDatas.getCardActiveRule());
	
	                // level default
	                values.put("K_LevelDefault",
	                                cDatas.getLevelDefault());
	
	                // time span
	                values.put("K_TimeSpan",
	                                cDatas.getTimeSpan());
	
	                // cloud shop
	                values.put("SBK1",
	                                cDatas.getCloudShopURL());
	
	                // back string
	                values.put("SBK2", "");
	
	                // back string
	                values.put("SBK3", "");
	
	                // cloud shop
	                values.put("IBK1",
	                                cDatas.getCloudShop());
	
	                // back int
	                values.put("IBK2", 0);
	
	                // back int
	                values.put("IBK3", 0);
	
	                insert(sd, "", values);
	            }
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	    }
	}
	
	/**
	 * Overwrites every column of the rows whose KID equals cData's rid and returns how many
	 * changed. It returns 0 when no row matches or when a SQLiteException is caught, and it never
	 * inserts. SBK2, SBK3, IBK2 and IBK3 are reset to empty text and 0 on each update.
	 */
	public int updateCardDB(CardRuleData cData) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        int effect = 0;
	        try {
	            sd = openDataBase();
	            ContentValues values = new ContentValues();
	
	            // Longitude
	            values.put("K_Lng", cData.getLongitude());
	
	            // Latitude
	            values.put("K_Lat", cData.getLatitude());
	
	            // Rid
	            values.put("KID", cData.getRid());
	
	            // name
	            values.put("K_Name", cData.getName());
	
	            // keywords
	            values.put("K_KeyWords", cData.getKeyWords());
	
	            // category
	            values.put("K_CategoryName", cData.getCategory());
	
	            // version
	            values.put("K_Versions", cData.getVersion());
	
	            // city code
	            values.put("K_CityCode", cData.getCityCode());
	
	            // bigPic
	            values.put("K_ColorPic", cData.getBigImageUrl());
	
	            // smallPic
	            values.put("K_ColorBerPic",
	                            cData.getSmallImageUrl());
	
	            // Recommandation
	            values.put("K_Recommend",
	                            cData.getRecommandation());
	
	            // Hot
	            values.put("K_Hot", cData.getHot());
	
	            // levelamount
	            values.put("K_LevelCount",
	                            cData.getLevelAmmount());
	
	            // need code
	            values.put("K_YesNoActNumber", cData.getNeedCode());
	
	            // ORDER
	            values.put("K_Sort", cData.getOrder());
	
	            // Invalide
	            values.put("K_delete", cData.getInvalide());
	
	            // Newest
	            values.put("K_Newest", cData.getNewest());
	
	            // Discount
	            values.put("K_Discount", cData.getDiscount());
	
	            // Guide
	            values.put("K_Intro", cData.getUseGuide());
	
	            // Storename
	            values.put("K_StoreName", cData.getStoreName());
	
	            // Storetel
	            values.put("K_StoreTel", cData.getStoreTel());
	
	            // StoreAddress
	            values.put("K_StoreAddress",
	                            cData.getStoreAddress());
	
	            // StoreIntro
	            values.put("K_StoreIntro", cData.getStoreIntro());
	
	            // CardActiveIntro
	            values.put("K_ActivityIntro",
	                            cData.getActivityIntro());
	
	            // CardActiveName
	            values.put("K_ActivityName",
	                            cData.getActivityName());
	
	            // Start Time
	            values.put("K_ST", cData.getStartTime());
	
	            // End Time
	            values.put("K_ET", cData.getEndTime());
	
	            // Active rule
	            values.put("K_CardActiveRule",
	                            cData.getCardActiveRule());
	
	            // level default
	            values.put("K_LevelDefault",
	                            cData.getLevelDefault());
	
	            // time span
	            values.put("K_TimeSpan", cData.getTimeSpan());
	
	            // cloud shop
	            values.put("SBK1",
	                            cData.getCloudShopURL());
	
	            // back string
	            values.put("SBK2", "");
	
	            // back string
	            values.put("SBK3", "");
	
	            // cloud shop
	            values.put("IBK1", cData.getCloudShop());
	
	            // back int
	            values.put("IBK2", 0);
	
	            // back int
	            values.put("IBK3", 0);
	
	            // The count covers every row with this KID, so a rid stored twice reports 2.
	            effect = update(sd, values, "KID=?",
	                            new String[] { String.valueOf(cData.getRid()) });
	            
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	        return effect;
	    }
	}
	
	/**
	 * Batch form of updateCardDB with the same columns on one connection. The per-row counts are
	 * dropped, so a card with no row is skipped without notice. A SQLiteException ends the loop,
	 * and rows updated before it stay changed.
	 */
	public void updateCardDB(List<CardRuleData> cards) {
	    synchronized (dbHelp) {
	        SQLiteDatabase sd = null;
	        try {
	            sd = openDataBase();
	            for(int i = 0;i<cards.size();i++){
	                CardRuleData cData = cards.get(i);
	                ContentValues values = new ContentValues();
	
	                // Rid
	                values.put("KID", cData.getRid());
	
	                // name
	                values.put("K_Name", cData.getName());
	
	                // keywords
	                values.put("K_KeyWords", cData.getKeyWords());
	
	                // category
	                values.put("K_CategoryName", cData.getCategory());
	
	                // version
	                values.put("K_Versions", cData.getVersion());
	
	                // city code
	                values.put("K_CityCode", cData.getCityCode());
	
	                // bigPic
	                values.put("K_ColorPic", cData.getBigImageUrl());
	
	                // smallPic
	                values.put("K_ColorBerPic",
	                                cData.getSmallImageUrl());
	
	                // Recommandation
	                values.put("K_Recommend",
	                                cData.getRecommandation());
	
	                // Hot
	                values.put("K_Hot", cData.getHot());
	
	                // levelamount
	                values.put("K_LevelCount",
	                                cData.getLevelAmmount());
	
	                // need code
	                values.put("K_YesNoActNumber", cData.getNeedCode());
	
	                // ORDER
	                values.put("K_Sort", cData.getOrder());
	
	                // Invalide
	                values.put("K_delete", cData.getInvalide());
	
	                // Newest
	                values.put("K_Newest", cData.getNewest());
	
	                // Discount
	                values.put("K_Discount", cData.getDiscount());
	
	                // Guide
	                values.put("K_Intro", cData.getUseGuide());
	
	                // Storename
	                values.put("K_StoreName", cData.getStoreName());
	
	                // Storetel
	                values.put("K_StoreTel", cData.getStoreTel());
	
	                // StoreAddress
	                values.put("K_StoreAddress",
	                                cData.getStoreAddress());
	
	                // StoreIntro
	                values.put("K_StoreIntro",
	                                cData.getStoreIntro());
	
	                // CardActiveIntro
	                values.put("K_ActivityIntro",
	                                cData.getActivityIntro());
	
	                // CardActiveName
	                values.put("K_ActivityName",
	                                cData.getActivityName());
	
	                // Start Time
	                values.put("K_ST",
	                                cData.getStartTime());
	
	                // End Time
	                values.put("K_ET", cData.getEndTime());
	
	                // Active rule
	                values.put("K_CardActiveRule",
	                                cData.getCardActiveRule());
	
	                // level default
	                values.put("K_LevelDefault",
	                                cData.getLevelDefault());
	
	                // time span
	                values.put("K_TimeSpan", cData.getTimeSpan());
	
	                // 纬度
	                values.put("K_Lat", cData.getLatitude());
	                // 经度
	                values.put("K_Lng",
	                                cData.getLongitude());
	
	                // cloud shop url
	                values.put("SBK1",
	                                cData.getCloudShopURL());
	
	                // back string
	                values.put("SBK2", "");
	
	                // back string
	                values.put("SBK3", "");
	
	                // cloud shop
	                values.put("IBK1",
	                                cData.getCloudShop());
	
	                // back int
	                values.put("IBK2", 0);
	
	                // back int
	                values.put("IBK3", 0);
	
	                update(sd, values, "KID=?",
	                                new String[] { String.valueOf(cData.getRid()) });
	
	            }
	
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (sd != null)
	                sd.close();
	        }
	    }
	}
	
	/**
	 * Creates card_rule with the columns the card methods read and write. _id is the INTEGER
	 * PRIMARY KEY and SQLite assigns it, since no insert here sets it. KID has no uniqueness
	 * constraint. Any exception, such as the table already existing, is printed and dropped, so
	 * call tabIsExist first if the table may already exist.
	 */
	public void createTab(){
	    synchronized (dbHelp) {
	        SQLiteDatabase db = openDataBase();
	        try {
	            // NVARCHAR contains CHAR, so SQLite gives those columns TEXT affinity; the INTEGER
	            // columns get INTEGER affinity.
	            String sql = "CREATE TABLE card_rule (_id INTEGER PRIMARY KEY, KID INTEGER, K_Name NVARCHAR, K_KeyWords NVARCHAR, K_CategoryName NVARCHAR, K_Versions NVARCHAR, K_CityCode NVARCHAR, K_ColorPic NVARCHAR, K_ColorBerPic NVARCHAR, K_Recommend INTEGER, K_Hot INTEGER, K_Newest INTEGER, K_Discount NVARCHAR, K_Intro NVARCHAR, K_ST NVARCHAR, K_ET NVARCHAR, K_StoreName NVARCHAR, K_StoreAddress NVARCHAR, K_Lng NVARCHAR, K_Lat NVARCHAR, K_StoreTel NVARCHAR, K_StoreIntro NVARCHAR, K_ActivityName NVARCHAR, K_ActivityIntro NVARCHAR, K_LevelCount INTEGER, K_YesNoActNumber INTEGER, K_Sort INTEGER, K_delete INTEGER, K_CardActiveRule NVARCHAR, K_LevelDefault INTEGER, K_TimeSpan INTEGER, SBK1 NVARCHAR, SBK2 NVARCHAR, SBK3 NVARCHAR, IBK1 INTEGER, IBK2 INTEGER, IBK3 INTEGER);";
	            db.execSQL(sql);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (db != null)
	                db.close();
	        }
	    }
	}
	
	/**
	 * Returns true when sqlite_master lists a table with exactly this name. A null name gives
	 * false without opening the database. The name is trimmed and its single quotes doubled before
	 * it goes into the SQL, so " card_rule " matches card_rule. A SQLiteException, such as one
	 * from a missing file, also yields false.
	 */
	public boolean tabIsExist(String tabName){
	    synchronized (dbHelp) {
	        boolean result = false;
	        if(tabName == null){
	            return false;
	        }
	        SQLiteDatabase db = null;
	        Cursor cursor = null;
	        try {
	            db = openDataBase();
	            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"+tabName.trim().replace("'", "''")+"' ";
	            cursor = db.rawQuery(sql, null);
	            if(cursor.moveToNext()){
	                int count = cursor.getInt(0);
	                if(count>0){
	                    result = true;
	                }
	            }
	            
	        } catch (SQLiteException e) {
	            e.printStackTrace();
	        } finally {
	            if (cursor != null)
	                cursor.close();
	            if (db != null)
	                db.close();
	        }
	        return result;
	    }
	}
	
	/**
	 * Inserts one cityList row with name, content version, province and hot flag; C_id is not set
	 * here. Nothing is caught: a failed open throws, while a failed insert returns -1 and the
	 * result is ignored. No check for an existing name is made here; insertOrUpdateCites does
	 * that.
	 */
	public void insert(CityData city){
	    synchronized (dbHelp) {
	        SQLiteDatabase db = openDataBase();
	        ContentValues value = new ContentValues();
	        value.put("C_name", city.getName());
	        value.put("C_contentVersion", city.getContentVersion());
	        value.put("C_province", city.getProvince());
	        value.put("C_isHot", city.getIsHot());
	        db.insert("cityList", null, value);
	        if(db!=null){
	            db.close();
	        }
	    }
	}
	
	/**
	 * Each city is inserted with its own connection and lock, so a failure partway leaves the
	 * earlier cities stored.
	 */
	public void insert(List<CityData> datas){
	    for(CityData item:datas){
	        insert(item);
	    }
	}
	
	/**
	 * Deletes every cityList row with this name, doubling single quotes for the SQL literal. A
	 * null name becomes the word null, so it matches only a city stored under that word.
	 */
	public void deleteCity(CityData city){
	    synchronized (dbHelp) {
	        SQLiteDatabase db = openDataBase();
	        String sql = String.format("delete from cityList where C_name = '%s' ",
	                        String.valueOf(city.getName()).replace("'", "''"));
	        db.execSQL(sql);
	        if (db != null) {
	            db.close();
	        }
	    }
	}
	
	/**
	 * Updates the version, hot flag and province of every row with the city's name. Version and
	 * hot flag go in as bare numbers. Province and name are quoted with single quotes doubled, so
	 * a name a'b is written as 'a''b'. A name with no row changes nothing.
	 */
	public void updateCity(CityData city){
	    synchronized (dbHelp) {
	        SQLiteDatabase db = openDataBase();
	        String sql = String
	                        .format("update cityList set C_contentVersion = %s,C_isHot = %s , C_province = '%s' where C_name = '%s'",
	                                        city.getContentVersion(), city.getIsHot(),
	                                        String.valueOf(city.getProvince()).replace("'", "''"),
	                                        String.valueOf(city.getName()).replace("'", "''"));
	        db.execSQL(sql);
	        if (db != null) {
	            db.close();
	        }
	    }
	}
	
	/**
	 * Opens one connection per city, as insert(List) does.
	 */
	public void updateCity(List<CityData> datas){
	    for(CityData item:datas){
	        updateCity(item);
	    }
	}
	
	/**
	 * 1=1 makes the WHERE clause match every row. The result is null if the query fails.
	 */
	public List<CityData> getAllcities(){
	    return getCitesByCondition("1=1");
	}
	
	/**
	 * Names come back in the query's row order.
	 */
	public List<String> getAllCityNames(){
	    List<CityData> cites = getCitesByCondition("1=1");
	    List<String> names = new ArrayList<String>();
	    for(CityData item:cites){
	        names.add(item.getName());
	    }
	    return names;
	}
	
	/**
	 * Finds the first row with this exact name, with quotes doubled. Returns null when none
	 * matches, or when the query failed and getCitesByCondition returned null.
	 */
	public CityData getCityByName(String name){
	    List<CityData> cites = getCitesByCondition("C_name = '"+String.valueOf(name).replace("'", "''")+"'");
	    return cites != null && cites.size()>0?cites.get(0):null;
	}
	
	/**
	 * Splits cities by whether getCityByName finds their name, then inserts the new ones and
	 * updates the known ones. Each lookup is its own query and lock, and no lock spans the whole
	 * run. A name repeated in datas and absent from the table is inserted twice, because the split
	 * comes before the writes.
	 */
	public void insertOrUpdateCites(List<CityData> datas){
	    List<CityData> insertDatas = new ArrayList<CityData>();
	    List<CityData> updateDatas = new ArrayList<CityData>();
	    for(CityData item:datas){
	        if(getCityByName(item.getName())==null){
	            insertDatas.add(item);
	        }else{
	            updateDatas.add(item);
	        }
	    }
	    if(insertDatas.size()>0){
	        insert(insertDatas);
	    }
	    if(updateDatas.size()>0){
	        updateCity(updateDatas);
	    }
	}
	
	/**
	 * Runs select * from cityList with condition placed as the WHERE clause, so callers must quote
	 * and escape any text in it themselves, as getCityByName does. Returns an empty list when
	 * nothing matches. Any exception, such as a malformed condition or a missing table, returns
	 * null; the return inside catch still runs finally, which closes the cursor and the
	 * connection. The open itself is outside the try, so a failed open throws instead.
	 */
	public List<CityData> getCitesByCondition(String condition){
	    synchronized (dbHelp) {
	        SQLiteDatabase db = openDataBase();
	        Cursor cursor = null;
	        List<CityData> cites = new ArrayList<CityData>();
	        try {
	            String sql = String.format("select * from cityList  where %s  ",
	                            condition);
	
	            cursor = db.rawQuery(sql, null);
	            while (cursor.moveToNext()) {
	                CityData city = new CityData();
	                // Columns are looked up by name, so the column order of cityList does not
	                // matter.
	                city.setId(cursor.getInt(cursor.getColumnIndex("C_id")));
	                city.setName(cursor.getString(cursor.getColumnIndex("C_name")));
	                city.setProvince(cursor.getString(cursor.getColumnIndex("C_province")));
	                city.setIsHot(cursor.getInt(cursor.getColumnIndex("C_isHot")));
	                city.setContentVersion(cursor.getInt(cursor.getColumnIndex("C_contentVersion")));
	
	                cites.add(city);
	            }
	        } catch (Exception e) {
	            return null;
	        } finally {
	            if (cursor != null)
	                cursor.close();
	            if (db != null)
	                db.close();
	        }
	        return cites;
	    }
	}
}
