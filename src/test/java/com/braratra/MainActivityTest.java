/*
 * Tests MainActivity end to end under Robolectric through AppHost: the first start's page, the two
 * GL probe passes, the touch test and GPS question that follow, the menu items, and a second start
 * that reads the cache the first one wrote. Cache files and preferences persist across AppHost
 * starts within one test, which the last two tests use to check what a restart keeps. Child
 * screens are run by opening the intent MainActivity started, clicking in it and delivering its
 * result back.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheSpecificationThenAsksForTheTouchTest() throws Exception {
		// started() runs both GL probes and waits until the page holds the specification, so the
		// checks see the full first render.
		AppHost host = AppHost.started();
		String page = host.page();
		for (String part : new String[] { "General specifications", "Communications", "Onboard features",
				"Manufacturer:</b> robolectric", "Display:</b> ", "GPU:</b> ", "RAM:</b> ", "Processor:</b> ",
				"Phone:</b> ", "Back camera:</b> ", "Supported languages:</b> ",
				"setMOTD('Welcome! Here is the specification of your device.<br>Version 1.0 1','show')" }) {
			// The part doubles as the failure message, naming the missing piece.
			assertTrue(part, page.contains(part));
		}
		// A first start asks for the touch test once the page is ready.
		host.next(TouchActivity.class);
	}

	@Test
	public void glProbeRunsBothPassesAndFillsTheGpuLine() throws Exception {
		AppHost host = new AppHost().start();
		List<IntentForResult> probes = host.probeGL();
		// The probe runs in two passes, each a GLESActivity told its pass number through
		// GL_MESSAGE.
		assertEquals(2, probes.size());
		assertEquals("1", probes.get(0).intent.getStringExtra(MainActivity.GL_MESSAGE));
		assertEquals("2", probes.get(1).intent.getStringExtra(MainActivity.GL_MESSAGE));
		host.runPage();
		// The GPU line joins the renderer, the vendor and the version string twice with "; ", from
		// the strings ShadowGLES10 returns; each extension becomes its own xinfoLine.
		assertTrue(host.page().contains("<b>GPU:</b> Stand-in GPU renderer; Stand-in GPU vendor; OpenGL ES 2.0 stand-in; OpenGL ES 2.0 stand-in</div>"));
		assertTrue(host.page().contains("<div class=\"xinfoLine\">GL_OES_depth24</div>"));
		assertTrue(new String(Files.readAllBytes(AppHost.cacheFile("GPUInfoBLK").toPath())).contains("Stand-in GPU renderer\n"));
	}

	/**
	 * Builds one ACTION_MOVE event with the given number of pointers, ids from 0, laid along y 400
	 * at x 20, 80, 140 and so on, so a count of 3 gives three distinct points.
	 */
	static MotionEvent touch(int pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 20 + 60 * i;
			coords[i].y = 400;
		}
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Runs the touch test that MainActivity asked for with the given touches; gives its peak. */
	static int runTouchTest(AppHost host, int... touches) {
		IntentForResult started = host.next(TouchActivity.class);
		TouchActivity touch = host.open(started, TouchActivity.class);
		for (int pointers : touches) touch.dispatchTouchEvent(touch(pointers));
		touch.findViewById(R.id.TSbutton1).performClick();
		host.deliver(started, touch);
		// 0 comes back only if TouchActivity set no count.
		return shadowOf(touch).getResultIntent().getIntExtra("MAX_TOUCHPOINTS", 0);
	}

	@Test
	public void touchTestCountsPointsAndShowsTheResult() throws Exception {
		AppHost host = AppHost.started();
		// Touches of 2, 3 and 1 points give the peak, 3, which both the page and the cache file
		// record.
		assertEquals(3, runTouchTest(host, 2, 3, 1));
		host.runPage();
		assertTrue(host.page().contains("updateContent('IDTouch','<b>Touch screen:</b> Multitouch 3 points')"));
		assertTrue(new String(Files.readAllBytes(AppHost.cacheFile("IDTouch").toPath())).contains("Multitouch 3 points"));
		// The dialog shown after the touch result is the GPS question the next test answers.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Settings asks for the touch test again; with no touches it reports 1, shown as not
		// multitouch.
		shadowOf(host.main).clickMenuItem(R.id.action_settings);
		assertEquals(1, runTouchTest(host));
		host.runPage();
		assertTrue(host.page().contains("updateContent('IDTouch','<b>Touch screen:</b> NOT multitouch 1 point')"));
	}

	@Test
	public void upButtonsLeadToMainActivity() {
		// GLESActivity needs the pass extra to set up, so one is given.
		Intent gl = new Intent().putExtra(MainActivity.GL_MESSAGE, "1");
		for (Activity child : new Activity[] {
				Robolectric.buildActivity(TouchActivity.class).setup().get(),
				Robolectric.buildActivity(GLESActivity.class, gl).setup().get() }) {
			assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			assertEquals(MainActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void gpsQuestionSetsTheGpsLine() throws Exception {
		AppHost host = AppHost.started();
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// The second round reruns the touch test from Settings, since the GPS question only
			// follows a touch result.
			if (button == AlertDialog.BUTTON_NEGATIVE) shadowOf(host.main).clickMenuItem(R.id.action_settings);
			runTouchTest(host);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(button).performClick();
			host.runPage();
			String gps = button == AlertDialog.BUTTON_POSITIVE ? "Yes" : "No";
			assertTrue(host.page().contains("updateContent('GPSBLK','<b>GPS:</b> " + gps + "');"));
			// The cache file ends with the answer on its own line.
			assertTrue(new String(Files.readAllBytes(AppHost.cacheFile("GPSBLK").toPath())).endsWith("\n" + gps + "\n"));
		}
	}

	@Test
	public void runAllTestsAgainDropsTheCacheAndRestarts() throws Exception {
		AppHost host = AppHost.started();
		assertTrue(AppHost.cacheFile("GPUInfoBLK").exists());
		assertTrue(AppHost.cacheFile("CPU").exists());
		// item1 deletes each probe's cache file and restarts MainActivity as a launcher start, so
		// the next start probes afresh.
		shadowOf(host.main).clickMenuItem(R.id.item1);
		for (String key : new String[] { "GPUInfoBLK", "CPU", "BCameraBLK", "GPSBLK", "BTBLK", "USBBLK", "BLKPhone" }) {
			assertFalse(key, AppHost.cacheFile(key).exists());
		}
		Intent restart = shadowOf(host.main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void plainTextCopiesAndEmailsTheShownText() throws Exception {
		AppHost host = AppHost.started();
		host.next(TouchActivity.class);
		shadowOf(host.main).clickMenuItem(R.id.PlainText);
		IntentForResult started = host.next(PTextActivity.class);
		PTextActivity ptext = host.open(started, PTextActivity.class);
		TextView shown = (TextView) ptext.findViewById(R.id.PTtextView1);
		String text = started.intent.getStringExtra("Text");
		String full = started.intent.getStringExtra("FullText");
		// Text leaves out build details such as CODENAME, which only FullText holds, indented by
		// four spaces.
		assertTrue(text.contains("  Manufacturer: robolectric\n") && !text.contains("CODENAME: REL"));
		assertTrue(full.contains("    CODENAME: REL\n"));
		assertEquals(text, shown.getText().toString());
		((CheckBox) ptext.findViewById(R.id.PTcheckBox1)).performClick();
		assertEquals(full, shown.getText().toString());
		ptext.findViewById(R.id.PTbuttonClip).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(full, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		host.deliver(started, ptext);
		// The toast comes from MainActivity once the result is delivered, not from the child
		// screen.
		assertEquals("Specification copied to clipboard.", ShadowToast.getTextOfLatestToast());

		for (boolean mailApp : new boolean[] { true, false }) {
			// With checkActivities on, Robolectric resolves only activities it knows of, so no
			// mail client is found and the app toasts instead of starting a chooser.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!mailApp);
			shadowOf(host.main).clickMenuItem(R.id.PlainText);
			started = host.next(PTextActivity.class);
			ptext = host.open(started, PTextActivity.class);
			ptext.findViewById(R.id.PTbuttonEmail).performClick();
			host.deliver(started, ptext);
			if (mailApp) {
				Intent chooser = shadowOf(host.main).getNextStartedActivity();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("Specification of robolectric ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
				// A freshly opened screen starts unchecked, so the mail carries the short text.
				assertEquals("Hello, my Android device:\n" + text, mail.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void showHideInfoFlipsTheMessageAndKeepsIt() throws Exception {
		AppHost host = AppHost.started();
		Menu menu = new RoboMenu(host.main);
		host.main.onCreateOptionsMenu(menu);
		host.main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.ShowHideInfo);
		// The message starts shown, so the item starts checked; selecting it flips the check and
		// sends setMOTD with 'hide'.
		assertTrue(item.isChecked());
		host.main.onOptionsItemSelected(item);
		assertFalse(item.isChecked());
		host.runPage();
		assertTrue(host.page().endsWith("Version 1.0 1','hide');"));
		// Takes this start's pending touch test request before the second start.
		host.next(TouchActivity.class);

		// A second start in the same test keeps the preference, so the item starts unchecked and
		// the page hides the message.
		AppHost again = AppHost.started();
		menu = new RoboMenu(again.main);
		again.main.onCreateOptionsMenu(menu);
		again.main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.ShowHideInfo).isChecked());
		assertTrue(again.page().contains("Version 1.0 1','hide');"));
	}

	@Test
	public void secondStartReadsTheCacheInsteadOfProbing() throws Exception {
		AppHost host = AppHost.started();
		// The touch and GPS answers given here land in the cache that the second start reads.
		runTouchTest(host, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.runPage();

		AppHost again = new AppHost().start();
		// With the cache present the restart runs no GL probe and asks for no child at all.
		assertTrue(again.probeGL().isEmpty());
		again.runPage();
		assertNull(again.next());
		assertTrue(again.page().contains("<b>Touch screen:</b> Multitouch 2 points</div>"));
		assertTrue(again.page().contains("<b>GPU:</b> Stand-in GPU renderer; "));
		assertTrue(again.page().contains("<b>GPS:</b> No</div>"));
	}
}
