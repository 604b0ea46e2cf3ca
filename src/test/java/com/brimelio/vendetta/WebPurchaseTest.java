/*
 * Exercises the purchase paths against the local GameServer and the billing binders Host
 * registers: VOWeb answers and error preferences, Google billing absent, unpaid and paid,
 * purchases owned at setup, and the Amazon listener's responses. Results travel through the game's
 * preferences, chiefly IAPstate and ActiveSubscription, and verification runs on background
 * threads, so tests poll with await, a log or the main looper. Host.server and
 * VOUpdater.installedFromAmazonAppstore are static and shared by all tests, which is why tearDown
 * restores both.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.brimelio.standin.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebPurchaseTest
{
	/**
	 * Its orderId o1 is the preference key of a pending order and its purchaseToken t1 is what
	 * gets consumed.
	 */
	private static final String ORDER = "{\"orderId\":\"o1\",\"productId\":\"crystal_0\",\"purchaseToken\":\"t1\"}";
	private static final UserData user = new UserData("amzn1.account.test", "US");
	/**
	 * Set by start and read by await and requestFor.
	 */
	private VONativeActivity game;

	/** A paying billing service, among the tests alone: buying works and owned purchases can be consumed. */
	static class PaidBilling extends IInAppBillingService.Stub
	{
		/**
		 * Purchase records getPurchases reports for the inapp type; any other type gets an empty
		 * list.
		 */
		final ArrayList<String> owned = new ArrayList<String>();
		/**
		 * consumePurchase is called off the test thread, as the latch test shows by blocking it
		 * while the test goes on, so the list is synchronized.
		 */
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

		public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			Bundle b = new Bundle();
			// The buy intent carries the sku so a test can read it back from the started activity.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
		{
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", type.equals("inapp") ? owned : new ArrayList<String>());
			// One signature per owned record keeps both lists the same length.
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(type.equals("inapp") ? owned.size() : 0, "sig")));
			return b;
		}

		public int consumePurchase(int apiVersion, String packageName, String token)
		{
			consumed.add(token);
			return 0;
		}
	}

	@After
	public void tearDown()
	{
		// Tests turn verification off and mark an Amazon install; both outlive the test, so they
		// are restored here.
		Host.server.verify = true;
		VOUpdater.installedFromAmazonAppstore = false;
	}

	private VONativeActivity start(IInAppBillingService.Stub billing) throws Exception
	{
		// billing may be null, for a device where no billing service answers.
		Host.device(billing, false);
		return game = Host.game(VONativeActivity.class, new Intent()).get();
	}

	private void await(String key, String value) throws Exception
	{
		// Polls up to 100 times; settle(20) runs two 20 ms rounds, so the wait tops out near 4
		// seconds before the assertion reports the last value.
		for(int i = 0; i < 100 && !value.equals(game.getPrefString(key, "")); i++)
		{
			Host.settle(20);
		}
		assertEquals(value, game.getPrefString(key, ""));
	}

	@Test
	public void webCallAnswers() throws Exception
	{
		GameServer server = Host.server();
		game = start(new PaidBilling());
		Bundle data = new Bundle();
		data.putString("signedData", "a b");
		VOWeb web = new VOWeb();
		// The server logs each call with its form-encoded body, so the space in a b arrives as
		// a+b.
		assertEquals("ok", web.call("googleIAP", data, game));
		assertTrue(server.calls.contains("googleIAP signedData=a+b"));
		server.verify = false;
		// With verify off the server refuses and call gives failed; an unknown endpoint gives
		// error and stores the HTTP status code and reason.
		assertEquals("failed", web.call("googleIAP", data, game));
		assertEquals("error", web.call("nosuch", data, game));
		assertEquals("404", game.getPrefString("httperrorcode", ""));
		assertEquals("Not Found", game.getPrefString("httperrorstring", ""));
		int port = server.getPort();
		server.stop();
		try
		{
			assertEquals("error", web.call("googleIAP", data, game));
			// With the server stopped no HTTP status arrives, and httperrorcode holds 3 instead.
			assertEquals("3", game.getPrefString("httperrorcode", ""));
		}
		finally
		{
			// The base URL properties were set once with this port and server() does not set them
			// again while Host.server is non-null, so the replacement must listen on the same
			// port.
			Host.server = new GameServer(port);
		}
	}

	@Test
	public void googleBillingUnavailable() throws Exception
	{
		// A null binder makes Google billing unsupported; a purchase then fails and shows an
		// alert.
		start(null);
		assertFalse(game.isGoogleIAPSupported());
		game.openGoogleIAP("pilot", "crystal_0");
		Host.settle(0);
		assertEquals("failed", game.getPrefString("IAPstate", ""));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void googleUnpaidFails() throws Exception
	{
		start(new com.android.vending.billing.UnpaidBillingService());
		assertTrue(game.isGoogleIAPSupported());
		assertTrue(game.isGoogleIAPSubscriptionSupported());
		game.openGoogleIAP("pilot", "crystal_0");
		Host.settle(0);
		assertEquals("failed", game.getPrefString("IAPstate", ""));
		// An Amazon install turns both Google support checks false even with a working binder.
		VOUpdater.installedFromAmazonAppstore = true;
		assertFalse(game.isGoogleIAPSupported());
		assertFalse(game.isGoogleIAPSubscriptionSupported());
	}

	private Intent paid()
	{
		// The result extras a successful purchase of ORDER brings back to onActivityResult.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", ORDER).putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	@Test
	public void googlePaidCancelledVerifiedAndRefused() throws Exception
	{
		PaidBilling billing = new PaidBilling();
		start(billing);
		// Four rounds in one game: cancelled, verified and consumed, refused by the server, and
		// verified but destroyed before the consume runs.
		game.openGoogleIAP("pilot", "crystal_0");
		Host.settle(0);
		assertEquals("pending", game.getPrefString("IAPstate", ""));
		assertEquals("sku", "crystal_0", org.robolectric.Shadows.shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("sku"));
		game.onActivityResult(GoogleIAPv3.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("cancelled", game.getPrefString("IAPstate", ""));

		game.openGoogleIAP("pilot", "crystal_0");
		Host.settle(0);
		game.onActivityResult(GoogleIAPv3.RC_REQUEST, Activity.RESULT_OK, paid());
		await("IAPstate", "finished");
		assertEquals(Arrays.asList("t1"), billing.consumed);

		Host.server.verify = false;
		// A refused order loses its pending-order preference and is not consumed, leaving consumed
		// at one.
		game.setPrefString("o1", "pending order");
		game.openGoogleIAP("pilot", "m1_subs");
		Host.settle(0);
		game.onActivityResult(GoogleIAPv3.RC_REQUEST, Activity.RESULT_OK, paid());
		await("IAPstate", "failed");
		assertFalse(game.containsPrefString("o1"));
		assertEquals(1, billing.consumed.size());

		// the game is destroyed while the server verifies: nothing is left to consume with
		Host.server.verify = true;
		game.openGoogleIAP("pilot", "crystal_0");
		Host.settle(0);
		game.onActivityResult(GoogleIAPv3.RC_REQUEST, Activity.RESULT_OK, paid());
		// the verified purchase's consume is posted to the main looper, not yet run
		for(int i = 0; i < 100 && org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++)
		{
			Thread.sleep(20);
		}
		game.googleIAP.onDestroy();
		Host.settle(0);
		assertEquals(1, billing.consumed.size());
	}

	@Test
	public void googleOwnedPurchasesAreVerifiedAndConsumedAtSetup() throws Exception
	{
		// consuming signals that the first consume has begun; destroyed holds that consume until
		// onDestroy has run, for at most 5 seconds.
		final CountDownLatch consuming = new CountDownLatch(1);
		final CountDownLatch destroyed = new CountDownLatch(1);
		PaidBilling billing = new PaidBilling() {
			@Override
			public int consumePurchase(int apiVersion, String packageName, String token)
			{
				consuming.countDown();
				try
				{
					destroyed.await(5, TimeUnit.SECONDS);
				}
				catch(InterruptedException e) {}
				return super.consumePurchase(apiVersion, packageName, token);
			}
		};
		for(String order : new String[] {"o1", "o2", "o3"})
		{
			// Only the orderId differs, so all three records share token t1.
			billing.owned.add(ORDER.replace("o1", order));
		}
		// o3 is stored as pending before start, so its removal later shows its verification
		// finished.
		RuntimeEnvironment.getApplication().getSharedPreferences("VendettaOnline", 0).edit().putString("o3", "pending order").commit();
		start(billing);
		assertTrue(consuming.await(5, TimeUnit.SECONDS));
		// the game is destroyed while the first is consumed: the others are still verified
		game.googleIAP.onDestroy();
		destroyed.countDown();
		for(int i = 0; i < 100 && game.containsPrefString("o3"); i++)
		{
			Host.settle(20);
		}
		assertFalse(game.containsPrefString("o3"));
		// Only the consume already in progress completes; the other records are verified but not
		// consumed.
		assertEquals(Arrays.asList("t1"), billing.consumed);
	}

	/**
	 * Stores the user name under a new request id, as buy does, so a purchase response with that
	 * id can find who bought.
	 */
	private String requestFor(String username)
	{
		RequestId id = new RequestId();
		game.setPrefString(id.toString(), username);
		return id.toString();
	}

	/** The Amazon listener as an Amazon install makes it, once the user data and purchase updates came. */
	private AmazonIAP2Listener amazon() throws Exception
	{
		// The listener asks for user data and purchase updates when built; settle(0) lets their
		// responses arrive.
		start(new PaidBilling());
		AmazonIAP2Listener amazon = new AmazonIAP2Listener(game);
		Host.settle(0);
		return amazon;
	}

	@Test
	public void amazonUnpaidPurchaseAndUserData() throws Exception
	{
		AmazonIAP2Listener amazon = amazon();
		assertTrue(game.amazonIAPRegistered);
		String userId = game.getPrefString("LastAmazonUserId", "");
		assertTrue(userId.startsWith("amzn1.account."));
		assertEquals("false", game.getPrefString("AmazonIAPOffset", ""));
		assertEquals("no", game.getPrefString("ActiveSubscription", ""));
		// A user-data response for the same user leaves the stored offset as it is.
		game.setPrefString("AmazonIAPOffset", "true");
		amazon.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId, "US")));
		assertEquals("true", game.getPrefString("AmazonIAPOffset", ""));

		amazon.buy("pilot", "crystal_0");
		assertEquals("pending", game.getPrefString("IAPstate", ""));
		// buy keeps pilot under its request id in the game's preferences before any response.
		assertTrue(game.getSharedPreferences("VendettaOnline", 0).getAll().containsValue("pilot"));
		Host.settle(0);
		assertEquals("failed", game.getPrefString("IAPstate", ""));
		amazon.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null, null));
		assertEquals("already_entitled", game.getPrefString("IAPstate", ""));
	}

	@Test
	public void amazonPaidPurchaseVerifiedByServer() throws Exception
	{
		AmazonIAP2Listener amazon = amazon();
		Receipt crystals = new Receipt("r1", "com.brimelio.vendetta.crystal_0", ProductType.CONSUMABLE, new Date(), null);
		amazon.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, user, crystals));
		assertEquals("no user name kept", "failed", game.getPrefString("IAPstate", ""));
		// toString calls requestFor, so the user name is stored under the id at the moment the
		// listener reads it.
		amazon.onPurchaseResponse(new PurchaseResponse(new RequestId() { public String toString() { return requestFor("pilot"); } },
				PurchaseResponse.RequestStatus.SUCCESSFUL, user, crystals));
		// fulfillment is the last step of the verification thread
		for(int i = 0; i < 100 && !Host.log("PurchasingService").contains("notifyFulfillment r1 FULFILLED"); i++)
		{
			Host.settle(20);
		}
		assertTrue(Host.log("PurchasingService").contains("notifyFulfillment r1 FULFILLED"));
		assertEquals("finished", game.getPrefString("IAPstate", ""));
		// The server call carries the user name as vouid, and the r1 preference is gone once done.
		assertTrue(Host.server.calls.toString().contains("vouid=pilot"));
		assertFalse(game.containsPrefString("r1"));

		Receipt months = new Receipt("r2", "com.brimelio.vendetta.m1s", ProductType.SUBSCRIPTION, new Date(), null);
		// Reset so that finished below can only come from this subscription.
		game.setPrefString("IAPstate", "pending");
		amazon.onPurchaseResponse(new PurchaseResponse(new RequestId() { public String toString() { return requestFor("ace"); } },
				PurchaseResponse.RequestStatus.SUCCESSFUL, user, months));
		await("ActiveSubscription", "amazon");
		assertEquals("finished", game.getPrefString("IAPstate", ""));
	}

	@Test
	public void amazonPurchaseUpdatesSetSubscription() throws Exception
	{
		AmazonIAP2Listener amazon = amazon();
		// A receipt without a cancel date counts as active; one with a cancel date sets no and is
		// still fulfilled.
		Receipt active = new Receipt("s1", "m1s", ProductType.SUBSCRIPTION, new Date(1000), null);
		Receipt cancelled = new Receipt("s2", "m3s", ProductType.SUBSCRIPTION, new Date(2000), new Date(3000));
		amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Arrays.asList(active), false));
		assertEquals("amazon", game.getPrefString("ActiveSubscription", ""));
		amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Arrays.asList(cancelled), false));
		assertEquals("no", game.getPrefString("ActiveSubscription", ""));
		assertTrue(Host.log("PurchasingService").contains("notifyFulfillment s2 FULFILLED"));
		// Non-success statuses set ActiveSubscription to not_supported or fail.
		amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, user, null, false));
		assertEquals("not_supported", game.getPrefString("ActiveSubscription", ""));
		amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.FAILED, user, null, false));
		assertEquals("fail", game.getPrefString("ActiveSubscription", ""));
	}
}
