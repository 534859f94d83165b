/*
 * Runs MainActivity under Robolectric against a local CatalogServer and checks the decode, link
 * and unpublish jobs from the menu, plus how DecodeServerResponse applies each kind of server
 * line. Each test gets its own server on a free port, and the app's Server preference is pointed
 * at it before any activity starts, so the app posts there. Screens are driven through AppHost: a
 * menu click starts a child for result, the child is opened and clicked, and its result is handed
 * back before runPage waits for the answer to reach the page.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogServerJobsTest {
	/**
	 * The Link MainActivity holds while the device is not published, both on a fresh start and
	 * after a successful unpublish.
	 */
	static final String NO_LINK = "http://www.hwcatalog.example";

	CatalogServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the catalog path is relative to the working
		// directory.
		server = new CatalogServer(0, Paths.get("stubs/catalog.txt"));
		AppHost.setServer("http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens Decode from the menu, puts model and comment in when given, and presses button. */
	static Intent decodeScreen(AppHost host, String model, String comment, int button) {
		shadowOf(host.main).clickMenuItem(R.id.Decode);
		IntentForResult started = host.next(SrvRequestActivity.class);
		SrvRequestActivity request = host.open(started, SrvRequestActivity.class);
		if (model != null) ((EditText) request.findViewById(R.id.SReditText2)).setText(model);
		if (comment != null) ((EditText) request.findViewById(R.id.SRCommenteditText3)).setText(comment);
		// SRbutton1 is pressed with the publish box cleared; the first test then expects Publish
		// false while the typed model and comment are not taken.
		if (button == R.id.SRbutton1) ((CheckBox) request.findViewById(R.id.LNKcheckBox1)).setChecked(false);
		request.findViewById(button).performClick();
		host.deliver(started, request);
		// Gives the intent MainActivity sent to the screen, so callers check what the app passed
		// in, not what the screen returned.
		return started.intent;
	}

	@Test
	public void decodeRequestPostsAndAppliesTheServersAnswer() throws Exception {
		AppHost host = new AppHost().start();
		// These clicks come before the page is ready; had any started a child, probeGL would stop
		// at it and next(TouchActivity) below would fail, so they must start nothing.
		for (int item : new int[] { R.id.Decode, R.id.MyLink, R.id.PlainText }) shadowOf(host.main).clickMenuItem(item);
		host.probeGL();
		host.runPage();
		host.next(TouchActivity.class);
		Intent sent = decodeScreen(host, "Virtual phone", "first decode", R.id.SRbutton2);
		// On the first decode the screen gets the raw manufacturer name, an empty model and
		// publishing on.
		assertEquals("robolectric", sent.getStringExtra("MName"));
		assertEquals("", sent.getStringExtra("MModel"));
		assertTrue(sent.getBooleanExtra("Publish", false));
		// The post answer arrives off the main thread, so the wait is on Decoded rather than on a
		// single idle pass.
		host.runPage(() -> host.main.Decoded == 1);
		String page = host.page();
		assertTrue(page.contains("updateContent('MODEL','<b>Model:</b> Virtual phone')"));
		assertTrue(page.contains("updateContent('MANUFACTURER','<b>Manufacturer:</b> Robolectric')"));
		assertTrue(page.contains("Virtual ARM or x86 CPU"));
		assertTrue(page.contains("setMOTD('Your device is in the catalog.','show')"));
		assertTrue(page.contains("appendContent('category30','<div id=\"EX_NFC\" class=\"specLine\"><b>NFC:</b> No</div>')"));
		// Each spec the answer set is also written to the cache, the extra EX_NFC included.
		assertTrue(AppHost.cacheFile("MODEL").exists() && AppHost.cacheFile("EX_NFC").exists());
		assertEquals(1, host.main.NameChanged);
		assertEquals("http://www.hwcatalog.example/showspec.php?id=" + host.main.deviceId, host.main.Link);
		assertTrue(server.published.contains(host.main.deviceId));

		String link = host.main.Link;
		// With publish cleared and SRbutton1, the values sent still come from the first decode,
		// and neither they nor the link change, and no second decode runs.
		sent = decodeScreen(host, "Other", "other", R.id.SRbutton1);
		assertEquals("Virtual phone", sent.getStringExtra("MModel"));
		assertEquals("first decode", sent.getStringExtra("SComment"));
		assertFalse(host.main.Publish);
		assertEquals("Virtual phone", host.main.Specs.get("MODEL").Values.get(0));
		assertEquals("first decode", host.main.SComment);
		assertEquals(1, host.main.Decoded);
		assertEquals(link, host.main.Link);
	}

	@Test
	public void serverErrorShowsAToastAndChangesNothing() throws Exception {
		// Binding port 0 and then closing the socket leaves a port nothing listens on, so the post
		// is refused.
		try (ServerSocket nobody = new ServerSocket(0)) {
			AppHost.setServer("http://127.0.0.1:" + nobody.getLocalPort());
		}
		AppHost host = AppHost.started();
		host.next(TouchActivity.class);
		decodeScreen(host, null, null, R.id.SRbutton2);
		// Waits until a second toast has been shown, the latest one carrying the connection error
		// text.
		host.runPage(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		assertEquals(0, host.main.Decoded);
		assertEquals(0, host.main.NameChanged);
		assertEquals(NO_LINK, host.main.Link);
		assertEquals("robolectric", host.main.Specs.get("MANUFACTURER").Values.get(0));
	}

	/** Opens My link from the menu and presses button; gives what LinkActivity returned. */
	static Intent linkScreen(AppHost host, int button) {
		shadowOf(host.main).clickMenuItem(R.id.MyLink);
		IntentForResult started = host.next(LinkActivity.class);
		LinkActivity link = host.open(started, LinkActivity.class);
		// The link screen opens showing MainActivity's current Link.
		assertEquals(host.main.Link, ((EditText) link.findViewById(R.id.LNeditText1)).getText().toString());
		link.findViewById(button).performClick();
		host.deliver(started, link);
		return shadowOf(link).getResultIntent();
	}

	@Test
	public void myLinkCopiesEmailsAndUnpublishes() throws Exception {
		AppHost host = AppHost.started();
		host.next(TouchActivity.class);
		decodeScreen(host, null, null, R.id.SRbutton2);
		host.runPage(() -> host.main.Decoded == 1);
		String link = host.main.Link;

		linkScreen(host, R.id.LNKbuttonCopy);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Link copied to clipboard.", ShadowToast.getTextOfLatestToast());

		assertEquals("Robolectric ", linkScreen(host, R.id.LNKbuttonEmail).getStringExtra("DeviceName"));
		// The email button makes MainActivity start a chooser whose EXTRA_INTENT holds the mail
		// with the link and device name.
		Intent mail = shadowOf(host.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hello, here is a link to my Android device specification: " + link + "\n\n( Robolectric  )", mail.getStringExtra(Intent.EXTRA_TEXT));

		// published is a concurrent set because the server thread reads it; removing the id here
		// makes unpublish.php answer 404, which the app shows as the reason text "Not Found" while
		// keeping its link and Publish.
		server.published.remove(host.main.deviceId);
		int toasts = ShadowToast.shownToastCount();
		linkScreen(host, R.id.LNKbuttonUnpublish);
		host.runPage(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
		assertEquals(link, host.main.Link);
		assertTrue(host.main.Publish);

		// With the id back in the set the server matches its encrypted form and drops it, so the
		// app clears Publish and returns to NO_LINK.
		server.published.add(host.main.deviceId);
		linkScreen(host, R.id.LNKbuttonUnpublish);
		host.runPage(() -> !host.main.Publish);
		assertEquals(NO_LINK, host.main.Link);
		assertTrue(server.published.isEmpty());
	}

	@Test
	public void serverLinesCorrectValuesDetailsExtrasAndMessage() {
		// No server call here: DecodeServerResponse is fed answer text directly, one line per spec
		// change.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.Spec cpu = main.new Spec(10, 40, "Processor", "2 cores");
		cpu.Details.add("processor: 0");
		main.Specs.put("CPU", cpu);

		// A line is the key, V for values or D for details, then an action; replace splits the
		// rest on ": ", so "SoC X: 4 cores" gives two values.
		main.DecodeServerResponse("CPUV: replace: SoC X: 4 cores\nCPUD: clear\n");
		assertEquals(Arrays.asList("SoC X", "4 cores"), cpu.Values);
		assertTrue(cpu.Details.isEmpty());
		// Once the spec has been changed, plain V and D lines leave it alone, as these asserts
		// show; the VF and DF forms below still apply.
		main.DecodeServerResponse("CPUV: add: ignored\nCPUD: add: ignored");
		assertEquals(Arrays.asList("SoC X", "4 cores"), cpu.Values);
		assertTrue(cpu.Details.isEmpty());
		main.DecodeServerResponse("CPUVF: add: 2 GHz\nCPUDF: replace: a: b");
		assertEquals(Arrays.asList("SoC X", "4 cores", "2 GHz"), cpu.Values);
		assertEquals(Arrays.asList("a", "b"), cpu.Details);
		// clear empties the list whatever text follows it.
		main.DecodeServerResponse("CPUVF: clear: gone");
		assertTrue(cpu.Values.isEmpty());

		// An EXTRA line is stored under EX_ plus its name, takes its group from the number (30)
		// and its description from the text before ": ", and queues an appendContent into
		// category30.
		main.DecodeServerResponse("EXTRA_NFC_30V: NFC: No");
		MainActivity.Spec nfc = main.Specs.get("EX_NFC");
		assertEquals(30, nfc.group);
		assertEquals("NFC", nfc.sDescr);
		assertEquals(Arrays.asList("No"), nfc.Values);
		assertTrue(main.jsQe.contains("javascript:appendContent('category30','<div id=\"EX_NFC\" class=\"specLine\"><b>NFC:</b> No</div>');"));
		int calls = main.jsQe.size();
		// A plain V line for an existing extra changes nothing; VF updates the same Spec in place
		// without queuing another page call.
		main.DecodeServerResponse("EXTRA_NFC_30V: NFC: Yes");
		assertEquals(Arrays.asList("No"), nfc.Values);
		main.DecodeServerResponse("EXTRA_NFC_30VF: NFC: Yes");
		assertEquals(nfc, main.Specs.get("EX_NFC"));
		assertEquals(Arrays.asList("Yes"), nfc.Values);
		assertEquals(calls, main.jsQe.size());
		assertNull(main.Specs.get("EXTRA_NFC_30"));

		// MOTDV sets the text, turns showing back on and keeps the text in the activity's
		// preferences.
		main.motdShow = false;
		main.DecodeServerResponse("MOTDV: Hello there");
		assertEquals("Hello there", main.motdText);
		assertTrue(main.motdShow);
		assertEquals("Hello there", main.getPreferences(Context.MODE_PRIVATE).getString("motdText", null));

		// Apostrophes reach the page as &#39; so they cannot end the single-quoted script strings,
		// while the Spec keeps the plain character.
		main.DecodeServerResponse("MOTDV: Don't miss it\nEXTRA_ROM_10V: Maker's ROM: 1.2");
		assertTrue(main.jsQe.contains("javascript:setMOTD('Don&#39;t miss it','show');"));
		assertTrue(main.jsQe.contains("javascript:appendContent('category10','<div id=\"EX_ROM\" class=\"specLine\"><b>Maker&#39;s ROM:</b> 1.2</div>');"));
		assertEquals("Maker's ROM", main.Specs.get("EX_ROM").sDescr);
	}
}
