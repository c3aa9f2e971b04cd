/*
 * Shows the app name and version as a single centred text view, with the action bar's up arrow
 * enabled.
 */
package com.meldedex.noagendroid.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.util.Constants;

/**
 * The app's name and version.
 */
public class AboutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView about = new TextView(this);
		about.setGravity(Gravity.CENTER);
		// The newline puts the version on its own line under the name.
		about.setText(getString(R.string.app_name) + "\n" + Constants.VERSION);
		setContentView(about);
	}
}
