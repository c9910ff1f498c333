package com.beldetra.sdk.heartrate;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*****************************************************
 *            CustomCameraView
 *****************************************************
 * The camera preview. While the face resume flag holds, it reads the pulse from the preview
 * frames: the brightness of the face region rises and falls with each beat.
 */
public class CustomCameraView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final String TAG = "CustomCameraView";
	/** 测量时长，与 HeartRateView 的30秒倒计时相同 */
	private static final long MEASURE_MS = 30000;
	/** The first heart rate comes after this much signal, then one a second. */
	private static final long FIRST_RATE_MS = 5000;
	/** Beats are counted over the last 10 s. */
	private static final long WINDOW_MS = 10000;
	/** The signal less its moving average over this span crosses zero upwards once a beat. */
	private static final long AVERAGE_MS = 1000;
	/** 180 beats a minute at most: crossings closer than this are noise. */
	private static final long MIN_BEAT_MS = 333;

	private Map params;
	Camera camera;
	private int previewWidth;
	private int previewHeight;
	private boolean faceResumeFlag = false;
	private EmoRateListener emoRateListener;
	private RateDetect.MsgHandler msgHandler = new RateDetect.MsgHandler(Looper.getMainLooper());

	/** When measuring started, 0 before. */
	private long startTime;
	private long nextRateTime;
	private int heartRate;
	/** Each measured frame's time and sum of Y over the face region (exact, unlike a mean). */
	private List<Long> times = new ArrayList<Long>();
	private List<Long> sums = new ArrayList<Long>();

	public CustomCameraView(Context context, Map params, String rc_type) {
		super(context);
		this.params = params;
		getHolder().addCallback(this);
	}

	/** Without a listener the results go to RateDetect's listener through RateDetect.MsgHandler. */
	public void setEmoRateListener(EmoRateListener emoRateListener) {
		this.emoRateListener = emoRateListener;
	}

	/** Frames are measured only while the flag holds; clearing it drops the measurement. */
	public void setFaceResumeFlag(boolean faceResumeFlag) {
		this.faceResumeFlag = faceResumeFlag;
		if (!faceResumeFlag) {
			startTime = 0;
			heartRate = 0;
			times.clear();
			sums.clear();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// "front_camera" 为 1 时用前置摄像头
		int facing = "1".equals(String.valueOf(params.get("front_camera")))
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing != facing) {
				continue;
			}
			try {
				camera = Camera.open(i);
				Camera.Size size = camera.getParameters().getPreviewSize();
				previewWidth = size.width;
				previewHeight = size.height;
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.startPreview();
			} catch (Exception e) {
				// 相机被占用或没有权限; surfaceDestroyed releases what was opened
				Log.e(TAG, "camera " + i, e);
				return;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** One NV21 frame: its Y plane comes first, a byte per pixel. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!faceResumeFlag) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		if (startTime == 0) {
			startTime = now;
			nextRateTime = now + FIRST_RATE_MS;
			if (emoRateListener != null) {
				emoRateListener.beginDetect();
			}
		}
		Rect face = FaceRectView.faceRect(previewWidth, previewHeight);
		long sum = 0;
		for (int y = face.top; y < face.bottom; y++) {
			for (int x = face.left; x < face.right; x++) {
				sum += data[y * previewWidth + x] & 0xff;
			}
		}
		times.add(now);
		sums.add(sum);
		double brightness = (double) sum / (face.width() * face.height());
		if (emoRateListener != null) {
			emoRateListener.monitor(brightness);
		} else {
			send(110, brightness);
		}
		if (now >= nextRateTime) {
			nextRateTime += 1000;
			int rate = beatsPerMinute(now);
			if (rate > 0) {
				heartRate = rate;
				if (emoRateListener != null) {
					emoRateListener.onHeartRateValue(rate);
				} else {
					send(130, (double) rate);
				}
			}
		}
		if (now - startTime >= MEASURE_MS) {
			String result = result();
			setFaceResumeFlag(false);
			if (emoRateListener != null) {
				emoRateListener.endDetect(result);
			} else {
				send(120, result);
			}
		}
	}

	private void send(int what, Object obj) {
		msgHandler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Beats a minute from the upward zero crossings, over the last seconds, of the signal less
	 * its moving average; 0 while fewer than three crossings are found.
	 */
	private int beatsPerMinute(long now) {
		int beats = 0;
		long first = 0;
		long last = 0;
		boolean below = false;
		long windowSum = 0;
		int from = 0;
		for (int i = 0; i < times.size(); i++) {
			long t = times.get(i);
			windowSum += sums.get(i);
			while (times.get(from) <= t - AVERAGE_MS) {
				windowSum -= sums.get(from++);
			}
			// 滑动平均满1秒后才计数
			if (t < startTime + AVERAGE_MS || t < now - WINDOW_MS) {
				continue;
			}
			long d = sums.get(i) * (i - from + 1) - windowSum;
			if (d < 0) {
				below = true;
			} else if (below) {
				below = false;
				if (beats == 0 || t - last >= MIN_BEAT_MS) {
					if (beats == 0) {
						first = t;
					}
					last = t;
					beats++;
				}
			}
		}
		if (beats < 3) {
			return 0;
		}
		double bpm = (beats - 1) * 60000.0 / (last - first);
		return (int) Math.round(Math.max(40, Math.min(180, bpm)));
	}

	/** The final result in the SDK's shape; resultcode "10000" when no heart rate was found. */
	private String result() {
		JSONObject json = new JSONObject();
		try {
			if (heartRate > 0) {
				json.put("resultcode", "200");
				json.put("reason", "检测成功");
				json.put("heartrate", heartRate);
			} else {
				json.put("resultcode", "10000");
				json.put("reason", "未检测到心率");
			}
			json.put("servertime", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
