package com.syvonix;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.view.ReaderPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Shows the images of one promotion folder in a swipeable pager, one zoomable page per file.
 */
public class PromotionDetailActivity extends CoreActivity
{
	private ReaderPager mReaderPager;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_detial);
        
        Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics outMetrics = new DisplayMetrics ();
    	display.getMetrics(outMetrics);
        
    	Bundle b = this.getIntent().getExtras();
        if(b != null)
        {
        	File root = new File(b.getString(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_FILE_PATH.getValue()));
        	mReaderPager = (ReaderPager)findViewById(R.id.reader_view_pager);
        	mReaderPager.setPageMargin((int) (2 * outMetrics.density));
        	
        	// The folder may hold the images directly, or a single wrapper folder holding them;
        	// the first entry's name decides which.
        	String[] strList = root.list();
        	// An empty listing fails this test and takes the subfolder branch, where the loop runs
        	// zero times and nothing is shown.
        	if(strList.length > 0 && strList[0].contains(".jpg"))
        	{
        		boolean isMainFolder = true;
            	// Only the first entry not containing "MACOSX" matters; the whole listing goes to
            	// the adapter, which drops the "MACOSX" names.
            	for(int i = 0; i < strList.length; i++)
            	{
            		if(strList[i].contains("MACOSX")) // Filter Mac OS.
            		{
            			continue;
            		}
            		
            		isMainFolder = false;
            		mReaderPager.setAdapter(new ReaderAdapter(b.getString(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_FILE_PATH.getValue()), strList));
            		break;
            	}
            	
            	if(isMainFolder)
            	{
            		return;
            	}
        	}
        	else
        	{
            	boolean isMainFolder = true;
            	// Opens the first entry that is not a "MACOSX" folder and uses its contents as the
            	// pages; any later subfolders are ignored. When that entry is a page itself, the
            	// folder holds the pages directly.
            	for(int i = 0; i < strList.length; i++)
            	{
            		if(strList[i].contains("MACOSX")) // Filter Mac OS.
            		{
            			continue;
            		}
            		
            		isMainFolder = false;
            		File sub = new File(b.getString(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_FILE_PATH.getValue()) + "/" + strList[i]);
            		if(!sub.isDirectory())
            			sub = root;
                	mReaderPager.setAdapter(new ReaderAdapter(sub.getAbsolutePath(), sub.list()));
            		break;
            	}
            	
            	if(isMainFolder)
            	{
            		return;
            	}
        	}
        }
    }
	
	class ReaderAdapter extends PagerAdapter
	{
		private String[] fileName;
		private String filePath;
		
		/**
		 * Drops hidden names starting with "." and the Mac metadata folder, and sorts the rest so
		 * pages follow the numbering of their file names.
		 */
		public ReaderAdapter(String path, String[] fileName)
		{
			Vector<String> vTmpFileName = new Vector<String>();
			for(int i = 0; i < fileName.length; i++)
			{
				if(!fileName[i].startsWith(".") && !fileName[i].contains("MACOSX"))
				{
					vTmpFileName.add(fileName[i]);
				}
			}
			
			this.fileName = new String[vTmpFileName.size()];
			vTmpFileName.copyInto(this.fileName);
			
			this.filePath = path;
			
			// Numeric names sort by value, so "2.jpg" comes before "10.jpg", and before any name
			// that is not a number; two such names keep plain string order.
			Arrays.sort(this.fileName, new Comparator<String>()
			{
				@Override
				public int compare(String lhs, String rhs) 
				{
					try
					{
						// The pattern ".jpg" is a regular expression, so the dot matches any
						// character; the name must be all digits once it is removed.
						return Integer.valueOf(lhs.replaceAll(".jpg", "")).compareTo(Integer.valueOf(rhs.replaceAll(".jpg", "")));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						boolean lhsNumber = lhs.replaceAll(".jpg", "").matches("\\d+");
						if(lhsNumber != rhs.replaceAll(".jpg", "").matches("\\d+"))
							return lhsNumber ? -1 : 1;
						return lhs.compareTo(rhs);
					}
					
				}
				
			});
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			ImageViewTouch readerView = new ImageViewTouch(PromotionDetailActivity.this, null);
			readerView.setZoomListener(new ImageViewTouch.OnImageViewTouchZoomListener()
			{
				
				@Override
				public void onZoomUp(float scale) 
				{
					// Above about 110% zoom, swiping is locked so that dragging pans the image
					// instead of changing page.
					if(scale > 1.1f)
					{
						mReaderPager.setPaging(false);
					}
					else
					{
						mReaderPager.setPaging(true);
					}
				}
				
			});
			
			// Each page decodes its full file at instantiation; the result is shown as decoded,
			// with no scaling here.
			readerView.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + fileName[position]));
			
			((ViewPager)container).addView(readerView, 0);
			return readerView;
		}

		@Override
		public int getCount() 
		{
			return fileName.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == (View)object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			((ViewPager)container).removeView((View)object);
		}
	}
}
