/*
 * Collects a device's hardware and software specification, shows it as HTML in a WebView and
 * exchanges it with a catalog server. onStart either loads a cached GPU spec or runs GLESActivity
 * once or twice; after that, RunTests starts ProgressTask, which fills the shared Specs map on a
 * worker thread, partly from per-key .data files in the cache directory. GenerateHTML then turns
 * Specs into page blocks sent through javascriptRun, whose queue a 100 ms timer drains once the
 * page acknowledges each call. Menu actions start other activities; their results edit Specs or
 * start PostTask, whose reply DecodeServerResponse applies to Specs, the cache files and the page.
 */
package com.braratra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Keeps all state in instance fields shared by the UI thread, the timer and the AsyncTasks: Specs
 * and rootmap hold the data, webbusy and jsQe gate the page, and SharedPreferences keeps counters
 * and server state across runs.
 */
public class MainActivity extends Activity {
	
	int Decoded; // Number of times decoded (example: 2)
	boolean Publish; // User allowed publishing the specification
	boolean UserApproved; // User used manual name correction
	int NameChanged; // Number of name changes
	String Version="00"; //placeholder for real version
	
	/**
	 * Maps a category id (10, 20 or 30) to its title; LinkedHashMap keeps insertion order, so
	 * GenerateHTML and GenerateText emit the categories in the order ProgressTask puts them.
	 */
	Map<Integer,String> rootmap=new LinkedHashMap<Integer,String>();
	/**
	 * Spec key to Spec; insertion order is also the display order inside a category. It is wrapped
	 * as synchronized because ProgressTask writes it on a worker thread while UI-thread code such
	 * as the battery receiver writes it too.
	 */
	Map<String,Spec> Specs=Collections.synchronizedMap(new LinkedHashMap<String,Spec>());
	/**
	 * Read once when the activity object is built; lines are trimmed and joined with <br>, so
	 * GetBuildProp splits on <br>, and CheckAlternativeRom and getPhoneInfo search it as one
	 * string.
	 */
	String buildprop = FileToHTML("/system/build.prop",true);
	String AlternativeROM="";
	BluetoothAdapter mBluetoothAdapter=null;
	LinkedList<String> GLResult=new LinkedList<String>(); //GL renderer, vendor and version
	LinkedList<String> GLExtensions=new LinkedList<String>(); //GL extensions
	int GLChecked=0; // 0-Not started; 1-Started Checking GLES; 2-Started Checking GLES2; 3-Finished
	Spec GPUSaved; // Saved specification of the GPU, if device already tested
	/**
	 * Shared by getGPSInfo and GPSAsk: GPSAsk picks its question from this value, and the dialog
	 * buttons overwrite it with the user's answer.
	 */
	String gps="No";
	
	//*********************************
	String Link; //last server link
	String SComment; //last server comment
	String Server; //catalog server address
	//*********************************
	
	String body=""; // initial page template
	boolean webbusy=false; // a javascript call is in progress
	boolean browserready=false; // page with table template was loaded
	boolean testsrunned=false; // tests were run
	boolean HTMLready=false; // ready to create window content via javascript
	/**
	 * Started only when the page prompts WindowLoaded; it calls TimerMethod every 100 ms and is
	 * cancelled in onDestroy.
	 */
	private Timer myTimer;
	/**
	 * JavaScript URLs waiting while a call is in progress, kept in FIFO order so blocks appear in
	 * the order they were generated.
	 */
	Queue<String> jsQe=new LinkedList<String>();
	ProgressDialog progress;
	/**
	 * Lets inner classes and listeners name the activity as an Intent context without writing
	 * MainActivity.this.
	 */
	MainActivity me=this;
	/**
	 * Touch point count returned by TouchActivity; a default of 1 is used when the extra is
	 * absent.
	 */
	int MaxPoints=0;
	String JSQ=""; // used to combine several data blocks in the same call
	String motdText; //message of the day text (updated by server)
	boolean motdShow; //show or hide message
	/**
	 * Device-derived id sent to the server and built into the published link; its last 8
	 * characters are the signing key in PostTask.
	 */
	String deviceId;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// getPreferences gives this activity's private preference file; the defaults here apply on
		// the first run, before anything is committed.
		SharedPreferences preferences=getPreferences(MODE_PRIVATE);
		Publish=preferences.getBoolean("Publish", true);
		UserApproved=preferences.getBoolean("UserApproved", false);
		Decoded=preferences.getInt("Decoded", 0);
		NameChanged=preferences.getInt("NameChanged", 0);
		Link=preferences.getString("Link", "http://www.hwcatalog.example");
		SComment=preferences.getString("SComment", "");
		Server=preferences.getString("Server", "http://hwcatalog.example");
		// The message is injected into the page as HTML, so newlines become <br> before the
		// version is appended.
		motdText=preferences.getString("motdText", getString(R.string.default_motd)).replace("\n", "<br>");
		motdShow=preferences.getBoolean("motdShow", true);
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// If the package lookup failed, Version keeps its initial value "00", which is still
		// posted to the server.
		if(pInfo != null)
			Version = pInfo.versionName + " " + pInfo.versionCode;

		// The version line is appended after loading, so it is never part of the motdText that
		// gets saved.
		motdText+= "<br>"+getString(R.string.i_version) + " " + Version;
		
		myTimer = new Timer();
		
        final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
 
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
 
        // The android id hash is the high half; the device id hash shifted into the upper 32 bits
        // is ORed with the SIM serial hash. The int is sign-extended before the OR, so a negative
        // serial hash sets every upper bit.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        deviceId = deviceUuid.toString();
        // UUID text is 8-4-4-4-12 hex digits; dropping the first 9 characters removes the first
        // group and its hyphen, leaving 27 characters whose last 8 are used as a key in PostTask.
        deviceId = deviceId.substring(9);
        
		// The raw template becomes the base page; it must define the JavaScript functions called
		// later (appendContent, updateContent, setMOTD, showHide) and answer with prompt calls.
		InputStream in = getResources().openRawResource(R.raw.template0);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				in));

		try {

			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				// readLine strips line endings, so each one is put back to keep the template's
				// line structure.
				body += line + "\n";
			}

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		wView = (WebView) findViewById(R.id.webView1);
		wView.setWebChromeClient(new sdWebChromeClientJS());
		WebSettings webSettings = wView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Marked busy during the initial load, so any javascriptRun before the page prompts
		// WindowLoaded is queued instead of being sent to an unloaded page.
		webbusy=true;
		wView.loadDataWithBaseURL(null,body, "text/html", "UTF-8", null);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Keeps the menu checkbox in line with motdShow, which can also change when the server
		// sends a MOTD line.
		menu.findItem(R.id.ShowHideInfo).setChecked(motdShow);
		return true;
	}	
	
	/**
	 * The result is embedded in a single-quoted JavaScript string, so each \\' in Java becomes \'
	 * in the URL and a plain quote inside the onclick handler. The div with id clsID stays open
	 * until a matching end block closes it.
	 */
	protected String strStartBlock(String clsID,String title) {
		return "<div class=\"categoryTitle\"><button onclick=\"showHide(\\'"+ clsID + "\\',event)\" class=\"clsExpanded\" ontouchstart=\"showHide(\\'"+ clsID + "\\',event)\"></button><b>" 
		        +title+ "</b></div><div id=\""+ clsID + "\" class=\"show\">";
	}
	
	protected void StartBlock(String clsID,String title) {
		// Assigns instead of appending, so each block starts a fresh JSQ; AddItemLine and the
		// sub-block helpers append to it and EndBlock sends it.
		JSQ=strStartBlock(clsID,title);
	}

	/**
	 * The id lets UpdateSpec later replace this whole line through updateContent(ID).
	 */
	protected String strAddIDItemLine(String key,String ID,String val) {
		return "<div id=\""+ID+"\" class=\"specLine\"><b>"+key+":</b> "+val+"</div>";
	}
	
	protected String strAddItemLine(String key,String val) {
		return "<div class=\"specLine\"><b>"+key+":</b> "+val+"</div>";
	}	
	
	protected void AddItemLine(String key,String val) {
		JSQ+=strAddItemLine(key,val);
	}
	
	/**
	 * Builds three ids from one clsID: clsID for the title line, "Btn"+clsID for the button cell
	 * and "sub"+clsID for the hidden detail div that the button toggles; UpdateSpec relies on
	 * these exact ids.
	 */
	protected String strStartSubBlock(String clsID,String key,String title) {
		String subclsID="sub"+clsID;
		String rz=
			"<div class=\"specMore\"><div class=\"ttd\" id=\""+clsID+"\"><b>"+key+":</b> " + title+ "</div><div id=\"Btn"+clsID+"\" class=\"btd\">"
		    +"<button class=\"buttonS SBclsCollapsed\" onclick=\"showHide(\\'"+ subclsID + "\\',event)\" ontouchstart=\"showHide(\\'"+ subclsID + "\\',event)\"></button></div></div>";
		// Left open on purpose: detail lines follow and strEndSubBlock closes it.
		rz+="<div id=\""+ subclsID + "\" class=\"hide\">";
		return rz;
	}

	protected void StartSubBlock(String clsID,String key,String title) {
		JSQ+=strStartSubBlock(clsID,key,title);
	}
	
	protected String strAddSubItemLine(String key,String val) {
		return "<div class=\"xinfoLine\">"+key+": "+val+"</div>";
	}

	protected String strAddSubItemLine(String val) {
		return "<div class=\"xinfoLine\">"+val+"</div>";
	}

	protected void AddSubItemLine(String key,String val) {
		JSQ+=strAddSubItemLine(key,val);
	}

	protected String strEndBlock() {
		return "</div>";
	}
	
	protected String strEndSubBlock() {
		return "</div>";
	}
	
	protected void EndSubBlock() {
		JSQ+=strEndSubBlock();
	}
	
	/**
	 * Closes the block that StartBlock opened and sends the collected JSQ as one appendContent
	 * call into rootDiv.
	 */
	protected void EndBlock() {
		JSQ+="</div>";
		javascriptRun("javascript:appendContent('rootDiv','"+JSQ+"');");
	}
	
	static String GetKey(String str) {
		return str;
	}

	// text shown as is inside the page's HTML and the javascript string that carries it
	static String TextToHTML(String str) {
		// & is replaced first so the entities added after it are not escaped a second time; quote,
		// apostrophe and backslash are escaped too because the HTML is passed inside a
		// single-quoted JavaScript string.
		return String.valueOf(str).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;");
	}

	/**
	 * Builds the HTML for one spec; clsID must be a key in Specs. A spec with no values yields an
	 * empty string, one with details yields a collapsible sub block, and the rest a single line
	 * with id clsID.
	 */
	protected String SpecHTML(String clsID) {
		String HTML="";
		Spec spec=Specs.get(clsID);
		
		String ItemLine="";
		if(spec.Values.size()>0)  {
			for(String vstr : spec.Values) {
				ItemLine+=vstr+"; ";
			}
		    // Values are joined first and escaped after; for ["1.2 GHz", "4 cores"] the text "1.2
		    // GHz; 4 cores; " loses its last two characters, giving "1.2 GHz; 4 cores".
		    ItemLine=TextToHTML(ItemLine.substring(0,ItemLine.length()-2));
		    if(spec.Details.size()>0) {
		        HTML+=strStartSubBlock(clsID, TextToHTML(spec.sDescr), ItemLine);
			    for(String dstr : spec.Details)  {
			    	HTML+=strAddSubItemLine(TextToHTML(dstr));
			    }
			    HTML+=strEndSubBlock();
		    } else {
		    	HTML+=strAddIDItemLine(TextToHTML(spec.sDescr),clsID,ItemLine);
		    }
		}
		
		return HTML;
	}

	/**
	 * Sends one appendContent call per category, with the category's specs in Specs order; s_order
	 * is not used to sort here.
	 */
	protected void GenerateHTML() {
		for (Map.Entry<Integer, String>root : rootmap.entrySet()) {
    		Integer rtIdx=root.getKey();
    		String rtName=root.getValue();
		    String HTML=strStartBlock("category"+rtIdx, rtName);
		for (Map.Entry<String, Spec>spc : Specs.entrySet()) {
			Spec spec=spc.getValue();
			String clsID=spc.getKey();
			// Unboxes rtIdx, so the comparison is by number and not by Integer identity.
			if(spec.group == rtIdx) {
				HTML+=SpecHTML(clsID);
			}
		}
		    HTML+="</div>";
		    // Each block goes through javascriptRun, so with a busy page the blocks wait in jsQe
		    // and arrive in category order.
		    javascriptRun("javascript:appendContent('rootDiv','"+HTML+"');");
	}
		// From now on UpdateSpec pushes changes to the page; edits made before this point appear
		// only because GenerateHTML reads the current values.
		HTMLready=true;
	}
	
	/**
	 * Plain-text version of SpecHTML: a two-space indented "descr: values" line, plus four-space
	 * indented detail lines when withdetails is set and the spec has details.
	 */
	protected String SpecTEXT(String clsID, boolean withdetails) {
		String STEXT="";
		Spec spec=Specs.get(clsID);
		
		String ItemLine="";
		if(spec.Values.size()>0)  {
			for(String vstr : spec.Values) {
				ItemLine+=vstr+"; ";
			}
		    ItemLine=ItemLine.substring(0,ItemLine.length()-2);
		    STEXT+="  "+spec.sDescr+": "+ItemLine+"\n";
		    // The nested if means details are printed only when both the flag is set and the list
		    // is non-empty.
		    if(withdetails)
		    if(spec.Details.size()>0) {
			    for(String dstr : spec.Details)  {
			    	STEXT+="    "+dstr+"\n";
			    }
		    }
		}
		
		return STEXT;
	}

	/**
	 * Category titles are surrounded by blank lines; specs follow in Specs order, and a fixed
	 * closing line from resources ends the text.
	 */
	protected String GenerateText(boolean withdetails) {
		String TEXT="";
		for (Map.Entry<Integer, String>root : rootmap.entrySet()) {
    		Integer rtIdx=root.getKey();
    		String rtName=root.getValue();
		    TEXT+="\n"+rtName+"\n\n";
		for (Map.Entry<String, Spec>spc : Specs.entrySet()) {
			Spec spec=spc.getValue();
			String clsID=spc.getKey();
			if(spec.group == rtIdx) {
				TEXT+=SpecTEXT(clsID,withdetails);
			}
		}
	}
		TEXT+=getString(R.string.auto_generated_by_spec_device_www_braratra_com_);
		return TEXT;
	}
	
	/**
	 * Updates an already rendered spec in place; it does nothing until GenerateHTML has run,
	 * because the ids it targets do not exist before that.
	 */
	protected void UpdateSpec(String clsID) {
		if(HTMLready) {
		String innerHTML="";
		Spec spec=Specs.get(clsID);
		
		String ItemLine="";
		if(spec.Values.size()>0)  {
			for(String vstr : spec.Values) {
				ItemLine+=vstr+"; ";
			}
		    ItemLine=TextToHTML(ItemLine.substring(0,ItemLine.length()-2));
		    if(spec.Details.size()>0) {
		        // Rewrites only the title line; the detail div is refilled separately because it
		        // is a sibling div.
		        javascriptRun("javascript:updateContent('"+clsID+"','<b>"+TextToHTML(spec.sDescr)+":</b> " + ItemLine+ "');");
			    for(String dstr : spec.Details)  {
			    	innerHTML+=strAddSubItemLine(TextToHTML(dstr));
			    }
			    javascriptRun("javascript:updateContent('sub"+clsID+"','"+innerHTML+"');");
		    } else {
		        // A spec rendered with details may have lost them through a server correction, so
		        // its detail div and toggle button are emptied; for a spec that never had them
		        // these ids match nothing in the page.
		        javascriptRun("javascript:updateContent('"+clsID+"','<b>"+TextToHTML(spec.sDescr)+":</b> " + ItemLine+ "');");
		    	javascriptRun("javascript:updateContent('sub"+clsID+"','');");
			    javascriptRun("javascript:updateContent('Btn"+clsID+"','');");
		    }
		}
		}
	}

	protected void showmotd() {
		if(motdShow)
			javascriptRun("javascript:setMOTD('"+motdText+"','show');");
		else
			javascriptRun("javascript:setMOTD('"+motdText+"','hide');");
	}

	/**
	 * Runs only once per activity instance, since onStart calls it again each time a launched
	 * activity returns.
	 */
	protected void RunTests() {
		if(!testsrunned) {
			batteryLevel();
			try {
			    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception e) {
				Log.e("tag", "error", e);
			}	
			
			// Data collection runs on a worker thread; GenerateHTML runs only after it finishes,
			// in onPostExecute.
			new ProgressTask(this).execute();
			javascriptRun("javascript:updateStetes();");
			testsrunned=true;
			// Must run before showmotd so the firmware notice is already part of motdText when the
			// message is shown.
			CheckAlternativeRom();
			showmotd();
		}
	}
	
	/**
	 * Opens the touch test only when IDTouch was built fresh; a spec loaded from cache already
	 * holds an earlier result.
	 */
	protected void TestsReady() {
	    Spec SpecTS=Specs.get("IDTouch");
	    if(!SpecTS.loadedfromcache) {
		    Intent intent = new Intent(me, TouchActivity.class);
		    startActivityForResult(intent,2);
	    }
	}

	/**
	 * Checks run in order and the last match wins; any build.prop containing ro.modversion ends
	 * with the generic label, whatever matched before it.
	 */
	protected void CheckAlternativeRom() {
		if (buildprop.contains("ro.modversion=MIUI"))
			AlternativeROM = "MIUI";
		if (buildprop.contains("ro.cm.version"))
			AlternativeROM = "CyanogenMod";
		if (buildprop.contains("AOKP"))
			AlternativeROM = "AOKP";
		if (buildprop.contains("aokp"))
			AlternativeROM = "AOKP";
		if (buildprop.contains("PARANOIDANDROID"))
			AlternativeROM = "PARANOIDANDROID";
		if (buildprop.contains("CyanogenMod"))
			AlternativeROM = "CyanogenMod";
		if (buildprop.contains("ro.modversion"))
			AlternativeROM = "Alternative Firmware";
		
		// Appends to the in-memory message only; this text is not written to preferences.
		if(AlternativeROM.length()!=0) {
			motdText+="<br>"+ getString(R.string.you_have_alternative_rom_)+" " + AlternativeROM +". "
		+ getString(R.string.product_name_and_manufacturer_may_be_incorrect);
		}
	}
	
	/**
	 * Parses the server reply line by line. Each line is "KeyTarget[F]: action: v1: v2 ...", where
	 * the target letter is V for values or D for details, and an extra F forces the change. Lines
	 * with no colon are ignored.
	 */
	public void DecodeServerResponse(String Str) {
		String[] lines=Str.split("\n");
		
		if((lines != null) && (lines.length > 0)) { 
		  for(int i=0;i<lines.length;i++) {
			// Splitting on every colon means a value cannot contain ":"; such a value is cut into
			// separate values. MOTD lines avoid this by taking the raw text after the first colon.
			String[] OVD=lines[i].split(":");
			
			if((OVD != null) && (OVD.length > 1)) {
				String Key=OVD[0].trim();
				// The last character of the key is the target; every key must be at least one
				// character long or substring throws. Example: "CPUV" gives Dest V and Key CPU.
				String Dest=Key.substring(Key.length()-1, Key.length());
				Key=Key.substring(0, Key.length()-1);
				boolean overwrite=false;
				
				// "CPUVF" becomes Dest V with Key CPU and overwrite set, which lets a correction
				// replace one already applied.
				if(Dest.equals("F")) {
					Dest=Key.substring(Key.length()-1, Key.length());
					Key=Key.substring(0, Key.length()-1);
					overwrite=true;
				}
				
				String action=OVD[1].trim();
				if(Key.startsWith("MOTD")) {
					// The MOTD is escaped here, stored in preferences and shown at once; motdShow
					// is forced on so a new message is always visible.
					motdText=TextToHTML(lines[i].substring(lines[i].indexOf(":")+1).trim());
					motdShow=true;
				    showmotd();
				SharedPreferences preferences=getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor=preferences.edit();
				editor.putString("motdText", motdText);
				editor.putBoolean("motdShow", motdShow);
				editor.commit();
					}
				
				// Extra keys carry their own id and category. Example: Key "EXTRA_NFC_30" gives
				// NewKey "EX_NFC" (text between the prefix and the last three characters) and
				// NewPrt "30", the category. The action field is used as the description.
				if(Key.startsWith("EXTRA_")) {
					String NewKey="EX_"+Key.substring(6, Key.length()-3);
					String NewPrt=Key.substring(Key.length()-2, Key.length());
					Spec SpecNew=Specs.get(NewKey);
					boolean Snew=false;
					if(SpecNew==null) {
						// A new extra spec gets the fixed order 333 and its description from the
						// action field.
						SpecNew = new Spec(Integer.parseInt(NewPrt),333,action);
						Snew=true;
					}
					// Clearing the flag first makes the V branch accept the values even if a value
					// correction was already stored for this spec.
					if(overwrite) SpecNew.vcorrected_by_server=0;
					// Unlike existing specs, extras ignore the action word and always replace the
					// whole list with the fields after it.
					if (Dest.equals("V") && ((SpecNew.vcorrected_by_server == 0) || overwrite)) {
						SpecNew.Values.clear();
						for (int j = 2; j < OVD.length; j++) {
							SpecNew.Values.add(OVD[j].trim());
						}
						SpecNew.vcorrected_by_server = 1;
					}

					if (Dest.equals("D") && ((SpecNew.dcorrected_by_server == 0) ||overwrite)) {
						SpecNew.Details.clear();
						for (int j = 2; j < OVD.length; j++) {
							SpecNew.Details.add(OVD[j].trim());
						}
						SpecNew.dcorrected_by_server = 1;
					}
					// The spec is written to the cache as an EX_ file, so getExtraFiles loads it
					// again on the next start.
					Specs.put(NewKey, SpecNew);
				    SpecNew.SpecTofile(NewKey);
				    if(Snew) {
				    	String SPH=SpecHTML(NewKey);
				        // A new extra is appended into its category's div; "category"+NewPrt must
				        // match a rootmap key, for example category30.
				        javascriptRun("javascript:appendContent('category"+NewPrt+"','"+SPH+"');");
				    } else {
				        UpdateSpec(NewKey);
				    }
				} else {
				Spec spec=Specs.get(Key);
				if(spec!=null) {
					// A value correction is applied once unless forced; the flag is written with
					// the spec, so it also blocks later corrections after a restart when the spec
					// is loaded from cache. Unknown keys are skipped.
					if(Dest.equals("V") && ((spec.vcorrected_by_server==0) || overwrite)) {
					    // "replace" clears and adds, "clear" only clears, "add" only appends; any
					    // other action changes nothing but still sets the flag.
					    if(action.equals("replace") || action.equals("clear")) spec.Values.clear();
					    if(action.equals("add") || action.equals("replace")) 
					        for(int j = 2; j<OVD.length; j++) {
					    	   spec.Values.add(OVD[j].trim());
					         }
					    spec.vcorrected_by_server=1;
				    }
					if(Dest.equals("D") && ((spec.dcorrected_by_server==0) ||overwrite)) {
						if(action.equals("replace") || action.equals("clear")) spec.Details.clear();
						if(action.equals("add") || action.equals("replace")) 
						    for(int j = 2; j<OVD.length; j++) {
							spec.Details.add(OVD[j].trim());
						    }
						spec.dcorrected_by_server=1;
					}
					// The page is updated before saving; UpdateSpec does nothing if the page is
					// not built yet, and GenerateHTML later shows the new values.
					UpdateSpec(Key);
				    spec.SpecTofile(Key);
				    }
				}
			}
		  }	
		}
	}
    
    /**
     * Registers for the sticky battery intent and puts a placeholder spec at once; the receiver is
     * delivered later on the main thread, so it finds BatteryBLK already in place.
     */
    private void batteryLevel() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery makes this a one-time reading instead of a
                // listener for every battery change.
                context.unregisterReceiver(this);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                String tech=intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);

                Specs.get("BatteryBLK").Values.clear();
                Specs.get("BatteryBLK").Values.add(context.getString(R.string.technology_)+tech);
                Specs.get("BatteryBLK").Values.add(context.getString(R.string.voltage_)+voltage);
                UpdateSpec("BatteryBLK");
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        // Category 30, order 160; the value is a "preparing" text until the receiver replaces it.
        Specs.put("BatteryBLK", new Spec(30,160,getString(R.string.battery),
        		getString(R.string.preparing_)));
    }
    
    /**
     * Lists language names in English; the first value is their count and the remaining values are
     * the names.
     */
    private void getLanguages() {
    	Locale[] Langs=Locale.getAvailableLocales();
    	Locale loc = new Locale("en");
    	String lng2="";
    	
    	List<String> LangInfo=new LinkedList<String>();
    	
    	for(int i=0;i<Langs.length;i++) {
    		String lng=Langs[i].getDisplayLanguage(loc);
    		if(lng.contains("Norwegian")) lng="Norwegian";
    		// Only a repeat of the previous entry is skipped, so removing duplicates depends on
    		// locales of one language being listed next to each other. All Norwegian variants are
    		// folded into one name.
    		if(!lng.equals(lng2))
    		   LangInfo.add(lng);
    		lng2=Langs[i].getDisplayLanguage(loc);
    		if(lng2.contains("Norwegian")) lng2="Norwegian";
    	}
    	Specs.put("LangBLK", new Spec(30,170,getString(R.string.suppotred_languages)));
    	Specs.get("LangBLK").Values.add(Integer.toString(LangInfo.size()));
    	Specs.get("LangBLK").Values.addAll(LangInfo);
    }
    
    /**
     * Loads every cached EX_ spec that the server added in earlier runs. Any failure, including a
     * missing directory where listFiles returns null, is ignored, so extras are simply absent.
     */
    private void getExtraFiles() {
    	try {
        File dir = new File(getApplicationContext().getCacheDir().getAbsolutePath()+"//");

    	class ExFilter implements FileFilter
        {
            public boolean accept(File pathname) {
                return (pathname.getName().startsWith("EX_"));
            }
        }
        File[] files = dir.listFiles(new ExFilter());
    	
        for (int i = 0; i < files.length; i++) {
        	String Key=files[i].getName();
        	// Strips the five-character ".data" suffix: "EX_NFC.data" becomes key "EX_NFC".
        	Key=Key.substring(0, Key.length()-5);
            Spec SpecSaved=LoadSpecFile(Key);
            Specs.put(Key, SpecSaved);
        }
    	} catch (Exception e1) {
    	
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void getCameraInfo() {
    	List<String> camInfo0=new LinkedList<String>();
    	List<String> camInfo1=new LinkedList<String>();
    	
    	Spec SpecSaved=LoadSpecFile("BCameraBLK");
    	if(SpecSaved == null) {
	    	try {
	    		Camera camera;
	    		// Indexed open is used only above 2.2; older versions use the no-argument open for
	    		// the default camera.
	    		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
	    		    camera= Camera.open(0);
	    		else
	    		    camera= Camera.open();
		        if(camera != null) {
		        Camera.Parameters params=camera.getParameters();
		        List<Camera.Size> sizes=params.getSupportedPictureSizes();
		    	// Width and height maxima are taken separately, so X and Y may come from two
		    	// different sizes.
		    	int X=0,Y=0;
		        if(sizes != null) {
		    	  for(int i=0;i<sizes.size();i++) {
		    	      if(X < sizes.get(i).width) X=sizes.get(i).width;
		    	      if(Y < sizes.get(i).height) Y=sizes.get(i).height;
		    	  }
		          if(sizes.size()>0) {
		         	// Example: 3264x2448 gives 7.990272, which rounds half up to 8.0 MP.
		         	// BigDecimal is built from Double.toString so the rounding acts on the printed
		         	// decimal, not on the binary double.
		         	double cMP=(X*Y)/1000000.0;
			        String s=Double.toString(cMP);
			        BigDecimal bd = new BigDecimal(s);
			        bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		        	camInfo0.add("Photo: "+bd.toString()+" MP");
		        	camInfo0.add("Max: "+X+"x"+Y);
		          }  
		        }
		        // Video sizes are read only on 3.0 and later; otherwise sizes stays null and the
		        // video lines are skipped.
		        sizes=null;
	    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) 
	    			sizes=params.getSupportedVideoSizes();
		        if(sizes != null) {
			    	  X=0; Y=0;
			    	  for(int i=0;i<sizes.size();i++) {
			    	      if(X < sizes.get(i).width) X=sizes.get(i).width;
			    	      if(Y < sizes.get(i).height) Y=sizes.get(i).height;
			    	  }
			          if(sizes.size()>0) {
			            double cMP=(X*Y)/1000000.0;
				        String s=Double.toString(cMP);
				        BigDecimal bd = new BigDecimal(s);
				        bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			        	camInfo0.add("Video: "+bd.toString()+" MP");
			        	camInfo0.add("Max: "+X+"x"+Y);
			          }
		        }
		    	List<String> focusModes=params.getSupportedFocusModes();
		    	String FM="Focus: ";
		        if(focusModes != null) {
			        for(int i=0;i<focusModes.size();i++) {
			        	FM+=" "+focusModes.get(i);
			        }
		        }
	        	camInfo0.add(FM);

		    	List<String> flashModes=params.getSupportedFlashModes();
		        if(flashModes != null) {
		        	FM="Flash modes: ";
			        for(int i=0;i<flashModes.size();i++) {
			        	FM+=" "+flashModes.get(i);
			        }
		        } else {
		        	// A null flash mode list is reported as no flash.
		        	FM="No flash";
		        }
		        camInfo0.add(FM);
	            camera.release();
	           }
	    	} catch (Exception e) {
	        	// Any failure, such as a camera in use, is stored as the spec value; a null
	        	// message would be added as null.
	        	camInfo0.add(e.getLocalizedMessage());
	        } 
	        // Guarantees at least one value, so SpecHTML and the other joiners always have text to
	        // show.
	        if(camInfo0.size()==0) camInfo0.add("No");
            Specs.put("BCameraBLK", new Spec(30,120,getString(R.string.back_camera)));
	        Specs.get("BCameraBLK").Values.addAll(camInfo0);
	        Specs.get("BCameraBLK").SpecTofile("BCameraBLK");
    	} else {
            Specs.put("BCameraBLK",SpecSaved); 
    	}

	        // The front camera title can change to a second-camera wording when the second open
	        // fails.
	        String c2=getString(R.string.front_camera);
	    	SpecSaved=LoadSpecFile("FCameraBLK");
	    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
		    	if(SpecSaved == null) {
		    	try {
		    		Camera camera = Camera.open(1);
		    		if(camera != null) {
		    	        Camera.Parameters params=camera.getParameters();
				        List<Camera.Size> sizes=params.getSupportedPictureSizes();
				    	int X=0,Y=0;
				        if(sizes != null) {
				    	  for(int i=0;i<sizes.size();i++) {
				    	      if(X < sizes.get(i).width) X=sizes.get(i).width;
				    	      if(Y < sizes.get(i).height) Y=sizes.get(i).height;
				    	  }
				          if(sizes.size()>0) {
				         	double cMP=(X*Y)/1000000.0;
					        String s=Double.toString(cMP);
					        BigDecimal bd = new BigDecimal(s);
					        bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				        	camInfo1.add("Photo: "+bd.toString()+" MP");
				        	camInfo1.add("Max size: "+X+"x"+Y);
				          }  
				        }
					    sizes=null;
					    X=0; Y=0;
			    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) 
			    			sizes=params.getSupportedVideoSizes();
				        if(sizes != null) {
					    	  for(int i=0;i<sizes.size();i++) {
					    	      if(X < sizes.get(i).width) X=sizes.get(i).width;
					    	      if(Y < sizes.get(i).height) Y=sizes.get(i).height;
					    	  }
					          if(sizes.size()>0) {
					            double cMP=(X*Y)/1000000.0;
						        String s=Double.toString(cMP);
						        BigDecimal bd = new BigDecimal(s);
						        bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					        	camInfo1.add("Video: "+bd.toString()+" MP");
					        	camInfo1.add("Max: "+X+"x"+Y);
					          }
				        }
				    	List<String> focusModes=params.getSupportedFocusModes();
				    	String FM="Focus: ";
				        if(focusModes != null) {
					        for(int i=0;i<focusModes.size();i++) {
					        	FM+=" "+focusModes.get(i);
					        }
				        }
			        	camInfo1.add(FM);

				    	List<String> flashModes=params.getSupportedFlashModes();
				        if(flashModes != null) {
				        	FM="Flash modes: ";
					        for(int i=0;i<flashModes.size();i++) {
					        	FM+=" "+flashModes.get(i);
					        }
				        } else {
				        	FM="No flash";
				        }
				        camInfo1.add(FM);
			            camera.release();
		    		}
		    	} catch (Exception e) {
		            // When the second camera cannot be opened, the back camera is renamed to a
		            // generic camera title and saved again, and the front entry is stored as "No"
		            // under the other title.
		            camInfo1.add("No");
		            if(Specs.get("BCameraBLK") != null) {
		               Specs.get("BCameraBLK").sDescr=getString(R.string.camera);
		               Specs.get("BCameraBLK").SpecTofile("BCameraBLK");
		            }
		            c2=getString(R.string.camera_2);
		        } 
		        if(camInfo1.size()==0) camInfo1.add("No");
	            Specs.put("FCameraBLK",new Spec(30,130,c2));
		        Specs.get("FCameraBLK").Values.addAll(camInfo1);
		        Specs.get("FCameraBLK").SpecTofile("FCameraBLK");
		    	} else {
		            Specs.put("FCameraBLK",SpecSaved); 
		    	}
	    	}
    }

    /**
     * The cached file is loaded and then discarded, so USB host support is checked again on every
     * run and the result overwrites the cache.
     */
    private void getUSBInfo() {
    	String s1;
        Spec SpecSaved=LoadSpecFile("USBBLK");
        SpecSaved=null; // always detect again
        
        if(SpecSaved == null) {
	        try {
	        	if(FileExists("/dev/bus/usb")) 
	        		s1="Yes";
	        	else
	        		s1="No";
	        } catch (Exception e) {
	            e.printStackTrace();
	        	// "NoX" marks a failed check and is not rechecked below; only a plain "No" falls
	        	// back to the usbhub binary.
	        	s1="NoX";
	        }
	        if(s1.equals("No")) {
	        	if(FileExists("/system/bin/usbhub")) 
	        		s1="Yes";
	        	else
	        		s1="No"; 
	        }
            Specs.put("USBBLK", new Spec(20,110,getString(R.string.usb_host),s1));
            Specs.get("USBBLK").SpecTofile("USBBLK");
        } else {
            Specs.put("USBBLK",SpecSaved); 
        }
    }
    
    private boolean FileExists(String FName) {
    	File tstF=new File(FName);
    	return tstF.exists();
    }
    
    /**
     * Only cached when first found; the user's answer in GPSAsk later overwrites this cached
     * value.
     */
    private void getGPSInfo() {
    	List<String> pcInfo=new LinkedList<String>();
    	
        Spec SpecSaved=LoadSpecFile("GPSBLK");
        if(SpecSaved == null) {
	        try {
	        	String providersAllowed = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                gps="No"; 
	        	// Reads the list of allowed location providers; a null setting throws here and the
	        	// exception message becomes the value.
	        	if (providersAllowed.contains("gps")) {
	        		gps="Yes"; 
	        	} else {
	        		gps="No";
	        	}
	        } catch (Exception e) {
	        	gps=e.getLocalizedMessage();
	        }        
            Specs.put("GPSBLK", new Spec(20,120,"GPS",gps));
            Specs.get("GPSBLK").SpecTofile("GPSBLK");
            Specs.get("GPSBLK").Values.addAll(pcInfo);
        } else {
            Specs.put("GPSBLK",SpecSaved); 
        }
    }

    /**
     * Asks the user to confirm built-in GPS; either button stores its answer, saves it and updates
     * the page. It is called only when GPSBLK was not loaded from cache, so the question is asked
     * once.
     */
    private void GPSAsk() {
    	String dMessg=getString(R.string.gps_is_available_please_confirm_this_is_biuld_in_gps_);
    	if(gps.equals("No"))
			dMessg=getString(R.string.gps_is_disabled_possibly_it_is_turned_off_does_your_device_really_have_gps_);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(dMessg)
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
								gps="Yes";
								Specs.get("GPSBLK").Values.clear();
								Specs.get("GPSBLK").Values.add(gps);
								Specs.get("GPSBLK").SpecTofile("GPSBLK");
								UpdateSpec("GPSBLK");
							}
						});
		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
								gps="No";
								Specs.get("GPSBLK").Values.clear();
								Specs.get("GPSBLK").Values.add(gps);
								Specs.get("GPSBLK").SpecTofile("GPSBLK");
								UpdateSpec("GPSBLK");
							}
						});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
    }
    
    /**
     * Uses the adapter fetched in RunTests; with no adapter the value stays "No".
     */
    private void getBTInfo() {
    	String btname="No";
        Spec SpecSaved=LoadSpecFile("BTBLK");
        if(SpecSaved == null) {
	        if(mBluetoothAdapter!=null) {
	        	try {
	        	btname=mBluetoothAdapter.getAddress();
	        	
	        // The dangling else belongs to the outer if: above 2.2 a null address means "no" and
	        // any address means "Yes"; on 2.2 and below only a null address is turned into "Yes".
	        if (android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO)
	        	if(btname==null) btname="no"; else btname="Yes";
	        else //2.2
	        	if(btname==null) btname="Yes"; 
	        	} catch (Exception e) {
	        	btname=e.getMessage();
	        	}
	        }
	        	// Maps a null exception message or an empty result to marked "No" values so a spec
	        	// value is never null or empty.
	        	if(btname==null) btname="No(n)";
	        	else if(btname.length()==0) btname="No(z)";
             Specs.put("BTBLK", new Spec(20,130,"Bluetooth",btname));
             Specs.get("BTBLK").SpecTofile("BTBLK");
            } else {
            Specs.put("BTBLK",SpecSaved); 
        }
    }
    
    /**
     * The cache is ignored, so telephony is read fresh on every run.
     */
    private void getPhoneInfo() {
        Spec SpecSaved=LoadSpecFile("BLKPhone");
        SpecSaved=null; // always detect again
        if(SpecSaved == null) {
		   String imei="";
		   List<String> phoneInfo=new ArrayList<String>();
	       TelephonyManager mTelephonyMgr;
	       mTelephonyMgr = (TelephonyManager)
	       this.getSystemService(Context.TELEPHONY_SERVICE);
	       	if(mTelephonyMgr!=null) {
	       	 // Stays "Not" only when the phone type matches none of the checks below.
	       	 String ptype="Not";
	       	 String ntype="";
	       	 if(mTelephonyMgr.getDeviceId()!=null)
	    	     imei=mTelephonyMgr.getDeviceId();
	       	 int pt=mTelephonyMgr.getPhoneType();
	       	 if(pt==TelephonyManager.PHONE_TYPE_CDMA)
	       		ptype="CDMA";
	       	 if(pt==TelephonyManager.PHONE_TYPE_GSM) {
		       	 ptype="GSM";
		       	 int ss=mTelephonyMgr.getSimState();
		       	 // A GSM phone with unknown SIM state is reported as None.
		       	 if(ss==TelephonyManager.SIM_STATE_UNKNOWN) ptype="None";
	       	 }
	       	 if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) // Android3 
	       		 if(pt==TelephonyManager.PHONE_TYPE_SIP)
	       		   ptype="SIP";
	       	 if(pt==TelephonyManager.PHONE_TYPE_NONE)
	       		ptype="None";

	       	 // Dual SIM is guessed from build.prop markers, and at most one suffix is added.
	       	 if (buildprop.contains("ril.current.share_modem=2"))
	       		 ptype += ", Dual SIM";
	       	 else if (buildprop.contains("Dual-Sim"))
	       		 ptype += ", Dual SIM";
	       	 else if (buildprop.contains("persist.radio.networktype_1="))
	       		 ptype += ", Dual SIM";
	       		

	       	 phoneInfo.add(ptype);
	       	 // The network type is read only for phones; a phone with unknown or unrecognized type
	       	 // gets no Net line.
	       	 if(pt != TelephonyManager.PHONE_TYPE_NONE) {
		       	 int nt=mTelephonyMgr.getNetworkType();
		       	 if(nt==TelephonyManager.NETWORK_TYPE_1xRTT)
		       		ntype="1xRTT";
		       	 if(nt==TelephonyManager.NETWORK_TYPE_CDMA)
		       		ntype="CDMA";
		       	 if(nt==TelephonyManager.NETWORK_TYPE_EDGE)
		       		ntype="EDGE";
		       	 if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) // 3
			       	 if(nt==TelephonyManager.NETWORK_TYPE_EHRPD)
			       		ntype="EHRPD";
			     if(nt==TelephonyManager.NETWORK_TYPE_EVDO_0)
			       	ntype="EVDO_0";
			     if(nt==TelephonyManager.NETWORK_TYPE_EVDO_A)
			       	ntype="EVDO_A";
			     if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) // 2.3 
		       	   if(nt==TelephonyManager.NETWORK_TYPE_EVDO_B)
			       	ntype="EVDO_B";
			     if(nt==TelephonyManager.NETWORK_TYPE_GPRS)
			       	ntype="GPRS";
			     if(nt==TelephonyManager.NETWORK_TYPE_HSDPA)
			       	ntype="HSDPA";
			     if(nt==TelephonyManager.NETWORK_TYPE_HSPA)
			       	ntype="HSPA";
			     if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
				   if(nt==TelephonyManager.NETWORK_TYPE_HSPAP) 
			          	ntype="HSPAP";
			     if(nt==TelephonyManager.NETWORK_TYPE_HSUPA)
			       	ntype="HSUPA";
			     if(nt==TelephonyManager.NETWORK_TYPE_IDEN)
			       	ntype="IDEN";
			     if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) // 3
			         if(nt==TelephonyManager.NETWORK_TYPE_LTE)
			       	   ntype="LTE";
			     if(nt==TelephonyManager.NETWORK_TYPE_UMTS)
				    ntype="UMTS";
			     if(nt==TelephonyManager.NETWORK_TYPE_UNKNOWN)
				    ntype="UNK";
				 if((ntype != "") && (ntype != "UNK"))
                   phoneInfo.add("Net: "+ntype);
		       }

		       }
               Specs.put("BLKPhone",new Spec(20,90,getString(R.string.phone)));
               if(phoneInfo.size()<1) phoneInfo.add("No");
	           Specs.get("BLKPhone").Values.addAll(phoneInfo);
	           // Private holds the IMEI; SpecTofile does not write it, and none of the HTML, text
	           // or POST builders read it.
	           if(imei != "") Specs.get("BLKPhone").Private="IMEI: "+imei;
               Specs.get("BLKPhone").SpecTofile("BLKPhone");
               } else {
               Specs.put("BLKPhone",SpecSaved); 
           }
    }

    /**
     * Trims a "%.3f" result: at most three trailing zeros, then a lone '.' or ','. "19.600"
     * becomes "19.6" and "100.000" becomes "100". The limit of three keeps integer zeros, and the
     * comma covers locales that use it as decimal separator.
     */
    public String CutTailZeroes(String str) { 
    	for(int i=0;i<3;i++) {
        	if(str.substring(str.length()-1).equals("0"))
    	  		str=str.substring(0, str.length()-1);
    	  	else break;
        }
    	if(str.substring(str.length()-1).equals("."))
	  		 str=str.substring(0, str.length()-1);
    	if(str.substring(str.length()-1).equals(","))
	  		str=str.substring(0, str.length()-1);
    	return str; }
    
    /**
     * Only sensor types with a known label get a spec; its key and order come from the type id
     * (order id+140), so several sensors of one type share a key and the last one listed wins.
     */
    private void getSensorsList() {
    	SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	List<String> sensorList = new ArrayList<String>();
    	List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        for (Sensor sens : deviceSensors) {
            int id=sens.getType();
            String type="Sensor";
            
            if(id==Sensor.TYPE_ACCELEROMETER) type=getString(R.string.accelerometer);
            if(id==Sensor.TYPE_AMBIENT_TEMPERATURE) type=getString(R.string.temperature_sensor);
            if(id==Sensor.TYPE_GRAVITY) type=getString(R.string.gravity_sensor);
            if(id==Sensor.TYPE_GYROSCOPE) type=getString(R.string.gyroscope);
            if(id==Sensor.TYPE_LIGHT) type=getString(R.string.light_sensor);
            if(id==Sensor.TYPE_LINEAR_ACCELERATION) type=getString(R.string.linear_acceleration_sensor);
            if(id==Sensor.TYPE_MAGNETIC_FIELD) type=getString(R.string.magnetic_field_sensor);
            if(id==Sensor.TYPE_PRESSURE) type=getString(R.string.pressure_sensor);
            if(id==Sensor.TYPE_PROXIMITY) type=getString(R.string.proximity_sensor);
            if(id==Sensor.TYPE_RELATIVE_HUMIDITY) type=getString(R.string.relative_humidity_sensor);
            if(id==Sensor.TYPE_ROTATION_VECTOR) type=getString(R.string.rotation_vector_sensor);
            String extraInfo="";
            
            String name=sens.getName();
            // Each figure has its own try, so one failing call does not drop the others.
            try { extraInfo+="; range: 0..."+CutTailZeroes(String.format("%.3f", sens.getMaximumRange()))+";"; } catch (Exception e) {}
            try { extraInfo+=" resolution: "+CutTailZeroes(String.format("%.3f", sens.getResolution())); } catch (Exception e) {}
            // Resolution as a percent of range: range 20 and resolution 0.01 give 0.05, shown as
            // "0.05%".
            try { extraInfo+="  ("+CutTailZeroes(String.format("%.3f", sens.getResolution()/sens.getMaximumRange()*100))+"%);"; } catch (Exception e) {}
            try { extraInfo+=" power: "+CutTailZeroes(String.format("%.3f", sens.getPower()))+"mA;"; } catch (Exception e) {}
            
        	// A sensor named "unknown" is reported as "Yes", without vendor or figures.
        	if(!name.equals("unknown"))
        		 name+=" ("+sens.getVendor()+")"+extraInfo; else name="Yes";

        	if(!type.equals("Sensor")) Specs.put("Sensor"+id, new Spec(30,id+140,type,name));
          }
    }
    
    /**
     * Finds the WiFi driver by turning WiFi off, marking the kernel log, turning it on and keeping
     * the log lines written meanwhile. It blocks for up to 30 seconds, which is why it runs only
     * inside ProgressTask.
     */
    private void getWIFIInfo() {
    	String Module="";
    	List<String> wifiDmesg=new ArrayList<String>();
    	try {
        	Spec SpecSaved=LoadSpecFile("WifiBLK");
        	if(SpecSaved == null)  {
	    	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	if(wifiManager != null) {
	    		boolean wifiEnabled = wifiManager.isWifiEnabled();

	    		// WiFi will be Disabled, Wait
	    		long timeoutpoint=SystemClock.elapsedRealtime()+15000;
	    		if(wifiEnabled) {
	    			wifiManager.setWifiEnabled(false);
	    			do {
	    				if(!wifiManager.isWifiEnabled()) break;
	    				SystemClock.sleep(500);
	    			} while (SystemClock.elapsedRealtime()<=timeoutpoint);
	    		}

	    		// Last dmesg line before enabling; DeltaDmesg returns only what is logged after
	    		// this line.
	    		String dmesgP0=FixDmesg();

	    		wifiManager.setWifiEnabled(true);
	    		// WiFi will be Enabled, Wait
	    		timeoutpoint=SystemClock.elapsedRealtime()+15000; // Safe timeout
	    		do {
	    			if(wifiManager.isWifiEnabled()) break;
	    			SystemClock.sleep(500);
	    		} while (SystemClock.elapsedRealtime()<=timeoutpoint);

	    		wifiDmesg=DeltaDmesg(dmesgP0);
	    		   
	    		// The first module listed in /proc/modules is taken as the WiFi module.
	    		List<String> Modules1=listModules();
	    		if(Modules1.size()>0) {
	    			Module=Modules1.get(0);
	    		 }
	    		// Restores the state the user had, which may leave WiFi on after it was off or off
	    		// after it was on.
	    		wifiManager.setWifiEnabled(wifiEnabled);
                
	     	Specs.put("WifiBLK", new Spec(20,100,"WiFi",Module.trim()));
	     	for(String str : wifiDmesg) {
	     		// Apostrophes in log lines are stored as backticks.
	     		Specs.get("WifiBLK").Details.add(str.replace("'", "`"));
	     	}
	        Specs.get("WifiBLK").SpecTofile("WifiBLK");
	    	   
	    	}
        	} else {
	            Specs.put("WifiBLK",SpecSaved); 
        	}
    	} catch (Exception e) {
    		wifiDmesg.add("error " + e.getLocalizedMessage());
    	}
    }
    
    /**
     * Vibrates 50 ms as a visible test; below 3.0 there is no hasVibrator, so a present service
     * counts as Yes.
     */
    private void getVibrator() {
    	Vibrator mVibrator;
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibr=true;
        if(mVibrator!=null) {
        try {
          if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            if(mVibrator.hasVibrator())
              mVibrator.vibrate(50);
            else vibr=false;
            
        } catch (Exception e) {
        	vibr=false;
        }
        } else vibr=false;
        
        String rz;
        if(vibr) rz="Yes"; else rz="No";
        Specs.put("VibrBLK",new Spec(30,150,getString(R.string.vibrator),rz));
    }
    
    /**
     * Reads a spec written by SpecTofile: group, order, the two correction flags, description,
     * value count and detail count, then that many value and detail lines. Any parse error returns
     * null, so callers detect the spec again.
     */
    private Spec LoadSpecFile(String Key) {
    	Spec RS;
    	String SpecFName;
    	
    	SpecFName=getApplicationContext().getCacheDir().getAbsolutePath() + "/" + Key+".data";
    	File SPCfile = new File(getApplicationContext().getCacheDir().getAbsolutePath(), Key+".data");
    	BufferedReader br = null;
    	if(SPCfile.exists()) {
        	RS=new Spec();
        	
        	try {
    	         String line;
    	         br = new BufferedReader(new FileReader(SpecFName));
    	         line=br.readLine();
    	         // A missing line reaches parseInt as null and throws, so a truncated header
    	         // counts as no cache.
    	         RS.group=Integer.parseInt(line);
    	         RS.s_order=Integer.parseInt(br.readLine());
    	         RS.vcorrected_by_server=Integer.parseInt(br.readLine());
    	         RS.dcorrected_by_server=Integer.parseInt(br.readLine());
    	         line=br.readLine();
    	         RS.sDescr=line;
    	         int vsize=Integer.parseInt(br.readLine());
    	         int dsize=Integer.parseInt(br.readLine());
    	         String line1; 
    	         for(int i=0;i<vsize;i++) {
    	        	 line1=br.readLine();
    	        	 RS.Values.add(line1);
    	         }
    	         for(int i=0;i<dsize;i++) {
    	        	 line1=br.readLine();
    	        	 RS.Details.add(line1);
    	         }
    	         // Marks the spec as coming from an earlier run; TestsReady and the GPS question
    	         // use it to skip tests already done.
    	         RS.loadedfromcache=true;
    		} catch (Exception e) {
           		RS=null;
           		e.printStackTrace();
     	     } finally {
    	         try {
    	                if (br != null)br.close();
    	         } catch (IOException ex) {
    	                 ex.printStackTrace();
    	         }
    	      }
     	} else RS=null;
    	return RS;
    }
    
    /**
     * Core count, frequency range and CPU model are cached; the whole /proc/cpuinfo is kept as
     * details.
     */
    private void getCpuInfo() {
        Spec SpecSaved=LoadSpecFile("CPU");
        if(SpecSaved == null)  {
    	int cores=1;
     	
        try {
         File dir = new File("/sys/devices/system/cpu/");
         
     	class CpuFilter implements FileFilter
        {
            public boolean accept(File pathname) {
                // Only single-digit names cpu0 to cpu9 match.
                return ((Pattern.matches("cpu[0-9]", pathname.getName())));
            }
        }

        File[] files = dir.listFiles(new CpuFilter());
        cores=files.length;
        } catch (Exception e1) {
    	
        }

    	String fltx=FileToString("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").trim();
    	String fltn=FileToString("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").trim();
    	float Mhz=-1;
    	float mMhz=-1;
    	
   	    // The sysfs values are in kHz: 1512000 becomes 1512.0 MHz. An empty file leaves -1, and
   	    // the line is not added.
   	    if(fltx.length()>0) Mhz=(Float.valueOf(fltx))/1000.0f;
   	    if(fltn.length()>0) mMhz=(Float.valueOf(fltn))/1000.0f;

    	LinkedList<String> CPUInfo=FileToList("/proc/cpuinfo",true);
    
    	String CPUModel=GetByKey("Processor", CPUInfo);
    	String pltf=GetBuildProp("ro.board.platform");
        String CPUModel2=GetByKey("Hardware", CPUInfo);
        // The Hardware field replaces the Processor field only when it is longer than 10
        // characters; the board platform is appended either way.
        if(CPUModel2.length()>10) CPUModel=CPUModel2;
        CPUModel+=" "+pltf;
        CPUModel=CPUModel.trim();
        String core="core"; if(cores>1) core="cores";
        core=Integer.toString(cores)+" "+core;
        Specs.put("CPU", new Spec(10,40,getString(R.string.processor),core));
        Specs.get("CPU").Values.add(CPUModel);
        if(Mhz>0) Specs.get("CPU").Values.add("Max: "+String.format("%.1f MHz",Mhz));
        if(mMhz>0) Specs.get("CPU").Values.add("Min: "+String.format("%.1f MHz",mMhz));
        
        Specs.get("CPU").Details.addAll(CPUInfo);
        Specs.get("CPU").SpecTofile("CPU");
        } else {
            Specs.put("CPU",SpecSaved); 
        }
    }

    /**
     * The display is measured on every run; only the touch test result is cached.
     */
    private void getDisplayInfo() {
   	    Display Displ = getWindowManager().getDefaultDisplay();
   	    DisplayMetrics metrics = new DisplayMetrics();
   	    double diag=0;
   	    Point p = new Point();
   	    
   	    // getMetrics may leave out system bar space, so the height is replaced below by the raw or
   	    // real height where available.
   	    Displ.getMetrics(metrics);
   	    
   	    try {
		    Method mGetRawH = null;
		    
		 	// getRawHeight is reached through reflection and only on 3.2 through 4.1; from 4.2
		 	// getRealSize is used instead.
		 	if((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			  && (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)) try {
		        mGetRawH = Display.class.getMethod("getRawHeight");
            } catch (NoSuchMethodException e) {
                e.getLocalizedMessage();
            }
		 	if((mGetRawH != null)) {
                try {
                	metrics.heightPixels = (Integer) mGetRawH.invoke(Displ);
                } catch (IllegalArgumentException e) {
                    e.getLocalizedMessage();
                } catch (IllegalAccessException e) {
                    e.getLocalizedMessage();
                } catch (InvocationTargetException e) {
                    e.getLocalizedMessage();
                }
            }
		 	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Displ.getRealSize(p);
                metrics.heightPixels=p.y;
		 	}
   	    

		 	// Width and height are swapped to landscape so the result always reads long side
		 	// first.
		 	if(metrics.widthPixels < metrics.heightPixels) 
		 	{
		 		p.y=metrics.widthPixels;
		 		metrics.widthPixels=metrics.heightPixels;
		 		metrics.heightPixels=p.y;
		 	}
   	    
   	    
   	    double dTdsq=((double)metrics.widthPixels*metrics.widthPixels)+((double)metrics.heightPixels*metrics.heightPixels);
   	    // Diagonal in inches from pixel diagonal over densityDpi, the density bucket, so it is an
   	    // estimate: 1280x720 at 320 gives sqrt(2156800)/320, about 4.59, shown as 4.6.
   	    diag=Math.sqrt(dTdsq)/metrics.densityDpi;  
   	    } catch (Exception e) {
   	    	
   	    }
   	    
   	    Specs.put("idDisplay",new Spec(10,40,getString(R.string.display),metrics.widthPixels+ " x "+metrics.heightPixels));
   	    Specs.get("idDisplay").Values.add("DPI: "+metrics.densityDpi);
   	    Specs.get("idDisplay").Values.add("Evaluated Size: "+String.format("%.1f\"", diag));
   	    
        // The touch entry is a placeholder until TouchActivity reports a result to
        // onActivityResult.
        Spec SpecSaved=LoadSpecFile("IDTouch");
        if(SpecSaved == null)  {
            Specs.put("IDTouch",new Spec(10,48,getString(R.string.touch_screen),
            		getString(R.string.please_run_touch_screeen_test)));
        } else {
            Specs.put("IDTouch",SpecSaved); 
        }
    }

    /**
     * GLResult and GLExtensions must already be filled by onActivityResult before ProgressTask
     * runs; a saved spec from onStart is reused as is.
     */
    private void getGPUInfo() {
    	if(GPUSaved==null) {
           Specs.put("GPUInfoBLK",new Spec(10,56,getString(R.string.gpu)));
           Specs.get("GPUInfoBLK").Values.addAll(GLResult);
           Specs.get("GPUInfoBLK").Details.addAll(GLExtensions);
           Specs.get("GPUInfoBLK").SpecTofile("GPUInfoBLK");
    	} else {
    	   Specs.put("GPUInfoBLK",GPUSaved);
    	}
    }
    
    /**
     * Sums "System RAM" regions from /proc/iomem. Details list each top-level region of at least
     * 1.01 MB; nested lines begin with spaces and fail the anchored pattern.
     */
    private void getRAMInfo() {
    	List<String> rzd=new ArrayList<String>();
    	double availableMegs=0.0; 
    	try {
    	BufferedReader br = new BufferedReader(new FileReader("/proc/iomem"));
 		 if (br != null) {
 		      for (String line = br.readLine(); line != null; line = br.readLine()) {
 		

    	    	  Pattern p = Pattern.compile("([0-9a-fA-F]+)(\\-)([0-9a-fA-F]+)(\\s\\:\\s)(.+)");
    	          Matcher m = p.matcher(line);
    	          if(m.matches() && (m.groupCount() >= 5)) {

    				long MHi=Long.decode("0x"+m.group(3));
    				long MLo=Long.decode("0x"+m.group(1));
    				// Region size is end minus start over 1 MiB, so 0x10000000-0x1fffffff gives
    				// about 256 MB.
    				double currMegs=(MHi-MLo)/1048576.0;
    				BigDecimal bd = new BigDecimal(Double.toString(currMegs));
    				bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
    				if(m.group(5).equals("System RAM")) availableMegs+=currMegs;
    				if(currMegs>=1.01) {
    				 rzd.add(m.group(5)+": "+bd.toString()+"MB");
    				}
 		      	}
 		      }
 		 }
    	} catch (Exception e) {
        	e.printStackTrace();
        }
	    BigDecimal bd = new BigDecimal(Double.toString(availableMegs));
		bd=bd.setScale(0, BigDecimal.ROUND_HALF_UP);
	    // If the rounded figure matches the measured one, or no power of two is close, only the
	    // measured MB is shown; otherwise e.g. "2048 MB (1900 MB available)".
	    String RoundRAM=RoundRAMGB(bd);
	    if((RoundRAM.equals(bd.toString())) || (RoundRAM.length()<2))
	    	RoundRAM=bd.toString()+" MB";
	    else RoundRAM+=" MB ("+bd.toString()+" MB available)";
        Specs.put("RAMinfo",new Spec(10,80,getString(R.string.ram),RoundRAM));
        Specs.get("RAMinfo").Details.addAll(rzd);
    }

    /**
     * Returns the first power of two from 32 upward that lies within a tenth of itself from the
     * input. 1900 fails at 1024 (876 > 102.4) and matches 2048 (148 < 204.8). No match returns "".
     */
    private String RoundRAMGB(BigDecimal bds) {
	 	String RGB="";
	 	double r0=16.0;
	 	double r=bds.floatValue();
	 	
      for(int i=0;i<32;i++) {
    	r0*=2.0;
    	if(Math.abs(r0-r)<(r0/10.0)) {
    		RGB=new BigDecimal(Double.toString(r0)).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
    		break; }
      }
      return RGB;
	}
	
    /**
     * Estimates flash size from /proc/partitions, where sizes are 1 KiB blocks converted to GiB.
     * Devices with ext4 mounts count as built-in and the rest as other storage.
     */
    private void getROMInfo() {
    	double sysBlocks=0;
    	double otherBlocks=0;
    	
    	Map<String, Double> devmap=new HashMap<String, Double>(); 
    	Map<String, String> rzd=new HashMap<String, String>();
    	Map<String, String> finalList=new HashMap<String, String>(); 
    	
    	try { 
    		BufferedReader br = new BufferedReader(new FileReader("/proc/partitions"));
    		String prevName="noopZ", precName="";
   		 if (br != null) {
   		      for (String line = br.readLine(); line != null; line = br.readLine()) {  
   		    	  // Fields are major, minor, block count and name; loop and dm- devices are
   		    	  // skipped.
   		    	  Pattern p = Pattern.compile("(\\s*)([0-9]+)(\\s+)([0-9]+)(\\s+)(\\d+)(\\s+)(.+)");
   		          Matcher m = p.matcher(line);
 
   		          if (m.matches() && !line.contains("loop") && 
   		        		  !line.contains("dm-") && (m.groupCount()>=8)) {
   		        	  
      		        	// After a whole device such as mmcblk0 is recorded, its partitions
      		        	// mmcblk0p1 and onward contain its name and are not recorded again.
      		        	if(!m.group(8).contains(prevName)) { // skip partitions of the last recorded device
     		        	   long KB=Long.decode(m.group(6));
     		        	   BigDecimal bd = new BigDecimal(Double.toString(KB/1048576.0));
     		               bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
     		                  rzd.put(m.group(8),bd.toString());
     		               prevName=m.group(8);
      		        	}
    		        	
    		         // Numbered siblings of equal name length are summed under their common
    		         // prefix: mtdblock0 and mtdblock1 are stripped to "mtdblock", and
    		         // devmap["mtdblock"] holds their total. Partitions of an already recorded
    		         // device are left out of the sum.
    		         if(m.group(8).length()==precName.length()) { // Prefixes must be of equal length
     		        	String NMroot0=precName;
     		        	String NMroot1=m.group(8);
    		        	if(!NMroot0.contains(prevName)) { 
   	    		        		
   	    		          while(NMroot0.length()>1) {
   	    		                  	  NMroot0=NMroot0.substring(0, NMroot0.length()-1);
   	    		                  	  NMroot1=NMroot1.substring(0, NMroot1.length()-1);
   	    		        		if(NMroot1.equals(NMroot0)) {
   	    		        		double sum=0.0;
   	    		                // The first pair seeds the sum with the previous entry's size from
   	    		                // rzd; later siblings add to the devmap total.
   	    		                if(devmap.containsKey(NMroot1)) 
   	    		                	sum=devmap.get(NMroot1);
   	    		                else
   	    		                if(rzd.containsKey(precName)) 
   	    		                	sum=Double.valueOf(rzd.get(precName));
 
   	    		             	sum+=(Long.decode(m.group(6))/1048576.0);
   	    		             	devmap.put(NMroot1, sum);
   	    		             	break;
   	    		        		}	 
   	    		          }
    		        	}
     		         }
   		              precName=m.group(8);
   		          }
   		      }
   		 }
   		} catch (Exception e) {
         e.printStackTrace();
        }
    	for(String key : devmap.keySet()) {
    		Double value=devmap.get(key);
    		BigDecimal bd = new BigDecimal(value);
         	bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
    		 value=bd.doubleValue();
    		 // CheckFsExt4 matches by substring, so a device name counts as built-in when any ext4
    		 // mount line mentions it or one of its partitions.
    		 if(CheckFsExt4(key))
    			 sysBlocks+=value;
    		 else
    		     otherBlocks+=value;
    		 finalList.put(key, bd.toString());
    	}

    	// Single entries covered by a summed prefix longer than two characters are hidden, so only
    	// the total is listed.
    	for(String key : rzd.keySet()) {
			boolean dontprint=false;   		
    		for(String key1 : devmap.keySet())
    			if(key1.length()>2) {
    			if(key.contains(key1)) {
                   dontprint=true;
                   break;
    			}
    			}
    		if(!dontprint) {
    		   String value=rzd.get(key);
     		 if(CheckFsExt4(key))
     			 sysBlocks+=Double.valueOf(value);
     		 else
         	     otherBlocks+=Double.valueOf(value);
    		   finalList.put(key, value);
    		}
    	}
        			
    	BigDecimal bds = new BigDecimal(Double.toString(sysBlocks));
     	bds=bds.setScale(3, BigDecimal.ROUND_HALF_UP);
    	BigDecimal bdo = new BigDecimal(Double.toString(otherBlocks));
     	bdo=bdo.setScale(3, BigDecimal.ROUND_HALF_UP);
    	    	
    	String flash;
    	String RGB=RoundFlashGB(bds);
    	if(RGB.length()>0)
    	  RGB+=" GB Build-in ("+bds.toString()+" GB actual)";
    	else RGB=bds.toString()+" GB Build-in";
    	flash=RGB;
    	
    	String bdoGB=RoundFlashGB(bdo);
    	if(bdoGB.length()>0)
    	  bdoGB+=" GB ("+bdo.toString()+" GB actual)";
    	else bdoGB=bdo.toString()+" GB";
    	
        // With nothing on ext4 the built-in line is dropped, and each entry above 0.1 GB is listed
        // as a value instead.
        if((sysBlocks==0) && (otherBlocks>0)) flash="";
        Specs.put("BFlash",new Spec(10,90,getString(R.string.flash)));
        if((sysBlocks>0) && (otherBlocks>0)) {
    	   Specs.get("BFlash").Values.add(flash);
    	   Specs.get("BFlash").Values.add(bdoGB);
        }
        else if(sysBlocks>0) Specs.get("BFlash").Values.add(flash);

         for(String key : finalList.keySet()) {
       	    String value=finalList.get(key);
    	    Specs.get("BFlash").Details.add(key+": "+value+" GB");
            if(sysBlocks==0) {
   	            BigDecimal BDL = new BigDecimal(value);
    	   		bds=bds.setScale(3, BigDecimal.ROUND_HALF_UP);

    	    	bdoGB=RoundFlashGB(BDL);
    	    	if(bdoGB.length()>0)
    	    	  bdoGB+=" GB ("+BDL.toString()+" GB actual)";
    	    	else bdoGB=BDL.toString()+" GB";
    	   	    
    	   	    if(BDL.doubleValue()>0.1) Specs.get("BFlash").Values.add(bdoGB);
            }
    	}
    }
    
    /**
     * Maps a size in GB to a nominal capacity when it lies just below it: 14.68 falls in (14, 16)
     * and gives "16". Sizes outside every window, including 128 and above, return "".
     */
    private String RoundFlashGB(BigDecimal bds) {
  	 	String RGB="";
  	    
  	   	  if((bds.floatValue())<0.5)
  	      if((bds.floatValue())>0.42)  RGB="0.5";
  	  	  if((bds.floatValue())<1.00)
  	      if((bds.floatValue())>0.84)  RGB="1";
  	      if((bds.floatValue())<2.00)
  	      if((bds.floatValue())>1.75)  RGB="2";
  	      if((bds.floatValue())<4.00)
  	      if((bds.floatValue())>3.50)  RGB="4";
  	      if((bds.floatValue())<8)
  	      if((bds.floatValue())>7)     RGB="8";
  	      if((bds.floatValue())<16)
  	      if((bds.floatValue())>14)    RGB="16";
  	      if((bds.floatValue())<32)
  	      if((bds.floatValue())>28)    RGB="32";
  	      if((bds.floatValue())<64)
  	      if((bds.floatValue())>56)    RGB="64";
  	      if((bds.floatValue())<128)
  	      if((bds.floatValue())>112)   RGB="128";
  	    return RGB;
	}

    
	/**
	 * Returns the first field of each /proc/modules line that has at least two fields, with "\n"
	 * appended; callers trim it.
	 */
	public static List<String> listModules() {
    	BufferedReader br = null;
    	List<String> rz=new ArrayList<String>();
    	
    	try {
    	 br = new BufferedReader(new FileReader("/proc/modules"));
		 if (br != null) {
		      for (String line = br.readLine(); line != null; line = br.readLine()) {
		    	  
		          String[] splitted = line.split(" +");
		          if ((splitted != null) && (splitted.length >= 2)) {
			        	  rz.add(splitted[0]+"\n");
			      }
		      }
		 }
	} catch (Exception e) {
        e.printStackTrace();
	} finally {
        try {
               if (br != null)br.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
     }
    	
    return rz;
  }
	
	/**
	 * Overwrites the file and returns "ok", or the exception message on failure.
	 */
	public String StringToFile(String FName, String Str) {
		String rz="ok";
    	BufferedWriter fw;

    	try {
    	    fw = new BufferedWriter(new FileWriter( new File(FName),false));
    	    fw.write(Str);
    	    fw.close();
    	} catch (Exception e) {
    		rz=e.getLocalizedMessage();
    	}
    	return rz;
	}	
	
	/**
	 * Writes one entry per line, overwriting the file; returns "ok" or the exception message.
	 */
	public String StringListToFile(String FName, List<String> StrList) {
		String rz;
    	BufferedWriter fw;

    	try {
    	    rz="ok";
    	    fw = new BufferedWriter(new FileWriter( new File(FName),false));
    	    for(String str : StrList) 
    	      fw.write(str+"\n");
    	    fw.close();
    	} catch (Exception e) {
    		rz=e.getLocalizedMessage();
    	}
    	return rz;
	}
	
	/**
	 * Runs the two-part command with stderr merged, and joins all output lines with no separator
	 * between them.
	 */
	public static String SystemCall(String cmd1,String cmd2) {
		String rz="";
		try {
			Process process = new ProcessBuilder()
			.command(cmd1,cmd2)
			.redirectErrorStream(true)
			.start();

			try{
				InputStream in = process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						rz += line;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rz;
	}

	/**
	 * Returns only the last line of dmesg output, used as a marker for DeltaDmesg; on failure the
	 * result is "".
	 */
	public static String FixDmesg() {
		String rz="";
		try {
			Process process = new ProcessBuilder()
			.command("/system/bin/dmesg","")
			.redirectErrorStream(true)
			.start();

			try{
				InputStream in = process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						rz = line;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rz;
	}
    /**
     * Returns the trimmed lines after the first line equal to the marker. If the marker no longer
     * appears in the log, the result is empty.
     */
    public static List<String> DeltaDmesg(String FromString) {
    	List<String> rz=new ArrayList<String>();
    	FromString=FromString.trim();
    	try {
    		boolean started=false;
    		Process process = new ProcessBuilder()
    		.command("/system/bin/dmesg","")
    		.redirectErrorStream(true)
    		.start();

    		try{
    			InputStream in = process.getInputStream();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    			try {
    				String line;
    				while ((line = reader.readLine()) != null) {
    					line=line.trim();
    					if(started) rz.add(line);
    					if(FromString.equals(line)) started=true;
    				}
    			} catch (IOException e) {
        	    		e.printStackTrace();
    			} finally {
    				if (in != null) {
    					try {
    						in.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		} finally {
    			process.destroy();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return rz;
    }

    /**
     * True when some /proc/mounts line contains both the name and "ext4"; errors give false.
     */
    public static boolean CheckFsExt4(String dev) {
    	BufferedReader br = null;
    	boolean rz=false;
    	
    	try {
    	 br = new BufferedReader(new FileReader("/proc/mounts"));
		 if (br != null) {
		      for (String line = br.readLine(); line != null; line = br.readLine()) {
		    	  
		          if(line.contains(dev))
		           if(line.contains("ext4")) {
		        	  rz=true;
		        	  break;
		          }
		      }
		 }
	    } catch (Exception e) {
         e.printStackTrace();
	    } finally {
          try {
               if (br != null)br.close();
          } catch (IOException e) {
                e.printStackTrace();
          }
        }
    	return rz;
  }   	
    
    /**
     * Returns the whole file with "\n" after each line; errors are logged and give the text read
     * so far, or "".
     */
    public static String FileToString(String FName) {
       	BufferedReader br = null;
       	String rz="";
    	
    	try {
    	 br = new BufferedReader(new FileReader(FName));
		 if (br != null) {
		      for (String line = br.readLine(); line != null; line = br.readLine()) {
		    	  rz+= line+"\n";
		      }
		 }
	    } catch (Exception e) {
            e.printStackTrace();
	    } finally {
            try {
                if (br != null)br.close();
            } catch (IOException e) {
                    e.printStackTrace();
            }
         }
       	return rz;
	}
    
    /**
     * removeEmpty drops only zero-length lines, before trimming, so lines of spaces still yield
     * "<br>".
     */
    public static String FileToHTML(String FName, boolean removeEmpty) {
       	BufferedReader br = null;
       	String rz="";
    	
    	try {
    	 br = new BufferedReader(new FileReader(FName));
		 if (br != null) {
		      for (String line = br.readLine(); line != null; line = br.readLine()) 
		    	  if(removeEmpty) {
		    	    if(line.length()>0) rz+= line.trim()+"<br>";
		    	    } else rz+= line.trim()+"<br>";
		 }
	    } catch (Exception e) {
          e.printStackTrace();
	    } finally {
         try {
                if (br != null)br.close();
         } catch (IOException e) {
               e.printStackTrace();
         }
       }
       return rz;
     }
   
    /**
     * Same reading rules as FileToHTML, but returns trimmed lines as a list.
     */
    public static LinkedList<String> FileToList(String FName, boolean removeEmpty) {
       	BufferedReader br = null;
       	LinkedList<String> rz=new LinkedList<String>();
    	
    	try {
    	 br = new BufferedReader(new FileReader(FName));
		 if (br != null) {
		      for (String line = br.readLine(); line != null; line = br.readLine())
		    	  if(removeEmpty) {
		              if(line.length()>0) rz.add(line.trim());
		    	  } else rz.add(line.trim());
		 }
	    } catch (Exception e) {
             e.printStackTrace();
	    } finally {
            try {
               if (br != null)br.close();
            } catch (IOException e) {
                   e.printStackTrace();
                   
            }
         }
       	return rz;
    }
    
    /**
     * Value of the first line containing key, for "Key : value" lines. The end index comes from
     * the original length minus one, which matches removing exactly one colon; with more colons
     * substring throws and the next matching line is tried.
     */
    public static String GetByKey(String key, LinkedList<String> srcL) {
    	String rz="";
        String src1;
        for(String src : srcL) {
        if(src.contains(key)) {
    	  	try {
    	  		int startIndex=src.indexOf(key)+key.length();
    	  		int endIndex=src.length()-1;
    	  		src1 = src.replace(":","");
    	  		rz = src1.substring(startIndex, endIndex);
    	  		rz=rz.trim();
    	  	} catch (Exception e) {
    	  		   e.printStackTrace();
    	  		   continue;
    	  	}
    	  	break;
        }
        }
        return rz;
    }
    
    /**
     * Same scheme for "key=value" lines: "ro.board.platform=abc" gives start 17 and end one before
     * the original length, so removing the single "=" leaves "abc".
     */
    private String GetBuildProp(String BKey) {
    	String rz="";
    	String src1, line;
    	List<String> BPL = new ArrayList<String>();
            Collections.addAll(BPL, buildprop.split("<br>"));

        for(String line2 : BPL) {
        line = line2.trim();
        if(line.startsWith(BKey)) {
    	  	try {
    	  		int startIndex=line.indexOf(BKey)+BKey.length();
    	  		int endIndex=line.length()-1;
    	  		src1 = line.replace("=","");
    	  		rz = src1.substring(startIndex, endIndex);
    	  		rz=rz.trim();
    	  	} catch (Exception e) {
    	  		   e.printStackTrace();
    	  		   continue;
    	  	}
    	  	break;
        }
        }
        return rz;
    }
	    
	    private WebView wView;
        
        /**
         * One JavaScript URL at a time: while a call runs, new ones are queued and the timer sends
         * them after the page prompts Ready.
         */
        public void javascriptRun(String Str) {
        	if(webbusy)
        		jsQe.add(Str);
        	else {
        	   wView.loadUrl(Str);
        	   webbusy=true;
        	}
        }
        
        /**
         * Called from the page's Ready prompt; the timer then sends the next queued call.
         */
        protected void javascriptReady() {
        	webbusy=false;
        }
        
        /**
         * Must run on the UI thread because it touches the WebView; Timer_Tick ensures this.
         */
        public void javascriptNext() {
        	if(jsQe.size()>0) {
            wView.loadUrl(jsQe.poll()); // Dequeue.
            webbusy=true;            	
        	} else webbusy=false;
        }

        /**
         * The page reports to Java through prompt(); these two messages drive the call queue.
         */
        public class sdWebChromeClientJS extends WebChromeClient 
        {
    	    @Override
    	    public boolean onJsPrompt(WebView view, String url, String message,	String defaultValue, JsPromptResult result) 
    	    {
    	      boolean rz=true;
    	      if(message.equals("Ready")) {
    	    	  javascriptReady();
    		      result.confirm();
    	  	  } else if (message.equals("WindowLoaded")) {
    	  		  // The page is loaded; polling starts at 100 ms and webbusy is cleared so queued
    	  		  // calls go out.
    	  		  browserready=true;
    	  		  myTimer.schedule(new TimerTask() {
    	  			    @Override
    	  			    public void run() {
    	  			        TimerMethod();
    	  			    }

    	  			}, 100, 100);
    	  		 webbusy=false;
    		     result.confirm();
      		  } else rz=super.onJsPrompt(view,url,message,defaultValue,result);
    	      
   	    	return rz;
  		    }
        }

        //*************************
        
        private Runnable Timer_Tick = new Runnable() {
            // Runs on the UI thread through runOnUiThread; it sends the next call only when none
            // is in progress.
            public void run() {
                if(!webbusy) javascriptNext();
            }
        };
        
    	@Override
    	public boolean onCreateOptionsMenu(Menu menu) {
    		// Inflate the menu; this adds items to the action bar if it is present.
    		getMenuInflater().inflate(R.menu.main, menu);
    		return true;
    	}

    	/**
    	 * Each menu action that reads MANUFACTURER or MODEL waits for HTMLready, since those specs
    	 * exist only after ProgressTask.
    	 */
    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
    		// Handle item selection
    		boolean rz=true;

    		
    		switch (item.getItemId()) {
    		case R.id.action_settings:
    		    Intent intent = new Intent(me, TouchActivity.class);
    		    startActivityForResult(intent,2);
    			break;
    		case R.id.item1:
    			// Deletes the cached probe results and restarts the app so they are detected
    			// again; MANUFACTURER, MODEL and EX_ files are kept, so name corrections and
    			// server extras survive.
    			File WRfile=new File(getApplicationContext().getCacheDir().getAbsolutePath(), "wifi.ring");
    			WRfile.delete();
    			File WRfile1=new File(getApplicationContext().getCacheDir().getAbsolutePath(), "wifi.mod");
    			WRfile1.delete();
    			
    			File WRfileBCamera=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "BCameraBLK.data");
    			WRfileBCamera.delete();
    			File WRfileFCamera=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "FCameraBLK.data");
    			WRfileFCamera.delete();
    			File WRfileCPU=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "CPU.data");
    			WRfileCPU.delete();
    			File WRfileGPU=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "GPUInfoBLK.data");
    			WRfileGPU.delete();
    			File WRfileTouch=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "IDTouch.data");
    			WRfileTouch.delete();
    			File WRfileWifi=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "WifiBLK.data");
    			WRfileWifi.delete();
    			File WRfileUSB=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "USBBLK.data");
    			WRfileUSB.delete();
    			File WRfileGPS=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "GPSBLK.data");
    			WRfileGPS.delete();
    			File WRfileBT=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "BTBLK.data");
    			WRfileBT.delete();
    			File WRfilePhone=    new File(getApplicationContext().getCacheDir().getAbsolutePath(), "BLKPhone.data");
    			WRfilePhone.delete();
                
    			
        	    // The launch intent with CLEAR_TOP and NEW_TASK brings up a fresh start screen,
        	    // which runs detection again.
        	    restartFirstActivity();
    			break;
    		case R.id.Decode:
    			if(!HTMLready) break; // tests have not filled the specification yet
    		    Intent intentDecode = new Intent(me, SrvRequestActivity.class);
    		    intentDecode.putExtra("MName",Specs.get("MANUFACTURER").Values.get(0));
    		    intentDecode.putExtra("MModel",Specs.get("MODEL").Values.get(0));
    		    // Prefixes the firmware label once; the contains check stops it repeating on later
    		    // decodes.
    		    if((AlternativeROM.length()>0) && (!SComment.contains(AlternativeROM)))
    		       SComment="AltRom: "+ AlternativeROM+"; "+SComment;
    		    intentDecode.putExtra("SComment",SComment);
    		    intentDecode.putExtra("Publish",Publish);
    		    startActivityForResult(intentDecode,3);
    			break;
    		case R.id.MyLink:
    			if(!HTMLready) break; // tests have not filled the specification yet
    		    Intent intentSendLink = new Intent(me, LinkActivity.class);
    		    intentSendLink.putExtra("Link", Link);
    		    intentSendLink.putExtra("DeviceName",	Specs.get("MANUFACTURER").Values.get(0)+" "+Specs.get("MODEL").Values.get(0));
    		    startActivityForResult(intentSendLink,4);
    			break;
    		case R.id.PlainText:
    			if(!HTMLready) break; // tests have not filled the specification yet
    		    Intent intentSendText = new Intent(me, PTextActivity.class);
    		    intentSendText.putExtra("FullText", GenerateText(true));
    		    intentSendText.putExtra("Text", GenerateText(false));
    		    intentSendText.putExtra("DeviceName",	Specs.get("MANUFACTURER").Values.get(0)+" "+Specs.get("MODEL").Values.get(0));
    		    startActivityForResult(intentSendText,5);
    			break;
    		case R.id.ShowHideInfo:
    			motdShow=!motdShow;
    			item.setChecked(motdShow);
    			showmotd();
    			SharedPreferences preferences=getPreferences(MODE_PRIVATE);
    			SharedPreferences.Editor editor=preferences.edit();
    			editor.putBoolean("motdShow", motdShow);
    			editor.commit();
    			break;
    		default:
    			rz=super.onOptionsItemSelected(item);
    			break;
    		}
    		return rz;
    	}
    	
    	/**
    	 * Returns SDCrypto's encrypt result through bytesToHex, or the message unchanged if either
    	 * call throws.
    	 */
    	public String Encrypt(String message,String key) {
            String encrypted = message;
            try {
                SDCrypto s = new SDCrypto();
                encrypted = SDCrypto.bytesToHex(s.encrypt(message,key));
            } catch (Exception e) {
                e.printStackTrace();
            } 
            return encrypted;
    	}	
        
        /**
         * getLaunchIntentForPackage gives this app's main entry intent.
         */
        private void restartFirstActivity()
        {
            Intent i = getApplicationContext().getPackageManager().
              getLaunchIntentForPackage(getApplicationContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        
        public static final String GL_MESSAGE =	"com.braratra.GLMESSAGE";
        
	    /**
	     * A cached GPU spec skips the GL probe and starts the tests at once. Otherwise
	     * GLESActivity runs first and RunTests is called from onActivityResult; GLChecked stops a
	     * second launch when onStart runs again on return.
	     */
	    protected void onStart() {
	    	super.onStart();
	    	GPUSaved=LoadSpecFile("GPUInfoBLK");
	    	if(GPUSaved==null) {
	    		if(GLChecked==0) {
	    			 Intent intent = new Intent(this,GLESActivity.class);
	    			 intent.putExtra(GL_MESSAGE,"1");
	                 startActivityForResult(intent,1);
	                 GLChecked=1;
	    		}
	    	} else  {
	    	    RunTests();
	    	}
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	// Stops timer ticks so no runnable is posted after the activity is gone.
	    	myTimer.cancel();
	    	super.onDestroy();
	    }
	    
	    //*********************************	    
	    private void TimerMethod()
	    {
	        // Timer callbacks run on the Timer's own thread, so the tick is posted to the UI
	        // thread.
	        runOnUiThread(Timer_Tick);
	    }

	    
	    /**
	     * Request codes: 1 GL probe, 2 touch test, 3 server request, 4 link sharing, 5 text
	     * sharing.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if ((requestCode == 1)  && (resultCode == Activity.RESULT_OK)) {
	        	if(GLChecked==1){
	            GLResult.add(data.getStringExtra("GL_RENDERER"));
	            GLResult.add(data.getStringExtra("GL_VENDOR"));
	            GLResult.add(data.getStringExtra("GL_VERSION"));
	            GLExtensions.addAll(Arrays.asList(data.getStringExtra("GL_EXTENSIONS").split("\\s"))); 
	            
	    		Intent intent = new Intent(this,GLESActivity.class);
	    		intent.putExtra(GL_MESSAGE,"2");
	    		  ActivityManager activityManager =
	    				  (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    		  ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	    		  // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 or more
	    		  // means OpenGL ES 2.0.
	    		  boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
	    		  
	    		GLChecked=2;
	            if(supportsEs2) 
	            	startActivityForResult(intent,1);
	            else { // ES1 only
	                // ES1-only devices finish here, with the first probe's extension list and
	                // without the second launch.
	                GLExtensions.clear();
	                GLExtensions.addAll(Arrays.asList(data.getStringExtra("GL_EXTENSIONS").split("\\s")));
	                GLChecked=3;
	        	    RunTests();
	            } 
	        	} else if(GLChecked==2) {
	        		// Requested OpenGLESv2 version, add to list
		            GLResult.add(data.getStringExtra("GL_VERSION"));
	                GLExtensions.clear();
	                GLExtensions.addAll(Arrays.asList(data.getStringExtra("GL_EXTENSIONS").split("\\s")));
	                GLChecked=3;
	        	    RunTests();
	        	}
	        }
	        
	        if ((requestCode == 2)  && (data != null) && (resultCode == Activity.RESULT_OK)) {
	            // One point or fewer is reported as not multitouch.
	            MaxPoints=data.getIntExtra("MAX_TOUCHPOINTS",1);
	            String pTouch="Multitouch "+MaxPoints+" points";
	            if(MaxPoints<=1) 
	              pTouch="NOT multitouch "+MaxPoints+" point";
	            if(Specs.get("IDTouch") != null) {
                Specs.get("IDTouch").Values.clear();
                Specs.get("IDTouch").Values.add(pTouch);
                Specs.get("IDTouch").SpecTofile("IDTouch");
                UpdateSpec("IDTouch");
	            }
	            
	            // Ask whether GPS is built in
                Spec SpecTS=Specs.get("GPSBLK");
                if(SpecTS != null)
    	        if(!SpecTS.loadedfromcache) {
    	    	    GPSAsk();
    	        }
	        }
	    
	        if ((requestCode == 3)  && (data != null) && (resultCode == Activity.RESULT_OK)) {
	            String RZ=data.getStringExtra("RZ");
	            Publish=data.getBooleanExtra("Publish", true);
	            String MName=data.getStringExtra("MName");
	            String MModel=data.getStringExtra("MModel");
	    		Toast.makeText(getApplicationContext(),RZ, Toast.LENGTH_LONG).show();
	    		SharedPreferences preferences=getPreferences(MODE_PRIVATE);
	    		SharedPreferences.Editor editor=preferences.edit();
	            editor.putBoolean("Publish", Publish);
	            editor.commit();
	            
	            
	            // Only "Decode" updates names and contacts the server; other results just toast
	            // and save Publish.
	            if(RZ.equals("Decode")) {
	              SComment=data.getStringExtra("Comment");
	              String CHK=Specs.get("MANUFACTURER").Values.get(0);
	              int nc=0;
	              // A changed manufacturer or model is saved and marked user-approved; nc stays 1
	              // even when both change, so NameChanged grows by at most one per decode.
	              if(!CHK.equals(MName)) {
	            	  UserApproved=true;
	            	  nc=1;
	                  Specs.get("MANUFACTURER").Values.clear();
	                  Specs.get("MANUFACTURER").Values.add(MName);
	                  Specs.get("MANUFACTURER").SpecTofile("MANUFACTURER");
	                  UpdateSpec("MANUFACTURER");
	              }
	                if(!Specs.get("MODEL").Values.get(0).equals(MModel)) {
	            	  UserApproved=true;
	            	  nc=1;
	                Specs.get("MODEL").Values.clear();
	                Specs.get("MODEL").Values.add(MModel);
	                Specs.get("MODEL").SpecTofile("MODEL");
	                UpdateSpec("MODEL");
	                }
	                NameChanged+=nc;
	                editor.putBoolean("UserApproved", UserApproved);
		            editor.putInt("NameChanged", NameChanged);
		            editor.commit();
	    		    // Posted after the name corrections, so the request carries the corrected
	    		    // names.
	    		    new PostTask(this,"decode").execute();	
	            }
         }
	        
	        if ((requestCode == 4)  && (resultCode == Activity.RESULT_OK) && (data != null)) {
	    	    String RZ=data.getStringExtra("RZ");
	    	    if(RZ.equals("Email")) {
	    	    	Intent i = new Intent(Intent.ACTION_SEND);
	    	    	String LLink=data.getStringExtra("Link");
	    	    	String Device=data.getStringExtra("DeviceName");
	    	        i.setType("message/rfc822");
	    	        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.specification_of_)+	Device);
	    	        i.putExtra(Intent.EXTRA_TEXT   , 
	    	    		   getString(R.string.hello_here_is_a_link_to_my_android_device_specification_)+
	    	    		   LLink+"\n\n( "+Device+" )");
	    	        try {
	    	            startActivity(Intent.createChooser(i, "Send mail..."));
	    	        } catch (ActivityNotFoundException ex) {
	    	            Toast.makeText(getApplicationContext(),
	    	        	getString(R.string.there_are_no_email_clients_installed_), Toast.LENGTH_SHORT).show();
	    	        }
	    	    }
	    	    if(RZ.equals("Copy")) {
	   		        Toast.makeText(getApplicationContext(), getString(R.string.link_copied_to_clipboard_), Toast.LENGTH_SHORT).show();
	    	    }
	    	    
	    	    // Unpublishing is confirmed in PostTask.onPostExecute, which clears Publish and
	    	    // resets Link.
	    	    if(RZ.equals("Unpublish")) {
	    		    new PostTask(this,"unpublish").execute();	
	    	    }
	        }
	        
	        if ((requestCode == 5)  && (resultCode == Activity.RESULT_OK) && (data != null)) {
	    	    String RZ=data.getStringExtra("RZ");
	    	    if(RZ.equals("Email")) {
	    	    	Intent i = new Intent(Intent.ACTION_SEND);
	    	    	String CText=data.getStringExtra("CText");
	    	    	String Device=data.getStringExtra("DeviceName");
	    	        i.setType("message/rfc822");
	    	        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.specification_of_)+	Device);
	    	        i.putExtra(Intent.EXTRA_TEXT  , 
	    	    		   getString(R.string.hello_my_android_device_)+
	    	    		   CText);
	    	        try {
	    	            startActivity(Intent.createChooser(i, "Send mail..."));
	    	        } catch (ActivityNotFoundException ex) {
	    	            Toast.makeText(getApplicationContext(),
	    	        	R.string.there_are_no_email_clients_installed_, Toast.LENGTH_SHORT).show();
	    	        }
	    	    }
	    	    if(RZ.equals("Copy")) {
	   		        Toast.makeText(getApplicationContext(), getString(R.string.specification_copied_to_clipboard_), Toast.LENGTH_SHORT).show();
	    	    }
	    	   }
	    }
	    //*********************************	    
	    
	    class ProgressTask extends AsyncTask<String, String, Boolean> {
	    	private ProgressDialog dialog;
	    	private MainActivity activity;

	    	/**
	    	 * Collects every spec on a worker thread while a dialog shows the current step; on
	    	 * success it renders the page and starts the touch test.
	    	 */
	    	public ProgressTask(MainActivity activity) {
	    		this.activity = activity;
	    		dialog = new ProgressDialog(activity);
	    	}

	    	// can use UI thread here
	    	protected void onPreExecute() {
	    		this.dialog.setMessage(activity.getString(R.string.progress_start));
	    		this.dialog.show();
	    		// Sends the first step through onProgressUpdate so the dialog text is set the same
	    		// way for every step.
	    		publishProgress(activity.getString(R.string.progress_start));
	    	}

	    	protected void onProgressUpdate(String... strings) {
	    		this.dialog.setMessage(strings[0]);
	    	}

	    	// can use UI thread here
	    	protected void onPostExecute(final Boolean success) {
	    		if (this.dialog.isShowing()) {
	    			this.dialog.dismiss();
	    		}
	    		// GenerateHTML must come before TestsReady so the touch result can update an
	    		// already rendered line.
	    		if (success) {
	    			GenerateHTML();
	    			TestsReady();
	    		} else {
	    			Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
	    		}
	    	}

	    	// automatically done on worker thread (separate from UI thread)
	    	protected Boolean doInBackground(final String... args) {
	    		Boolean b;
	    		try {
	    			// Category titles are added here, in the order the page shows them.
	    			rootmap.put(10,activity.getString(R.string.general_specifications));
	    			rootmap.put(20,activity.getString(R.string.communications));
	    			rootmap.put(30,activity.getString(R.string.onboard_features));
	                Spec MFSpecSaved=LoadSpecFile("MANUFACTURER");
	                // Cached names are preferred so corrections saved in onActivityResult survive
	                // restarts.
	                if(MFSpecSaved == null)  {
	                	Specs.put("MANUFACTURER",new Spec(10,8,activity.getString(R.string.manufacturer),Build.MANUFACTURER));
	                } else { 
	                	Specs.put("MANUFACTURER",MFSpecSaved);
	                }
                    Spec MDSpecSaved=LoadSpecFile("MODEL");
	                if(MDSpecSaved == null)  {
	                     String Model=Build.MODEL;
	                     String Manuf=Build.MANUFACTURER;
	                     // Removes the manufacturer from the model: "Acme X1" with "Acme" becomes
	                     // "X1".
	                     if(Model.startsWith(Manuf)) {
	                        Model=Model.replace(Manuf, "").trim();
	                }
	                	Specs.put("MODEL",new Spec(10,16,activity.getString(R.string.model),Model));
	                } else {
	                	Specs.put("MODEL",MDSpecSaved);	
	                }
	    			// The system spec is rebuilt from Build on every run and is not cached.
	    			Specs.put("SYSTEM",new Spec(10,24,activity.getString(R.string.android),Build.VERSION.RELEASE));
	    			Specs.get("SYSTEM").Values.add(Build.VERSION.INCREMENTAL);
	    			Specs.get("SYSTEM").Values.add("SDK"+Build.VERSION.SDK_INT);
	    			Specs.get("SYSTEM").Details.add("KERNEL: "+FileToString("/proc/version").trim());    		
	    			Specs.get("SYSTEM").Details.add("CODENAME: "+Build.VERSION.CODENAME);
	    			Specs.get("SYSTEM").Details.add("Mainboard: "+Build.BOARD);
	    			Specs.get("SYSTEM").Details.add("BRAND: "+Build.BRAND);
	    			Specs.get("SYSTEM").Details.add("CPU_ABI: "+Build.CPU_ABI);
	    			Specs.get("SYSTEM").Details.add("CPU_ABI2: "+Build.CPU_ABI2);
	    			Specs.get("SYSTEM").Details.add("DEVICE: "+Build.DEVICE);
	    			Specs.get("SYSTEM").Details.add("DISPLAY: "+Build.DISPLAY);
	    			Specs.get("SYSTEM").Details.add("FINGERPRINT: "+Build.FINGERPRINT);
	    			Specs.get("SYSTEM").Details.add("HARDWARE: "+Build.HARDWARE);
	    			Specs.get("SYSTEM").Details.add("ID: "+Build.ID);
	    			Specs.get("SYSTEM").Details.add("TAGS: "+Build.TAGS);    			

	    			// Display
	    			publishProgress(activity.getString(R.string.display_));
	    			// The order of these calls is the insertion order into Specs, and so the
	    			// display order within each category.
	    			getDisplayInfo();

	    			publishProgress(activity.getString(R.string.gpu_));
	    			getGPUInfo();

	    			publishProgress(activity.getString(R.string.ram_));
	    			getRAMInfo();

	    			publishProgress(activity.getString(R.string.rom_));
	    			getROMInfo();
 
	    			publishProgress(activity.getString(R.string.phone_));
	    			getPhoneInfo();

	    			publishProgress(activity.getString(R.string.wifi_));
	    			getWIFIInfo();
	    			
	    			publishProgress(activity.getString(R.string.usb_));
	    			getUSBInfo();
	    			
	    			publishProgress(activity.getString(R.string.bluetooth_));
	    			getBTInfo();
	    			
                    publishProgress(activity.getString(R.string.gps_));
	    			getGPSInfo();
	    			
	    			publishProgress(activity.getString(R.string.camera_));
	    			getCameraInfo();
	    			
	    			publishProgress(activity.getString(R.string.sensors_));
	    			getSensorsList();
	    			
	    			publishProgress(activity.getString(R.string.cpu_));
	    			getCpuInfo();
	    			getVibrator();
	    			getLanguages();
	    			// Extras load last, so server-added specs follow the detected ones in each
	    			// category.
	    			getExtraFiles();

	    			b = true;
	 	 		} catch (Exception e) {
	    			Log.e("tag", "error", e);
		    		b = false;
	    		}
	    		return b;
	    	}
	    }
	    
	    //****************************************
	    
	    class Spec {
          /**
           * Category key into rootmap: 10 general, 20 communications, 30 onboard features.
           */
          int group;
          int s_order; // order within the group
          int vcorrected_by_server=0; //0: not corrected, 1: values corrected by server
          int dcorrected_by_server=0; //0: not corrected, 1: details corrected by server
          String sDescr;
          /**
           * Shown joined with "; " on one line; each entry must be a single line for the cache
           * format.
           */
          List<String> Values=new ArrayList<String>();
          List<String> Details=new ArrayList<String>();
          String Private; // private data, not shown or saved
          /**
           * Set only by LoadSpecFile; new specs and server-created extras start false.
           */
          boolean loadedfromcache=false;
          boolean approved=false;
          
          /**
           * Empty constructor used by LoadSpecFile, which sets the fields one by one.
           */
          public Spec() {
          
          }
          
          public Spec(int g, int so, String descr) {
         	 group=g;
         	 s_order=so;
         	 sDescr=descr;
          }

          public Spec(int g, int so, String descr, String Value) {
          	 group=g;
          	 s_order=so;
          	 sDescr=descr;
          	 Values.add(Value);
           }
          
          /**
           * Writes the format LoadSpecFile reads, overwriting any earlier file; errors are logged
           * and the spec stays in memory only.
           */
          public void SpecTofile(String Key) {
        	File cacheDir=getApplicationContext().getCacheDir();
        	BufferedWriter fw;

        	     try {
        	    	    File SPecFile=new File(cacheDir, Key+".data");
        	    	    // Keys can come from server lines, so a key whose file would land outside
        	    	    // the cache directory, such as one holding "../", is rejected before
        	    	    // writing.
        	    	    File parent=SPecFile.getCanonicalFile().getParentFile();
        	    	    if(parent==null || !parent.equals(cacheDir.getCanonicalFile()))
        	    	    	throw new IOException("Invalid spec key: "+Key);
        	    	    fw = new BufferedWriter(new FileWriter(SPecFile,false));
        	    	    fw.write(Integer.toString(group)+"\n");
        	    	    fw.write(Integer.toString(s_order)+"\n");
        	    	    fw.write(Integer.toString(vcorrected_by_server)+"\n");
        	    	    fw.write(Integer.toString(dcorrected_by_server)+"\n");
        	    	    fw.write(sDescr+"\n");
        	    	    fw.write(Integer.toString(Values.size())+"\n");
        	    	    fw.write(Integer.toString(Details.size())+"\n");
        	    	    for(String str:Values) fw.write(str+"\n");
        	    	    for(String str:Details) fw.write(str+"\n");
        	    	    fw.close();
        	    	} catch (Exception e) {
        	    		Log.e("tag", "error", e);
        	    	}
          }
	  }
	    
	    /**
	     * Posts specification data or an unpublish request to the server; the reply text is kept
	     * in content for onPostExecute.
	     */
	    public class PostTask extends AsyncTask<String, Void, String> {

	    	/**
	    	 * 5 s to connect and 15 s for socket reads and for getting a connection.
	    	 */
	    	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	    	private static final int WAIT_TIMEOUT = 15 * 1000;
	        private final HttpClient httpclient = new DefaultHttpClient();
	        final HttpParams params = httpclient.getParams();
	        public String content=null;
	        private boolean error = false;
	        HttpResponse response;
	        String URL="";
	        String cmd;
	        
	    	/**
	    	 * The context argument is not kept; the task uses the outer activity.
	    	 */
	    	public PostTask(Context context, String CMD) {
	    		cmd=CMD;
	    	}
	    	
	    	@Override
	    	protected void onPreExecute() {
	    	}
	    	 
	        @Override
	        protected String doInBackground(final String... args) {

	            try {
		    		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		    		HttpConnectionParams.setSoTimeout(params, WAIT_TIMEOUT);
		    		ConnManagerParams.setTimeout(params, WAIT_TIMEOUT);
	               
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            
	            String ItemLine;
	            String Sign="";
	            String Sys="Sys:";
	            
	            if(cmd.equals("decode")) {
	            // Each spec with values becomes a field named key+"V"; details become key+"D",
	            // joined with <br> and sent as Base64 of the UTF-8 bytes.
	            for (Map.Entry<String, Spec>spc : Specs.entrySet()) {
	    			Spec spec=spc.getValue();
	    			String clsID=spc.getKey();
	    			ItemLine="";
	    			String SubLines="";
	    			if(spec.Values.size()>0) {
	    	  	       for(String vstr : spec.Values) {
	    		          ItemLine+=vstr+"; ";
	    	           }
	    		         ItemLine=ItemLine.substring(0,ItemLine.length()-2);
	    	  		    nameValuePairs.add(new BasicNameValuePair(clsID+"V", ItemLine));
	    	  		    if(spec.Details.size()>0) {
		    			    for(String dstr : spec.Details)  {
		    			    SubLines+=dstr+"<br>";
		    			    }
		    			    nameValuePairs.add(new BasicNameValuePair(clsID+"D",Base64.encodeToString(SubLines.getBytes("UTF-8"), Base64.NO_WRAP)));
	    		    }
	    	  	    } 
	            }

	            // signature of the submitted data
	            for(String vstr : Specs.get("SYSTEM").Values) {
    		          Sign+=vstr+"; ";
    	        }
	            Sign=Sign.substring(0,Sign.length()-2);
	            // The numbers are appended as text: SYSTEM values "4.1.2; 123; SDK16", a 4-letter
	            // manufacturer (12), a 2-letter model (14) and an empty comment (0) give "4.1.2;
	            // 123; SDK16 12140".
	            Sign+=" "+ Specs.get("MANUFACTURER").Values.get(0).length()*3;
	            Sign+=Specs.get("MODEL").Values.get(0).length()*7;
	            Sign+=SComment.length();
	            // The signing key is the last 8 characters of deviceId.
	            String key=deviceId.substring(deviceId.length()-8);
	            Sign=Encrypt(Sign,key);
                // The raw Build names are sent along with the possibly corrected specs, using the
                // same prefix stripping as ProgressTask.
                String RModel=Build.MODEL;
                String RManuf=Build.MANUFACTURER;
	            if(RModel.startsWith(RManuf)) {
	            	RModel=RModel.replace(RManuf, "").trim();
	            }

	            nameValuePairs.add(new BasicNameValuePair("rawModel",RModel));
	            nameValuePairs.add(new BasicNameValuePair("rawManufacturer",RManuf));
			    nameValuePairs.add(new BasicNameValuePair("modulesD",Base64.encodeToString(FileToHTML("/proc/modules",true).getBytes("UTF-8"), Base64.NO_WRAP)));
                nameValuePairs.add(new BasicNameValuePair("build", buildprop));
	            nameValuePairs.add(new BasicNameValuePair("id", deviceId));
	            nameValuePairs.add(new BasicNameValuePair("Decoded", Integer.toString(Decoded)));
	            nameValuePairs.add(new BasicNameValuePair("Publish", Integer.toString(Publish?1:0)));
	            nameValuePairs.add(new BasicNameValuePair("UserApproved", Integer.toString(UserApproved?1:0)));
	            nameValuePairs.add(new BasicNameValuePair("NameChanged", Integer.toString(NameChanged)));
	            nameValuePairs.add(new BasicNameValuePair("Comment", SComment));
	            nameValuePairs.add(new BasicNameValuePair("Sign", Sign));
	            nameValuePairs.add(new BasicNameValuePair("Lang",Locale.getDefault().toString()));
		        
	            nameValuePairs.add(new BasicNameValuePair("AltROM",AlternativeROM));
	            
	            // Reports which kernel sources exist, so replies can be read against what this
	            // device exposes.
	            if(FileExists("/system/bin/dmesg")) Sys+=" dmesg";
	            if(FileExists("/proc/modules")) Sys+=" modules";
	            if(FileExists("/proc/cpuinfo")) Sys+=" cpuinfo";
	            if(FileExists("/proc/partitions")) Sys+=" partitions";
	            if(FileExists("/proc/iomem")) Sys+=" iomem";
	            if(FileExists("/proc/mounts")) Sys+=" mounts";
	            
	            nameValuePairs.add(new BasicNameValuePair("Sys",Sys)); 
	            URL=Server+"/sdecode103.php";	                
	            }
	            

	            if(cmd.equals("unpublish")) {
	                // Only the encrypted device id identifies the device in this request.
	                String encrypted = Encrypt(deviceId,"UNPUBLISH_KEY_PLACEHOLDER");
	                nameValuePairs.add(new BasicNameValuePair("eid", encrypted));
	                nameValuePairs.add(new BasicNameValuePair("Publish", "0"));
		            URL=Server+"/unpublish.php";	
	            }
	            
	            // Both requests carry the app version.
	            nameValuePairs.add(new BasicNameValuePair("Version",Version)); 
	            HttpPost httppost = new HttpPost(URL); 
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
                 
	            // execute POST request to the given URL
	            response = httpclient.execute(httppost);
	            
		          StatusLine statusLine = response.getStatusLine(); 
		          // A non-200 status is turned into an IOException so that every failure goes
		          // through the same catch path.
		          if (statusLine.getStatusCode() != HttpStatus.SC_OK) { 
		            Log.w("HTTP1:", statusLine.getReasonPhrase()); 
		            response.getEntity().getContent().close(); 
		            throw new IOException(statusLine.getReasonPhrase());
		          }
		          
		          ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		          response.getEntity().writeTo(out);
		          this.content=out.toString(); 
		          out.close();
	        } catch (ClientProtocolException e) {
                // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so
                // failures are shown by onCancelled's toast with the message in content.
                this.content=e.getMessage();
                error=true;
                cancel(true);
            } catch (IOException e) {
            	this.content=e.getMessage();
                error=true;
                cancel(true);
            } catch (Exception e) {
                this.content=e.getMessage();
                error=true;
                cancel(true);
            }

	            // The return value is only the response object's text; the body is read from
	            // content.
	            return response == null ? null : response.toString();
	        }
	        
              protected void onCancelled() {
          	    Toast.makeText(getApplicationContext(), content,Toast.LENGTH_LONG).show();
              }
	 
	        // onPostExecute displays the results of the AsyncTask.
	        @Override
	        protected void onPostExecute(String result) {
	        	// On success a decode reply is applied to Specs first; then the decode count and
	        	// link are saved.
	        	if(error) Toast.makeText(getApplicationContext(),"Error: "+content,Toast.LENGTH_LONG).show();
	        	else {
	                if(cmd.equals("decode")) {
	                // DECODING
  					DecodeServerResponse(content);	
	        		Toast.makeText(getApplicationContext(),"OK: "+content,Toast.LENGTH_LONG).show();
	        		Decoded++;
	        		SharedPreferences preferences=getPreferences(MODE_PRIVATE);
	        		SharedPreferences.Editor editor=preferences.edit();
	        		editor.putInt("Decoded", Decoded);
	        		// Link changes only when publishing is on; otherwise the previous link is kept
	        		// and saved again.
	        		if(Publish)
	        			Link="http://www.hwcatalog.example/showspec.php?id="+ deviceId;
	        		editor.putString("Link", Link);
	        		editor.putString("SComment", SComment);
	        		editor.commit();
	                }
	                
	                if(cmd.equals("unpublish")) {
	                    // UNPUBLISHING
	            	    Publish=false;
	            		// Unpublishing resets Link to the server's home address and saves Publish
	            		// as false.
	            		SharedPreferences preferences=getPreferences(MODE_PRIVATE);
	            		SharedPreferences.Editor editor=preferences.edit();
	            		Link="http://www.hwcatalog.example";
	            		editor.putString("Link", Link);
	            		editor.putBoolean("Publish", Publish);
	            		editor.commit();
	            		Toast.makeText(getApplicationContext(),"OK: "+content,Toast.LENGTH_LONG).show();
	                }
	        	   }
	        	
	        	
	        }
	        
	        
	    }
	    
}
