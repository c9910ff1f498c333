/*
 * Drives SpeechEmotionDetect at 16000 Hz with a scripted Mic. Two sentences separated by a pause
 * must each get their own result: the first arrives while still listening, the second after "end".
 * The WAV file named in each result is read back, its header is checked, and the two PCM bodies
 * joined must equal every sample the Mic gave. The first file is also posted to reAnalysisVoice,
 * and a second test stops early to get the local refusal.
 */
package com.beldetra.sdk.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Base64;

import com.beldetra.sdk.util.SDKAppInit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.StandInServer;
import testing.Await;
import testing.Mic;

@RunWith(RobolectricTestRunner.class)
public class SpeechEmotionDetectTest {
	private final Heard heard = new Heard();
	private SpeechEmotionDetect detect;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		SDKAppInit.AID = "fennolio";
		// From here on, Robolectric reports external storage as mounted to the detector.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		detect = SpeechEmotionDetect.createRecognizer(Robolectric.buildActivity(Activity.class).setup().get(), heard);
	}

	@After
	public void tearDown() {
		detect.stopListening();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void eachSentenceIsAnalysedFromItsOwnFiguresAndKeptAsWav() throws Exception {
		// a calm sentence of 2.3 s up to 72 dB and 250 Hz, a pause of 1.3 s, then a shouted one up to 84 dB
		Mic mic = new Mic(16000);
		for (int i = 0; i < 7; i++) {
			mic.burst(72, 8).then(6, 30, 4);
		}
		// Together with the six quiet steps after the last calm burst, this makes 40 quiet steps
		// in a row.
		mic.then(34, 30, 4);
		for (int i = 0; i < 7; i++) {
			mic.burst(84, 20).then(6, 30, 4);
		}
		ShadowAudioRecord.setSource(mic);
		detect.startListening(heard, "1", true, "xfappid");

		// Event 2 is the first sentence's result. It comes before any "end" because the detector
		// is still listening.
		JSONObject sentence = new JSONObject(Heard.await(heard.events, 2));
		assertEquals("neutral", sentence.getString("rc_main"));
		// The value matches the loudest step of the calm bursts, 72, written with two decimals.
		assertEquals("72.00", sentence.getString("rc_main_value"));
		mic.awaitPlayed();
		detect.stopListening();
		// Event 3 is "end" and event 4 is the second sentence's result.
		JSONObject last = heard.joined(4);
		assertEquals("angry", last.getString("rc_main"));
		assertEquals("84.00", last.getString("rc_main_value"));
		assertTrue(new JSONObject(Heard.await(heard.speech, 1)).getBoolean("ls"));

		// the two WAV files hold, one after the other, all the audio fed
		byte[] first = pcm(sentence.getString("recordpath"));
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(first);
		both.write(pcm(last.getString("recordpath")));
		// Equality means the two files split the audio with no gap and no overlap, including
		// samples read after the script ended and before the stop.
		assertArrayEquals(mic.fed(), both.toByteArray());

		// all of the first sentence is under 300 Hz and 80 dB
		JSONObject again = new JSONObject(detect.reAnalysisVoice(Base64.encodeToString(first, Base64.NO_WRAP)));
		// The same audio gives "calm" here but gave "neutral" from the live figures above.
		assertEquals("calm", again.getString("rc_main"));
	}

	@Test
	public void stopWithinTwoSecondsGivesTheLocal10000() throws Exception {
		ShadowAudioRecord.setSource(new Mic(16000).burst(84, 20));
		detect.startListening(heard, "1", false, "xfappid");
		Heard.await(heard.events, 1);
		detect.stopListening();
		JSONObject result = heard.joined(3);
		assertEquals("10000", result.getString("resultcode"));
		assertEquals("传入的参数不正确!", result.getString("reason"));
		// A released AudioRecord reports STATE_UNINITIALIZED, so this proves the recorder was
		// released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, detect.rts.record.getState());
	}

	/** checks the header of a WAV file once RecordUtil has written it all, and gives its PCM */
	private static byte[] pcm(String path) throws Exception {
		final File wav = new File(path);
		Await.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				byte[] b = wav.exists() ? Files.readAllBytes(wav.toPath()) : new byte[0];
				// The file is accepted only once its length equals 44 plus the data size stored at
				// offset 40. A file still being written, or whose header is not yet final, is
				// polled again.
				return b.length >= 44 && b.length == 44 + ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
			}
		});
		byte[] b = Files.readAllBytes(wav.toPath());
		ByteBuffer header = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own eight bytes.
		assertEquals(b.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(b, 8, 8, "US-ASCII"));
		assertEquals(1, header.getShort(20)); // PCM
		assertEquals(1, header.getShort(22)); // mono
		assertEquals(16000, header.getInt(24));
		// The byte rate is 16000 samples × 1 channel × 2 bytes = 32000.
		assertEquals(32000, header.getInt(28));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(b, 36, 4, "US-ASCII"));
		// The PCM starts right after the 44-byte header.
		return Arrays.copyOfRange(b, 44, b.length);
	}
}
