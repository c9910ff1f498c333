/*
 * Tests the screen that changes a registered user's phone number. A header text toggles the number
 * field between locked ("change") and editable ("confirm"), and confirming posts the new number.
 * registerOnServer creates users over HTTP and, for a number already known, returns that user's
 * uid. The tests use this both to set up users and to check what the server now holds. Outcomes
 * are read from toasts and from SharePreferenceUtils.
 */
package com.fennolio.android.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolio.android.R;
import com.fennolio.android.http.HttpUtils;
import com.fennolio.android.http.ResolveJsonUtils;
import com.fennolio.android.utils.SharePreferenceUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class MobilePhoneBindActivityTest {
	private Application app;
	private SharePreferenceUtils spInfo;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		spInfo = new SharePreferenceUtils(app);
	}

	private int registerOnServer(String phone) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		// Runs synchronously on the test thread. ResolveJsonUtils.regist reads the uid from the
		// reply's "content" string.
		return ResolveJsonUtils.regist(HttpUtils.doPost(params, "http://client.api.example/eker/client/user/regist").getString("content"));
	}

	/** A registered user opens the screen, presses change, types a number and presses confirm. */
	private MobilePhoneBindActivity change(String oldPhone, String newPhone) throws Exception {
		// The prefs are written before the activity is built, because the screen shows the stored
		// number when it is created.
		spInfo.setUId(registerOnServer(oldPhone));
		spInfo.setPhoneNum(oldPhone);
		MobilePhoneBindActivity activity = Robolectric.buildActivity(MobilePhoneBindActivity.class).setup().get();
		EditText phoneEdit = (EditText) activity.findViewById(R.id.phoneEdit);
		TextView rightTxt = (TextView) activity.findViewById(R.id.tobNavRightTxt);
		assertEquals(oldPhone, phoneEdit.getText().toString());
		// The field starts locked. The first click unlocks it and turns the header text to
		// confirm; the second click sends the number.
		assertFalse(phoneEdit.isEnabled());
		assertEquals(app.getString(R.string.change), rightTxt.getText().toString());
		rightTxt.performClick();
		assertTrue(phoneEdit.isEnabled());
		assertEquals(app.getString(R.string.confirm), rightTxt.getText().toString());
		phoneEdit.setText(newPhone);
		rightTxt.performClick();
		return activity;
	}

	private void awaitToast(final String text) throws Exception {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				// The wait matches the exact text, so each awaited toast in a test must differ
				// from the one before it, or the wait would pass at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void changesTheNumberOnTheServerAndOnThePhone() throws Exception {
		MobilePhoneBindActivity activity = change("13700137001", "13700137002");
		awaitToast(app.getString(R.string.bind_phone_success));
		assertEquals("13700137002", spInfo.getPhoneNum());
		assertFalse(activity.findViewById(R.id.phoneEdit).isEnabled());
		assertEquals(app.getString(R.string.change), ((TextView) activity.findViewById(R.id.tobNavRightTxt)).getText().toString());
		// the server now knows the user by the new number
		assertEquals(spInfo.getUId(), registerOnServer("13700137002"));
	}

	@Test
	public void shortNumberToastsAndPostsNothing() throws Exception {
		// Ten digits fail the local check, and no dialog means no request was started.
		change("13700137003", "1370013700");
		assertEquals(app.getString(R.string.pls_edit_accurate_phone_num), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverRefusalsToastItsReasonAndStoreNothing() throws Exception {
		// Gives this number to another user first, so binding it below is refused.
		registerOnServer("13700137005");
		change("13700137004", "13700137005");
		awaitToast("该手机号码已被其他用户绑定");
		// After the refusal, the stored number is still the old one.
		assertEquals("13700137004", spInfo.getPhoneNum());

		// Eleven characters pass locally, so the toast shown is the server's digits message.
		change("13700137006", "1370013700x");
		awaitToast("手机号码必须是11位数字");

		// No user has uid -7. The stored phone is still 13700137006 from the previous change()
		// call, and it must stay so after this refusal.
		spInfo.setUId(-7);
		MobilePhoneBindActivity activity = Robolectric.buildActivity(MobilePhoneBindActivity.class).setup().get();
		activity.findViewById(R.id.tobNavRightTxt).performClick();
		((EditText) activity.findViewById(R.id.phoneEdit)).setText("13700137007");
		activity.findViewById(R.id.tobNavRightTxt).performClick();
		awaitToast("用户不存在");
		assertEquals("13700137006", spInfo.getPhoneNum());
	}

	@Test
	public void backImageFinishesTheScreen() {
		MobilePhoneBindActivity activity = Robolectric.buildActivity(MobilePhoneBindActivity.class).setup().get();
		// Clicking the left header image must close the screen.
		activity.findViewById(R.id.tobNavLeftImg).performClick();
		assertTrue(activity.isFinishing());
	}
}
