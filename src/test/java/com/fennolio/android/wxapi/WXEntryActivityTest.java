/*
 * Checks that the manifest exports WXEntryActivity, so another app's intent can start it. It also
 * checks that the activity finishes itself after handling such an intent.
 */
package com.fennolio.android.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void opensFromWeChatsIntentAndCloses() throws Exception {
		ComponentName entry = new ComponentName(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entry, 0).exported);
		Intent intent = new Intent().setComponent(entry).putExtra("_wxapi_command_type", 2);
		// The activity must already be finishing right after setup, with no user action.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
	}
}
