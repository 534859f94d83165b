package com.braratra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the app as its users do and prints each call it makes on the page, then the activity
 * MainActivity asks for next. Run by the README's start command; surefire does not pick it up.
 * -Dserver=ADDRESS points the app's catalog server setting at ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This is written before the app starts. Without the property, whatever server setting is
		// stored stays.
		if (System.getProperty("server") != null) AppHost.setServer(System.getProperty("server"));
		AppHost host = AppHost.started();
		for (String call : host.pageCalls) System.out.println(call);
		IntentForResult next = host.next();
		// next() gives null when MainActivity started nothing more.
		System.out.println("next: " + (next == null ? "none" : next.intent.getComponent().getClassName()));
	}
}
