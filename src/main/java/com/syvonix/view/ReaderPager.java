/*
 * A ViewPager whose swiping can be switched off at run time. setPaging sets a flag that both touch
 * methods check before passing events to the pager.
 */
package com.syvonix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ReaderPager extends ViewPager 
{

    private boolean paging = true;
    
    public ReaderPager(Context context)
    {
        super(context);
    }

    public ReaderPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{   
	    // Returning false leaves the gesture with child views instead of taking it as a page
	    // swipe.
	    return this.paging ? super.onInterceptTouchEvent(event) : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // The pager's own drag handling is off too, for touches that no child takes.
	    return this.paging ? super.onTouchEvent(event) : false;
	}
	
	public void setPaging(boolean paging)
	{
	    this.paging = paging;
	}

}
