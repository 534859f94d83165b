/*
 * Displays one of two caller-supplied texts, "FullText" when the checkbox is ticked and "Text"
 * otherwise, and lets the user copy it or hand it back for email. The checkbox is read again at
 * each button press, so the text on screen is the one used. Both buttons finish with RESULT_OK and
 * an "RZ" extra of "Copy" or "Email"; Email also returns the chosen text as "CText" along with
 * "DeviceName".
 */
package com.braratra;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class PTextActivity extends Activity {

	String FullText;
	String Text;
	String Device;
	TextView PTTV;
	CheckBox TextChkBx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ptext);
		TextChkBx = (CheckBox) findViewById(R.id.PTcheckBox1);
		Intent intent = getIntent();
		FullText = intent.getStringExtra("FullText");
		Text = intent.getStringExtra("Text");
		Device = intent.getStringExtra("DeviceName");
		PTTV=(TextView) findViewById(R.id.PTtextView1);
		// ScrollingMovementMethod lets the TextView scroll long text within its own bounds.
		PTTV.setMovementMethod(new ScrollingMovementMethod());
		// The first choice follows the checkbox state from the layout; the listener below keeps
		// the view in step with later toggles.
		if (TextChkBx.isChecked()){
			PTTV.setText(FullText);
		} else {
			PTTV.setText(Text);
		}

		TextChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) PTTV.setText(FullText); else PTTV.setText(Text);
			}
		});

		Button CopyBtn = (Button) findViewById(R.id.PTbuttonClip);
		CopyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String CText;
				if (TextChkBx.isChecked()) CText=FullText; else CText=Text;
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RZ", "Copy");
 				// Releases before Honeycomb lack ClipData and use the text
 				// ClipboardManager.
 				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Unlike LinkActivity's older-clipboard branch, neither branch here adds the
					// device name.
					ClipData clip = ClipData.newPlainText("Spec", CText);  
					clipboard.setPrimaryClip(clip);
				}
				else
				{
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(CText);
				}	
				// Set result, finish activity
				setResult(RESULT_OK, returnIntent);		
				PTextActivity.this.finish();
			}
		});
		
		Button PEmailBtn = (Button) findViewById(R.id.PTbuttonEmail);
		PEmailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String CText;
				if (TextChkBx.isChecked()) CText=FullText; else CText=Text;
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RZ", "Email");
				// The caller receives the text itself, not which of the two variants was chosen.
				returnIntent.putExtra("CText",CText);
				returnIntent.putExtra("DeviceName", Device);
				// Set result and finish activity
				setResult(RESULT_OK, returnIntent);		
				PTextActivity.this.finish();		}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
