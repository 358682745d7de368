/*
 * Drives the app through its favourites and nearby tabs with AppRunner and checks which card ids
 * each list shows, in which order. Each test reaches a tab from the main screen and sets up
 * conditions through Robolectric shadows: a network fix through locate, or the HangzhouGeocoder
 * shadow, which only the third test enables through @Config. It then picks distances and
 * categories through the helpers and reads back list ids and the extras of the screens that open.
 * The helpers share no state and act only on the AppRunner they are given.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.CardsMapActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.vo.MapItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The favourites tab (J17) and the nearby tab (J18). */
@RunWith(RobolectricTestRunner.class)
public class FavNearbyJobsTest {

	/** The device's geocoder: every point lies on 文三路 in 杭州. */
	@Implements(Geocoder.class)
	public static class HangzhouGeocoder {
		/**
		 * Returning true makes Geocoder.isPresent() report a geocoder, whatever the test device
		 * has.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("浙江省");
			a.setLocality("杭州市");
			a.setSubLocality("西湖区");
			a.setThoroughfare("文三路");
			return Collections.singletonList(a);
		}
	}

	@Test
	public void favouritesTabAsksLoginThenListsOwnFavouriteCardsFilteredByCategory() {
		AppRunner app = AppRunner.toMain();
		// Before login, the favourites tab leads to the login/register screen and shows the
		// not-logged-in toast. Logging in as test returns to the main screen, where the tab is
		// tried again.
		app.tap(R.id.cardsFavBt).until(BusinessLoginRegActivity.class);
		app.untilToast(app.top().getString(R.string.unLoginContent));
		app.tap(R.id.btnLog).type(R.id.userLoginName, "test").type(R.id.userLoginPwd, "123456").tap(R.id.loginBt);
		app.until(BusinessCardActivity.class);
		app.tap(R.id.cardsFavBt).untilShown("西湖咖啡");
		// User test has card 1001 as its only favourite, and both counters read 1.
		assertEquals(List.of(1001L), app.ids(R.id.cardList));
		assertEquals("1", app.text(R.id.favNum));
		assertEquals("1", app.text(R.id.activeNum));
		// 美容 empties the list and 美食 brings 1001 back, so the category filters the favourites
		// rather than replacing them.
		category(app, R.id.categoryBt, "美容");
		assertEquals(List.of(), app.ids(R.id.cardList));
		category(app, R.id.categoryBt, "美食");
		assertEquals(List.of(1001L), app.ids(R.id.cardList));
		app.tap("西湖咖啡").until(BusinessCardDetailActivity.class);
		assertEquals(1001, app.top().getIntent().getIntExtra("CardId", 0));
	}

	@Test
	public void nearbyTabListsCardsWithinTheChosenDistanceNearestFirst() {
		locate(30.28, 120.13);
		AppRunner app = AppRunner.toMain();
		app.tap(R.id.cardsMsgBt).untilShown("西湖咖啡");
		// The location line gives longitude before latitude, each to six decimals, so 120.13 and
		// 30.28 show as 120.130000 and 30.280000.
		assertTrue(app.text(R.id.txtLocation).startsWith("经度:120.130000 纬度:30.280000"));
		// With the default distance, 1001, 1002 and 1005 show nearest first. btn1 narrows this to
		// 1001 and 1002, and btn3 adds 1003 last as the farthest.
		assertEquals(List.of(1001L, 1002L, 1005L), app.ids(R.id.cirList));
		distance(app, R.id.btn1);
		assertEquals(List.of(1001L, 1002L), app.ids(R.id.cirList));
		distance(app, R.id.btn3);
		assertEquals(List.of(1001L, 1002L, 1005L, 1003L), app.ids(R.id.cirList));
		distance(app, R.id.btn4);
		// btn4 relabels the button 2000米 and leaves the list as it was at btn3, so no further card
		// falls inside that range.
		assertEquals("2000米", app.text(R.id.btnDistance));
		assertEquals(List.of(1001L, 1002L, 1005L, 1003L), app.ids(R.id.cirList));
		app.tap(R.id.imgUpdate).until(CardsMapActivity.class);
		List<Integer> onMap = new ArrayList<>();
		// The map screen receives the same cards in the same order as a serialized list of
		// MapItem. Their rid values are ints, while the list ids are longs.
		for (Object item : (List<?>) app.top().getIntent().getSerializableExtra("MapItems")) {
			onMap.add(((MapItem) item).getRid());
		}
		assertEquals(List.of(1001, 1002, 1005, 1003), onMap);
		app.back().until(BusinessCardActivity.class);
		category(app, R.id.btncategory, "美容");
		assertEquals(List.of(1002L), app.ids(R.id.cirList));
		app.tap("丽人美容").until(BusinessCardDetailActivity.class);
		assertEquals(1002, app.top().getIntent().getIntExtra("CardId", 0));
		// Each appearance's list thread ends once the list is built.
		app.until("the nearby tab's list threads end", () -> !AppRunner.running(com.cybetia.card.action.BusinessCircumAction.class));
	}

	@Test
	@Config(shadows = HangzhouGeocoder.class)
	public void nearbyTabWithNoCardNearHasNoMapThenShowsTheAddressAndCardsOfANewFix() {
		AppRunner app = AppRunner.toMain();
		app.tap(R.id.cardsMsgBt);
		// With no fix yet, the map button shows the no-cards toast instead of opening the map, and
		// the list stays empty.
		app.tap(R.id.imgUpdate).untilToast("周边没有卡片哦...");
		assertEquals(List.of(), app.ids(R.id.cirList));
		locate(30.28, 120.13);
		// The later fix is reverse-geocoded through HangzhouGeocoder, and the address appears
		// along with the same three cards as in the test above.
		app.untilShown("浙江省杭州市西湖区文三路");
		assertEquals(List.of(1001L, 1002L, 1005L), app.ids(R.id.cirList));
	}

	/** The device's location fix. */
	private static void locate(double lat, double lng) {
		// simulateLocation on the LocationManager shadow hands this fix to the app as a
		// network-provider location.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
	}

	/** The distance button, then a choice in its popup. */
	private static void distance(AppRunner app, int choice) {
		app.tap(R.id.btnDistance);
		// The popup is only reachable as the application shadow's latest popup window, so
		// btnDistance must be tapped first to open it. The choice id is then looked up inside that
		// popup.
		app.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice));
	}

	/** A category button, then a category on the category screen. */
	private static void category(AppRunner app, int button, String name) {
		app.tap(button).until(CategoryActivity.class);
		// Both tabs' category buttons (categoryBt and btncategory) lead to CategoryActivity, and
		// picking a name must return to BusinessCardActivity.
		app.untilShown(name).tap(name).until(BusinessCardActivity.class);
	}
}
