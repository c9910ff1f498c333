/*
 * Records microphone audio at 8000 Hz in frames of 256 samples on a background thread and derives
 * a loudness level for every frame. After a warm-up period it extracts features from each frame's
 * spectrum into LyData: peaks, frequency, speaking rate and pauses. The features are uploaded with
 * the birthday once 50 seconds have passed, and again when the task is cancelled, which runs
 * up_voice on a new thread to upload, stop the microphone and post the final result. Results reach
 * ChildCryDetect.MsgVoiceHandler as message 1201 on a dedicated looper thread. When saving is
 * enabled and external storage is mounted, raw PCM is written to files that RecordUtil turns into
 * WAV.
 */
package com.beldetra.sdk.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beldetra.sdk.netaccess.NetTransfer;
import com.beldetra.sdk.tools.RealDoubleFFT;
import com.beldetra.sdk.util.BytesTransUtil;
import com.beldetra.sdk.util.RecordUtil;
import com.beldetra.sdk.util.SDKAppInit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音线程
 * 
 */
public class ChildCryTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * The microphone source; it is stopped and released either by up_voice or by the error path in
	 * doInBackground.
	 */
	AudioRecord record;
	private Activity myactivity;
	private int frequence = 8000;
	/**
	 * Samples per read and also the FFT size; at 8000 Hz one frame covers 256 / 8000 = 32 ms.
	 */
	private int bulengh = 256;// 数据帧长度
	private ChildCryListener emotionlistener;
	private RealDoubleFFT transformer;
	/**
	 * Points to the most recently constructed task; each new constructor call overwrites it.
	 */
	static ChildCryTask mytask;// 返回正在录音线程的引用
	private LyData lyData;
	private String birthday=null;
	@SuppressWarnings("deprecation")
	public ChildCryTask(Context cts, ChildCryListener emotionlistener,
			String childbirth, boolean isRecord) {
		this.birthday=childbirth;
		isRecordFlag = isRecord;
		// The handler runs on this thread's looper, so listener callbacks from MsgVoiceHandler run
		// here and not on the UI thread; the looper is quit after the final report or the error
		// report.
		HandlerThread myLooperThread = new HandlerThread("voice");// 创建新的线程
		myLooperThread.start();
		Looper looper = myLooperThread.getLooper();
		reporthandler = new ChildCryDetect.MsgVoiceHandler(looper);

		resultstring = new LinkedList<String>();
		this.emotionlistener = emotionlistener;
		mytask = this;
		// This path casts the context to Activity, so with the animation enabled the caller must
		// pass an Activity; cancelling the dialog cancels the task.
		if (SDKAppInit.RecordTaskAnimation == 1) {
			mProgressDialog = new ProgressDialog(cts);
			mProgressDialog.setMessage("请对着话筒说话，点击屏幕停止");
			mProgressDialog.setCancelable(true);
			myactivity = (Activity) cts;
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ChildCryTask.this.cancel(true);
				}
			});

		}
		// Saving needs mounted external storage; without it isRecordFlag is forced to false and no
		// files are written, whatever the caller asked for.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			rootPath = Environment.getExternalStorageDirectory().getPath()
					+ "/beldetra";
			File f = new File(rootPath);
			if (!f.exists()) {
				f.mkdir();
			}
		} else {
			isRecordFlag = false;
		}
	}

	@Override
	protected void onPreExecute() {

		if (SDKAppInit.RecordTaskAnimation == 1) {
			mProgressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(Void v) {
		// myactivity is set only on the dialog path, so without the animation there is nothing to
		// dismiss here.
		if (myactivity != null) {
			myactivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}

			});
		}
	}

	/**
	 * Energy of three consecutive spectrum values; informationch2 uses it to track the strongest
	 * band.
	 */
	private double powerj(double a, double b, double c) {

		return Math.abs(a * a + b * b + c * c);
	}

	/**
	 * Rounds half up to two decimals, for example 120.456 becomes 120.46; every rate sent to
	 * LyData passes through here.
	 */
	public double changep2(double doValue) {
		BigDecimal b = new BigDecimal(doValue);
		int saveBitNum = 2;
		double c = b.setScale(saveBitNum, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		return c;
	}

	/**
	 * These timestamps start at 0, so the first difference equals the current epoch time and falls
	 * outside the bounded windows that guard each rate.
	 */
	double xztime = 0;
	double alltime = 0;
	double freqtime = 0;
	float frequ2 = 8000;
	float lengfft = 256;
	boolean wordflag = false;
	boolean freqnullflag = false;

	ArrayList<Double> fb_dArrayList = new ArrayList<Double>();
	private int fbflag = 0;
	double maxdb = 0;
	float maxfre = 0;
	int freflag = 0;
	double bingz = 0;
	int voicelength = 0;
	int freqlength = 0;
	double speedvoice = 0;
	double sponetime = 0;
	double jztime = 0;
	double jzdata = 0;
	boolean flag0 = false, flag1 = false, flag2 = false;
	int newde = 0;
	float fre = 0;
	int wordnumber = 0;
	int time = 0;
	int db_db = 0;
	int mapdb = 0;
	/**
	 * Loudness thresholds on the 0 to 90 scale computed in doInBackground, both lowered by db_db:
	 * a word starts above 61 and continues while the level stays above 45.
	 */
	private int BASE_NORMAL = 45, BASE_MAX = 61;
	private String TAG = "uploadvoicetag";

	// 对一帧频谱数据提取声强、频率、停顿等特征并写入lyData
	public void informationch2(double[]... ds) {


		int i;
		double b = 0, m = 0;
		double maxv = 0;

		// Threshold m is three times the mean magnitude of bins 2 to 129, so only bins well above
		// the average count as tones.
		for (i = 2; i < 130; i++) {
			m = m + Math.abs(ds[0][i]);// 首位过滤
		}
		m = m / 128 * 3;
		int countt = 0;
		double[] a_b = new double[2];
		mapdb = 0;
		// Across bins 2 to 255, the first bin above m sets a_b[0] and the last one sets a_b[1];
		// bin i maps to i * 8000 / 256 / 2 Hz, so bin 64 is 1000 Hz.
		for (i = 2; i < bulengh; i++) {

			if (Math.abs(ds[0][i]) > m) {
				if (countt == 0) {

					a_b[0] = i * frequ2 / lengfft / 2;// 频率
				} else {
					a_b[1] = i * frequ2 / lengfft / 2;
				}
				countt++;
			}
  
			if (i <= 128) {
				b = b + (Math.abs(ds[0][i]));
			}
			if (maxv <= powerj(ds[0][i - 2], ds[0][i - 1], ds[0][i])) {
				maxv = powerj(ds[0][i - 2], ds[0][i - 1], ds[0][i]);
			}

			// The speech decision runs once per frame, at the last bin, using the newde that
			// doInBackground set for this frame. With db_db at 0, a new word needs newde above 61,
			// while an open word (voicelength not 0) stays open down to 46.
			if (i==bulengh-1) {// 根据幅值和声强来定是否说话和转换关系式

				flag0 = BASE_MAX-db_db < newde && voicelength == 0;// BASE_MAX为起始说话时的基准声强
				flag1 = newde > BASE_NORMAL-db_db && voicelength != 0;// BASE_NORMAL为说话声音的基准声强
				flag2=flag0||flag1;

			}

			// A quiet frame clears fre; if flag2 still holds, the next step sets it again.
			if (i==bulengh-1 & BASE_MAX-db_db > newde) {// 声音很小时，可认为是静音
				fre=0;
			}

			if (i==bulengh-1 & flag2) {// 说话开始

				// Frequency estimate weighted toward the last loud bin: a_b[0] = 500 and a_b[1] =
				// 1000 give (2000 + 500) / 3 = 833.
				fre=(int)((2*a_b[1]+a_b[0])/3);
				// bingz follows rising loudness; the first drop after a rise (fbflag 0) records
				// the peak and the rate between peaks, and later drops only lower bingz.
				if (bingz < newde) {
					bingz = newde;
					fbflag = 0;
				}

				if (bingz > newde) {// 对幅值取点
					maxdb = bingz;
					if (fbflag == 0) {
						lyData.getLyst(maxdb);
						jztime = System.currentTimeMillis() - jztime;
						if (jztime > 0 && jztime < 10000) {
							// Turns the interval between peaks into events per minute: 500 ms
							// gives 60 / 500 * 1000 = 120; intervals of 10 s or more are skipped.
							jzdata = (changep2((60 / jztime) * 1000));
							lyData.getLyjz(jzdata);
						}
						jztime = System.currentTimeMillis();
					}
					bingz = newde;// 重新赋值
					fbflag++;

				}
				// Frequency uses the same peak-then-drop scheme: the peak frequency goes to
				// getLyhz and the rate between frequency peaks goes to getLysp.
				if (maxfre < fre) {
					maxfre = fre;
					freflag = 0;
				} else if (maxfre > fre) {
					if (freflag == 0) {

						lyData.getLyhz(maxfre);
						sponetime = System.currentTimeMillis() - sponetime;
						 
						if (sponetime > 0 && sponetime < 10000) {
							speedvoice = changep2((60 / sponetime) * 1000);
							
							lyData.getLysp(speedvoice);
						}
						sponetime = System.currentTimeMillis();
					}
					maxfre = fre;
					freflag++;

				}

				// First speaking frame of a word: alltime becomes the gap since the last word
				// ended, and that gap is sent as a per-minute pause rate if it is under 50 s.
				if (voicelength == 0) {// 即当说话之间停顿（两个字之间的空白时间）
					xztime = System.currentTimeMillis();// 一个字从此开始计时
					alltime = System.currentTimeMillis() - alltime;
					if (alltime < 50000 && alltime > 0) {
						double pause = (changep2((60 / alltime) * 1000));
							lyData.getLypa(pause);
							Log.e(TAG, "停顿:" + alltime);
					}
				}

				// First speaking frame after fre fell below 30: the time since then goes to
				// getLyxd as a per-minute rate.
				if (freqlength == 0) {// 即当说话之间停顿（两个字之间的空白时间）
					freqtime = System.currentTimeMillis() - freqtime;
					if (freqtime > 0 && freqtime < 10000) {
						double pausea = changep2(60 / freqtime * 1000);
						lyData.getLyxd(pausea);
					}
				}

				freqlength++;
				freqnullflag = true;

//声强、幅值、频率
				voicelength++;
				wordflag = true;

			}
			// A frame with fre under 30 that follows a speaking frame starts timing a frequency
			// gap and reopens the freqlength check.
			if (i==bulengh-1&fre < 30 && freqnullflag) {// 频率为零时，即一个字中的截止
				freqtime = System.currentTimeMillis();
				freqnullflag = false;
				fre = 0;
				freqlength = 0;
			}

			// A word ends when loudness falls below 45 - db_db; the word is logged and the
			// per-word peaks are reset, so the next word starts fresh.
			if (i==bulengh-1& newde < BASE_NORMAL-db_db && wordflag) {// 判断一个字是否已经完整

				xztime = System.currentTimeMillis() - xztime;// 说完一个字的时间
				try {
					double speed = (changep2((60 / xztime) * 1000));
					Log.i(TAG, "字数:" + wordnumber++ + "音长:" + voicelength
							+ "持续:" + xztime / 1000 + "::" + speed);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// alltime now holds the moment the word ended; the pause measurement at the next
				// word start reads it.
				alltime = System.currentTimeMillis();

				wordflag = false;

				bingz = 0;
				maxfre = 0;
				voicelength = 0;

			}

		}

		double rate_moments = maxv / b * 126;

	}

	private String rootPath;
	// 标记是否保存录音文件
	private boolean isRecordFlag = false;

	// 标记当前是在录音还是未录音(true为正在录音，false为不在录音)
	boolean isRecording = true;
	boolean firststarttag = true;

	private ProgressDialog mProgressDialog = null;
	ChildCryDetect.MsgVoiceHandler reporthandler;
	/**
	 * Pending result strings; up_voice joins them into one report and transfer clears them.
	 */
	List<String> resultstring;

	@Override
	protected void onCancelled() {
		Log.i(TAG, "onCancelled() called");
		super.onCancelled();
		// Cancellation starts the final upload on a new thread; that thread also sets isRecording
		// to false and stops the microphone.
		new Thread(up_voice).start();
		if (mProgressDialog != null) {// 取消时不走onPostExecute，在此关闭进度框
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// Closes the current raw file and converts it to WAV using the same sample rate and frame
		// length.
		if (isRecordFlag) {
			Log.e("segment", "over" + audioName);
			try {
				fos.close();// 关闭数据输出流
				new Thread(new RecordUtil(audioName, wavAudioName, frequence,
						bulengh)).start();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	// 起始一回合的时候，判断算法的变量需要重新初始化一下
	private void initdata() {
		// Creates a fresh LyData at the start of each run, so features from an earlier task are
		// never reused.
		lyData=new LyData();
	}

	/**
	 * Uploads the features collected so far and posts the reshaped reply to reporthandler. It
	 * returns false if the reply cannot be parsed or carries resultcode 10000, and doInBackground
	 * uses that result to decide whether to start a new recording file.
	 */
	private boolean transfer(String wavAudioName) {
		boolean flag = true;
		NetTransfer net = new NetTransfer();
		String retstr = net.detectChildCry("https://api-test.sdk-vendor.example/api.php",SDKAppInit.AID,lyData,birthday);
		JSONObject respone = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(retstr);
			String resultcode = jsonObject.getString("resultcode");
			String servertime = jsonObject.getString("servertime");

			if (resultcode.equals("200")) {

				String result = jsonObject.getString("result");
				JSONObject json1 = new JSONObject(result);

				respone.put("rc_main", json1.getString("rc_main"));

			} else {

				respone.put("reason", jsonObject.getString("reason"));
				Log.i("RESULTTAG", jsonObject.getString("reason"));
				if(resultcode.equals("10000")){
					flag=false;
				}
			}
			respone.put("resultcode", resultcode);
			respone.put("servertime", servertime);
			if (isRecordFlag) {
				// recordpath names the WAV file that doInBackground converts the current raw file
				// into after a successful upload.
				respone.put("recordpath", wavAudioName);
			}
			retstr = respone.toString();
			Log.i("recordtask", jsonObject.optString("reason"));
		} catch (JSONException e) {

			JSONObject jsonret = new JSONObject();
			try {
				jsonret.put("resultcode", "20012");
				jsonret.put("reason", e.getMessage());
				jsonret.put("servertime", System.currentTimeMillis());
				retstr = jsonret.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			flag = false;
		}
			Log.e("RecordTask", "segment");
			Message msgreport = new Message();
			msgreport.what = 1201;
			msgreport.obj = retstr;
			reporthandler.sendMessage(msgreport);
			resultstring.clear();
			return flag;
	}

	/**
	 * timebegin marks the start of the current upload window; it is set when recording starts and
	 * again before each timed upload.
	 */
	long timebegin = 0, timespan = 0;
	boolean reanalysis = false;
	double speaktimecount = 0;
	Runnable up_voice = new Runnable() {
		@Override
		public void run() {
			String retstr = "";// 发送给服务器后返回信息

			// If less than 2 s of features has been gathered since timebegin, no request is made
			// and a resultcode 10000 reply is built locally instead.
			if ((System.currentTimeMillis() - timebegin) > 2000L) {// 大于2秒
				NetTransfer net = new NetTransfer();
				retstr = net.detectChildCry("https://api-test.sdk-vendor.example/api.php",SDKAppInit.AID,lyData,birthday);
				JSONObject respone = new JSONObject();
				try {
					JSONObject jsonObject = new JSONObject(retstr);
					String resultcode = jsonObject.getString("resultcode");
					String servertime = jsonObject.getString("servertime");

					if (resultcode.equals("200")) {

						String result = jsonObject.getString("result");
						JSONObject json1 = new JSONObject(result);
						respone.put("rc_main", json1.getString("rc_main"));

					} else {

						respone.put("reason", jsonObject.getString("reason"));
						Log.i("RESULTTAG", jsonObject.getString("reason"));

					}
					respone.put("resultcode", resultcode);
					respone.put("servertime", servertime);
					if (isRecordFlag) {
						respone.put("recordpath", wavAudioName);
					}
					retstr = respone.toString();
					Log.i("recordtask", jsonObject.optString("reason"));
				} catch (JSONException e) {
					e.printStackTrace();
					JSONObject jsonret = new JSONObject();
					try {
						jsonret.put("resultcode", "20012");
						jsonret.put("reason", e.getMessage());
						jsonret.put("servertime", System.currentTimeMillis());
						retstr = jsonret.toString();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				JSONObject jsonret = new JSONObject();
				try {
					jsonret.put("resultcode", "10000");

					jsonret.put("reason", "传入的参数不正确!");
					jsonret.put("servertime", System.currentTimeMillis());
					retstr = jsonret.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			// 将返回的结果交给reporthandler
			finishtag = true;

			// The final reply is added to any pending strings, and each string is sent followed by
			// "&&", so the listener receives one string to split on "&&".
			resultstring.add(retstr);
			// Stops the loop in doInBackground if it is still running, then stops and releases the
			// microphone from this thread.
			isRecording = false;
			if (null != record) {
				record.stop();
				record.release();
			}

			emotionlistener.onEndOfSpeech();

			Message msgreport = new Message();
			retstr = "";
			for (int j = 0; j < resultstring.size(); j++) {
				retstr = retstr + resultstring.get(j) + "&&";
			}

			msgreport.what = 1201;
			msgreport.obj = retstr;
			reporthandler.sendMessage(msgreport);
			resultstring.clear();
			// After quitSafely, messages already queued are still delivered but later sends are
			// dropped, so this must be the last report.
			reporthandler.getLooper().quitSafely();// 最后一条结果交出后结束上报线程
		}
	};
	FileOutputStream fos = null;// 录音输出文件,原始格式文件
	String audioName = "", wavAudioName = "";// 录音输出文件

	@Override
	@SuppressLint("NewApi")
	protected Void doInBackground(Void... arg0) {

		try {
			// 配置AudioRecord
			int bufferSize = AudioRecord.getMinBufferSize(frequence,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// The buffer is twice the platform minimum for 8000 Hz mono 16-bit PCM.
			record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					frequence, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

			long curTime = System.currentTimeMillis();
			// Both file names share the start time: the raw file is written while recording, and
			// RecordUtil produces the WAV file later.
			if (isRecordFlag) {

				audioName = rootPath + "/" + curTime + ".raw";
				wavAudioName = rootPath + "/" + curTime + ".wav";
				File file = new File(audioName);

				fos = new FileOutputStream(file);

			}
			record.startRecording();
			emotionlistener.onBeginOfSpeech();

			// 进行分类初始化值
			initdata();
			timebegin = System.currentTimeMillis();

			// 缓冲区
			short[] buffer = new short[bulengh];
			double[] buffer0 = new double[bulengh];
			transformer = new RealDoubleFFT(bulengh);

			// Each pass reads one frame, updates the loudness, possibly uploads, and then analyses
			// the frame's spectrum.
			while (isRecording) {
				long v = 0;

				if (this.isCancelled()) {
					isRecording = false;
					return null;
				}

				time++;
				// 从MIC保存数据到缓冲区
				int bufferReadResult = record.read(buffer, 0, bulengh);

				if (isRecordFlag) {

					// Each sample takes two bytes, so only bufferReadResult * 2 bytes of the
					// converted buffer are written.
					if (bufferReadResult > 0) {// 只写入本次读到的数据
						fos.write(BytesTransUtil.getInstance().Shorts2Bytes(
								buffer), 0, bufferReadResult * 2);
					}
				}

				// Sums the squared samples for the RMS value and scales each sample to about -1..1
				// for the FFT.
				for (int i = 0; i < bufferReadResult; i++) {
					v += buffer[i] * buffer[i];

					buffer0[i] = (buffer[i] / 32767.0);

				}

				// A zero sum, from silence or an empty read, leaves newde at the previous frame's
				// value and avoids dividing by zero.
				if (v != 0) {
					// 取平均根，注意这个地方
					double value = Math.sqrt(v / bufferReadResult);
					// 大小包含负数，所以这里 +90
					int db = (int) (20.0 * Math.log10(value / 32768.0)) + 90;
					if (db < 0) {
						db = 0;
					}

					newde = db;

					if (SDKAppInit.DEBUG) {
						Log.i(TAG, "声 :" + db);
					}

					emotionlistener.onVolumeChanged(db);
				}

				// Timed upload: the features are sent and then cleared, so the next window starts
				// empty.
				if (reanalysis) {

					timebegin = System.currentTimeMillis();
					// 耗时代码 调用识别引擎；

					boolean requestFlag=transfer(wavAudioName);

					fb_dArrayList.clear();
					lyData.clearall();
					reanalysis = false;

					if (isRecordFlag) {
						// After a successful upload, the current raw file is closed and converted,
						// and a new pair of file names starts from the current time.
						if(requestFlag){
						Log.e("segment", "while" + audioName);
						fos.close();// 关闭数据输出流
						new Thread(new RecordUtil(audioName, wavAudioName,
								frequence, bulengh)).start();

						curTime = System.currentTimeMillis();
						audioName = rootPath + "/" + curTime
								+ ".raw";
						wavAudioName = rootPath + "/" + curTime
								+ ".wav";
						File file = new File(audioName);
						fos = new FileOutputStream(file);
						}
					}
				}

				// 以上是对声音大小的值
				if (time > 10 & time < 40) {// 首位过滤

					// Frames 11 to 39 feed a loudness average that is only logged; the analysis
					// skips all frames up to 40, about 1.28 s.
					fb_dArrayList.add((double) newde);

				}
				if (time == 40) {

					int leng = fb_dArrayList.size();
					double k = 0;
					if (leng > 0) {

						for (int i = 0; i < leng; i++) {
							k += fb_dArrayList.get(i);
						}
						Log.e(TAG, "平均值:" + changep2(k /leng)+"调整值："+db_db );

					}

				}
				// ft is applied to buffer0 on every frame, and informationch2 then reads the same
				// array as its spectrum.
				transformer.ft(buffer0);
				if (time > 40) {
					// 启动分类识别

					informationch2(buffer0);
					timespan = System.currentTimeMillis() - timebegin;
					// Requests one timed upload once 50 s have passed since recording began;
					// firststarttag stops it from repeating.
					if (timespan > 50000L && firststarttag) {
						reanalysis = true;
						firststarttag = false;
					}

				}

			}

			Log.v("The DOS available:", "::");
		} catch (Exception e) {
			e.printStackTrace();
			// On a failure not caused by cancellation, the task frees the microphone and the file
			// itself, then reports resultcode 20012 in the same "&&"-terminated form that up_voice
			// uses.
			if (!isCancelled()) {// 录音或写文件出错：释放录音、关闭文件，结束并上报错误
				if (null != record) {
					record.release();
					record = null;// 之后的取消不再停止已释放的录音
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				emotionlistener.onEndOfSpeech();
				JSONObject jsonret = new JSONObject();
				try {
					jsonret.put("resultcode", "20012");
					jsonret.put("reason", e.toString());
					jsonret.put("servertime", System.currentTimeMillis());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Message msgreport = new Message();
				msgreport.what = 1201;
				msgreport.obj = jsonret.toString() + "&&";
				reporthandler.sendMessage(msgreport);
				reporthandler.getLooper().quitSafely();
			}
			return null;
		}
		return null;
	}
 

	private int MAX_PAUSE_TIME = 1000;
	private int MIN_SENTENCE_TIME = 2000;

	boolean finishtag = false;

	// 回声消除是否可用
	@SuppressLint("NewApi")
	private static boolean isAECAailable() {
		// Reports only whether the platform offers an acoustic echo canceler on this device.
		return AcousticEchoCanceler.isAvailable();
	}

	// 噪声抑制是否可用
	@SuppressLint("NewApi")
	private static boolean isNSAvailable() {
		return NoiseSuppressor.isAvailable();
	}

}
