/*
 * Shows the link from the "Link" extra and reports the user's choice to the caller in the "RZ"
 * result extra as "Copy", "Email" or "Unpublish". Copy also places the link on the clipboard here,
 * while Email returns the link and "DeviceName" so the caller can compose the message. Every
 * button sets RESULT_OK and finishes, so the caller can tell the actions apart only by "RZ".
 */
package com.braratra;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LinkActivity extends Activity {

	EditText ETLink;
	String LLink;
	String Device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link);

		Intent intent = getIntent();
		LLink = intent.getStringExtra("Link");
		Device = intent.getStringExtra("DeviceName");
		ETLink = (EditText) findViewById(R.id.LNeditText1);
		ETLink.setText(LLink);

		Button CopyBtn = (Button) findViewById(R.id.LNKbuttonCopy);
		CopyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RZ", "Copy");
				// Below Honeycomb only the older text ClipboardManager exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", LLink);  
					clipboard.setPrimaryClip(clip);
				}
				else
				{
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// On this older clipboard the device name is prefixed, so Device "X" and link
					// "L" copy as "X: L", whereas the Honeycomb branch copies "L" alone.
					clipboard.setText(Device+": "+LLink);
				}
				// Set result, finish activity
				setResult(RESULT_OK, returnIntent);
				LinkActivity.this.finish();
			}
		});

		Button EmailBtn = (Button) findViewById(R.id.LNKbuttonEmail);
		EmailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RZ", "Email");
				returnIntent.putExtra("Link", LLink);
				returnIntent.putExtra("DeviceName", Device);
				// Set result, finish activity
				setResult(RESULT_OK, returnIntent);		
				LinkActivity.this.finish();		}
		});

		Button UnpublishBtn = (Button) findViewById(R.id.LNKbuttonUnpublish);
		UnpublishBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				// Unpublish returns only the action code, with no link or device name.
				returnIntent.putExtra("RZ", "Unpublish");
				// Set result, finish activity
				setResult(RESULT_OK, returnIntent);		
				LinkActivity.this.finish();		}
		});

	}

	/**
	 * No menu resource is inflated, so the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
