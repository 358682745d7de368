/*
 * Tests on the card tab drive the app through AppRunner and check what shows, using helpers that
 * walk the view tree. cardsIn collects the visible 杭州 card names in view order, image finds the
 * bitmap in a row's image view, and loaded reads the URL a WebView last loaded. Lists bind their
 * rows lazily, so scrollTo scrolls a list until a text exists before tapBanner taps it. The
 * cloud-shop wheel takes every touch itself, so tapWheel sends raw down and up events at the
 * item's centre, relative to the wheel. After every tap or back the tests wait for the expected
 * activity, because screens change asynchronously.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.activity.BusinessActiveActivity;
import com.cybetia.card.activity.BusinessActiveApplyActivity;
import com.cybetia.card.activity.BusinessActiveCardOrCouponActivity;
import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessCloudShopActivity;
import com.cybetia.card.activity.BusinessCouponActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.BusinessSearchActivity;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.activity.NewUserActivity;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardRuleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card tab (卡包): recommended cards, events and banners, event sign-up, cloud shops, search. */
@RunWith(RobolectricTestRunner.class)
public class CardTabJobsTest {
	/**
	 * The five 杭州 cards, in the order the recommendation list shows them. cardsIn keeps only these
	 * names, so other texts in a view are ignored.
	 */
	private static final List<String> HANGZHOU = Arrays.asList("西湖咖啡", "丽人美容", "银泰百货", "欢乐KTV", "活力健身");

	/** J6: the city's recommended cards with images; a card opens its detail, the last tile and the search button the search. */
	@Test
	public void recommendedCardsOpenTheirDetailAndTheSearch() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("活力健身");
		// The recommended list must hold exactly these names, in this order.
		assertEquals(HANGZHOU, cardsIn(app.top().findViewById(R.id.vf_recommend)));
		// Each card's image must be loaded and must not be the shared tmpSmallImage bitmap; image
		// climbs from the name's TextView to the row that holds card1Image.
		app.until("card images", () -> HANGZHOU.stream().allMatch(card -> {
			Bitmap image = image(app.find(card), R.id.card1Image);
			return image != null && image != BusinessStatic.tmpSmallImage;
		}));

		app.tap("丽人美容");
		assertEquals(1002, app.until(BusinessCardDetailActivity.class).getIntent().getIntExtra("CardId", 0));
		app.back();
		app.until(BusinessCardActivity.class);
		// 查看全部会员卡 sits at the end of the list, hence scrollTo. It opens the search on page 1 with
		// all five cards, while the search button opens page 0.
		scrollTo(app, R.id.vf_recommend, "查看全部会员卡").tap("查看全部会员卡");
		BusinessSearchActivity all = app.until(BusinessSearchActivity.class);
		assertEquals(1, ((ViewPager) all.findViewById(R.id.viewpagerLayout)).getCurrentItem());
		assertEquals(HANGZHOU.size(), ((AdapterView<?>) all.findViewById(R.id.cardList)).getCount());
		app.back();
		app.until(BusinessCardActivity.class);
		app.tap(R.id.searchBt);
		assertEquals(0, ((ViewPager) app.until(BusinessSearchActivity.class).findViewById(R.id.viewpagerLayout)).getCurrentItem());
	}

	/** J7: the events page lists the city's banners with images; a tap acts by the banner's skip type. */
	@Test
	public void bannersActBySkipType() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡").tap(R.id.hp_active).untilShown("西湖咖啡品鉴会");
		// Waits for the banner's image so that the rows are bound before any tap.
		app.until("banner images", () -> image(app.find("西湖咖啡品鉴会"), R.id.img) != null);

		tapBanner(app, "银泰百货会员日"); // 1: card detail
		assertEquals(1003, app.until(BusinessCardDetailActivity.class).getIntent().getIntExtra("CardId", 0));
		app.untilShown("银泰百货").back();
		tapBanner(app, "西湖咖啡满50减10元"); // 2: S_CouponsOrActivity t=0, then 1119
		app.until(BusinessCouponActivity.class);
		app.untilShown("西湖咖啡满50减10元").back();
		tapBanner(app, "西湖咖啡品鉴会"); // 4: S_CouponsOrActivity t=1, Flag 1, then 1121 (with sign-up)
		app.until(BusinessActiveActivity.class);
		app.untilShown("报名参加咖啡品鉴会，现场免费品尝").untilShown("我要报名").back();
		tapBanner(app, "便民工具"); // 5: the in-app web page
		assertEquals("http://tools.example/CC/index.html", loaded(app.until(BusinessWebviewActivity.class)));
	}

	/** J7: a link banner (skip type 6, in 上海) opens the browser; a banner whose image is missing shows none. */
	@Test
	public void linkBannerOpensTheBrowser() {
		AppRunner app = firstRunIn("上海");
		app.untilShown("上海书城").tap(R.id.hp_active).untilShown("上海书城读书月");
		app.until("banner images", () -> image(app.find("上海书城读书月"), R.id.img) != null);
		// The list recycles a row that shows an image for the banner without one.
		AdapterView<?> banners = app.top().findViewById(R.id.vf_active);
		// Climbs from the title to the list's direct child, which is the row view the list itself
		// holds.
		View row = app.find("上海书城读书月");
		while (row.getParent() != banners) {
			row = (View) row.getParent();
		}
		// Asks the adapter for the last row and passes the shown row as convertView, the way the
		// list reuses rows on scroll.
		View recycled = banners.getAdapter().getView(banners.getCount() - 1, row, banners);
		assertEquals("豫园灯会", ((TextView) recycled.findViewById(R.id.txtTitle)).getText().toString());
		// The reused row must not keep the old image: its drawable is not a bitmap, so image gives
		// null.
		assertNull(image(recycled, R.id.img));
		tapBanner(app, "外滩夜游");
		// app.outside collects the intents the app sent outside itself; the last one is the
		// browser view for the banner's link.
		Intent browser = app.outside.get(app.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://travel.example/bund.html", browser.getDataString());
	}

	/** J8: 报名 — empty name or phone refused; a good form is sent and confirmed; again gives 已经报名. */
	@Test
	public void eventSignUpRefusesEmptyFieldsAndAppliesOnce() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		openApplyForm(app);
		// A name of one space counts as empty.
		app.type(R.id.edtName, " ").tap(R.id.btnCommit).untilToast("请输入您的真实姓名...");
		app.type(R.id.edtName, "李四").type(R.id.edtTel, "").tap(R.id.btnCommit).untilToast("请输入您的手机号...");
		// Nothing reaches the server until both fields pass.
		assertTrue(AppRunner.server.log("applies").isEmpty());
		app.type(R.id.edtTel, "13900000000").tap(R.id.btnCommit).untilToast("报名成功！");
		app.until(BusinessActiveActivity.class);
		Map<String, Object> applied = AppRunner.server.log("applies").get(0);
		// The server logs event id 1 with the name and phone as they were typed.
		assertEquals(Arrays.asList(1, "李四", "13900000000"), Arrays.asList(applied.get("id"), applied.get("name"), applied.get("tel")));

		app.tap("我要报名").until(BusinessActiveApplyActivity.class);
		// A second sign-up is refused with a toast and leads back to the event, so the applies log
		// still holds one entry.
		app.tap(R.id.btnCommit).untilToast("亲,您已经报名啦！无需重复报名...");
		app.until(BusinessActiveActivity.class);
		assertEquals(1, AppRunner.server.log("applies").size());
	}

	/** J8 login gate: a guest's sign-up sends nothing and opens the login screen. */
	@Test
	public void eventSignUpSendsAGuestToLogIn() {
		AppRunner app = AppRunner.toMain();
		openApplyForm(app);
		// A guest's valid form still sends nothing.
		app.type(R.id.edtName, "李四").type(R.id.edtTel, "13900000000").tap(R.id.btnCommit);
		app.untilToast("请您先登录或注册...").until(BusinessLoginRegActivity.class);
		assertTrue(AppRunner.server.log("applies").isEmpty());
	}

	/** J8: an event's card list and coupon list; a card opens its detail, a coupon its coupon screen. */
	@Test
	public void eventCardAndCouponListsOpenTheirItems() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡").tap(R.id.hp_active).untilShown("西湖咖啡品鉴会");
		tapBanner(app, "秋季会员卡推荐");
		Activity event = app.until(BusinessActiveCardOrCouponActivity.class);
		AdapterView<?> cards = event.findViewById(R.id.gridCard);
		// The event lists three cards. The test waits for the third card's image, then the second
		// card opens card 1002.
		assertEquals(3, cards.getCount());
		app.until("event card images", () -> image(cards.getChildAt(2), R.id.imgPic) != null);
		app.tap(cards.getChildAt(1));
		assertEquals(1002, app.until(BusinessCardDetailActivity.class).getIntent().getIntExtra("CardId", 0));
		app.back();
		app.until(BusinessActiveCardOrCouponActivity.class);
		// A card not in memory is read from the catalogue on a worker, which then ends.
		CardRuleData.CARD_RULES_EXIST.removeIf(c -> c.getRid() == 1001);
		app.tap(cards.getChildAt(0));
		assertTrue(app.until(BusinessCardDetailActivity.class).getIntent().getBooleanExtra("readDataFromDB", false));
		// Waits for the event screen's worker to end before going back.
		app.until("the lookup's worker ended", () -> !AppRunner.running(BusinessActiveCardOrCouponActivity.class));
		app.back();
		app.until(BusinessActiveCardOrCouponActivity.class);
		app.back();
		app.until(BusinessCardActivity.class);

		tapBanner(app, "优惠券礼包");
		AdapterView<?> coupons = app.until(BusinessActiveCardOrCouponActivity.class).findViewById(R.id.gridCoupon);
		assertEquals(3, coupons.getCount());
		app.tap(coupons.getChildAt(2));
		// A coupon opened from an event list carries notJudgeActive set to true.
		assertTrue(app.until(BusinessCouponActivity.class).getIntent().getBooleanExtra("notJudgeActive", false));
		app.untilShown("丽人美容护理体验券");
	}

	/** J9: the wheel of the city's cloud shops; a shop opens its page; the footer lists the cloud-shop cards, which open theirs. */
	@Test
	public void cloudShopsOpenTheirShopPages() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡").tap(R.id.hp_cloudshop).untilShown("银泰云店");
		app.until("shop images", () -> image(app.find("银泰云店"), R.id.img) != null);

		tapWheel(app, "西湖咖啡云店");
		// The shop page URL holds the card id and the city, for example shop/1001/杭州/; only this
		// prefix is checked.
		assertTrue(loaded(app.until(BusinessWebviewActivity.class)).startsWith("http://www.shop.example/shop/1001/杭州/"));
		app.back();
		app.until(BusinessCardActivity.class);
		// 查看更多云店 opens the cloud-shop screen, whose grid shows the two cards that have cloud
		// shops.
		tapWheel(app, "查看更多云店");
		Activity shops = app.until(BusinessCloudShopActivity.class);
		assertEquals(Arrays.asList("西湖咖啡", "银泰百货"), cardsIn(shops.findViewById(R.id.grd)));
		app.tap("银泰百货");
		assertTrue(loaded(app.until(BusinessWebviewActivity.class)).startsWith("http://www.shop.example/shop/1003/杭州/"));
	}

	/** J7, J9 after a guest's city change: 活动 and 云店 fetch the new city's banners and shops. */
	@Test
	public void eventsAndCloudShopsFollowACityChange() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡").tap(R.id.hp_active).untilShown("西湖咖啡品鉴会");
		app.tap(R.id.hp_cloudshop).untilShown("银泰云店");
		app.tap(R.id.citySwitch).until(BusinessCitysActivity.class);
		// After the city change, the events and cloud shops are fetched again: 上海's banner
		// appears, and no 杭州 banner or shop is left.
		app.tap("上海").until(BusinessCardActivity.class);
		app.tap(R.id.hp_active).untilShown("上海书城读书月");
		assertNull(app.find("西湖咖啡品鉴会"));
		app.tap(R.id.hp_cloudshop).until("no 杭州 shop", () -> app.find("银泰云店") == null && app.find("西湖咖啡云店") == null);
	}

	/** J10: the newest cards; a keyword lists its matches or says none match; a category filters the list. */
	@Test
	public void searchListsCardsByKeywordAndCategory() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡").tap(R.id.searchBt);
		BusinessSearchActivity search = app.until(BusinessSearchActivity.class);
		ViewPager pager = search.findViewById(R.id.viewpagerLayout);
		AdapterView<?> list = search.findViewById(R.id.cardList);
		// The search screen's recommended list holds four 杭州 cards, without 西湖咖啡.
		assertEquals(Arrays.asList("丽人美容", "银泰百货", "欢乐KTV", "活力健身"), cardsIn(search.findViewById(R.id.vf_recommend)));

		// A keyword search moves to page 1 with the matches. pager and list are the same views,
		// read again after each search.
		app.type(R.id.keywordInput, "咖啡").tap(R.id.searchBt);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("西湖咖啡"), cardsIn(list));
		// With no match, the app shows a toast and the list is empty.
		app.type(R.id.keywordInput, "洗衣").tap(R.id.searchBt).untilToast("没有您要找的会员卡...");
		assertEquals(0, list.getCount());

		app.type(R.id.keywordInput, "").tap(R.id.categoryBt);
		CategoryActivity categories = app.until(CategoryActivity.class);
		app.untilShown("美容");
		// The blank row above the categories picks none; the counting thread has ended.
		AdapterView<?> rows = categories.findViewById(R.id.listView);
		// Row 0 has no text to tap, so it is clicked by adapter position; the category screen
		// stays on top.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		app.until(CategoryActivity.class);
		app.until("the counting thread's end", () -> !AppRunner.running(CategoryActivity.class));
		app.tap("美容");
		app.until(BusinessSearchActivity.class);
		// The chosen category becomes the button's label and filters the list down to 丽人美容.
		assertEquals("美容", ((TextView) search.findViewById(R.id.categoryBt)).getText().toString());
		assertEquals(Arrays.asList("丽人美容"), cardsIn(list));
		app.tap("丽人美容");
		assertEquals(1002, app.until(BusinessCardDetailActivity.class).getIntent().getIntExtra("CardId", 0));
	}

	/** A fresh install's first run with another city picked (its cards need no sync, so no register prompt follows). */
	private static AppRunner firstRunIn(String city) {
		// install gives a fresh first run; back leaves the guide without swiping through its
		// pages.
		AppRunner app = AppRunner.install().launch();
		app.until(BusinessCitysActivity.class);
		app.tap(city);
		app.until(NewUserActivity.class);
		app.back();
		app.until(BusinessCardActivity.class);
		return app;
	}

	/** From the main screen: 卡包, 活动, the event with sign-up (banner 西湖咖啡品鉴会), 我要报名. */
	private static void openApplyForm(AppRunner app) {
		// Goes to the card tab first, because hp_active is found there.
		app.tap(R.id.cardsBagBt).untilShown("西湖咖啡").tap(R.id.hp_active).untilShown("西湖咖啡品鉴会");
		tapBanner(app, "西湖咖啡品鉴会");
		app.until(BusinessActiveActivity.class);
		app.tap("我要报名").until(BusinessActiveApplyActivity.class);
	}

	private static void tapBanner(AppRunner app, String title) {
		// Waits for the main screen first, because callers may come back from another screen just
		// before.
		app.until(BusinessCardActivity.class);
		scrollTo(app, R.id.vf_active, title).tap(title);
	}

	/** Scrolls the list as a finger would until the text shows. */
	private static AppRunner scrollTo(AppRunner app, int listId, String text) {
		AbsListView list = app.top().findViewById(listId);
		// At most 60 moves, and the loop stops as soon as app.find sees the text. At either end
		// the direction flips, so a text anywhere is reached: from the top the list scrolls down
		// to the end, then back up.
		for (int i = 0, direction = 1; i < 60 && app.find(text) == null; i++) {
			if (!list.canScrollList(direction)) {
				direction = -direction;
			}
			// scrollListBy moves by pixels; moving a third of the height at a time keeps rows
			// overlapping between moves.
			list.scrollListBy(direction * list.getHeight() / 3);
			// step lets the newly shown rows be bound before find looks again.
			app.step();
		}
		return app;
	}

	/** A finger tap on the wheel where the text shows (the wheel takes every touch itself). */
	private static void tapWheel(AppRunner app, String text) {
		View wheel = app.top().findViewById(R.id.vf_cloudshop), item = app.find(text);
		int[] w = new int[2], v = new int[2];
		wheel.getLocationInWindow(w);
		item.getLocationInWindow(v);
		// The point is the item's centre in the wheel's own coordinates, since the events go
		// straight to the wheel. For example, an item at window x 300 that is 100 wide, in a wheel
		// at x 0, gives x 350.
		float x = v[0] - w[0] + item.getWidth() / 2f, y = v[1] - w[1] + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		app.step();
	}

	/** The bitmap shown by the image of the row holding this view, or null. */
	private static Bitmap image(View inRow, int imageId) {
		// Climbs from the given view through its parents and searches each subtree for the image
		// id, so the nearest row holding it is found first. Returns null when no ancestor holds
		// the id or when the drawable is not a BitmapDrawable.
		for (View v = inRow; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			ImageView image = v.findViewById(imageId);
			if (image != null) {
				return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
			}
		}
		return null;
	}

	/** The Hangzhou card names shown in a view, in order. */
	private static List<String> cardsIn(View root) {
		List<String> out = new ArrayList<>();
		// Only visible TextViews count, so hidden tiles are skipped; groups are walked in child
		// order, which gives the views' order.
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
			String t = ((TextView) root).getText().toString();
			if (HANGZHOU.contains(t)) {
				out.add(t);
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(cardsIn(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	private static String loaded(Activity web) {
		// Robolectric's WebView shadow records the last URL passed to loadUrl.
		return shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
