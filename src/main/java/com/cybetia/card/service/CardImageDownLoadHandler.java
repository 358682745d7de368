/*
 * Downloads card, coupon and activity images over HTTP into a file cache under
 * BusinessStatic.IMAGE_PATH, hands each decoded Bitmap to a CardImageListener, and asks the server
 * which cards have a newer version. The static send methods run on the caller's thread: they
 * lazily start one HandlerThread and its handler, stamp each item still lacking a bitmap with an
 * image type, add it to the shared queue DOWN_LOAD_ARRAY and post a message whose what is that
 * type. On the download thread handleMessage drains the queue in order and dispatches each item by
 * its class to one of three download methods. Each of these reuses a cached file when present, or
 * streams the body to disk, decodes it and calls the listener. The static delete methods each
 * start a short-lived thread that removes cached files by directory or by file name.
 */
package com.cybetia.card.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.listener.ImageWrap;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.MyJSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Handler bound to one background HandlerThread; every download and version check runs there one
 * at a time. The single instance lives in DOWN_LOAD_HANDLER and is created by the first
 * send... call.
 */
public class CardImageDownLoadHandler extends Handler {
	/**
	 * These codes serve both as Message.what and as the type stored on each item by setImageType.
	 */
	private static final int DOWNLOAD_IMAGE = 1;
	private static final int DOWNLOAD_COUPON_IMAGE = 2;
	private static final int CHECK_UPDATE = 3;
	private static final int DOWNLOAD_COUPON_LIST_BIG_IMAGE = 5;
	private static final int DOWNLOAD_COUPON_LIST_SMALL_IMAGE = 4;
	private static final int DOWNLOAD_OWNCOUPON_BIG_IMAGE = 8;
	private static final int DOWNLOAD_OWNCOUPON_SMALL_IMAGE = 7;

	private static final int DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE = 9;
	private static final int DOWNLOAD_ACTIVEINFO_BIG_IMAGE = 10;
	private static final int DOWNLOAD_CLOUDSHOP_IMAGE = 11;

	// Filled on the main thread and drained on the download thread, so every call is synchronized.
	private List<ImageWrap> DOWN_LOAD_ARRAY = Collections.synchronizedList(new ArrayList<ImageWrap>());
	/**
	 * Created on the first request that needs it and reused afterwards; its Looper backs
	 * DOWN_LOAD_HANDLER, so all handler work runs on this one thread.
	 */
	private static HandlerThread IMAGE_DOWNLOAD_THREAD;
	/**
	 * Replaced by every send call, so results for items queued earlier go to whichever listener
	 * was set last.
	 */
	private CardImageListener cardImageListener;
	private ImageLoadHttpService service;
	private static CardImageDownLoadHandler DOWN_LOAD_HANDLER;

	private CardImageDownLoadHandler(Looper looper) {
		super(looper);
		service = new ImageLoadHttpService();
	}

	public void setCardImageListener(CardImageListener cardImageListener) {
		this.cardImageListener = cardImageListener;
	}

	/**
	 * Builds the check only from cards not yet marked: cards with rid 3 version 2 and rid 7
	 * version 5 give formatStr "3,2|7,5" and rids "3,7". Each included card is marked at once, so
	 * a repeated call with the same list sends nothing. An empty list returns before any handler
	 * is created.
	 */
	public static void sendCardVersionCheck(List<CardRuleData> cards, CardImageListener cardImageListener) {
		if (cards.size() == 0) {
			return;
		} else {
			String formatStr = "";
			String rids = "";
			for (int i = 0; i < cards.size(); i++) {
				CardRuleData card = cards.get(i);
				if (!card.isCheckUpdate()) {
					formatStr += card.getRid() + "," + card.getVersion() + "|";
					rids += card.getRid() + ",";
					card.setCheckUpdate(true);
				}
			}
			if (!"".equals(formatStr)) {
				// Drops the trailing "|" and ","; a non-empty formatStr means at least one card
				// was added, so rids is non-empty too.
				formatStr = formatStr.substring(0, formatStr.length() - 1);
				rids = rids.substring(0, rids.length() - 1);
				// The cards above are marked as checked, so a check sent before any download
				// request creates the handler as the download requests do.
				if (IMAGE_DOWNLOAD_THREAD == null) {
					IMAGE_DOWNLOAD_THREAD = new HandlerThread("image_download_service");
					IMAGE_DOWNLOAD_THREAD.start();
				}
				if (DOWN_LOAD_HANDLER == null) {
					DOWN_LOAD_HANDLER = new CardImageDownLoadHandler(IMAGE_DOWNLOAD_THREAD.getLooper());
				}
				Message msg = DOWN_LOAD_HANDLER.obtainMessage();
				// handleMessage reads this array positionally, rids as param[0] and formatStr as
				// param[1], so the order must stay.
				msg.obj = new String[] { rids, formatStr };
				msg.what = CHECK_UPDATE;
				// Set before sendMessage so the handler thread sees this listener when it reports
				// the result.
				DOWN_LOAD_HANDLER.setCardImageListener(cardImageListener);
				DOWN_LOAD_HANDLER.sendMessage(msg);
			}
		}
	}

	/**
	 * Drops only pending items; an item already being downloaded finishes, and its later remove in
	 * downLoadImage finds nothing. Messages still in flight then find an empty queue and do
	 * nothing.
	 */
	public static void cleanDownloadArray() {
		if (DOWN_LOAD_HANDLER != null) {
			DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.clear();
		}
	}

	/**
	 * Small types queue coupons with no small bitmap and a non-empty small URL; big types do the
	 * same for the big image. Any other imageType queues nothing, so downLoadCouponImage only ever
	 * sees the four coupon codes.
	 */
	public static void sendCouponImageDownLoadRequest(List<CouponData> cards, CardImageListener cardImageListener,
			int imageType) {
		if (IMAGE_DOWNLOAD_THREAD == null) {
			IMAGE_DOWNLOAD_THREAD = new HandlerThread("image_download_service");
			IMAGE_DOWNLOAD_THREAD.start();
		}
		if (DOWN_LOAD_HANDLER == null) {
			DOWN_LOAD_HANDLER = new CardImageDownLoadHandler(IMAGE_DOWNLOAD_THREAD.getLooper());
		}
		if (imageType == DOWNLOAD_COUPON_LIST_SMALL_IMAGE || imageType == DOWNLOAD_OWNCOUPON_SMALL_IMAGE) {
			for (int i = 0; i < cards.size(); i++) {
				if (cards.get(i).getSmallColorImage() == null && !cards.get(i).getSmallImageUrl().equals("")) {
					cards.get(i).setImageType(imageType);
					DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
				}
			}
		} else {
			if (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE || imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE) {
				for (int i = 0; i < cards.size(); i++) {
					if (cards.get(i).getBigColorImage() == null && !cards.get(i).getBigImageUrl().equals("")) {
						cards.get(i).setImageType(imageType);
						DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
					}
				}
			}
		}
		// Tests the whole queue, not just items added here, so items left from earlier calls also
		// trigger a message.
		if (DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.size() > 0) {
			DOWN_LOAD_HANDLER.setCardImageListener(cardImageListener);
			// Keeps at most one pending message of this type; any download message drains the
			// whole queue, so an extra one would only find it empty.
			DOWN_LOAD_HANDLER.removeMessages(imageType);
			DOWN_LOAD_HANDLER.sendEmptyMessage(imageType);
		}

	}

	/**
	 * Activity items are queued on a null bitmap alone, without the URL check the coupon path
	 * makes. Small and cloud-shop types test the small image, the big type tests the big image.
	 */
	public static void sendActiveInfoImageDownLoadRequest(List<ActiveInfoData> cards,
			CardImageListener cardImageListener, int imageType) {
		if (IMAGE_DOWNLOAD_THREAD == null) {
			IMAGE_DOWNLOAD_THREAD = new HandlerThread("image_download_service");
			IMAGE_DOWNLOAD_THREAD.start();
		}
		if (DOWN_LOAD_HANDLER == null) {
			DOWN_LOAD_HANDLER = new CardImageDownLoadHandler(IMAGE_DOWNLOAD_THREAD.getLooper());
		}
		if (imageType == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE || imageType == DOWNLOAD_CLOUDSHOP_IMAGE) {
			for (int i = 0; i < cards.size(); i++) {
				if (cards.get(i).getSmallImage() == null) {
					cards.get(i).setImageType(imageType);
					DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
				}
			}
		}
		if (imageType == DOWNLOAD_ACTIVEINFO_BIG_IMAGE) {
			for (int i = 0; i < cards.size(); i++) {
				if (cards.get(i).getBigImage() == null) {
					cards.get(i).setImageType(imageType);
					DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
				}
			}
		}
		if (DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.size() > 0) {
			DOWN_LOAD_HANDLER.setCardImageListener(cardImageListener);
			DOWN_LOAD_HANDLER.removeMessages(imageType);
			DOWN_LOAD_HANDLER.sendEmptyMessage(imageType);
		}

	}

	/**
	 * A card needs the color variant or the gray one depending on isNeedColor, and is queued when
	 * that variant is missing. DOWNLOAD_IMAGE checks the small pair, DOWNLOAD_COUPON_IMAGE the big
	 * pair.
	 */
	public static void sendImageDownLoadRequest(List<CardRuleData> cards, CardImageListener cardImageListener,
			int imageType) {
		if (IMAGE_DOWNLOAD_THREAD == null) {
			IMAGE_DOWNLOAD_THREAD = new HandlerThread("image_download_service");
			IMAGE_DOWNLOAD_THREAD.start();
		}
		if (DOWN_LOAD_HANDLER == null) {
			DOWN_LOAD_HANDLER = new CardImageDownLoadHandler(IMAGE_DOWNLOAD_THREAD.getLooper());
		}
		if (imageType == DOWNLOAD_IMAGE) {
			for (int i = 0; i < cards.size(); i++) {
				if ((cards.get(i).getSmallColorImage() == null && cards.get(i).isNeedColor())
						|| (cards.get(i).getSmallGrayImage() == null && !cards.get(i).isNeedColor())) {
					cards.get(i).setImageType(imageType);
					DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
				}
			}
		}
		if (imageType == DOWNLOAD_COUPON_IMAGE) {
			for (int i = 0; i < cards.size(); i++) {
				if ((cards.get(i).getBigColorImage() == null && cards.get(i).isNeedColor())
						|| (cards.get(i).getBigGrayImage() == null && !cards.get(i).isNeedColor())) {
					cards.get(i).setImageType(imageType);
					DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.add(cards.get(i));
				}
			}
		}
		if (DOWN_LOAD_HANDLER.DOWN_LOAD_ARRAY.size() > 0) {
			DOWN_LOAD_HANDLER.setCardImageListener(cardImageListener);
			DOWN_LOAD_HANDLER.removeMessages(imageType);
			DOWN_LOAD_HANDLER.sendEmptyMessage(imageType);
		}

	}

	@Override
	public void handleMessage(Message msg) {
		// All download codes share one path because the real type is stored on each queued item,
		// not in the message. Unknown codes are ignored.
		if (msg.what == DOWNLOAD_IMAGE || msg.what == DOWNLOAD_COUPON_IMAGE
				|| msg.what == DOWNLOAD_COUPON_LIST_SMALL_IMAGE || msg.what == DOWNLOAD_COUPON_LIST_BIG_IMAGE
				|| msg.what == DOWNLOAD_OWNCOUPON_BIG_IMAGE || msg.what == DOWNLOAD_OWNCOUPON_SMALL_IMAGE
				|| msg.what == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE || msg.what == DOWNLOAD_ACTIVEINFO_BIG_IMAGE
				|| msg.what == DOWNLOAD_CLOUDSHOP_IMAGE) {
			// 下载图片，更新界面
			downLoadImage();
		} else {
			if (msg.what == CHECK_UPDATE) {
				String[] param = (String[]) msg.obj;
				checkCardsUpdate(param[0], param[1]);
			}
		}
	}

	/**
	 * A non-null result from the server is passed on as the ids with newer versions, with true. A
	 * null result, whether from an error or no update, is reported as false with the rids that
	 * were asked about. Nothing is reported when no listener is set.
	 */
	private void checkCardsUpdate(String rids, String formatRids) {
		String haveNewVersionCardIds = service.checkUpdate(formatRids);
		if (haveNewVersionCardIds != null && cardImageListener != null) {
			cardImageListener.onCardsVersionChecked(true, haveNewVersionCardIds);
		} else if (cardImageListener != null) {
			cardImageListener.onCardsVersionChecked(false, rids);
		}
	}

	/**
	 * Works on the head item and removes it only after its download returns. Items added by other
	 * threads meanwhile are picked up by the same loop. The boolean results are ignored, so a
	 * failed item is dropped with no retry. An item of any other class is removed without a
	 * download.
	 */
	private void downLoadImage() {
		while (DOWN_LOAD_ARRAY.size() != 0) {
			ImageWrap imageWrap;
			// The list is cleared from the main thread, so the check and the read are one step.
			synchronized (DOWN_LOAD_ARRAY) {
				if (DOWN_LOAD_ARRAY.isEmpty()) {
					break;
				}
				imageWrap = DOWN_LOAD_ARRAY.get(0);
			}
			if (imageWrap instanceof CouponData) {
				// 下载一张卡券图片
				downLoadCouponImage(imageWrap);
			} else {
				if (imageWrap instanceof CardRuleData) {
					downLoadCardImage(imageWrap);
				} else if (imageWrap instanceof ActiveInfoData) {
					downLoadActiveInfoImage(imageWrap);
				}
			}
			// remove(Object) deletes the first matching element; if the list was cleared during
			// the download it does nothing.
			DOWN_LOAD_ARRAY.remove(imageWrap);
		}
	}

	/**
	 * Cache layout: cloud-shop images go to IMAGE_PATH/CLOUDSHOP, small activity images to
	 * ACTIVEINFO/BANNER, big ones to ACTIVEINFO/<rid>. The file name is the URL text after the
	 * last slash, so ".../a/b.png" becomes "b.png", and two URLs ending the same way share one
	 * file in a directory.
	 */
	private boolean downLoadActiveInfoImage(ImageWrap iw) {
		int imageType = iw.getImageType();
		String url;
		if (imageType == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE || imageType == DOWNLOAD_CLOUDSHOP_IMAGE) {
			url = iw.getSmallImageUrl();
		} else {
			url = iw.getBigImageUrl();
		}
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String filePath;
		if (imageType == DOWNLOAD_CLOUDSHOP_IMAGE) {
			filePath = BusinessStatic.IMAGE_PATH + "/" + "CLOUDSHOP" + "/" + fileName;
		} else {
			if (imageType == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE) {
				filePath = BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + "BANNER" + "/" + fileName;
			} else {
				filePath = BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + iw.getRid() + "/" + fileName;
			}
		}
		File imageFile = new File(filePath);
		// An existing file counts as cached, and no request is made.
		if (!imageFile.exists()) {
			HttpURLConnection connection = service.download(url);
			if (connection != null) {
				InputStream inputStream = null;
				BufferedInputStream bufferedInput = null;
				FileOutputStream fileOutput = null;
				BufferedOutputStream bufferedOutput = null;
				try {
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int contentLen = connection.getContentLength();
						// Only an explicit zero length fails; an unknown length of -1 goes ahead.
						if (contentLen == 0) {
							return false;
						}
						inputStream = connection.getInputStream();
						bufferedInput = new BufferedInputStream(inputStream, 2048);
						// Directories are made only after a 200 response with a body, so failed
						// requests leave none behind. mkdir makes one level, so each parent is
						// created before its child.
						if (imageType == DOWNLOAD_CLOUDSHOP_IMAGE) {
							File dir = new File(BusinessStatic.IMAGE_PATH + "/" + "CLOUDSHOP");
							if (!dir.exists()) {
								dir.mkdir();
							}
						} else {
							if (imageType == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE) {
								File dir = new File(BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO");
								if (!dir.exists()) {
									dir.mkdir();
								}
								File dir2 = new File(BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + "BANNER");
								if (!dir2.exists()) {
									dir2.mkdir();
								}
							} else {
								File dir = new File(BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO");
								if (!dir.exists()) {
									dir.mkdir();
								}
								File dir2 = new File(BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + iw.getRid());
								if (!dir2.exists()) {
									dir2.mkdir();
								}
							}
						}
						// false overwrites any earlier content rather than appending.
						fileOutput = new FileOutputStream(imageFile, false);
						bufferedOutput = new BufferedOutputStream(fileOutput, 1024);
						byte[] buffer = new byte[2048];
						int step;
						while (true) {
							step = bufferedInput.read(buffer);
							if (step != -1) {
								bufferedOutput.write(buffer, 0, step);
								bufferedOutput.flush();
							} else {
								break;
							}
						}
						System.out.println("down load once !===============" + fileName);
						// Decoding happens only when a listener is set. A file that fails to
						// decode is deleted so the next request fetches it again; with no listener
						// the file is kept unchecked.
						if (cardImageListener != null) {
							Bitmap colorImage = BitmapFactory.decodeFile(filePath);
							if (colorImage == null) {
								imageFile.delete();
								System.out.println("down load error file*********" + filePath);
								return false;
							}
							// Activity images are always reported as the color bitmap, with null
							// in the gray slot.
							cardImageListener.onSingleImageFinish(iw.getRid(), imageType, colorImage, null);
						}
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut short leaves no partial file that would count as cached.
					imageFile.delete();
					return false;
				} finally {
					// Runs on every exit from the try, including the early returns, so the streams
					// are closed in each case.
					try {
						if (bufferedInput != null)
							bufferedInput.close();
						if (inputStream != null)
							inputStream.close();
						if (bufferedOutput != null)
							bufferedOutput.close();
						if (fileOutput != null)
							fileOutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				return false;
			}
		} else {
			// The cached file is decoded without a null check, so the listener can receive a null
			// bitmap here.
			if (cardImageListener != null) {
				Bitmap colorImage = BitmapFactory.decodeFile(filePath);
				cardImageListener.onSingleImageFinish(iw.getRid(), imageType, colorImage, null);
			}
		}
		return true;
	}

	/**
	 * 下载一张卡券图片
	 */
	private boolean downLoadCouponImage(ImageWrap iw) {
		// Own coupons are stored by coupon id under COUPON_OWN, with big ones one level deeper in
		// COUPON_BIG. List coupons are stored by rid: big ones under COUPON_BIG, small ones in
		// COUPON_<rid>. For the two own-coupon types CommonUtil.copyCoupon is called on every
		// call, before the cache check.
		CouponData singleCoupon = (CouponData) iw;
		int imageType = singleCoupon.getImageType();
		String url = null;
		String dirPath = null;
		if (imageType == DOWNLOAD_OWNCOUPON_SMALL_IMAGE) {
			url = singleCoupon.getSmallImageUrl();
			dirPath = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + singleCoupon.getId();
			CommonUtil.copyCoupon(singleCoupon.getRid(), singleCoupon.getId(),
					url.substring(url.lastIndexOf("/") + 1), CouponData.TYPE_SMALL);
		} else {
			if (imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE) {

				url = singleCoupon.getBigImageUrl();
				dirPath = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + "COUPON_BIG" + "/"
						+ singleCoupon.getId();
				CommonUtil.copyCoupon(singleCoupon.getRid(), singleCoupon.getId(),
						url.substring(url.lastIndexOf("/") + 1), CouponData.TYPE_BIG);
			} else {
				if (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE) {
					url = singleCoupon.getBigImageUrl();
					dirPath = BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG" + "/" + singleCoupon.getRid();
				} else {
					if (imageType == DOWNLOAD_COUPON_LIST_SMALL_IMAGE) {
						url = singleCoupon.getSmallImageUrl();
						// Small list coupons sit directly under IMAGE_PATH; rid 12 gives
						// IMAGE_PATH/COUPON_12.
						dirPath = BusinessStatic.IMAGE_PATH + "/" + "COUPON_" + singleCoupon.getRid();
					}
				}
			}
		}
		// url is set only for the four coupon types, which are the only ones
		// sendCouponImageDownLoadRequest queues.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String couponPath = dirPath + "/" + fileName;
		File couponFile = new File(couponPath);
		if (!couponFile.exists()) {
			File counponDir = new File(dirPath);
			// The parent directories are made first because mkdir creates a single level and fails
			// when the parent is missing.
			if (!counponDir.exists()) {
				if (imageType == DOWNLOAD_OWNCOUPON_SMALL_IMAGE || imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE) {
					File dir = new File(BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN");
					if (!dir.exists()) {
						dir.mkdir();
					}
					if (imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE) {
						File dirBIG = new File(
								BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + "COUPON_BIG");
						if (!dirBIG.exists()) {
							dirBIG.mkdir();
						}
					}
				} else {
					if (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE) {
						File dir = new File(BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG");
						if (!dir.exists()) {
							dir.mkdir();
						}
					}
				}
				counponDir.mkdir();
			}
			HttpURLConnection connection = service.download(url);
			if (connection != null) {
				InputStream inputStream = null;
				BufferedInputStream bufferedInput = null;
				FileOutputStream fileOutput = null;
				BufferedOutputStream bufferedOutput = null;
				try {
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int contentLen = connection.getContentLength();
						if (contentLen == 0) {
							return false;
						}
						inputStream = connection.getInputStream();
						bufferedInput = new BufferedInputStream(inputStream, 2048);
						fileOutput = new FileOutputStream(couponFile, false);
						bufferedOutput = new BufferedOutputStream(fileOutput, 2048);
						byte[] buffer = new byte[2048];
						int readed = 0;
						int step;
						while (true) {
							step = bufferedInput.read(buffer);
							if (step != -1) {
								bufferedOutput.write(buffer, 0, step);
								readed += step;
								// 下载进度百分比
								int count = contentLen > 0 ? readed * 100 / contentLen : 0;
								bufferedOutput.flush();
								// Progress goes through onSingleImageFinish with the percentage in
								// the id argument and both bitmaps null, and only for the two big
								// coupon types. The listener tells progress from completion by the
								// null bitmaps.
								if (cardImageListener != null && (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE
										|| imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE)) {
									cardImageListener.onSingleImageFinish(count, imageType, null, null);
								}
							} else {
								break;
							}
						}
						// No null check on the decode here, so a file that fails to decode is
						// still reported, as a null bitmap.
						if (cardImageListener != null) {
							Bitmap colorImage = BitmapFactory.decodeFile(couponPath);
							// Completion carries the coupon id, not the rid, in contrast to the
							// other download methods.
							cardImageListener.onSingleImageFinish(singleCoupon.getId(), imageType, colorImage, null);
						}
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut short leaves no partial file that would count as cached.
					couponFile.delete();
					return false;
				} finally {
					try {
						if (bufferedInput != null)
							bufferedInput.close();
						if (inputStream != null)
							inputStream.close();
						if (bufferedOutput != null)
							bufferedOutput.close();
						if (fileOutput != null)
							fileOutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				return false;
			}
		} else {
			if (cardImageListener != null) {
				Bitmap colorImage = BitmapFactory.decodeFile(couponPath);
				cardImageListener.onSingleImageFinish(singleCoupon.getId(), imageType, colorImage, null);
			}
		}
		return true;
	}

	/**
	 * 下载一张卡券图片
	 */
	private boolean downLoadCardImage(ImageWrap iw) {
		// Card images are stored flat in IMAGE_PATH, named by the last URL segment. The boolean
		// result is not used by downLoadImage.
		int imageType = iw.getImageType();
		String url;
		if (imageType == DOWNLOAD_IMAGE) {
			url = iw.getSmallImageUrl();
		} else {
			url = iw.getBigImageUrl();
		}
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String filePath = BusinessStatic.IMAGE_PATH + "/" + fileName;
		File imageFile = new File(filePath);
		if (!imageFile.exists()) {
			HttpURLConnection connection = service.download(url);
			if (connection != null) {
				InputStream inputStream = null;
				BufferedInputStream bufferedInput = null;
				FileOutputStream fileOutput = null;
				BufferedOutputStream bufferedOutput = null;
				try {
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int contentLen = connection.getContentLength();
						if (contentLen == 0) {
							return false;
						}
						inputStream = connection.getInputStream();
						bufferedInput = new BufferedInputStream(inputStream, 2048);
						fileOutput = new FileOutputStream(imageFile, false);
						bufferedOutput = new BufferedOutputStream(fileOutput, 1024);
						byte[] buffer = new byte[2048];
						int step;
						while (true) {
							step = bufferedInput.read(buffer);
							if (step != -1) {
								bufferedOutput.write(buffer, 0, step);
								bufferedOutput.flush();
							} else {
								break;
							}
						}
						System.out.println("down load once !===============" + fileName);
						if (cardImageListener != null) {
							Bitmap colorImage = BitmapFactory.decodeFile(filePath);
							if (colorImage == null) {
								imageFile.delete();
								System.out.println("down load error file*********" + filePath);
								return false;
							}
							// Corner radius is 6 for small card images and 24 for the big
							// coupon-style card image.
							float roundPx = 6;
							if (imageType == DOWNLOAD_COUPON_IMAGE) {
								roundPx = 24;
							}
							Bitmap colorCornnerImage = CommonUtil.convert2Cornner(colorImage, roundPx);
							// The gray variant is made from the already rounded image, so both
							// variants have the same corners. Exactly one of the two bitmap
							// arguments is non-null.
							if (iw.isNeedColor()) {
								cardImageListener.onSingleImageFinish(iw.getRid(), imageType, colorCornnerImage, null);
							} else {
								Bitmap grayImg = CommonUtil.convert2GrayImage(colorCornnerImage);
								cardImageListener.onSingleImageFinish(iw.getRid(), imageType, null, grayImg);
							}
						}
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut short leaves no partial file that would count as cached.
					imageFile.delete();
					return false;
				} finally {
					try {
						if (bufferedInput != null)
							bufferedInput.close();
						if (inputStream != null)
							inputStream.close();
						if (bufferedOutput != null)
							bufferedOutput.close();
						if (fileOutput != null)
							fileOutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Uses CONSTANT_URL, getDataFromSer and openMyConnection inherited from BusinessService for
	 * the version query and the image fetch.
	 */
	class ImageLoadHttpService extends BusinessService {
		/**
		 * Sends the "rid,version|..." string as the upids field of a JSON object, URL-encoded and
		 * appended to the query. Returns the uplist string only when both code and status are 1;
		 * any other reply or a JSON error gives null.
		 */
		String checkUpdate(String rids) {
			String uplist = null;

			try {
				String url = "http://card.service.example/API.ashx?REQ=CARD_UP" + CONSTANT_URL();

				JSONObject jsonUrl = new JSONObject();
				jsonUrl.put("upids", rids);

				try {
					// If encoding fails, the request still goes out without the JSON part.
					url += URLEncoder.encode(jsonUrl.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				MyJSONObject jo = this.getDataFromSer(url);
				if (jo != null) {
					int code = jo.getInt("code");
					if (code == 1) {
						int status = jo.getInt("status");
						if (status == 1) {
							uplist = jo.getString("uplist");
						}
					}
				}
			} catch (JSONException e) {
				return null;
			}

			return uplist;
		}

		/**
		 * An IOException is printed and turned into null, which each download method treats as
		 * failure.
		 */
		HttpURLConnection download(String url) {
			HttpURLConnection connection = null;
			try {
				connection = openMyConnection(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return connection;
		}
	}

	/**
	 * Replaces IMAGE_PATH/name with the given bytes. The old file is deleted first and an
	 * IOException reaches the caller. Closing the buffered stream flushes it before the file
	 * stream closes.
	 */
	public static final void saveCardImage(String name, byte[] bytes) throws IOException {
		File f = new File(BusinessStatic.IMAGE_PATH, name);
		if (f.exists()) {
			f.delete();
		}
		f.createNewFile();
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
		bos.write(bytes);
		bos.close();
		fos.close();

	}

	/**
	 * Returns at once; the deletion runs on a new thread. List coupon directories are found by rid
	 * and own-coupon ones by cid, matching the layout in downLoadCouponImage; any other type
	 * deletes nothing.
	 */
	public static void deleteCouponImageFolder(final int rid, final int cid, final int imageType) {
		new Thread() {
			public void run() {
				String path = null;
				if (imageType == DOWNLOAD_COUPON_LIST_SMALL_IMAGE) {
					path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_" + rid;
				} else {
					if (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE) {
						path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG" + "/" + rid;
					} else {
						if (imageType == DOWNLOAD_OWNCOUPON_SMALL_IMAGE) {
							path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + cid;
						} else {
							if (imageType == DOWNLOAD_OWNCOUPON_BIG_IMAGE) {
								path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + "COUPON_BIG" + "/"
										+ cid;
							}
						}
					}
				}
				if (path != null) {
					File couponDir = new File(path);
					if (couponDir.exists() && couponDir.isDirectory()) {
						File[] files = couponDir.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								files[i].delete();
							}
						}
						// File.delete removes only empty directories, so this works only after the
						// files above are gone and when there are no subdirectories.
						couponDir.delete();
					}
				}
			}
		}.start();
	}

	public static void deleteImageBySearch(final int rid, final String[] couponURL, final int imageType) {
		new Thread() {
			public void run() {
				String path = null;
				if (imageType == DOWNLOAD_COUPON_LIST_SMALL_IMAGE) {
					path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_" + rid;
				} else {
					if (imageType == DOWNLOAD_COUPON_LIST_BIG_IMAGE) {
						path = BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG" + "/" + rid;
					} else {
						if (imageType == DOWNLOAD_ACTIVEINFO_SIMALL_IMAGE) {
							path = BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + "BANNER";
						} else if (imageType == DOWNLOAD_CLOUDSHOP_IMAGE) {
							path = BusinessStatic.IMAGE_PATH + "/" + "CLOUDSHOP";
						} 
					}
				}
				if (path != null) {
					File couponDir = new File(path);
					if (couponDir.exists() && couponDir.isDirectory()) {
						File[] files = couponDir.listFiles();
						if (files != null) {
							// 删除不在给定地址列表中的图片
							for (int i = 0; i < files.length; i++) {
								boolean needDelete = true;
								for (int m = 0; m < couponURL.length; m++) {
									String fileName = couponURL[m].substring(couponURL[m].lastIndexOf("/") + 1);
									if (files[i].getName().equals(fileName)) {
										needDelete = false;
									}
								}
								if (needDelete) {
									files[i].delete();
								}
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Removes the ACTIVEINFO/<id> directory, the same layout downLoadActiveInfoImage uses for big
	 * images keyed by rid.
	 */
	public static void deleteImageByTagIdl(final int tagId) {
		new Thread() {
			public void run() {
				String path = BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO" + "/" + tagId;
				if (path != null) {
					File couponDir = new File(path);
					if (couponDir.exists() && couponDir.isDirectory()) {
						File[] files = couponDir.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								files[i].delete();
							}
							couponDir.delete();
						}
					}
				}
			}
		}.start();
	}


	/**
	 * Deletes, from the ACTIVEINFO directory itself, each file whose name matches the last segment
	 * of one of the URLs. Files in its subdirectories are not searched.
	 */
	public static void deleteImageByURl(final List<String> urls) {
		new Thread() {
			public void run() {
				String path = BusinessStatic.IMAGE_PATH + "/" + "ACTIVEINFO";
				if (path != null) {
					File couponDir = new File(path);
					if (couponDir.exists() && couponDir.isDirectory()) {
						File[] files = couponDir.listFiles();
						if (files != null) {
							for (String item:urls) {
								for (int i = 0; i < files.length; i++) {
									String fileName = item.substring(item.lastIndexOf("/") + 1);
									if (files[i].getName().equals(fileName)) {
										files[i].delete();
									}
								}
							}
						}
					}
				}
			}
		}.start();
	}

}
