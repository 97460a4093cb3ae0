/*
 * Shows the activity_login_welcome layout and does nothing else.
 */
package com.syvonix;

import android.app.Activity;
import android.os.Bundle;

public class LoginWelcomeActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_welcome);
	}
}
