/*
 * A VideoView measured at exactly the size changeVideoSize last set, ignoring the layout's measure
 * specs.
 */
package com.cysabex.fvplayer;

import android.content.Context;
import android.widget.VideoView;

public class ResizableVideoView extends VideoView{

	/**
	 * Zero until the first changeVideoSize call.
	 */
	int mw, mh;

	public ResizableVideoView(Context context) {
		super(context);
	}

	public void changeVideoSize(int width, int height) {
		mw=width;
		mh=height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mw, mh);
	}
}
