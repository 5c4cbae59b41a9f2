/*
 * Runs a terminal screen for one Bluetooth serial link. It reads the device name and MAC address
 * from the launching intent, checks that the adapter exists and is on, and posts a delayed connect
 * message to mHandler. The handler drives the link as a chain of messages: a worker thread opens
 * an RFCOMM socket and reports success or failure, success starts a reader thread that posts each
 * chunk read, and SendThread writes the edit box text and reports the byte count. The socket,
 * streams and bConnect are shared between those threads and the UI, and closeAll resets all of
 * them after any error. Preferences choose hex display of received bytes, hex-only input sent as
 * parsed bytes, and hiding the keyboard on send.
 */
package com.RalvoNix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class showDetail extends Activity
{
	Button btnSend;
	EditText edtSend;
	TextView tvDevice, tvInfo,tvRX,tvTX;
	ScrollView svResult;

	String strName = null,strAddress = null;
	BluetoothAdapter btAdapt;
	BluetoothSocket btSocket;
	private OutputStream mmOutStream;
	private InputStream mmInStream;
	/**
	 * True only between a successful connect and the next closeAll. The reader thread loops while
	 * it holds, so clearing it, together with closing the stream, ends that loop.
	 */
	Boolean bConnect = false;
	Boolean bHexDisplay=false,bHexSend=false,bAutoHide=false;
	/**
	 * Running byte totals shown in tvRX and tvTX. clear() resets both to 0. The reader thread
	 * declares its own local nRecv, which hides this field inside that thread.
	 */
	int nRecv=0,nSend=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.detail);
		Common.Log("showDetail onCreate",false);
		
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new ClickEvent());
		// Send stays disabled until MESSAGE_CONNECT_SUCCEED enables it, and closeAll disables it
		// again.
		btnSend.setEnabled(false);
		
		tvDevice= (TextView) findViewById(R.id.tvDevice);
		tvDevice.setOnLongClickListener(new OnLongClickListener());
		
        Bundle bd = this.getIntent().getExtras();
        strName	= bd.getString("NAME");
        strAddress = bd.getString("MAC");
        tvDevice.setText(strName);
        Common.Log(strAddress,false);

        // A missing or empty MAC ends the activity before the receiver is registered or a connect
        // is posted.
        if(strAddress ==null || strAddress.equals("")){
        	Toast.makeText(this, getString(R.string.sErrorParameter), Toast.LENGTH_SHORT).show();
        	this.finish();
        }else{
        	btAdapt = BluetoothAdapter.getDefaultAdapter();
        	if(btAdapt==null){
        		Toast.makeText(this, getString(R.string.sNoAdapter), Toast.LENGTH_SHORT).show();
        		this.finish();
        	}else if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
        		Toast.makeText(this, getString(R.string.sSataueError), Toast.LENGTH_SHORT).show();
        		this.finish();
        	}else{
        		edtSend = (EditText) findViewById(R.id.edtSend);

        		// While bHexSend is on, the watcher strips non-hex characters as the user types.
        		edtSend.addTextChangedListener(new SearchWather(edtSend));

        		tvInfo = (TextView) findViewById(R.id.tvInfo);
        		tvInfo.setOnClickListener(new ClickEvent());
        		tvInfo.setOnLongClickListener(new OnLongClickListener());

        		svResult=(ScrollView) findViewById(R.id.svResult);

        		tvTX = (TextView) findViewById(R.id.tvTX);
        		tvRX = (TextView) findViewById(R.id.tvRX);
        		
        		
        		// The same three keys are read again in onActivityResult when the settings screen
        		// returns canceled.
        		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		bHexDisplay=sharedpreferences.getBoolean("recvAsHex",false);
        		bHexSend=sharedpreferences.getBoolean("sendAsHex",false);
        		bAutoHide=sharedpreferences.getBoolean("autoHidKeyboard",false);
        		IntentFilter intent = new IntentFilter();
        		intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        		// The receiver only logs these ACL events. Connection state is tracked through
        		// handler messages, not through these broadcasts.
        		registerReceiver(socketDevices, intent);
        		// The notice is appended directly. The real attempt is the delayed MESSAGE_CONNECT
        		// posted below, which onDestroy removes if the screen closes within that second.
        		tvInfo.append(getString(R.string.sConnecting)+strName + "......\n");
        		Toast.makeText(this, getString(R.string.sLongPressTitle), 3000).show();
        		// connect after a short delay
        		mHandler.sendEmptyMessageDelayed(Common.MESSAGE_CONNECT, 1000);
        	}
        }	
	}
	@Override
	protected void onDestroy() {
		Common.Log("showDetail On onDestroy",false);
		try {
			unregisterReceiver(socketDevices);
		} catch (IllegalArgumentException e) {
			// receiver was never registered when onCreate finished early
		}
		// Drops a still-pending delayed connect so that no connect thread starts after the screen
		// is gone.
		mHandler.removeMessages(Common.MESSAGE_CONNECT);
		closeAll();
		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the streams and socket before finishing, and the key is reported as handled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			closeAndExit();
			flag = true ;
		}
		else flag= super.onKeyDown(keyCode, event);
		return flag;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 2 to 5 must match the cases in onOptionsItemSelected.
		menu.add(0, 2, 1, getString(R.string.comTitle))
		.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, 3, 2, getString(R.string.sReconnect))
		.setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, 4, 3, getString(R.string.sClear))
		.setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 5, 4, getString(R.string.sClose))
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
		case 2: {
			// settings
			Intent intent = new Intent();
			intent.setClass(this,comSetting.class);
			this.startActivityForResult(intent,Common.REQUEST_COM_SETTING);
			break;
		}
		// Reconnect only when there is no socket and no live link. closeAll leaves exactly that
		// state after a failure, so this is the way back after an error.
		case 3: 
			// reconnect
			if(btSocket==null &&bConnect==false)
			{
				addInfo(getString(R.string.sReconnect)+strName+"......\n");
				mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT);
			}
			break;
		case 4:
			// clear
			Toast.makeText(this, getString(R.string.sLongPressClear), Toast.LENGTH_SHORT).show();
			clear();
			break;
		// Only the socket is closed here. finish() leads to onDestroy, whose closeAll closes the
		// streams and resets the flags.
		case 5: 
		{
			// close
			try 
			{   if(btSocket != null)
				btSocket.close();
			} catch (IOException e)
			{						
				e.printStackTrace();
			}
			this.finish();
			break;
		}

		default:
			;
		}	
		return true;
	}
	@Override
	public void onOptionsMenuClosed(Menu menu) {	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode)
		{
		case RESULT_OK:
			if( requestCode==Common.REQUEST_COM_SETTING) Common.Log("After Setup",false);
			break;
		// Only a canceled return from settings reloads the preferences; RESULT_OK just logs.
		case RESULT_CANCELED:
			Common.Log("After Setup canceled",false);
			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			bHexDisplay=sharedpreferences.getBoolean("recvAsHex",false);
			bHexSend=sharedpreferences.getBoolean("sendAsHex",false);
			bAutoHide=sharedpreferences.getBoolean("autoHidKeyboard",false);
			// If hex sending was just turned on, text already typed is cut down to hex digits,
			// e.g. "a1 zz" becomes "a1". The setText also fires the watcher, which then finds
			// nothing left to strip.
			if(bHexSend==true &&edtSend.length()>0){
				String content=edtSend.getText().toString();
				String stringTmp=stringFilter(content);
				try {
					if(!content.equals(stringTmp)){
						edtSend.setText(stringTmp);
						edtSend.setSelection(stringTmp.length());
					}
				}catch (Exception e){
					edtSend.setText("");
				}
			}
			break;
		default:
			break;
		}
	}	
	/**
	 * Empties the log and zeroes both counters and their labels; the connection is left as it is.
	 */
	public void clear(){
		tvInfo.setText("");
		nRecv=0;
		tvRX.setText("RX:"+0);
		nSend=0;
		tvTX.setText("TX:"+0);
	}
	/**
	 * Clears bConnect first and waits 100 ms, matching the reader's 100 ms sleep, before closing
	 * input, output and socket in that order. An exception skips the remaining closes, but the
	 * finally block still nulls all three, disables Send and keeps bConnect false, so the
	 * reconnect check passes afterwards.
	 */
	public void closeAll()
	{
		try {
			bConnect=false;
			Thread.sleep(100);
			if(mmInStream!=null){mmInStream.close();}
			if(mmOutStream!=null){mmOutStream.close();}
			if(btSocket!=null){btSocket.close();}
		} catch (Exception e) {
			Common.Log("CloseAll error...",false);
			Common.Log(e.getMessage(),true);
		}finally {
			mmInStream=null;
			mmOutStream=null;
			btSocket=null;
			btnSend.setEnabled(false);
			bConnect=false;
		}
	}
	public void closeAndExit(){
		closeAll();
		this.finish();
	}
	public void addInfo(String str){
		// Once the log passes 1000 characters it is wiped before the append, so after a wipe only
		// the newest chunk remains.
		if(tvInfo.length()>1000) tvInfo.setText("");
		tvInfo.append(str);
		// Posted so that the scroll runs after the appended text has been laid out.
		svResult.post(new Runnable() {
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});		  
	}
	/**
	 * An empty box only shows a toast. Otherwise each press starts a new SendThread holding a
	 * snapshot of the text, so the write blocks off the UI thread.
	 */
	public void send(){
		if(edtSend.length()<1){
			Toast.makeText(this, getString(R.string.sNoContent),500).show();
		}else{
			SendThread st=new SendThread();
			st.setSendStr(edtSend.getText().toString());
			st.start();
		}
	}
	class ClickEvent implements View.OnClickListener{
		public void onClick(View v) {
			// Both views share this listener; the tvInfo branch only hides the keyboard.
			if (v ==btnSend) 
			{
				if(bAutoHide)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			        imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);   
				}
				send();
			}
			else if(v==tvInfo){
				if(bAutoHide)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			        imm.hideSoftInputFromWindow(edtSend.getWindowToken(), 0);   
				}
			}
		}
	}
	class OnLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			if(v==tvInfo)
				clear();
			else if(v==tvDevice){
				// A long press on the device name offers preset commands from the intervals array.
				// Picking one fills the edit box only while hex sending is off; otherwise the
				// choice is ignored.
				final String[] arrayCommands = getResources().getStringArray(R.array.intervals); 

				Dialog alertDialog = new AlertDialog.Builder(showDetail.this)
				.setTitle(getResources().getString(R.string.sChoose))
				.setIcon(R.drawable.small)
				.setItems(arrayCommands,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						if(bHexSend==false){
							edtSend.setText(arrayCommands[which]);
							edtSend.requestFocus();
							edtSend.setSelection(arrayCommands[which].length());
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.sCancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
				.create();
				alertDialog.show();	
			}
			return false;
		}
	}
	/**
	 * Created on the UI thread, so every case runs there. The worker threads only post messages,
	 * and all view updates happen in this method.
	 */
	public final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case Common.MESSAGE_CONNECT:
				// connect
				new Thread(new Runnable(){
					@Override
					public void run() {
						btSocket=null;
						try {
							BluetoothDevice btDev = btAdapt.getRemoteDevice(strAddress);
							BluetoothSocket temp= btDev.createRfcommSocketToServiceRecord(Common.uid);
							// No socket was created, so btSocket stays null and bConnect stays
							// false, which leaves reconnect available.
							if(temp==null){
								mHandler.sendEmptyMessage(Common.MESSAGE_NOT_SUPPORT);
								return;
							}
							else btSocket=temp;
							btSocket.connect();
							InputStream tmpIn = btSocket.getInputStream();
							OutputStream tmpOut = btSocket.getOutputStream();
							mmInStream=tmpIn;
							mmOutStream=tmpOut;
						} catch (Exception e) {
							try {
								if(btSocket!=null) btSocket.close();
							} catch (IOException e1) {
								Common.Log("btSocket.close() Exception",true);
								Common.Log(e1.getMessage(),true);
							}
							Common.Log("Error connected to: " + strAddress, true);
							mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_CONNECT);
							Common.Log(e.getMessage(),true);
							return;
						}
						mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED);
					}
				}).start();				
				break;

			case Common.MESSAGE_EXCEPTION_CONNECT:
				// connect failed
				addInfo(getString(R.string.sConnectException));
				closeAll();
				break;

			case Common.MESSAGE_CONNECT_SUCCEED:
				// connected, start receiving
				tvInfo.append(getString(R.string.sSucessedConnect));
				btnSend.setEnabled(true);
				bConnect=true;
				// Reads into one reused 1024-byte buffer and copies exactly the bytes read into a
				// fresh array per message, because the next read overwrites the buffer. For
				// example, a 5-byte read posts a 5-element array with arg1 = 5. A read of fewer
				// than one byte posts nothing. A thrown read posts MESSAGE_EXCEPTION_RECV and
				// leaves the loop.
				new Thread(new Runnable(){
					public void run(){
						byte[] bufRecv= new byte[1024];
						int nRecv;
						while(bConnect==true){
							try {
								nRecv = mmInStream.read(bufRecv);
								if(nRecv<1){
									Common.Log("Recving",true);
									Thread.sleep(100);									
								}else{
									byte[] nPacket = new byte[nRecv];
									System.arraycopy(bufRecv,0,nPacket,0, nRecv);	
									mHandler.obtainMessage(Common.MESSAGE_RECV, nRecv, -1, nPacket).sendToTarget();
									Thread.sleep(100);									
								}
							} catch (Exception e) {
								Common.Log("Recv thread:"+e.getMessage(),true);
								mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECV);
								break;
							}
						}
						Common.Log("Exit while",true);
					}
				}).start();
				break;

			case Common.MESSAGE_SEND:
				// data sent
				nSend += msg.arg1;
				tvTX.setText("TX:"+String.valueOf(nSend));
				break;  

			case Common.MESSAGE_RECV:
				// data received
				if(msg.arg1>=1)
				{
					byte[] bBuf=(byte[])msg.obj;
					if(bHexDisplay)
						addInfo(Common.bytesToString(bBuf,msg.arg1));
					else
						addInfo(bytesToString(bBuf,msg.arg1));
					nRecv +=msg.arg1;
					tvRX.setText("RX:"+String.valueOf(nRecv));
				}
				break;

			case Common.MESSAGE_SEND_EXCEPTION:
				// send failed
				addInfo(getString(R.string.sSendException));
				closeAll();
				break;

			case Common.MESSAGE_EXCEPTION_RECV:
				// receive failed
				addInfo(getString(R.string.sTransException));
				closeAll();
				break;

			case Common.MESSAGE_NOT_SUPPORT:
				// no socket available
				addInfo(getString(R.string.sNotSupport));
				break;
			case Common.MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(Common.TOAST),Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * In hex mode the text is parsed by Common.HexStringToBytes; otherwise getBytes uses the
	 * platform default charset, so ASCII "AB" sends 2 bytes. arg1 reports the count written. With
	 * a null output stream nothing is sent and no message is posted.
	 */
	private class SendThread extends Thread{
		private String sSend;
		public void setSendStr(String str){
			sSend=str;
		}
		public void run(){
			try {
				Message msg=new Message();
				msg.what=Common.MESSAGE_SEND;
				if(mmOutStream==null) 
					Common.Log("Why mmOutStream is null",true);
				else{
					if(bHexSend){
						byte[] sPacket = Common.HexStringToBytes(sSend);
						mmOutStream.write(sPacket);
						msg.arg1=sPacket.length;
					}else{
						byte[] sPacket = sSend.getBytes();
						mmOutStream.write(sPacket);
						msg.arg1=sPacket.length;
					}
					mmOutStream.flush();
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(Common.MESSAGE_SEND_EXCEPTION);
				Common.Log("send exception:"+e.getMessage(),true);
			}
		}		  
	}
	public static String bytesToString(byte[] b,int length) {
		return new String(b, 0, length);
	}
	/**
	 * Only onTextChanged acts. Its setText re-enters the watcher, which then sees clean text and
	 * stops, so the re-entry ends after one extra call.
	 */
	class SearchWather implements TextWatcher {

		private EditText editText;

		public SearchWather(EditText editText){
			this.editText = editText;
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if(bHexSend==true){
				Common.Log("in onTextChanged",false);
				String str=editText.getText().toString();
				String stringTmp=stringFilter(str);
				Common.Log(stringTmp,false);
				try {
					if(!str.equals(stringTmp)){
						editText.setText(stringTmp);
						editText.setSelection(stringTmp.length());
					}
				}catch (Exception e){
					Common.Log("Filter Error",false);
					Common.Log(e.getMessage(),true);
				}
			}	          
		}
		public void afterTextChanged(Editable s) {
		}
	}
	/**
	 * Removes every character outside 0-9, a-f and A-F, e.g. "0x1F g" becomes "01F". trim finds
	 * nothing to remove, because spaces are already stripped.
	 */
	public static String stringFilter(String str) throws PatternSyntaxException  {   
		String regEx="[^0-9a-fA-F]";
		Pattern p   =   Pattern.compile(regEx);   
		Matcher m   =   p.matcher(str);   
		return   m.replaceAll("").trim();   
	}
	/**
	 * Only logs the three ACL actions it was registered for; it changes no connection state.
	 */
	private BroadcastReceiver socketDevices = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Common.Log("Recv:"+action,false);
			} else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
				Common.Log("Recv:"+action,false);
			}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				Common.Log("Recv:"+action,true);
			}	
		}
	};
}
