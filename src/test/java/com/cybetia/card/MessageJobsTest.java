/*
 * Tests the message centre and push notifications through AppRunner, logged in as test or reader,
 * which are given different messages. The centre tests move between the centre, the detail screen
 * and whatever its jump button opens, using open and back to keep the stack in a known shape. row
 * climbs from a title to its list row to read the unread marker. The push tests read notifications
 * from the NotificationManager shadow and replay their content intent with startFromSystem.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cybetia.card.activity.BusinessActiveActivity;
import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCouponActivity;
import com.cybetia.card.activity.BusinessMsgCenterActivity;
import com.cybetia.card.activity.BusinessMsgDetailActivity;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.activity.MsgDialogActivity;
import com.cybetia.card.service.LocalService;
import com.cybetia.card.vo.PushMsgData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Messages and push notifications (issue 12; jobs J21, J22). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/** J21: the home banner opens the centre, which fetches the waiting message into msg.db; opening it reads it, its button opens its event. */
	@Test
	public void messageCentreFetchesListsAndReadsMessages() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsBagBt);
		// Before the centre is opened, the card tab counts one unread message for test.
		assertEquals("1", ((android.widget.TextView) app.top().findViewById(R.id.txtMsgCount)).getText().toString());
		app.tap(R.id.msgLay);
		app.until(BusinessMsgCenterActivity.class);
		app.untilShown("银泰百货周年庆，全场满300减50");
		// A visible imgState marks the row unread. After the detail screen has been opened, it
		// goes GONE and the card tab's counter hides.
		assertEquals(View.VISIBLE, row(app, "银泰周年庆").findViewById(R.id.imgState).getVisibility());

		app.tap("银泰周年庆");
		app.until(BusinessMsgDetailActivity.class);
		app.tap(R.id.txtJump);
		app.until(BusinessActiveActivity.class);
		app.untilShown("全场满300减50");
		app.back().until(BusinessMsgDetailActivity.class);
		app.back().until(BusinessMsgCenterActivity.class);
		assertEquals(View.GONE, row(app, "银泰周年庆").findViewById(R.id.imgState).getVisibility());

		app.back().until(BusinessCardActivity.class);
		assertEquals(View.GONE, app.top().findViewById(R.id.txtMsgCount).getVisibility());
		// Fetched once: the server has nothing more, the centre lists what msg.db holds.
		app.tap(R.id.cardsMoreBt).tap(R.id.btnMsgCenter);
		app.until(BusinessMsgCenterActivity.class);
		app.untilShown("银泰周年庆");
	}

	/** J21: the detail button acts by the message type: card (not in the city, read from the catalogue), coupon, web page, browser. */
	@Test
	public void messageButtonActsByItsType() {
		AppRunner app = AppRunner.toMain().login("reader", "123456");
		app.tap(R.id.btnMsgCenter);
		app.until(BusinessMsgCenterActivity.class);
		app.untilShown("西湖咖啡官网");

		open(app, "上海书城会员卡");
		app.until(BusinessCardDetailActivity.class);
		app.untilShown("上海书城");
		// The detail screen reads the card from the catalogue on its own thread. That thread is
		// awaited before going back, so its work does not overlap the next step.
		app.until("the catalogue read's thread to end", () -> !AppRunner.running(BusinessMsgDetailActivity.class));
		back(app);
		open(app, "咖啡满减券");
		app.until(BusinessCouponActivity.class);
		app.untilShown("西湖咖啡满50减10元");
		back(app);
		open(app, "生活查询");
		BusinessWebviewActivity web = app.until(BusinessWebviewActivity.class);
		assertEquals("http://tools.example/CC/index.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		back(app);
		open(app, "西湖咖啡官网");
		app.until(BusinessMsgDetailActivity.class);
		// For this type the detail screen stays on top, and the last intent sent outside is
		// ACTION_VIEW with the shop address.
		Intent browser = app.outside.get(app.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.shop.example/shop/1001", browser.getDataString());
	}

	/** J21: deleting needs a selection and removes just the selected ones; 清空 removes all; an empty list cannot be edited. */
	@Test
	public void deletingMessagesNeedsSelectionAndEditingNeedsMessages() {
		AppRunner app = AppRunner.toMain().login("reader", "123456");
		app.tap(R.id.btnMsgCenter);
		app.until(BusinessMsgCenterActivity.class);
		app.untilShown("西湖咖啡官网");
		// Deleting with nothing selected gives a toast and no confirmation dialog.
		app.tap(R.id.btnEdit).tap(R.id.btnDelete);
		app.untilToast("请至少选中一项！");
		assertNull(AppRunner.dialog());

		// In edit mode, tapping a title selects it. After confirming, only 上海书城会员卡 and 生活查询 remain
		// when the centre is reopened.
		app.tap("咖啡满减券").tap("西湖咖啡官网").tap(R.id.btnDelete).tap("确定");
		app.back().until(BusinessCardActivity.class);
		app.tap(R.id.btnMsgCenter);
		app.until(BusinessMsgCenterActivity.class);
		app.untilShown("生活查询");
		assertTrue(app.texts().contains("上海书城会员卡"));
		assertFalse(app.texts().contains("咖啡满减券"));
		assertFalse(app.texts().contains("西湖咖啡官网"));

		// 清空 removes every message, and the edit button then refuses with a toast.
		app.tap(R.id.btnEdit).tap(R.id.btnClear).tap("确定");
		assertFalse(app.texts().contains("生活查询"));
		app.tap(R.id.btnEdit);
		app.untilToast("没有可编辑的信息");
	}

	/** J22: the service started on first launch posts the city's push; with the app running it opens the push dialog, once. */
	@Test
	public void pushIsNotifiedAndShownOnce() {
		AppRunner app = AppRunner.toMain();
		ShadowNotificationManager notifications = notifications();
		app.until("the push notification", () -> !notifications.getAllNotifications().isEmpty());
		// The notification's PendingIntent holds the intent that is replayed as if the user had
		// tapped the notification.
		Intent push = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();

		app.startFromSystem(push);
		app.until(MsgDialogActivity.class);
		app.untilShown("激活会员卡到店消费送咖啡一杯");
		// Showing the dialog clears the notification.
		assertTrue(notifications.getAllNotifications().isEmpty());
		app.tap("查看");
		app.until(BusinessCardDetailActivity.class);
		app.untilShown("西湖咖啡");
		app.back().until(BusinessCardActivity.class);

		// Replaying the same push a second time lands on the main screen without the dialog.
		app.startFromSystem(push);
		app.until(BusinessCardActivity.class);
		assertNull(app.find("激活会员卡到店消费送咖啡一杯"));
	}

	/** J22: a push for a card outside the city, or for its offers, opens the card read from the catalogue. */
	@Test
	public void pushForACardOutsideTheCityOpensItFromTheCatalogue() {
		AppRunner app = AppRunner.toMain();
		// Skip types 1 and 3 both open card 2001 from the catalogue. The pushId differs each round
		// (101, then 103).
		for (int skipType : new int[] {1, 3}) {
			PushMsgData push = new PushMsgData();
			push.setPushId(100 + skipType);
			push.setTitle("上海书城读书月");
			push.setContent("会员购书九五折");
			push.setSkipType(skipType);
			push.setSkipId(2001);
			push.setImageUrl("");
			app.startFromSystem(new Intent(app.top(), MsgDialogActivity.class).putExtra("pushMsgData", push));
			app.untilShown("会员购书九五折").tap("查看");
			app.until(BusinessCardDetailActivity.class);
			app.untilShown("上海书城");
			app.until("the catalogue read's thread to end", () -> !AppRunner.running(MsgDialogActivity.class));
			app.back().until(BusinessCardActivity.class);
		}
	}

	/** J22: the 更多 switch stops the service for good, and starting it again polls again. */
	@Test
	public void pushSwitchStopsAndRestartsTheService() {
		AppRunner app = AppRunner.toMain();
		ShadowNotificationManager notifications = notifications();
		app.until("the push notification", () -> !notifications.getAllNotifications().isEmpty());
		android.app.Notification first = notifications.getAllNotifications().get(0);
		app.tap(R.id.cardsMoreBt).tap(R.id.msgPush);
		// Once closing is confirmed, one step leaves no service running.
		app.untilShown(RuntimeEnvironment.getApplication().getString(R.string.pushMsg_CloseContent)).tap("确定");
		app.step();
		assertTrue(app.services.isEmpty());

		app.tap(R.id.msgPush);
		app.untilShown(RuntimeEnvironment.getApplication().getString(R.string.pushMsg_OpenContent)).tap("确定");
		// Reopening starts LocalService, whose polling later puts a notification other than first
		// at the head of the list.
		assertEquals(LocalService.class, app.services.get(0).get().getClass());
		app.until("a new push notification", () -> notifications.getAllNotifications().get(0) != first);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The list row showing this title. */
	private static View row(AppRunner app, String title) {
		View v = app.find(title);
		// The row is taken to be the view itself or its first ancestor that contains an imgState.
		while (v.findViewById(R.id.imgState) == null) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static void open(AppRunner app, String title) {
		// Expects the centre on top, and ends with the detail screen's jump button tapped; back
		// undoes both screens.
		app.tap(title);
		app.until(BusinessMsgDetailActivity.class);
		app.tap(R.id.txtJump);
	}

	private static void back(AppRunner app) {
		app.back().until(BusinessMsgDetailActivity.class);
		app.back().until(BusinessMsgCenterActivity.class);
	}
}
