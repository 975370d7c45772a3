/*
 * Launches FennovoActivity after Host.start, waits up to 10 s for any Fragment page, then idles 3
 * s more before writing a screenshot of the decor view. The native graphics mode and the 360 by
 * 640 dp mdpi qualifiers fix how the screenshot is drawn and how large it is.
 */
package com.fennovo;

import android.support.v4.app.Fragment;

import com.fennovo.activities.FennovoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start (not a test; outside the default test run): the stand-in server, then the app's
 * launcher activity in Robolectric until its first page is shown, and a screenshot in
 * target/start.png. Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host.start();
		final FennovoActivity activity = Host.launch(FennovoActivity.class, null).get();
		// The wait's result is not checked, so a screenshot is written even if no page appears.
		Host.idleUntil(Host.page(activity, Fragment.class), 10000);
		Host.idle(3000);
		Host.screenshot(activity.getWindow().getDecorView(), new File("target/start.png"));
	}
}
