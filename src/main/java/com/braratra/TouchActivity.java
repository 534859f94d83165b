/*
 * Tracks multitouch: each touch event that reaches the activity shows its current pointer count
 * and the highest count seen so far. Pressing the button returns that maximum to the caller as
 * "MAX_TOUCHPOINTS" and finishes.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TouchActivity extends Activity implements View.OnClickListener {
	/**
	 * Starts at 1, so the result is at least 1 even if no touch was seen.
	 */
	int MaxPoints=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch);
		// Show the Up button in the action bar.
		setupActionBar();
		Button btnSimple = (Button) findViewById(R.id.TSbutton1);
		btnSimple.setOnClickListener(this);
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

	@Override
	public void onClick(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MAX_TOUCHPOINTS",MaxPoints);
		setResult(RESULT_OK,returnIntent);     
		TouchActivity.this.finish();
	}
	  /**
	   * Activity.onTouchEvent only receives events that no view consumed, so touches on the button
	   * are not counted.
	   */
	  public boolean onTouchEvent(MotionEvent event) {
	    	TextView View1= (TextView) findViewById(R.id.TStextView1);       
	    	TextView View3= (TextView) findViewById(R.id.TStextView3);
	    	
	    	
	    	int PointerCount=event.getPointerCount();
	    	// For example, touches with two, then three, then one finger leave MaxPoints at 3
	    	// while the current count shows 1.
	    	if (MaxPoints<PointerCount) MaxPoints=PointerCount; 
	    	
	    	View1.setText(Integer.toString(PointerCount));
	    	View3.setText(Integer.toString(MaxPoints));
	    	
	    	
	    	// Returning false marks the event as unhandled; the counters are updated either way.
	    	return false;
	    }

}
