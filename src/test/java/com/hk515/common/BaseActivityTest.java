/*
 * Exercises BaseActivity under Robolectric. Its offline check and its connection-type code read
 * the active network that each test plants in the shadow ConnectivityManager. MessShow is called
 * from a background thread and must still end as a toast on the main looper. MyApplication's exit
 * must finish every activity built so far. setUp builds a fresh activity through its start
 * lifecycle and takes the shadow of that activity's own connectivity service, so every network
 * assertion goes through the manager the activity queries.
 */
package com.hk515.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.hk515.doctor.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private BaseActivity activity;
	/**
	 * Shadow of the activity's own connectivity service; setting its active network changes what
	 * isOffline and connectionType see.
	 */
	private ShadowConnectivityManager connectivity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		connectivity = shadowOf((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@Test
	public void isOfflineIsTrueWhenThereIsNoNetwork() {
		// A null active network means there is no NetworkInfo at all, which differs from a
		// disconnected one below.
		connectivity.setActiveNetworkInfo(null);
		assertTrue(activity.isOffline());

		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0,
				NetworkInfo.State.DISCONNECTED));
		assertTrue(activity.isOffline());

		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0,
				NetworkInfo.State.CONNECTED));
		assertFalse(activity.isOffline());
	}

	@Test
	public void connectionTypeTellsSlowMobileNetworksApart() {
		connectivity.setActiveNetworkInfo(null);
		// The expected codes run 0 for no network, 1 for EDGE, 2 for UMTS and 3 for Wi-Fi, so
		// slower mobile types get lower numbers.
		assertEquals(0, activity.connectionType());
		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.State.CONNECTED));
		assertEquals(1, activity.connectionType());
		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_UMTS, NetworkInfo.State.CONNECTED));
		assertEquals(2, activity.connectionType());
		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0,
				NetworkInfo.State.CONNECTED));
		assertEquals(3, activity.connectionType());
	}

	@Test
	public void messShowFromAWorkerThreadReachesTheScreen() throws Exception {
		Thread worker = new Thread() {
			@Override
			public void run() {
				activity.MessShow("操作失败！");
			}
		};
		worker.start();
		worker.join();
		// The toast reaches ShadowToast only once the main looper runs its queued work, so idle
		// must come after join; reading earlier would find no toast.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("操作失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitFinishesEveryOpenScreen() {
		// A second activity shows that exit reaches every open screen, not only the most recent
		// one.
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();

		MyApplication.getInstance().exit();

		assertTrue(activity.isFinishing());
		assertTrue(second.isFinishing());
	}

	private static NetworkInfo network(int type, int subType, NetworkInfo.State state) {
		// The detailed state is derived from the coarse one so the two never disagree; the network
		// is always reported available.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		return ShadowNetworkInfo.newInstance(detailed, type, subType, true, state);
	}
}
