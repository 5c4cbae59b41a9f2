/*
 * Static helpers and shared state: Handler message codes, dialogs, hex conversion, dp/px scaling
 * and the self-update flow. The update flow passes through static fields. CheckVersionTask fills
 * info through getUpdataInfo, and showUpdataDialog shows info's description. Its confirm button
 * calls downLoadApk, which creates pd and starts a thread that calls getFileFromServer to write
 * file while advancing pd. That thread then installs the APK or posts MESSAGE_UPDATE. info must
 * therefore be set before showUpdataDialog or downLoadApk runs.
 */
package com.RalvoNix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class Common {
	public static final String TAG = "BlueToothTool";

	public static final Boolean DEBUG = false;

	// Handler message codes
	public static final int MESSAGE_CONNECT = 6;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_CONNECT_SUCCEED = 7;
	public static final int MESSAGE_EXCEPTION_RECV = 8;
	public static final int MESSAGE_EXCEPTION_CONNECT = 9;
	public static final int MESSAGE_RECV = 10;
	public static final int UPDATA_CLIENT = 11;
	public static final int GET_UNDATAINFO_ERROR = 12;
	public static final int DOWN_ERROR = 13;
	public static final int MESSAGE_ISNEWVERSION = 14;
	public static final int MESSAGE_SEND = 15;
	public static final int MESSAGE_UPDATE = 21;
	public static final int MESSAGE_SEND_EXCEPTION = 16 ;
	public static final int MESSAGE_CANCEL = 22;
	public static final int MESSAGE_NOT_SUPPORT = 23;
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 17;
	public static final int REQUEST_ENABLE_DISCOVERABILITY= 18;
	public static final int REQUEST_COM_SETTING = 19;
	public static final int REQUEST_UPDATE = 20;
	
	public static final int nDelay = 500;

	// Serial Port Profile UUID
	public static final UUID uid = UUID
	 .fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static String serverDir = "https://update.example/update.xml";
	
	
	/**
	 * Created by waiting and dismissed by CheckVersionTask when the version check ends, whether it
	 * succeeds or fails.
	 */
	public static Dialog dlWait;
	/**
	 * Holds the last parsed update description. CheckVersionTask assigns it, and showUpdataDialog
	 * and the download thread read it.
	 */
	static UpdataInfo info;
	public static Context context = null;
	/**
	 * Target chosen by getFileFromServer on each call, replacing the previous value.
	 */
	static File file = null;
	/**
	 * Created by downLoadApk; its worker thread advances it through getFileFromServer and
	 * dismisses it.
	 */
	static ProgressDialog pd;// 进度条对话框
	
	//日志打印
	public static void Log(String msg,Boolean bError){
		// DEBUG is false, so every call returns here and nothing is logged.
		if(!DEBUG){
			return;
		}
		if(bError){
			Log.e(TAG, msg);
		}else{
			Log.i(TAG, msg);
		}
	}

	//等待画面
	public static void waiting(Context ctx, String sTitle){
		// Not cancelable, so only code that dismisses dlWait closes it; a second call replaces the
		// earlier reference.
		dlWait = new AlertDialog.Builder(ctx).setTitle(sTitle).setMessage(ctx.getResources().getString(R.string.sSales)).setCancelable(false).setIcon(R.drawable.small).create();
		dlWait.show();
	}

 
	
	public static void showMessageDialog(Context context,  String sMessage){
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.sTitle)
		.setCancelable(false) 
		.setMessage(sMessage)
		.setNegativeButton(R.string.sOK,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).show();
	}

	// 字节数据转化成为16进制数据显示
	public static String bytesToString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < len; i++) {
			// Masking gives 0..255 and each byte is followed by a space, e.g. {0x0A, 0x1F} with
			// len 2 gives "0A 1F ". len must not exceed b.length.
			sb.append(String.format("%02X", b[i] & 0xff)+" ");
		}
		return sb.toString();
	}

	/**
	 * Instance version that takes a caller-supplied title and, unlike the static overload, leaves
	 * the dialog cancelable.
	 */
	public void showMessageDialog(Context context, String sTitle,
			String sMessage) {

		new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(sTitle)
				.setMessage(sMessage)
				.setNegativeButton(R.string.sOK,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 根据手机分辨率从dp转成px
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5 =
		// 5.
		return (int) (dipValue * scale + 0.5f);
	}

	// 根据手机的分辨率从px(像素)的单位转成dp
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 5px at density 1.5 gives 3.33 + 0.5, truncated to 3.
		return (int) (pxValue / scale + 0.5f);
	}

	/*
	 * 返回当前程序版本号
	 */
	public static int getVerCode(Context context) {
		// Stays 1 when the package lookup fails.
		int verCode = 1;
		try {
			verCode = context.getPackageManager().getPackageInfo("com.RalvoNix",
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Common.Log(e.getMessage(), true);
		}
		return verCode;
	}
 



	/*
	 * 返回当前程序版本名
	 */
	public static String getVerName(Context context) {
		// Stays empty when the lookup fails, so CheckVersionTask sees a mismatch with any
		// non-empty server version.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo("com.RalvoNix",
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Common.Log(e.getMessage(), true);
		}
		return verName;
	}



	//16进制的字符串表示转成字节数组
	public static byte[] HexStringToBytes(String hexString) {
		// Odd-length input gets one extra byte for the final lone digit.
		byte[] getByte = new byte[hexString.length()/2+(hexString.length()%2==1?1:0)];
		int nIdx = 0;
		for (int i = 0; i <= hexString.length()-1;i+=2) {
			// On odd length the last chunk is a single digit: "ABC" parses "AB" and then "C",
			// giving {0xAB, 0x0C}. A non-hex character makes parseInt throw NumberFormatException.
			int i2 = (i+2)>hexString.length()?i+1:i+2;
			int nValue = Integer.parseInt(hexString.substring(i, i2), 16);
			byte b = (byte) (0xFF & nValue);
			getByte[nIdx] = b;
			nIdx++;
		}
		return getByte;
	}

	//显示关于,将网址连接到浏览器...
	public static void showAboutDialog(final Context ctx ) {
		new AlertDialog.Builder(ctx)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.sAboutTitle)
			.setCancelable(false)
			.setMessage(R.string.sAboutContent)
			.setPositiveButton(R.string.sOK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
			.setNegativeButton(R.string.sHuamao,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(ctx.getString(R.string.sUrl));
						    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						    ctx.startActivity(intent);
						}
					}).show();
		}
	
	/**
	 * 把一个给定的文件或者文件夹的权限设置成给定的值
	 * */
	public static void chMod(String s, String sFile) throws IOException {
		// Starts chmod as a separate process and returns without waiting for it to finish.
		Runtime.getRuntime().exec("chmod " + s + " " + sFile);
	}

	// 安装apk主要代码
	protected static void installApk(Context ctx,File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows starting from a non-Activity context, such as the ctx that the download
		// thread passes in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		Common.Log("prepare to install apk,"+file.toString(),false);
		ctx.startActivity(intent);
	}

	// 解析从服务器获取的xml,获取版本号、下载地址和版本描述
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");// 设置解析的数据源
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();// 实体
		// Only START_TAG events are examined. The three names match at any depth, a repeated tag
		// overwrites the earlier value, and an absent tag leaves its field unset.
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText()); // 获取版本号
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText()); // 获取要升级的APK文件
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText()); // 获取该文件的信息
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	// 下载文件,有内存卡时存到内存卡上,否则存到手机内存里
	public static File getFileFromServer(String path,ProgressDialog pd,Context ctx) throws Exception {
		// 先判断卡,然后再处理
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Common.Log("可以下载到内存卡里", false);
			file = new File(Environment.getExternalStorageDirectory(),
					"HMComAssistant.apk");
		} else {
			Common.Log("只能下载到手机内存里, 可用:"+String.valueOf(MemoryStatus.getAvailableInternalMemorySize()),false);
			File f = new File(ctx.getFilesDir().toString());
			if (!f.exists()) {
				f.mkdirs();
			}
			// Sets mode 771 on the files directory before the APK is placed inside it.
			chMod("771", f.toString());
			file = new File(f, "HMComAssistant.apk");
		}
		// Any earlier download is removed first; the result of delete is only logged.
		if (file.exists()) {
			Common.Log("will delete,"+file.toString(), false);
			file.delete();
			if(!file.exists()){
				Common.Log("delete sucessded", false);
			}
			
		}
		URL url = new URL(path);   
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000); //设置下载超时时间.5秒
		// The bar's maximum is the byte count the server reports, the same scale as the running
		// totals passed to setProgress below.
		pd.setMax(conn.getContentLength());//设置进度条最大值
		InputStream is = conn.getInputStream();
		FileOutputStream fos = null;
		// Storage state is checked again here. In the internal case openFileOutput writes the same
		// name in the app's files directory, the path file already points to, and append mode
		// starts empty because the old copy was deleted above.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			 fos = new FileOutputStream(file);
		} else {
			 fos = ctx.openFileOutput("HMComAssistant.apk",
					 Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
		}

		// 加入缓存！！！！！！
		BufferedInputStream bis = new BufferedInputStream(is, 8 * 1024); 
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;   
		try {
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				// The bar advances by at most 1024 bytes per read.
				total += len;
				pd.setProgress(total);   
			}
			fos.flush();  
		} finally {
			// The streams are closed even when a read or write throws, and the exception still
			// reaches the caller.
			bis.close();
			fos.close();
			is.close();   
		}
		return file;
	}
	
	// 判断网络是否可用
	public static boolean isNetworkAvailable(Context ctx) {
		boolean bUseAble = true;
		ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The result is true exactly when getActiveNetworkInfo returns non-null.
		if (info != null) {
			bUseAble = true;
		} else {
			bUseAble = false;
		}
		return bUseAble;
	}
	
	
	
	//显示对话框
	protected static void showUpdataDialog(final Context ctx,final Handler mHandler,final Boolean bSplash) {
		AlertDialog.Builder builer = new AlertDialog.Builder(ctx);
		builer.setTitle(ctx.getResources().getString(R.string.sUpdateTitle));
		builer.setCancelable(false);
		// info must already be set, since its description becomes the dialog message.
		builer.setMessage(info.getDescription());
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton(
				ctx.getResources().getString(R.string.sUpdate),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Common.Log("下载apk,更新", false);
						downLoadApk(ctx,mHandler,bSplash);
					}
				});
		// 当点取消按钮时,如在启动画面则发送MESSAGE_CONNECT
		builer.setNegativeButton(
				ctx.getResources().getString(R.string.sCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On the splash screen, declining still lets startup continue through
						// MESSAGE_CONNECT; elsewhere cancel only closes the dialog.
						if(bSplash){
							mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT);
						}
					}
				});
		AlertDialog dialog = builer.create();
		dialog.show();
	}


	protected static void downLoadApk(final Context ctx,final Handler mHandler,final Boolean bSplash) {
		 // Kept in the static field so the worker thread below and getFileFromServer share the
		 // same dialog.
		 pd = new ProgressDialog(ctx);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(ctx.getResources().getString(R.string.updating));
		pd.setCancelable(false);
		pd.show();
		new Thread() {
			public void run() {
				try {
					File file = getFileFromServer(info.getUrl(), pd,ctx);
					sleep(1000);
					// Mode 604 gives other users read access to the APK, so the installer launched
					// next can open it.
					chMod("604", file.toString());
					// Outside the splash screen the install starts at once; on it the handler
					// receives MESSAGE_UPDATE instead.
					if(!bSplash){
						installApk(ctx,file);
					}else
					{
						mHandler.sendEmptyMessage(Common.MESSAGE_UPDATE);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					// A failure in the download, chmod or install launch closes the bar and posts
					// DOWN_ERROR.
					if(pd.isShowing()){
						pd.dismiss(); // 结束掉进度条对话框
					}
					mHandler.sendEmptyMessage(Common.DOWN_ERROR);
					Common.Log(e.getMessage(), true);
				}
			}
		}.start();
	}

	

	
}
