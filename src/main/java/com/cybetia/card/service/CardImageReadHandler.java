/*
 * Reads card images from the local image folder on one shared background HandlerThread and passes
 * them to a CardImageListener with rounded corners, in color or in gray. readImageFromLocal
 * creates the thread and handler on first use, queues each card whose needed bitmap is still
 * missing, and posts a message. handleMessage then empties the queue on the read thread. The queue
 * is shared by both threads, and one listener, the last one set, serves every queued card.
 */
package com.cybetia.card.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.CardRuleData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 在后台线程中读取本地卡片图片
 * 
 */
public class CardImageReadHandler extends Handler{
	private CardImageListener cardImageListener;
	/**
	 * Created once by readImageFromLocal and reused afterwards; cleanReadArray does nothing before
	 * that.
	 */
	private static CardImageReadHandler READ_HANDLER;
	private static HandlerThread IMAGE_READ_THREAD;
	// Filled on the main thread and drained on the read thread, so every call is synchronized.
	private List<CardRuleData> READ_ARRAY = Collections.synchronizedList(new ArrayList<CardRuleData>());
	
	//构造方法
	private CardImageReadHandler(Looper looper) {
		super(looper);
	}

	//设置读取图片的监听器
	public void setCardImageListener(CardImageListener cardImageListener) {
		this.cardImageListener = cardImageListener;
	}

	//清空正在读取图片队列中的对象
	public static void cleanReadArray(){
		if(READ_HANDLER!=null){
			// Only cards still waiting are dropped; a card already taken by the read thread is
			// still finished and reported.
			READ_HANDLER.READ_ARRAY.clear();
		}
	}
	
	/**
	 * 本地读取图片handler，入口方法
	 * @param cards 需要操作的卡对象
	 * @param cardImageListener 图片读取回调
	 * @param imageType 图片尺寸（1小、2大）
	 */
	public static void readImageFromLocal(List<CardRuleData> cards,CardImageListener cardImageListener, int imageType) {

		if(IMAGE_READ_THREAD==null){
			IMAGE_READ_THREAD = new HandlerThread("image_read_service");
			IMAGE_READ_THREAD.start();
		}
		if(READ_HANDLER==null){
			READ_HANDLER =new CardImageReadHandler(IMAGE_READ_THREAD.getLooper());
		}
		
		if(imageType==CardImageListener.IMAGE_TYPE_SMALL){
			for(int i=0;i<cards.size();i++){
				// && binds tighter than ||, so a card is queued when it needs color and lacks the
				// small color bitmap, or needs gray and lacks the small gray bitmap.
				if(((cards.get(i).getSmallColorImage())==null)
						&&cards.get(i).isNeedColor()
						||(cards.get(i).getSmallGrayImage() == null)
						&&!cards.get(i).isNeedColor()){
					// The size is stored on the card because the read loop takes it from each
					// card, not from the message.
					cards.get(i).setImageType(imageType);
					READ_HANDLER.READ_ARRAY.add(cards.get(i));
				}
			}
		}

		if(imageType==CardImageListener.IMAGE_TYPE_BIG){
			for(int i=0;i<cards.size();i++){
				if((cards.get(i).getBigColorImage()==null)
						&&cards.get(i).isNeedColor()
						||(cards.get(i).getBigGrayImage() == null)
						&&!cards.get(i).isNeedColor()){
					cards.get(i).setImageType(imageType);
					READ_HANDLER.READ_ARRAY.add(cards.get(i));
				}
			}
		}
		if(READ_HANDLER.READ_ARRAY.size()>0){
			READ_HANDLER.setCardImageListener(cardImageListener);
			// Removing first keeps at most one pending message per size; whichever message runs
			// empties the whole queue, whatever its type.
			READ_HANDLER.removeMessages(imageType);
			READ_HANDLER.sendEmptyMessage(imageType);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		readLocalImage();
	}

	private void readLocalImage() {
		while (READ_ARRAY.size() != 0) {
			CardRuleData singleCard;
			// The list is cleared and refilled from the main thread, so the check and the take are
			// one step. The card leaves the list as it is taken, so the same card queued again
			// while it is read stays queued.
			synchronized (READ_ARRAY) {
				if (READ_ARRAY.isEmpty()) {
					break;
				}
				singleCard = READ_ARRAY.remove(0);
			}
			int imageType = singleCard.getImageType();
			String imageName = null;
			try {
				if(imageType == CardImageListener.IMAGE_TYPE_SMALL){
					imageName =singleCard.getSmallImageUrl().substring(singleCard.getSmallImageUrl().lastIndexOf("/")+1);
				}else{
					imageName =singleCard.getBigImageUrl().substring(singleCard.getBigImageUrl().lastIndexOf("/")+1);
				}
				File imgFile= new File(BusinessStatic.IMAGE_PATH+"/"+imageName);
				// A card with no file, or with no listener set, is dropped without any callback.
				if(cardImageListener!=null && imgFile.exists()){
					Bitmap colorImage =BitmapFactory.decodeFile( BusinessStatic.IMAGE_PATH+"/"+imageName);
					if (colorImage != null) {
						Bitmap colorCornnerImage = null;
						// The corner radius is 12 for small images and 24 for big ones.
						float roundPx = 12;
						if (imageType == CardImageListener.IMAGE_TYPE_BIG) {
							roundPx = 24;
						}
						colorCornnerImage = CommonUtil.convert2Cornner(colorImage, roundPx);
						System.out.println("read once @@@@@@@@@@@@@@@@ = "+imageName);						
						// The gray image is made from the rounded color copy, and each callback
						// fills only one of its two bitmap arguments.
						if(singleCard.isNeedColor()){
							cardImageListener.onSingleImageFinish(singleCard.getRid(), imageType, colorCornnerImage, null);
						}else{
							Bitmap grayImg =CommonUtil
									.convert2GrayImage(colorCornnerImage);
							cardImageListener.onSingleImageFinish(singleCard.getRid(), imageType, null, grayImg);
						}
					}else{
						System.out.println("read  error file#########"+imageName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}catch (OutOfMemoryError e) {
				System.out.println("error image = "+imageName);
			}
		}
	}
}
