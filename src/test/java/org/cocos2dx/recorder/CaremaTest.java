/*
 * Tests that drive the static Carema calls through a running main activity under Robolectric and
 * check what the game receives through system properties. They cover the storage paths set at
 * startup, a head image taken from the camera or gallery and then cropped, a numeric code for each
 * failed step, clipboard text and an install intent. The shadow activity records every activity
 * started for a result, and the test answers it with receiveResult in place of the camera, gallery
 * or crop app. Carema's static fields and the properties outlive a single test, so reset runs
 * before each one.
 */
package org.cocos2dx.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.lua.Carema;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The game's calls into Carema, through the main activity; the shadow plays the camera, gallery and crop apps. */
@RunWith(RobolectricTestRunner.class)
public class CaremaTest {
	private GaussRecorderActivity activity;

	/**
	 * Puts the static Carema state back to zero and removes any head name that a previous test
	 * reported.
	 */
	@Before
	public void reset() {
		Carema.m_state = 0;
		Carema.m_isOpen = 0;
		System.clearProperty("returnHeadName");
	}

	/**
	 * setup takes the activity through create, start and resume; the startup tests read the
	 * published paths right after this call.
	 */
	private void start() {
		activity = Robolectric.buildActivity(GaussRecorderActivity.class).setup().get();
	}

	/**
	 * Drains the main looper, so any work a Carema call posted there has run before the test looks
	 * for its result.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the oldest activity started for a result and fails unless its intent carries the
	 * expected action.
	 */
	private ShadowActivity.IntentForResult next(String action) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		return started;
	}

	/**
	 * Answers the pending crop request for photo with a red 100 by 100 bitmap in the data extra.
	 * It then expects the name image.png to reach the game and a file of that name under the head
	 * path whose centre pixel is red.
	 */
	private void cropSavesPng(Uri photo) {
		ShadowActivity.IntentForResult crop = next("com.android.camera.action.CROP");
		assertEquals(photo, crop.intent.getData());
		Bitmap head = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		head.eraseColor(Color.RED);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", head));
		assertEquals("image.png", System.getProperty("returnHeadName"));
		Bitmap saved = BitmapFactory.decodeFile(System.getProperty("returnHeadPath") + "/image.png");
		assertEquals(Color.RED, saved.getPixel(50, 50));
	}

	@Test
	public void startSendsStoragePathsToGame() {
		start();
		assertTrue(System.getProperty("returnHeadPath").endsWith("/tmp_image"));
		assertTrue(new File(System.getProperty("returnAudioPath")).isDirectory());
		assertEquals("voicedev_gauss.spx", System.getProperty("returnAudioName"));
	}

	@Test
	public void withoutStorageGameGetsEmptyPathsAndPhotoGivesOne() {
		// Storage reports itself mounted but points at a directory that cannot be created, so both
		// paths come back empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/sdcard"));
		start();
		assertEquals("", System.getProperty("returnHeadPath"));
		assertEquals("", System.getProperty("returnAudioPath"));
		// Opening the camera with an empty head path reports "1" to the game.
		Carema.openCarema();
		idle();
		assertEquals("1", System.getProperty("returnHeadName"));
	}

	@Test
	public void takePhotoSavesCroppedHeadOnSdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		assertTrue(System.getProperty("returnHeadPath").endsWith("/Android/data/com.yoyang.dwc/files"));
		Carema.openCarema();
		idle();
		ShadowActivity.IntentForResult camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
		// Files.delete throws when the file is absent, so this line also checks that openCarema
		// created temp.jpg. With the file removed, the camera result finds no photo and the game
		// gets "4".
		Files.delete(Paths.get(System.getProperty("returnHeadPath"), "temp.jpg"));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("4", System.getProperty("returnHeadName"));
		Carema.openCarema();
		idle();
		camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT is where the camera app is asked to write; the test writes two bytes there
		// itself before it answers.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(System.getProperty("returnHeadPath") + "/temp.jpg", photo.getPath());
		Files.write(Paths.get(photo.getPath()), new byte[] {(byte) 0xFF, (byte) 0xD8});
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropSavesPng(photo);
	}

	@Test
	public void pickPhotoSavesCroppedHead() {
		start();
		Carema.openPhoto();
		idle();
		ShadowActivity.IntentForResult gallery = next(Intent.ACTION_PICK);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = next("com.android.camera.action.CROP");
		// A crop answer without a bitmap gives "4". The same gallery request is then answered
		// again to run a crop that succeeds.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
		assertEquals("4", System.getProperty("returnHeadName"));
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		cropSavesPng(picked);
	}

	@Test
	public void photoFailuresReachGameUntilClosed() {
		start();
		Carema.openCarema();
		idle();
		ShadowActivity.IntentForResult camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
		// 5 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); that gives "3", and a cancel gives
		// "2".
		shadowOf(activity).receiveResult(camera.intent, 5, null);
		assertEquals("3", System.getProperty("returnHeadName"));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals("2", System.getProperty("returnHeadName"));
		Carema.openPhoto();
		idle();
		ShadowActivity.IntentForResult gallery = next(Intent.ACTION_PICK);
		// A successful gallery result with no data intent gives "4".
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, null);
		assertEquals("4", System.getProperty("returnHeadName"));
		// The property is cleared here, so a null afterwards shows that the cancel after
		// setOpenState reported nothing.
		Carema.setOpenState();
		System.clearProperty("returnHeadName");
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertNull(System.getProperty("returnHeadName"));
	}

	@Test
	public void copyPutsTrimmedTextOnClipboard() {
		start();
		// Leading spaces and the trailing newline must be gone from the copied text.
		Carema.copyStr("  room 8812 \n");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("room 8812", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void installOpensApkAndIgnoresMissingFile() throws Exception {
		start();
		File apk = new File(activity.getFilesDir(), "tmp_updata.apk");
		assertTrue(apk.createNewFile());
		Carema.installDwc(apk.getPath());
		idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// For a path with no file, no activity is started at all.
		Carema.installDwc(apk.getPath() + ".missing");
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
