// Stand-in for the GCM client library's base service (can't be had): turns registration intents
// into a stored id + onRegistered, and message intents into onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
		this.senderIds = senderIds;
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			} else if (error != null) {
				// Every error goes to onRecoverableError and, if that returns true, registration
				// is retried at once; the GCM library does this only for SERVICE_NOT_AVAILABLE and
				// retries after a backoff delay.
				if (onRecoverableError(this, error)) {
					GCMRegistrar.register(this, senderIds);
				} else {
					onError(this, error);
				}
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
