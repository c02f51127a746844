package com.dalmeno.KickBall;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KickBallActivityTest {
	@Test
	public void starts() {
		assertNotNull(Robolectric.buildActivity(KickBallActivity.class).setup().get());
	}
}
