// Stand-in for ImageViewTouch of the it.sephiroth image-zoom library (its published builds lack the
// zoom listener): the picture fits the view, pinches zoom it (1x to 4x), drags pan it.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

	public interface OnImageViewTouchZoomListener {
		void onZoomUp(float scale);
	}

	private final Matrix userMatrix = new Matrix();
	private float scale = 1f;
	private OnImageViewTouchZoomListener zoomListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector dragDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
				scale *= f;
				userMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (zoomListener != null) {
					zoomListener.onZoomUp(scale);
				}
			}
		});
		// Only drags are handled besides pinches; the library's ImageViewTouch also zooms on
		// double tap, which this stub does not.
		dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				userMatrix.postTranslate(-distanceX, -distanceY);
				updateMatrix();
				return true;
			}
		});
	}

	public void setZoomListener(OnImageViewTouchZoomListener listener) {
		zoomListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		userMatrix.reset();
		scale = 1f;
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			dragDetector.onTouchEvent(event);
		}
		return true;
	}

	// Fits the picture centred in the view, applies the user's zoom and pan, and keeps the
	// picture over the view (centred along a side where it is smaller than the view).
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		int w = getWidth(), h = getHeight();
		RectF pic = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Matrix m = new Matrix();
		m.setRectToRect(pic, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		m.postConcat(userMatrix);
		m.mapRect(pic);
		float dx = pic.width() <= w ? w / 2f - pic.centerX() : pic.left > 0 ? -pic.left : pic.right < w ? w - pic.right : 0;
		float dy = pic.height() <= h ? h / 2f - pic.centerY() : pic.top > 0 ? -pic.top : pic.bottom < h ? h - pic.bottom : 0;
		userMatrix.postTranslate(dx, dy);
		m.postTranslate(dx, dy);
		setImageMatrix(m);
	}
}
