/*
 * Drives Speex voice recording and playback from static entry points: starRecord, stopRecord and
 * starPlay post message codes 1, 2 and 3 to a handler created in onCreate, which passes them to
 * onClick on the thread that created it. onCreate also resolves a writable audio directory and
 * reports its path and the fixed file name to native code. The static methods need onCreate to
 * have run first, since mHandler is only set there.
 */
package org.cocos2dx.recorder;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lua.Carema;

public class GaussRecorderActivity extends Carema{
	
	SpeexRecorder recorderInstance;
	private String AudioPath = "";
	private String fileName = "voicedev_gauss.spx";
	private String[] m_tryPath = new String[]{
		    	        "/mnt/sdcard",
		    	        "/mnt/sdcard2",
		    	        "/mnt/sdcard3",
		    	        "/mnt/sdcard4",
		    	    };
	private static Handler mHandler;
	SpeexPlayer splayer = null;
	public void onClick(int code)  
    {  
        // Each branch also needs a resolved directory; when getStoreFile found none, AudioPath
        // keeps the empty literal and every code is ignored.
        if (code == 1 && AudioPath != "")
		{  
			Log.e("voicedev --------- -- ", "voicedev  开始录音了");
			
			// 录音对象
			String strAudio = AudioPath + "/" + fileName;
			Log.e("voicedev ", "voicedev  " + strAudio);
			// A new recorder writing to AudioPath/voicedev_gauss.spx is made for each start and
			// runs on its own thread.
			recorderInstance = new SpeexRecorder(strAudio);
			Thread th = new Thread(recorderInstance);  
			th.start();
			recorderInstance.setRecording(true);
        }
		else if (code == 2 && AudioPath != "")
		{
			Log.e("voicedev --------- -- ", "voicedev  停止了");
			if (recorderInstance != null)
			{
				// Stop only clears the flag on the most recent recorder; a stop before any start
				// is skipped by the null check.
				recorderInstance.setRecording(false);
			}
			
		}
		else if(code == 3 && AudioPath != "")
		{
				Log.e("voicedev --------- -- ", "voicedev  开始播放");
				String strAudio = AudioPath + "/voicedev_test.spx";
			Log.e("voicedev ", "voicedev  " + strAudio);
			// A new player is made only when none exists or the previous one's isPlay flag is
			// false, so play requests arriving while that flag is set are dropped.
			if(splayer == null || !splayer.isPlay)
			{
				splayer = new SpeexPlayer(strAudio);
				splayer.startPlay();
			}
			
		}
    }
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.e("voicedev --------- -- ", "voicedev  GaussRecorderActivity::onCreate ");
		// Built in onCreate, so handleMessage runs on the activity's main thread.
		mHandler = new Handler() 
		{  
	        public void handleMessage(Message msg) 
			{  
	            super.handleMessage(msg);  
	           onClick(msg.what);  
	        }  
	    };
		getSDPath();
		returnAudioName(fileName);
	}

	private void getSDPath() {
		// When no directory is found, the empty path is still reported to native code.
		if (getStoreFile() == null)
		{
			AudioPath = "";
			returnAudioPath(AudioPath);
		}
		else
		{
			AudioPath = getStoreFile().toString();
			returnAudioPath(AudioPath);
		}
	}
	public static void starRecord() {
		Log.e("voicedev", "voicedev  starRecord  ");
		mHandler.sendEmptyMessage(1);
	}
	public static void stopRecord() {
		Log.e("voicedev", "voicedev  stopRecord  ");
		mHandler.sendEmptyMessage(2);
	}
	public static void starPlay() {
		Log.e("voicedev", "voicedev  starPlay  ");
		mHandler.sendEmptyMessage(3);
	}
	
	private File getStoreFile() {
		File mountPointSdcard = null;
		
	    String sDStateString = Environment.getExternalStorageState();
	    Log.d("UnityForAndriod", "SD卡状态:"+sDStateString);
	    
	    if(sDStateString.equals(Environment.MEDIA_MOUNTED))
	    	Log.d("UnityForAndriod","已装载sd卡");
	    if(sDStateString.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
	    	Log.d("UnityForAndriod","sd卡只有读权限!");
	    if(sDStateString.equals(Environment.MEDIA_UNMOUNTABLE))
	    	Log.d("UnityForAndriod","不可以挂载!");
	    if(sDStateString.equals(Environment.MEDIA_REMOVED))
	    	Log.d("UnityForAndriod","已移除!");
	    
	    try
	    {
	    	mountPointSdcard = Environment.getExternalStorageDirectory();
	    	//mountPointSdcard是首次读取的默认路径
	    	if (mountPointSdcard == null)
	    	{
	    		Log.d("UnityForAndriod", "没装sd卡");
	    		return null;
	    	}
	    	
	    	Log.d("UnityForAndriod", "首次找出路径:" + mountPointSdcard.toString());
	    	
	    	int i = 0;
	    	// try the fallback mount points until one is writable
	    	for(; !mountPointSdcard.exists() || !mountPointSdcard.canWrite(); i++)
	    	{
	    		if (i < m_tryPath.length)
	    		{
	    			try
	    			{
	    				mountPointSdcard = new File(m_tryPath[i]);
	    			}
	    			catch (Exception ex)
	    			{
	    				Log.d("UnityForAndriod", "getStoreFile查换中径发生异常:" + ex.getMessage());
	    			}
	    		}
	    		else
	    		{
	    			mountPointSdcard = null;
	    			break;
	    		}
	    	}
	    	
	    	if (mountPointSdcard == null){
	    		Log.d("UnityForAndriod", "选择的路径为空");
	    		return null;
	    	}
	    }
	    catch (Exception e)
	    {
	    	// After an exception, mountPointSdcard keeps whatever it last held and is still used
	    	// below.
	    	Log.d("UnityForAndriod", "getStoreFile发生异常:" + e.getMessage());
	    }
	    
		
		if (mountPointSdcard != null)
		{
			// The chosen root gets the app's audio subfolder appended, which is created when
			// missing.
			mountPointSdcard = new File(mountPointSdcard + "/Android/data/com.example.dwc/audio");
			if (!mountPointSdcard.exists()) {
				Log.d("zx","jni 目录不存在，创建新目录");
				mountPointSdcard.mkdirs();
			}
			Log.d("zx","jni  存在SD卡，选择的路径是:" + mountPointSdcard.toString());
		}
		
		return mountPointSdcard;
		
	}
	
	public static native void returnAudioPath(String path);
	public static native void returnAudioName(String name);
}
