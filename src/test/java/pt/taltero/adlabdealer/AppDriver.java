package pt.taltero.adlabdealer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Drives the app under Robolectric the way a user and the platform do, against the replacement server. */
public class AppDriver {

	public static final int PORT = 8089;
	public static final String SEEDED_USER = "dealer@example.com", SEEDED_PASSWORD = "secret";
	private static ApiServer server;

	public Activity current;

	/** A fresh replacement server on the port that R.string.base_url names, and no state left by an earlier test. */
	public static ApiServer freshServer() throws IOException {
		resetStatics();
		// each Robolectric sandbox (one per GraphicsMode) has its own copy of this class: stop the server any copy left
		Object left = System.getProperties().get("stubserver.stop");
		if (left instanceof Runnable)
			((Runnable) left).run();
		server = ApiServer.start(PORT);
		System.getProperties().put("stubserver.stop", (Runnable) server::stop);
		return server;
	}

	/**
	 * Robolectric gives each test a new application but keeps the classes' static fields: forget the singletons
	 * that hold the last test's context, database or timers, as a new process would.
	 */
	private static void resetStatics() {
		SyncCron.getInstance().stopCron();
		try {
			setStatic(pt.taltero.adlabdealer.sqlite.AdlabdealerSqlHelper.class, "sInstance", null);
			setStatic(pt.taltero.adlabdealer.sqlite.AdlabdealerSqlHelper.class, "mOpenCounter", new java.util.concurrent.atomic.AtomicInteger());
			setStatic(pt.taltero.mvtracking.MVTrackingOLD.MVTracking.class, "instance", null);
			setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts StartActivity as the phone's launcher does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return show(Robolectric.buildActivity(pt.taltero.adlabdealer.activities.StartActivity.class, intent).setup().get());
	}

	public Activity show(Activity activity) {
		current = activity;
		return activity;
	}

	/** Runs the main looper and opens each activity the app starts, until the screen stays the same for quietMs. */
	public Activity settle(long quietMs, long maxMs) {
		long end = System.currentTimeMillis() + maxMs, quietSince = System.currentTimeMillis();
		String last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				quietSince = System.currentTimeMillis();
				continue;
			}
			String now = String.join("|", texts());
			if (!now.equals(last) || server != null && server.busy() || backgroundBusy()) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMs) {
				break;
			}
			sleep(50);
		}
		return current;
	}

	/** Whether another thread is running the app's code or an HTTP call now (idle pool threads wait). */
	private static boolean backgroundBusy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE)
				continue;
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith("pt.taltero.") || e.getClassName().startsWith("okhttp3."))
					return true;
		}
		return false;
	}

	public Activity settle() {
		return settle(1500, 30000);
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			show(Robolectric.buildActivity(cls, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? d.findViewById(id) : null;
		return (T) (v != null ? v : current.findViewById(id));
	}

	/** Clicks a view of the current screen (or of the dialog over it) and lets the app react. */
	public AppDriver click(int id) {
		View v = view(id);
		if (v == null || !v.isShown())
			throw new AssertionError("no visible view " + current.getResources().getResourceEntryName(id) + " on " + texts());
		v.performClick();
		return this;
	}

	public AppDriver type(int id, String text) {
		((TextView) view(id)).setText(text);
		return this;
	}

	/**
	 * Opens the drawer, taps the item with that ID (its position) and lets the drawer close, which runs the
	 * item's action. Robolectric moves the drawer only as the clock advances and the window is drawn. The server
	 * answers only once the new screen has started, as over a phone's network (here it could answer first).
	 */
	public AppDriver drawer(int id) {
		((android.support.v4.widget.DrawerLayout) view(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
		frames();
		android.widget.ListView list = view(R.id.left_drawer);
		synchronized (server != null ? server.state() : this) {
			list.performItemClick(list.getAdapter().getView(id, null, list), id, id);
			frames();
		}
		settle();
		return this;
	}

	/** Taps an item of the current screen's options menu and lets the app react. */
	public AppDriver menu(int itemId) {
		shadowOf(current).clickMenuItem(itemId);
		settle();
		return this;
	}

	/** The screen shown in MainActivity's content frame. */
	public Fragment content() {
		return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Runs the main looper until done holds, for at most ms; whether it came to hold. */
	public static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			sleep(50);
		}
		return true;
	}

	/** Runs only the half of a filter that the platform runs on its filter thread (Robolectric runs both halves at once on the UI thread). */
	public static void performFiltering(android.widget.Filter filter, String text) {
		try {
			java.lang.reflect.Method m = android.widget.Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
			m.setAccessible(true);
			m.invoke(filter, text);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the count stays as shown for ms while the main looper does not run; if not, a list the screen shows changed off the UI thread. */
	public static boolean staysOffUiThread(java.util.function.IntSupplier count, int shown, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20))
			if (count.getAsInt() != shown)
				return false;
		return true;
	}

	/** Runs the main looper frame by frame for about a second, drawing the window each time. */
	public void frames() {
		View decor = current.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			decor.draw(c);
		}
	}

	/** Logs in through the app's own screens as the seeded dealer, whom the test has set paid, and waits for the dashboard. */
	public Activity loginPaid(ApiServer server) {
		synchronized (server.state()) {
			server.state().accounts.get(0).paid = true;
		}
		launch();
		settle();
		if (current instanceof pt.taltero.adlabdealer.activities.IntroActivity)
			click(R.id.btn_intro_continue).settle();
		type(R.id.username_edit_text, SEEDED_USER).type(R.id.password_edit_text, SEEDED_PASSWORD).click(R.id.login_button);
		return settle(3000, 60000);
	}

	/** The visible texts of the current screen and of a dialog shown over it. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (current != null)
			collect(current.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			collect(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Saves the current screen as a PNG (needs GraphicsMode NATIVE). */
	public void screenshot(String path) throws IOException {
		View v = current.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		try (FileOutputStream o = new FileOutputStream(path)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
