/*
 * Receives Google Cloud Messaging callbacks for the fixed SENDER_ID and passes the registration id
 * and each incoming message to the shared GCMDataReceiver instance. Error and unregister callbacks
 * do nothing, and recoverable errors defer to the base class.
 */
package com.syvonix;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.syvonix.utils.GCMDataReceiver;

public class GCMIntentService extends GCMBaseIntentService {
    public static final String SENDER_ID="YOUR_GCM_SENDER_ID";
    public GCMIntentService(){

        super(SENDER_ID);
    }

    @Override

    protected void onError(Context ctx, String errorID){

    }



    @Override

    protected boolean onRecoverableError(Context ctx, String errorID){

        return super.onRecoverableError(ctx, errorID);

    }



    @Override

    protected void onRegistered(Context ctx, String registrationId){
        GCMDataReceiver.getInstance().handleRegistration(ctx, registrationId);
    }



    @Override

    protected void onUnregistered(Context ctx, String errorID){

    }


    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMDataReceiver.getInstance().handleMessage(context, intent);
    }
}
