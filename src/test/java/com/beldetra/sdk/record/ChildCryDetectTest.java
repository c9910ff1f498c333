/*
 * Drives ChildCryDetect by feeding Robolectric's ShadowAudioRecord from a scripted Mic and
 * collecting the reports in a Heard. Each test starts listening, waits for the script to play or
 * for an event, stops, and then reads the final JSON that follows "end". The first test also sends
 * the fed PCM back through reAnalysisVoice. StandInServer answers the analysis requests, so the
 * expected codes and labels are the ones that server gives.
 */
package com.beldetra.sdk.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioRecord;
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

import java.util.Arrays;
import java.util.Collections;

import standin.StandInServer;
import testing.Mic;

@RunWith(RobolectricTestRunner.class)
public class ChildCryDetectTest {
	private final Heard heard = new Heard();
	private ChildCryDetect detect;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		SDKAppInit.AID = "fennolio";
		detect = ChildCryDetect.createRecognizer(Robolectric.buildActivity(Activity.class).setup().get(), heard);
	}

	@After
	public void tearDown() {
		// This also runs after a test has already stopped the detector, so a second stop must not
		// throw.
		detect.stopListening();
		// The shadow's source is static, so clearing it keeps one test's Mic from feeding the next
		// test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void cryAtTheMicIsAnalysedFromItsFiguresAndAgainFromItsAudio() throws Exception {
		// 1.3 s of breath, which the task leaves out, then six cries rising to 84 dB and 625 Hz
		Mic mic = new Mic(8000).then(40, 30, 10);
		for (int i = 0; i < 6; i++) {
			mic.burst(84, 20).then(10, 30, 10);
		}
		ShadowAudioRecord.setSource(mic);
		detect.startListening(heard, "2024-05-01");
		mic.awaitPlayed();
		detect.stopListening();

		JSONObject result = heard.joined(3);
		assertEquals("begin", heard.events.get(0));
		// levels() folds repeated values, so each burst shows up as 30, 66, 74, 84, 74, 66, 30. If
		// that run is missing, the failure message prints every level.
		assertTrue(heard.levels().toString(), Collections.indexOfSubList(heard.levels(), Arrays.asList(30, 66, 74, 84, 74, 66, 30)) >= 0);
		// the server takes a mean pitch of 500 Hz or more for pain
		assertEquals("200", result.getString("resultcode"));
		assertEquals("pain", result.getString("rc_main"));

		// the server reads the pitch from zero crossings: all of this audio is 312.5 Hz or more, none 80 dB loud
		JSONObject again = new JSONObject(detect.reAnalysisVoice(Base64.encodeToString(mic.fed(), Base64.NO_WRAP)));
		assertEquals("200", again.getString("resultcode"));
		assertEquals("happy", again.getString("rc_main"));
		assertTrue(again.getString("result_id").length() > 0);
	}

	@Test
	public void tooLittleAudioGives10000() throws Exception {
		ShadowAudioRecord.setSource(new Mic(8000).burst(84, 20));
		detect.startListening(heard, "2024-05-01");
		// Stops as soon as "begin" arrives, so the recording is far shorter than an analysis
		// needs.
		Heard.await(heard.events, 1);
		detect.stopListening();
		JSONObject result = heard.joined(3);
		assertEquals("10000", result.getString("resultcode"));
		assertEquals("传入的参数不正确!", result.getString("reason"));
		// A released AudioRecord reports STATE_UNINITIALIZED, so this proves stopListening
		// released the recorder it read from.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, detect.rts.record.getState());

		// An empty string gets its own reason, which differs from the reason for a recording that
		// is too short.
		JSONObject empty = new JSONObject(detect.reAnalysisVoice(""));
		assertEquals("10000", empty.getString("resultcode"));
		assertEquals("no audio in voice", empty.getString("reason"));
	}

	@Test
	public void aFailingMicEndsTheListeningWithItsError() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Every read throws, so no audio ever arrives. joined(3) below still requires "begin"
			// and "end" before the error result.
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone failed");
			}
		});
		detect.startListening(heard, "2024-05-01");
		JSONObject error = heard.joined(3);
		assertEquals("20012", error.getString("resultcode"));
		assertTrue(error.getString("reason").endsWith("microphone failed"));
	}
}
