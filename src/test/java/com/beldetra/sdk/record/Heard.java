/*
 * Collects every detector callback into lists that tolerate concurrent use, and gives the tests
 * blocking ways to read them. Begin, end and each result go to events in arrival order, so a test
 * can pick a result by its position. Speech text goes to a separate list, so it never shifts those
 * positions.
 */
package com.beldetra.sdk.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldetra.sdk.InitListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Await;

/** What an app hears from a detector; the callbacks come from the task's threads. */
class Heard implements InitListener, ChildCryListener, SpeechEmotionListener {
	/**
	 * Copy-on-write lists let the test thread read while the task threads append, without locking.
	 */
	final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();
	/** "begin", "end" and the results, in the order they came */
	final List<String> events = new CopyOnWriteArrayList<String>();
	final List<String> speech = new CopyOnWriteArrayList<String>();

	// the detectors are singletons: only the first createRecognizer in a JVM calls this
	public void onInit(int code) {
	}

	public void onVolumeChanged(int volume) {
		volumes.add(volume);
	}

	public void onBeginOfSpeech() {
		events.add("begin");
	}

	public void onEndOfSpeech() {
		events.add("end");
	}

	public void onVoiceResult(String result) {
		events.add(result);
	}

	public void onEmotionResult(String result) {
		events.add(result);
	}

	public void onSpeechResult(String speechtext) {
		speech.add(speechtext);
	}

	/** the volumes heard, each run of equal ones told once */
	List<Integer> levels() {
		List<Integer> levels = new ArrayList<Integer>();
		for (Integer volume : volumes) {
			// For example, volumes 30, 30, 66, 66, 74 give 30, 66, 74.
			if (levels.isEmpty() || !levels.get(levels.size() - 1).equals(volume)) {
				levels.add(volume);
			}
		}
		return levels;
	}

	/** waits for list to hold n entries and gives the n-th */
	static String await(final List<String> list, final int n) throws Exception {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.size() >= n;
			}
		});
		return list.get(n - 1);
	}

	/** waits for the final result, the n-th event, which follows "end"; gives it without the "&&" that ends it */
	JSONObject joined(int n) throws Exception {
		String last = await(events, n);
		// With n = 3, index 1 (the second event) must be "end" and the third event is the result.
		// The result's last two characters are cut so that "{...}&&" parses as plain JSON.
		assertEquals("end", events.get(n - 2));
		assertTrue(last, last.endsWith("&&"));
		return new JSONObject(last.substring(0, last.length() - 2));
	}
}
