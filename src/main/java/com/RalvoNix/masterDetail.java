/*
 * Runs a Bluetooth RFCOMM server screen: it waits for one incoming connection, then shows received
 * bytes as text or hex, sends the edit box contents, and keeps RX/TX counters. onCreate posts
 * message 6 after a one second delay. listenThread accepts a client, stores the socket and streams
 * in shared fields, then posts 7. Message 7 starts a receive loop that posts each chunk as message
 * 10. Every background thread talks to the UI only through mHandler codes, and the error codes 8,
 * 9 and 16 all end in closeAll, which resets the shared state.
 */
package com.RalvoNix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Fields here are shared between the main thread, the listen thread, the receive thread and each
 * send thread.
 */
public class masterDetail extends Activity {

	BluetoothAdapter btAdapt;
	BluetoothSocket btSocket;

	Button btnSend;
	EditText edtSend;
	TextView tvDevice, tvInfo, tvRX, tvTX;
	ScrollView svResult;

	//用于记录打开设备时的信息
	String strName = null;

	//记录连接标志,同时将可用于线程安全判定
	Boolean bConnect = false;

	//以十六进制显示接收数据
	Boolean bHexDisplay = false;
	//以十六进制发送
	Boolean bHexSend = false;
	//自动隐藏键盘
	Boolean bAutoHide = false;

	/**
	 * Running byte totals shown as "RX:" and "TX:"; clear() resets both to 0.
	 */
	int nRecv = 0, nSend = 0;

	/**
	 * The server socket is kept in a field so closeAll can close it while listenThread is still
	 * blocked in accept().
	 */
	BluetoothServerSocket temp = null;
	/**
	 * Message 6 starts this thread unless it is already running. It is set to null after a
	 * connection or in closeAll, and a finished one is replaced, since a finished Thread cannot be
	 * started again.
	 */
	listenThread tListen = null; 

	/**
	 * Returns early when there is no adapter or the adapter is not on. Otherwise it wires up the
	 * views, loads the three preferences, registers the ACL/scan-mode receiver and schedules
	 * message 6 to start listening after 1000 ms.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		Common.Log("masterDetail onCreate", false);
		
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new ClickEvent());
		btnSend.setEnabled(false);

		tvDevice = (TextView) findViewById(R.id.tvDevice);
		tvDevice.setOnLongClickListener(new OnLongClickListener());
		strName = "";
		tvDevice.setText(getString(R.string.sListen));


		btAdapt = BluetoothAdapter.getDefaultAdapter();

		if (btAdapt == null) {
			Toast.makeText(this, getString(R.string.sNoAdapter),
					Toast.LENGTH_SHORT).show();
			// finish() runs before registerReceiver, which is why onDestroy has to tolerate an
			// unregistered receiver.
			finish();
			return;
		}

		if(btAdapt.getState() != BluetoothAdapter.STATE_ON){
			Toast.makeText(this, getString(R.string.sSataueError),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		edtSend = (EditText) findViewById(R.id.edtSend);
		edtSend.addTextChangedListener(new SearchWather(edtSend));

		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvInfo.setOnClickListener(new ClickEvent());
		tvInfo.setOnLongClickListener(new OnLongClickListener());

		svResult = (ScrollView) findViewById(R.id.svResult);

		tvTX = (TextView) findViewById(R.id.tvTX);
		tvRX = (TextView) findViewById(R.id.tvRX);

		//读取参数
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		bHexDisplay = sharedpreferences.getBoolean("recvAsHex", false);
		bHexSend = sharedpreferences.getBoolean("sendAsHex", false);
		bAutoHide = sharedpreferences.getBoolean("autoHidKeyboard", false);

		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		registerReceiver(socketDevices, intent);

		tListen = new listenThread();
		tvInfo.append(getString(R.string.sListen)+"......\n");

		Toast.makeText(this, getString(R.string.sLongPressTitle), 3000).show();

		//延时后开始Listen
		mHandler.sendEmptyMessageDelayed(Common.MESSAGE_CONNECT, 1000L);

	}


	/**
	 * Asks the system to make the device discoverable for 300 seconds, but only while no client is
	 * connected. The menu and the scan-mode receiver both call it.
	 */
	public void makeDiscoverAble(){
		if(!this.bConnect){
			//make discoverable
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			//可被发现300秒
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}

	}

	protected void onDestroy() { 
		Common.Log("masterDetail On onDestroy", false);
		try {
			// Throws IllegalArgumentException when onCreate returned before registering, and that
			// exception is swallowed below.
			unregisterReceiver(socketDevices);//解绑 
		} catch (IllegalArgumentException e) {
			//onCreate提前结束时未注册
		}
		mHandler.removeMessages(Common.MESSAGE_CONNECT);
		closeAll();
		System.gc();
		super.onDestroy(); 
	} 

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back closes every socket and finishes the activity; bRet stays true, so the key is
			// consumed.
			this.closeAndExit();
			break;
		default:
			bRet= super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids Menu.FIRST+1 to Menu.FIRST+6 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, getString(R.string.comTitle)).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, getString(R.string.sReListen)).setIcon(
				android.R.drawable.ic_menu_upload);
		menu.add(Menu.NONE, Menu.FIRST + 3, 3, getString(R.string.sClear)).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, Menu.FIRST + 4, 4, getString(R.string.sAboutUs)).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Menu.FIRST + 5, 5, getString(R.string.sDis)).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, Menu.FIRST + 6, 6, getString(R.string.sClose)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			Intent intent = new Intent();
			intent.setClass(this, comSetting.class);
			// Request code 19 is the one onActivityResult checks for.
			startActivityForResult(intent, Common.REQUEST_COM_SETTING);
			break;

		case Menu.FIRST + 2:
			// Relistens only when there is neither a socket nor a connection, so a second listener
			// is never started over a live link.
			if(this.btSocket == null && !this.bConnect){
				this.tvDevice.setText(getString(R.string.sListen));
				addInfo(getString(R.string.sListen)+"......\n");
				//开始监听
				this.mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT);
			}
			break;
		case Menu.FIRST + 3:
			Toast.makeText(this, getString(R.string.sLongPressClear), Toast.LENGTH_SHORT).show();
			this.clear();
			break;
		case Menu.FIRST + 4:
			Common.showAboutDialog(this);
			break;
		case Menu.FIRST + 5:
			//make discoverable
			if(this.btAdapt.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				makeDiscoverAble();
			break;
		case Menu.FIRST + 6:
			this.closeAndExit();
			break;
		}
		return true;
	}

	public void clear(){
		tvInfo.setText("");
		nRecv = 0;
		tvRX.setText("RX:0");
		nSend = 0;
		tvTX.setText("TX:0");
	}

	public void onOptionsMenuClosed(Menu menu) {
	}

	/**
	 * Preferences are reloaded only on RESULT_CANCELED; RESULT_OK with code 19 only logs. If hex
	 * sending is now on, the pending text is cut down to hex digits, e.g. "AB 1g" becomes "AB1".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (requestCode == Common.REQUEST_COM_SETTING) { 
				Common.Log("After Setup", false);
			}
			break; 
		case Activity.RESULT_CANCELED:
			Common.Log("After Setup canceled", false);
			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			bHexDisplay = sharedpreferences.getBoolean("recvAsHex", false);
			bHexSend = sharedpreferences.getBoolean("sendAsHex", false);
			bAutoHide = sharedpreferences.getBoolean("autoHidKeyboard", false);
			if(bHexSend && edtSend.length()>0){
				String sSource = edtSend.getText().toString();
				String sDest = stringFilter(sSource);
				try{
					if(!sSource.equals(sDest)){
						edtSend.setText(sDest);
						edtSend.setSelection(sDest.length());
					}
				}catch(Exception e){
					edtSend.setText("");
				}
			}
			break;
		}       
	}

	//  监听蓝牙连接及扫描模式变化的广播
	private BroadcastReceiver socketDevices = new BroadcastReceiver() {
		// ACL events are only logged. When the scan mode drops to connectable-only or none,
		// discoverability is requested again, so the server stays visible while no one is
		// connected.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Common.Log("Recv:" + action, false);
			// ACL连接建立
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Common.Log("Recv:" + action, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				Common.Log("Recv:" + action, false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Common.Log("Recv:" + action, true);
			}  else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Common.Log("Recv:" + action, true);
				Common.Log(""+intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1), false);
				// The default -1 matches neither scan-mode constant, so a missing extra triggers
				// nothing.
				int nResult = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
				//当前不可被发现时，重新请求可被发现
				if(nResult == BluetoothAdapter.SCAN_MODE_CONNECTABLE || nResult == BluetoothAdapter.SCAN_MODE_NONE){
					makeDiscoverAble();
				}
			}
		}
	};

	//用于消息传递更新或执行
	public final Handler mHandler = new Handler() {
		// Codes: 5 shows a toast, 6 starts listening, 7 marks the link connected, 10 delivers
		// data, 15 counts a send, 8/9/16 report errors and close everything, and 23 reports that
		// listening is unsupported. The handler is created with the activity, so these run on the
		// main thread and may touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Common.MESSAGE_TOAST: //提示
				Toast.makeText(getApplicationContext(), msg.getData().getString(Common.TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			case Common.MESSAGE_CONNECT: //开始监听
				if(!bConnect){
					if(tListen == null || tListen.getState() == Thread.State.TERMINATED){
						tListen = new listenThread();
					}
					if(tListen.getState() == Thread.State.NEW)
						tListen.start();
				}
				break;
			case Common.MESSAGE_CONNECT_SUCCEED: //已连接
				// listenThread sets strName before it posts 7.
				tvDevice.setText(strName);
				tvInfo.append(getString(R.string.sSucessedConnect));
				btnSend.setEnabled(true);
				bConnect = true;
				tListen = null;

				// The receive loop runs while bConnect is true. A read returning less than 1 (e.g.
				// -1) sleeps 100 ms and retries. Any exception, including the one caused by
				// closeAll closing the stream, posts 8 and leaves the loop.
				new Thread(new Runnable() { 
					public void run() {
						int result;
						byte[] bufRecv = new byte[1024];	
						while(bConnect){	
							try {	
								result =	mmInStream.read(bufRecv);
								if(result<1){
									Thread.sleep(100);
									continue;
								}

								// Each chunk is copied out because bufRecv is reused by the next
								// read. If read returns 5, a 5-byte array is sent with arg1 = 5.
								byte[] nPacket = new byte[result];
								System.arraycopy(bufRecv, 0, nPacket, 0, result);
								mHandler.obtainMessage(Common.MESSAGE_RECV, result, -1, nPacket)
								.sendToTarget();
								Thread.sleep(100);
							} catch (Exception e) {
								Common.Log("Recv Thread:"+e.getMessage(), true);
								mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECV);
								break;
							}
						}
						Common.Log("Exit recv while", true);	
					}	
				}).start();	

				break;
			case Common.MESSAGE_RECV: //收到数据
				if(msg.arg1 < 1)
					break;

				byte[] bBuf = (byte[]) msg.obj;
				// Hex mode formats through Common.bytesToString; otherwise the bytes are decoded as
				// text.
				if(bHexDisplay)
					addInfo(Common.bytesToString(bBuf, msg.arg1));
				else
					addInfo(bytesToString(bBuf, msg.arg1));

				// Example: nRecv 10 plus arg1 5 shows "RX:15".
				nRecv += msg.arg1;
				tvRX.setText("RX:"+String.valueOf(nRecv));
				break;
			case Common.MESSAGE_SEND: //已发送
				// arg1 is the number of bytes SendThread wrote.
				nSend += msg.arg1;
				tvTX.setText("TX:"+String.valueOf(nSend));
				break;
			case Common.MESSAGE_SEND_EXCEPTION: //发送异常
				addInfo(getString(R.string.sSendException));
				closeAll();
				break;
			case Common.MESSAGE_EXCEPTION_CONNECT: //监听异常
				addInfo(getString(R.string.sListenException));
				closeAll();
				break;
			case Common.MESSAGE_EXCEPTION_RECV: //接收异常
				addInfo(getString(R.string.sTransException));
				closeAll();
				break;
			case Common.MESSAGE_NOT_SUPPORT: //不支持监听
				addInfo(getString(R.string.sNotSupport));
				break;
			}
		}
	};

	/**
	 * Clears bConnect first so the receive loop stops, then waits 100 ms before closing the server
	 * socket, the streams and the socket. The finally block resets the fields and disables Send
	 * even when a close throws, so a later message 6 can listen again.
	 */
	public void closeAll() {
		try {
			bConnect = false;
			Thread.sleep(100);
			if(temp != null)
				temp.close();
			if(mmInStream != null)
				mmInStream.close();
			if(mmOutStream != null)
				mmOutStream.close(); 
			if(btSocket != null)
				btSocket.close();
		} catch (Exception e) {
			Common.Log("CloseAll error...", false);
			Common.Log(e.getMessage(), true);
		}finally{
			bConnect = false;

			mmInStream = null;
			mmOutStream = null;
			btSocket = null;

			btnSend.setEnabled(false);

			tListen = null;
			temp = null;
		}
	}

	public void closeAndExit() {
		closeAll();

		finish();
	}

	/**
	 * Once the log passes 1000 characters it is wiped before the new text is appended. The scroll
	 * is posted so it runs after the appended text is laid out.
	 */
	public void addInfo(String str) {
		if(tvInfo.length() > 1000){
			tvInfo.setText("");
		}
		tvInfo.append(str);
		svResult.post(new Runnable() {
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Empty input only shows a toast. Otherwise the text at click time is handed to a new
	 * SendThread, so the blocking write stays off the main thread.
	 */
	public void send(){
		if (edtSend.length() < 1) {
			Toast.makeText(this, getString(R.string.sNoContent), 500).show();
			return;
		}

		SendThread st = new SendThread();
		st.setSendStr(edtSend.getText().toString());
		st.start();
	}

	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			// The view is compared by identity, because one listener instance per view serves both
			// btnSend and tvInfo.
			if (v == btnSend) {
				//先隐藏键盘
				if(bAutoHide){
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
				send();
			}
			else if(v == tvInfo){
				//先隐藏键盘
				if(bAutoHide){
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);
				}
			}
		}
	}

	//长按清空信息或选择预设发送内容
	class OnLongClickListener implements android.view.View.OnLongClickListener
	{
		/**
		 * A long press on tvInfo clears the log and counters. A long press on tvDevice offers the
		 * preset strings from R.array.intervals, and a chosen preset fills the edit box only in
		 * text mode. Returning false leaves the event unconsumed.
		 */
		public boolean onLongClick(View v) {
			if(v == tvInfo){
				clear();
			}else if(v == tvDevice){
				final String[] arrayCommands = getResources().getStringArray(R.array.intervals);   //这里从资源文件获得数据源
				Dialog alertDialog = new AlertDialog.Builder(masterDetail.this). 
				setTitle(getResources().getString(R.string.sChoose)).
				setIcon(R.drawable.small). 
				setItems(arrayCommands, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						if(!bHexSend){
							edtSend.setText(arrayCommands[which]);
							edtSend.requestFocus();
							edtSend.setSelection(arrayCommands[which].length());
						}
					} 
				}). 
				setNegativeButton(getResources().getString(R.string.sCancel), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
					} 
				}). 
				create(); 
				alertDialog.show();
			}
			return false;
		}
	}

	/** 
	 * @brief  监听edittext内容改变类
	 */  
	class SearchWather implements TextWatcher {  
		private EditText editText;  

		public SearchWather(EditText editText) {  
			this.editText = editText;  
		}  

		@Override  
		public void afterTextChanged(Editable s) {  
		}  

		@Override  
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
		}  

		@Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) {  
			// In hex mode every edit is stripped to hex digits. setText fires this method again,
			// but the second pass finds sSource equal to sDest, so the recursion stops there.
			if(bHexSend){
				Common.Log("in onTextChanged", false);
				String sSource = editText.getText().toString();
				String sDest = stringFilter(sSource);
				Common.Log(sDest, false);
				try{
					if(!sSource.equals(sDest)){
						editText.setText(sDest);  
						editText.setSelection(sDest.length());  
					}
				}catch(Exception e){
					Common.Log("Filter Error", false);
					Common.Log(e.getMessage(), true);
				}
			}

		}  
	}  

	/** 
	 * @brief 将字节数组的前length个字节按默认字符集解码成字符窜返回 
	 * @param b 读取数据的字节数组 
	 * @param length 字节数 
	 * @return string 返回字符窜 
	 */  
	public static String bytesToString(byte[] b,int length){ 	  
		return new String(b, 0, length);
	}
	
	/** 
     * 字符串过滤 
     * @param str 原始字符窜
     * @return 过滤非Hex字符后的字符窜
     * @throws PatternSyntaxException 
     */
	public static String stringFilter(String str)throws PatternSyntaxException {
		// Removes every character outside 0-9, a-f and A-F; e.g. "12 zz-3F" becomes "123F".
		String regEx="[^0-9a-fA-F]";
		Pattern p=Pattern.compile(regEx);
		return p.matcher(str).replaceAll("").trim();
	} 

	//监听线程
	class listenThread extends Thread{

		/**
		 * Opens an RFCOMM server with Common.uid and posts 23 if none is returned. accept() blocks
		 * until one client connects, and then the server socket is closed, so only that one link
		 * is served. The streams go into the shared fields only after everything succeeded, just
		 * before posting 7. Any exception posts 9 instead.
		 */
		public void run(){

			temp = null;
			btSocket = null;

			InputStream tmpIn;
			OutputStream tmpOut;

			try {
				Common.Log("Listening...", false);
				temp = btAdapt.listenUsingRfcommWithServiceRecord("HMSoft master", Common.uid);
				Common.Log("Listening...Create...", false);
				if(temp == null){
					mHandler.sendEmptyMessage(Common.MESSAGE_NOT_SUPPORT);
					return;
				}
				btSocket = temp.accept();//阻塞等待连接
				Common.Log("Listening...accept...", false);

				//连接建立后关闭监听socket
				temp.close();
				temp = null;

				tmpIn = btSocket.getInputStream();
				tmpOut = btSocket.getOutputStream(); 
				strName = btSocket.getRemoteDevice().getName();
				if(strName == null || strName.equals(""))
					strName = btSocket.getRemoteDevice().getAddress();


			} catch (Exception e) {
				Common.Log("Error Listening", true);
				mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_CONNECT);
				Common.Log(e.getMessage(), true);
				return;
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			Common.Log("Accepted...", false);
			mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED);
		}
	}
	
	/**
	 * Set by listenThread, read by the receive loop, written by SendThread, and closed and set to
	 * null by closeAll.
	 */
	private InputStream mmInStream; 
	private OutputStream mmOutStream; 

	/**
	 * A new instance is made for each send; setSendStr must be called before start().
	 */
	private class SendThread extends Thread {
		private String sSend;

		public void setSendStr(String str) {
			sSend = str;
		}

		public void run() {
			try {
				// The TX message is prepared first, but if there is no output stream the thread
				// returns silently without counting anything.
				Message msg = new Message();
				msg.what = Common.MESSAGE_SEND;

				if(mmOutStream == null)
					return;
				
				if(bHexSend){
					// In hex mode the text is converted to bytes by Common.HexStringToBytes before
					// writing.
					byte[] sendBuffer = Common.HexStringToBytes(sSend);
					mmOutStream.write(sendBuffer);
					msg.arg1 = sendBuffer.length;
				}
				else{
					byte[] sendBuffer = sSend.getBytes();
					mmOutStream.write(sendBuffer);
					msg.arg1 = sendBuffer.length;
				}

				mmOutStream.flush();
				// The TX count is posted only after both write and flush succeed.
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure posts 16, which closes the connection through closeAll.
				mHandler.sendEmptyMessage(Common.MESSAGE_SEND_EXCEPTION);
				Common.Log("send exception", false);
				Common.Log("Send thread:"+e.getMessage(), true);
			}
		}
	}
}
