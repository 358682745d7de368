/*
 * Shows the detail screen for one card rule, chosen by the CardId intent extra, on a three-page
 * ViewFlipper: card face, store details, and coupons or store activity. A worker thread resolves
 * the CardRuleData, either from the static CARD_RULES_EXIST list or from a serialized intent
 * extra, and then sends message 8888 to cardHandler. That message fills the screen and asks
 * BusinessCardService for a browse mark and the remaining activation count. Service results arrive
 * through onDataFinish and onDataError, and images arrive through onSingleImageFinish. These
 * callbacks update shared state (card, userOwnCard, activeLeftNum, couponDatas) and pass view work
 * to cardHandler, mostly through setCardData2UI. Turning the card between its front and back is a
 * two-step Rotate3d chain, driven by DisplayNextView.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetia.card.R;
import com.cybetia.card.adapter.CouponGridAdapter;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.PhyCardDBHelp;
import com.cybetia.card.util.Rotate3d;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CloudShopData;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.CouponList;
import com.cybetia.card.vo.MapItem;
import com.cybetia.card.vo.PhysicalCard;
import com.cybetia.card.vo.StoreAddress;
import com.cybetia.card.vo.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusinessCardDetailActivity extends BusinessActivity implements CardImageListener,
		UserData.LoginBrodcast,
		View.OnClickListener,
		BusinessDataListener,
		AbsListView.OnScrollListener {

	/**
	 * leftFlip uses the push_right pair and rightFlip uses the push_left pair, so each swipe
	 * direction slides pages the matching way.
	 */
	private Animation mLeftInAnimation;

	/**
	 * Non-null only while the card-number overlay is open; onClick and onKeyDown check it to close
	 * the overlay before doing anything else.
	 */
	private Animation cardNoAnim;
	private FrameLayout cardNoAnimLay;
	private Animation mLeftOutAnimation;
	private Animation mRightInAnimation;
	private Animation mRightOutAnimation;
	/**
	 * Holds the grow animation of the enlarged card image while it is open; closing adds a shrink
	 * to this same set, then clears the field.
	 */
	private AnimationSet manimationSet;
	private ImageView activeStatusBt;
	/**
	 * -2 is the starting value and means no count has arrived yet; toActiveCard lets both -2 and
	 * -1 through, blocks only 0, and a successful activation lowers any other value by one, e.g. 5
	 * becomes 4.
	 */
	private int activeLeftNum = -2; // >>剩余数量,无限制为-1,0或者大于0的数字
	private RelativeLayout cardLay;

	private ImageView cardSmallImage;
	/**
	 * Rule id (rid) taken from the CardId extra, 0 when absent; it is compared against getRid() of
	 * owned cards and getCardRuleId() of local physical cards.
	 */
	private int cardId;
	private BusinessCardService cardSer;
	private DisplayMetrics dm;
	private TextView txtTitle;
	private GridView grdCoupon;
	private CouponGridAdapter couponGridAdapter;
	private CouponList couponDatas;
	private Button btnCloudShop;
	private Button btnPhyCard;
	/**
	 * pCardNum and pCardName are filled when an activation result carries a pnum extra, and are
	 * read back when DONE_PHYSICALCARD_MAKE arrives to build the local physical-card record.
	 */
	private String pCardNum;
	private String pCardName;
	private PhyCardDBHelp pyhCardDBHelp;
	/**
	 * The user's own CardRealData for this rule; null until the user owns the card, and reassigned
	 * by setCardData2UI, showCardBack and the DONE_CARD_USE result.
	 */
	private CardRealData userOwnCard;

	private ViewFlipper flipper;
	private Button btnBarCode;
	private ImageView cardBigImage;
	private TextView cardNameTv;
	private TextView discountTv;
	private TextView limitTimeTv;
	private TextView useGuideTv;
	private ImageView favStatusBt;

	private TextView storeNameTv;
	private TextView storeTelTv;
	private TextView storeAddressTv;
	private TextView storeIntroTv;
	private TextView activityTv;
	private TextView activityIntroTv;
	private TextView cardMemoTv;

	/**
	 * Swipe thresholds in pixels: a horizontal move over swipe_min_dis flips a page, and
	 * scrollTouch also requires the vertical move to stay under swipe_max_dis.
	 */
	private int swipe_min_dis = 120;
	private int swipe_max_dis = 250;
	private float preX;

	private boolean toHidePhy = false; // >>是否隐藏实体卡
	private LinearLayout activeLeftLay; // >>活动剩余显示层
	private TextView txtCardNo;
	private ImageView imgSmall; // >>卡号下面的小头像
	private LinearLayout addressLay;
	private TextView useGuideTv2;
	private TextView discountTv2;
	private TextView limitTimeTv2;
	private Button cardInfoBt;
	private Button cardDetailBt;
	private Button storeActivityBt;

	private Button cardUseBt, cardUseBt2;
	private ImageView cardChangeImage;
	private ImageView imgSmallCoupon; // >>头像小图标
	private LinearLayout imgChangeLay;
	/**
	 * Set on the first coupon result; setBtBackground reads it so that opening the coupon page
	 * again does not repeat the request.
	 */
	private boolean couponLoaded = false;

	private CardRuleData card;// 动态赋值
	/**
	 * Assigned on the worker thread in initDatas; it stays null until then, so code on the main
	 * thread that reads it runs from message 8888 onward.
	 */
	private CardRuleData tCard;

	private Context context;
	private ViewGroup cardFrontLay;
	private ViewGroup cardBackLay;

	private LinearLayout linLayout;


	/**
	 * Created with no Looper argument while the activity is being constructed on the main thread,
	 * so every message and Runnable it receives runs on the UI thread; the worker thread and
	 * service callbacks reach the views through it.
	 */
	private Handler cardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ERROR_CARD_USE) {// >>在本地记录卡的使用
				// A failed use is recorded only when the user already owns a card of this rule.
				// The record is appended to the carduse string in the userconfig preferences as
				// "rid,yyyy-MM-dd HH:mm:ss|", so entries build up one per failure.
				if (UserData.haveRealCard(card.getRid())) {
					SharedPreferences sp = getSharedPreferences(
							"userconfig",
							Context.MODE_PRIVATE);
					String cardUse = sp.getString(
							"carduse",
							"");
					SimpleDateFormat sd = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = sd.format(new Date());
					cardUse += card.getRid() + "," + time + "|";
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(
							"carduse",
							cardUse);
					editor.commit();
				}
			} else if (msg.what == DONE_CARD_ACTIVE_LEFT) { // >>卡的激活剩余数量
				findViewById(R.id.activeLeftLay).setVisibility(View.VISIBLE);
				TextView activeLeftTv = (TextView) findViewById(R.id.activeLeft);
				// -1 shows the unlimited label; any other value is shown as a count with a unit
				// suffix, e.g. 3 becomes "3张".
				if (activeLeftNum == -1) {
					activeLeftTv.setText("无限制");
				} else {
					activeLeftTv.setText(activeLeftNum + "张");
				}
			} else if (msg.what == ERROR_COUPON_INFO) {
				// A coupon-list failure closes the progress window, shows the error text carried
				// in msg.obj, and falls back to the activity block in place of the coupon grid.
				if (progress != null) {
					dismissProgress();
				}
				CommonUtil.toast(context, (String) msg.obj);
				grdCoupon.setVisibility(View.GONE);
				linLayout.setVisibility(View.VISIBLE);
				// The activity name counts as missing when it is empty, null, or the text "null"
				// in any letter case; the "".equals test comes first and is null-safe.
				if (!"".equals(card.getActivityName()) && card.getActivityName() != null && !"null".equals(card.getActivityName().toLowerCase())) {
					findViewById(R.id.activityHint).setVisibility(View.VISIBLE);
					activityTv.setText(card.getActivityName());
					activityIntroTv.setText(card.getActivityIntro());
				} else {
					activityTv.setText("暂无优惠");
					findViewById(R.id.activityHint).setVisibility(View.GONE);
				}
			} else if (msg.what == DONE_COUPON_INFO) {
				// A new adapter is built over couponDatas on each result. A tapped coupon is
				// handed to BusinessCoupnActivity through the static
				// BusinessStatic.staticCouponData, together with the remaining activation count
				// and the rule id.
				if (couponDatas != null) {
					couponGridAdapter = new CouponGridAdapter(context, couponDatas, false);
					grdCoupon.setAdapter(couponGridAdapter);
					grdCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							Intent intent = new Intent(context, BusinessCouponActivity.class);
							BusinessStatic.staticCouponData = couponDatas.get(position);
							intent.putExtra("activeLeftNum", activeLeftNum);
							intent.putExtra("cardId", cardId);
							startActivity(intent);
						}
					});
				}
			} else if (msg.what == IMAGE_TYPE_COUPON) {
				if (couponGridAdapter != null) {
					// When a coupon's small image arrives, a broadcast carrying that coupon id
					// goes out, and the adapter is given the list again so the grid picks up the
					// new bitmap.
					Intent intent = new Intent("com.cybetia.couponimage");
					intent.putExtra("CouponId", msg.arg1);
					sendBroadcast(intent);
					couponGridAdapter.setData(couponDatas);
				}
			} else if (msg.what == DONE_PHYSICALCARD_MAKE) {
				// Builds the local physical-card record from pCardNum and pCardName saved during
				// activation. The e-card number comes from the first owned card whose rid equals
				// cardId, both image names are left empty, and the row is inserted into the local
				// database before the button switches to its bound look.
				PhyCardDBHelp pyhCardDBHelp = new PhyCardDBHelp(context);
				PhysicalCard pCard = new PhysicalCard();
				pCard.setpCardName(pCardName);
				pCard.setpCardNum(pCardNum);
				pCard.setCardRuleId(cardId);
				pCard.setUserId(UserData.getUser().getId());
				for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
					CardRealData crd = UserData.getUser().getOwnCards().get(i);
					if (crd.getRid() == cardId) {
						pCard.seteCardNum(crd.getCardNO());
						break;
					}
				}
				pCard.setFrontImageName("");
				pCard.setBackImageName("");
				pyhCardDBHelp.insert(pCard);
				btnPhyCard.setBackgroundResource(R.drawable.dt_phy_on_sel);
				CommonUtil.toast(context, "激活成功,并自动为您绑定了" + card.getStoreName() + "的实物卡。");
			} else if (msg.what == 8888) {
				if (card.getCloudShop() == 1) {
					btnCloudShop.setVisibility(View.VISIBLE);
				} else {
					btnCloudShop.setVisibility(View.GONE);
				}
				txtTitle.setText(card.getName());
				if (card.isHaveCoupon()) {
					imgSmallCoupon.setVisibility(View.VISIBLE);
				} else {// >>没有优惠时删除已缓存的优惠图片
					if (CardRuleData.COLUMN_RECEIVED) {
						CardImageDownLoadHandler.deleteCouponImageFolder(cardId, 0, IMAGE_TYPE_COUPON);
						CardImageDownLoadHandler.deleteCouponImageFolder(cardId, 0, IMAGE_TYPE_COUPON_BIG);
					}
				}
				cardSer.cardBrowseMark(UserData.getUser().getId(), cardId);
				cardSer.requireCardActiveLeftNum(UserData.getUser(), cardId);
				setCardData2UI();
				// Page 0 repaints once more through setCardData2UI, and on screens no wider than
				// 320 px it shows the narrow-screen use button.
				setBtBackground(0);
			}
		}
	};

	/**
	 * Order matters: views and the service are bound in initView before the progress window opens
	 * and the worker thread starts. After 1000 ms the card's big image is read from local storage
	 * and a download is requested; both answer through onSingleImageFinish. The Runnable reads
	 * card at that moment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_detail);
		initView();
		progress = new WindowProgress(this);
		progress.showProgress();
		initDatas();
		cardHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<CardRuleData> list = new ArrayList<CardRuleData>();
				list.add(card);
				CardImageReadHandler.readImageFromLocal(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_BIG);
				CardImageDownLoadHandler.sendImageDownLoadRequest(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_BIG);
			}
		}, 1000);
	}

	/**
	 * 处理涉及到相同结构的数据返回结果
	 */
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		// Results of several request types share this entry point. Each branch updates the user's
		// own-card list or local state, then leaves view work to setCardData2UI or cardHandler,
		// which posts to the main thread.
		super.onDataFinish(dataType, dataList, extra);
		// Only stores the URL of the shop whose rid equals cardId; this branch opens nothing, so
		// the page opens on the next press of the cloud-shop button.
		if (dataType == DONE_GET_CLOUDSHOP) {
			if (dataList != null) {
				ArrayList<CloudShopData> cds = new ArrayList<CloudShopData>();
				for (int i = 0; i < dataList.getDatas().length; i++) {
					if (cardId == ((CloudShopData) dataList.getDatas()[i]).getRid()) {
						card.setCloudShopURL(((CloudShopData) dataList.getDatas()[i]).getUrl());
						break;
					}
				}
			}
		} else if (dataType == DONE_CARD_FAV_ADD) {
			// The first returned item is merged into the own-card list by id with copyCard, or
			// appended when no entry has that id; the repaint then shows the favourite icon on.
			CardRealData cd = (CardRealData) dataList.getDatas()[0];
			boolean have = false;
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				CardRealData crd = UserData.getUser().getOwnCards().get(i);
				if (crd.getId() == cd.getId()) {
					have = true;
					crd.copyCard(cd);
					break;
				}
			}
			if (!have) {
				UserData.getUser().getOwnCards().add(cd);
			}
			setCardData2UI();
		} else if (dataType == DONE_CARD_FAV_CANCEL) {
			// Cancelling only clears the fav flag on the entry whose id equals the CID extra; the
			// entry stays in the own-card list.
			int cid = extra.getInt("CID");
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				CardRealData crd = UserData.getUser().getOwnCards().get(i);
				if (crd.getId() == cid) {
					crd.setFav(false);
					break;
				}
			}
			setCardData2UI();
		} else if (dataType == DONE_CARD_USE) {
			// The returned record becomes userOwnCard and is appended when no own card has its
			// rid. haveRealCard is set only in onClick; while it is false, the card is turned to
			// its back through the inherited mHandler, starting the STEP_SHOW_BACK_1 chain.
			if (dataList != null) {
				userOwnCard = (CardRealData) dataList.getDatas()[0];
				boolean have = UserData.haveRealCard(userOwnCard.getRid());
				if (!have) {// >>原来没有的要加进去
					UserData.getUser().getOwnCards().add(userOwnCard);
				}
				setCardData2UI();
				if (!haveRealCard) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							applyRotation(
									0,
									0,
									90,
									true,
									DisplayNextView.STEP_SHOW_BACK_1);
						}
					});
				}
			}
		} else if (dataType == DONE_CARD_ACTIVE) {
			// Merged by id the same way as a favourite. When the extra carries a non-empty pnum, a
			// physical card is also made and bound; the saved pCardNum and pCardName feed the
			// DONE_PHYSICALCARD_MAKE handler.
			CardRealData cd = (CardRealData) dataList.getDatas()[0];
			boolean have = false;
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				CardRealData crd = UserData.getUser().getOwnCards().get(i);
				if (crd.getId() == cd.getId()) {
					have = true;
					crd.copyCard(cd);
					break;
				}
			}
			if (!have) {
				UserData.getUser().getOwnCards().add(cd);
			}

			if (extra != null) {
				String pnum = extra.getString("pnum");
				if (!pnum.equals("")) {
					cardSer.makeAndBindPhysicalCard(
							UserData.getUser(),
							card.getName(),
							pnum,
							"",
							cardId,
							cd.getId(),
							cd.getCardNO());
				}
				pCardNum = pnum;
				pCardName = card.getName();
			}

			setCardData2UI();
			// If the back face is showing when activation finishes, the card turns to the front so
			// the newly coloured face is seen.
			if (findViewById(R.id.cardBackLay).getVisibility() == View.VISIBLE) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						applyRotation(
								0,
								0,
								90,
								true,
								DisplayNextView.STEP_SHOW_FRONT_1);
					}
				});
			}

			// The count is lowered locally and not fetched again; -1 (unlimited) and -2 (not yet
			// known) are left as they are.
			if (activeLeftNum != -1 && activeLeftNum != -2) {
				activeLeftNum = activeLeftNum - 1;
				cardHandler.sendEmptyMessage(DONE_CARD_ACTIVE_LEFT);
			}
		} else if (dataType == DONE_CARD_MEMO) {
			// The memo from the extra is stored on userOwnCard and shown on the back face.
			final String memo = extra.getString("Memo");
			userOwnCard.setMemo(memo);
			cardHandler.post(new Runnable() {
				@Override
				public void run() {
					cardMemoTv.setText(memo + "");
				}
			});
		} else if (dataType == DONE_CARD_ACTIVE_LEFT) {
			activeLeftNum = extra.getInt("LeftNum");
			cardHandler.sendEmptyMessage(dataType);// >>统一前台处理
		} else if (dataType == DONE_COUPON_INFO) {
			// Marked loaded even when couponDatas is null. Otherwise the list is emptied without
			// dropping images, refilled in result order and sorted. The small and big image URL
			// arrays, built index for index, are passed to deleteImageBySearch for their image
			// type.
			couponLoaded = true;
			if (couponDatas != null) {
				couponDatas.clearWithoutImg();
				String[] couponsImageURL = new String[dataList.getDatas().length];
				String[] couponsBigImageURL = new String[dataList.getDatas().length];
				for (int i = 0; i < dataList.getDatas().length; i++) {
					couponDatas.add((CouponData) dataList.getDatas()[i]);
					couponsImageURL[i] = ((CouponData) dataList.getDatas()[i]).getSmallImageUrl();
					couponsBigImageURL[i] = ((CouponData) dataList.getDatas()[i]).getBigImageUrl();
				}
				CouponData.sortExistCardRulesByCoupon(couponDatas);
				CardImageDownLoadHandler.deleteImageBySearch(
						cardId,
						couponsImageURL,
						IMAGE_TYPE_COUPON);
				CardImageDownLoadHandler.deleteImageBySearch(
						cardId,
						couponsBigImageURL,
						IMAGE_TYPE_COUPON_BIG);
			}
			cardHandler.sendEmptyMessage(dataType);
		} else if (dataType == DONE_PHYSICALCARD_MAKE) {
			// The pid extra travels in arg1, and the handler turns the message into a local
			// physical-card record.
			Message message = new Message();
			message.arg1 = extra.getInt("pid");
			message.what = dataType;
			cardHandler.sendMessage(message);
		}
	}

	@Override
	public void onDataError(int errorType, String errorStr, Bundle extra) {
		// ERROR_CARDS_INFO needs nothing beyond the base class here; a use failure is recorded
		// locally, and a coupon failure carries its text to the handler in obj.
		super.onDataError(
				errorType,
				errorStr,
				extra);
		if (errorType == ERROR_CARDS_INFO) {
		} else if (errorType == ERROR_CARD_USE) {
			cardHandler.sendEmptyMessage(errorType);
		} else if (errorType == ERROR_COUPON_INFO) {
			Message message = new Message();
			message.what = errorType;
			message.obj = errorStr;
			cardHandler.sendMessage(message);
		}
	}

	/**
	 * The full front-page repaint, always posted to cardHandler so it runs on the main thread.
	 * Grey images, rule dates and the "before" texts are set first; owned-card data then overrides
	 * them, so the order of these steps decides what is shown.
	 */
	private void setCardData2UI() {
		cardHandler.post(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
				if (card.getBigGrayImage() == null) {
					cardBigImage.setImageBitmap(BusinessStatic.tmpBigImage);
					cardChangeImage.setImageBitmap(BusinessStatic.tmpBigImage);
				} else {
					cardBigImage.setImageBitmap(card.getBigGrayImage());
					cardChangeImage.setImageBitmap(card.getBigGrayImage());
				}

				// >>判断卡的激活显示
				if (!cardIsActived()) {
					cardUseBt.setText("激活");
					cardUseBt2.setText("激活");
					btnBarCode.setVisibility(View.GONE);
				} else {
					cardUseBt.setText("卡号");
					cardUseBt2.setText("卡号");
					btnBarCode.setVisibility(View.VISIBLE);
				}

				// >>开始进行地址数据提取
				List<StoreAddress> storeAddresses = new ArrayList<StoreAddress>();
				// Address, phone, longitude and latitude are four parallel '|' lists, walked by
				// address index. For example "A|B" with phones "1,2|3" gives two rows, and the
				// first row dials through a chooser because it holds two numbers.
				String[] storeAddress = card.getStoreAddress().split("\\|");
				String[] storePhone = card.getStoreTel().split("\\|");
				String[] longitude = card.getLongitude().split("\\|");
				String[] latitude = card.getLatitude().split("\\|");
				for (int i = 0; i < storeAddress.length; i++) {
					StoreAddress address = new StoreAddress();
					address.setId(i);
					address.setAddress(storeAddress[i]);
					// A phone list shorter than the address list throws here; the exception is
					// swallowed and that address row gets no phone.
					try {
						address.setPhone(storePhone[i]);
					} catch (Exception e) {
					}
					address.setLongitude(longitude[i]);
					address.setLatitude(latitude[i]);
					storeAddresses.add(address);
				}
				LayoutInflater mInflater = LayoutInflater.from(context);
				// Old rows are removed first because this method runs many times; without this
				// each repaint would add another copy of every address.
				addressLay.removeAllViews();
				LinearLayout addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
				if (storeAddresses.size() == 0) {
					addressLayout.setVisibility(View.GONE);
					addressLay.setVisibility(View.GONE);
				} else {
					addressLayout.setVisibility(View.VISIBLE);
					addressLay.setVisibility(View.VISIBLE);
				}
				for (int i = 0; i < storeAddresses.size(); i++) {
					View view = mInflater.inflate(
							R.layout.addressgrid_item,
							null);
					TextView txtAddress = (TextView) view.findViewById(R.id.storeAddress);
					TextView txtPhone = (TextView) view.findViewById(R.id.storePhone);
					FrameLayout lay = (FrameLayout) view.findViewById(R.id.lay);
					// Row backgrounds depend on position: a single row has its own style;
					// otherwise the first, middle and last rows differ, e.g. three rows give
					// blank, blank2, blank3.
					if (storeAddresses.size() == 1) {
						lay.setBackgroundResource(R.drawable.setting_menu_5_sel);
					} else {
						if (i == 0) {
							lay.setBackgroundResource(R.drawable.menu_head_blank);
						} else if (i == storeAddresses.size() - 1) {
							lay.setBackgroundResource(R.drawable.menu_head_blank3);
						} else {
							lay.setBackgroundResource(R.drawable.menu_head_blank2);
						}
					}
					txtAddress.setText(storeAddresses.get(i).getAddress());
					final String[] phones = storeAddresses.get(i).getPhone().split(",");
					final StoreAddress addressItem = storeAddresses.get(i);
					// Several numbers are shown on separate lines, and a blank phone field shows
					// the no-number text.
					String phone = storeAddresses.get(i).getPhone().replace(",", "\n");
					if ("".equals(phone.trim())) {
						phone = "暂无联系号码";
					}
					txtPhone.setText(phone);
					addressLay.addView(view);
					// >>一个号码直接拨打,多个号码时先选择
					view.findViewById(R.id.btnPhone).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (phones.length == 1) {
								if (!"".equals(phones[0].trim())) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_DIAL);
									// Dashes are stripped before building the tel: URI, e.g.
									// "12-34" becomes "tel:1234"; ACTION_DIAL only opens the
									// dialer.
									intent.setData(Uri.parse("tel:"
											+ (phones[0].replace("-", ""))));
									context.startActivity(intent);
								} else {
									CommonUtil.toast(context, "暂无联系号码");
								}
							} else {
								Intent intent = new Intent(context, phoneChooseActivity.class);
								intent.putExtra("phones", phones);
								context.startActivity(intent);
							}
						}
					});
					view.findViewById(R.id.layFront).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, CardsMapActivity.class);
							// Addresses with an empty coordinate are skipped. The tapped address,
							// matched by equal longitude and latitude strings, is placed at index
							// 0 and the rest keep their order; coordinates are parsed with
							// Double.valueOf.
							ArrayList<MapItem> al = new ArrayList<MapItem>(storeAddresses.size());
							for (int i = 0; i < storeAddresses.size(); i++) {
								StoreAddress sa = storeAddresses.get(i);
								if ("".equals(sa.getLongitude()) || "".equals(sa.getLatitude())) {
									continue;
								}
								MapItem mi = new MapItem(
										cardId,
										Double.valueOf(sa.getLatitude()),
										Double.valueOf(sa.getLongitude()),
										card.getName(),
										sa.getAddress().trim());
								if (addressItem.getLongitude().equals(sa.getLongitude())
										&& addressItem.getLatitude().equals(sa.getLatitude())) {
									al.add(
											0,
											mi);
								} else {
									al.add(mi);
								}
							}
							// The no-address toast appears only when both coordinates of the
							// tapped row are blank after trimming.
							if ("".equals(addressItem.getLongitude().trim()) && "".equals(addressItem.getLatitude().trim())) {
								CommonUtil.toast(context, "暂无地址信息");
							} else {
								intent.putExtra("MapItems", al);
								intent.putExtra("longitude", addressItem.getLongitude());
								intent.putExtra("latitude", addressItem.getLatitude());
								intent.putExtra("fromDetail", true);
								context.startActivity(intent);
							}

						}
					});
					// Does the same as the row tap above: builds the same map list and opens the
					// same map screen.
					view.findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, CardsMapActivity.class);
							ArrayList<MapItem> al = new ArrayList<MapItem>(storeAddresses.size());
							for (int i = 0; i < storeAddresses.size(); i++) {
								StoreAddress sa = storeAddresses.get(i);
								if ("".equals(sa.getLongitude()) || "".equals(sa.getLatitude())) {
									continue;
								}
								MapItem mi = new MapItem(
										cardId,
										Double.valueOf(sa.getLatitude()),
										Double.valueOf(sa.getLongitude()),
										card.getName(),
										sa.getAddress().trim());
								if (addressItem.getLongitude().equals(sa.getLongitude())
										&& addressItem.getLatitude().equals(sa.getLatitude())) {
									al.add(
											0,
											mi);
								} else {
									al.add(mi);
								}
							}
							if ("".equals(addressItem.getLongitude().trim()) && "".equals(addressItem.getLatitude().trim())) {
								CommonUtil.toast(context, "暂无地址信息");
							} else {
								intent.putExtra("MapItems", al);
								intent.putExtra("longitude", addressItem.getLongitude());
								intent.putExtra("latitude", addressItem.getLatitude());
								intent.putExtra("fromDetail", true);
								context.startActivity(intent);
							}
						}
					});
				}

				storeNameTv.setText(card.getStoreName());
				storeTelTv.setText(card.getStoreTel());
				storeAddressTv.setText(card.getStoreAddress());
				storeIntroTv.setText("无");
				// The intro field falls back to "无" unless the rule's intro has text after
				// trimming.
				if (!"".equals(card.getStoreIntro().trim())) {
					storeIntroTv.setText(card.getStoreIntro());
				}

				// >>根据是否带有优惠显示优惠部分的UI
				if (card.isHaveCoupon()) {
					grdCoupon.setVisibility(View.VISIBLE);
					linLayout.setVisibility(View.GONE);
				} else {
					grdCoupon.setVisibility(View.GONE);
					linLayout.setVisibility(View.VISIBLE);
					if (!"".equals(card.getActivityName()) && card.getActivityName() != null && !"null".equals(card.getActivityName().toLowerCase())) {
						findViewById(R.id.activityHint).setVisibility(View.VISIBLE);
						activityTv.setText(card.getActivityName());
						activityIntroTv.setText(card.getActivityIntro());
					} else {
						activityTv.setText("暂无优惠");
						findViewById(R.id.activityHint).setVisibility(View.GONE);
					}
				}

				cardNameTv.setText(card.getName());
				// >>优惠,时限,使用说明是可以确定的,无论激活与否
				String[] discounts = null;
				// The discount is "before#after". With two parts both are labelled, e.g. "9折#8折"
				// gives "激活前:9折  激活后:8折"; an activated card later shows only the second part.
				if (card.getDiscount() != null) {
					discounts = card.getDiscount().split("#");
					if (discounts.length > 1) {
						discountTv.setText("激活前:" + discounts[0] + "  激活后:" + discounts[1]);
						discountTv2.setText("激活前:" + discounts[0] + "  激活后:" + discounts[1]);
					} else {
						discountTv.setText(discounts[0] + "");
						discountTv2.setText(discounts[0] + "");
					}
				} else {
					discountTv.setText("");
					discountTv2.setText("");
				}
				try {
					// A time span of 0 means a fixed date range: the rule's start and end are
					// re-formatted as yyyy-MM-dd. Otherwise the span is shown in years. A parse
					// failure leaves the old text in place.
					if (card.getTimeSpan() == 0) {
						limitTimeTv.setText(sd.format(sd.parse(card.getStartTime())) + " 至 " + sd.format(sd.parse(card.getEndTime())));
						limitTimeTv2.setText(sd.format(sd.parse(card.getStartTime())) + " 至 " + sd.format(sd.parse(card.getEndTime())));
					} else {
						limitTimeTv.setText(card.getTimeSpan() + "年");
						limitTimeTv2.setText(card.getTimeSpan() + "年");
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String[] guides = null;
				if (card.getUseGuide() != null) {
					// The guide uses the same '#' split; the first part is shown by default and
					// the second only for an activated card.
					guides = card.getUseGuide().split("#");
					useGuideTv.setText(guides[0]);
					useGuideTv2.setText(guides[0]);
				}

				// Both icons are reset to off before the scan, so a cancelled favourite or a card
				// that is no longer owned shows off after a repaint.
				favStatusBt.setImageResource(R.drawable.dt_fav_off_sel);
				activeStatusBt.setImageResource(R.drawable.active_b_off);
				card.setNeedColor(false); // >>先确定是否激活
				// Level 1 on a matching owned card means activated, the same rule cardIsActived
				// uses. The owned card's own dates replace the rule's date range whether or not it
				// is activated.
				for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
					CardRealData crd = UserData.getUser().getOwnCards().get(i);
					if (card.getRid() == crd.getRid()) {
						userOwnCard = crd;
						if (crd.getLevel() == 1) {
							card.setNeedColor(true); // >>设置彩色标志
							if (card.getBigColorImage() == null) {
								cardBigImage.setImageBitmap(BusinessStatic.tmpBigImage);
								cardChangeImage.setImageBitmap(BusinessStatic.tmpBigImage);
							} else {
								cardBigImage.setImageBitmap(card.getBigColorImage());
								cardChangeImage.setImageBitmap(card.getBigColorImage());
							}

							findViewById(R.id.txtLinShi).setVisibility(View.INVISIBLE);
							activeStatusBt.setImageResource(R.drawable.active_b_on);
							if ((discounts != null && discounts.length > 1)) {
								discountTv.setText(discounts[1]);
								discountTv2.setText(discounts[1]);
							}
							if (guides != null && guides.length > 1) {
								useGuideTv.setText(guides[1]);
								useGuideTv2.setText(guides[1]);
							}
						}
						try {
							limitTimeTv.setText(sd.format(sd.parse(crd.getStartTime())) + " 至 " + sd.format(sd.parse(crd.getEndTime())));
							limitTimeTv2.setText(sd.format(sd.parse(crd.getStartTime())) + " 至 " + sd.format(sd.parse(crd.getEndTime())));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (crd.isFav()) {
							favStatusBt.setImageResource(R.drawable.dt_fav_on_sel);
						}
						// Expired owned cards get the expired tag, and an invalid rule swaps in
						// the invalid tag image.
						if (crd.isExpired()) {
							ImageView statusTag = (ImageView) findViewById(R.id.cardFrontStatusTag);
							statusTag.setVisibility(View.VISIBLE);
							statusTag.setImageResource(R.drawable.card_expired_tag_b);
							if (card.isInvalide() == 1) {
								statusTag.setImageResource(R.drawable.card_invailde_tag_b);
							}
						}
					}
				}
				// A levelDefault of -1 tags the card as not cooperating; onClick and toActiveCard
				// also refuse use and activation in that case.
				if (card.getLevelDefault() == -1) {
					ImageView statusTag = (ImageView) findViewById(R.id.cardFrontStatusTag);
					statusTag.setVisibility(View.VISIBLE);
					statusTag.setImageResource(R.drawable.card_uncooper_tag_b);
				}
				// The big image is requested on every repaint; when it arrives,
				// onSingleImageFinish stores it on card and repaints again.
				List<CardRuleData> list = new ArrayList<CardRuleData>();
				list.add(card);
				CardImageReadHandler.readImageFromLocal(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_BIG);
				CardImageDownLoadHandler.sendImageDownLoadRequest(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_BIG);
			}
		});
	}

	/**
	 * 展示背面
	 */
	private void showCardBack(int cid, final String cardNO) {
		// Shows the back face with the card number, and sets both use buttons' tags to 1 so their
		// next press turns the card to the front. The small image is grey unless an owned card of
		// this rule is level 1, and the memo shows only when it is neither blank nor "null".
		cardSmallImage.setVisibility(View.VISIBLE);
		cardHandler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.cardBackLay).setVisibility(View.VISIBLE);
				findViewById(R.id.cardFrontLay).setVisibility(View.GONE);
				// Opens the ZXing encoder with the owned card number as CODE_128 data.
				btnBarCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
						intent.putExtra(
								"ENCODE_FORMAT",
								"CODE_128");
						intent.putExtra(
								"ENCODE_DATA",
								userOwnCard.getCardNO());
						intent.putExtra(
								"CardNo",
								userOwnCard.getCardNO());
						startActivity(intent);
					}
				});
				btnBarCode.setVisibility(View.VISIBLE);

				cardUseBt.setText("返回");
				cardUseBt.setTag(1);
				cardUseBt2.setText("正面");
				cardUseBt2.setTag(1);
				TextView cardNOTv = (TextView) findViewById(R.id.cardNo);
				cardNOTv.setText("No. " + cardNO);
				TextView cardNameAtBack = (TextView) findViewById(R.id.cardNameAtBack);
				cardNameAtBack.setText(card.getName());
				// >>根据是否激活改变显示的小图
				if (card.getSmallGrayImage() == null) {
					cardSmallImage.setImageBitmap(BusinessStatic.tmpSmallImage);
				} else {
					cardSmallImage.setImageBitmap(card.getSmallGrayImage());
				}
				card.setNeedColor(false); // >>先确定是否激活
				for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
					CardRealData crd = UserData.getUser().getOwnCards().get(i);
					if (card.getRid() == crd.getRid()) {
						userOwnCard = crd;
						if (crd.getLevel() == 1) {
							card.setNeedColor(true);
							if (card.getSmallColorImage() == null) {
								cardSmallImage.setImageBitmap(BusinessStatic.tmpSmallImage);
							} else {
								cardSmallImage.setImageBitmap(card.getSmallColorImage());
							}
						}
						if (crd.isExpired()) {
							ImageView statusTag = (ImageView) findViewById(R.id.cardBackStatusTag);
							statusTag.setVisibility(View.VISIBLE);
							statusTag.setImageResource(R.drawable.card_expired_tag_b);
							if (card.isInvalide() == 1) {
								statusTag.setImageResource(R.drawable.card_invailde_tag_b);
							}
						}
						if (!"".equals(crd.getMemo().trim()) && !"null".equals(crd.getMemo().trim())) {
							cardMemoTv.setText(crd.getMemo());
						}
					}
				}
				List<CardRuleData> list = new ArrayList<CardRuleData>();
				list.add(card);
				CardImageReadHandler.readImageFromLocal(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_SMALL);
				// The small image, once it arrives, repaints this back face through
				// onSingleImageFinish, but only while the back is visible.
				CardImageDownLoadHandler.sendImageDownLoadRequest(
						list,
						BusinessCardDetailActivity.this,
						IMAGE_TYPE_SMALL);
			}
		});
	}

	/**
	 * Restores the front face and sets both tags back to 0, so the next press of a use button goes
	 * through the use or activate path in onClick.
	 */
	private void showCardFront() {
		cardSmallImage.setVisibility(View.GONE);
		cardHandler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.cardFrontLay).setVisibility(View.VISIBLE);
				findViewById(R.id.cardBackLay).setVisibility(View.GONE);
				cardUseBt.setText("使用");
				btnBarCode.setVisibility(View.GONE);
				cardMemoTv.setVisibility(View.GONE);
				cardUseBt.setTag(0);
				cardUseBt2.setText("使用");
				cardUseBt2.setTag(0);
			}
		});
	}

	/**
	 * Highlights the tab matching the page index 0, 1 or 2 in white on the down background and
	 * greys the others with 0xFF808080; any other index changes nothing.
	 */
	public void setButtonColor(int positon) {
		switch (positon) {
		case 0:
			cardInfoBt.setBackgroundResource(R.drawable.home_vf_bt_down);
			cardDetailBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			storeActivityBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			cardInfoBt.setTextColor(Color.WHITE);
			cardDetailBt.setTextColor(0xFF808080);
			storeActivityBt.setTextColor(0xFF808080);
			break;
		case 1:
			cardInfoBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			cardDetailBt.setBackgroundResource(R.drawable.home_vf_bt_down);
			storeActivityBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			cardInfoBt.setTextColor(0xFF808080);
			cardDetailBt.setTextColor(Color.WHITE);
			storeActivityBt.setTextColor(0xFF808080);
			break;
		case 2:
			cardInfoBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			cardDetailBt.setBackgroundResource(R.drawable.home_vf_bt_up);
			storeActivityBt.setBackgroundResource(R.drawable.home_vf_bt_down);
			cardInfoBt.setTextColor(0xFF808080);
			cardDetailBt.setTextColor(0xFF808080);
			storeActivityBt.setTextColor(Color.WHITE);
			break;
		}
	}

	/**
	 * 向左翻页
	 */
	private void leftFlip() {
		// ViewFlipper.showPrevious wraps from page 0 to page 2. The new index then drives
		// setBtBackground, where page 2 loads coupons, and the tab colours.
		flipper.setInAnimation(mRightInAnimation);
		flipper.setOutAnimation(mRightOutAnimation);
		flipper.showPrevious();
		setBtBackground(flipper.getDisplayedChild());
		setButtonColor(flipper.getDisplayedChild());
	}

	/**
	 * 向右翻页
	 */
	private void rightFlip() {
		// showNext wraps from page 2 to page 0, which repaints the card face through
		// setBtBackground.
		flipper.setInAnimation(mLeftInAnimation);
		flipper.setOutAnimation(mLeftOutAnimation);
		flipper.showNext();
		setBtBackground(flipper.getDisplayedChild());
		setButtonColor(flipper.getDisplayedChild());
	}

	/**
	 * On screens no wider than 320 px the second use button is shown only on page 0. Page 2 loads
	 * the coupon list once, and only when the card has coupons, into a new CouponList; logged-in
	 * users get the login variant of the request.
	 */
	private void setBtBackground(int who) {
		if (who == 0) {
			setCardData2UI();
			if (dm.widthPixels <= 320) {
				cardUseBt2.setVisibility(View.VISIBLE);
			}
		} else if (who == 1) {
			if (dm.widthPixels <= 320) {
				cardUseBt2.setVisibility(View.GONE);
			}
		} else if (who == 2) { // >>优惠信息界面图片加载处理
			if (dm.widthPixels <= 320) {
				cardUseBt2.setVisibility(View.GONE);
			}
			if (couponGridAdapter != null) {
			}
			if (!couponLoaded && card.isHaveCoupon()) { // >>优惠列表只加载一次
				couponDatas = new CouponList();
				if (progress == null) {
					progress = new WindowProgress(context);
				}
				progress.showProgress();
				if (UserData.getUser().isLogin()) {
					cardSer.requireCouponListByLogin(cardId + "", UserData.getUser());
				} else {
					cardSer.requireCouponList(cardId + "");
				}
			}
		}
	}

	/**
	 * 处理激活码和登录返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode alone: an activation code from the activation screen is sent to
		// the service, and a finished login reloads the coupons with the user's session.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Constant.RESULT_CODE_CARD_ACTIVE) {
			activeCard(data.getStringExtra("ActiveCode"));
		} else if(resultCode == Constant.RESULT_CODE_LOGIN_DONE) {
			cardSer.requireCouponListByLogin(cardId + "", UserData.getUser());
		}
	}

	/**
	 * Rotates about the centre of the front layer with depth 120, over 500 ms, accelerating;
	 * fillAfter keeps the end pose. BACK_1 and FRONT_2 animate the front layer, and BACK_2 and
	 * FRONT_1 animate the back, so each turn is 0→90 on the leaving face, a face swap, then -90→0
	 * on the arriving face.
	 */
	private void applyRotation(int position, float start, float end, boolean revese, int step) {

		// Find the center of the container
		final float centerX = this.cardFrontLay.getWidth() / 2.0f;
		final float centerY = this.cardFrontLay.getHeight() / 2.0f;

		Rotate3d rotation =
				new Rotate3d(
						start,
						end,
						centerX,
						centerY,
						120.0f,
						revese);
		rotation.setDuration(500);

		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(
				position,
				step));

		if (step == DisplayNextView.STEP_SHOW_BACK_1) {
			cardFrontLay.startAnimation(rotation);
		} else if (step == DisplayNextView.STEP_SHOW_BACK_2) {
			cardBackLay.startAnimation(rotation);
		} else if (step == DisplayNextView.STEP_SHOW_FRONT_1) {
			cardBackLay.startAnimation(rotation);
		} else if (step == DisplayNextView.STEP_SHOW_FRONT_2) {
			cardFrontLay.startAnimation(rotation);
		}
	}

	@Override
	protected void onResume() {
		// The physical-card button is hidden when the toHidePhy extra asked for it, and looks
		// bound when the local database has a physical card for this rule.
		if (!toHidePhy) {
			btnPhyCard.setVisibility(View.VISIBLE);
		} else {
			btnPhyCard.setVisibility(View.GONE);
		}
		if (hasPhysicalCard() != -1) {
			btnPhyCard.setBackgroundResource(R.drawable.dt_phy_on_sel);
		} else {
			btnPhyCard.setBackgroundResource(R.drawable.dt_phy_off_sel);
		}
		super.onResume();
	}

	/**
	 * 卡片翻转动画的分步处理
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		/**
		 * Step ids carried by each listener: odd steps end with a face swap and start the matching
		 * even step, and even steps end the chain.
		 */
		private static final int STEP_SHOW_BACK_1 = 1;
		private static final int STEP_SHOW_BACK_2 = 2;
		private static final int STEP_SHOW_FRONT_1 = 3;
		private static final int STEP_SHOW_FRONT_2 = 4;
		private final int mStep;

		private DisplayNextView(int position, int step) {
			this.mStep = step;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// At the end of the first half the faces are swapped and the second half is started;
			// the back is shown only when userOwnCard exists, though the rotation continues either
			// way.
			if (mStep == STEP_SHOW_BACK_1) {
				if (userOwnCard != null) {
					showCardBack(
							userOwnCard.getId(),
							userOwnCard.getCardNO());
				}
				applyRotation(
						0,
						-90,
						0,
						false,
						STEP_SHOW_BACK_2);
			} else if (mStep == STEP_SHOW_BACK_2) {

			} else if (mStep == STEP_SHOW_FRONT_1) {
				showCardFront();
				applyRotation(
						0,
						-90,
						0,
						false,
						STEP_SHOW_FRONT_2);
			} else if (mStep == STEP_SHOW_FRONT_2) {

			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Receives touches no child consumed. A drop of more than 120 px from down to up goes
		// forward: down at 300 and up at 150 gives 150 > 120, so rightFlip runs; the opposite
		// direction goes back.
		boolean consumed = true;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			preX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (preX - x > swipe_min_dis) {
				rightFlip();
				return consumed;
			}
			if (x - preX > swipe_min_dis) {
				leftFlip();
				return consumed;
			}
			break;
		default:
			break;
		}
		consumed = super.onTouchEvent(event);
		return consumed;
	}

	/**
	 * Set to true in onClick just before a use request for an owned, activated card; the
	 * DONE_CARD_USE result turns the card to its back only while it is still false.
	 */
	private boolean haveRealCard ; // >>记录有无实体卡

	@Override
	public void onClick(View v) {
		// An open enlarged image or card-number overlay is closed first, and that click does
		// nothing more; only when neither is open is the view id dispatched.
		if (progress != null) {
			dismissProgress();
		}
		final int vId = v.getId();
		if (manimationSet != null) { // >>先收起放大的图片
			// The shrink runs from 2.25 to 0.44 on top of the grow in the same set: 2.25 × 0.44 ≈
			// 0.99, so the image returns to about its normal size before it is hidden.
			ScaleAnimation scaleAnimation = new ScaleAnimation(2.25f, 0.44f, 2.25f, 0.44f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f);
			scaleAnimation.setDuration(400);
			manimationSet.addAnimation(scaleAnimation);
			manimationSet.setFillAfter(false);
			cardChangeImage.startAnimation(manimationSet);
			manimationSet = null;
			imgChangeLay.setVisibility(View.GONE);
			cardChangeImage.setVisibility(View.GONE);
		} else if (cardNoAnim != null) { // >>先收起卡号显示层
			Animation ani1 = AnimationUtils.loadAnimation(context, R.anim.anim_scale_out);
			cardNoAnimLay.startAnimation(ani1);
			cardNoAnim = null;
			cardNoAnimLay.setVisibility(View.GONE);
			imgChangeLay.setVisibility(View.GONE);
		} else if (vId == R.id.btnCommit || vId == R.id.btnCommitLay) {
			Intent intent = new Intent(this, BusinessFeedbackActivity.class);
			intent.putExtra("fromOpinion", true);
			intent.putExtra("cardId", cardId);
			intent.putExtra("cardName", card.getName());
			startActivity(intent);
		} else if (vId == R.id.btnCloudShop) {
			if (CommonUtil.haveInternet(this)) {
				// With no URL yet, the first press only fetches the shop list; the page opens on a
				// later press once the DONE_GET_CLOUDSHOP result has stored the URL.
				if (card.getCloudShopURL() == null) {
					cardSer.getCloudShop();
				} else {
					Intent intent = new Intent(context, BusinessWebviewActivity.class);
					intent.putExtra("cardId", cardId);
					intent.putExtra("cloudShopURL", card.getCloudShopURL());
					startActivity(intent);
				}
			} else {
				CommonUtil.showChooiceDialog(context, "温馨提示", "当前没有网络，是否进行设置？", "设置", "取消", null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
			}
		} else if (vId == R.id.btnBarCode) {
			Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_FORMAT", "CODE_128");
			intent.putExtra("ENCODE_DATA", userOwnCard.getCardNO());
			intent.putExtra("CardNo", userOwnCard.getCardNO());
			startActivity(intent);
		} else if (vId == R.id.cardBigImage) { // >>图片放大
			imgChangeLay.setVisibility(View.VISIBLE);
			imgChangeLay.getBackground().setAlpha(100);
			cardChangeImage.setVisibility(View.VISIBLE);
			// Copies the bitmap currently shown, so the zoomed view matches the grey or colour
			// face chosen by the last repaint.
			cardChangeImage.setImageBitmap(((BitmapDrawable) cardBigImage.getDrawable()).getBitmap());
			AnimationSet animationSet = new AnimationSet(true);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2.25f, 1, 2.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f);
			scaleAnimation.setDuration(500);
			animationSet.addAnimation(scaleAnimation);
			animationSet.setFillAfter(true);
			cardChangeImage.startAnimation(animationSet);
			manimationSet = animationSet;
		} else if (vId == R.id.cardInfo) {
			// >>切换页面
			if (flipper.getDisplayedChild() == 1) {
				leftFlip();
			}
			if (flipper.getDisplayedChild() == 2) {
				rightFlip();
			}
		} else if (vId == R.id.cardDetail) {
			// >>切换页面
			if (flipper.getDisplayedChild() == 0) {
				rightFlip();
			}
			if (flipper.getDisplayedChild() == 2) {
				leftFlip();
			}
		} else if (vId == R.id.storeActivity) {
			// >>切换页面
			if (flipper.getDisplayedChild() == 0) {
				leftFlip();
			}
			if (flipper.getDisplayedChild() == 1) {
				rightFlip();
			}
		} else if (vId == R.id.favStatus) {
			// An invalid rule cannot be favourited. A matching owned card already marked fav is
			// removed from favourites; in every other case the rule is added.
			if (card.isInvalide() == 1) { // >>该商圈卡作废
				sendMessage2UI("此会员卡已经作废,无法收藏!");
				return;
			}
			if (CommonUtil.haveInternet(this)) {
				if (UserData.getUser().isLogin()) {
					for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
						CardRealData crd = UserData.getUser().getOwnCards().get(i);
						if (card.getRid() == crd.getRid() && crd.isFav()) {
							showProgress();
							cardSer.delCardFav(crd.getId(), UserData.getUser());
							return;
						}
					}
					showProgress();
					cardSer.addCard2Fav(card.getRid(), UserData.getUser());
				} else {
					loginFlow("重新自动登录中,请稍后...", true, false, true);
				}
			} else {
				CommonUtil.showChooiceDialog(context, "温馨提示", "当前没有网络，是否进行设置？", "设置", "取消", null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
			}
		} else if (vId == R.id.activeStatus) {
			toActiveCard();
		} else if (vId == R.id.useCard || vId == R.id.useCard2) {
			// The button tag says which face is showing: 0 runs use or activation on the front,
			// and any other value turns the card back to the front.
			if (card.getLevelDefault() == -1) {
				sendMessage2UI("尚未合作商户,会员卡暂时无法使用");
				return;
			}
			int cardTag = (Integer) v.getTag();
			if (cardTag == 0) {
				if (UserData.getUser().isLogin() || UserData.getUser().isLocal()) {
					if (cardIsActived()) {
						for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
							CardRealData crd = UserData.getUser().getOwnCards().get(i);
							if (card.getRid() == crd.getRid()) {
								haveRealCard = true;
								Bitmap image;
								if (card.getSmallColorImage() == null) {
									image = BusinessStatic.tmpSmallImage;
								} else {
									image = card.getSmallColorImage();
								}
								// For an owned, activated card the number overlay always opens,
								// but the use request is sent only when the card is not expired;
								// expired or invalid cards get a message instead.
								cardNoAnimLay.setVisibility(View.VISIBLE);
								txtCardNo.setText("No." + userOwnCard.getCardNO());
								imgSmall.setImageBitmap(image);
								imgChangeLay.setVisibility(View.VISIBLE);
								imgChangeLay.getBackground().setAlpha(100);
								Animation ani = AnimationUtils.loadAnimation(context, R.anim.anim_scale_in);
								cardNoAnimLay.startAnimation(ani);
								cardNoAnim = ani;
								if (!crd.isExpired()) {
									cardSer.useCard(card.getRid(), UserData.getUser());
								} else {
									if (card.isInvalide() == 1) {
										sendMessage2UI("此会员卡已经作废,无法使用!");
										return;
									}
									sendMessage2UI("会员卡已经过期,请到商家处续卡!");
								}
								return;
							}
						}

						if (card.isInvalide() == 1) {
							sendMessage2UI("此会员卡已经作废,无法使用!");
							return;
						}
						showProgress();
						cardSer.useCard(card.getRid(), UserData.getUser());
					} else {
						toActiveCard();
					}
				} else {
					if (CommonUtil.haveInternet(context)) {
						loginFlow("重新自动登录中,请稍后...", true, false, true);
					} else {
						createNetwordSetDialog();
					}
				}
			} else {
				applyRotation(
						0,
						0,
						90,
						true,
						DisplayNextView.STEP_SHOW_FRONT_1);
			}
		} else if (vId == R.id.back) {
			finish();
		} else if (vId == R.id.cardSmallImage) {
			applyRotation(0, 0, 90, true, DisplayNextView.STEP_SHOW_FRONT_1);
		} else if (vId == R.id.btnPhyCard) {// 实物卡处理
			// Binding needs an own card of this rule, from a favourite or an activation, and a
			// logged-in or local user. With no bound physical card the choice screen opens;
			// otherwise the info screen opens for the first bound one.
			boolean hasECard = false;
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				CardRealData crd = UserData.getUser().getOwnCards().get(i);
				if (card.getRid() == crd.getRid()) {
					hasECard = true;
					break;
				}
			}
			if (!hasECard) {
				CommonUtil.toast(context, "收藏或激活后才能绑定实物卡哦！");
				return;
			}
			if (!UserData.getUser().isLocal() && !UserData.getUser().isLogin()) {
				Intent intent = new Intent(this, BusinessLoginRegActivity.class);
				startActivity(intent);
				return;
			}
			int pid = hasPhysicalCard();
			CardRealData crd = null;
			// The loop stops at the entry whose rid equals cardId; the e-card id and number passed
			// on come from that entry.
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				crd = UserData.getUser().getOwnCards().get(i);
				if (crd.getRid() == cardId) {
					break;
				}
			}
			int eCardId = 0;
			String eCardNum = null;
			if (crd != null) {
				eCardId = crd.getId();
				eCardNum = crd.getCardNO();
			}
			if (pid == -1) {
				Intent intent = new Intent(this, PhysicalCardChoiceActivity.class);
				intent.putExtra("rid", cardId);// cardId传递的是它的rid.
				intent.putExtra("eCardId", eCardId);
				intent.putExtra("eCardNum", eCardNum);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, PhysicalCardAddAndInfoActivity.class);
				intent.putExtra("isEdit", false);
				intent.putExtra("id", pid);
				intent.putExtra("rid", cardId);// cardId传递的是它的rid.
				intent.putExtra("eCardId", eCardId);
				intent.putExtra("eCardNum", eCardNum);
				intent.putExtra("detailToDetail", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Checks run in a fixed order: non-cooperating merchant, no activation places left (exactly
	 * 0), network, login, then the state of any owned card. An already activated card only shows a
	 * toast, and an expired or invalid one gets a message.
	 */
	private void toActiveCard() {
		if (card.getLevelDefault() == -1) {
			sendMessage2UI("尚未合作商户,会员卡暂时无法激活");
			return;
		}
		if (activeLeftNum == 0) {
			sendMessage2UI("激活名额数量已满，需等再次发放");
			return;
		}
		if (CommonUtil.haveInternet(this)) {
			if (UserData.getUser().isLogin()) {
				for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
					CardRealData crd = UserData.getUser().getOwnCards().get(i);
					if (card.getRid() == crd.getRid()) {
						if (crd.getLevel() == 1) {
							CommonUtil.toast(this, "您已经激活此会员卡");
							return;
						}
						if (!crd.isExpired()) {
							activeCard();
						} else {
							if (card.isInvalide() == 1) {
								sendMessage2UI("此会员卡已经作废,无法激活!");
								return;
							}
							sendMessage2UI("会员卡已经过期,无法激活,请到商家处续卡!");
						}
						return;
					}
				}

				if (card.isInvalide() == 1) {
					sendMessage2UI("此会员卡已经作废,无法激活!");
					return;
				}
				activeCard();
			} else {
				loginFlow("重新自动登录中,请稍后...", true, false, true);
			}
		} else {
			createNetwordSetDialog();
		}
	}

	private void createNetwordSetDialog() {
		CommonUtil.showChooiceDialog(context, "温馨提示", "当前没有网络，是否进行设置？", "设置", "取消", null, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		}, null);
	}

	/**
	 * 判定是否有绑定实体卡,绑定的实体卡将以第一张为准
	 */
	private int hasPhysicalCard() {
		// Returns the id of the first local physical card of the current user whose rule id equals
		// cardId, or -1 when none matches.
		int re = -1;
		List<PhysicalCard> li = pyhCardDBHelp.getAllPhyCards(UserData.getUser().getId());
		for (PhysicalCard pc : li) {
			if (cardId == pc.getCardRuleId()) {
				re = pc.getId();
				break;
			}
		}
		return re;
	}

	/**
	 * Opens the activation screen with the rule's activation text and whether a code is required
	 * (isNeedCode() == 1); its result comes back to onActivityResult, which tests only the result
	 * code.
	 */
	private void activeCard() {
		Intent intent = new Intent(this, BusinessCardActiveActivity.class);
		intent.putExtra("ActiveRule", card.getCardActiveRule());
		if (card.isNeedCode() == 1) {
			intent.putExtra("NeedCode", true);
		} else {
			intent.putExtra("NeedCode", false);
		}
		intent.putExtra("rid", cardId);
		startActivityForResult(intent, 1);
	}

	private void activeCard(String activeCode) {
		// Sends the code together with the rule id and the current user; the result arrives as
		// DONE_CARD_ACTIVE or an error.
		showProgress();
		cardSer.activeCard(
				card.getRid(),
				activeCode,
				UserData.getUser());
	}

	/**
	 * Resolves card off the main thread. It is looked up in the static CARD_RULES_EXIST list by
	 * rid, or read from the cardRuleData extra when readDataFromDB is set. If no entry matches,
	 * card stays null.
	 */
	private void initDatas() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// prepare lets code on this thread create Handlers. The looper is quit once the
				// card is resolved, so loop returns at once and the thread ends.
				Looper.prepare();
				Intent intent = getIntent();
				cardId = intent.getIntExtra(
						"CardId",
						0);
				toHidePhy = intent.getBooleanExtra(
						"toHidePhy",
						false);
				boolean readDataFromDB = intent.getBooleanExtra("readDataFromDB", false);
				boolean fromCouponAction = getIntent().getBooleanExtra("fromCouponAction", false);
				if (!readDataFromDB) {
					for (int i = 0; i < CardRuleData.CARD_RULES_EXIST.size(); i++) {
						CardRuleData cd = CardRuleData.CARD_RULES_EXIST.get(i);
						if (cd.getRid() == cardId) {
							card = cd;
							break;
						}
					}
				} else {
					card = (CardRuleData) intent.getSerializableExtra("cardRuleData");
					if (fromCouponAction) {
						// Only the serialized card is forced to report coupons; the page flip
						// below applies to both sources.
						card.setHaveCoupon(true);
					}
				}
				// On page 0, showPrevious wraps to the last child, index 2, so a visit from a
				// coupon opens on the third page. The flip touches views, so it runs on the main
				// thread.
				if (fromCouponAction) {
					cardHandler.post(new Runnable() {
						@Override
						public void run() {
							leftFlip();
						}
					});
				}
				// Queued after the flip, so the main thread runs the flip first and the first full
				// repaint second.
				cardHandler.sendEmptyMessage(8888);
				// Nothing more comes to this thread: its looper ends, and the thread with it.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}


	/**
	 * Binds views and listeners and creates the service and the physical-card database helper. It
	 * must run before any handler message or click, since both use these fields.
	 */
	private void initView() {
		context = this;
		cardSer = new BusinessCardService(this);
		pyhCardDBHelp = new PhyCardDBHelp(this);

		findViewById(R.id.btnCommit).setOnClickListener(this);
		((TextView) findViewById(R.id.btnCommit)).getPaint().setUnderlineText(true);
		findViewById(R.id.btnCommitLay).setOnClickListener(this);

		activeLeftLay = (LinearLayout) this.findViewById(R.id.activeLeftLay);
		imgChangeLay = (LinearLayout) findViewById(R.id.imgChangeLay);
		imgChangeLay.setOnClickListener(this);
		cardNoAnimLay = (FrameLayout) findViewById(R.id.cardNoAnimLay);
		txtCardNo = (TextView) findViewById(R.id.cardNo2);
		imgSmall = (ImageView) findViewById(R.id.cardSmallImage2);
		// Alpha 64 of 255 makes the remaining-count layer about a quarter opaque; the zoom and
		// number overlays use 100.
		activeLeftLay.getBackground().setAlpha(64);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		addressLay = (LinearLayout) findViewById(R.id.addressLay);
		grdCoupon = (GridView) findViewById(R.id.grdCoupon);
		grdCoupon.setOnScrollListener(this);
		btnBarCode = (Button) findViewById(R.id.btnBarCode);
		btnBarCode.setOnClickListener(this);
		btnPhyCard = (Button) findViewById(R.id.btnPhyCard);
		btnPhyCard.setOnClickListener(this);
		// >>应用手机滑动切换
		flipper = (ViewFlipper) findViewById(R.id.card_detail_flipper);
		flipper.setAnimateFirstView(true);
		mLeftInAnimation = AnimationUtils.loadAnimation(
				this,
				R.anim.push_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(
				this,
				R.anim.push_left_out);
		mRightInAnimation = AnimationUtils.loadAnimation(
				this,
				R.anim.push_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(
				this,
				R.anim.push_right_out);
		linLayout = (LinearLayout) findViewById(R.id.linLayout);
		cardBigImage = (ImageView) findViewById(R.id.cardBigImage);
		cardBigImage.setOnClickListener(this);
		cardChangeImage = (ImageView) findViewById(R.id.cardChangeImage);
		cardLay = (RelativeLayout) findViewById(R.id.cardLay);
		cardLay.setOnClickListener(this);
		cardNameTv = (TextView) findViewById(R.id.cardName);
		discountTv = (TextView) findViewById(R.id.discount);
		limitTimeTv = (TextView) findViewById(R.id.limitTime);
		useGuideTv = (TextView) findViewById(R.id.useGuide);
		favStatusBt = (ImageView) findViewById(R.id.favStatus);
		favStatusBt.setOnClickListener(this);
		activeStatusBt = (ImageView) findViewById(R.id.activeStatus);
		activeStatusBt.setOnClickListener(this);
		cardSmallImage = (ImageView) findViewById(R.id.cardSmallImage);
		cardSmallImage.setOnClickListener(this);
		imgSmallCoupon = (ImageView) findViewById(R.id.imgSmallCoupon);
		btnCloudShop = (Button) findViewById(R.id.btnCloudShop);
		btnCloudShop.setOnClickListener(this);
		cardUseBt = (Button) findViewById(R.id.useCard);
		cardUseBt2 = (Button) findViewById(R.id.useCard2);
		LinearLayout bottomLay = (LinearLayout) findViewById(R.id.bottomLay);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screens wider than 320 px use the bottom bar's use button, and narrower ones use the
		// second button. Only the chosen button gets a listener and tag 0, and onClick unboxes
		// that tag as an Integer.
		if (dm.widthPixels > 320) {
			bottomLay.setVisibility(View.VISIBLE);
			cardUseBt2.setVisibility(View.GONE);
			cardUseBt.setOnClickListener(this);
			cardUseBt.setTag(0);
		} else {
			bottomLay.setVisibility(View.GONE);
			cardUseBt.setVisibility(View.GONE);
			cardUseBt2.setVisibility(View.VISIBLE);
			cardUseBt2.setOnClickListener(this);
			cardUseBt2.setTag(0);
		}
		favStatusBt.setOnClickListener(this);
		activeStatusBt.setOnClickListener(this);
		storeNameTv = (TextView) findViewById(R.id.storeName);
		storeTelTv = (TextView) findViewById(R.id.storeTel);
		storeAddressTv = (TextView) findViewById(R.id.storeAddress);
		storeIntroTv = (TextView) findViewById(R.id.storeIntro);
		activityTv = (TextView) findViewById(R.id.activityName);
		activityIntroTv = (TextView) findViewById(R.id.activityIntro);
		discountTv2 = (TextView) findViewById(R.id.discount2);
		limitTimeTv2 = (TextView) findViewById(R.id.limitTime2);
		useGuideTv2 = (TextView) findViewById(R.id.useGuide2);

		cardInfoBt = (Button) findViewById(R.id.cardInfo);
		cardDetailBt = (Button) findViewById(R.id.cardDetail);
		storeActivityBt = (Button) findViewById(R.id.storeActivity);
		cardInfoBt.setOnClickListener(this);
		cardDetailBt.setOnClickListener(this);
		storeActivityBt.setOnClickListener(this);

		cardMemoTv = (TextView) findViewById(R.id.cardMemo);
		cardMemoTv.getPaint().setUnderlineText(true);
		cardMemoTv.setOnClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);

		// The same swipe listener goes on the card, both scroll views and the coupon grid, so
		// horizontal swipes over them still change pages.
		cardLay.setOnTouchListener(scrollTouch);
		findViewById(R.id.srcCard).setOnTouchListener(scrollTouch);
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
		sv.setOnTouchListener(scrollTouch);
		ScrollView sv2 = (ScrollView) findViewById(R.id.scrollView2);
		sv2.setOnTouchListener(scrollTouch);
		grdCoupon.setOnTouchListener(scrollTouch);

		// applyRotation takes the centre of both faces from the front layer's size.
		cardFrontLay = (ViewGroup) findViewById(R.id.cardFrontLay);
		cardBackLay = (ViewGroup) findViewById(R.id.cardBackLay);
	}


	/**
	 * Start coordinates are kept from ACTION_DOWN. On ACTION_UP, e.g. down (100,200) and up
	 * (260,230), dx is 160 > 120 and dy is 30 < 250, so leftFlip runs and the event is consumed;
	 * otherwise false lets the view scroll or click as usual.
	 */
	private View.OnTouchListener scrollTouch = new View.OnTouchListener() {
		int x, y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = (int) event.getX();
				y = (int) event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(event.getY() - y) < swipe_max_dis) {
					if (event.getX() - x > swipe_min_dis) {
						// >>向右滑动处理
						leftFlip();
						return consumed;
					} else if (x - event.getX() > swipe_min_dis) {
						// >>向左滑动处理
						rightFlip();
						return consumed;
					}
				}
			}
			return false;
		}
    };

	@Override
	public void userLogin() {
		// Called through the UserData.loginBrodcast hook registered in onStart; it repaints with
		// the new user's own cards.
		refreshView();
	}

	@Override
	protected void refreshView() {
		super.refreshView();
		setCardData2UI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (couponGridAdapter != null) {
		}
		// The hook is one static field, so the screen started most recently receives login
		// notices.
		UserData.loginBrodcast = this;
	}

	@Override
	protected void onDestroy() {
		// Drops the big bitmaps from card, which may be the shared object held in
		// CARD_RULES_EXIST, and empties the coupon list.
		super.onDestroy();
		card.setBigColorImage(null);
		card.setBigGrayImage(null);
		if (couponDatas != null) {
			couponDatas.clear();
		}
	}
	
	@Override
	public void onSingleImageFinish(int id, int imageType, Bitmap colorImage, Bitmap grayImage) {
		// Big images are stored on card and trigger a full repaint. Coupon images are set on each
		// coupon with that id, then a message with the id goes to the handler to refresh the grid.
		if (imageType == IMAGE_TYPE_BIG) {
			if (id == card.getRid()) {
				card.setBigColorImage(colorImage);
				card.setBigGrayImage(grayImage);
				setCardData2UI();
			}
		} else if (imageType == IMAGE_TYPE_SMALL) {
			if (id == card.getRid()) {
				card.setSmallColorImage(colorImage);
				card.setSmallGrayImage(grayImage);
				// The back is repainted with its new image only while it shows: a late image
				// does not turn the card over.
				if (userOwnCard != null && cardBackLay.getVisibility() == View.VISIBLE) {
					showCardBack(userOwnCard.getId(), userOwnCard.getCardNO());
				}
			}
		} else if (imageType == IMAGE_TYPE_COUPON) {
			if (couponDatas != null) {
				for (int i = 0; i < couponDatas.size(); i++) {
					if (couponDatas.get(i).getId() == id) {
						couponDatas.get(i).setSmallColorImage(colorImage);
					}
				}
				Message imgMsg = cardHandler.obtainMessage();
				imgMsg.arg1 = id;
				imgMsg.what = IMAGE_TYPE_COUPON;
				cardHandler.sendMessage(imgMsg);
			} else {
				System.out.println("couponDatas null");
			}
		}
	}

	@Override
	public void onCardsVersionChecked(boolean status, String haveNewVersionCardIds) {
	}

	/**
	 * True when any owned card with the same rid is at level 1; the whole list is scanned without
	 * stopping early.
	 */
	public boolean cardIsActived() {
		boolean result = false;
		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData crd = UserData.getUser().getOwnCards().get(i);
			if (card.getRid() == crd.getRid() && crd.getLevel() == 1) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back closes an open zoom or number overlay and consumes the key; only when neither
			// is open does it reach the default handling.
			if (manimationSet != null) {
				ScaleAnimation scaleAnimation = new ScaleAnimation(2.25f, 0.44f, 2.25f, 0.44f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f);
				scaleAnimation.setDuration(400);
				manimationSet.addAnimation(scaleAnimation);
				manimationSet.setFillAfter(false);
				cardChangeImage.startAnimation(manimationSet);
				manimationSet = null;
				imgChangeLay.setVisibility(View.GONE);
				cardChangeImage.setVisibility(View.GONE);
				return consumed;
			}
			else if (cardNoAnim != null) {
				Animation ani1 = AnimationUtils.loadAnimation(context,R.anim.anim_scale_out);
				cardNoAnimLay.startAnimation(ani1);
				cardNoAnim = null;
				cardNoAnimLay.setVisibility(View.GONE);
				imgChangeLay.setVisibility(View.GONE);
				return consumed;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The last reported scroll state; onScroll requests images only while it is idle, so a fling
	 * does not queue requests for items it passes.
	 */
	private int scrollState = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, the stored visible range is passed to cleanImageCache, and images
		// are then requested for the same range.
		this.scrollState = scrollState;
		if(scrollState == SCROLL_STATE_IDLE){
			CouponData.cleanImageCache(couponDatas, firstVisibleItem, firstVisibleItem + visibleItemCount);
			sendCardImageRequest(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	private int firstVisibleItem, visibleItemCount, totalItemCount;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Calls with nothing visible are ignored, so the stored range keeps the last real window.
		if(visibleItemCount == 0){
			return;
		}
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		if(scrollState == SCROLL_STATE_IDLE){
			sendCardImageRequest(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	private void sendCardImageRequest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Requests images only for the visible slice: first 4 and count 6 give items 4 to 9. The
		// pending read and download queues are emptied first so the newest window takes their
		// place.
		if(couponDatas.size() == 0){
			return;
		}
		List<CouponData> list = couponDatas.subList(
				firstVisibleItem,
				firstVisibleItem + visibleItemCount);
		CardImageReadHandler.cleanReadArray();
		CardImageDownLoadHandler.cleanDownloadArray();
		CardImageDownLoadHandler.sendCouponImageDownLoadRequest(list, this, IMAGE_TYPE_COUPON);
	}

}
