/*
 * Shows a four-page swipeable tutorial in which each page has a caption and a looping bundled
 * video, with a row of dot indicators below. onCreate adds one indicator ImageView per page to the
 * panel, then attaches the pager adapter and a page-change listener that keeps exactly one dot
 * selected. The adapter inflates a fresh page view for each position and starts its video at once.
 * TUTORIALS sets both the dot count and the adapter's page count, so dot index and page position
 * stay in step.
 */
package com.syvonix;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class TutorialActivity extends Activity {

	/**
	 * Page count shared by the indicator loop and getCount; raising it also needs a matching case
	 * in instantiateItem, or the extra pages show no caption or video.
	 */
	private static final int TUTORIALS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tutorial);
		
		final LinearLayout pageControlPanel = (LinearLayout) findViewById(R.id.page_contorl_panel);
		for (int i = 0; i<TUTORIALS; i++) {
			ImageView icPageControl = new ImageView(this);
			icPageControl.setImageResource(R.drawable.page_control);
			// Only the first dot starts selected, matching the pager's initial page 0.
			if (i==0) icPageControl.setSelected(true);
			// Right padding is what spaces the dots apart in the horizontal panel.
			icPageControl.setPadding(0, 0, (int) this.getResources().getDimension(R.dimen.pagecontrol_magin), 0);
			pageControlPanel.addView(icPageControl);
		}
		
		ViewPager vPager = (ViewPager) findViewById(R.id.tutorial_pager);
		vPager.setAdapter(new TutorialAdapter());
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Clears every dot, then selects the dot whose index equals the new page; this
				// works because the loop above adds exactly one dot per page, in page order.
				for (int i = 0; i<pageControlPanel.getChildCount(); i++) pageControlPanel.getChildAt(i).setSelected(false);
				pageControlPanel.getChildAt(position).setSelected(true);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
	}
	
	class TutorialAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(View container, int position) {
			View tutorialView = getLayoutInflater().inflate(R.layout.item_pager_tutorial, null);
			// An empty string means no video; a position outside 0 to 3 hits the default case and
			// leaves it empty, so the video setup below is skipped.
			String strUri = "";
			switch (position) {
			case 0:
				((TextView)tutorialView.findViewById(R.id.item_txt_tutorial)).setText(R.string.tutorial_text1);
				strUri = "android.resource://" + getPackageName() + "/" + R.raw.tutorial_video1;
				break;
			case 1:
				((TextView)tutorialView.findViewById(R.id.item_txt_tutorial)).setText(R.string.tutorial_text2);
				strUri = "android.resource://" + getPackageName() + "/" + R.raw.tutorial_video2;
				break;
			case 2:
				((TextView)tutorialView.findViewById(R.id.item_txt_tutorial)).setText(R.string.tutorial_text3);
				strUri = "android.resource://" + getPackageName() + "/" + R.raw.tutorial_video3;
				break;
			case 3:
				((TextView)tutorialView.findViewById(R.id.item_txt_tutorial)).setText(R.string.tutorial_text4);
				strUri = "android.resource://" + getPackageName() + "/" + R.raw.tutorial_video4;
				break;
			default:
				break;
			}
			
			if (!strUri.equals("")) {
				final VideoView videoView = (VideoView) tutorialView.findViewById(R.id.item_video_tutorial);
				Uri uri = Uri.parse(strUri);
				videoView.setVideoURI(uri);
				// loop the tutorial video
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Restarting on completion replays the clip from the start, so it loops
						// for as long as the page exists.
						videoView.start();
					}
				});
				// Puts the video's surface above the window so the clip is not hidden by the views
				// drawn around it.
				videoView.setZOrderOnTop(true);
				videoView.start();
			}
			
			
			((ViewPager) container).addView(tutorialView, 0);
			
			return tutorialView;
		}
		
		@Override
		public int getCount() {
			return TUTORIALS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added, since the object passed in is that
			// view.
			container.removeView((View) object);
		}
	}
	
}
