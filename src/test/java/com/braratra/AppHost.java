package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Does the host's part around MainActivity under Robolectric: hands each started child its
 * intent and the result back, runs the GL thread's part of the probe, and answers the page's
 * prompts the way a WebView does, keeping the calls the app made on the page.
 */
class AppHost {
	MainActivity main;
	WebView webView;
	List<String> pageCalls = new ArrayList<String>();

	/** Points the app's catalog server setting at address. */
	static void setServer(String address) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("Server", address).commit();
	}

	/** Starts the app, runs its GL probe and answers the page until the specification is on it. */
	static AppHost started() throws InterruptedException {
		AppHost host = new AppHost().start();
		host.probeGL();
		host.runPage();
		return host;
	}

	AppHost start() {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// The major version sits in the high 16 bits, so 0x20000 reads as OpenGL ES 2.0. It is set
		// before the activity is built so that its first setup already sees it.
		gles2.reqGlEsVersion = 0x20000;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setDeviceConfigurationInfo(gles2);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) main.findViewById(R.id.webView1);
		return this;
	}

	IntentForResult next() {
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The next activity MainActivity started for a result, which must be a cls. */
	IntentForResult next(Class<?> cls) {
		IntentForResult started = next();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	<T extends Activity> T open(IntentForResult started, Class<T> cls) {
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	void deliver(IntentForResult started, Activity child) {
		shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs each GL probe that MainActivity asks for; gives the intents it started. */
	List<IntentForResult> probeGL() {
		List<IntentForResult> probes = new ArrayList<IntentForResult>();
		// The loop stops at the first started activity that is not a GLESActivity and leaves it
		// queued, so a following next() still finds it.
		while (shadowOf(main).peekNextStartedActivityForResult() != null
				&& shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(GLESActivity.class.getName())) {
			IntentForResult started = next();
			probes.add(started);
			GLESActivity gles = open(started, GLESActivity.class);
			ViewGroup content = (ViewGroup) gles.findViewById(android.R.id.content);
			((MyGLSurfaceView) content.getChildAt(0)).mRenderer.onSurfaceCreated(null, null);
			// This is delivered only after the callback, so any result set during it reaches
			// MainActivity.
			deliver(started, gles);
		}
		return probes;
	}

	void prompt(String message) {
		// The result's listener does nothing and the default text is empty, so any answer the app
		// gives is dropped.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, null, message, "", new JsPromptResult(r -> {}));
	}

	void runPage() throws InterruptedException {
		runPage(() -> true);
	}

	/** Answers the page until the specification is on it, no call is left and done holds. */
	void runPage(BooleanSupplier done) throws InterruptedException {
		// The load prompt is sent only if the app has not yet had it, so calling this again does
		// not load the page twice.
		if (!main.browserready) prompt("WindowLoaded");
		// The wait is bounded at 60 seconds. On timeout the error lists the calls made so far.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			// Idling runs the tasks posted to the main thread, including queued page calls and
			// results of finished background work.
			shadowOf(Looper.getMainLooper()).idle();
			if (main.webbusy) {
				// While the app waits on the page, the last URL it loaded is the call it made.
				// Answering Ready, as the page does, lets the next queued call go.
				pageCalls.add(shadowOf(webView).getLastLoadedUrl());
				prompt("Ready");
			} else if (main.HTMLready && main.jsQe.isEmpty() && done.getAsBoolean()) {
				return;
			} else {
				// The short sleep gives background work, such as a post to the server, time to
				// finish before the next check.
				Thread.sleep(20);
			}
		}
		throw new AssertionError("page not ready; calls: " + pageCalls);
	}

	String page() {
		return String.join("\n", pageCalls);
	}

	static File cacheFile(String key) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), key + ".data");
	}
}
