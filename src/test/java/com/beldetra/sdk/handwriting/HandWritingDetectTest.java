package com.beldetra.sdk.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.beldetra.sdk.InitListener;
import com.beldetra.sdk.util.SDKAppInit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HandWritingDetectTest {
	private static int initCode = -1;
	private List<Float> pressures = new ArrayList<Float>();
	private List<Float> speeds = new ArrayList<Float>();
	private BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private HandWritingDetect detect;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		SDKAppInit.AID = "test-app";
		detect = HandWritingDetect.createRecognizer(RuntimeEnvironment.getApplication(), new InitListener() {
			public void onInit(int code) {
				initCode = code;
			}
		});
		assertEquals(0, initCode);
		detect.prepareDetect(new HandWritingListener() {
			public void beginDetect() {
			}

			public void onPressureChanged(float pressure) {
				pressures.add(pressure);
			}

			public void onSpeedChanged(float speed) {
				speeds.add(speed);
			}

			public void endDetect(String r) {
				results.add(r);
			}
		}, "1");
	}

	private void touch(int action, long time, float x, float pressure) {
		MotionEvent event = MotionEvent.obtain(0, time, action, x, 100, pressure, 1, 0, 1, 1, 0, 0);
		detect.collectHandwriting(event);
		event.recycle();
	}

	private JSONObject end() throws Exception {
		detect.endDetect();
		return result();
	}

	private JSONObject result() throws Exception {
		String result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull(result);
		return new JSONObject(result);
	}

	@Test
	public void strokeGivesASampleEvery20PxAndTheServersEmotion() throws Exception {
		float[] press = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 0.9f, 1f, 0.9f, 1f, 0.9f, 0.3f };
		touch(MotionEvent.ACTION_DOWN, 0, 0, 0.5f);
		for (int i = 0; i < press.length; i++) {
			// 5 px every 10 ms
			touch(MotionEvent.ACTION_MOVE, 10 * (i + 1), 5 * (i + 1), press[i]);
		}
		touch(MotionEvent.ACTION_UP, 120, 55, 0.3f);

		assertEquals(2, pressures.size());
		assertEquals(0.7f, pressures.get(0), 1e-5);
		assertEquals(0.94f, pressures.get(1), 1e-5);
		assertEquals(2, speeds.size());
		assertEquals(500f, speeds.get(1), 50f);

		JSONObject emotion = end();
		assertEquals("200", emotion.getString("resultcode"));
		assertEquals("tense", emotion.getString("rc_main"));
		assertEquals("0.82", emotion.getString("rc_main_value"));
	}

	@Test
	public void strokeDuringAnUploadGoesToTheNextAndPressureAbove1ReadsAs0() throws Exception {
		detect.endDetect();
		// a device that reports pressure 1.2: no reading of the stroke counts
		touch(MotionEvent.ACTION_DOWN, 0, 0, 1.2f);
		for (int i = 0; i < 11; i++) {
			touch(MotionEvent.ACTION_MOVE, 10 * (i + 1), 5 * (i + 1), 1.2f);
		}
		touch(MotionEvent.ACTION_UP, 120, 55, 1.2f);
		assertEquals(Arrays.asList(0f, 0f), pressures);

		assertEquals("10000", result().getString("resultcode"));
		JSONObject next = end();
		assertEquals("200", next.getString("resultcode"));
		assertEquals("calm", next.getString("rc_main"));
	}

	@Test
	public void noStrokeGetsTheServersReason() throws Exception {
		JSONObject refusal = end();
		assertEquals("10000", refusal.getString("resultcode"));
		assertTrue(refusal.getString("reason").length() > 0);
	}
}
