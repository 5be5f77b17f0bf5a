/*
 * Keeps the lock's on/off label as a string preference and the delay as an int preference. Both
 * are written with commit() whenever they change. The button flips the label and starts or stops
 * MyService to match, and the seek bar copies its progress into the preference and the label.
 */
package com.talnetro.xwake;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/*
 * The launcher screen: starts MyService and sets the two preferences it reads, "key" (the lock on or off)
 * and "slide" (the seconds added to the lock's delay).
 */

public class MainActivity extends Activity {

	SharedPreferences app_preference;
	Button bstate;
	TextView slide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app_preference = PreferenceManager.getDefaultSharedPreferences(this);
		// This runs on every creation, even when the saved state is "Turned OFF".
		startService(new Intent(this, MyService.class));

		bstate = findViewById(R.id.bstate);
		bstate.setText(app_preference.getString("key", "Turned ON"));
		bstate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing key counts as "Turned ON", so the first click on a fresh install
				// stores "Turned OFF".
				boolean on = !app_preference.getString("key", "Turned ON").equals("Turned ON");
				String state = on ? "Turned ON" : "Turned OFF";
				// commit() writes synchronously, so the new state is stored before startService or
				// stopService below is called.
				app_preference.edit().putString("key", state).commit();
				bstate.setText(state);
				// A new MyService registers its listener; a stopped one lets go of it.
				Intent service = new Intent(MainActivity.this, MyService.class);
				if (on) {
					startService(service);
				} else {
					stopService(service);
				}
			}
		});

		slide = findViewById(R.id.slide);
		SeekBar seekBar = findViewById(R.id.seekBar);
		int seconds = app_preference.getInt("slide", 0);
		slide.setText(String.valueOf(seconds));
		// The progress is restored before the listener is attached, so restoring it does not write
		// the preference back.
		seekBar.setProgress(seconds);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				app_preference.edit().putInt("slide", progress).commit();
				slide.setText(String.valueOf(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
