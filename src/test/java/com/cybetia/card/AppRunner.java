/*
 * Runs the whole app inside a Robolectric test. install wipes the app's data directory and resets
 * the shared API server, launch rolls the app's static state back and builds the launcher
 * activity, and every action ends with step. step idles the main looper, then carries out what the
 * app queued: activity starts, service starts and stops, finishes and results. stack and requests
 * are parallel lists kept aligned by index, and stopped holds the stack entries already stopped
 * under a newer one. Tests wait with until, which repeats step against a deadline, because app
 * work also runs on real threads.
 */
package com.cybetia.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetia.card.server.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test and start support: runs the app under Robolectric as a device would. It starts the API
 * server replacement (stubs/server) on port 80, launches the manifest's launcher activity, and
 * then starts, stops and returns results between the activities and services the app's own code
 * asks for. Each launch is a new process: the app's static state is put back as it was when its
 * classes were loaded. Intents no app activity handles (browser, settings, camera) are recorded in
 * {@link #outside}.
 */
public class AppRunner {
	/**
	 * Started once per JVM and shared by every install; install only resets it.
	 */
	public static ApiServer server;
	/**
	 * Snapshot of every static field of the app classes, taken at the first launch. Collections
	 * are kept as ArrayList copies.
	 */
	private static final Map<Field, Object> STATICS = new HashMap<>();
	/**
	 * Instance fields of the app objects those statics point to. The map is keyed by identity, so
	 * objects with their own equals are never merged.
	 */
	private static final Map<Object, Map<Field, Object>> OBJECTS = new java.util.IdentityHashMap<>();

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * One entry per stack entry at the same index, holding the request code; -1 means the start
	 * wants no result.
	 */
	private final List<IntentForResult> requests = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<>();
	public final List<Intent> outside = new ArrayList<>();
	private long clock = System.currentTimeMillis();
	/**
	 * Keyed by the very intent object that outside holds, so answer must be given that same
	 * instance.
	 */
	private final Map<Intent, Map.Entry<ActivityController<? extends Activity>, Integer>> askers = new java.util.IdentityHashMap<>();

	/** A fresh install: an empty data directory and the server's seed state. */
	public static AppRunner install() {
		if (server == null) {
			try {
				server = ApiServer.start(80);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
		server.reset();
		// The app threads of an earlier test (requests, image queues) end their work first, and
		// what they posted to the main thread runs now, before the new process starts.
		for (long end = System.currentTimeMillis() + 10000; busyAppThread() && System.currentTimeMillis() < end; ) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException | AssertionError e) {
			// work of the earlier test's screens, which are gone
		}
		File data = new File(System.getenv("ANDROID_DATA"), "data/" + com.cybetia.card.util.Constant.PACKAGE_NAME);
		// Wiped and recreated with an empty databases directory, so the app finds no data from an
		// earlier test.
		delete(data);
		new File(data, "databases").mkdirs();
		return new AppRunner();
	}

	private static boolean busyAppThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			Thread.State state = t.getState();
			// App threads are those whose context class loader is the one that loaded R. Threads
			// named HTTP-Dispatcher or api-server… are excluded by name and never count.
			if (t != Thread.currentThread() && t.getContextClassLoader() == R.class.getClassLoader()
					&& (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)
					&& !t.getName().equals("HTTP-Dispatcher") && !t.getName().startsWith("api-server")) {
				return true;
			}
		}
		return false;
	}

	/** Whether a thread runs code of this app class (its inner classes, e.g. a screen's worker). */
	public static boolean running(Class<?> owner) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Only nested and anonymous classes match: for an owner Foo, a frame in Foo$1
				// counts but one in Foo itself does not. Every thread is checked, this one
				// included.
				if (frame.getClassName().startsWith(owner.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Starts the launcher activity in a new process; data and preferences stay. */
	public AppRunner launch() {
		// Statics are reset before any screen is built, so the new activities see the app's saved
		// starting values.
		newProcess();
		for (ActivityController<? extends Activity> c : stack) {
			if (!stopped.contains(c)) {
				// Entries not yet stopped are paused and stopped first, so every old screen goes
				// through the full teardown before destroy.
				c.pause().stop();
			}
			c.destroy();
		}
		stack.clear();
		requests.clear();
		stopped.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity answering MAIN with LAUNCHER in this package; get(0) throws if
		// the manifest declares none.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(main, -1);
		return this;
	}

	/** A fresh install's first run as a user takes it: 杭州 from the city choice, the guide left with Back, the register prompt put off. */
	public static AppRunner toMain() {
		// Each until waits for the screen before acting, so no tap lands on the screen being left.
		AppRunner app = install().launch();
		app.until(com.cybetia.card.activity.BusinessCitysActivity.class);
		app.tap("杭州");
		app.until(com.cybetia.card.activity.NewUserActivity.class);
		app.back();
		app.until(com.cybetia.card.activity.BusinessCardActivity.class);
		app.untilShown("以后再说").tap("以后再说");
		return app;
	}

	/** Logs in from the 更多 tab's 登录/注册 entry and waits for the main screen again. */
	public AppRunner login(String name, String password) {
		until(com.cybetia.card.activity.BusinessCardActivity.class);
		tap(R.id.cardsMoreBt);
		// loginReg is looked up on the same top activity right after the tab tap, so it must be
		// among the main screen's views.
		tap(R.id.loginReg);
		until(com.cybetia.card.activity.BusinessLoginRegActivity.class);
		tap(R.id.btnLog);
		type(R.id.userLoginName, name);
		type(R.id.userLoginPwd, password);
		tap(R.id.loginBt);
		until(com.cybetia.card.activity.BusinessCardActivity.class);
		return this;
	}

	/**
	 * Puts every static field of the app's classes back to the value it had after loading, and
	 * the fields of the app objects they hold (a singleton, the categories).
	 */
	private static void newProcess() {
		try {
			// The first call only records. Class.forName with initialize true runs every static
			// initializer, then each static value is saved and nothing is restored.
			if (STATICS.isEmpty()) {
				List<String> names = new ArrayList<>();
				File root = new File(System.getProperty("app.classes", "target/classes"));
				classes(root, root, names);
				for (String name : names) {
					for (Field f : Class.forName(name, true, R.class.getClassLoader()).getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
							STATICS.put(f, save(f, null));
						}
					}
				}
				return;
			}
			// Statics are put back first. For a saved object this restores the same instance, and
			// the next loop then resets that instance's fields.
			for (Map.Entry<Field, Object> e : STATICS.entrySet()) {
				restore(e.getKey(), null, e.getValue());
			}
			for (Map.Entry<Object, Map<Field, Object>> o : OBJECTS.entrySet()) {
				for (Map.Entry<Field, Object> e : o.getValue().entrySet()) {
					restore(e.getKey(), o.getKey(), e.getValue());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object save(Field f, Object owner) throws IllegalAccessException {
		f.setAccessible(true);
		Object v = f.get(owner);
		// Only objects held directly by a static, from the app's packages and not enums, are
		// recorded, each only once. The recursive call below passes an owner, so objects one level
		// further down keep their state. For example, if a static holds a UserData, its id, name
		// and a copy of ownCards are saved, so a later launch puts that very instance back with
		// its saved fields even after logout replaced it.
		if (owner == null && v != null && !(v instanceof Enum) && v.getClass().getName().startsWith("com.cybetia.") && !OBJECTS.containsKey(v)) {
			Map<Field, Object> fields = new HashMap<>();
			OBJECTS.put(v, fields);
			// Walks up the superclass chain while the classes stay in the app's packages, so
			// inherited fields are saved too.
			for (Class<?> c = v.getClass(); c.getName().startsWith("com.cybetia."); c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						fields.put(field, save(field, v));
					}
				}
			}
		}
		// Collections are copied, so later changes to the live collection leave the snapshot
		// alone.
		return v instanceof Collection ? new ArrayList<Object>((Collection<?>) v) : v;
	}

	private static void restore(Field f, Object owner, Object saved) throws IllegalAccessException {
		Object now = f.get(owner);
		// A live collection is cleared and refilled in place, so final collection fields are reset
		// too and any code holding the same collection sees the change. Other final fields are
		// left as they are.
		if (now instanceof Collection && saved instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> c = (Collection<Object>) now;
			c.clear();
			c.addAll((Collection<?>) saved);
		} else if (!Modifier.isFinal(f.getModifiers())) {
			f.set(owner, saved);
		}
	}

	private static void classes(File root, File dir, List<String> out) {
		for (File f : dir.listFiles()) {
			String path = root.toPath().relativize(f.toPath()).toString();
			if (f.isDirectory()) {
				classes(root, f, out);
			} else if (path.endsWith(".class") && (path.startsWith("com/cybetia/card/") || path.startsWith("com/cybetia/widget/"))
					&& !path.startsWith("com/cybetia/card/R$") && !path.startsWith("com/cybetia/card/server/")) {
				out.add(path.substring(0, path.length() - 6).replace('/', '.'));
			}
		}
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, so a data directory that
		// doesn't exist yet is no error.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private void start(Intent intent, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		// An explicit component wins. Otherwise the package manager resolves the intent, and an
		// intent it can't resolve is only recorded in outside.
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (cls == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			cls = info == null ? null : info.activityInfo.name;
		}
		if (cls == null) {
			outside.add(intent);
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// The old top is paused before the new one is set up and stopped after it, matching the
		// order a device uses.
		if (below != null && !stopped.contains(below)) {
			below.pause();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) classOf(intent.setClassName(app, cls));
		stack.add(Robolectric.buildActivity(c, intent).setup());
		requests.add(new IntentForResult(intent, requestCode, null));
		if (below != null && !stopped.contains(below)) {
			below.stop();
			stopped.add(below);
		}
	}

	/** Starts an activity as the system does for an intent from outside the app (e.g. a notification's PendingIntent). */
	public AppRunner startFromSystem(Intent intent) {
		// A copy is started, so no flag is added to the caller's intent.
		start(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
		step();
		return this;
	}

	/** The activity on top. */
	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** One round: runs the main looper and carries out the starts, finishes and results it asked for. */
	public void step() {
		// The device's clock runs as real time does, so delayed messages (the image refreshes) come due.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
		clock = now;
		Application app = RuntimeEnvironment.getApplication();
		if (!stack.isEmpty()) {
			// Starts asked for by any activity are carried out first, because the shared queue is
			// read through the top one.
			starts(top());
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> c = (Class<? extends Service>) classOf(intent);
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> s : services) {
				// Keeps the last running service of the intent's class, if there is one.
				running = s.get().getClass() == c ? s : running;
			}
			if (running != null) {
				// A service that is already running gets another start command; the startId passed
				// is one more than the number of running services.
				running.withIntent(intent).startCommand(0, services.size() + 1);
			} else {
				services.add(Robolectric.buildService(c, intent).create().startCommand(0, services.size() + 1));
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
				// Every running service of the stopped class is destroyed and dropped.
				if (s.get().getClass() == classOf(intent)) {
					services.remove(s);
					s.destroy();
				}
			}
		}
		List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (ServiceController<? extends Service> s : services) {
			android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
			info.service = new android.content.ComponentName(app, s.get().getClass());
			running.add(info);
		}
		// Published so app code asking the ActivityManager for running services sees exactly the
		// ones running here.
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
		// Walks from the top down, so removing entry i shifts no entry still to be checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				if (stack.size() == 1) {
					// The last one's own starts (made while a service or activity start ran the looper) are not lost.
					starts(c.get());
				}
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				// Removed at the same index as stack to keep the two aligned. Its request code
				// decides below whether a result is delivered.
				IntentForResult request = requests.remove(i);
				if (!stopped.remove(c)) {
					c.pause().stop();
				}
				c.destroy();
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					stopped.remove(below);
					// The activity below is restarted, then given onActivityResult with the
					// finished activity's result code and intent if it asked with a code of 0 or
					// more, then resumed, as on a device.
					below.restart();
					if (request.requestCode >= 0) {
						shadowOf(below.get()).callOnActivityResult(request.requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					}
					below.resume();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Carries out the activity starts asked for so far (Robolectric keeps one queue for all activities). */
	private void starts(Activity any) {
		IntentForResult started;
		while ((started = shadowOf(any).getNextStartedActivityForResult()) != null) {
			// The asker is the top before start pushes the new activity. If the intent was left in
			// outside, the asker is kept with the request code so answer can return a result to
			// it.
			ActivityController<? extends Activity> asker = stack.get(stack.size() - 1);
			start(started.intent, started.requestCode);
			if (outside.contains(started.intent)) {
				askers.put(started.intent, new java.util.AbstractMap.SimpleEntry<>(asker, started.requestCode));
			}
		}
	}

	/**
	 * Answers an intent of {@link #outside} as the outside app that handles it would (a camera, a
	 * gallery, a crop): the result goes back to the activity that asked for it.
	 */
	public AppRunner answer(Intent asked, int resultCode, Intent data) {
		// asked must be the intent object taken from outside; any other object finds no entry.
		Map.Entry<ActivityController<? extends Activity>, Integer> from = askers.get(asked);
		// Pause, deliver the result, resume: the order a device uses when returning from another
		// app.
		from.getKey().pause();
		shadowOf(from.getKey().get()).callOnActivityResult(from.getValue(), resultCode, data);
		from.getKey().resume();
		step();
		return this;
	}

	/** Runs the app until the condition holds; fails after 20 s with what the screen shows. */
	public AppRunner until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// step runs before each check, so the condition always sees at least one round.
			step();
			if (condition.getAsBoolean()) {
				return this;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what + "; screen " + (stack.isEmpty() ? "none" : top().getClass().getSimpleName())
						+ " shows " + texts() + "; toasts " + toasts());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the app until the given activity is on top, and returns it. */
	public <T extends Activity> T until(Class<T> screen) {
		// A screen that is already finishing doesn't count, because step is about to remove it.
		until(screen.getSimpleName(), () -> !stack.isEmpty() && screen.isInstance(top()) && !top().isFinishing());
		return screen.cast(top());
	}

	/** Runs the app until the text shows on the screen or a dialog. */
	public AppRunner untilShown(String text) {
		return until("\"" + text + "\"", () -> find(text) != null);
	}

	/** Runs the app until a toast says the text. */
	public AppRunner untilToast(String text) {
		// Matches substrings of every toast still in the shown list until refused clears it, so an
		// earlier toast can satisfy the wait.
		return until("toast \"" + text + "\"", () -> toasts().stream().anyMatch(t -> t.contains(text)));
	}

	/** The texts of all toasts shown so far. */
	public static List<String> toasts() {
		List<String> out = new ArrayList<>();
		for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// A toast with its own view gives the visible texts of that view. A toast made from
			// text alone has its text read from ShadowToast's private text field.
			if (t.getView() != null) {
				collect(t.getView(), out);
			} else {
				try {
					Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
					text.setAccessible(true);
					if (text.get(shadowOf(t)) != null) {
						out.add((String) text.get(shadowOf(t)));
					}
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return out;
	}

	/** The showing dialog, if any. */
	public static Dialog dialog() {
		// Only the latest dialog is checked; an earlier one still showing under it is not seen.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Roots of what shows: the showing dialog first, then the top activity's window. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog d = dialog();
		if (d != null) {
			// The dialog comes first, so find and tap prefer its texts over the screen's.
			roots.add(d.getWindow().getDecorView());
		}
		if (!stack.isEmpty()) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/** The visible texts of the showing dialog and the top screen. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		for (View root : roots()) {
			collect(root, out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		// An invisible view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// An empty EditText contributes its hint instead, which is what a user would see.
			if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
				t = ((EditText) v).getHint();
			}
			if (t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The visible view showing exactly this text, searching the dialog first. */
	public View find(String text) {
		for (View root : roots()) {
			View v = find(root, text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only a match on the whole text counts, and the first in depth-first order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the view showing the text: a list row is tapped through its list. */
	public AppRunner tap(String text) {
		View v = find(text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" on screen: " + texts());
		}
		return tap(v);
	}

	public AppRunner tap(View v) {
		for (View child = v, parent = parentOf(v); parent != null; child = parent, parent = parentOf(parent)) {
			// Inside a list, a view with no click listener of its own is clicked as a list item.
			// child is then the list's direct child holding v, and its position comes from the
			// list. For example, a TextView in a ListView row becomes performItemClick of that
			// row.
			if (parent instanceof AdapterView && !v.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				step();
				return this;
			}
		}
		View clickable = v;
		// Otherwise the nearest clickable view from v upward is clicked, or v itself when none is
		// clickable.
		while (!clickable.isClickable() && parentOf(clickable) != null) {
			clickable = parentOf(clickable);
		}
		(clickable.isClickable() ? clickable : v).performClick();
		step();
		return this;
	}

	private static View parentOf(View v) {
		return v.getParent() instanceof View ? (View) v.getParent() : null;
	}

	/** Taps the view with this id on the top screen. */
	public AppRunner tap(int id) {
		// Looked up on the top activity only, never in a dialog.
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
		}
		return tap(v);
	}

	/** The text of the TextView with this id on the top screen. */
	public String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	/** The item ids a list or grid with this id on the top screen holds, in order, blank rows left out. */
	public List<Long> ids(int id) {
		AdapterView<?> list = top().findViewById(id);
		List<Long> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) != 0) {
				out.add(list.getItemIdAtPosition(i));
			}
		}
		return out;
	}

	/** Runs the app until a toast says the message, checks the screen stayed, and forgets the toasts. */
	public AppRunner refused(String message) {
		// The top is taken before waiting, so a change of screen during the wait is caught.
		Activity screen = top();
		untilToast(message);
		if (top() != screen) {
			throw new AssertionError(message + ": left " + screen.getClass().getSimpleName() + " for " + top().getClass().getSimpleName());
		}
		// Clearing the shown toasts keeps this toast from satisfying a later untilToast.
		shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
		return this;
	}

	/** Types into the EditText with this id. */
	public AppRunner type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
		return this;
	}

	/** A finger tap on a view: down and up at its middle. */
	public AppRunner touch(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Both events go straight to v, at its centre and 50 ms apart. A WheelView therefore sees
		// an up within its touch slop and treats it as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		step();
		return this;
	}

	/** The Back key, given to the showing dialog or the top screen. */
	public AppRunner back() {
		Dialog d = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// A showing dialog takes the key instead of the screen. A cancelable dialog then cancels,
		// which is what reaches a CustomDialog's listener.
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
		step();
		return this;
	}

}
