/*
 * Tests the entries of the 更多 tab under Robolectric. Each test starts at the main screen, often as
 * a guest, opens the tab with more(), taps one entry and checks the screen, dialog, toast or file
 * it leads to. The feedback test and the update check also read or set the fake server held in
 * AppRunner.server. The cache test inspects files under BusinessStatic.IMAGE_PATH. entry() opens a
 * screen and returns to BusinessCardActivity each time, so one test can chain several calls.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessFeedbackActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.BusinessMsgCenterActivity;
import com.cybetia.card.activity.BusinessPhysicalCardActivity;
import com.cybetia.card.activity.BusinessUserInfoModifyActivity;
import com.cybetia.card.activity.BusinessUserInfoPreviewActivity;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.activity.NewUserActivity;
import com.cybetia.card.activity.ProductionInfoActivity;
import com.cybetia.card.util.BusinessStatic;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 更多 tab (issue 15; jobs J30–J32, the guide, the update check and the tab's entries). */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/** J30: empty feedback is refused; a text is sent as general feedback and confirmed. */
	@Test
	public void feedbackRefusesEmptyTextAndSendsText() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.feedback);
		app.until(BusinessFeedbackActivity.class);
		// Empty text is refused before any request is made: the server's feedback log must still
		// be empty.
		app.tap(R.id.btnCommit);
		app.untilToast("请填写您的意见...");
		assertTrue(AppRunner.server.log("feedback").isEmpty());

		app.type(R.id.edtContent, "希望增加更多商家").tap(R.id.btnCommit);
		app.untilToast("提交成功");
		// After the confirmation, the app leaves the feedback screen for the main one.
		app.until(BusinessCardActivity.class);
		Map<String, Object> sent = AppRunner.server.log("feedback").get(0);
		assertEquals("希望增加更多商家", sent.get("sContent"));
		// The user logged in as test is expected as uid 1. The value is read through Number, so
		// the check holds whatever numeric type the log keeps.
		assertEquals(1, ((Number) sent.get("uid")).intValue());
	}

	/** J31: the size of the city's cached big card images is shown; clearing deletes just those; then nothing is left to clear. */
	@Test
	public void clearCacheDeletesTheCitysBigCardImages() {
		AppRunner app = more(AppRunner.toMain());
		// The same directory also holds other files. Clearing removes only the current city's big
		// (_b) images, and keeps the small (_s) ones and other cities' images.
		File images = new File(BusinessStatic.IMAGE_PATH);
		// 1001..1004_b.png, unzipped on first run: 3541 bytes.
		app.untilShown("(当前缓存:0.00M)");
		app.tap(R.id.clearMemory);
		app.untilShown("清理缓存后,会员卡大图将被删除，确定清理吗?").tap("确定");
		app.untilToast("缓存清理成功");
		app.untilShown("暂无缓存");
		assertFalse(new File(images, "1001_b.png").exists());
		assertFalse(new File(images, "1004_b.png").exists());
		assertTrue(new File(images, "1001_s.png").exists());
		assertTrue(new File(images, "2001_b.png").exists());

		app.tap(R.id.clearMemory);
		// With nothing left to clear, the tap opens no dialog at all.
		assertNull(AppRunner.dialog());

		// After a city change the tab measures and clears the new city's images (2001, 2002).
		app.tap(R.id.cardsBagBt).tap(R.id.citySwitch).until(BusinessCitysActivity.class);
		app.tap("上海").until(BusinessCardActivity.class);
		more(app).untilShown("(当前缓存:0.00M)");
		app.tap(R.id.clearMemory);
		app.untilShown("清理缓存后,会员卡大图将被删除，确定清理吗?").tap("确定");
		app.untilShown("暂无缓存");
		assertFalse(new File(images, "2001_b.png").exists());
	}

	/** J32: About and the agreement show their texts; 便民工具 opens the web view on the tools page. */
	@Test
	public void infoPagesAndToolsOpen() {
		AppRunner app = more(AppRunner.toMain());
		app.tap(R.id.aboutus);
		app.until(ProductionInfoActivity.class);
		// 3.1.4 is the version About shows; the update test below raises the server past it.
		app.untilShown("关于我们").untilShown("3.1.4");
		app.back().until(BusinessCardActivity.class);

		app.tap(R.id.agreement);
		app.until(ProductionInfoActivity.class);
		app.untilShown("用户协议");
		// Opened from 更多, the agreement is for reading only: its agree button is hidden. From
		// registration, UserJobsTest taps that button.
		assertFalse(app.top().findViewById(R.id.agree).isShown());
		app.back().until(BusinessCardActivity.class);

		app.tap(R.id.btnConvenientTools);
		BusinessWebviewActivity web = app.until(BusinessWebviewActivity.class);
		assertEquals("http://tools.example/CC/index.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** J2 from 更多: the check asks the server; no newer version says so, a newer one brings the update prompt. */
	@Test
	public void updateCheckSaysLatestOrPromptsUpdate() {
		AppRunner app = more(AppRunner.toMain());
		app.tap(R.id.versionUpdate);
		app.untilToast("当前为最新版本");
		// Being up to date gives only a toast, with no dialog left open.
		assertNull(AppRunner.dialog());

		// Announcing 3.1.5, one step above the 3.1.4 shown in About, turns the same tap into the
		// update dialog.
		AppRunner.server.setClientVersion("3.1.5", false);
		app.tap(R.id.versionUpdate);
		app.untilShown("3.1.5版本发布").untilShown("发现有更新的版本,是否需要升级?");
	}

	/** J4 from 更多: the guide opens and Back returns to the tab. */
	@Test
	public void guideOpensAndReturnsToTheTab() {
		AppRunner app = more(AppRunner.toMain());
		Activity main = app.top();
		app.tap(R.id.newUserTeach);
		app.until(NewUserActivity.class);
		app.back();
		// assertSame shows that Back returns to the very activity that opened the guide, not to a
		// new one.
		assertSame(main, app.until(BusinessCardActivity.class));
		app.untilShown("新手引导");
	}

	/** The tab's entries open their screens: login/register for a guest; profile, password, messages, physical cards and push when logged in. */
	@Test
	public void entriesOpenTheirScreens() {
		AppRunner app = more(AppRunner.toMain());
		// As a guest, the tab offers 登录/注册; the other entries are checked only after logging in.
		app.tap(R.id.loginReg);
		app.until(BusinessLoginRegActivity.class);
		app.back().until(BusinessCardActivity.class);

		app.login("test", "123456");
		entry(app, R.id.modifyInfo, BusinessUserInfoPreviewActivity.class);
		entry(app, R.id.modifyPwd, BusinessUserInfoModifyActivity.class);
		entry(app, R.id.btnMsgCenter, BusinessMsgCenterActivity.class);
		entry(app, R.id.btnPhysicalCard, BusinessPhysicalCardActivity.class);
		// The push entry opens no screen; it shows the R.string.pushMsg_CloseContent text instead.
		app.tap(R.id.msgPush);
		app.untilShown(RuntimeEnvironment.getApplication().getString(R.string.pushMsg_CloseContent));
	}

	/**
	 * Taps the 更多 tab and returns the same runner, so a test can chain from it.
	 */
	private static AppRunner more(AppRunner app) {
		return app.tap(R.id.cardsMoreBt);
	}

	private static void entry(AppRunner app, int id, Class<? extends Activity> screen) {
		// Each entry must open its own screen, and Back must return to BusinessCardActivity,
		// leaving the tab ready for the next entry.
		app.tap(id);
		app.until(screen);
		app.back().until(BusinessCardActivity.class);
	}
}
