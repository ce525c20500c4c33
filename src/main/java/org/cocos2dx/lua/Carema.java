/*
 * Bridges native game code to Android's camera, gallery, image crop, clipboard and package
 * installer. Native code calls the static entry points, which post messages to a Handler created
 * in onCreate, so onCreate must have run before any of them is called. The handler turns a message
 * into an intent or a clipboard write. A photo flows from capture or pick, through the crop
 * activity, into SaveBitmap, and each outcome is reported back through returnHeadName. The static
 * flags m_state and m_isOpen are shared by these steps: one blocks a second request while a flow
 * is pending, the other gates the results.
 */
package org.cocos2dx.lua;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Carema extends Cocos2dxActivity {
	/* 用来标识请求照相功能的activity */
	public static final int PHOTOHRAPH = 1;
	/* 用来标识请求gallery的activity */
	public static final int PHOTOZOOM = 2;
	/* 裁剪 */
	public static final int PHOTORESOULT = 3;
	/**
	 * Kept apart from the message codes 0, 1 and 2, which the handler passes on to open.
	 */
	public static final int INSTALLDWC = 1000;
	public static final int NONE=0;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final String FILE_NAME = "image.png";/*本地保存的文件名*/
	/**
	 * Set to 1 when a capture or pick starts. It is reset to 0 at each reported outcome, and open
	 * ignores new requests while it is 1.
	 */
	public static int   m_state = 0;
	/**
	 * Set by openCarema and openPhoto and cleared by setOpenState. While it is 0, onActivityResult
	 * drops every result without reporting.
	 */
	public static int   m_isOpen = 0;
	/**
	 * Assigned in onCreate. All static entry points post through it, so they need onCreate to have
	 * run first.
	 */
	private static Handler mHandler; 
	/**
	 * Chosen in open and reused by onActivityResult and SaveBitmap to find temp.jpg and to write
	 * image.png.
	 */
	private File        m_selPath = null;
	/**
	 * Fallback mount points, tried in this order by getStoreFile when the external storage
	 * directory is missing or not writable.
	 */
	private String[] m_tryPath = new String[]{"/mnt/sdcard","/mnt/sdcard2","/mnt/sdcard3","/mnt/sdcard4"};
	private String UPDATE_SERVERAPK = "tmp_updata.apk";
	/**
	 * Callbacks into native code: the first reports the storage directory, the second reports a
	 * saved file name or a numeric status string.
	 */
	public static native void returnHeadPath(String pathName);	
	public static native void returnHeadName(String Name);
	/**
	 * Holds the text between copyStr and the handler, which trims it before writing it to the
	 * clipboard.
	 */
	static String copyText="";

	static {
		System.loadLibrary("cocos2dlua");
	}

	public Carema(){
		Log .d("zx", "jni   CaremaActivity 构造函数");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);  	
		
		// Built on the thread running onCreate, so handleMessage runs there however the static
		// methods are reached.
		mHandler = new Handler(){  
		    @Override  
		    public void handleMessage(Message msg) {  
		    	super.handleMessage(msg);  
		    	if(msg.what==INSTALLDWC)
		    	{
		    		String filepath = msg.getData().getString("value");    		
		    		installDirApk(filepath);
		    	}
		    	else
		    	{
		            open(msg.what);
		    	}
		       
		    } 
		
		
		}; 
		
		// At startup, native code receives the storage directory, or an empty string when none is
		// found.
		getSDPath();
	}

	private void getSDPath()
	{
		if(getStoreFile()==null)
		{
			returnHeadPath("");
		}
		else
		{
			returnHeadPath(getStoreFile().toString());	
		}
	}    
	
	public static void openCarema(){
		m_isOpen = 1;
		// Message code 0 makes open launch the camera.
		mHandler.sendEmptyMessage(0);  
	}
	
	public static void openPhoto(){
		m_isOpen = 1;
		// Message code 1 makes open launch the gallery picker.
		mHandler.sendEmptyMessage(1);  
	}
	
	public static void setOpenState(){
		m_isOpen = 0;
	}
	
	public static void installDwc(String filename)
	{
		// The APK path travels in the message bundle under "value", which the handler reads back.
		Message msg = new Message();
		msg.what = INSTALLDWC;
		Bundle data = new Bundle();
		data.putString("value",filename);
        msg.setData(data);
        mHandler.sendMessage(msg);
	}
	public static void copyStr(String mystr)
	{
		copyText = mystr;
		// Message code 2 makes open write copyText to the clipboard.
		mHandler.sendEmptyMessage(2);  
	}

	private void open(int type){
		
		if(type==2)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", copyText.trim());
            clipboard.setPrimaryClip(clip);
		}
		else
		{
			// Storage is probed again on every request, so a change in mount state is picked up.
			m_selPath = getStoreFile();
			
			// A request that arrives while a flow is pending is only logged; no callback is made.
			if (m_state == 1){
				Log .d("zx", "jni    m_state ");
			}
			else{
				m_state = 1;
				try{	
					// With no usable directory, native code gets "1" right away and m_state is
					// released.
					if (m_selPath == null)
					{
						// 当本地路径不存在是，直接返回到游戏里
						Log .d("zx", "直接返回");
						m_state = 0;
						returnHeadName("1");
					}
					else
					{
						 if(type==0){
							Log.d("zx","WebViewActivity::onCreate() takePhoto");
							Intent mintent = new Intent("android.media.action.IMAGE_CAPTURE");
							// The camera writes the full image to temp.jpg in m_selPath, and
							// onActivityResult reads that file back.
							mintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_selPath, "temp.jpg")));
							startActivityForResult(mintent, PHOTOHRAPH);	
								
							
						} 
						else{
							Log.d("zx","WebViewActivity::onCreate() selectPhoto");
							Intent mintent =  new Intent (Intent.ACTION_PICK, null);
							mintent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
							startActivityForResult(mintent, PHOTOZOOM);
						} 						
					}
				}
				catch (Exception e) {
					Log.d("zx", "onCreate发生异常:"+e.getMessage());
				}
				 
				}
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("UnityForAndriod","WebViewActivity::onActivityResult() requestCode:"+requestCode+" resultCode:"+resultCode+" data:"+data);
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive after setOpenState are ignored.
		if(m_isOpen==0)
		{
			return;
		}
		// NONE is 0, the same value as RESULT_CANCELED, so a cancel reports "2".
		if (resultCode == NONE){
			Log.d("zx", "jni 点击取消!");
			m_state = 0;
			returnHeadName("2");
			return;
		}
		// Any other non-OK result code reports "3".
		if (resultCode != RESULT_OK) {
			Log.d("zx", " jni   返回onActivityResult发生错误，错误码=："+resultCode );
			m_state = 0;
			returnHeadName("3");
			return;
		}
		
		// A camera result is read from the EXTRA_OUTPUT file rather than from data. On success it
		// is sent to crop and the method returns before the data check below.
		if (requestCode == PHOTOHRAPH){
			try
			{
				String filename = m_selPath+"/temp.jpg";
				File tmpFile = new File(filename);
				if (!tmpFile.canRead()){
					Log .d("zx", m_selPath+"/temp.jpg 不可读!");
					m_state = 0;
					returnHeadName("4");
					return;
				}
				 startPhotoZoom(Uri.fromFile(tmpFile));
				 
				 Log.d("zx"," jni  返回结果: "+m_selPath+"/temp.jpg");
				 return;
			}
			catch (Exception e) {
				// After an exception, control falls through to the data check below.
				Log.d("zx", "jni  加载图片:"+m_selPath+"/temp.jpg发生异常  "+e.getMessage());
			}
		}
		// Covers a null intent for a pick or crop, and a camera result whose file read threw; both
		// report "4".
		if (data == null){
			Log .d("zx", "数据空!");
			m_state = 0;
			returnHeadName("4");
		}
		else
		{
			if (requestCode == PHOTOZOOM){
				Log .d("zx", "读缩放后的图片: "+data.getData().getPath());
				 // The picked image URI goes to crop, whose result comes back as PHOTORESOULT.
				 startPhotoZoom(data.getData());
			}
			else if (requestCode == PHOTORESOULT) { 
				// Because return-data is true, crop returns the bitmap inline under the "data"
				// extra.
				Bundle extras = data.getExtras(); 
				if (extras != null) { 
					Bitmap photo = extras.getParcelable("data"); 
					if(photo == null){
						 Log.d("UnityForAndriod", "PHOTORESOULT  photo is null");
						 m_state = 0;
						 returnHeadName("4");
						 return;
					}
					 
					
					try {
						// SaveBitmap reports to native code itself, so an IOException here is only
						// printed.
						SaveBitmap(photo); 
					} catch (IOException e) {
						e.printStackTrace();
					}			
				} 
				else {
					m_state = 0;
					returnHeadName("4");
				}
			}	
		}		
	}	


	public void startPhotoZoom(Uri uri) 
	{ 
		if (uri != null)
		{
			Log .d("zx", uri.getPath());
			// Requests a square crop (aspect 1:1) scaled to 100 by 100 pixels. A null URI starts
			// nothing and sends no callback.
			Intent intent = new Intent("com.android.camera.action.CROP"); 
			intent.setDataAndType(uri, IMAGE_UNSPECIFIED); 
			// crop为true是设置在开启的intent中设置显示的view可以剪裁 
			intent.putExtra("crop", "true"); 
			
			// aspectX aspectY 是宽高的比例 
			intent.putExtra("aspectX", 1); 
			intent.putExtra("aspectY", 1); 
			// outputX,outputY 是剪裁图片的宽高 
			intent.putExtra("outputX", 100); 
			intent.putExtra("outputY", 100); 
			intent.putExtra("return-data", true); 
			startActivityForResult(intent, PHOTORESOULT); 
			
		}

	}
	
	/**
	 * Writes the bitmap as PNG to m_selPath/image.png; PNG is lossless, so the quality value 100
	 * has no effect. On success it reports FILE_NAME. If the file cannot be opened, it reports the
	 * initial "1". The finally block always clears m_state and makes exactly one callback.
	 */
	public void SaveBitmap(Bitmap bitmap) throws IOException {        
        String path = m_selPath.toString();       
        String rtnStr = "1";
        try {			
            FileOutputStream fOut;       
            try {       
                File pathfile = new File(path);       
                if (!pathfile.exists()) {       
                	pathfile.mkdirs();       
                }       
                   
                // The same name is overwritten on every save.
                fOut = new FileOutputStream(path+"/"+FILE_NAME);              
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);       
                rtnStr = FILE_NAME;
                try {       
                    fOut.flush();       
                    fOut.close();       
                } catch (IOException e) {       
                    e.printStackTrace();       
                }       
            } catch (FileNotFoundException e) {       
                e.printStackTrace();       
            }          
			
		} finally {			
			m_state = 0;	
			Log .d("zx", "jni   保存照片后，返回!! ");
			Log .d("zx", "jni ----  "+ path);
			 
			returnHeadName(rtnStr);
			
		}       
    }  
	
	/**
	 * When storage is removed, it uses a private directory from _getFileInner. Otherwise it starts
	 * from the external storage directory and falls back through m_tryPath until a path exists and
	 * is writable, or returns null once all are tried. A path found this way gets the app-specific
	 * files subdirectory appended and created.
	 */
	private File getStoreFile(){
		
		File selPath = null;
		String sDStateString = Environment.getExternalStorageState();  
		Log.d("UnityForAndriod", "SD卡状态:"+sDStateString);
		
		if(sDStateString.equals(Environment.MEDIA_MOUNTED))  
        {  
            Log.d("UnityForAndriod", "已装载sd卡");
        }
		
		
		if(sDStateString.equals(Environment.MEDIA_MOUNTED_READ_ONLY))  
        {  
            Log.d("UnityForAndriod", "sd卡只有读权限!");
        }
		
		if(sDStateString.equals(Environment.MEDIA_UNMOUNTABLE))  
        {  
            Log.d("UnityForAndriod", "不可以挂载!");
        }
		
		
		if(sDStateString.equals(Environment.MEDIA_REMOVED))  
        {  
            Log.d("UnityForAndriod", "已移除!");
            selPath = _getFileInner();
        }
		else
		{
			try{		
				selPath = Environment.getExternalStorageDirectory();
				/* 没有SD卡 */
				if (selPath == null){
					Log.d("UnityForAndriod", "没装sd卡");
					return null;
				}
				
				Log.d("UnityForAndriod", "首次找出路径:"+selPath.toString());
				int cp=0;
				// Example: external not writable, /mnt/sdcard missing, /mnt/sdcard2 writable. The
				// first pass sets cp=1 (/mnt/sdcard), the second sets cp=2 (/mnt/sdcard2), and the
				// loop exits there.
				while(!selPath.exists() || !selPath.canWrite()){
					if (cp<m_tryPath.length){
						try {
							selPath = new File(m_tryPath[cp]);
							cp += 1;
							continue;
								
						}catch (Exception ec){
						Log.d("UnityForAndriod", "getStoreFile查换中径发生异常:"+ec.getMessage());
						cp+=1;
						continue;
						}		
					}
					else{						
						selPath = null;
						break;
					}		    
			  }
				if (selPath == null){
					Log .d("UnityForAndriod", "选择的路径为空");
				 }
			}				
			catch (Exception e) {
				Log .d("UnityForAndriod", "getStoreFile发生异常:"+e.getMessage());
			}
		
			// The subdirectory is added only on this branch; the _getFileInner result is returned
			// as is.
			if (selPath != null){
					/* 把数据放到SD卡上的应用目录下 */		
				selPath = new File(selPath+"/Android/data/com.yoyang.dwc/files");				
					
				if(!selPath.exists()){
					Log.d("zx", "jni 目录不存在，创建新目录");
					selPath.mkdirs();
				}			
				Log .d("zx", "jni  存在SD卡，选择的路径是:"+ selPath.toString());				
			}
		}
			
		return selPath;	
	}
	/**
	 * Creates tmp_image next to the app's files directory and runs chmod on the parent and on
	 * tmp_image. If exec throws, it returns null. It then creates an empty temp.jpg and returns
	 * the directory, or returns null if creation fails.
	 */
	private File _getFileInner(){
		try{
			String dir = this.getFilesDir().getParent() + File.separator + "tmp_image";  
	        File path = new File(dir);  
	        if(!path.exists()){  
	                path.mkdir();  
	        }
	    	String chmodParent = "chmod 711 "+this.getFilesDir().getParent();
	    	String chmodImageDir = "chmod -R 777 "+dir;
	        try
	        {
	        	Runtime.getRuntime().exec(chmodParent);
	        	Runtime.getRuntime().exec(chmodImageDir);
	        }
	        catch(Exception e){
	        	Log.d("UnityForAndriod", "执行权限产生异常:"+e.getMessage());  
	        	return null;
	        }	    	
	         Log.d("UnityForAndriod", "选择的路径是:"+path.toString());
	         File tmp = new File(path,"temp.jpg");
	         try{
	        	 tmp.createNewFile();  
	         	return path;
	         }
	         catch(Exception e){
	        	 Log.d("UnityForAndriod", "创建文件"+tmp.toString()+" 发生异常!");    
	         }
		}
		catch(Exception e){
			Log.d("UnityForAndriod", "取得系统目录时data/data发生异常:"+e.getMessage());     
	    }
		
		return null;
	}
	
	/**
	 * If the file is missing, this only logs. Otherwise it opens the file with ACTION_VIEW and the
	 * APK MIME type, with FLAG_ACTIVITY_NEW_TASK set, and nothing is reported back to native code.
	 */
	private void installDirApk(String filepath)
	{
		Log.d("UnityForAndriod", "Carema::installDirApk()"+filepath);    
		
		File file_location = new File(filepath);
		
		if(!file_location.exists())
		{
			Log.d("UnityForAndriod", "Carema::installDirApk() error");    
			return;
		}	
		else
		{
			Log.d("UnityForAndriod", "Carema::installDirApk_1"); 
			
			
			Intent intent = new Intent();
			 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 intent.setAction(Intent.ACTION_VIEW);
			
			 intent.setDataAndType(Uri.fromFile(file_location),"application/vnd.android.package-archive");
			 Log.d("UnityForAndriod", "Carema::installDirApk_2" );
		
			 startActivity(intent);
			 
			
		}
		
	}
}
