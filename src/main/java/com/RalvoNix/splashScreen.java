/*
 * Shows a full-screen splash, then opens MyBlueTooth. When the autoCheck preference is on and a
 * network is available, CheckVersionTask fetches update info from Common.serverDir, keeps the
 * splash up for at least _splashTime, and then either proceeds or posts UPDATA_CLIENT so that
 * mHandler shows the update dialog. Otherwise a timer thread waits out the splash. Both paths call
 * doFinall to store display and bar sizes in MyApp. Fetch and download failures fall through to
 * MyBlueTooth, MESSAGE_UPDATE starts the package installer, and a canceled installer result also
 * proceeds.
 */
package com.RalvoNix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class splashScreen extends Activity
{
	/**
	 * Nothing in this class clears it, so the timer thread waits the full _splashTime.
	 */
	protected boolean _active = true;
	/**
	 * In milliseconds; the timer counts it in 100 ms steps, i.e. 50 sleeps.
	 */
	protected int _splashTime = 5000;
	Boolean bUpdate;
	
	public final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case Common.GET_UNDATAINFO_ERROR:
				// update check failed
				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败",Toast.LENGTH_LONG).show();
				LoginMain();
				break;
			case Common.UPDATA_CLIENT:
				// newer version available
				Common.showUpdataDialog(splashScreen.this,mHandler, true);
				break;
			case Common.DOWN_ERROR:
				// download failed
				Toast.makeText(getApplicationContext(), "下载新版本失败",Toast.LENGTH_LONG).show();
				LoginMain();
				break;
			case Common.MESSAGE_UPDATE:
				// The installer is started with REQUEST_UPDATE; a canceled result comes back to
				// onActivityResult.
				installApk();
				break;	
			case Common.MESSAGE_CONNECT:
				LoginMain();	
				break;
			}
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);          
        setContentView(R.layout.splash);  
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bUpdate=sharedpreferences.getBoolean("autoCheck",false);
        if(bUpdate==true && Common.isNetworkAvailable(this)==true ){
        	new Thread(new CheckVersionTask()).start();
        }else{
    		Thread splashTread = new Thread() {
    			@Override
    			public void run() {
    				try {
    					int waited = 0;
    					// waited advances only while _active holds. An interrupt skips the rest of
    					// the wait, but the finally block still records sizes and moves on.
    					while(_active && (waited < _splashTime)) {
    						sleep(100);
    						if(_active) {
    							waited += 100;
    						}
    					}
    				} catch(InterruptedException e) {
    				} finally {
    					doFinall();
    					LoginMain();
    				}
    			}
    		};
    		splashTread.start();
        }
    }
    /**
     * The status bar height is the top of the visible frame. The title bar height is the gap
     * between the content view's top and that value, e.g. 0 when both are 48. screenHeight is the
     * visible frame's height.
     */
    public void doFinall(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int contenttop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();       
	    int titleBarHeight = Math.abs(contenttop - statusBarHeight); 

		MyApp myApp = (MyApp)getApplication();
		myApp.titleHeight=titleBarHeight;
		myApp.screenHeight=frame.bottom-frame.top;
		myApp.statusHeight=statusBarHeight; 
		myApp.DisplayHeight=dm.heightPixels;
		myApp.DisplayWidth=dm.widthPixels;
    }
    /**
     * Consumes every touch, so taps on the splash do nothing.
     */
    public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
		// A canceled result, such as leaving the installer, proceeds to the main screen; any other
		// result is ignored here.
		case RESULT_CANCELED:
			LoginMain();
			break;
		default:
			break;
			
		}
	}	
	/**
	 * Finishing the splash keeps Back from returning to it.
	 */
	private void LoginMain()
	{
		Intent intent = new Intent(splashScreen.this,MyBlueTooth.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Opens Common.file as an APK with ACTION_VIEW, with read permission granted to the installer.
	 */
	protected void installApk() {  
	    Intent i = new Intent(Intent.ACTION_VIEW);   
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
	    i.setDataAndType(Uri.fromFile(Common.file), "application/vnd.android.package-archive");   
	    Common.Log("prepare to install apk,"+Common.file.toString(),false);
	    startActivityForResult(i,Common.REQUEST_UPDATE);     
	}
	public class CheckVersionTask implements Runnable {
	    public void run() {
	    	// Start time, so that network time counts toward the minimum splash time: a 1200 ms
	    	// fetch leaves about 3800 ms of waiting.
	    	long lTimeOut=System.currentTimeMillis();
	    	try {
	    		URL url = new URL(Common.serverDir);
	    		HttpURLConnection conn =(HttpURLConnection) url.openConnection();      
	    		// 4000 ms connect and read timeouts. A timeout throws into the outer catch, which
	    		// posts GET_UNDATAINFO_ERROR.
	    		conn.setConnectTimeout(4000);  
	    		conn.setReadTimeout(4000);
	    		InputStream is = conn.getInputStream();      
	    		try {
	    			Common.info =  Common.getUpdataInfo(is);  
	    		} finally {
	    			is.close();      
	    			conn.disconnect();
	    		}

	    		// keep the splash screen up for at least _splashTime
	    		try {
	    			while(System.currentTimeMillis()-lTimeOut<_splashTime){
	    				Thread.sleep(100);
	    			}
	    		} catch (InterruptedException e) {

	    		}

	    		// Only an exact string match skips the update. Any difference, higher or lower,
	    		// prompts the user.
	    		if (Common.info.getVersion().equals(Common.getVerName(splashScreen.this))) {   
	    			Common.Log("版本号相同无需升级",false);  
	    			LoginMain();
	    		} else 
	    		{
	    			Common.Log("版本号不同 ,提示用户升级 ",false);  
	    			mHandler.sendEmptyMessage(Common.UPDATA_CLIENT);
	    		}    	    	
	    	} catch (Exception e) {      
	    		mHandler.sendEmptyMessage(Common.GET_UNDATAINFO_ERROR);
	    		Common.Log(e.getMessage(),true);
	    	} finally {
	    		// Runs on every outcome, so the MyApp sizes are set even when the check fails.
	    		doFinall();
	    	}  	
	    }
	}
}
