/*
 * Reads an OpenGL ES version from the launching intent and shows a MyGLSurfaceView built for it.
 * That view's renderer then returns the vendor, renderer, version and extension strings to the
 * caller and finishes this activity. If showing the view throws, the activity instead returns
 * empty vendor and renderer strings with "n/a" as the version.
 */
package com.braratra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

public class GLESActivity extends Activity {

	private MyGLSurfaceView mGLView;
	int GLVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gles);
		// Show the Up button in the action bar.
		setupActionBar();
		
		Intent intent = getIntent();
		String message = intent.getStringExtra("com.braratra.GLMESSAGE");
	 	// A missing or non-numeric extra makes parseInt throw NumberFormatException here, outside
	 	// the try, so no result is set.
	 	GLVersion=Integer.parseInt(message);
		mGLView = new MyGLSurfaceView(this, this, GLVersion);
		try {
			setContentView(mGLView);
		}
		catch (Exception e0){
			Intent returnIntent = new Intent();
			returnIntent.putExtra("GL_VENDOR","");
			returnIntent.putExtra("GL_RENDERER","");
			returnIntent.putExtra("GL_VERSION","n/a");			
			setResult(RESULT_OK,returnIntent);		
			GLESActivity.this.finish();		
		}
		
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gle, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
