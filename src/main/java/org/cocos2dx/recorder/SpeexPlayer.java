/*
 * Plays a file of length-prefixed Speex frames through an AudioTrack on a worker thread. startPlay
 * checks that the file exists, sets isPlay, and starts a thread that runs play and clears isPlay
 * in a finally block whether playback ends or fails. play reads each one-byte length and the frame
 * after it, decodes the frame to 16-bit samples and streams them to the track as bytes.
 */
package org.cocos2dx.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cocos2dx.speex.encode.Speex;

/**
 * Plays a file written by SpeexRecorder on its own thread; isPlay stays true until it is played out.
 */
public class SpeexPlayer {
	private static final int SAMPLE_RATE = 8000;
	private final String path;
	public volatile boolean isPlay = false;

	public SpeexPlayer(String path) {
		this.path = path;
	}

	public void startPlay() {
		if (!new File(path).exists()) {
			Log.e("voicedev", "voicedev  no file to play: " + path);
			return;
		}
		// Set before the thread starts, so a caller that checks isPlay right after startPlay
		// already sees true.
		isPlay = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					play();
				} catch (IOException e) {
					Log.e("voicedev", "voicedev  play failed: " + e.getMessage());
				} finally {
					isPlay = false;
				}
			}
		}).start();
	}

	private void play() throws IOException {
		Speex speex = new Speex();
		speex.init();
		int frameSize = speex.getFrameSize();
		// At least the byte size of one decoded frame, so a single write of a frame always fits.
		int bufferSize = Math.max(frameSize * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		short[] lin = new short[frameSize];
		byte[] pcm = new byte[frameSize * 2];
		try {
			track.play();
			int size;
			// read returns the length byte as 0 to 255, or -1 at end of file; a truncated frame
			// makes readFully throw, which ends playback through the logged IOException.
			while ((size = in.read()) >= 0) {
				byte[] encoded = new byte[size];
				in.readFully(encoded);
				int samples = speex.decode(encoded, lin, size);
				for (int i = 0; i < samples; i++) {
					// Low byte first, which is the byte order of 16-bit PCM: sample 0x1234 becomes
					// bytes 0x34 then 0x12.
					pcm[2 * i] = (byte) lin[i];
					pcm[2 * i + 1] = (byte) (lin[i] >> 8);
				}
				track.write(pcm, 0, samples * 2);
			}
		} finally {
			track.stop();
			track.release();
			in.close();
			speex.close();
		}
	}
}
