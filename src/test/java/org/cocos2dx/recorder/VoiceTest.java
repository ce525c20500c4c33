/*
 * Tests that record and play a one-second 440 Hz tone through the main activity's static voice
 * calls under Robolectric. ShadowAudioRecord's source feeds the microphone and ShadowAudioTrack's
 * listener captures what reaches the speaker. The tests encode or decode the length-byte frame
 * file themselves. Because Speex is lossy, they judge the audio by sample count and zero
 * crossings, not exact values.
 */
package org.cocos2dx.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.speex.encode.Speex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Voice messages: the shadow's source plays the microphone and its listener the speaker; one second of a 440 Hz tone. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * Samples in one second at the 8000 Hz rate that both the recorder and the player use.
	 */
	private static final int SECOND = 8000;

	private static short[] tone(int samples) {
		short[] pcm = new short[samples];
		// Sample i lies 440·i/8000 cycles into the wave, so 8000 samples hold exactly 440 cycles,
		// at amplitude 8000.
		for (int i = 0; i < samples; i++)
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SECOND));
		return pcm;
	}

	/** A 440 Hz tone crosses zero 880 times a second. */
	private static void assertTone(short[] pcm, int samples) {
		assertEquals(samples, pcm.length);
		int crossings = 0;
		for (int i = 1; i < pcm.length; i++)
			if ((pcm[i - 1] < 0) != (pcm[i] < 0))
				crossings++;
		// Each cycle crosses zero twice, and 10% slack is allowed: 8000 samples expect 880 ±88,
		// and 800 samples expect 88 ±8.8.
		assertEquals(880.0 * samples / SECOND, crossings, 880.0 * samples / SECOND / 10);
	}

	private static GaussRecorderActivity start() {
		return Robolectric.buildActivity(GaussRecorderActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File audio(String name) {
		return new File(System.getProperty("returnAudioPath"), name);
	}

	@Test
	public void recordEncodesMicrophoneIntoGaussFile() throws Exception {
		final short[] tone = tone(SECOND);
		final Thread[] recorder = new Thread[1];
		final int[] served = new int[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Remembers the thread that reads the microphone, so the test can wait for it to
				// end.
				recorder[0] = Thread.currentThread();
				// Serves the tone in whatever chunk size is asked for and returns 0 once all 8000
				// samples are out, after which the recorder writes nothing more.
				size = Math.min(size, tone.length - served[0]);
				System.arraycopy(tone, served[0], data, offset, size);
				served[0] += size;
				return size;
			}
		});
		start();
		GaussRecorderActivity.starRecord();
		idle();
		// Waits up to 100 × 50 ms, which is 5 s, for the recorder to take the whole tone.
		for (int i = 0; i < 100 && served[0] < tone.length; i++)
			Thread.sleep(50);
		GaussRecorderActivity.stopRecord();
		idle();
		// The file is complete only after run's finally block closes it, so the thread must end
		// before the file is read.
		recorder[0].join(5000);
		assertFalse(recorder[0].isAlive());

		Speex speex = new Speex();
		speex.init();
		DataInputStream in = new DataInputStream(new FileInputStream(audio("voicedev_gauss.spx")));
		short[] frame = new short[speex.getFrameSize()];
		short[] decoded = new short[0];
		int size;
		// The same framing as SpeexPlayer reads, but the samples are collected: at 160 samples per
		// frame, 8000 samples are 50 frames.
		while ((size = in.read()) >= 0) {
			byte[] encoded = new byte[size];
			in.readFully(encoded);
			int samples = speex.decode(encoded, frame, size);
			decoded = Arrays.copyOf(decoded, decoded.length + samples);
			System.arraycopy(frame, 0, decoded, decoded.length - samples, samples);
		}
		in.close();
		speex.close();
		assertTone(decoded, SECOND);
	}

	@Test
	public void playDecodesTestFileToSpeakerOnce() throws Exception {
		GaussRecorderActivity activity = start();
		GaussRecorderActivity.starPlay();
		idle();
		// No test file exists yet, so this request logs and returns without ever setting isPlay.
		assertFalse("a missing file plays nothing", activity.splayer.isPlay);

		Speex speex = new Speex();
		speex.init();
		short[] tone = tone(SECOND);
		byte[] encoded = new byte[255];
		FileOutputStream out = new FileOutputStream(audio("voicedev_test.spx"));
		for (int i = 0; i < tone.length; i += speex.getFrameSize()) {
			int size = speex.encode(tone, i, encoded, speex.getFrameSize());
			out.write(size);
			out.write(encoded, 0, size);
		}
		out.close();
		speex.close();

		final CountDownLatch hold = new CountDownLatch(1);
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener blocks the playing thread on its first write, which keeps isPlay true while
		// the repeated request is checked.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			played.write(bytes, 0, bytes.length);
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		GaussRecorderActivity.starPlay();
		idle();
		SpeexPlayer player = activity.splayer;
		assertTrue(player.isPlay);
		GaussRecorderActivity.starPlay();
		idle();
		assertSame("a request while playing is ignored", player, activity.splayer);
		// Releasing the latch lets the rest play out; isPlay drops once the thread's finally block
		// runs.
		hold.countDown();
		for (int i = 0; i < 100 && player.isPlay; i++)
			Thread.sleep(50);
		assertFalse(player.isPlay);
		short[] pcm = new short[played.size() / 2];
		// The bytes are rebuilt little-endian, matching the low-byte-first order in which
		// SpeexPlayer writes them.
		ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		assertTone(pcm, SECOND);
	}

	@Test
	public void speexStaysOpenForPlayerWhenRecorderCloses() {
		Speex recorder = new Speex();
		recorder.init();
		Speex player = new Speex();
		player.init();
		// Closing one instance must not affect another: the player still reports 160 and
		// round-trips 800 samples, five frames, in one encode and one decode.
		recorder.close();
		assertEquals(160, player.getFrameSize());
		short[] tone = tone(SECOND / 10);
		byte[] encoded = new byte[1000];
		int size = player.encode(tone, 0, encoded, tone.length);
		short[] decoded = new short[tone.length];
		assertEquals(tone.length, player.decode(encoded, decoded, size));
		player.close();
		assertTone(decoded, tone.length);
	}
}
