/*
 * Produces audio on demand for ShadowAudioRecord, computing each sample from a list of (level,
 * bin) steps and pacing reads against wall-clock time since the first read. then() and burst()
 * build the list before playback starts. readInShortArray consumes it on the recording thread,
 * while awaitPlayed and fed() read the shared counters under the same lock.
 */
package testing;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A microphone for ShadowAudioRecord.setSource. It plays a script of 32-ms steps, each a sine at a
 * level (dB as the SDK counts it: 20*log10(rms/32768)+90, truncated) and a pitch of bin*31.25 Hz, so
 * that a 32-ms frame holds whole periods at any rate. It gives no sample before a real microphone
 * would have it, holds the last step once the script ends, and keeps all it gave as 16-bit LE PCM.
 */
public class Mic implements ShadowAudioRecord.AudioRecordSource {
	private final int rate;
	private final List<int[]> steps = new ArrayList<int[]>();
	private final ByteArrayOutputStream fed = new ByteArrayOutputStream();
	/**
	 * Zero means nothing has been read yet; the first read sets it.
	 */
	private long start = 0;
	private long samples = 0;

	public Mic(int rate) {
		this.rate = rate;
	}

	/** count steps at level db and pitch bin*31.25 Hz */
	public Mic then(int count, int db, int bin) {
		for (int i = 0; i < count; i++) {
			steps.add(new int[] { db, bin });
		}
		return this;
	}

	/** a cry or a word of five steps: level and pitch rise to db and bin, then fall */
	public Mic burst(int db, int bin) {
		return then(1, db - 18, bin - 4).then(1, db - 10, bin - 2).then(1, db, bin).then(1, db - 10, bin - 2).then(1, db - 18, bin - 4);
	}

	/** waits, idling the main looper, until the script has been played to its end */
	public void awaitPlayed() throws Exception {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (Mic.this) {
					return samples >= steps.size() * (rate * 32L / 1000);
				}
			}
		});
	}

	public synchronized byte[] fed() {
		return fed.toByteArray();
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		long due;
		synchronized (this) {
			if (start == 0) {
				start = System.currentTimeMillis();
			}
			// At 8000 Hz, a first read of 256 samples is due 32 ms after start. Later reads are
			// timed by the running sample total, so the timing never drifts.
			due = start + (samples + size) * 1000 / rate;
		}
		long wait = due - System.currentTimeMillis();
		// The blocking flag is ignored, so every read waits until its samples are due. An
		// interrupt ends the wait early and keeps the flag set.
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			for (int i = 0; i < size; i++, samples++) {
				// Dividing samples by samples-per-step picks the step, and the index is clamped to
				// the last step.
				int[] step = steps.get((int) Math.min(samples / (rate * 32L / 1000), steps.size() - 1));
				// A sine's rms is its peak divided by √2, so this peak sets the rms from the
				// level. A level of 84 gives a peak of about 21930; a level of 30 gives about 44.
				double amplitude = Math.sqrt(2) * 32768 * Math.pow(10, (step[0] - 90.5) / 20);
				// The phase uses the running sample count, so the wave continues smoothly across
				// reads.
				short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * step[1] * 31.25 * samples / rate + Math.PI / 4));
				data[offset + i] = s;
				fed.write(s);
				// Writes the low byte, then the high byte; write keeps only the low 8 bits of its
				// int argument.
				fed.write(s >> 8);
			}
		}
		return size;
	}
}
