/*
 * Exercises the app's launch path end to end: install, catalogue copy, city choice, guide, the
 * main screen and its sync, offline launch, client update and catalogue download. AppRunner drives
 * the screens while a local ApiServer answers. AppRunner.server is static and shared, so a test
 * that reconfigures it with setClientVersion, or stops and restarts it, changes what every later
 * launch in that test sees. The download tests call holdDownloads before starting a screen, so the
 * screen's AsyncTask is captured and only runs when the test starts its Runnables on new threads.
 * The private helpers inspect the top screen, its overlay windows and the texts on screen.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessInitActivity;
import com.cybetia.card.activity.ClientUpdateActivity;
import com.cybetia.card.activity.DBUpdateActivity;
import com.cybetia.card.activity.NewUserActivity;
import com.cybetia.card.server.ApiServer;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 7: launch (J1), city choice (J3), the new-user guide (J4), the main screen and its sync (J5), app update (J2), DBUpdateActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
	/**
	 * Both update tests wait for this prompt, which a launch shows while the server offers a newer
	 * optional client.
	 */
	private static final String UPDATE_PROMPT = "发现有更新的版本,是否需要升级?";

	@Test
	public void firstLaunchCopiesCatalogueThenCityChoiceGuideMainAndSecondLaunchGoesStraightToMain() {
		AppRunner app = AppRunner.install().launch();
		BusinessInitActivity init = (BusinessInitActivity) app.top();
		app.until(BusinessCitysActivity.class);
		// The init screen is kept from before the city screen replaced it, so its loading text can
		// still be read.
		assertEquals("连接服务器初始化中...", ((TextView) init.findViewById(R.id.loadingText)).getText().toString());
		// The first launch must have written a non-empty ekabao.db under Constant.DB_PATH and the
		// image 2001_s.png under BusinessStatic.IMAGE_PATH.
		assertTrue(new File(Constant.DB_PATH + "ekabao.db").length() > 0);
		assertTrue(new File(BusinessStatic.IMAGE_PATH, "2001_s.png").isFile());
		assertTrue(app.texts().containsAll(List.of("杭州", "上海", "北京")));
		app.tap("杭州");

		NewUserActivity guide = app.until(NewUserActivity.class);
		ViewFlipper pages = guide.findViewById(R.id.new_user_flipper);
		assertEquals(4, pages.getChildCount());
		// The guide has four pages and each touch advances one, so three touches go from page 0 to
		// page 3.
		for (int page = 1; page < 4; page++) {
			app.touch(pages);
			assertEquals(page, pages.getDisplayedChild());
		}
		app.tap(R.id.imgStart);
		BusinessCardActivity main = app.until(BusinessCardActivity.class);
		app.untilShown("西湖咖啡");
		assertEquals("杭州", ((TextView) main.findViewById(R.id.citySwitch)).getText().toString());
		// After dismissing this main-screen prompt, the stack holds only the main screen, as the
		// assertion message states.
		app.untilShown("以后再说").tap("以后再说");
		assertEquals("one city choice, then only the main screen", 1, app.stack.size());
		// A catalogue card may have no event name or intro.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Constant.DB_PATH + "ekabao.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Nulling both columns for card 1002 checks that the second launch still lists 丽人美容 when
		// it has neither value.
		db.execSQL("update card_rule set K_ActivityName = NULL, K_ActivityIntro = NULL where KID = 1002");
		db.close();

		app.launch();
		straightToMain(app);
		app.untilShown("西湖咖啡").untilShown("丽人美容");
		assertTrue(app.texts().contains("杭州"));
		// Its sync finds no new card, and no waiting sign stays over the screen.
		app.until("the sync's end", () -> !AppRunner.running(com.cybetia.card.service.BusinessCardService.class));
		// One more step lets the sync's end reach the screen before the overlay windows are
		// counted.
		app.step();
		assertEquals(0, progressWindows(app.top()));
	}

	/** A launch whose intent carries other extras, with no push among them, goes on as a plain launch. */
	@Test
	public void launchWithOtherExtrasGoesToMain() {
		AppRunner app = AppRunner.toMain();
		// The boolean extra has no meaning to the app. Once no BusinessInitActivity is left on the
		// stack, the main screen must follow without city choice or guide.
		app.startFromSystem(new Intent(app.top(), BusinessInitActivity.class).putExtra("shortcut", true));
		app.until("the launch's end", () -> app.stack.stream().noneMatch(c -> c.get() instanceof BusinessInitActivity));
		straightToMain(app);
	}

	/** A device without mobile data (a wifi-only tablet) sees its wifi come back on the main screen. */
	@Test
	public void wifiOnlyDeviceIsToldWhenWifiConnects() {
		AppRunner app = AppRunner.toMain();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A null mobile entry, together with wifi that is both connected and active, models a
		// device with no mobile network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		app.until("the main screen's network receiver", () -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
		// The first broadcast is the state at registration; the next one is news.
		app.top().sendBroadcast(change);
		// Stepping between the two broadcasts lets the first be handled on its own, so only the
		// second produces the toast.
		app.step();
		app.top().sendBroadcast(change);
		app.untilToast("WIFI网络连接成功");
	}

	@Test
	public void offlineLaunchOffersNetworkSettingsOrOfflineLoginAndBothGoOnToMain() {
		AppRunner app = AppRunner.toMain();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes both later launches in this test see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		app.launch().untilShown("抱歉！无法连接到网络，是否进行网络设置？");
		app.tap("设置网络");
		app.until(BusinessCardActivity.class);
		// 设置网络 opens the system wireless settings, recorded as the last intent in app.outside, and
		// the launch still goes on to the main screen.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, app.outside.get(app.outside.size() - 1).getAction());

		// The second offline launch takes the other button, and the main screen still lists its
		// cards.
		app.launch().untilShown("离线登陆");
		app.tap("离线登陆");
		app.until(BusinessCardActivity.class);
		app.untilShown("西湖咖啡");
	}

	@Test
	public void mainScreenSyncFailureOffersRetryAndTheRetryAddsUpdatesAndDeletesCards() throws Exception {
		AppRunner app = AppRunner.install();
		// Stopping the shared server and nulling it before the first launch makes every request of
		// this fresh install fail. The city choice and the guide still appear.
		AppRunner.server.stop();
		AppRunner.server = null;
		app.launch().until(BusinessCitysActivity.class);
		app.tap("杭州");
		app.until(NewUserActivity.class);
		// Backing out of the guide still leads to the main screen, where the failed sync offers a
		// retry.
		app.back();
		app.until(BusinessCardActivity.class);
		app.untilShown("亲，更新会员卡失败啦！是否重试？");
		// Before the retry, the screen shows the installed catalogue: 丽人美容 at 8折 and no 活力健身.
		assertEquals("8折", discountOf(app, "丽人美容"));
		assertFalse(app.texts().contains("活力健身"));

		// The restarted server on port 80 lets the retry add 活力健身 and remove 旧卡停用, each with a
		// toast. 丽人美容's change to 7.5折 is awaited separately, since it may land after the toasts.
		AppRunner.server = ApiServer.start(80);
		app.tap("马上重试");
		app.untilToast("新增活力健身会员卡").untilToast("旧卡停用会员卡已下架。");
		app.untilShown("活力健身");
		app.until("丽人美容 updated", () -> "7.5折".equals(discountOf(app, "丽人美容")));
	}

	@Test
	public void mainScreenTabsOpenAndBackAsksBeforeQuitting() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		BusinessCardActivity main = app.until(BusinessCardActivity.class);
		// Each pair is a tab button and a view that must be shown once that tab is tapped. The
		// last pair returns to the card tab.
		int[][] tabs = {{R.id.cardsFavBt, R.id.card_fav_flipper}, {R.id.cardsMsgBt, R.id.rlCircum}, {R.id.cardsPhyBt, R.id.txtCount},
				{R.id.cardsMoreBt, R.id.versionUpdate}, {R.id.cardsBagBt, R.id.citySwitch}};
		for (int[] tab : tabs) {
			app.tap(main.findViewById(tab[0]));
			assertTrue(main.findViewById(tab[1]) != null && main.findViewById(tab[1]).isShown());
		}

		app.back().untilShown("你确定要退出吗?");
		app.tap("取消");
		// 取消 must close the dialog and leave the process alive. 确定 must kill it, which
		// ShadowProcess records.
		assertNull(AppRunner.dialog());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		app.back().untilShown("你确定要退出吗?");
		app.tap("确定");
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void changeCityFromCardTabShowsTheNewCitysCardsAndIsKept() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("西湖咖啡");
		app.tap(R.id.citySwitch);
		app.until(BusinessCitysActivity.class);
		app.tap("上海");
		BusinessCardActivity main = app.until(BusinessCardActivity.class);
		app.untilShown("上海书城");
		// After choosing 上海, the Hangzhou cards are gone and the city switch reads 上海.
		assertFalse(app.texts().contains("西湖咖啡"));
		assertEquals("上海", ((TextView) main.findViewById(R.id.citySwitch)).getText().toString());
		// The new city's sync goes well and removes no card: no failure dialog follows.
		app.until("the sync's end", () -> !AppRunner.running(com.cybetia.card.service.BusinessCardService.class));
		app.step();
		assertNull(AppRunner.dialog());

		// The relaunch goes straight to 上海's cards, so the chosen city was stored.
		app.launch();
		straightToMain(app);
		app.untilShown("上海书城");
	}

	@Test
	public void optionalUpdateDownloadsRefusesUnsignedFileAndCarriesOnAndNotAgainStopsThatVersionsPrompt() {
		AppRunner app = AppRunner.toMain();
		// The false flag makes 3.1.5 an optional update, offered through a prompt instead of
		// opening the download at once.
		AppRunner.server.setClientVersion("3.1.5", false);
		List<Runnable> download = holdDownloads();
		app.launch().untilShown(UPDATE_PROMPT);
		app.tap("马上更新");
		ClientUpdateActivity update = app.until(ClientUpdateActivity.class);
		assertEquals("更新内容：\n1.新增优惠券礼包\n2.修复已知问题\n", ((TextView) update.findViewById(R.id.tips)).getText().toString());
		// The held task starts only after ClientUpdateActivity's tips have been read. The download
		// reaches 100 and writes ekabao.apk, but no ACTION_VIEW intent leaves the app; the failure
		// toast shows and the main screen returns.
		download.forEach(task -> new Thread(task).start());
		app.untilToast("新版本更新失败...");
		app.until(BusinessCardActivity.class);
		assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
		assertTrue(new File(BusinessStatic.IMAGE_PATH, "ekabao.apk").length() > 0);
		assertTrue(app.outside.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));

		app.launch().untilShown(UPDATE_PROMPT);
		// 不再提示 silences the prompt for 3.1.5 only: once the server offers 3.1.6, the next launch
		// prompts again.
		app.tap("不再提示");
		app.until(BusinessCardActivity.class);
		app.launch();
		straightToMain(app);
		assertNull(app.find(UPDATE_PROMPT));

		AppRunner.server.setClientVersion("3.1.6", false);
		app.launch().untilShown(UPDATE_PROMPT);
	}

	@Test
	public void forcedUpdateOpensTheDownloadAtOnceAndCancelAsksThenCarriesOn() {
		AppRunner app = AppRunner.toMain();
		// A true flag makes the update forced, so the launch opens ClientUpdateActivity with no
		// prompt. Holding the download keeps it open until cancelled.
		AppRunner.server.setClientVersion("3.1.5", true);
		holdDownloads();
		app.launch();
		app.until(ClientUpdateActivity.class);
		// The cancel button and back both raise the same question: 取消 keeps the download screen,
		// and 确定 goes on to the main screen.
		app.tap(R.id.cancel).untilShown("确定取消更新下载吗?这样会导致程序也退出...");
		app.tap("取消");
		app.until(ClientUpdateActivity.class);
		app.back().untilShown("确定取消更新下载吗?这样会导致程序也退出...");
		app.tap("确定");
		app.until(BusinessCardActivity.class);
	}

	/** DBUpdateActivity: nothing in the app starts it, so it is started here with the intent its code reads, for a result. */
	@Test
	public void catalogueDownloadCancelAsksFirstAndADownloadIsStoredAndReturns1006() {
		AppRunner app = AppRunner.toMain();
		app.untilShown("活力健身");
		File db = new File(Constant.DB_PATH + "ekabao.db");
		Intent intent = new Intent(app.top(), DBUpdateActivity.class).putExtra("DB_URL", "http://api.service.example/files/ekabao.db");

		// These held tasks are never started, so the screen stays open until it is cancelled.
		holdDownloads();
		app.top().startActivityForResult(intent, 0);
		app.until(DBUpdateActivity.class);
		app.tap(R.id.cancel).untilShown("你要取消卡包的更新下载吗?");
		app.tap("取消");
		app.until(DBUpdateActivity.class);
		app.back().untilShown("你要取消卡包的更新下载吗?");
		app.tap("确定");
		app.until(BusinessCardActivity.class);
		app.untilShown("活力健身");

		// A connection closing halfway fails and keeps the catalogue.
		long before = db.length();
		List<Runnable> cut = holdDownloads();
		// The ?cut variant copies the intent with only DB_URL changed. The screen must return
		// result 1000 and leave the database file's length as it was.
		app.top().startActivityForResult(new Intent(intent).putExtra("DB_URL", "http://api.service.example/files/ekabao.db?cut"), 0);
		DBUpdateActivity failed = app.until(DBUpdateActivity.class);
		cut.forEach(task -> new Thread(task).start());
		app.untilToast("卡包数据更新失败...");
		app.until(BusinessCardActivity.class);
		assertEquals(1000, shadowOf(failed).getResultCode());
		assertEquals(before, db.length());

		List<Runnable> download = holdDownloads();
		app.top().startActivityForResult(intent, 0);
		DBUpdateActivity update = app.until(DBUpdateActivity.class);
		download.forEach(task -> new Thread(task).start());
		app.until(BusinessCardActivity.class);
		assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
		// A full download reaches 100 and returns 1006. The database becomes as long as
		// target/assets/ekabao.jpg, and the main screen then shows that file's catalogue: no 活力健身,
		// and 丽人美容 back at 8折.
		assertEquals(1006, shadowOf(update).getResultCode());
		assertEquals(new File("target/assets/ekabao.jpg").length(), db.length());
		app.until("the served catalogue's cards", () -> !app.texts().contains("活力健身") && "8折".equals(discountOf(app, "丽人美容")));
	}

	/** The overlay windows showing a waiting sign (a progress bar) over the screen. */
	private static long progressWindows(android.app.Activity screen) {
		// Counts window-manager views whose first child is a ProgressBar; a root with no children
		// or that is not a ViewGroup is not counted.
		return ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews().stream()
				.filter(v -> v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof ProgressBar).count();
	}

	/** Waits for the main screen, failing if the city choice or the guide comes first. */
	private static void straightToMain(AppRunner app) {
		app.until("the main screen at once", () -> {
			// The assertion inside the condition fails the test the moment the city or guide
			// screen is on top, instead of waiting past it.
			assertFalse(app.top() instanceof BusinessCitysActivity || app.top() instanceof NewUserActivity);
			return app.top() instanceof BusinessCardActivity;
		});
	}

	/** The discount a recommended card's tile shows (the text before its name). */
	private static String discountOf(AppRunner app, String name) {
		List<String> texts = app.texts();
		// indexOf takes the first match. Requiring i > 0 rules out both a missing name (-1) and a
		// name with no text before it; for example, texts [8折, 丽人美容] give 8折.
		int i = texts.indexOf(name);
		return i > 0 ? texts.get(i - 1) : null;
	}

	/** Keeps the screens' download tasks from running until the test starts them, so a screen can be seen (or cancelled) before its download ends. */
	private static List<Runnable> holdDownloads() {
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask execute is routed to held::add, so tasks only queue. Each call installs
		// a new list, so the returned list holds only tasks queued after the latest call.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}
}
