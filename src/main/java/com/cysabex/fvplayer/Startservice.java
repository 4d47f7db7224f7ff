/*
 * Handles a video opened from another app: keeps the intent's data URI in a static field and, only
 * when it is present, starts OnTopService with data 2, then finishes.
 */
package com.cysabex.fvplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Startservice extends Activity{

	public static Uri selectedVideoLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedVideoLocation=getIntent().getData();
		if(selectedVideoLocation!=null)
			startService(new Intent(this, OnTopService.class).putExtra("data", 2));
		finish();
	}
}
