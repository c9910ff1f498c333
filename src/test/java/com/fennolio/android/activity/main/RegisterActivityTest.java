/*
 * Tests the launcher's registration screen against StandInServer. It covers local checks on the
 * typed number, a successful registration that stores the user and opens two screens, and refusals
 * from the server or from no server at all. register() only types and clicks. The checks after a
 * request use Await, idling the main looper until the activity finishes or its dialog closes.
 */
package com.fennolio.android.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;


import com.fennolio.android.R;
import com.fennolio.android.activity.device.SearchDeviceActivity;
import com.fennolio.android.utils.SharePreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandInServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Starts the server again after a test that stopped it, so it is running for the next
		// test.
		StandInServer.start();
	}

	/** Opens the launcher activity as the manifest names it, types a number and presses the button. */
	private RegisterActivity register(String phone) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity stops being RegisterActivity.
		assertEquals(RegisterActivity.class.getName(), launch.getComponent().getClassName());
		final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, launch).setup().get();
		((EditText) activity.findViewById(R.id.phoneEdit)).setText(phone);
		((Button) activity.findViewById(R.id.registerBtn)).performClick();
		return activity;
	}

	private void awaitFinish(final RegisterActivity activity) throws Exception {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE. The "user_info" preferences are read directly to see the
		// raw isFristOpen flag.
		return app.getSharedPreferences("user_info", 0);
	}

	@Test
	public void blankAndShortNumbersToastAndPostNothing() throws Exception {
		// Two spaces count as no number at all.
		register("  ");
		assertEquals(app.getString(R.string.phone_num_null), ShadowToast.getTextOfLatestToast());
		// Ten digits get the accuracy toast. The null latest dialog below shows that neither click
		// opened a dialog.
		register("1380013800");
		assertEquals(app.getString(R.string.pls_edit_accurate_phone_num), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registersOpensMainTabAndSearchAndKeepsUidOfKnownPhone() throws Exception {
		RegisterActivity activity = register("13900139001");
		awaitFinish(activity);
		int uid = new SharePreferenceUtils(app).getUId();
		assertTrue(uid > 0);
		assertEquals("13900139001", new SharePreferenceUtils(app).getPhoneNum());
		// The default is true, so this passing means false was actually written, not just left
		// absent.
		assertEquals(false, prefs().getBoolean("isFristOpen", true));
		// the shadow hands back the most recent start first
		assertEquals(SearchDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With the stored uid cleared, registering the same number again must return the same uid.
		// The server therefore reuses the existing user rather than creating a new one.
		new SharePreferenceUtils(app).setUId(0);
		awaitFinish(register("13900139001"));
		assertEquals(uid, new SharePreferenceUtils(app).getUId());
	}

	/** waits for the request to end; the screen stays, toasts the reason and stores nothing */
	private void assertRefused(RegisterActivity activity, String reason) throws Exception {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				// A dialog must have been shown first. With none, getLatestDialog is null and this
				// throws.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(reason, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, new SharePreferenceUtils(app).getUId());
		assertEquals("", new SharePreferenceUtils(app).getPhoneNum());
		// Still true, because the flag was never written as false.
		assertEquals(true, prefs().getBoolean("isFristOpen", true));
	}

	@Test
	public void serverRefusalOrUnreachableServerToastsAndStays() throws Exception {
		// Eleven characters pass the screen's own check, so the request is sent and the server's
		// refusal text is what gets toasted.
		assertRefused(register("1390013900x"), "手机号码必须是11位数字");
		// With the server stopped the request fails, and the screen shows its own network message
		// instead.
		StandInServer.stop();
		assertRefused(register("13900139003"), app.getString(R.string.network_anomaly));
	}
}
