/*
 * Runs on its own thread to fetch the update XML from Common.serverDir, store the parsed result in
 * Common.info, close the wait dialog and tell mHandler whether the server version matches the
 * installed version name. setParam must be called before start, because run reads ctx and
 * mHandler. Any failure, including a timeout after 5 seconds, closes the wait dialog as well and
 * posts GET_UNDATAINFO_ERROR.
 */
package com.RalvoNix;

import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class CheckVersionTask extends Thread{
	private Context ctx;
	private Handler mHandler;

	public void setParam(Context c,Handler m){

		ctx = c;
		mHandler = m;
	}

	public void run()
	{
		try {
			URL url = new URL(Common.serverDir);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream is = conn.getInputStream();
			try {
				Common.info = Common.getUpdataInfo(is);
			} finally {
				is.close();
				conn.disconnect();
			}
			//开始检查新版,已经有进度对话框后,可以取消等待画面了..
			if(Common.dlWait!=null)
			{
				if(Common.dlWait.isShowing()){
					Common.dlWait.dismiss();
				}
			}
			// The test is exact string equality, so any difference, including a lower server
			// version, posts UPDATA_CLIENT.
			if( Common.info.getVersion().equals(Common.getVerName(ctx))){
				Common.Log("版本号相同无需升级",false);
				mHandler.sendEmptyMessage(Common.MESSAGE_ISNEWVERSION);
			}else{
				Common.Log("版本号不同 ,提示用户升级 ",false);
				mHandler.sendEmptyMessage(Common.UPDATA_CLIENT);
			}
		} catch (Exception e) {
			//异常了,也要取消等待画面
			if(Common.dlWait!=null)
			{
				if(Common.dlWait.isShowing()){
					Common.dlWait.dismiss();
				}
			}
			mHandler.sendEmptyMessage(Common.GET_UNDATAINFO_ERROR);
			Common.Log(e.getMessage(), true);
		}
	}
}
