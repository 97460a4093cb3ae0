/*
 * Fills the news layout from the launching intent's extras, putting the title and the text into
 * their text views.
 */
package com.syvonix;

import android.os.Bundle;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.syvonix.utils.Enum.BUNDLE_KEY;

/**
 * One news item: the title, text and cover NewsActivity hands over.
 */
public class NewsDetailActivity extends CoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.news_detail_txt_title)).setText(bundle.getString(BUNDLE_KEY.KEY_NEWS_TITLE.getValue()));
		((TextView) findViewById(R.id.news_detail_txt_desc)).setText(bundle.getString(BUNDLE_KEY.KEY_NEWS_DESC.getValue()));
		// AQuery loads the cover from the address in the extras into the image view, with memory
		// and file caching both turned off.
		new AQuery(findViewById(R.id.news_detail_img)).image(bundle.getString(BUNDLE_KEY.KEY_NEWS_COVER.getValue()), false, false);
	}
}
