package com.weldarix.android.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.weldarix.android.activity.navigate.MapFragment;

/**
 * The SDK example's map screen: an activity holding a MapFragment. Its arguments are the bundle in
 * the {@link #EXTRA_MAP} extra, made with MapFragment's builders (and Mode.setMode); an app link in
 * the intent's data is read by the fragment itself.
 */
public class ExampleMapActivity extends AppCompatActivity {

	public static final String EXTRA_MAP = "map";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle arguments = getIntent().getBundleExtra(EXTRA_MAP);
			MapFragment map = new MapFragment();
			map.setArguments(arguments != null ? arguments : new Bundle());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, map, EXTRA_MAP).commitNow();
		}
	}

	public MapFragment getMap() {
		return (MapFragment) getSupportFragmentManager().findFragmentByTag(EXTRA_MAP);
	}
}
