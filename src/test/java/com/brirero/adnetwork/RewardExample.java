package com.brirero.adnetwork;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's example: an app's part, asking the ad server (stubs/AdServer.java) for a reward.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardExample {

	@Test
	public void askForReward() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		if (System.getProperty("androidId") != null) {
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
					System.getProperty("androidId"));
		}
		String userId = NmpAdNetwork.getUserId(context);
		final String[] reply = new String[2];
		NmpAdNetwork.getInstance().initRewardApi(userId, System.getProperty("appAdKey"),
				(exceptionMessage, result) -> {
					reply[0] = exceptionMessage;
					reply[1] = result;
				});
		long end = System.currentTimeMillis() + 10000;
		while (reply[1] == null && reply[0] == null && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("userId " + userId + ": exception " + reply[0] + ", result " + reply[1]);
	}
}
