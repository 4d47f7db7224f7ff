/*
 * Asks the system picker for a video from the internal media store, keeps the chosen URI in its
 * own static field and starts OnTopService with the extra data set to 5.
 */
package com.cysabex.fvplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class Galleryinternal extends Activity{

	public static Uri selectedVideoLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.INTERNAL_CONTENT_URI), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick starts nothing, but the activity still finishes.
		if(resultCode==RESULT_OK){
			selectedVideoLocation=data.getData();
			startService(new Intent(this, OnTopService.class).putExtra("data", 5));
		}
		finish();
	}
}
