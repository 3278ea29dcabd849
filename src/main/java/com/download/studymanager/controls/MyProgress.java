/*
 * Progress bar that draws a percentage badge over itself. setProgress turns the raw progress into
 * a whole percent and its text. onDraw then places the downloadvalue bitmap and that text along
 * the bar at that percent.
 */
package com.download.studymanager.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.download.studymanager.R;

public class MyProgress extends ProgressBar {
	Bitmap valueBg;
	int value;
	Paint mPaint;
	String text;

	public MyProgress(Context context) {
		super(context);
		initText();
	}

	public MyProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	@Override
	public synchronized void setProgress(int progress) {
		setText(progress);
		super.setProgress(progress);

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = canvas.getWidth()-70;
		Rect rect = new Rect();
		this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
		// With a 370-pixel canvas the track is 300 wide. At 50% header is 150, the badge is drawn
		// at x 173, and the text is centred on the badge's width.
		int header = value*width/100;
		int x = header+(valueBg.getWidth()-rect.width())/2;
		canvas.drawBitmap(valueBg, header+23, 18, mPaint);
		canvas.drawText(this.text, x+23, 41, this.mPaint);
	}

	// 初始化，画笔
	private void initText() {
		this.value = 0;
		this.mPaint = new Paint();
		this.mPaint.setColor(0XFFFFFFFF);
		this.mPaint.setTextSize(15);
		// Flag 1 is Paint.ANTI_ALIAS_FLAG, and 0XFFFFFFFF above is opaque white.
		this.mPaint.setFlags(1);
		valueBg = BitmapFactory.decodeResource(getResources(), R.drawable.downloadvalue);
	}

	private void setText(int progress) {
		// Integer division truncates: progress 37 of max 200 gives 18, shown as 18%.
		int i = (progress * 100) / this.getMax();
		this.text = String.valueOf(i) + "%";
		this.value = i;
	}

}
