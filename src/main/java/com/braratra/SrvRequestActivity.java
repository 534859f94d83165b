/*
 * An edit form prefilled from the "MName", "MModel" and "SComment" extras plus a "Publish" flag,
 * which returns the edited values to the caller. Decode returns "RZ"="Decode" with the name,
 * model, comment and publish flag, while Cancel returns "RZ"="Cancel" and only the publish flag.
 * Both use RESULT_OK, so the caller must tell them apart by "RZ".
 */
package com.braratra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class SrvRequestActivity extends Activity {
	CheckBox CB;
	EditText ETName;
	EditText ETModl;
	EditText ETComment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srv_request);
		
		Intent intent = getIntent();
		String MName = intent.getStringExtra("MName");
		String MModel = intent.getStringExtra("MModel");
		String SComment = intent.getStringExtra("SComment");
		// Publish defaults to true when the caller sends no flag.
		boolean Publish=intent.getBooleanExtra("Publish",true);
		ETName = (EditText) findViewById(R.id.SReditText1);
		ETModl = (EditText) findViewById(R.id.SReditText2);
		ETComment = (EditText) findViewById(R.id.SRCommenteditText3);
		// Focusing the name or model field selects its whole text so that typing replaces it; the
		// comment field keeps ordinary cursor placement.
		ETName.setSelectAllOnFocus(true);
		ETModl.setSelectAllOnFocus(true);
		
		CB = (CheckBox) findViewById(R.id.LNKcheckBox1);
		CB.setChecked(Publish);
		ETName.setText(MName);
		ETModl.setText(MModel);
		ETComment.setText(SComment);
		
		Button DecodeBtn = (Button) findViewById(R.id.SRbutton2);
		DecodeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RZ", "Decode");
				returnIntent.putExtra("MName", ETName.getText().toString());
				returnIntent.putExtra("MModel", ETModl.getText().toString());
				// The comment goes back under "Comment", not under the "SComment" key it arrived
				// with.
				returnIntent.putExtra("Comment",ETComment.getText().toString());
				returnIntent.putExtra("Publish",CB.isChecked());
				// Set result and finish self
				setResult(RESULT_OK, returnIntent);		
				SrvRequestActivity.this.finish();
			}
		});
		
		Button CancelButton = (Button) findViewById(R.id.SRbutton1);
		 CancelButton.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View arg0) {
		 		Intent returnIntent = new Intent();
		 		returnIntent.putExtra("RZ", "Cancel");
		 		// Cancel still reports the checkbox, so a changed publish choice survives a
		 		// cancel.
		 		returnIntent.putExtra("Publish", CB.isChecked()); 
		 		// Set result and finish self
		 		setResult(RESULT_OK, returnIntent);		
		 		SrvRequestActivity.this.finish();			
		 	}
		 });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
