/*
 * Shows a swipeable set of coupon or snap tutorial images, opened at the image whose drawable id
 * arrives in the launching intent. onCreate looks for that id in both arrays and, on a match,
 * gives the pager an adapter over the matching array and jumps to the matched index. The adapter
 * turns each position into a new ImageView showing that array entry.
 */
package com.syvonix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.syvonix.utils.Enum.BUNDLE_KEY;

public class TutorialSubActivity extends Activity {
	
	private int[] drawableCoupon = { R.drawable.coupon1, R.drawable.coupon2, R.drawable.coupon3 };
	private int[] drawableSnap = { R.drawable.snap1, R.drawable.snap2, R.drawable.snap3, R.drawable.snap4, R.drawable.snap5, R.drawable.snap6 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tutorial_sub);
		
		// -1 is the fallback when the key is absent; if the id is in neither array, no adapter is
		// ever set and the pager stays empty.
		int id = this.getIntent().getExtras().getInt(BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), -1);
		
		for(int i = 0; i < drawableCoupon.length; i++) {
			// A match selects the whole array and its index as the start page: for example, an id
			// equal to coupon2 shows the coupon pages opened at page 1.
			if(id == drawableCoupon[i]) {
				((ViewPager)findViewById(R.id.tutorial_pager)).setAdapter(new TutorialAdapter(drawableCoupon));
				((ViewPager)findViewById(R.id.tutorial_pager)).setCurrentItem(i);
				break;
			}
		}
		
		// This loop runs even after a coupon match, so an id found in both arrays would end up
		// with the snap adapter.
		for(int i = 0; i < drawableSnap.length; i++) {
			if(id == drawableSnap[i]) {
				((ViewPager)findViewById(R.id.tutorial_pager)).setAdapter(new TutorialAdapter(drawableSnap));
				((ViewPager)findViewById(R.id.tutorial_pager)).setCurrentItem(i);
				break;
			}
		}
	}

	class TutorialAdapter extends PagerAdapter {
		private int[] drawableTutorial;
		
		public TutorialAdapter(int[] drawableTutorial) {
			this.drawableTutorial = drawableTutorial;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			ImageView tutorialView = new ImageView(TutorialSubActivity.this);
			// Position runs from 0 to length - 1 because getCount returns the array length.
			tutorialView.setImageResource(drawableTutorial[position]);
			((ViewPager) container).addView(tutorialView, 0);
			return tutorialView;
		}
		
		@Override
		public int getCount() {
			return drawableTutorial.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
}
