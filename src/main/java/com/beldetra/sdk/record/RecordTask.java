/*
 * Records 8000 Hz mono 16-bit audio on a background task, 256 samples per pass, computing a
 * loudness value per block and passing each block's FFT to informationch2. informationch2 detects
 * word starts, word ends and pauses, and pushes peak loudness, dominant frequency and per-minute
 * rates into lyData. After a long pause that follows enough speech, or once after 50 s, the loop
 * uploads lyData through transfer and posts the reply as message 1201 to the handler thread
 * created in the constructor. Cancelling runs up_voice, which uploads the last segment, releases
 * the recorder and ends that thread. When file recording is on, raw PCM goes to a timestamped file
 * that RecordUtil converts to a matching wav.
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
 * 实现录音功能
 */
public class RecordTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * 实现傅里叶变换的实例
	 */
	private RealDoubleFFT transformer;
	/**
	 * 定义采样率
	 */
	private int frequence = 8000;
	/**
	 * 每次读取的采样点数
	 */
	private int bulengh = 256;
	/**
	 * 声音上升沿时期
	 */
	double xztime = 0;
	/**
	 * 声音停顿时长
	 */
	double alltime = 0;
	/**
	 * Holds a timestamp from when the frequency last fell below 30, then is replaced by the
	 * elapsed time when voiced blocks resume.
	 */
	double freqtime = 0;
	/**
	 * 声音采样频率
	 */
	float frequ2 = 8000;
	/**
	 * FFT变换的长度
	 */
	float lengfft = 256;
	/**
	 * 处于说话时期的标志位
	 */
	boolean wordflag = false;
	/**
	 * Set on every voiced block so that the frequency-below-30 branch stamps freqtime only once
	 * per run.
	 */
	boolean freqnullflag = false;
	/**
	 * 定义背景音阵列容量
	 */
	ArrayList<Double> fb_dArrayList = new ArrayList<Double>();
	/**
	 * Counts falling-loudness blocks since the last rise; only the first fall after a peak (fbflag
	 * == 0) reports maxdb.
	 */
	private int fbflag = 0;
	double maxdb = 0;
	float maxfre = 0;
	int freflag = 0;
	/**
	 * Running loudness peak inside the current word; reset to 0 when the word ends.
	 */
	double bingz = 0;
	/**
	 * 说话音长
	 */
	int voicelength = 0;
	/**
	 * Voiced blocks since the frequency last fell below 30; zero marks the first block of a new
	 * frequency run.
	 */
	int freqlength = 0;
	/**
	 * 说话速度
	 */
	double speedvoice = 0;
	/**
	 * sponetime and jztime hold the timestamp of the previous frequency or loudness peak, and are
	 * briefly replaced by the interval since it; jzdata is that interval as a per-minute rate.
	 */
	double sponetime = 0;
	double jztime = 0;
	double jzdata = 0;
	/**
	 * 三项用于判断front and back,lower and higher
	 */
	boolean flag0 = false;
	boolean flag1 = false;
	boolean flag2 = false;
	/**
	 * 实时声音大小
	 */
	int newde = 0;
	/**
	 * Frequency estimate of the current block in Hz; set to 0 on quiet blocks.
	 */
	float fre = 0;
	/**
	 * 字数统计
	 */
	int wordnumber = 0;
	/**
	 * Blocks read so far: blocks 11 to 39 sample background loudness, block 40 sets db_db, and
	 * analysis runs from block 41.
	 */
	int time = 0;
	/**
	 * Calibration offset, 44 minus the average background loudness, subtracted from both
	 * thresholds; a background average of 50 gives -6, raising the start threshold to 67 and the
	 * continue threshold to 51.
	 */
	int db_db = 0;
	int mapdb = 0;
	/**
	 * BASE_MAX must be exceeded to start a word; BASE_NORMAL must be exceeded to keep one going.
	 */
	private int BASE_NORMAL = 45;
	private int BASE_MAX = 61;
	/**
	 * TAG字符串
	 */
	private String TAG = "uploadvoicetag";
	/**
	 * Loop condition for doInBackground; cleared by up_voice and by the cancel check.
	 */
	boolean isRecording = true;
	/**
	 * Allows the single forced split after 50 s; cleared by any split.
	 */
	boolean firststarttag = true;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Cleared in the constructor when external storage is not mounted, because rootPath is then
	 * never set.
	 */
	private boolean isRecordFlag = false;

	AudioRecord record;
	// 回声消除与噪声抑制，录音结束时随录音一起释放
	AcousticEchoCanceler aec;
	NoiseSuppressor noiseSuppressor;

	/**
	 * Stream for the current raw file; closed and replaced at each accepted segment split.
	 */
	FileOutputStream fos = null;
	String audioName = "";
	String wavAudioName = "";
	private String rootPath;
	/**
	 * A pause longer than MAX_PAUSE_TIME ms can end a sentence, but only after more than
	 * MIN_SENTENCE_TIME ms of speech.
	 */
	private int MAX_PAUSE_TIME = 1000;
	private int MIN_SENTENCE_TIME = 2000;
	boolean finishtag = false;
	/**
	 * timebegin marks the start of the current segment; timespan is the time since it, measured on
	 * every analysed block.
	 */
	long timebegin = 0, timespan = 0;
	/**
	 * Set by informationch2 or by the 50 s check and consumed on the next pass of the recording
	 * loop.
	 */
	boolean reanalysis = false;
	/**
	 * Speaking time carried over from pauses that came too early to split; once it exceeds
	 * MIN_SENTENCE_TIME, the next long pause splits.
	 */
	double speaktimecount = 0;
	/**
	 * Runs on its own thread, started from onCancelled, because it makes a network upload.
	 */
	Runnable up_voice = new Runnable() {
		@Override
		public void run() {
			String retstr = "";
			// A segment younger than 2000 ms is not uploaded; result code "10000" is reported
			// instead.
			if (System.currentTimeMillis() - timebegin > 2000) {
				final NetTransfer net = new NetTransfer();
				retstr = net.uploadVoice("https://api.voicesdk.example/api.php", SDKAppInit.AID, lyData, rc_type);
				// The reply is reduced to rc_main, result_id and rc_main_value on "200", or to
				// reason otherwise, plus resultcode and servertime.
				JSONObject respone = new JSONObject();
				try {
					JSONObject jsonObject = new JSONObject(retstr);
					String resultcode = jsonObject.getString("resultcode");
					String servertime = jsonObject.getString("servertime");
					if (resultcode.equals("200")) {
						String result = jsonObject.getString("result");
						JSONObject json1 = new JSONObject(result);
						respone.put("rc_main", json1.getString("rc_main"));
						respone.put("result_id", json1.getString("result_id"));
						respone.put("rc_main_value", json1.getString("rc_main_value"));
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
			finishtag = true;
			resultstring.add(retstr);
			// Clearing isRecording ends the loop if it is still running; record is null here only
			// if the error path in doInBackground already released it.
			isRecording = false;
			if (record != null) {
				record.stop();
				record.release();
			}
			if (aec != null) {
				aec.release();
			}
			if (noiseSuppressor != null) {
				noiseSuppressor.release();
			}
			emotionlistener.onEndOfSpeech();
			Message msgreport = new Message();
			String result = "";
			// Every queued result is followed by "&&", so a single result "X" is sent as "X&&".
			for (int j = 0; j < resultstring.size(); j++) {
				result = result + resultstring.get(j) + "&&";
			}
			msgreport.what = 1201;
			msgreport.obj = result;
			reporthandler.sendMessage(msgreport);
			resultstring.clear();
			reporthandler.getLooper().quitSafely();// 最后一条结果交出后结束上报线程
		}
	};

	/**
	 * Starts the "voice" HandlerThread whose looper drives reporthandler; that thread is ended by
	 * up_voice or by the error path in doInBackground.
	 */
	public RecordTask(Context ctx, SpeechEmotionListener emotionlistener, String rc_type, boolean isRecord) {
		this.rc_type = rc_type;
		isRecordFlag = isRecord;
		HandlerThread myLooperThread = new HandlerThread("voice");
		myLooperThread.start();
		Looper looper = myLooperThread.getLooper();
		reporthandler = new SpeechEmotionDetect.MsgVoiceHandler(looper);
		resultstring = new LinkedList<String>();
		this.emotionlistener = emotionlistener;
		mytask = this;
		// With the dialog enabled, ctx must be an Activity because of the cast; dismissing the
		// dialog cancels the task, which leads to onCancelled.
		if (SDKAppInit.RecordTaskAnimation == 1) {
			mProgressDialog = new ProgressDialog(ctx);
			mProgressDialog.setMessage("请对着话筒说话，点击屏幕停止");
			mProgressDialog.setCancelable(true);
			myactivity = (Activity) ctx;
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					RecordTask.this.cancel(true);
				}
			});
		}
		// Recordings go to a folder under external storage; without mounted storage, file
		// recording is turned off.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			rootPath = Environment.getExternalStorageDirectory().getPath() + "/beldetra";
			File f = new File(rootPath);
			if (!(f.exists())) {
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

	/**
	 * 关闭进度对话框
	 */
	@Override
	protected void onPostExecute(Void v) {
		// Runs only when the loop ends without cancellation; myactivity is null when no dialog was
		// created.
		if (myactivity != null) {
			myactivity.runOnUiThread(new Runnable() {
				public void run() {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * 当前任务实例
	 */
	static RecordTask mytask;

	/**
	 * 自创求绝对值的算法
	 */
	private double powerj(double valuer, double vali, double valj) {
		// Sum of squares of three adjacent FFT outputs, used as a local energy to find the
		// strongest band.
		return Math.abs(valuer * valuer + vali * vali + valj * valj);
	}

	/**
	 * 自创保留2位小数的算法
	 */
	public double changep2(double value) {
		// new BigDecimal(double) keeps the exact binary value, so 3.14159 becomes 3.14, but a
		// value stored just below a half, such as 12.345, rounds down to 12.34.
		BigDecimal b = new BigDecimal(value);
		int saveBitNum = 2;
		double c = b.setScale(saveBitNum, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		return c;
	}
	/**
	 * 自创计算FFT的算法,用于完成声音参数计算
	 * 
	 * @param toTransform
	 */
	public void informationch2(double[]... toTransform) {
		// Called once per block with the block's FFT output; scans bins 2 to 255, then applies the
		// per-block decisions only on the last bin, using newde and the shared timing fields.
		double maxv = 0;
		double aver = 0;
		double ave3 = 0;
		double[] bounds = new double[2];
		int countt = 0;
		int i=0;
		mapdb = 0;
		// The detection threshold is three times the mean magnitude of bins 2 to 129.
		for (i = 2; i < 130; i++) {
			ave3 += Math.abs(toTransform[0][i]);
		}
		ave3 = ave3 / 128 * 3;
		// bounds[0] keeps the first bin above the threshold and bounds[1] the last, each mapped to
		// i * 8000 / 256 / 2 = i * 15.625 Hz, so bin 32 gives 500 Hz.
		for (i = 2; i < bulengh; i++) {
			if (Math.abs(toTransform[0][i]) > ave3) {
				if (countt == 0) {
					bounds[0] = i * frequ2 / lengfft / 2;
				} else {
					bounds[1] = i * frequ2 / lengfft / 2;
				}
				countt++;
			}
			if (i <= 128) {
				aver += Math.abs(toTransform[0][i]);
			}
			if (maxv <= powerj(toTransform[0][i - 2], toTransform[0][i - 1],
					toTransform[0][i])) {
				maxv = powerj(toTransform[0][i - 2], toTransform[0][i - 1],
						toTransform[0][i]);
			}
			if (BASE_MAX - db_db > newde & i == bulengh - 1) {
				fre = 0;
			}
			if (i == bulengh - 1) {
				// flag0 starts a word when loudness exceeds BASE_MAX - db_db and no word is
				// running; flag1 keeps one going above BASE_NORMAL - db_db; with db_db 0, 62
				// starts and 46 continues.
				flag0 = BASE_MAX - db_db < newde && voicelength == 0;
				flag1 = newde > BASE_NORMAL - db_db && voicelength != 0;
				flag2 = flag0 || flag1;
			}
			if (i == bulengh - 1 && flag2) {
				// Weighted toward the upper bound: bounds of 300 and 900 Hz give (1800 + 300) / 3
				// = 700.
				fre = (int) (2 * bounds[1] + bounds[0]) / 3;
				// Loudness climbs in bingz; the first drop after a rise reports the peak, plus a
				// peak rate of 60 / interval * 1000 per minute, so 500 ms gives 120; intervals
				// outside 0 to 10 s are skipped.
				if (bingz < newde) {
					bingz = newde;
					fbflag = 0;
				}
				if (bingz > newde) {
					maxdb = bingz;
					if (fbflag == 0) {
						lyData.getLyst(maxdb);
						jztime = System.currentTimeMillis() - jztime;
						if (jztime > 0 && jztime < 10 * 1000) {
							jzdata = changep2(60 / jztime * 1000);
							lyData.getLyjz(jzdata);
						}
						jztime = System.currentTimeMillis();
					}
					bingz = newde;
					fbflag++;
				}
				// The same peak tracking for frequency, reporting the peak via getLyhz and its
				// per-minute rate via getLysp.
				if (maxfre < fre) {
					maxfre = fre;
					freflag = 0;
				} else if (maxfre > fre) {
					if (freflag == 0) {
						lyData.getLyhz(maxfre);
						sponetime = System.currentTimeMillis() - sponetime;
						if (sponetime > 0 && sponetime < 10 * 1000) {
							speedvoice = changep2(60 / sponetime * 1000);
							lyData.getLysp(speedvoice);
						}
						sponetime = System.currentTimeMillis();
					}
					maxfre = fre;
					freflag++;
				}
				// On the first voiced block of a word, alltime becomes the pause since the
				// previous word ended, reported as a rate if under 50 s.
				if (voicelength == 0) {
					xztime = System.currentTimeMillis();// 一个字从此开始计时
					alltime = System.currentTimeMillis() - alltime;
					if (alltime < 50 * 1000 && alltime > 0) {
						double pause = changep2(60 / alltime * 1000);
						lyData.getLypa(pause);
						Log.e(TAG, "停顿:" + alltime);
						// After a pause above 1000 ms, speaking time is segment age minus the
						// pause; a segment begun 5000 ms ago with a 1500 ms pause gives 3500 ms
						// and splits, while shorter speech is added to speaktimecount and the
						// segment restarts.
						if (alltime > MAX_PAUSE_TIME) {
							double speaktime = System.currentTimeMillis()
									- timebegin - alltime;
							Log.e(TAG, "有效时长:" + speaktime);
							if (speaktime > MIN_SENTENCE_TIME || speaktimecount > MIN_SENTENCE_TIME) {
								speaktimecount = 0;
								reanalysis = true;
								firststarttag = false;
								Log.e(TAG, "断句---------------------");
							}else {
								speaktimecount+=speaktime;
								timebegin = System.currentTimeMillis();
							}
						}
					}
				}
				// First voiced block since the frequency fell below 30: the gap since then is
				// reported as a per-minute rate via getLyxd.
				if (freqlength == 0) {
					freqtime = System.currentTimeMillis() - freqtime;
					if (freqtime > 0 && freqtime < 10 * 1000) {
						double pausea = changep2(60 / freqtime * 1000);
						lyData.getLyxd(pausea);
					}
				}
				freqlength++;
				freqnullflag = true;
				voicelength++;
				wordflag = true;
			}
			// A frequency under 30 Hz ends the frequency run and stamps its end time.
			if (i == bulengh - 1 & fre < 30 & freqnullflag) {
				freqtime = System.currentTimeMillis();
				freqnullflag = false;
				fre = 0;
				freqlength = 0;
			}
			// Loudness under BASE_NORMAL - db_db ends the word: xztime becomes its duration,
			// alltime stamps its end for the next pause, and the peak trackers reset.
			if (i == bulengh - 1 & newde < BASE_NORMAL - db_db & wordflag) {
				xztime = System.currentTimeMillis() - xztime;
				try {
					double speed = changep2(60 / xztime * 1000);
					Log.i(TAG,
							"字数:" + wordnumber++ + "音长:" + voicelength
									+ "持续:" + xztime / 1000 + "::" + speed);

				} catch (Exception e) {
					e.printStackTrace();
				}
				alltime = System.currentTimeMillis();
				wordflag = false;
				bingz = 0;
				maxfre = 0;
				voicelength = 0;
			}
		}
		aver = maxv / aver * 126;
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
	}

	/**
	 * Handler on the "voice" thread; resultstring queues replies until up_voice sends them
	 * together.
	 */
	SpeechEmotionDetect.MsgVoiceHandler reporthandler;
	List<String> resultstring;
	private String rc_type;
	private SpeechEmotionListener emotionlistener;

	/**
	 * 任务取消时上传分析数据并保存录音
	 */
	@Override
	protected void onCancelled() {
		// Runs on the main thread after cancel(true); the final upload and the recorder release
		// happen in up_voice.
		Log.i(TAG, "onCancelled() called");
		super.onCancelled();
		new Thread(up_voice).start();
		if (mProgressDialog != null) {// 取消时不走onPostExecute，在此关闭进度框
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Closes the current raw file and converts it to wav on another thread.
		if (isRecordFlag) {
			Log.e("segment", "over" + audioName);
			try {
				fos.close();
				new Thread(new RecordUtil(audioName, wavAudioName, frequence,
						bulengh)).start();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 初始化情感数据
	 */
	private void initdata() {
		// A fresh LyData per recording; later segments reuse it through clearall.
		lyData = new LyData();
	}

	/**
	 * Uploads lyData for one segment on the recording thread and posts the reply as 1201 without
	 * the "&&" suffix; returns false on code "10000" or an unparseable reply, and the caller then
	 * keeps writing to the same raw file.
	 */
	private boolean transfer(String wavAudioName) {
		boolean retboolean = true;
		final NetTransfer net = new NetTransfer();
		String retstr = net.uploadVoice("https://api.voicesdk.example/api.php", SDKAppInit.AID, lyData, rc_type);
		JSONObject respone = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(retstr);
			String resultcode = jsonObject.getString("resultcode");
			String servertime = jsonObject.getString("servertime");
			if (resultcode.equals("200")) {
				String result = jsonObject.getString("result");
				JSONObject json1 = new JSONObject(result);
				respone.put("rc_main", json1.getString("rc_main"));
				respone.put("result_id", json1.getString("result_id"));
				respone.put("rc_main_value", json1.getString("rc_main_value"));
			} else {
				respone.put("reason", jsonObject.getString("reason"));
				Log.i("RESULTTAG", jsonObject.getString("reason"));
				if (resultcode.equals("10000")) {
					retboolean = false;
				}
			}
			respone.put("resultcode", resultcode);
			respone.put("servertime", servertime);
			if (isRecordFlag) {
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
			retboolean = false;
		}
		Log.e("RecordTask", "segment");
		Message msgreport = new Message();
		msgreport.what = 1201;
		msgreport.obj = retstr;
		reporthandler.sendMessage(msgreport);
		resultstring.clear();
		return retboolean;
	}

	private LyData lyData;
	private Activity myactivity;

	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// The recorder buffer is twice the platform minimum for these settings.
			int bufferSize = AudioRecord.getMinBufferSize(frequence,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequence,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
			// The effects are bound to the recorder's session and released with it in up_voice or
			// in the error path.
			if (isAECAailable()) {
				aec = AcousticEchoCanceler.create(record
						.getAudioSessionId());
				int resultCode = aec.setEnabled(true);
				if (0 == resultCode) {
					Log.d(TAG, "aec-->success");
				}
			}
			if (isNSAvailable()) {
				noiseSuppressor = NoiseSuppressor.create(record
						.getAudioSessionId());
				int resultCode = noiseSuppressor.setEnabled(true);
				if (0 == resultCode) {
					Log.d(TAG, "ns-->success");
				}
			}
			long curTime = System.currentTimeMillis();
			if (isRecordFlag) {
				// The raw file and its wav share one timestamp, so each segment's pair of names
				// matches.
				audioName = rootPath + "/" + curTime + ".raw";
				wavAudioName = rootPath + "/" + curTime + ".wav";
				File file = new File(audioName);
				fos = new FileOutputStream(file);
			}
			// 开始录音
			record.startRecording();
			emotionlistener.onBeginOfSpeech();
			// 定义缓冲变量
			initdata();
			timebegin = System.currentTimeMillis();
			short[] buffer = new short[bulengh];
			double[] buffer0 = new double[bulengh];
			transformer = new RealDoubleFFT(bulengh);
			// 定义循环，根据循环变量进行音频数据
			while (isRecording) {
				long v = 0;
				// 终止录音条件
				if (isCancelled()) {
					isRecording = false;
					return null;
				}
				time++;
				int bufferReadResult = record.read(buffer, 0, bulengh);
				// Each 16-bit sample is two bytes, so only bufferReadResult * 2 bytes of the
				// converted buffer are written.
				if (isRecordFlag && bufferReadResult > 0) {// 只写入本次读到的数据
					fos.write(BytesTransUtil.getInstance().Shorts2Bytes(buffer), 0, bufferReadResult * 2);
				}
				for (int i = 0; i < bufferReadResult; i++) {
					// v sums squared samples as a long; each product is at most 2^30, and 256 of
					// them fit easily.
					v += buffer[i] * buffer[i];
					buffer0[i] = buffer[i] / 32767.0;
				}
				// Skipping all-zero blocks avoids taking log10 of 0.
				if (v != 0) // 至少有一个是大于0的才有意义
				{
					// 计算分贝值
					int db = (int) (20 * Math.log10(Math.sqrt(v / bufferReadResult) / 32768.0)) + 90;
					if (db < 0) {
						db = 0; // 如果小于0直接把音量调为0
					}
					newde = db;
					if (SDKAppInit.DEBUG) {
						Log.i(TAG, "声 :" + db);
					}
					emotionlistener.onVolumeChanged(db);
				}
				// timebegin restarts before the upload, so the next segment is timed from here.
				if (reanalysis) {
					timebegin = System.currentTimeMillis();
					boolean requestFlag = transfer(wavAudioName);
					fb_dArrayList.clear();
					lyData.clearall();
					reanalysis = false;
					// The raw file is rotated only when recording is on and the upload was
					// accepted.
					if (isRecordFlag && requestFlag) {
						Log.e("segment", "while" + audioName);
						fos.close();
						new Thread(new RecordUtil(audioName, wavAudioName, frequence,
								bulengh)).start();
						long curTime1 = System.currentTimeMillis();
						audioName = rootPath + "/" + curTime1 + ".raw";
						wavAudioName = rootPath + "/" + curTime1 + ".wav";
						File file = new File(audioName);
						fos = new FileOutputStream(file);
					}
				}
				// Blocks 11 to 39 give 29 background samples; skipping the first 10 leaves out the
				// recorder's start-up.
				if (time > 10 & time < 40) {
					fb_dArrayList.add((double) newde);
				}
				if (time == 40) {
					double k = 0;
					int leng = fb_dArrayList.size();
					if (leng > 0) {
						for (int i = 0; i < leng; i++) {
							k += fb_dArrayList.get(i);
						}
						// A background average of 40 gives db_db = 4, lowering the thresholds to
						// 57 and 41.
						db_db = (int) (44 - changep2(k / leng));
						Log.e(TAG, "平均值:" + changep2(k / leng) + "调整值：" + db_db);
					}
				}
				// informationch2 then reads buffer0 as the transform output, so the transform must
				// come first.
				transformer.ft(buffer0);
				if (time > 40) {
					/*
					 * FFT算法变换 输入的是傅里叶变换之后，FFT算法计算
					 */
					informationch2(buffer0);
					timespan = System.currentTimeMillis() - timebegin;
					// Forces one split after 50 s if no pause-based split has happened yet.
					if (timespan > 50000 && firststarttag) {
						reanalysis = true;
						firststarttag = false;
					}
				}
			}
			Log.v("The DOS available:", "::");
		} catch (Exception e) {

			e.printStackTrace();
			// On a failure without cancellation, up_voice never runs, so this releases everything
			// itself and reports "20012" in up_voice's "&&" format before ending the handler
			// thread.
			if (!isCancelled()) {// 录音、音效或写文件出错：释放录音与音效、关闭文件，结束并上报错误
				if (record != null) {
					record.release();
					record = null;// 之后的取消不再停止已释放的录音
				}
				if (aec != null) {
					aec.release();
				}
				if (noiseSuppressor != null) {
					noiseSuppressor.release();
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
		}

		return null;
	}

	@SuppressLint("NewApi")
	private static boolean isAECAailable() {
		return AcousticEchoCanceler.isAvailable();
	}

	@SuppressLint("NewApi")
	private static boolean isNSAvailable() {
		return NoiseSuppressor.isAvailable();
	}
}
