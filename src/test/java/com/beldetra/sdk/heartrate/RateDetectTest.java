package com.beldetra.sdk.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetra.sdk.InitListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateDetectTest {

	/** Records what the detector reports. */
	static class Recorder implements EmoRateListener {
		int begins;
		int monitors;
		List<Integer> rates = new ArrayList<Integer>();
		String result;

		public void beginDetect() {
			begins++;
		}

		public void monitor(double monitor) {
			monitors++;
		}

		public void onHeartRateValue(int heartRateValue) {
			rates.add(heartRateValue);
		}

		public void endDetect(String result) {
			this.result = result;
		}
	}

	@Before
	public void setUp() {
		// A back camera 0 and a front camera 1.
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
	}

	private static Camera.CameraInfo info(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	/** Creates the view's surface as the system does, which opens the camera. */
	private static Camera createSurface(CustomCameraView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertTrue(shadowOf(view.camera).isPreviewing());
		return view.camera;
	}

	/**
	 * Feeds 25 NV21 frames a second for the given span: the face region's Y is 120 plus a sine
	 * at the given rate, everything else 100. The sine follows the clock, which the loading
	 * animation's frames also advance.
	 */
	private static void feed(Camera camera, double hz, long millis) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		Rect face = FaceRectView.faceRect(size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 100);
		long end = SystemClock.elapsedRealtime() + millis;
		long t;
		while ((t = SystemClock.elapsedRealtime()) < end) {
			byte y = (byte) Math.round(120 + 10 * Math.sin(2 * Math.PI * hz * t / 1000));
			for (int row = face.top; row < face.bottom; row++) {
				Arrays.fill(frame, row * size.width + face.left, row * size.width + face.right, y);
			}
			shadowOf(camera).invokePreviewCallback(frame);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	@Test
	public void facedetectActivityMeasures72AndCloses() throws Exception {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder recorder = new Recorder();
		RateDetect detect = RateDetect.createRecognizer(app, new InitListener() {
			public void onInit(int code) {
			}
		});
		// Every parameter set reaches the activity, not only the last one.
		detect.setParameter("front_camera", "1");
		detect.setParameter("width", "240");
		detect.setParameter("height", "320");
		detect.startRateListening(recorder);
		FacedetectActivity activity = Robolectric.buildActivity(FacedetectActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertSame(activity, FacedetectActivity.detect);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		CustomCameraView view = ((CustomFrameView) content.getChildAt(0)).getcmview();
		assertEquals(240, view.getLayoutParams().width);
		assertEquals(320, view.getLayoutParams().height);
		Camera camera = createSurface(view);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		feed(camera, 1.2, 29000);
		assertTrue(recorder.monitors > 700);
		assertEquals(72, recorder.rates.get(recorder.rates.size() - 1), 3);
		assertNull(recorder.result);
		assertFalse(activity.isFinishing());

		feed(camera, 1.2, 2000);
		JSONObject result = new JSONObject(recorder.result);
		assertEquals("200", result.getString("resultcode"));
		assertEquals(72, result.getInt("heartrate"), 3);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void heartRateViewMeasures90OnlyWhileResumed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HeartRateView view = new HeartRateView(activity);
		activity.setContentView(view);
		Recorder recorder = new Recorder();
		view.setEmoRateListener(recorder);
		Camera camera = createSurface(view.customFrameView.getcmview());

		view.onBackPressed();
		feed(camera, 1.5, 2000);
		assertEquals(0, recorder.monitors);

		view.onStart();
		feed(camera, 1.5, 12000);
		assertEquals(1, recorder.begins);
		assertEquals(90, recorder.rates.get(recorder.rates.size() - 1), 3);
		view.onPause();
	}

	@Test
	public void countdownShows29AfterFirstTick() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HeartRateView view = new HeartRateView(activity);
		activity.setContentView(view);
		view.onStart();
		view.startCountDown();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		view.onPause();
		ViewGroup layout = (ViewGroup) view.getChildAt(0);
		TextView countDown = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("00:00:29", countDown.getText().toString());
	}
}
