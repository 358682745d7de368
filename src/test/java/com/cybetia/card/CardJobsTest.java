/*
 * Each test starts from the app's main screen, opens one card's detail through open, and does a
 * job by tapping and typing while it waits for toasts, activities or drawables. The results are
 * checked on screen and in the request logs that AppRunner.server keeps. loggedIn logs in through
 * AppRunner.login. image tells which drawable resource an ImageView was made from, so favourite
 * and active states are checked without reading pixels. prefs reads the userconfig preferences,
 * where the app keeps a use it could not send.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.cybetia.card.activity.BusinessCardActiveActivity;
import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessFeedbackActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.CardsMapActivity;
import com.cybetia.card.server.ApiServer;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.MapItem;
import com.google.zxing.client.android.EncodeActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs of one card: detail, favourite, activate, use (number, barcode, offline), store map, rating. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

	@Test
	public void cardDetailShowsCardStoresCouponsAndActivationsLeft() {
		AppRunner app = AppRunner.toMain();
		BusinessCardDetailActivity detail = open(app, "西湖咖啡");
		List<String> card = app.texts();
		// Each string must equal one shown text exactly, because texts() lists whole texts; for
		// example, the discount line keeps its two spaces.
		for (String s : new String[] {"西湖咖啡", "100张", "激活前:9.5折  激活后:8.8折", "2013-01-01 至 2030-12-31", "出示会员卡享折扣", "激活"}) {
			assertTrue(s + " in " + card, card.contains(s));
		}
		app.tap("商家优惠").untilShown("西湖咖啡满50减10元").untilShown("西湖咖啡拿铁买一送一");
		List<String> store = app.texts();
		for (String s : new String[] {"文三路1号", "0571-88880001", "江南大道2号", "0571-88880002\n0571-88880003", "西湖边的精品咖啡馆"}) {
			assertTrue(s + " in " + store, store.contains(s));
		}
		// Opening the detail is logged by the server as a browse, and its first entry carries rid
		// 1001.
		assertEquals(1001, ((Number) AppRunner.server.log("browses").get(0).get("rid")).intValue());
		GridView coupons = detail.findViewById(R.id.grdCoupon);
		// Polls until the coupon grid has exactly two children and none of them still shows the
		// shared BusinessStatic.tmpSmallImage bitmap, compared by identity, so every coupon shows
		// its own image.
		app.until("coupon images", () -> {
			for (int i = 0; i < coupons.getChildCount(); i++) {
				ImageView image = coupons.getChildAt(i).findViewById(R.id.imgCoupon);
				if (((BitmapDrawable) image.getDrawable()).getBitmap() == BusinessStatic.tmpSmallImage) {
					return false;
				}
			}
			return coupons.getChildCount() == 2;
		});
		// Waits until AppRunner.running no longer reports work for the detail activity, so the
		// test ends with it idle.
		app.until("the detail's worker ended", () -> !AppRunner.running(BusinessCardDetailActivity.class));
	}

	@Test
	public void favouriteNeedsLoginThenAddsAndCancelsAndVoidCardIsRefused() {
		AppRunner app = AppRunner.toMain();
		BusinessCardDetailActivity first = open(app, "丽人美容");
		// A guest's tap is refused with this toast, and the app moves on to the login screen.
		app.tap(R.id.favStatus).untilToast("请您先登录或注册...");
		app.until(BusinessLoginRegActivity.class);
		app.tap(R.id.btnLog).type(R.id.userLoginName, "test").type(R.id.userLoginPwd, "123456").tap(R.id.loginBt);
		app.until(BusinessCardDetailActivity.class);
		// The star's state is read from the resource its drawable was made from: dt_fav_on_sel
		// once the card is a favourite, dt_fav_off_sel after the cancel.
		app.tap(R.id.favStatus).until("favourite", () -> image(first, R.id.favStatus) == R.drawable.dt_fav_on_sel);
		app.back().until(BusinessCardActivity.class);
		app.tap(R.id.cardsFavBt);
		BusinessCardDetailActivity fromFavourites = open(app, "丽人美容");
		app.tap(R.id.favStatus).until("not favourite", () -> image(fromFavourites, R.id.favStatus) == R.drawable.dt_fav_off_sel);
		app.back().until(BusinessCardActivity.class);
		// One step lets the favourites tab redraw after the cancel, so 丽人美容 is no longer among its
		// texts.
		app.step();
		assertFalse(app.texts().contains("丽人美容"));

		// No seed or catalogue card is void: the rule is checked on a card made void in memory.
		app.tap(R.id.cardsBagBt);
		open(app, "丽人美容");
		// rid 1002 is the card just opened (丽人美容). Only the rule object in CARD_RULES_EXIST is
		// changed, so the app's next favourite check meets a void card.
		for (CardRuleData c : CardRuleData.CARD_RULES_EXIST) {
			if (c.getRid() == 1002) {
				c.setInvalide(1);
			}
		}
		app.tap(R.id.favStatus).untilToast("此会员卡已经作废,无法收藏!");
	}

	@Test
	public void activationRefusesBadFormsAndNoActivationsLeftAndActivatesWithCode() {
		AppRunner app = loggedIn();
		open(app, "欢乐KTV");
		// 欢乐KTV has no activations left, so the tap gives a toast and the detail stays on top.
		app.tap(R.id.activeStatus).untilToast("激活名额数量已满，需等再次发放");
		assertTrue(app.top() instanceof BusinessCardDetailActivity);
		app.back().until(BusinessCardActivity.class);

		BusinessCardDetailActivity detail = open(app, "银泰百货");
		// The count reads 20张 before activation and 19张 after, since one activation takes one
		// place.
		assertTrue(app.texts().contains("20张"));
		app.tap(R.id.activeStatus).until(BusinessCardActiveActivity.class);
		// The form checks come in this order: an empty name, then a ten-digit phone, then an empty
		// code, then a code the server rejects. Each toast is awaited before the next edit.
		app.type(R.id.edtName, "").tap(R.id.active).untilToast("请输入真实姓名...");
		app.type(R.id.edtName, "张三").type(R.id.edtPhone, "1380000000").tap(R.id.active).untilToast("手机号码格式错误...");
		app.type(R.id.edtPhone, "13800000000").tap(R.id.active).untilToast("请输入激活码...");
		app.type(R.id.activeCode, "YT0000").tap(R.id.active).untilToast("激活码无效,激活失败");
		// A rejected code returns to the detail, so the activation screen is opened again for the
		// good code.
		app.tap(R.id.activeStatus).until(BusinessCardActiveActivity.class);
		app.type(R.id.activeCode, "YT2013A").tap(R.id.active);
		app.until("active", () -> image(detail, R.id.activeStatus) == R.drawable.active_b_on);
		// After success the detail shows the count one lower, the activated discount and the card
		// number entry.
		app.untilShown("19张").untilShown("9折").untilShown("卡号");
	}

	@Test
	public void useShowsNumberAndBarcodeAndInactiveCardLeadsToActivation() {
		AppRunner app = loggedIn();
		open(app, "丽人美容");
		// 丽人美容 is not active for this user, so its 激活 entry leads to activation; both screens are
		// then left with back.
		app.tap("激活").until(BusinessCardActiveActivity.class);
		app.back().until(BusinessCardDetailActivity.class);
		app.back().until(BusinessCardActivity.class);

		BusinessCardDetailActivity detail = open(app, "西湖咖啡");
		// Tapping 卡号 sends one use to the server, and the wait ends when the uses log holds that
		// one entry.
		app.tap("卡号").until("a use", () -> AppRunner.server.log("uses").size() == 1);
		String number = ((TextView) detail.findViewById(R.id.cardNo2)).getText().toString();
		// The number must be No.1001 followed by at least one more digit, and its animated layout
		// must be showing.
		assertTrue(number, number.matches("No\\.1001\\d+") && detail.findViewById(R.id.cardNoAnimLay).isShown());
		app.back();
		app.tap("条形码").until(EncodeActivity.class);
		// The barcode screen holds the same number without its "No." prefix.
		assertEquals(number, "No." + ((TextView) app.top().findViewById(R.id.contents_text_view)).getText());
	}

	@Test
	public void useWithServerDownIsKeptAndSentOnNextLaunch() throws Exception {
		AppRunner app = loggedIn();
		open(app, "西湖咖啡");
		// With the server stopped and cleared, the use can't be sent, so the app keeps it in
		// userconfig under carduse, beginning with the rid and a comma.
		AppRunner.server.stop();
		AppRunner.server = null;
		app.tap("卡号").until("a kept use", () -> prefs().getString("carduse", "").startsWith("1001,"));
		String kept = prefs().getString("carduse", "");
		// A new server is started on port 80 and the app is launched again; on start it sends the
		// kept entry and empties carduse.
		AppRunner.server = ApiServer.start(80);
		app.launch().until(BusinessCardActivity.class);
		app.until("the kept use sent", () -> prefs().getString("carduse", "").isEmpty());
		Map<String, Object> use = AppRunner.server.log("uses").get(0);
		assertEquals(1001, ((Number) use.get("rid")).intValue());
		// The kept string must be exactly the rid, a comma, the time the server logged and a
		// closing bar, so the time sent is the time that was kept.
		assertTrue(kept + " sent as " + use, kept.equals("1001," + use.get("time") + "|"));
	}

	@Test
	public void storeMapShowsTheCardsStoresAndCardWithoutCoordinatesIsRefused() {
		AppRunner app = AppRunner.toMain();
		open(app, "银泰百货");
		app.tap("商家优惠").tap("地图");
		CardsMapActivity map = app.until(CardsMapActivity.class);
		// The map receives its stores as a serializable MapItems list in the intent; here 银泰百货 has
		// one store, at 延安路100号.
		@SuppressWarnings("unchecked")
		List<MapItem> items = (List<MapItem>) map.getIntent().getSerializableExtra("MapItems");
		assertEquals(1, items.size());
		assertEquals("延安路100号", items.get(0).getAddress());
		assertEquals(1003, items.get(0).getRid());
		app.back().until(BusinessCardDetailActivity.class);
		app.back().until(BusinessCardActivity.class);
		open(app, "欢乐KTV");
		// 欢乐KTV has no store with coordinates, so the tap gives a toast and the detail stays on
		// top.
		app.tap("商家优惠").tap("地图").untilToast("暂无地址信息");
		assertTrue(app.top() instanceof BusinessCardDetailActivity);
	}

	@Test
	public void storeBubbleOnTheMapOpensItsCard() {
		// The last known network location is set before the app starts, so it is already there
		// when the map screen reads it.
		Location here = new Location("network");
		here.setLatitude(30.28);
		here.setLongitude(120.13);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation("network", here);
		AppRunner app = AppRunner.toMain();
		app.tap(R.id.cardsMsgBt).untilShown("西湖咖啡");
		app.tap(R.id.imgUpdate);
		MapView map = app.until(CardsMapActivity.class).findViewById(R.id.bmapsView);
		app.touch(map).touch(map); // the device stands at the store, the map's centre: its marker, then the bubble above it
		BusinessCardDetailActivity detail = app.until(BusinessCardDetailActivity.class);
		// The bubble opens card 1001, and the test then waits for its activations-left line.
		assertEquals(1001, detail.getIntent().getIntExtra("CardId", 0));
		app.untilShown("剩余可激活：");
	}

	@Test
	public void ratingFromDetailIsSentWithTheCardAndEmptyIsRefused() {
		AppRunner app = loggedIn();
		open(app, "欢乐KTV");
		app.tap("商家优惠").tap("我要评价").until(BusinessFeedbackActivity.class);
		// Sending with nothing chosen and nothing typed is refused.
		app.tap(R.id.btnCommit).untilToast("请选择一个评价或填写您的意见...");
		app.tap(R.id.radio1).tap(R.id.btnCommit).untilToast("提交成功");
		app.until(BusinessCardDetailActivity.class);
		// The server's feedback log holds the card's rid and name, and nType 1 for radio1.
		Map<String, Object> f = AppRunner.server.log("feedback").get(0);
		assertEquals(1004, ((Number) f.get("rid")).intValue());
		assertEquals("欢乐KTV", f.get("rName"));
		assertEquals(1, ((Number) f.get("nType")).intValue());
	}

	/**
	 * Logs in as test from the main screen, then goes to the card tab, where the callers open
	 * their cards.
	 */
	private static AppRunner loggedIn() {
		return AppRunner.toMain().login("test", "123456").tap(R.id.cardsBagBt);
	}

	/** Taps the card's tile on the current tab and waits for its detail with the activations left. */
	private static BusinessCardDetailActivity open(AppRunner app, String name) {
		// Returns the detail activity so that callers can read its views after later taps.
		app.untilShown(name).tap(name);
		BusinessCardDetailActivity d = app.until(BusinessCardDetailActivity.class);
		app.untilShown("剩余可激活：");
		return d;
	}

	private static int image(BusinessCardDetailActivity d, int id) {
		return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static android.content.SharedPreferences prefs() {
		// This is the preferences file where the app keeps carduse; callers poll it to see the
		// app's writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	}
}
