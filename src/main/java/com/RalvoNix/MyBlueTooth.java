/*
 * Main screen of a Bluetooth tool: it lists paired and discovered devices and lets the user switch
 * the adapter on or off, scan, pair, unpair, open per-device or listening screens, and check for
 * updates. onCreate wires the views and registers the searchDevices receiver. That receiver keeps
 * the shared lDevices list in step with adapter broadcasts; each entry is a map with "title",
 * "info" (the MAC address) and "img". adtDevices renders that list, so every change to it is
 * followed by notifyDataSetChanged. Requests 17 (enable adapter) and 18 (make discoverable) come
 * back through onActivityResult, and mHandler handles update-check codes 11 to 14.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyBlueTooth extends Activity {

	// 声明组件
	ListView lvBTDevices;
	/**
	 * Binds lDevices to the list view and rereads it on each notifyDataSetChanged, so lDevices is
	 * changed in place rather than replaced.
	 */
	SimpleAdapter adtDevices;
	// 要用到的方法
	BluetoothAdapter btAdapt;

	TextView tvTitle;

	Button btnDis;
	Button btnAbout;
	Button btnUpdate;
	ToggleButton tbtnSwitch;
	// 存储扫描到的设备
	List<Map<String, Object>> lDevices = new ArrayList<Map<String, Object>>();
	/**
	 * Never assigned in this class; the Exit menu item closes it when it is not null.
	 */
	public static BluetoothSocket btSocket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 应用标题栏的开关
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 加载页面来源
		setContentView(R.layout.main);
		// 初始化界面视图
		this.btnDis = (Button) this.findViewById(R.id.btnDis);
		this.btnDis.setOnClickListener(new ClickEvent());

		this.btnAbout = (Button) this.findViewById(R.id.btnAbout);
		this.btnAbout.setOnClickListener(new ClickEvent());

		this.btnUpdate = (Button) this.findViewById(R.id.btnUpdate);
		this.btnUpdate.setOnClickListener(new ClickEvent());
		this.tbtnSwitch = (ToggleButton) this.findViewById(R.id.tbtnSwitch);
		this.tbtnSwitch.setOnClickListener(new ClickEvent());
		this.tvTitle = (TextView) this.findViewById(R.id.tvTitle);

		this.lvBTDevices = (ListView) this.findViewById(R.id.lvDevices);
		this.adtDevices = new SimpleAdapter(this, lDevices,// 数据源
				R.layout.listitem,// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "title", "info", "img" },
				// ImageItem的XML文件里面的一个ImageView,两个TextView ID
				new int[] { R.id.title, R.id.info, R.id.img });
		// 添加并且显示
		this.lvBTDevices.setAdapter(adtDevices);
		// A transparent cache colour hint lets the list background show through while scrolling.
		this.lvBTDevices.setCacheColorHint(Color.TRANSPARENT);
		// 添加ListItem的事件监听
		this.lvBTDevices.setOnItemClickListener(new ItemClickEvent());
		this.lvBTDevices
				.setOnItemLongClickListener(new OnItemLongClickListener());
		// 获得蓝牙适配器
		this.btAdapt = BluetoothAdapter.getDefaultAdapter();
		// 如果适配器为空，退出
		if (btAdapt == null) {
			// Without an adapter the activity finishes before the receiver is registered, which is
			// why onDestroy checks btAdapt before unregistering.
			Common.showMessageDialog(this,
					"您的机器上没有发现蓝牙适配器，本程序将不能运行!");
			this.finish();
			// 否则添加动作监听
		} else {
			// Only the settled off and on states set the toggle here; a turning-on or turning-off
			// state leaves it alone until ACTION_STATE_CHANGED reports the outcome.
			if (this.btAdapt
					.getState() == BluetoothAdapter.STATE_OFF) {
				this.tbtnSwitch.setChecked(false);
			} else if (this.btAdapt
					.getState() == BluetoothAdapter.STATE_ON) {
				this.tbtnSwitch.setChecked(true);
				this.addTitle(this.btAdapt.getAddress().toUpperCase());
			}
			// 创建要接受的广播
			IntentFilter intent = new IntentFilter();
			intent.addAction(BluetoothDevice.ACTION_FOUND);
			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			intent.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			// Registered only when an adapter exists; onDestroy unregisters it under the same
			// condition.
			this.registerReceiver(searchDevices, intent);
			// Seeds the list with bonded devices so it is filled before any scan.
			this.addPairedDevice();
		}
	}

	/**
	 * Opens masterDetail in a new task, either directly when the adapter is already discoverable
	 * or after the discoverable request (code 18) returns.
	 */
	public void startListen() {
		Intent intMaster = new Intent(this, masterDetail.class);
		intMaster.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intMaster);
	}

	// 从系统取回蓝牙适配器是否被打开的信息进行处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(Common.TAG, String.valueOf(resultCode));
		switch (resultCode) {
		case RESULT_OK:
			// Code 17 is the enable request from the toggle; the address is shown only if the
			// adapter already reports STATE_ON, otherwise ACTION_STATE_CHANGED fills the title
			// later.
			if (requestCode == Common.REQUEST_ENABLE_BT) {
				if (this.btAdapt
						.getState() == BluetoothAdapter.STATE_ON) {
					this.addTitle(this.btAdapt.getAddress().toUpperCase());
				}
				this.tbtnSwitch.setChecked(true);
			}
			break;
		case RESULT_CANCELED:
			if (requestCode == Common.REQUEST_ENABLE_BT) {
				// The user declined enabling, so the toggle is unchecked to match the adapter.
				Common.showMessageDialog(this, this.getString(R.string.sErrorOpen));
				this.tbtnSwitch.setChecked(false);
			} else if (requestCode == Common.REQUEST_ENABLE_DISCOVERABILITY) {
				Toast.makeText(this, this.getString(R.string.sWarning),
						Toast.LENGTH_SHORT).show();
				this.startListen();
			}
			break;
		default:
			// The discoverable request returns the granted duration, e.g. 300, as its result code
			// rather than RESULT_OK, so acceptance of request 18 lands here.
			if (requestCode == Common.REQUEST_ENABLE_DISCOVERABILITY) {
				this.startListen();
			}
		}
	}

	// 添加已配对蓝牙设备列表
	private void addPairedDevice() {
		// Clearing first makes repeated calls rebuild the list rather than duplicate entries.
		this.lDevices.clear();
		this.adtDevices.notifyDataSetChanged();
		Set<BluetoothDevice> pairedDevices = this.btAdapt.getBondedDevices();
		// Each bonded device gets the bonded icon small_44; an empty set leaves the list empty.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", device.getName());
				map.put("info", device.getAddress());
				map.put("img", R.drawable.small_44);
				this.lDevices.add(map);
				this.adtDevices.notifyDataSetChanged();
			}
		}
	}

	// 搜索到新设备时的事件处理
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 当找到新设备时
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Map<String, Object> map = new HashMap<String, Object>();
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					map.put("img", R.drawable.small_44);
				} else {
					map.put("img", R.drawable.small_44_gray);
				}

				map.put("info", device.getAddress());
				// Unnamed devices show their address as the title.
				if (device.getName() == null) {
					map.put("title", device.getAddress());
				} else {
					// The title is first set to the address to find an entry added earlier while
					// the device had no name. Example: AA:BB is found unnamed and listed with
					// title "AA:BB"; it is later found as "Phone" with the same icon, so that
					// entry is renamed in place and nothing new is added.
					map.put("title", device.getAddress());
					int ii = MyBlueTooth.this.lDevices.indexOf(map);
					if (ii != -1) {
						MyBlueTooth.this.lDevices.get(ii).put("title",
								device.getName());
						MyBlueTooth.this.adtDevices.notifyDataSetChanged();
						return;
					} else {
						map.put("title", device.getName());
					}
				}
				// Skips exact duplicates, such as the same device reported twice, or a bonded
				// device already listed by addPairedDevice with the same name and small_44 icon.
				if (MyBlueTooth.this.lDevices.indexOf(map) == -1) {
					MyBlueTooth.this.lDevices.add(map);
					MyBlueTooth.this.adtDevices.notifyDataSetChanged();
				}
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				// The scan button shows the searching text in red until ACTION_DISCOVERY_FINISHED
				// restores it.
				MyBlueTooth.this.btnDis
						.setText(MyBlueTooth.this.getString(R.string.sSearching));
				MyBlueTooth.this.btnDis.setTextColor(Color.RED);
			}
			// 当搜索结束时改变按钮上的文字
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				Common.Log("搜索完成", false);
				MyBlueTooth.this.btnDis
						.setText(MyBlueTooth.this.getString(R.string.sSearch));
				MyBlueTooth.this.btnDis.setTextColor(Color.BLACK);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which matches no case; turning-on and turning-off
				// states are ignored as well.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF:
					MyBlueTooth.this.tbtnSwitch.setChecked(false);
					break;
				case BluetoothAdapter.STATE_ON:
					MyBlueTooth.this.tbtnSwitch.setChecked(true);
					MyBlueTooth.this.addTitle(MyBlueTooth.this.btAdapt
							.getAddress().toUpperCase());
					break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The probe map carries the device's current name and address; the icon put before
				// each lookup is the one the entry is expected to have before this change.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", device.getName());
				map.put("info", device.getAddress());

				switch (device.getBondState()) {
				// Looks for the entry still showing the bonded icon and switches it to grey.
				case BluetoothDevice.BOND_NONE:
					Common.Log("取消配对", false);
					map.put("img", R.drawable.small_44);
					int ii = MyBlueTooth.this.lDevices.indexOf(map);
					if (ii != -1) {
						MyBlueTooth.this.lDevices.get(ii).put("img",
								R.drawable.small_44_gray);
						MyBlueTooth.this.adtDevices.notifyDataSetChanged();
					}
					break;
				case BluetoothDevice.BOND_BONDING:
					Common.Log("正在配对......", false);
					break;
				case BluetoothDevice.BOND_BONDED:
					map.put("img", R.drawable.small_44_gray);
					Common.Log("完成配对", false);
					// Looks for the entry still showing the grey icon and switches it to small_44;
					// if none matches, e.g. the device was never listed or is listed under another
					// title, a new bonded entry is appended.
					int i = MyBlueTooth.this.lDevices.indexOf(map);
					if (i != -1) {
						Common.Log("改变状态", false);
						MyBlueTooth.this.lDevices.get(i).put("img",
								R.drawable.small_44);
						MyBlueTooth.this.adtDevices.notifyDataSetChanged();
					} else {
						map.put("img", R.drawable.small_44);
						MyBlueTooth.this.lDevices.add(map);
						MyBlueTooth.this.adtDevices.notifyDataSetChanged();
					}
					break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
				// Matches by address ("info") alone and renames only the first matching entry.
				if (!MyBlueTooth.this.lDevices.isEmpty()) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					for (int iii = 0; iii < MyBlueTooth.this.lDevices.size(); iii++) {
						Map<String, Object> map = MyBlueTooth.this.lDevices
								.get(iii);
						if (map.get("info").toString().equals(
								device.getAddress())) {
							map.put("title", device.getName());
							MyBlueTooth.this.adtDevices.notifyDataSetChanged();
							return;
						}
					}
				}

			}
		}
	};

	@Override
	protected void onDestroy() {
		// 没有蓝牙适配器时未注册广播
		if (btAdapt != null) {
			// 删除广播
			this.unregisterReceiver(searchDevices);
			// 判断是否自动关闭蓝牙设备，并做处理
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this.getApplicationContext());
			// The autoClose preference, false by default, decides whether Bluetooth is switched
			// off when this screen is destroyed.
			boolean bSwitch = preferences.getBoolean("autoClose", false);
			if (bSwitch) {
				btAdapt.disable();
			}
		}
		super.onDestroy();
		// Killing the process after super.onDestroy also ends any other activity or thread of this
		// app.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2, 3 and 4 must match the cases in onOptionsItemSelected.
		menu.add(0, 2, 1, this.getString(R.string.sSetup)).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(0, 3, 2, this.getString(R.string.sAboutUs)).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, 4, 3, this.getString(R.string.sExit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理选择的菜单项
		switch (item.getItemId()) {
		case 2:
			Intent intent = new Intent();
			intent.setClass(this, Settings.class);
			this.startActivity(intent);
			break;
		case 3:
			Common.showAboutDialog(this);
			break;
		case 4:
			// The shared socket is closed before finishing; a close failure is only logged and the
			// exit still happens.
			try {
				if (MyBlueTooth.btSocket != null) {
					MyBlueTooth.btSocket.close();
				}
			} catch (IOException ee) {
				Common.Log(ee.getMessage(), true);
			}

			finish();
			break;
		}
		return true;
	}

	/** 当Menu关闭时 */
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;

		switch (keyCode) {
		// Back, and Home where it is delivered, sends the task to the background instead of
		// finishing, so the activity and its receiver stay alive; returning true consumes the key.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			moveTaskToBack(true);
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	// ListItem的事件处理，一个是单击事件，另一个是长按事件
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
			if (MyBlueTooth.this.btAdapt
					.getState() != BluetoothAdapter.STATE_ON) {
				Toast.makeText(MyBlueTooth.this,
						MyBlueTooth.this.getString(R.string.sPleaseOpen), 1000)
						.show();

			} else {
				// Discovery is stopped before pairing or opening a device, since a running scan
				// competes with pairing and connection traffic.
				if (MyBlueTooth.this.btAdapt.isDiscovering()) {
					MyBlueTooth.this.btAdapt.cancelDiscovery();
				}

				String strAddress = MyBlueTooth.this.lDevices.get(index).get(
						"info").toString();
				if (strAddress != null && !strAddress.equals("")) {
					String strName = MyBlueTooth.this.lDevices.get(index).get(
							"title").toString();
					Common.Log(strName + "|" + strAddress, false);
					BluetoothDevice btDev = MyBlueTooth.this.btAdapt
							.getRemoteDevice(strAddress);
					try {
						// An unbonded device starts pairing through reflection on createBond, and
						// the outcome arrives later as ACTION_BOND_STATE_CHANGED; a bonded one
						// opens showDetail with NAME and MAC extras. A device that is still
						// bonding gets no action.
						if (btDev
								.getBondState() == BluetoothDevice.BOND_NONE) {
							Toast.makeText(
									MyBlueTooth.this,
									MyBlueTooth.this
											.getString(R.string.sStartparing),
									500).show();
							Method createBondMethod = BluetoothDevice.class
									.getMethod("createBond");
							Common.Log("开始配对", false);
							createBondMethod.invoke(btDev);
						} else if (btDev
								.getBondState() == BluetoothDevice.BOND_BONDED) {
							System.gc();
							Intent intMain = new Intent(MyBlueTooth.this,
									showDetail.class);
							intMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							Bundle bd = new Bundle();
							bd.putString("NAME", strName);
							bd.putString("MAC", strAddress);
							intMain.putExtras(bd);

							MyBlueTooth.this.startActivity(intMain);
						}
					} catch (Exception e) {
						// Any failure in reflection or in starting the activity is logged with
						// name and address, and the click then does nothing more.
						Common.Log("Error connected to: " + strName + "|"
								+ strAddress, true);
						e.printStackTrace();
					}

				}
			}
		}
	}

	class OnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Common.Log("Long Press", true);
			// The position at long-press time is captured as final for the dialog callback.
			final int nWho = arg2;
			String[] arrayChoices = new String[] {
					MyBlueTooth.this.getString(R.string.sCancleBond),
					MyBlueTooth.this.getString(R.string.sDelteDevice) };
			Dialog alertDialog = new AlertDialog.Builder(MyBlueTooth.this)
					.setTitle(
							MyBlueTooth.this.getResources().getString(
									R.string.sChoose))
					.setIcon(R.drawable.small)
					.setItems(arrayChoices, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String strAddress = MyBlueTooth.this.lDevices
										.get(nWho).get("info").toString();
								if (strAddress != null
										&& !strAddress.equals("")) {
									BluetoothDevice btDev = MyBlueTooth.this.btAdapt
											.getRemoteDevice(strAddress);
									Method removeBondMethod = BluetoothDevice.class
											.getMethod("removeBond");

									Common.Log("解除配对", false);

									// removeBond runs for both choices; choice 0 does nothing
									// more, while choice 1 also drops the row from the list.
									removeBondMethod.invoke(btDev);

									if (which == 0) {
									} else if (which == 1) {
										MyBlueTooth.this.lDevices.remove(nWho);

										MyBlueTooth.this.adtDevices
												.notifyDataSetChanged();
									}
								}

							} catch (Exception e) {
								Common.Log("Error Long Click", true);
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(
							MyBlueTooth.this.getResources().getString(
									R.string.sCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();
			return true;
		}
	}

	/**
	 * Created on the UI thread, so messages sent from other threads are handled there. Code 11
	 * shows the update dialog, 12 and 13 report failing to get the version or the APK, and 14 says
	 * no upgrade is needed.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case Common.UPDATA_CLIENT: {
				Common.showUpdataDialog(MyBlueTooth.this, MyBlueTooth.this.mHandler, false);
				break;
			}
			case Common.GET_UNDATAINFO_ERROR: {
				Toast.makeText(MyBlueTooth.this,
						MyBlueTooth.this.getString(R.string.sErrorGetVersion),
						Toast.LENGTH_LONG).show();
				break;
			}
			case Common.DOWN_ERROR: {
				Toast.makeText(MyBlueTooth.this,
						MyBlueTooth.this.getString(R.string.sErrorGetAPK),
						Toast.LENGTH_LONG).show();
				break;
			}
			case Common.MESSAGE_ISNEWVERSION: {
				Common.showMessageDialog(MyBlueTooth.this,
						MyBlueTooth.this.getString(R.string.sNotNeedUpgrade));
				break;
			}
			}
		}
	};

	/**
	 * One listener class serves all four buttons, told apart by view identity; onCreate gives each
	 * button its own instance.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			// The two checks run in sequence, not as else-if. When the adapter is off, the enable
			// request is sent and the second check fails because the state is not yet STATE_ON.
			// When it is on, discovery is stopped and the adapter disabled. The checked state then
			// follows through onActivityResult or ACTION_STATE_CHANGED.
			if (v == MyBlueTooth.this.tbtnSwitch) {
				// 如果蓝牙服务不可用则提示
				if (!MyBlueTooth.this.btAdapt.isEnabled()) {
					// 蓝牙未开启，则开启蓝牙
					Intent enabler = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					MyBlueTooth.this.startActivityForResult(enabler, Common.REQUEST_ENABLE_BT);
				}
				// 如果本地蓝牙设备已打开，则关闭该设备
				if (MyBlueTooth.this.btAdapt.getState() == BluetoothAdapter.STATE_ON) {
					if (MyBlueTooth.this.btAdapt.isDiscovering()) {
						MyBlueTooth.this.btAdapt.cancelDiscovery();
					}
					MyBlueTooth.this.btAdapt.disable();
				}

			} else if (v == MyBlueTooth.this.btnDis) {
				if (MyBlueTooth.this.btAdapt
						.getState() != BluetoothAdapter.STATE_ON) {
					Toast.makeText(MyBlueTooth.this,
							MyBlueTooth.this.getString(R.string.sPleaseOpen),
							1000).show();

				} else {
					// Clicks during a running scan are ignored; otherwise the list is rebuilt from
					// bonded devices and a new discovery starts, whose results arrive through
					// searchDevices.
					if (!MyBlueTooth.this.btAdapt.isDiscovering()) {
						MyBlueTooth.this.lDevices.clear();
						MyBlueTooth.this.addPairedDevice();
						MyBlueTooth.this.btAdapt.startDiscovery();
					}
				}
			} else if (v == MyBlueTooth.this.btnAbout) {
				System.gc();
				// An adapter that is already connectable and discoverable skips the request;
				// otherwise 300 seconds of discoverability are asked for under request code 18.
				if (btAdapt.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					Intent discoverableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					discoverableIntent.putExtra(
							BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
					MyBlueTooth.this.startActivityForResult(discoverableIntent,
							Common.REQUEST_ENABLE_DISCOVERABILITY);
				} else {
					startListen();
				}

			} else if (v == btnUpdate) {
				// Shows a waiting indicator and starts the version check, which is given mHandler
				// to report its result.
				if (Common.isNetworkAvailable(MyBlueTooth.this)) {
					Common.waiting(MyBlueTooth.this,
							MyBlueTooth.this.getString(R.string.sQuering));
					CheckVersionTask cv = new CheckVersionTask();
					cv.setParam(MyBlueTooth.this, mHandler);
					cv.start();
				} else {
					Toast.makeText(MyBlueTooth.this,
							MyBlueTooth.this.getString(R.string.sNoConnect),
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Callers pass the local adapter address in upper case once the adapter reports STATE_ON.
	 */
	public void addTitle(String strText) {
		tvTitle.setText(strText);
	}

}
