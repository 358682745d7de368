/*
 * Drives one first run from start to end through AppRunner, which holds the launched app and does
 * the taps, the waits and the list of shown texts. Each screen reached is passed to show, which
 * prints its texts and saves a numbered screenshot. Each until call waits for that activity to be
 * on top, so every tap that follows lands on the screen it was meant for.
 */
package com.cybetia.card;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessInitActivity;
import com.cybetia.card.activity.NewUserActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app in its host, Robolectric, on a first run. The API server
 * replacement comes up, the launcher activity starts with the launcher intent, and the app's own
 * code moves on: the city choice (杭州 is picked), the new-user guide (its pages are swiped), the
 * main screen and its five tabs. Each screen's visible texts are printed, and a screenshot is
 * written to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Numbers the screenshots within one run. It is raised before use, so the first file is 01 and
	 * the files sort in the order the screens were shown.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		AppRunner app = AppRunner.install().launch();
		show(app, app.until(BusinessInitActivity.class));
		show(app, app.until(BusinessCitysActivity.class));
		app.tap("杭州");
		NewUserActivity guide = app.until(NewUserActivity.class);
		// The loop runs three times: it shows pages 1 to 3, each before a touch on the flipper,
		// and the fourth page is shown after the loop.
		for (int page = 1; page < 4; page++) {
			show(app, guide);
			app.touch(guide.findViewById(R.id.new_user_flipper));
		}
		show(app, guide);
		app.tap(R.id.imgStart);
		BusinessCardActivity main = app.until(BusinessCardActivity.class);
		// Waits for a card name, so the main screen is captured with its cards loaded rather than
		// empty.
		app.untilShown("西湖咖啡");
		show(app, main);
		app.tap("以后再说");
		for (int tab : new int[] {R.id.cardsFavBt, R.id.cardsMsgBt, R.id.cardsPhyBt, R.id.cardsMoreBt, R.id.cardsBagBt}) {
			app.tap(main.findViewById(tab));
			app.step();
			show(app, app.top());
			// A tab that opens another activity is left with back, and the loop waits for the main
			// screen again so that main.findViewById finds the next tab; a tab that switches in
			// place leaves main on top.
			if (app.top() != main) {
				app.back();
				app.until(BusinessCardActivity.class);
			}
		}
	}

	private void show(AppRunner app, Activity screen) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		for (String text : app.texts()) {
			System.out.println("  " + text.replace('\n', ' '));
		}
		View root = screen.getWindow().getDecorView();
		// A window that has not been laid out has a width of zero, and a bitmap can't be made with
		// that size, so such a screen gets its texts printed but no screenshot.
		if (root.getWidth() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/start");
			dir.mkdirs();
			File file = new File(dir, String.format("%02d-%s.png", ++shot, screen.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  (screenshot " + file + ")");
		}
	}
}
