/*
 * Records microphone audio into a file of Speex frames on whatever thread runs it. run blocks on a
 * latch until the first setRecording call, then opens the file. While isRecording stays true it
 * reads up to one frame of samples, encodes them, and writes the encoded length as one byte
 * followed by the encoded bytes. Another thread ends the loop with setRecording(false), and the
 * finally block stops and releases the recorder and closes the codec and the file.
 */
package org.cocos2dx.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.speex.encode.Speex;

/**
 * Records the microphone at 8 kHz into a file of Speex frames, each behind one byte holding its
 * length, from setRecording(true) until setRecording(false).
 */
public class SpeexRecorder implements Runnable {
	private static final int SAMPLE_RATE = 8000;
	private final String path;
	/**
	 * Any setRecording call releases it, so calling setRecording(false) first lets run pass and
	 * leave the loop at once, with an empty file.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile boolean isRecording = false;

	public SpeexRecorder(String path) {
		this.path = path;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
		started.countDown();
	}

	public void run() {
		try {
			started.await();
		} catch (InterruptedException e) {
			return;
		}
		Speex speex = new Speex();
		speex.init();
		int frameSize = speex.getFrameSize();
		int bufferSize = Math.max(frameSize * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		short[] lin = new short[frameSize];
		// 255 bytes is the largest length that the single prefix byte can record.
		byte[] encoded = new byte[255];
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			record.startRecording();
			while (isRecording) {
				int read = record.read(lin, 0, frameSize);
				// A short read is encoded with its own sample count; a zero or negative read
				// writes nothing.
				int size = read > 0 ? speex.encode(lin, 0, encoded, read) : 0;
				if (size > 0) {
					// write(int) keeps only the low 8 bits, so the length byte is right only while
					// size stays below 256.
					out.write(size);
					out.write(encoded, 0, size);
				}
			}
		} catch (IOException e) {
			Log.e("voicedev", "voicedev  record failed: " + e.getMessage());
		} finally {
			record.stop();
			record.release();
			speex.close();
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("voicedev", "voicedev  close failed: " + e.getMessage());
			}
		}
		Log.d("voicedev", "voicedev  recorded " + path);
	}
}
