/*
 * Drives the app through its physical-card screens under Robolectric, with one AppRunner per test
 * as the only handle. Each test logs in as test, taps and types by view id or visible text, and
 * waits for the expected screen, text or toast before the next step. The photo test answers the
 * camera, gallery and crop requests the app sends to other apps, reading each one from the newest
 * entry of app.outside. For the camera path it registers MediaScanner as the media provider. The
 * bind test moves between a card's detail, the choice screen and the physical-card list, all
 * against the same server state.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessPhysicalCardActivity;
import com.cybetia.card.activity.PhysicalCardAddAndInfoActivity;
import com.cybetia.card.activity.PhysicalCardChoiceActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs J28 and J29: manage physical cards, and bind one to an owned e-card. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalCardJobsTest {

	@Test
	public void manageRefusesEmptyFieldsThenSavesListsChangesAndDeletesACard() {
		// Starts from an empty list. Refusals come in field order, name then number, so the name
		// has to be typed before the number check can be reached.
		AppRunner app = toPhysicalCards();
		app.untilShown("您还没有添加实物卡").tap(R.id.btnAdd2);
		app.until(PhysicalCardAddAndInfoActivity.class);
		app.tap(R.id.btnSave);
		app.refused("请输入卡名称...");
		app.type(R.id.edtName, "超市卡").tap(R.id.btnSave);
		app.refused("请输入卡号...");
		app.type(R.id.edtNum, "P0001").type(R.id.edtRemark, "常用").tap(R.id.btnSave);
		app.untilShown("实物卡详情");
		assertEquals("P0001", app.text(R.id.txtNum));
		// Back from the detail returns to the list, which must now count one card.
		app.tap(R.id.btnBack).until(BusinessPhysicalCardActivity.class);
		app.untilShown("超市卡");
		assertEquals("1", app.text(R.id.txtCount));
		app.tap("超市卡").until(PhysicalCardAddAndInfoActivity.class);
		// Renaming takes btnEdit and then btnModify before the save; the detail then shows the new
		// name.
		app.tap(R.id.btnEdit).tap(R.id.btnModify);
		app.type(R.id.edtName, "超市会员卡").tap(R.id.btnSave);
		app.untilShown("实物卡详情");
		assertEquals("超市会员卡", app.text(R.id.txtName));
		// Deleting asks for confirmation and lands back on the list, which is empty again with a
		// count of 0.
		app.tap(R.id.btnEdit).tap(R.id.btnDelete);
		app.untilShown("确定删除本实物卡？").tap("确定");
		app.until(BusinessPhysicalCardActivity.class);
		app.untilShown("您还没有添加实物卡");
		assertEquals("0", app.text(R.id.txtCount));
	}

	@Test
	public void photosFromCameraAndGalleryAreCroppedAndShown() {
		// The camera output file lives on external storage, so the storage must read as mounted;
		// the crop input below is checked against that directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the media authority, so the platform's scan of the camera
		// file has a provider to call.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		AppRunner app = toPhysicalCards();
		app.tap(R.id.btnAdd).until(PhysicalCardAddAndInfoActivity.class);

		app.tap(R.id.imgFront).untilShown("拍照").tap("拍照");
		// The tap must launch an outside intent. The newest one is the capture request, and it
		// must carry an output Uri.
		Intent capture = lastOutside(app);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Answering OK with no data is how a camera replies when it wrote to EXTRA_OUTPUT; the app
		// must then ask for a crop.
		app.answer(capture, Activity.RESULT_OK, null);
		Intent crop = lastOutside(app);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// For a camera photo, the crop input is a file directly in the external storage directory,
		// named by the Uri's last segment.
		assertEquals(new File(Environment.getExternalStorageDirectory(), crop.getData().getLastPathSegment()).getPath(), crop.getData().getPath());
		// The crop hands its result back inline, as a 280×165 bitmap in the data extra; the front
		// image must then show it.
		app.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
		assertShown(app, R.id.imgFront);

		app.tap(R.id.imgBack).untilShown("从相册选择").tap("从相册选择");
		Intent pick = lastOutside(app);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		app.answer(pick, Activity.RESULT_OK, new Intent().setData(picked));
		crop = lastOutside(app);
		// Unlike the camera path, the crop reads the picked content Uri as it is.
		assertEquals(picked, crop.getData());
		app.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.BLUE)));
		assertShown(app, R.id.imgBack);

		// Saved, the card shows both photos read back from its files.
		app.type(R.id.edtName, "超市卡").type(R.id.edtNum, "P0001").tap(R.id.btnSave);
		app.untilShown("实物卡详情");
		assertShown(app, R.id.imgFront2);
		assertShown(app, R.id.imgBack2);
	}

	@Test
	public void bindNeedsAnOwnedCardThenMakesUnbindsChoosesAndRefusesTheSamePair() {
		// The refusal toast shows that test's bag holds 丽人美容 neither collected nor activated,
		// while 西湖咖啡 reaches the choice screen.
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsBagBt);
		toDetail(app, "丽人美容").tap(R.id.btnPhyCard);
		app.untilToast("收藏或激活后才能绑定实物卡哦！");
		app.back();
		toDetail(app, "西湖咖啡").tap(R.id.btnPhyCard);
		app.until(PhysicalCardChoiceActivity.class);
		// With no physical cards yet, choosing is refused, so the test has to make one.
		app.tap(R.id.btnChoice).untilToast("没有实物卡，请先制作...");
		// 制作: a new physical card, bound on the server as it is made.
		app.tap(R.id.btnMake).until(PhysicalCardAddAndInfoActivity.class);
		app.type(R.id.edtName, "咖啡卡").type(R.id.edtNum, "C0001").tap(R.id.btnSave);
		app.untilShown("实物卡详情");
		// A card made from the choice screen already carries the e-card's name, which shows the
		// bind happened as the card was saved.
		assertEquals("西湖咖啡", app.text(R.id.txtECardName));
		app.tap(R.id.btnBack).until(BusinessCardDetailActivity.class);
		// Bound: the button shows it; 解除绑定 unbinds.
		app.tap(R.id.btnPhyCard).until(PhysicalCardAddAndInfoActivity.class);
		// Once a card is bound, btnPhyCard opens the bound card's detail instead of the choice
		// screen.
		assertEquals("咖啡卡", app.text(R.id.txtName));
		app.tap(R.id.btnReBind).untilShown("从已有卡挑选").back(); // 重新制作 put off: 解除绑定 only unbinds
		// Unbinding returns to the e-card detail, so the next tap on btnPhyCard shows the choice
		// screen again.
		app.tap(R.id.btnBreakBind).untilShown("确定解除绑定本实物卡？").tap("确定");
		app.until(BusinessCardDetailActivity.class);
		// 选择: bind the existing card anew.
		app.tap(R.id.btnPhyCard).until(PhysicalCardChoiceActivity.class);
		app.tap(R.id.btnChoice).until(BusinessPhysicalCardActivity.class);
		// The list opened from 选择 works as a picker: tapping a card selects it, and btnSure binds
		// it.
		app.untilShown("咖啡卡").tap("咖啡卡").tap(R.id.btnSure);
		app.until(BusinessCardDetailActivity.class);
		app.tap(R.id.btnPhyCard).until(PhysicalCardAddAndInfoActivity.class);
		assertEquals("西湖咖啡", app.text(R.id.txtECardName));
		// Picking the same pair again is refused.
		app.tap(R.id.btnReBind).untilShown("从已有卡挑选").tap("从已有卡挑选");
		app.until(BusinessPhysicalCardActivity.class);
		app.untilShown("咖啡卡").tap("咖啡卡").tap(R.id.btnSure);
		app.untilToast("已经与此实物卡绑定！");
	}

	/**
	 * The device's media provider, as far as the platform uses it here: for an app targeting an
	 * SDK below 30 it turns the camera's file:// output into a content:// one by a scan.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only call is ever used here. Whatever the method, it answers with a content Uri
			// whose id is the absolute hash of arg, so the same path gives the same Uri each time.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode())));
			return out;
		}

		/**
		 * Returning true lets Robolectric create and register the provider. The remaining methods
		 * answer null or 0 and touch nothing.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static AppRunner toPhysicalCards() {
		// Logs in as test and opens 实物卡 from the 更多 tab; the first two tests start here.
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsMoreBt).tap(R.id.btnPhysicalCard);
		app.until(BusinessPhysicalCardActivity.class);
		return app;
	}

	private static AppRunner toDetail(AppRunner app, String card) {
		// Expects the card bag to be showing already. It picks the card by its visible name and
		// waits for its detail.
		app.until(BusinessCardActivity.class);
		app.untilShown(card).tap(card);
		app.until(BusinessCardDetailActivity.class);
		return app;
	}

	private static Intent lastOutside(AppRunner app) {
		// Reads the newest outside intent, so it must come right after the tap that sends one.
		// With none sent, the index is -1 and get fails.
		return app.outside.get(app.outside.size() - 1);
	}

	/** A cropped photo as the crop screen hands it back (280×165). */
	private static Bitmap picture(int color) {
		// Only the size is ever asserted; the colour merely tells the two photos apart.
		Bitmap b = Bitmap.createBitmap(280, 165, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static void assertShown(AppRunner app, int image) {
		// A view with no drawable fails at assertNotNull. The 280×165 check ties what is shown to
		// the bitmap picture() handed back.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) app.top().findViewById(image)).getDrawable();
		assertNotNull(d);
		assertEquals(280, d.getBitmap().getWidth());
		assertEquals(165, d.getBitmap().getHeight());
	}
}
