/*
 * Keeps physical cards as rows of practicalCards in phy.db, with each card's front and back images
 * saved as PNG files under BusinessStatic.PHY_IMAGE_PATH, named by the card's image names. Write
 * operations first save or delete image files, then change the row. Reads all go through
 * getCardsByCondition. Each database operation opens a readable database and ends with the
 * overridden close. Deletes and updates match rows by pCardID, while getPhyCardById looks cards up
 * by the autoincrement id.
 */
package com.cybetia.card.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.cybetia.card.vo.PhysicalCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Physical card database help
 */
public class PhyCardDBHelp extends SQLiteOpenHelper{
	private SQLiteDatabase mDatabase;
	
	/**
	 * Unlike MsgDBHelp, the constructor does not open the database; the first operation does.
	 */
	public PhyCardDBHelp(Context context){
		super(context,"phy.db", null, Constant.DB_PHY_STRUCT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("Create  TABLE practicalCards("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "userID INTEGER,"
				+ "pCardID INTEGER,"
				+ "pCardName VARCHAR,"
				+ "pCardNum VARCHAR,"
				+ "eCardNum VARCHAR,"
				+ "cardRuleID INTEGER,"
				+ "frontImageName "
				+ "VARCHAR,backImageName VARCHAR,"
				+ "remarks VARCHAR"
				+ ");");		
	}

	/**
	 * Empty, so raising DB_PHY_STRUCT_VERSION changes nothing in the existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * A null bitmap writes nothing. An existing file with that name is overwritten. A
	 * FileNotFoundException, for example when the directory is absent, is printed and the image is
	 * skipped.
	 */
	public void insertPicture(String imageName,Bitmap image){
		if(image !=null){
			FileOutputStream fos = null;;
			try {
				fos = new FileOutputStream(BusinessStatic.PHY_IMAGE_PATH+"/"+imageName);

				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				// Flush and close run in finally so the stream is released even when compress
				// throws.
				if(fos != null){
					try{
						fos.flush();
						fos.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Both image files are written before the row is inserted. The row id is assigned by
	 * autoincrement, so data.getId() is not stored.
	 */
	public void insert(PhysicalCard data){
		insertPicture(data.getFrontImageName(), data.getFrontImage());
		insertPicture(data.getBackImageName(), data.getBackImage());
		mDatabase = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(DataVolumn.PHY_USERID, data.getUserId());
		values.put(DataVolumn.PHY_PCARDID, data.getpCardId());
		values.put(DataVolumn.PHY_PCARDNUM, data.getpCardNum());
		values.put(DataVolumn.PHY_PCARDNAME, data.getpCardName());
		values.put(DataVolumn.PHY_ECARDNUM, data.geteCardNum());
		values.put(DataVolumn.PHY_CARDRULEID, data.getCardRuleId());
		values.put(DataVolumn.PHY_FRONTIMAGENAME, data.getFrontImageName());
		values.put(DataVolumn.PHY_BACKIMAGENAME, data.getBackImageName());
		values.put(DataVolumn.PHY_REMARKS, data.getRemarks());
		mDatabase.insert("practicalCards", null, values);
		close();
	}

	/**
	 * Deletes each image file only if it exists, then removes every row carrying that pCardID.
	 */
	public void deleteCard(PhysicalCard data){
		String imageName =BusinessStatic.PHY_IMAGE_PATH+"/"+data.getFrontImageName();
		File image =new File(imageName);
		if(image.exists()){
			image.delete();
		}
		imageName =BusinessStatic.PHY_IMAGE_PATH+"/"+data.getBackImageName();
		image =new File(imageName);
		if(image.exists()){
			image.delete();
		}
		mDatabase = getReadableDatabase();
		String sql = String.format("delete from %s where %s = %s ","practicalCards",DataVolumn.PHY_PCARDID,data.getpCardId());
		mDatabase.execSQL(sql);
		close();
	}

	public void bindToUpdateCard(PhysicalCard data){
		mDatabase = getReadableDatabase();
		// cardRuleID and pCardID are formatted into the text while eCardNum is bound. For rule 3
		// and pCardId 12 the SQL becomes "update practicalCards set cardRuleID =3 ,eCardNum = ?
		// where pCardID = 12".
		String sql =String.format("update %s set %s =%s ,%s = ?  where %s = %s","practicalCards",DataVolumn.PHY_CARDRULEID,
				 data.getCardRuleId(),DataVolumn.PHY_ECARDNUM,DataVolumn.PHY_PCARDID, data.getpCardId());
		mDatabase.execSQL(sql, new Object[]{data.geteCardNum()});
		close();
	}
	
	public void changePicture(String preImageName,String curImageName,Bitmap image){
		// Files change only when the names differ: the old file is deleted and, if a bitmap is
		// given, the new one is written. The same name with a new bitmap leaves the file
		// untouched. preImageName must be non-null.
		if(!preImageName.equals(curImageName)){
			String imageName =BusinessStatic.PHY_IMAGE_PATH+"/"+preImageName;
			File nImage =new File(imageName);
			if(nImage.exists()){
				nImage.delete();
			}
			if(image !=null){
				FileOutputStream fos = null;;
				try {
					fos = new FileOutputStream(BusinessStatic.PHY_IMAGE_PATH+"/"+curImageName);

					image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally{
					if(fos != null){
						try{
							fos.flush();
							fos.close();
						}catch(IOException ioe){
							ioe.printStackTrace();
						}
					}
				}
			}

		}
	}
	
	/**
	 * Finds the stored card by pCardID to learn its old image names, replaces the files, then
	 * updates only the two name columns. getPhyCardBypid throws when no row has that pCardID.
	 */
	public void updatePhysicalCardByLocal(PhysicalCard data){
		PhysicalCard preCard =getPhyCardBypid(data.getpCardId());
		changePicture(preCard.getFrontImageName(), data.getFrontImageName(), data.getFrontImage());
		changePicture(preCard.getBackImageName(), data.getBackImageName(), data.getBackImage());
		mDatabase = getReadableDatabase();
		String sql = String.format("update %s set %s = ?, %s = ? where %s = %s",
					 "practicalCards",DataVolumn.PHY_FRONTIMAGENAME,DataVolumn.PHY_BACKIMAGENAME,
					 DataVolumn.PHY_PCARDID,data.getpCardId());
		mDatabase.execSQL(sql, new Object[]{data.getFrontImageName(), data.getBackImageName()});	
		close();
	}
	
	/**
	 * The previous card is looked up by row id, but the update matches on pCardID. A card with
	 * data.getId() must exist, since getPhyCardById returns null otherwise. cardRuleID and
	 * eCardNum are not changed here.
	 */
	public void updateCard(PhysicalCard data){
		PhysicalCard preCard =getPhyCardById(data.getId());
		changePicture(preCard.getFrontImageName(), data.getFrontImageName(), data.getFrontImage());
		changePicture(preCard.getBackImageName(), data.getBackImageName(), data.getBackImage());

		mDatabase = getReadableDatabase();
		String sql = String.format("update %s set %s = ? ,%s = ? ,%s = ? ,%s = ?, %s = ? where %s = %s",
				"practicalCards",DataVolumn.PHY_PCARDNAME,DataVolumn.PHY_PCARDNUM,
				DataVolumn.PHY_REMARKS,
				DataVolumn.PHY_FRONTIMAGENAME,DataVolumn.PHY_BACKIMAGENAME,
				DataVolumn.PHY_PCARDID, data.getpCardId());
		mDatabase.execSQL(sql, new Object[]{data.getpCardName(), data.getpCardNum(), data.getRemarks(),
				data.getFrontImageName(), data.getBackImageName()});
		close();
	}

	public List<PhysicalCard> getAllPhyCards(int currentUserId){
		String condition = String.format(" %s = %s ",DataVolumn.PHY_USERID,currentUserId);
		return getCardsByCondition(condition);
	}

	public PhysicalCard getPhyCardById(int id){
		// Runs the same query twice, once to check the size and once to take the first row, and
		// returns null when nothing matches.
		return getCardsByCondition(String.format(" %s = %s ",DataVolumn.PHY_ID,id)).size() > 0 ? getCardsByCondition(String.format(" %s = %s ",DataVolumn.PHY_ID,id)).get(0)
				:null;
	}
	
	public List<PhysicalCard> getPhyCardByCardRuleId(int card_rule_Id){
		String condition =String.format(" %s = %s ", DataVolumn.PHY_CARDRULEID, card_rule_Id);
		return getCardsByCondition(condition);
	}

	public PhysicalCard getPhyCardBypid(int pCardId){
		// get(0) throws IndexOutOfBoundsException when no row has that pCardID.
		return getCardsByCondition(String.format(" %s = %s ",DataVolumn.PHY_PCARDID,pCardId)).get(0);
	}

	/**
	 * condition is raw WHERE text, and no ORDER BY is given, so row order is whatever SQLite
	 * returns. Any exception returns null, while no match returns an empty list.
	 */
	public List<PhysicalCard> getCardsByCondition(String condition){
		mDatabase = getReadableDatabase();
		List<PhysicalCard> phyDatas = new ArrayList<PhysicalCard>();
		String sql = String.format("select * from %s  where %s  ","practicalCards",condition);
		try{
			Cursor cursor = mDatabase.rawQuery(sql, null);
			while(cursor.moveToNext()){
				PhysicalCard pData =new PhysicalCard();
				pData.setId(cursor.getInt(cursor.getColumnIndex(DataVolumn.PHY_ID)));
				pData.setUserId(cursor.getInt(cursor.getColumnIndex(DataVolumn.PHY_USERID)));
				pData.setpCardId(cursor.getInt(cursor.getColumnIndex(DataVolumn.PHY_PCARDID)));
				pData.setpCardName(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_PCARDNAME)));
				pData.setpCardNum(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_PCARDNUM)));
				pData.seteCardNum(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_ECARDNUM)));
				pData.setCardRuleId(cursor.getInt(cursor.getColumnIndex(DataVolumn.PHY_CARDRULEID)));
				pData.setFrontImageName(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_FRONTIMAGENAME)));
				pData.setBackImageName(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_BACKIMAGENAME)));
				pData.setRemarks(cursor.getString(cursor.getColumnIndex(DataVolumn.PHY_REMARKS)));
				phyDatas.add(pData);
			}
			cursor.close();
		}catch (Exception e){
			return null;
		}finally{
			close();
		}
		return phyDatas;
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
