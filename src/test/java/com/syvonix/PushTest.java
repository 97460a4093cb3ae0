/*
 * Drives the push path end to end under Robolectric, starting with the home screen, which starts a
 * registration service intent. The push intent service is run by hand with that intent, and the
 * stub server must then record the device under the returned token. Push-message broadcasts are
 * sent next, and each service intent they cause is fed to the same service controller. The posted
 * notifications, and the activity each one opens when tapped, are then checked. Services are not
 * run on their own here, so every broadcast is followed by idling the main looper and a
 * startCommand with a new start id.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import retailstub.RetailServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	@ClassRule
	public static StubServer server = new StubServer();

	@Test
	public void registrationReachesServerAndMessageNotifiesToOpenHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent registration = shadowOf(home).getNextStartedService(); // the REGISTRATION broadcast, handed on by the receiver
		// This one controller takes every later intent through withIntent, so the whole test uses
		// a single service instance.
		ServiceController<GCMIntentService> push = Robolectric.buildService(GCMIntentService.class, registration).create();
		push.startCommand(0, 1);
		String token = registration.getStringExtra("registration_id");
		// Registration reaches the stub server asynchronously, so the test polls until the token
		// is known rather than asserting at once.
		Flow.await(() -> RetailServer.device(token) != null);
		assertEquals(token, GCMRegistrar.getRegistrationId(home));
		assertEquals("android", RetailServer.device(token).getString("model"));

		// the push service's broadcasts, as the device delivers them
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syvonix");
		// A message without text must still produce a service run that posts nothing; the single
		// notification asserted below shows it.
		home.sendBroadcast(new Intent(receive).putExtra("type", "news")); // no text: nothing posted
		home.sendBroadcast(new Intent(receive).putExtra("message", "Mid Year Sale starts today").putExtra("type", "news"));
		// Idling runs the receiver for both broadcasts, which queues one started service each; the
		// two startCommand calls below take them in order.
		shadowOf(Looper.getMainLooper()).idle();
		push.withIntent(shadowOf(home).getNextStartedService()).startCommand(0, 2);
		push.withIntent(shadowOf(home).getNextStartedService()).startCommand(0, 3);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Flow.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Mid Year Sale starts today", posted.get(0).tickerText.toString());
		assertEquals("SyvoNix", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Mid Year Sale starts today", shadowOf(posted.get(0)).getContentText().toString());
		// Sending the content intent must start HomeActivity carrying the alert's own type extra.
		posted.get(0).contentIntent.send();
		Intent opened = shadowOf(home.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("news", opened.getStringExtra("type"));

		// a second alert opens with its own extras, the first keeps its own
		Thread.sleep(5);
		home.sendBroadcast(new Intent(receive).putExtra("message", "Coupon week").putExtra("type", "coupon"));
		shadowOf(Looper.getMainLooper()).idle();
		push.withIntent(shadowOf(home).getNextStartedService()).startCommand(0, 4);
		Flow.await(() -> shadowOf(nm).getAllNotifications().size() == 2);
		// With two alerts posted, each tap must open with its own extras: the coupon alert yields
		// "coupon", while the earlier one still yields "news".
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			n.contentIntent.send();
			assertEquals(n.tickerText.equals("Coupon week") ? "coupon" : "news", shadowOf(home.getApplication()).getNextStartedActivity().getStringExtra("type"));
		}
	}
}
