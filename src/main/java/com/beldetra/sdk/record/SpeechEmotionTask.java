/*
 * Records microphone audio in a background task, measures each 512-sample buffer's loudness, and
 * runs an FFT to track word boundaries, pauses, loudness peaks and a rough pitch in a LyData
 * accumulator. The same buffers go to an iFlytek SpeechRecognizer, and each recognition result is
 * posted to the report handler as message 1301. When a long pause closes a long enough sentence,
 * or 50 seconds pass in the first segment, the loop uploads the features and posts message 1201.
 * On cancel, up_voice uploads what remains and ends the loop. Raw PCM can optionally be saved per
 * segment and converted to wav.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beldetra.sdk.netaccess.NetTransfer;
import com.beldetra.sdk.tools.RealDoubleFFT;
import com.beldetra.sdk.util.BytesTransUtil;
import com.beldetra.sdk.util.JsonParser;
import com.beldetra.sdk.util.RecordUtil;
import com.beldetra.sdk.util.SDKAppInit;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 说话情绪检测工具类
 *
 */
public class SpeechEmotionTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * Sample rate in Hz, used both for AudioRecord and for turning FFT indices into Hz in
	 * informationch2.
	 */
	private int frequence = 16000;
	/**
	 * Samples per read and FFT size; informationch2 treats index bulengh-1 as the end-of-buffer
	 * step where all per-buffer decisions are made.
	 */
	private int bulengh = 512;
	/**
	 * Millisecond timestamps held as doubles that switch meaning: xztime is a word's start, then
	 * its duration; alltime is the end of the last word, then the pause length; freqtime is the
	 * start of a frequency gap, then its length.
	 */
	double xztime = 0, alltime = 0, freqtime = 0;
	/**
	 * wordflag is true while a voiced stretch is open; freqnullflag is set by each voiced buffer
	 * and cleared once fre drops below 30.
	 */
	boolean wordflag = false, freqnullflag = false;
	/**
	 * Gets the dB of every loop pass and is cleared after each upload.
	 */
	ArrayList<Double> fb_dArrayList = new ArrayList<Double>();
	/** 进行傅里叶转换的类 */
	private RealDoubleFFT transformer;
	/**
	 * Counts falling-loudness buffers since the last rise; a peak is recorded only while it is 0,
	 * so only the first fall after a rise is recorded.
	 */
	private int fbflag = 0;
	double maxdb = 0;
	float maxfre = 0;
	int freflag = 0;
	/**
	 * Highest dB seen in the current rise; reset to 0 at each word end.
	 */
	double bingz = 0;
	/**
	 * Consecutive voiced buffers; 0 means the next voiced buffer starts a new word (voicelength)
	 * or ends a frequency gap (freqlength).
	 */
	int voicelength = 0, freqlength = 0;
	double speedvoice = 0, sponetime = 0, jztime = 0, jzdata = 0;
	boolean flag0 = false, flag1 = false, flag2 = false;
	/**
	 * Latest buffer dB; set only when the buffer's energy is nonzero, so a silent buffer keeps the
	 * previous value.
	 */
	int newde = 0;
	float fre = 0;
	/**
	 * db_db is subtracted from both thresholds and is 0 here, so the bounds stay 61 and 45.
	 */
	int wordnumber = 0, time = 0, db_db = 0, mapdb = 0;
	/**
	 * A word starts when newde exceeds BASE_MAX, continues while it stays above BASE_NORMAL, and
	 * ends when it falls below BASE_NORMAL.
	 */
	private int BASE_NORMAL = 45; // 最小的声音基数
	private int BASE_MAX = 61;
	private String TAG = "uploadvoicetag";
	AudioRecord record;
	/**
	 * Loop condition of doInBackground; cleared by up_voice and when cancellation is seen.
	 */
	boolean isRecording = true;//是否录音
	/**
	 * The 50-second forced upload fires only while this is true; any sentence split or forced
	 * upload clears it.
	 */
	boolean firststarttag = true;
	private ProgressDialog mProgressDialog = null;//进度对话框;
	private Activity myactivity;
	// 是否开启录音的标记
	private boolean isRecordFlag = false;
	FileOutputStream fos = null;
	private String rootPath;
	/**
	 * Rebuilt from the current millisecond time for each segment, so a .raw file and its .wav
	 * share one base name.
	 */
	String audioName = "", wavAudioName = "";//RAW音频文件保存路径
	private String rc_type;
	private SpeechRecognizer mSpeech;// 科大讯飞语义识别实例
	private int MAX_PAUSE_TIME = 1000;//最大停顿时间阈值
	private int MIN_SENTENCE_TIME = 2000;//一句话最短阈值
	private LyData lyData;//存储LY数据
	/**
	 * Start of the current recognizer session; the loop restarts recognition once 60000 ms have
	 * passed.
	 */
	private long xfTimeBegin;//语音识别重新启动计时器
	/**
	 * Receives message 1201 (emotion upload result or error JSON) and 1301 (raw recognizer JSON)
	 * on the "voice" thread.
	 */
	SpeechEmotionDetect.MsgVoiceHandler reporthandler; // 处理服务器反馈
	static SpeechEmotionTask mytask;
	/**
	 * Upload results waiting to be joined with "&&" into one 1201 message.
	 */
	List<String> resultstring;//情绪分析结果记录

	private SpeechEmotionListener emotionlistener;

	/**
	 * ctx is cast to Activity, so it must be one. The report handler is bound to a new
	 * HandlerThread, so its messages are handled off the UI thread.
	 */
	public SpeechEmotionTask(Context ctx, SpeechEmotionListener emotionlistener, String rc_type, boolean isRecord, String xfappid) {
		this.rc_type = rc_type;
		this.isRecordFlag = isRecord;
		//处理上传结果线程
		HandlerThread myLooperThread = new HandlerThread("voice");
		myLooperThread.start();
		Looper looper = myLooperThread.getLooper();
		reporthandler = new SpeechEmotionDetect.MsgVoiceHandler(looper);
		resultstring = new LinkedList<String>();

		this.emotionlistener = emotionlistener;
		mytask = this;
		myactivity = (Activity) ctx;
		if (SDKAppInit.RecordTaskAnimation == 1) {
			mProgressDialog = new ProgressDialog(ctx);
			mProgressDialog.setMessage("请对着话筒说话，点击屏幕停止");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) interrupts the worker, which ends the loop; onCancelled
							// then runs the final upload.
							cancel(true);
						}
					});
		}
		//建立情绪识别原始音频文件保存路径
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			rootPath = Environment.getExternalStorageDirectory().getPath() + "/beldetra";
			File f = new File(rootPath);
			if (!f.exists()) {
				f.mkdir();
			}
		}else{
			// Without mounted external storage, the raw audio file is never opened or written.
			isRecordFlag = false;
		}

		//语义识别语音听写
		// 应用程序初始化
		SpeechUtility.createUtility(myactivity, "appid=" + xfappid);
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mSpeech = SpeechRecognizer.createRecognizer(ctx, mInitListener);
		// 设置听写参数
		mSpeech.setParameter("domain", "iat");
		// 设置中文
		mSpeech.setParameter("language", "zh_cn");
		// 设置音频来源
		mSpeech.setParameter("audio_source", "-1");
		// 设置静默超时
		mSpeech.setParameter("vad_eos", "10000");
	}

	/**
	 * Runs on the UI thread before doInBackground; the dialog exists only when RecordTaskAnimation
	 * is 1.
	 */
	protected void onPreExecute() {
		if (SDKAppInit.RecordTaskAnimation == 1) {
			mProgressDialog.show();
		}
	}

	/**
	 * Runs only when doInBackground returns without the task being cancelled, for example after
	 * the error path; a cancelled task closes the dialog in onCancelled instead.
	 */
	protected void onPostExecute(Void v) {
		if (myactivity != null) {
			myactivity.runOnUiThread(new Runnable() {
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
	 * Power of a window of three consecutive FFT coefficients, as the sum of their squares.
	 */
	private double powerj(double a, double b, double c) {
		return Math.abs(b * b + a * a + c * c);
	}

	/**
	 * 精确两位小数
	 *
	 * @param i
	 * @return
	 */
	public double changep2(double i) {
		// BigDecimal(double) keeps the double's exact binary value, so half-up rounding acts on
		// that value; 1.005 becomes 1.0 because its double lies just below 1.005.
		BigDecimal b = new BigDecimal(i);
		int saveBitNum = 2;
		double c = b.setScale(saveBitNum, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		return c;
	}

	/**
	 * 分析傅里叶转换后的音频数据，提取声音特征
	 *
	 * @param ds
	 *            音频数据
	 */
	public void informationch2(double[]... ds) {
		double maxv = 0, aver = 0, aver3 = 0;
		double[] a_b = new double[2];
		int countt = 0;
		mapdb = 0;
		for (int i = 4; i < 260; i++) {
			aver3 += Math.abs(ds[0][i]);
		}
		// aver3 sums 256 magnitudes (bins 4 to 259), so sum/128*6 is 12 times their mean; only
		// coefficients above that count as peaks.
		aver3 = aver3 / 128 * 2 * 3;
		for (int i = 2; i < bulengh; i++) {
			if (Math.abs(ds[0][i]) > aver3) {
				if (countt == 0) {
					// Integer arithmetic gives 15.625 Hz per index, truncated; i=64 gives
					// 16000*64/512/2 = 1000 Hz. a_b[0] keeps the first peak, and a_b[1] ends up
					// with the last.
					a_b[0] = (frequence * i / bulengh / 2);
				} else {
					a_b[1] = (frequence * i / bulengh / 2);
				}
				countt++;
			}
			if (i <= 256)
				aver += Math.abs(ds[0][i]);
			// maxv and aver are used only for the local ratio d after the loop.
			if (maxv <= powerj(ds[0][i - 2], ds[0][i - 1], ds[0][i])) {
				maxv = powerj(ds[0][i - 2], ds[0][i - 1], ds[0][i]);
			}
			if (i == bulengh - 1 & BASE_MAX-db_db > newde)
				fre = 0;
			if (i == bulengh - 1) {

				// flag2 means this buffer is voiced: a new word needs newde above 61 with no open
				// word, and an open word needs newde above 45. So 50 dB starts nothing, but it
				// continues a word already open.
				flag0 = BASE_MAX-db_db < newde && voicelength == 0;
				flag1 = newde > BASE_NORMAL-db_db && voicelength != 0;
				flag2 = flag0 || flag1;
			}
			if (i == bulengh - 1 && flag2) {
				// The pitch estimate weights the last peak twice: a first peak of 200 Hz and a
				// last of 500 Hz give (1000+200)/3 = 400.
				fre=(int) (a_b[1]*2+a_b[0])/3;
				// Tracks rising loudness; the first buffer quieter than the running maximum
				// records that peak and the time since the previous peak.
				if (bingz < newde) {
					bingz = newde;
					fbflag = 0;
				}
				if (bingz > newde) {
					maxdb = bingz;
					if (fbflag == 0) {
						lyData.getLyst(maxdb);
						jztime = System.currentTimeMillis() - jztime;
						if (jztime > 0 && jztime < 10000) {
							// Converts the gap between peaks into peaks per minute: a 500 ms gap
							// gives 60/500*1000 = 120. The first gap is measured from time 0, so
							// it is far above 10000 and skipped.
							jzdata = changep2(60 / jztime * 1000);
							lyData.getLyjz(jzdata);
						}
						jztime = System.currentTimeMillis();

					}
					bingz = newde;
					fbflag++;
				}
				// Same peak-and-rate scheme as the loudness one, applied to the pitch estimate; it
				// feeds getLyhz and getLysp.
				if (maxfre < fre) {
					maxfre = fre;
					freflag = 0;
				} else if (maxfre > fre) {
					if (freflag == 0) {
						lyData.getLyhz(maxfre);
						sponetime = System.currentTimeMillis() - sponetime;
						if (sponetime > 0 && sponetime < 10000) {
							speedvoice = changep2(60 / sponetime * 1000);
							lyData.getLysp(speedvoice);
						}
						sponetime = System.currentTimeMillis();
					}
					maxfre = fre;
					freflag++;
				}
				// First voiced buffer of a word: alltime now becomes the pause since the previous
				// word's end. Before any word has ended, alltime is 0, so the value is far above
				// 50000 and ignored.
				if (voicelength == 0) {
					xztime = System.currentTimeMillis();// 一个字从此开始计时
					alltime = System.currentTimeMillis() - alltime;
					if (alltime < 50000 && alltime > 0) {
						double pause = changep2(60 / alltime * 1000);
						lyData.getLypa(pause);
						Log.e(TAG, "停顿:" + alltime);
						if(alltime>MAX_PAUSE_TIME) {//当停顿时间大于阈值，进行分句
							// Speaking time is the time since timebegin minus the pause: timebegin
							// 10000 ms ago with a 1500 ms pause gives 8500, which is over 2000, so
							// the sentence is split.
							double speaktime = System.currentTimeMillis() - timebegin- alltime;
							Log.e(TAG, "有效时长:" + speaktime);
							if (speaktime > MIN_SENTENCE_TIME || (speaktimecount>MIN_SENTENCE_TIME )) {//判断有效时长能否达到一句话阈值
								speaktimecount=0;
								reanalysis = true;//数据上传重传标志位true
								firststarttag = false;
								Log.e(TAG, "断句---------------------");
							}else{//重新计数有效时间长度
								// Short stretches add up in speaktimecount until their sum passes
								// MIN_SENTENCE_TIME at a later long pause.
								speaktimecount=speaktimecount+speaktime;
								timebegin = System.currentTimeMillis();
							}
						}
					}
				}
				// First voiced buffer after a frequency gap records the gap length as a rate
				// through getLyxd.
				if (freqlength == 0) {
					freqtime = System.currentTimeMillis() - freqtime;
					if (freqtime > 0 && freqtime < 10000) {
						double pausea = changep2(60 / freqtime * 1000);
						lyData.getLyxd(pausea);
					}
				}
				freqlength++;
				freqnullflag = true;
				voicelength++;
				wordflag = true;
			}
			// A pitch under 30 Hz after voiced buffers starts a frequency gap and resets the run.
			if (i == bulengh - 1 & fre < 30 & freqnullflag) {
				freqtime = System.currentTimeMillis();
				freqnullflag = false;
				fre = 0;
				freqlength = 0;
			}
			// Word end: xztime becomes the word's duration and alltime marks its end, ready for
			// the pause measured at the next word start.
			if (i == bulengh - 1 & newde < BASE_NORMAL-db_db & wordflag) {
				xztime = System.currentTimeMillis() - xztime;
				try {
					double speed = changep2(60/ xztime * 1000);
					Log.i(TAG,
							"字数:"+(wordnumber++)+"音长:"+voicelength+"持续:"
									+ (xztime / 1000) + "::" +speed);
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
		// Ratio of the strongest three-coefficient power to the summed magnitude of bins 2 to 256,
		// scaled by 126.
		double d = maxv / aver * 126;
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
	}

	/**
	 * Called on the UI thread after cancel; it replaces onPostExecute for a cancelled task.
	 */
	@Override
	protected void onCancelled() {
		Log.i(TAG, "onCancelled() called");
		super.onCancelled();
		// The final upload runs on its own thread; up_voice also stops and releases the recorder
		// and ends the loop.
		new Thread(up_voice).start();//上传分析音频数据
		if (mProgressDialog != null) {// 取消时不走onPostExecute，在此关闭进度框
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// Closes the current raw file and converts it to wav on a separate thread.
		if (isRecordFlag) {
			Log.e("segment", "over" + audioName);
			try {
				fos.close();
				new Thread(new RecordUtil(//原始音频数据转码保存
						audioName, wavAudioName, frequence,bulengh))
				.start();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		mSpeech.stopListening();//关闭语义识别
	}

	/**
	 * Gives each run a fresh accumulator; informationch2 and transfer expect lyData to be set
	 * before the loop starts.
	 */
	private void initdata() {
		lyData = new LyData();
	}

	/**
	 * Uploads the accumulated features, not the audio; wavAudioName is only echoed back as
	 * recordpath. It returns false for result code 10000 or an unparsable response, and true
	 * otherwise, and the caller rotates the raw file only on true.
	 */
	private boolean transfer(String wavAudioName) {
		NetTransfer net = new NetTransfer();
		String retstr = net.uploadVoice("https://api.voiceservice.example/api.php", SDKAppInit.AID, lyData, rc_type);
		JSONObject respone = new JSONObject();
		boolean flag;
		try {
			JSONObject jsonObject = new JSONObject(retstr);
			String resultcode = jsonObject.getString("resultcode");
			String servertime = jsonObject.getString("servertime");
			// On code 200 only rc_main, result_id and rc_main_value are copied from the nested
			// result; any other code keeps just the reason.
			if (resultcode.equals("200")) {
				flag = true;
				String result = jsonObject.getString("result");
				JSONObject json1 = new JSONObject(result);
				respone.put("rc_main", json1.getString("rc_main"));
				respone.put("result_id", json1.getString("result_id"));
				respone.put("rc_main_value", json1.getString("rc_main_value"));
			} else {
				respone.put("reason", jsonObject.getString("reason"));
				Log.i("RESULTTAG", jsonObject.getString("reason"));
				if(resultcode.equals("10000")){//结果码10000视为无效请求
					flag = false;
				}else {
					flag = true;
				}
			}
			respone.put("resultcode", resultcode);
			respone.put("servertime", servertime);
			if (isRecordFlag)
				respone.put("recordpath", wavAudioName);
			retstr = respone.toString();

			Log.i("recordtask", jsonObject.optString("reason"));
		} catch (JSONException e) {
			// A response that cannot be parsed is replaced by an error JSON with code 20012 and
			// the parser message.
			JSONObject jsonret = new JSONObject();
			try {
				jsonret.put("resultcode", "20012");
				jsonret.put("reason", e.getMessage());
				jsonret.put("servertime", System.currentTimeMillis());
				retstr = jsonret.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			flag=false;
		}
		Log.e("RecordTask", "segment");

		Message msgreport = new Message();
		msgreport.what = 1201;
		msgreport.obj = retstr;//上报结果
		reporthandler.sendMessage(msgreport);
		resultstring.clear();
		return flag;
	}
	/** 记录听写转换结果 */
	private HashMap<String, String> mIatResults= new LinkedHashMap<String, String>();
	/** 语义识别初始化监听器 */
	private InitListener mInitListener = new InitListener() {
		public void onInit(int code) {//初始化回调
			Log.d("mytest", "SpeechRecognizer init() code = " + code);
		}
	};
	/**
	 * Only onResult acts; onError just logs, so after an error recognition restarts only when the
	 * loop's 60-second timer runs out.
	 */
	private RecognizerListener mRecoListener = new RecognizerListener() {

		@Override
		public void onVolumeChanged(int i, byte[] bytes) {

		}

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onEndOfSpeech() {

		}

		@Override
		public void onResult(RecognizerResult recognizerResult, boolean isLast) {
			Message msgreport = new Message();
			msgreport.what = 1301;
			// Every partial result is forwarded as raw JSON, not just the last.
			msgreport.obj = recognizerResult.getResultString();
			reporthandler.sendMessage(msgreport);
			// isLast marks the last result of a session; listening restarts at once and the 60-second
			// timer is reset.
			if(isLast){//识别结束
				Log.e("SpeechError-------",isLast+"");
				mSpeech.stopListening();//关闭语义识别
				xfTimeBegin = System.currentTimeMillis();//刷新语音识别计时器
				mSpeech.startListening(mRecoListener);//开启语义识别
			}
		}

		@Override
		public void onError(SpeechError speechError) {
			Log.e("SpeechError-------",speechError.getErrorDescription());
		}

		@Override
		public void onEvent(int i, int i1, int i2, Bundle bundle) {

		}
	};
	/**
	 * Builds the text so far by joining every stored segment; if the JSON cannot be parsed, sn
	 * stays null, which HashMap accepts as a key.
	 */
	private void printResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		Log.e("XUNFEI",resultBuffer.toString());
	}

	/**
	 * Order matters: the file is opened, the recorder started, lyData created and timebegin set
	 * before the first read. Each pass then reads, saves, feeds the recognizer, computes dB,
	 * uploads if a split is pending, and runs the FFT and feature analysis.
	 */
	@SuppressLint("NewApi")
	protected Void doInBackground(Void... arg0) {
		try {
			/*
			 * 启动麦克风录音，实现主要录音过程
			 */
			// 获取缓冲区字节大小
			int bufferSize = AudioRecord.getMinBufferSize(frequence,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 实例化AudioRecord
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

			// 定义缓冲区
			short[] buffer = new short[bulengh];
			double[] buffer0 = new double[bulengh];
			transformer = new RealDoubleFFT(bulengh);

			long curTime = System.currentTimeMillis();
			if (isRecordFlag) {
				audioName = rootPath + "/" + curTime + ".raw"; //记录原始数据地址
				wavAudioName = rootPath+"/"+curTime+".wav";//音频转码后地址
				File file = new File(audioName);
				fos = new FileOutputStream(file);// 建立一个可存取字节的文件
			}
			record.startRecording();//开启录音
			emotionlistener.onBeginOfSpeech();//回调开始说话
			initdata();
			timebegin=System.currentTimeMillis();
			mSpeech.startListening(mRecoListener);//开始语义识别
			xfTimeBegin = System.currentTimeMillis();
			// 获取缓冲区数据
			while (isRecording) {
				if (isCancelled()) {
					isRecording = false;
					return null;
				}

				time++;
				long v = 0;
				// Returns the number of samples read, or a negative error code.
				int bufferReadResult = record.read(buffer, 0, bulengh);//获取音频流数据

				// Only the samples read are written; an error code (below 0) writes nothing.
				if (isRecordFlag && bufferReadResult > 0) {
					fos.write(BytesTransUtil.getInstance().Shorts2Bytes(buffer), 0, bufferReadResult * 2);//写入原始音频数据文件

				}
				// Within 60 seconds, the whole 512-sample buffer is sent to the recognizer; after
				// that, recognition restarts and this pass's audio is not sent.
				if(System.currentTimeMillis() - xfTimeBegin<60000){//每分钟重启语音识别
					byte[] xfbuffer  = BytesTransUtil.getInstance().Shorts2Bytes(buffer);
					mSpeech.writeAudio(xfbuffer,0, xfbuffer.length);//上传语音识别声音数据
					// This sleep is where the interrupt from cancel(true) surfaces, as an
					// InterruptedException.
					Thread.sleep(16);//控制音频写入速度
				}else {//重启后仍然开始计时，不影响正常上传记时
					mSpeech.stopListening();//关闭语义识别
					xfTimeBegin = System.currentTimeMillis();//刷新语音识别计时器
					mSpeech.startListening(mRecoListener);//开启语义识别
				}

				// 遍历每两个byte为1组的音频数据
				for (int i = 0; i < bufferReadResult; i++) {
					// Each square is at most 32768² and fits in an int; the sum is kept in a long.
					v += buffer[i] * buffer[i];
					buffer0[i] = buffer[i] / 32767.0;//归一化
				}

				if (v != 0) {
					// RMS in dBFS plus 90, floored at 0: an RMS of 1000 gives 20*log10(1000/32768)
					// ≈ -30.3, truncated to -30, so 60.
					int db = (int) (20.0 * Math.log10(Math.sqrt(v / bufferReadResult)
							/ 32768.0))+90;
					if(db<0){
						db=0;
					}
					newde = db;
					if(SDKAppInit.DEBUG){
						Log.i(TAG, "声 :" + db);
					}


					emotionlistener.onVolumeChanged(db);//回调检测音量大小
				}
				// timebegin restarts before the upload, so the next sentence's speaking time
				// counts from here.
				if (reanalysis) {
					timebegin=System.currentTimeMillis();
					boolean requestFlag = transfer(wavAudioName);//上传服务器，上报分析结果
					fb_dArrayList.clear();
					lyData.clearall();
					reanalysis = false;

					// The raw file is closed, converted and replaced by a fresh one only when the
					// server accepted the request.
					if (isRecordFlag&&requestFlag) {
						Log.e("segment", "while" + audioName);
						fos.close();
						new Thread(new RecordUtil(audioName, wavAudioName, frequence,
								bulengh)).start();
						long curTime1 = System.currentTimeMillis();
						audioName = rootPath + "/" + curTime1 + ".raw"; //记录原始数据地址
						wavAudioName = rootPath+"/"+curTime1+".wav";//音频转码后地址
						File file = new File(audioName);
						fos = new FileOutputStream(file);// 建立一个可存取字节的文件
					}
				}
				fb_dArrayList.add((double) newde);
				transformer.ft(buffer0); // 进行傅里叶转换
				informationch2(buffer0);//分析声音特征
				// A first segment with no split is forced to upload once 50 seconds have passed.
				timespan = System.currentTimeMillis()-timebegin;
				if (timespan > 50000 && firststarttag) {
					reanalysis= true;
					firststarttag = false;
				}
			}
			Log.v("The DOS available:", "::");
		} catch (Exception e) {
			e.printStackTrace();
			// 取消时sleep被打断也会到这里，那时由onCancelled收尾
			if (!isCancelled()) {// 录音或写文件出错：释放录音、关闭文件，结束并上报错误
				// Nulling record lets up_voice skip stop() on an already released recorder.
				if (record != null) {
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
				// The "&&" suffix matches the separator up_voice puts after each result.
				msgreport.obj = jsonret.toString() + "&&";
				reporthandler.sendMessage(msgreport);
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private static boolean isAECAailable() {
		// AcousticEchoCanceler needs API 16, hence the lint suppression.
		return AcousticEchoCanceler.isAvailable();
	}

	@SuppressLint("NewApi")
	private static boolean isNSAvailable() {
		return NoiseSuppressor.isAvailable();
	}

	/**
	 * Set by up_voice once the final upload is done.
	 */
	boolean finishtag = false;
	/**
	 * timebegin marks where the current sentence's speaking time starts; timespan is the time
	 * elapsed since then.
	 */
	long timebegin = 0, timespan = 0;
	/**
	 * Set by informationch2 at a sentence split or by the 50-second rule; the loop uploads and
	 * clears it on its next pass.
	 */
	boolean reanalysis = false;
	double speaktimecount = 0;
	/**
	 * Final upload after cancel: if less than 2000 ms have passed since timebegin, the upload is
	 * replaced by a code 10000 result. It then ends the loop, stops the recorder, reports the end
	 * of speech, and posts the "&&"-joined results as 1201.
	 */
	Runnable up_voice = new Runnable() {
		public void run() {
			String retstr = "";
			if (System.currentTimeMillis() - timebegin > 2000) {
				NetTransfer net = new NetTransfer();
				retstr = net.uploadVoice("https://api.voiceservice.example/api.php",
						SDKAppInit.AID, lyData, rc_type);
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
						respone.put("rc_main_value",
								json1.getString("rc_main_value"));
					} else {
						respone.put("reason", jsonObject.getString("reason"));
						Log.i("RESULTTAG", jsonObject.getString("reason"));
					}
					respone.put("resultcode", resultcode);
					respone.put("servertime", servertime);
					if (isRecordFlag)
						respone.put("recordpath", wavAudioName);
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
			}else {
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
			isRecording = false;
			if (record != null){
				record.stop();
				record.release();
			}
			emotionlistener.onEndOfSpeech();
			Message msgreport = new Message();
			String result = "";
			for (int j = 0; j < resultstring.size(); j++) {
				result += resultstring.get(j)+"&&";
			}

			msgreport.what = 1201;
			msgreport.obj = result;//上报结果
			reporthandler.sendMessage(msgreport);
			resultstring.clear();
		}
	};

}
