/*
 * Keeps each finger stroke as a path with its own copy of the current paint, in two lists that
 * stay index-aligned, and draws them all on each redraw. setColor and setStroke change only the
 * template paint, so they affect the next stroke only. getDrawBitmap replays the same drawing onto
 * a bitmap of the photo's size.
 */
package com.syvonix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger drawing over the photo while enabled; each stroke keeps the colour and width it was drawn
 * with.
 */
public class DrawView extends View {
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Paint> paints = new ArrayList<Paint>();
	/**
	 * Template paint: it is copied into paints on each touch down and never drawn with itself.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mGenWidth;
	private int mGenHeight;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(0xFF00FF00);
		mPaint.setStrokeWidth(6);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	public void setStroke(int width) {
		mPaint.setStrokeWidth(width);
	}

	public void undo() {
		if (paths.size() > 0) {
			paths.remove(paths.size() - 1);
			paints.remove(paints.size() - 1);
			invalidate();
		}
	}

	/**
	 * The photo's size in pixels, the size getDrawBitmap draws at.
	 */
	public void setWHGenDraw(int w, int h) {
		mGenWidth = w;
		mGenHeight = h;
	}

	public Bitmap getDrawBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(mGenWidth, mGenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scales view coordinates to photo pixels: a 540x720 view over a 1080x1440 photo gives 2
		// on both axes. setWHGenDraw and a laid-out view are needed first.
		canvas.scale((float) mGenWidth / getWidth(), (float) mGenHeight / getHeight());
		onDraw(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < paths.size(); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Path path = new Path();
			path.moveTo(event.getX(), event.getY());
			paths.add(path);
			paints.add(new Paint(mPaint));
			break;
		case MotionEvent.ACTION_MOVE:
			// Extends the stroke that the last down event started.
			paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
			break;
		}
		invalidate();
		// Returning true keeps the rest of the gesture's move events coming to this view.
		return true;
	}
}
