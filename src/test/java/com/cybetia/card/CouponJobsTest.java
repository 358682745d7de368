/*
 * Coupon tests tap through the coupons tab, a card's detail and its coupon screen with AppRunner,
 * then check texts, toasts and the server's request logs. openCoupon, logIn and switchCity bundle
 * paths that the tests repeat. withoutRemark edits the server's stored coupon maps through
 * reflection before the app fetches them. The quotas are read from the coupon screen's text views
 * after each claim.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.ListView;

import com.cybetia.card.activity.BusinessActiveCardOrCouponActivity;
import com.cybetia.card.activity.BusinessCardActiveActivity;
import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessCompleteInfoActivity;
import com.cybetia.card.activity.BusinessCouponActivity;
import com.cybetia.card.activity.BusinessCouponMaterialActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.util.BusinessStatic;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coupons: the coupons tab (J20), claiming a coupon (J15), my coupons: use and delete (J16). */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

	@Test
	public void couponsTabListsCardsWithCouponsFiltersAndOpensTheCardsCoupons() throws Exception {
		AppRunner app = AppRunner.toMain();
		// The card's coupon comes with its content but no remark list.
		withoutRemark(201);
		// The tab fetches after the edit, so coupon 201 arrives without its remark list.
		app.tap(R.id.cardsPhyBt);
		app.untilShown("丽人美容");
		// app.ids gives the ids of the grid's items: both 杭州 cards with coupons are listed, and
		// the count reads 2.
		assertEquals(List.of(1001L, 1002L), app.ids(R.id.grdCoupon));
		assertEquals("2", app.text(R.id.txtCount));
		app.tap(R.id.categoryBt).until(CategoryActivity.class);
		app.untilShown("美容").tap("美容").until(BusinessCardActivity.class);
		// The 美容 category leaves only 1002, and the count falls to 1.
		assertEquals(List.of(1002L), app.ids(R.id.grdCoupon));
		assertEquals("1", app.text(R.id.txtCount));
		app.tap("丽人美容").until(BusinessCardDetailActivity.class);
		app.untilShown("丽人美容护理体验券").tap("丽人美容护理体验券").until(BusinessCouponActivity.class);
		// Turned, the screen is made anew without its coupon, and the app starts again from its first screen.
		app.stack.get(app.stack.size() - 1).recreate();
		app.until(BusinessCardActivity.class);
	}

	@Test
	public void cityWithoutCouponsSaysSoAndTheTabFetchesAgainForTheNextCity() {
		AppRunner app = AppRunner.toMain();
		app.tap(R.id.cardsPhyBt).untilShown("丽人美容");
		app.tap(R.id.cardsBagBt);
		// After a switch to 上海 the tab fetches again and finds nothing: a toast, no ids and a
		// count of 0. Switching back fetches the 杭州 cards again.
		switchCity(app, "上海");
		app.tap(R.id.cardsPhyBt);
		app.untilToast("当前城市暂时没有优惠券！");
		assertEquals(List.of(), app.ids(R.id.grdCoupon));
		assertEquals("0", app.text(R.id.txtCount));
		app.tap(R.id.cardsBagBt);
		switchCity(app, "杭州");
		app.tap(R.id.cardsPhyBt);
		app.until("the cards of 杭州", () -> app.ids(R.id.grdCoupon).equals(List.of(1001L, 1002L)));
	}

	@Test
	public void claimAsksLoginThenActivationThenSucceedsUntilNoneLeft() {
		AppRunner app = AppRunner.toMain();
		openCoupon(app, "丽人美容", "丽人美容护理体验券");
		// A guest's claim opens the login screen; after logging in, the app returns to the coupon
		// screen.
		app.tap("领取").until(BusinessLoginRegActivity.class);
		logIn(app, "test", "123456").until(BusinessCouponActivity.class);
		// The card is not active, so a dialog offers activation; its 激活 opens the activation form,
		// which is submitted as it opens.
		app.tap("领取").untilShown("需要先激活会员卡才能申领哦，是否激活？").tap("激活");
		app.until(BusinessCardActiveActivity.class);
		app.tap(R.id.active).until(BusinessCouponActivity.class);
		app.untilToast("激活成功！");
		app.tap("领取").untilToast("申领成功！");
		// This claim took the last coupon, so the total left reads 0, and a later claim says none
		// are left.
		assertEquals("0", app.text(R.id.txtTotalSurplus));
		app.untilShown("查看").tap("查看").until(BusinessCouponMaterialActivity.class);
		assertTrue(app.texts().contains("丽人美容护理体验券"));
		app.back().until(BusinessCouponActivity.class);
		app.tap("领取").untilToast("没有优惠券啦！");
		app.back().until(BusinessCardDetailActivity.class);
		app.back().until(BusinessCardActivity.class);
		// The claimed coupon appears under my coupons on the favourites tab.
		app.tap(R.id.cardsFavBt).tap(R.id.btnCouponLM);
		app.untilShown("丽人美容护理体验券");
	}

	@Test
	public void claimCountsTheQuotasDownAndRefusesAUsedUpPersonalQuota() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		openCoupon(app, "西湖咖啡", "西湖咖啡拿铁买一送一");
		// Before any claim the user may claim 2 and 49 are left in total; each claim lowers both
		// by one.
		assertEquals("2", app.text(R.id.txtPersonSurplus));
		assertEquals("49", app.text(R.id.txtTotalSurplus));
		app.tap("领取").until("1 left", () -> app.text(R.id.txtPersonSurplus).equals("1"));
		assertEquals("48", app.text(R.id.txtTotalSurplus));
		// After each success a dialog is dismissed with 取消 before the next claim.
		app.untilShown("取消").tap("取消").tap("领取");
		app.until("none left", () -> app.text(R.id.txtPersonSurplus).equals("0"));
		app.untilShown("取消").tap("取消").tap("领取");
		app.untilToast("您的优惠券申领次数用完啦！");
		// Only two claims succeeded; AppRunner.toasts lists every toast that was shown.
		assertEquals(2, AppRunner.toasts().stream().filter("申领成功！"::equals).count());
	}

	@Test
	public void couponOfAnEventIsClaimedWithoutActivatingItsCard() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsBagBt).tap(R.id.hp_active).untilShown("西湖咖啡品鉴会");
		((ListView) app.top().findViewById(R.id.vf_active)).setSelection(2);
		app.untilShown("优惠券礼包").tap("优惠券礼包").until(BusinessActiveCardOrCouponActivity.class);
		AdapterView<?> grid = app.top().findViewById(R.id.gridCoupon);
		app.until("three coupons", () -> grid.getChildCount() == 3);
		app.tap(grid.getChildAt(2)).until(BusinessCouponActivity.class);
		assertTrue(app.texts().contains("丽人美容护理体验券"));
		app.tap("领取").untilToast("申领成功！");
		// No activation dialog appeared, even though this user had not activated the card.
		assertNull(app.find("需要先激活会员卡才能申领哦，是否激活？"));
	}

	@Test
	public void couponNeedingRealNameAndPhoneAsksForThemRefusingBadOnes() {
		AppRunner app = AppRunner.toMain();
		app.tap(R.id.cardsMoreBt).tap(R.id.loginReg).until(BusinessLoginRegActivity.class);
		// A new registration has no real name or phone, so claiming this coupon opens the profile
		// form.
		app.type(R.id.userRegName, "newbie").type(R.id.userRegPwd, "abc123").tap(R.id.regBt);
		app.untilShown("激活").tap("激活").until(BusinessCardActivity.class);
		openCoupon(app, "西湖咖啡", "西湖咖啡满50减10元");
		app.tap("领取").until(BusinessCompleteInfoActivity.class);
		app.tap(R.id.btnCommit).untilToast("请输入您的真实姓名...");
		app.type(R.id.edtName, "李四").tap(R.id.btnCommit).untilToast("请输入您的手机号...");
		app.type(R.id.edtTel, "1390000").tap(R.id.btnCommit).untilToast("手机号码格式错误...");
		// None of the refused forms sent anything to the profiles log.
		assertTrue(AppRunner.server.log("profiles").isEmpty());
		app.type(R.id.edtTel, "13900000001").tap(R.id.btnCommit).until(BusinessCouponActivity.class);
		app.untilToast("修改个人资料成功!");
		Map<String, Object> saved = AppRunner.server.log("profiles").get(0);
		assertEquals("李四", saved.get("rname"));
		// The profile sent carries rname and t as typed; after that the claim succeeds.
		assertEquals("13900000001", saved.get("t"));
		app.tap("领取").untilToast("申领成功！");
	}

	@Test
	public void myCouponIsShownUsedWithItsFullNumberAndDeletedWithItsImages() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsFavBt).tap(R.id.btnCouponLM);
		// Until it is used, the coupon shows a masked number, No.102***.
		app.untilShown("No.102***").tap("西湖咖啡拿铁买一送一").until(BusinessCouponMaterialActivity.class);
		for (String s : new String[] {"102***", "2013-01-01 00:00:00", "2030-12-31 23:59:59", "拿铁买一送一\n", "使用"}) {
			assertTrue(s, app.texts().contains(s));
		}
		// The coupon's images are kept under IMAGE_PATH by coupon id 102, one small and one big;
		// the test waits for both files.
		File small = new File(BusinessStatic.IMAGE_PATH, "COUPON_OWN/102");
		File big = new File(BusinessStatic.IMAGE_PATH, "COUPON_OWN/COUPON_BIG/102");
		app.until("its images", () -> small.exists() && big.exists());
		// Using asks for confirmation. After 确定 the full number, 102 followed by at least five
		// digits, and a use time replace the 使用 button.
		app.tap("使用").untilShown("点击使用后将显示完整编号，并消耗此券。确定使用吗？").tap("确定");
		app.untilToast("使用优惠券成功！");
		String number = app.text(R.id.txtNum);
		assertTrue(number, number.matches("102\\d{5,}"));
		assertTrue(app.text(R.id.txtUseTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNull(app.find("使用"));
		app.back().until(BusinessCardActivity.class);
		// The list now shows the full number; deleting removes the entry and both image files.
		app.untilShown("No." + number).tap("西湖咖啡拿铁买一送一").until(BusinessCouponMaterialActivity.class);
		app.tap("删除").untilShown("确定要删除此优惠券吗？").tap("删除");
		app.until(BusinessCardActivity.class);
		app.untilToast("删除成功！");
		assertNull(app.find("西湖咖啡拿铁买一送一"));
		app.until("its images gone", () -> !small.exists() && !big.exists());
	}

	/** From the main screen: the coupons tab, a card's coupons page, one coupon. */
	private static void openCoupon(AppRunner app, String card, String coupon) {
		app.tap(R.id.cardsPhyBt).untilShown(card).tap(card).until(BusinessCardDetailActivity.class);
		app.untilShown(coupon).tap(coupon).until(BusinessCouponActivity.class);
	}

	/** Logs in on the login/register screen the app opened. */
	private static AppRunner logIn(AppRunner app, String name, String password) {
		app.tap(R.id.btnLog).type(R.id.userLoginName, name).type(R.id.userLoginPwd, password);
		// Returns the runner after the login tap so that callers can chain a wait.
		return app.tap(R.id.loginBt);
	}

	/** The home tab's city button, then a city. */
	private static void switchCity(AppRunner app, String city) {
		app.tap(R.id.citySwitch).until(BusinessCitysActivity.class);
		app.tap(city).until(BusinessCardActivity.class);
		app.untilShown(city);
	}

	/** Makes the server send this coupon without its C_REMARKBAK list. */
	@SuppressWarnings("unchecked")
	private static void withoutRemark(long couponId) throws ReflectiveOperationException {
		// Reads ApiServer's private store and its coupons list, then removes C_REMARKBAK from
		// entries whose C_ID equals the id as a Long. Other entries stay as they are, and an id
		// that is not found changes nothing.
		java.lang.reflect.Field store = com.cybetia.card.server.ApiServer.class.getDeclaredField("store");
		store.setAccessible(true);
		Object s = store.get(AppRunner.server);
		java.lang.reflect.Field coupons = s.getClass().getDeclaredField("coupons");
		coupons.setAccessible(true);
		for (Map<String, Object> c : (List<Map<String, Object>>) coupons.get(s)) {
			if (Long.valueOf(couponId).equals(c.get("C_ID"))) {
				c.remove("C_REMARKBAK");
			}
		}
	}
}
