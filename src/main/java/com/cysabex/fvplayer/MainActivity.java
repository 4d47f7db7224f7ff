/*
 * Shows the main layout and wires its two buttons to the picker activities: the gallery button
 * opens Galleryimport for external videos and the internal button opens Galleryinternal for
 * internal ones, each of which hands a confirmed pick to OnTopService.
 */
package com.cysabex.fvplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Galleryimport.class));
			}
		});
		findViewById(R.id.internal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Galleryinternal.class));
			}
		});
	}
}
