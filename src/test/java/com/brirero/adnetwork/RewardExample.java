/*
 * Sends one reward request from the device's side and prints the outcome, asserting only that a
 * callback came within Reply's 10 s bound. The androidId system property, if set, replaces
 * ANDROID_ID. The appAdKey system property supplies the key, which is null when that property is
 * unset.
 */
package com.brirero.adnetwork;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		NmpAdNetworkTest.Reply reply = new NmpAdNetworkTest.Reply();
		NmpAdNetwork.getInstance().initRewardApi(userId, System.getProperty("appAdKey"), reply);
		reply.await();
		System.out.println("userId " + userId + ": exception " + reply.exceptionMessage + ", result " + reply.result);
	}
}
