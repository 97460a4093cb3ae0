/*
 * Base activity that keeps one static list of open activities, shared by every subclass. onStart
 * and startActivity add this activity, and onDestroy removes it. Back and removeStackActivity drop
 * the last entry. The home button finishes every listed activity and empties the list.
 */
package com.syvonix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Vector;

public class CoreActivity extends Activity{

	private static Vector<Activity> vAct = new Vector<Activity>();
	
	@Override
	protected void onStart() {
		// The contains check keeps each activity in the list at most once.
		if(!vAct.contains(this))
			vAct.add(this);
		// Every other subclass needs a btn_home view in its layout; otherwise findViewById returns
		// null and this call throws.
		if(!getClass().equals(ECouponCodeCashierActivity.class) && !getClass().equals(PromotionActivity.class)){
			findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishPreviousActivity();
				}
			});
		}
		super.onStart();
	}
	
	protected void finishPreviousActivity() {
		if(vAct.size() > 0) {
			for(int i=0; i<vAct.size(); i++) {
				vAct.get(i).finish();
			}
			vAct.removeAllElements();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Drops the newest entry, which need not be this activity.
		if(vAct.size() > 0) 
			vAct.remove(vAct.size()-1);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		vAct.remove(this);
		super.onDestroy();
	}
	
	protected void removeStackActivity(){
		if(vAct.size()>0){
			vAct.remove(vAct.size()-1);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Records this activity, once, if it is not in the list yet.
		if(!vAct.contains(this))
			vAct.add(this);
		super.startActivity(intent);
	}
	
}
