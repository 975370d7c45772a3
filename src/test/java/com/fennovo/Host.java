/*
 * Keeps one StubServer for the whole JVM and resets the app's static state before every test, then
 * gives tests a launch that remembers the activity's window and a polling loop that runs the main
 * looper and draws that window. Tests call start in their setup, then launch, then idleUntil or
 * idle so that requests, events and animations can run. The other helpers build fragment checks,
 * single-answer HTTP servers and PNG screenshots. sWindow is shared static state: only the window
 * of the latest launch is drawn.
 */
package com.fennovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fennovo.core.ImageCache;
import com.fennovo.services.FennovoService;
import com.fennovo.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app under Robolectric: the stand-in server on this machine's
 * loopback (the port the config's URLs name), RoboSpice's service bound, no network for map tiles,
 * and the main looper run while the app works.
 */
public final class Host {
	/**
	 * Tests that need an unreachable address swap this port inside a settings URL.
	 */
	public static final int PORT = 18765;
	/**
	 * Started on the first call to start and kept for the JVM; start is synchronized so the port
	 * is bound only once.
	 */
	private static StubServer sServer;
	/**
	 * Replaced by each launch and never cleared, so a destroyed activity's window can still be
	 * drawn until the next launch.
	 */
	private static View sWindow;

	/**
	 * Meant to be called before every test: the server starts only on the first call, while the
	 * resets below run each time.
	 */
	public static synchronized StubServer start() throws Exception {
		if (sServer == null) {
			sServer = StubServer.start(PORT);
		}
		// What a new process would not have: cached POIs, tiles and images, and sticky events.
		ImageCache.clearCaches();
		HostGeocoder.places.clear();
		EventBus.getDefault().removeAllStickyEvents();
		Application app = RuntimeEnvironment.getApplication();
		// The real service's binder is registered, so a bindService call for that component
		// connects within this process without a separate service.
		FennovoService service = Robolectric.setupService(FennovoService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FennovoService.class),
				service.onBind(new Intent(app, FennovoService.class)));
		// Map tiles come from fixed outside hosts: with no active network osmdroid asks for none.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return sServer;
	}

	/** Creates, starts and resumes the activity, whose window then gets the host's frames. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the window exists and is
		// attached when it is stored below.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		sWindow = controller.get().getWindow().getDecorView();
		return controller;
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; returns the condition.
	 * Each pass draws a frame of the launched window, as a screen would: scrolls and view
	 * animations advance while drawn.
	 */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		// The deadline is wall-clock time, while each pass moves the looper's own clock by 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs every task due within the next 50 ms of looper time and moves the clock on, so
			// posted delays and animations advance.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			// A width of 0 means no layout yet, and createBitmap throws for a zero size.
			if (sWindow != null && sWindow.getWidth() > 0) {
				sWindow.draw(new Canvas(Bitmap.createBitmap(sWindow.getWidth(), sWindow.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			if (condition.call()) {
				return true;
			}
			// Checked after the condition, so a condition that already holds returns true even
			// with millis 0; every call gets at least one pass.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Real time for background threads, such as network requests, to finish and post their
			// results before the next pass.
			Thread.sleep(20);
		}
	}

	/** Runs the main looper and the frames for this long on the looper's clock. */
	public static void idle(long millis) throws Exception {
		// Each call with 0 ms is exactly one 50 ms pass: idle(1000) is 20 passes, idle(120) runs
		// passes at 0, 50 and 100, so 150 ms; idle(0) runs none.
		for (long passed = 0; passed < millis; passed += 50) {
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return true;
				}
			}, 0);
		}
	}

	/** The page shown in the main screen's content is of this type and has its view. */
	public static Callable<Boolean> page(final FragmentActivity activity, final Class<? extends Fragment> type) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content);
				// isInstance is false for null, so a missing page yields false instead of throwing
				// on getView.
				return type.isInstance(page) && page.getView() != null;
			}
		};
	}

	/** A server on this machine's loopback that answers every request with this status and body; returns its address. */
	public static String answering(final int status, final String body) throws IOException {
		// Port 0 lets the system choose a free port, and backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Content-Length is the byte count of the UTF-8 encoding, which can exceed the
				// character count.
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		// The handler is bound to / and so answers any path below the returned base.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void screenshot(View view, File file) throws Exception {
		// createBitmap throws for a zero width or height, so the view must have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The file must have a parent folder; missing folders are created first.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
