/*
 * Connects to a saved Bluetooth LE adapter, checks that it reports itself as K_LINE, and passes
 * byte commands and notification replies between it and the chosen ECU object, while showing
 * screens as fragments in one container. A connect starts with the ECU type dialog. It then runs a
 * non-connectable advertisement carrying the adapter address, a scan for that address, a GATT
 * connect, an MTU request, service discovery and three information reads in turn. Finally it
 * writes a configuration value and enables notifications. GATT callbacks run off the main thread
 * and pass UI work to the main-looper handler as numeric message codes. GATT operations go through
 * writeQueue, and rxValue, nextCMD and nextTime are shared with the ECU through the listener
 * objects.
 */
package com.minonex.liao.kline2;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.minonex.liao.db.AppDatabase;
import com.minonex.liao.module.ContinentalKline;
import com.minonex.liao.module.DefaultContinentalKlineListener;
import com.minonex.liao.module.ECU;
import com.minonex.liao.module.ECUListener;
import com.minonex.liao.module.KeihinKline;
import com.minonex.liao.module.YamahaKline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("FieldCanBeLocal")
public class MainActivity extends FragmentActivity {
	private BluetoothAdapter   mBluetoothAdapter;
	private BluetoothLeAdvertiser advertiser;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;
	private Context context;
	/**
	 * Replaced in onCreate by the main-looper handler from initMessage. Every status code, toast,
	 * connect timeout and delayed runnable goes through it, and onPause clears all of its pending
	 * work.
	 */
	public static  Handler handler = new Handler();

	private static final int REQUEST_LOCATION            = 3;
	private static final int REQUEST_ENABLE_BT           = 1;
	private static final int REQUEST_BLE_DISCOVERABLE    = 2;
	/**
	 * Service whose NAME, VER and MOD characteristics are read one after another after discovery,
	 * each read started by the handler case for the one before.
	 */
	private final static UUID UUID_180A_SERV     = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
	private final static UUID UUID_180A_NAME     = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
	private final static UUID UUID_180A_VER      = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
	private final static UUID UUID_180A_MOD      = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
	/**
	 * Descriptor that setNotify writes to switch notifications on at the peripheral.
	 */
	private final static UUID UUID_NOTIFY        = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Two adapter variants: this set is used when isCypress is true, the set with the 2 suffix
	 * when isNordic is true. onServicesDiscovered decides which from the services the device
	 * exposes, and every write takes its UUIDs from the matching set.
	 */
	private final static UUID UUID_BLE_SERV      = UUID.fromString("0003ABCD-0000-1000-8000-00805F9B0131");
	private final static UUID UUID_BLE_DATA      = UUID.fromString("00031234-0000-1000-8000-00805F9B0130");
	private final static UUID UUID_BLE_SENT      = UUID.fromString("00031234-0000-1000-8000-00805F9B0131");
	private final static UUID UUID_KLINE_PW      = UUID.fromString("00031234-0000-1000-8000-00805F9B0137");
	private final static UUID UUID_BLE_SERV2     = UUID.fromString("00030001-0000-1000-8000-00805F9B0131");
	private final static UUID UUID_BLE_DATA2     = UUID.fromString("00030003-0000-1000-8000-00805F9B0131");
	private final static UUID UUID_BLE_SENT2     = UUID.fromString("00030002-0000-1000-8000-00805F9B0131");
	private final static UUID UUID_KLINE_PW2     = UUID.fromString("00030004-0000-1000-8000-00805F9B0131");

	/**
	 * Bytes collected from notifications since the last command. writeCMD, NotKLine and the
	 * connect timeout empty it, and onCharacteristicChanged appends to it.
	 */
	private byte[] rxValue = new byte[]{};
	/**
	 * Raw value of the last characteristic read, turned into text by handler cases 210 to 230.
	 */
	private byte[] readValue = new byte[]{};
	private SharedPreferences AppData;
	/**
	 * Timing value kept for the Continental ECU through its listener; the activity only stores it.
	 */
	private long nextTime;
	/**
	 * Set in onServicesDiscovered, where at most one becomes true; both are null until the first
	 * discovery.
	 */
	private Boolean isCypress;
	private Boolean isNordic;
	private ECUListener mKlineListener;
	/**
	 * Pending command the ECU fetches through getNexCmd. setCMD replaces it and switchFragment
	 * clears it.
	 */
	private byte[] nextCMD = new byte[]{};

	/**
	 * Usable bytes per write after the MTU exchange, set in onMtuChanged.
	 */
	private int mtuSize;
	private static final int MY_PERMISSIONS_REQUEST = 1;
	/**
	 * Fragment now shown in R.id.container, or null when none was added. The close button's action
	 * depends on its type.
	 */
	private Fragment currentFragment;

	/**
	 * Shows the fragment stored as the view's tag, or, when there is no tag, a new fragment chosen
	 * by the view's id. A tagged fragment replaces the container contents and turns the close
	 * button into a back button; a new one is added. Before the commit, the outgoing fragment is
	 * stored as the close button's tag, and the close handler reads it to decide where back leads.
	 * An untagged view whose id matches none of the four buttons changes only visibility and
	 * nextCMD.
	 */
	public void switchFragment(final View v) {
		Log.d("mainActivity", "switchFragment");
		findViewById(R.id.container).setVisibility(View.VISIBLE);
		findViewById(R.id.container).bringToFront();
		// A new screen starts with no pending ECU command.
		nextCMD = new byte[]{};
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = (Fragment) v.getTag();
		if (fragment == null) {
			int viewId = v.getId();
			if (viewId == R.id.btnConnect) {
				fragment = new FragmentMenu();
			} else if (viewId == R.id.btnQRcode) {
				fragment = new FragmentScan();
			} else if (viewId == R.id.btnHistory) {
				fragment = new FragmentHistoryList();
			} else if (viewId == R.id.btnDictionary) {
				fragment = new FragmentDTCSearch();
			}
			if (fragment == null) return;
			transaction.add(R.id.container, fragment);
		} else {
			transaction.replace(R.id.container, fragment);
			((ImageButton) findViewById(R.id.btnClose)).setImageResource(R.drawable.ic_back);
		}
		// Must run before currentFragment is overwritten, so that the tag holds the previous
		// screen.
		findViewById(R.id.btnClose).setTag(currentFragment);
		currentFragment = fragment;
		transaction.commit();
	}

	/**
	 * Stores the given address as the persistent target, then fires the close and connect clicks.
	 * The connect flow (permissions, ECU dialog, advertise) therefore runs exactly as it does
	 * after a tap.
	 */
	public void EndScan(String address) {
		Log.d("mainActivity", "EndScan");
		AppData.edit().putString("bleDevice", address).apply();
		bleDevice = address;
		findViewById(R.id.btnClose).callOnClick();
		findViewById(R.id.btnConnect).setVisibility(View.VISIBLE);
		findViewById(R.id.btnConnect).callOnClick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("MainActivity", "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		System.gc();

		context = this;
		// The handler must exist before any Bluetooth callback or button can post to it.
		handler = initMessage();
		// Initializes Bluetooth adapter.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity closes at once.
		if (mBluetoothAdapter == null) {
			Toast.makeText(getApplication(), "Bluetooth is not available.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		AppData = getSharedPreferences(BuildConfig.SharedPreferencesKey, MODE_PRIVATE);
		// Address saved by EndScan, or null until one is chosen; onResume hides the connect button
		// while it is null.
		bleDevice = AppData.getString("bleDevice", null);

		findViewById(R.id.textViewTitle).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					String ver = "Ver " + info.versionName + " build " + info.versionCode;
					Toast.makeText(context, ver, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					//
				}
				return true;
			}
		});


		findViewById(R.id.container).setVisibility(View.VISIBLE);
		// Back/close action. Depending on the current fragment and the tag left by switchFragment,
		// it clears the container, returns to a menu, or, from the menu, disconnects through
		// message 300.
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragment == null) {
					v.setVisibility(View.GONE);
					((TextView) findViewById(R.id.textViewInfo)).setText("");
					findViewById(R.id.container).setVisibility(View.VISIBLE);
				} else if (currentFragment instanceof FragmentHistory) {
					// A null tag or a history list as the previous screen closes the history
					// outright. Any other previous screen returns to a new menu and restores the
					// device text saved as the button's content description.
					if (v.getTag() == null || v.getTag() instanceof FragmentHistoryList) {
						v.setVisibility(View.GONE);
						getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
						currentFragment = null;
						((TextView) findViewById(R.id.textViewInfo)).setText("");
					} else {
						v.setTag(new FragmentMenu());
						switchFragment(v);
						((ImageButton) v).setImageResource(R.drawable.ic_disconnect);
						((TextView) findViewById(R.id.textViewInfo)).setText(v.getContentDescription());
						findViewById(R.id.btnHistory).setVisibility(View.VISIBLE);
					}
				} else if (currentFragment instanceof FragmentMenu) {
					// Leaving the menu ends the ECU session and closes the GATT link.
					handler.sendEmptyMessage(300);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(currentFragment);
					transaction.commit();
					currentFragment = null;
					((TextView) findViewById(R.id.textViewInfo)).setText("");
					((ImageButton) v).setImageResource(R.drawable.ic_back);
					v.setVisibility(View.GONE);
				} else if (currentFragment instanceof FragmentScan) {
					v.setVisibility(View.GONE);
					getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
					currentFragment = null;
					((TextView) findViewById(R.id.textViewInfo)).setText("");
				} else if (currentFragment instanceof FragmentMenu1
						|| currentFragment instanceof FragmentMenu2
						|| currentFragment instanceof FragmentMenu3
						|| currentFragment instanceof FragmentMenu4
						|| currentFragment instanceof FragmentMenu6
				) {
					// Any submenu returns to a fresh menu instance, not to the one shown before.
					v.setTag(new FragmentMenu());
					switchFragment(v);
					((ImageButton) v).setImageResource(R.drawable.ic_disconnect);
				} else if (currentFragment instanceof FragmentProfile
						|| currentFragment instanceof FragmentChart) {
					// Goes back to the fragment held in the tag, which is the screen shown before
					// this one. The menu tag set afterwards overrides what switchFragment stored.
					switchFragment(v);
					v.setTag(new FragmentMenu());
				}
			}

		});

		View historyButton = findViewById(R.id.btnHistory);
		// The history button stays hidden until either the preference key History exists or the
		// database already holds history rows.
		if (!AppData.contains("History") && AppDatabase.getHistoryDao().listHistory().isEmpty()){
			historyButton.setVisibility(View.GONE);
		}
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				switchFragment(v);
				findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textViewInfo)).setText(getString(R.string.hintHistory));
			}
		});

		findViewById(R.id.btnQRcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// askPermission returns true when it had to request something. The tap is then
				// dropped and must be repeated once the permissions are granted.
				if (askPermission(new String[]{Manifest.permission.CAMERA}))
					return;
				switchFragment(v);
				((TextView) findViewById(R.id.textViewInfo)).setText("Scan QRcode");
				findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.btnConnect).setOnClickListener(view -> {
			// Android 12 and later also need the runtime Bluetooth scan, connect and advertise
			// permissions; older versions need only fine location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (askPermission(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT,
						Manifest.permission.BLUETOOTH_ADVERTISE
				}))
					return;
			} else if (askPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}))
				return;
			// ECU.ecu is built inside the dialog before this callback runs, so advertising always
			// starts with an ECU already chosen.
			showKlineTypeDialog((di, i) -> advertise(0, 0, 5000));
		});
	}
	/**
	 * Asks for the ECU type, builds the matching ECU.ecu with a fresh listener, then passes the
	 * same click to the caller's listener. Index 1 maps to Keihin and 2 to Yamaha; any other index
	 * falls to Continental. Continental needs the listener from initContinentalListener, hence the
	 * cast.
	 */
	private void showKlineTypeDialog(DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.kline_type)
				.setItems(R.array.kline_types,
						(di, i) -> {
							switch (i) {
								case 1:
									// The listener is built first because the ECU constructor
									// receives mKlineListener.
									initListener();
									ECU.ecu = new KeihinKline(this,mKlineListener);
									break;
								case 2:
									initListener();
									ECU.ecu = new YamahaKline(this, mKlineListener);
									break;
								default:
									initContinentalListener();
									ECU.ecu = new ContinentalKline(this,(DefaultContinentalKlineListener) mKlineListener);
									break;
							}
							onClickListener.onClick(di, i);
						});
		builder.create().show();
	}
	private void initContinentalListener() {
		// Listener for the Continental ECU. It gives direct access to the shared fields rxValue,
		// nextCMD and nextTime, plus writeCMD, setCMD, queue flushing and teardown through
		// NotKLine.
		mKlineListener = new DefaultContinentalKlineListener() {

			@Override
			public boolean isCypress() {
				return isCypress;
			}

			@Override
			public Fragment fragment() {
				return currentFragment;
			}

			@Override
			public void setNextTime(long nextTime) {
				MainActivity.this.nextTime = nextTime;
			}

			@Override
			public long getNextTime() {
				return nextTime;
			}

			@Override
			public void writeCMD(byte[] cmd) {
				MainActivity.this.writeCMD(cmd);
			}

			@Override
			public void setRxValue(byte[] rxValue) {
				MainActivity.this.rxValue = rxValue;
			}

			@Override
			public byte[] getRxValue() {
				return rxValue;
			}

			@Override
			public byte[] getNexCmd() {
				return nextCMD;
			}

			@Override
			public void showMessage(String message) {
				toastMessage(message);
			}

			@Override
			public void setCMD(byte[] cmd) {
				MainActivity.this.setCMD(cmd);
			}

			@Override
			public void setNotKLine(String message) {
				MainActivity.this.NotKLine(message);
			}

			@Override
			public void flushWriteQueue() {
				writeQueue.flush();
			}

			@Override
			public void initKline(byte[] cmd) {
				// Writes the bytes unchanged as a single packet, without the 19-byte split and
				// lead byte that writeCMD adds.
				if (isCypress) {
					write(UUID_BLE_SERV, UUID_BLE_SENT, cmd);
				} else if (isNordic) {
					write(UUID_BLE_SERV2, UUID_BLE_SENT2, cmd);
				}
			}
		};
	}

	private void initListener() {
		// Listener for the Keihin and Yamaha ECUs. It can only set rxValue, has no access to
		// nextCMD or nextTime, and maps a missing keep-alive to teardown.
		mKlineListener = new ECUListener() {
			@Override
			public Fragment fragment() {
				return currentFragment;
			}

			@Override
			public void writeCMD(byte[] RQcmd) {
				MainActivity.this.writeCMD(RQcmd);
			}

			@Override
			public void setRxValue(byte[] rxValue) {
				MainActivity.this.rxValue = rxValue;
			}

			@Override
			public void initKline(byte[] RQcmd) {
				if (isCypress) {
					write(UUID_BLE_SERV, UUID_BLE_SENT, RQcmd);
				} else if (isNordic) {
					write(UUID_BLE_SERV2, UUID_BLE_SENT2, RQcmd);
				}
			}

			// 未收到诊断仪回复
			@Override
			public void noResponseAlive() {
				// The link is closed and the failure screen (message 400) shows the timeout text.
				NotKLine(getString(R.string.alive_timeout));
			}

			@Override
			public void showMessage(String message) {
				toastMessage(message);
			}
		};
	}

	/**
	 * Returns false when every permission is already held or the OS has no runtime permissions
	 * (before API 23). Otherwise it requests only the missing ones and returns true so the caller
	 * stops.
	 */
	private boolean askPermission(String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		List<String> permissionList = new ArrayList<>();
		for (String s : permissions) {
			if (PermissionHelper.checkPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(s);
			}
		}
		if (!permissionList.isEmpty()) {
			Toast.makeText(getApplication(), getString(R.string.requestPermissions), Toast.LENGTH_SHORT).show();
			PermissionHelper.requestPermissions(this, permissionList.toArray(new String[0]), MY_PERMISSIONS_REQUEST);
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		Log.d("mainActivity", "onResume");
		super.onResume();
		// With Bluetooth off it asks to enable it and returns; the activity resumes afterwards, so
		// the remaining checks run on that later pass.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			return;
		}
		if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
			Toast.makeText(getApplication(), "Multiple advertisement not supported", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Location being off only raises a dialog; the rest of onResume still runs.
		if (!isLocationEnabled(this)) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.requestLocation)
					.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION);
						}
					}).create().show();
		}
		advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
		if (bleDevice == null) {
			findViewById(R.id.btnConnect).setVisibility(View.GONE);
		}
		// With a live connection the launcher overlay is left alone. Otherwise it is removed three
		// seconds later, unless onPause cancels the post first.
		if (mBluetoothGatt != null) return;
		handler.postDelayed(() -> {
			View viewLauncher = findViewById(R.id.viewLauncher);
			if (viewLauncher != null) {
				((ViewGroup) viewLauncher.getParent()).removeView(viewLauncher);
			}
		}, 3000);
	}

	@Override
	protected void onPause() {
		Log.d("mainActivity", "onPause");
		super.onPause();

		// Drops pending timeouts, scan-stop and launcher runnables, and queued status messages,
		// then stops advertising and scanning.
		handler.removeCallbacksAndMessages(null);
		if (advertiser != null)
			advertiser.stopAdvertising(advertisingCallback);
		// the scanner is null while Bluetooth is off
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null)
			scanner.stopScan(mLeScanLaunch);
	}

	@Override
	public void onStop() {
		Log.d("mainActivity", "onStop");
		// The queue is flushed before closing so no queued runnable uses the GATT object after it
		// is released. The link is always dropped when the activity stops.
		writeQueue.flush();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mKlineListener = null;
		super.onDestroy();
	}

	private final AdvertiseCallback advertisingCallback = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Log.d("mainActivity", "onStartSuccess");
			super.onStartSuccess(settingsInEffect);
		}

		@Override
		public void onStartFailure(int errorCode) {
			Log.d("mainActivity", "onStartFailure");
			super.onStartFailure(errorCode);
			// On failure the device is asked to become discoverable if it is not; if it already
			// is, only a toast is shown.
			if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
				startActivityForResult(discoverableIntent, REQUEST_BLE_DISCOVERABLE);
			} else {
				toastMessage("Advertise error.");
			}
		}
	};
	/**
	 * Broadcasts a 23-byte manufacturer payload with the saved address and two command bytes, then
	 * starts the scan through message 100. Bytes 4 to 9 hold the address, 16 holds modr, 18 holds
	 * RQcmd, 17 stays 100 and the last byte is a checksum. An RQcmd of 0xFF sends 23 zero bytes
	 * instead. Requires bleDevice to be a colon-separated six-byte address and advertiser to be
	 * set.
	 */
	private void advertise(int modr, int RQcmd, int time) {
		Log.d("mainActivity", "advertise");

		// Stopping first lets the new payload replace one already being broadcast.
		advertiser.stopAdvertising(advertisingCallback);
		AdvertiseSettings setting = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) //廣播模式: 低耗電, 平衡, 低延遲
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) //發射功率級別: 極低, 低, 中, 高
				.setConnectable(false)
				.build();
		byte[] data = {
				2, 0x15, 1, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 100, 0, 0, 0, 0, 0};

		String bleDev = bleDevice.replace(":", "");
		// Each two-digit hex pair becomes one byte; for example the pair 1F is decoded from
		// "0x01F" to 31.
		for (int i = 0; i < 12; i += 2) {
			data[i / 2 + 4] = (byte) (Integer.decode("0x0" + bleDev.substring(i, i + 2)) & 0xFF);
		}
		data[16] = (byte) modr;
		Log.d("mainActivity", "cmd=" + modr);
		data[18] = (byte) RQcmd;
		Log.d("mainActivity", "cmd2=" + RQcmd);
		// Adds bytes 2 through 20 into the last byte, which starts at zero, wrapping as a byte,
		// then stores 0xFF minus that sum. Example: address bytes summing to 10, with modr and
		// RQcmd both 0, give 1 + 10 + 100 = 111, and 255 - 111 = 144, stored as 0x90. Bytes 0, 1
		// and 21 are not covered.
		for (int i = 2; i < data.length - 2; i++) {
			data[data.length - 1] = (byte) (data[data.length - 1] + data[i]);
		}
		data[data.length - 1] = (byte) (0xFF - data[data.length - 1]);

		AdvertiseData advertiseData = new AdvertiseData.Builder().addManufacturerData(0x4C, RQcmd == 0xFF ? new byte[23] : data).build();
		Log.d("mainActivity advertise", "data=" + advertiseData);
		advertiser.startAdvertising(setting, advertiseData, advertisingCallback);

		// Scanning starts at once while the advertisement keeps running; onConnectionStateChange
		// stops the advertisement.
		handler.sendEmptyMessage(100);
	}
	private final ScanCallback mLeScanLaunch = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Log.d("mainActivity", "ScanCallback");
			super.onScanResult(callbackType, result);
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanLaunch);  //停止搜索
			connectTo(result.getDevice().getAddress());
		}
	};
	/**
	 * Scans in low-latency mode for the saved address only and stops after three seconds if
	 * nothing matched; the 10-second timeout from message 100 covers the rest. With location off
	 * it only shows the settings dialog, so that timeout later reports the failure.
	 */
	private void scanBLE() {
		Log.d("mainActivity", "scanBLE");
		if (isLocationEnabled(this)) { //有開啟定位權限
			List<ScanFilter> scanFilters = Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(bleDevice).build());
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settings, mLeScanLaunch);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanLaunch);
				}
			};
			handler.postDelayed(runnable, 3000);
		} else {//沒有開啟定位權限
			new AlertDialog.Builder(this)
					.setMessage(R.string.requestLocation)
					.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION);                }
					})
					.create()
					.show();
		}

	}
	/**
	 * From API 28 it asks LocationManager; older versions read the secure LOCATION_MODE setting
	 * and treat a read error as off.
	 */
	public static boolean isLocationEnabled(Context context) {
		Log.d("mainActivity", "isLocationEnabled");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm.isLocationEnabled();
		} else {
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Exception ignore) {
				//
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
	}

	private String bleDevice;
	/**
	 * Replaces any existing GATT link with a new direct (not autoConnect) one to the address;
	 * setup continues in btCallback.
	 */
	private void connectTo(String address) {
		Log.d("mainActivity", "connectTo");
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address); //取得遠端設備
		if (mBluetoothDevice == null) return;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, btCallback);
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.connect();
	}
	/**
	 * Runs on a Bluetooth binder thread, so anything touching views goes through handler. Each
	 * completion callback advances writeQueue.
	 */
	private final BluetoothGattCallback btCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("mainActivity", "onConnectionStateChange");
			String str = "";
			Message message = new Message();
			Bundle bundle = new Bundle();
			// Any connection state change ends the launch broadcast.
			advertiser.stopAdvertising(advertisingCallback);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				str = gatt.getDevice().getAddress() + "\nConnect Fail. State:" + status + "/" + newState;
			} else {
				switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:
						Log.d("mainActivity", "BluetoothProfile state_connected");
						// The connect path stops here; service discovery starts only after the MTU
						// reply.
						gatt.requestMtu(512);
						return;
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.d("mainActivity", "BluetoothProfile state_disconnected");
						str = gatt.getDevice().getAddress() + "\nLost Connection. State:" + status + "/" + newState;
						break;
				}
			}
			// Failure, lost connection, or another state with a success status (str stays empty)
			// all end the same way: queue flushed, GATT closed and message 400 shown.
			writeQueue.flush();
			if (mBluetoothGatt != null) {
				Log.d("mainActivity", "BluetoothGatt !=null");
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			bundle.putString("msg", str);
			message.setData(bundle);
			message.what = 400;
			handler.sendMessage(message);
			Log.d("mainActivity", "handler 400");
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
			Log.d("mainActivity", "onMtuChanged");
			super.onMtuChanged(gatt, mtu, status);
			// Subtracts the 3-byte ATT header, so a granted 512 gives 509. On failure it uses 20,
			// the payload of the default 23-byte MTU.
			mtuSize = status == BluetoothGatt.GATT_SUCCESS ?
					mtu - 3 : 20;
			Log.d("mainActivity", "onMtuChanged mtuSize=" + mtuSize + "  mtu = " + mtu);
			gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d("mainActivity", "onServiceDiscovered");
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// The flags are reset on each discovery, and the first service matching either adapter
			// UUID decides the variant.
			isCypress = false;
			isNordic = false;
			for (BluetoothGattService service : gatt.getServices()) {
				if (UUID_BLE_SERV.equals(service.getUuid())) {
					isCypress = true;
					break;
				}
				if (UUID_BLE_SERV2.equals(service.getUuid())) {
					isNordic = true;
					break;
				}
			}
			if (!isCypress && !isNordic) {
				handler.post(() -> {
					NotKLine("not K_LINE.");
					Log.d("mainActivity", "run() NotKline");
				});

				return;
			}
			// Message 200 clears the connect timeout and shows the menu. The first information
			// read is queued right after, and its result comes back as 210.
			handler.sendEmptyMessage(200);
			Log.d("mainActivity", "handler 200");
			writeQueue.flush();
			rxValue = new byte[]{};
			read(UUID_180A_SERV, UUID_180A_NAME);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d("mainActivtity", "onCharacteristicChanged");
			byte[] data = characteristic.getValue();
			Log.d("mainActivity", "characteristic data =" + bytesToHex(data));
			if (data.length < 1) return;
			// One reply can arrive in several notifications, so each is appended. ECU.setCheckData
			// always receives everything since the last reset, e.g. chunks 0A then F3 give 0AF3.
			byte[] combined = new byte[rxValue.length + data.length];
			System.arraycopy(rxValue, 0, combined, 0, rxValue.length);
			System.arraycopy(data, 0, combined, rxValue.length, data.length);
			rxValue = combined;
			ECU.setCheckData(bytesToHex(rxValue));
			Log.d("mainActivity", " onCharacteristicChanged checkData()=" + bytesToHex(rxValue));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d("mainActivity", "onCharacteristicRead");
			// Advances the queue before the status check, so a failed read does not hold up later
			// operations.
			writeQueue.issue();
			if (status != BluetoothGatt.GATT_SUCCESS) return;
			UUID uuid = characteristic.getUuid();
			// The main thread reads readValue only after the handler message sent below, which
			// follows this assignment.
			readValue = characteristic.getValue();

			if (UUID_180A_NAME.equals(uuid)) {
				handler.sendEmptyMessage(210);
				Log.d("mainActivity", "handler 210");
			} else if (UUID_180A_VER.equals(uuid)) {
				handler.sendEmptyMessage(220);
				Log.d("mainActivity", "handler 220");
			} else if (UUID_180A_MOD.equals(uuid)) {
				handler.sendEmptyMessage(230);
				Log.d("mainActivity", "handler 230");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d("mainActivity", "onCharacteristicWrite status=" + status);
			writeQueue.issue();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("mainActivity", "onDescriptorWrite");
			writeQueue.issue();
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("mainActivity", "onDescriptorRead");
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d("mainActivity", "onReadRemoteRssi");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d("mainActivity", "onReliableWriteCompleted");
		}
	};


	/**
	 * Queues a characteristic read whose result comes back in onCharacteristicRead. The runnable
	 * re-checks the connection because it can run after teardown. A missing service advances the
	 * queue itself, since no callback will arrive.
	 */
	private void read(final UUID uuid_serv, final UUID uuid_conf) {
		Log.d("mainActivity", "read UUID");
		if (mBluetoothGatt == null) {
			return;
		}
		writeQueue.queueRunnable(new Runnable() {
			@Override
			public void run() {
				if (mBluetoothGatt == null) return;
				BluetoothGattService service = mBluetoothGatt.getService(uuid_serv);
				Log.d("mainActivity", "read uuid_serv= " + uuid_serv);
				if (service == null) {
					writeQueue.issue();
					return;
				}
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid_conf);
				Log.d("mainActivity", "read uuid characteristic=" + characteristic + "/nmBluetoothGatt=" + mBluetoothGatt);
				mBluetoothGatt.readCharacteristic(characteristic);
			}
		});
	}
	/**
	 * Queues a write of the value as given; writeCMD keeps each value at 20 bytes or fewer. A
	 * missing service advances the queue itself.
	 */
	private void write(final UUID uuid_serv, final UUID uuid_conf, final byte[] value) {
		Log.d("mainActivity", "write UUID");
		if (mBluetoothGatt == null) return;

		writeQueue.queueRunnable(new Runnable() {
			@Override
			public void run() {
				Log.d("mainActivity", "run");
				if (mBluetoothGatt == null) return;
				BluetoothGattService service = mBluetoothGatt.getService(uuid_serv);
				if (service == null) {
					writeQueue.issue();
					return;
				}
				BluetoothGattCharacteristic chara = service.getCharacteristic(uuid_conf);
				Log.d("mainActivity write UUID", "chara=" + chara);
				chara.setValue(value);
				Log.d("mainActivity write UUID", "value=" + bytesToHex(value));
				mBluetoothGatt.writeCharacteristic(chara);

			}
		});
	}
	/**
	 * Enables notification delivery locally, then writes the configuration descriptor so the
	 * peripheral starts sending; onCharacteristicChanged depends on both. The descriptor write's
	 * callback advances the queue.
	 */
	private void setNotify(final UUID uuid_serv, final UUID uuid_data, final UUID uuid_cfg, final boolean enable) {
		Log.d("mainActivity", "setNotify");
		if (mBluetoothGatt == null) return;

		writeQueue.queueRunnable(new Runnable() {
			@Override
			public void run() {
				Log.d("mainActivity", "run writeQueue");
				BluetoothGattService service = mBluetoothGatt.getService(uuid_serv);
				if (service == null) {
					writeQueue.issue();
					return;
				}
				BluetoothGattCharacteristic chara = service.getCharacteristic(uuid_data);
				mBluetoothGatt.setCharacteristicNotification(chara, enable);
				BluetoothGattDescriptor descriptor = chara.getDescriptor(uuid_cfg);
				//向硬件写入同意接收数据(notification)
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		});
	}
	/**
	 * Holds the GATT runnables queued by read, write and setNotify. Completion callbacks and early
	 * exits call issue(), and disconnect paths call flush().
	 */
	private final WriteQueue writeQueue = new WriteQueue();

	/**
	 * Sends a command as packets of up to 19 payload bytes behind one lead byte: 0x02 when more
	 * than 19 bytes remain, 0 otherwise. Example: 45 bytes give 20 bytes (0x02 + bytes 0-18), 20
	 * bytes (0x02 + 19-37) and 8 bytes (0 + 38-44). For an exact multiple of 19, the last pass
	 * sends a one-byte packet with only the 0 lead. rxValue is emptied first so the reply collects
	 * from nothing.
	 */
	public void writeCMD(byte[] cmd) {
		Log.d("MainActivity", "writeCMD");
		if (mBluetoothGatt == null) return;
		rxValue = new byte[]{};
		if (cmd.length == 0) return;
		for (int i = 0; i < (cmd.length / 19) + 1; i++) {
			byte[] packet;
			if ((cmd.length - 19 * i) <= 19) {
				packet = new byte[cmd.length - (19 * i) + 1];
			} else {
				packet = new byte[]{0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			}
			System.arraycopy(cmd, 19 * i, packet, 1, packet.length - 1);
			Log.d("MainActivity", "writeCMD: " + bytesToHex(packet));
			if (isNordic) {
				write(UUID_BLE_SERV2, UUID_BLE_SENT2, packet);   //K-Line指令
			} else if (isCypress) {
				write(UUID_BLE_SERV, UUID_BLE_SENT, packet);   //K-Line指令
			}
		}
	}

	public void setCMD(byte[] nextCMD) {
		// Null is stored as an empty array, so getNexCmd never returns null.
		this.nextCMD = nextCMD == null ? new byte[]{} : nextCMD;
		Log.d("mainActivity", "setCMD" + Arrays.toString(this.nextCMD));
	}

	/**
	 * Main-thread dispatcher for status codes. 100 starts scanning with a 10-second timeout, 200
	 * marks the link connected, and 210, 220 and 230 check and chain the information reads. 300
	 * disconnects, 400 shows a failure and clears the container, 410 restores the close button and
	 * 500 resumes the current fragment.
	 */
	private Handler initMessage() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				Log.d("mainhandler initMessage", "msg=" + msg + " bundle=" + bundle);
				String str;
				switch (msg.what) {
					case 500:
						// Needs a current fragment; calls its onResume directly, outside the
						// lifecycle.
						currentFragment.onResume();
						break;
					case 400:
						str = bundle.getString("msg");
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						((ImageButton) findViewById(R.id.btnClose)).setImageResource(R.drawable.ic_back);
						findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.container).setVisibility(View.GONE);
						if (currentFragment == null) return false;
						getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
						currentFragment = null;
						break;
					case 410:
						findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						break;
					case 100:
						// Without a saved address there is nothing to scan for.
						if (bleDevice == null || bleDevice.isEmpty()) return false;
						scanBLE();
						str = bleDevice + "\nConnecting...";
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
						findViewById(R.id.btnClose).setVisibility(View.GONE);
						findViewById(R.id.container).setVisibility(View.GONE);
						// Connection timeout that sends 400 unless message 200 or onPause removes
						// it first.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								rxValue = new byte[]{};
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("msg", "Connect fail.");
								message.setData(bundle);
								message.what = 400;
								handler.sendMessage(message);
							}
						}, 10000);
						break;
					case 200:
						// Removes every pending callback and message, including the 10-second
						// timeout and the scan-stop runnable.
						handler.removeCallbacksAndMessages(null);    //清除連接逾時執行序
						str = bleDevice + "\nConnected.";
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						((ImageButton) findViewById(R.id.btnClose)).setImageResource(R.drawable.ic_disconnect);
						findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						AppData.edit().remove("ECU").apply();
						// When btnConnect has no tag, switchFragment picks FragmentMenu by its id.
						switchFragment(findViewById(R.id.btnConnect));
						findViewById(R.id.container).setVisibility(View.VISIBLE);
						break;
					case 210:
						str = "";
						// Each byte becomes one char. The name must equal exactly K_LINE, or the
						// link is dropped.
						for (byte b : readValue)
							str = str + (char) b;
						if (!str.equals("K_LINE")) {
							NotKLine("not K_LINE.");
							return false;
						}
						str = ((TextView) findViewById(R.id.textViewInfo)).getText() + " " + str;
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						// The next read is queued only after this value has been checked, so the
						// reads do not overlap.
						read(UUID_180A_SERV, UUID_180A_VER);
						break;
					case 220:
						str = "";
						for (byte b : readValue)
							str = str + (char) b;
						str = ((TextView) findViewById(R.id.textViewInfo)).getText() + " (Ver" + str + ")";
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						read(UUID_180A_SERV, UUID_180A_MOD);
						break;
					case 230:
						str = "";
						for (byte b : readValue)
							str = str + (char) b;
						str = ((TextView) findViewById(R.id.textViewInfo)).getText() + "[" + str + "]";
						((TextView) findViewById(R.id.textViewInfo)).setText(str);
						// Saved so the history branch of the close button can restore this device
						// text.
						findViewById(R.id.btnClose).setContentDescription(str);
						// The fixed 20-byte configuration value is queued before notifications are
						// enabled, so it is written first. ECU.communication() is called right
						// away, before either operation completes.
						if (isCypress) {
							write(UUID_BLE_SERV, UUID_KLINE_PW,        //寫入設定數據(密碼12345678901234567890)
									new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30});
							setNotify(UUID_BLE_SERV, UUID_BLE_DATA, UUID_NOTIFY, true);
						} else if (isNordic) {
							write(UUID_BLE_SERV2, UUID_KLINE_PW2,
									new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30});
							setNotify(UUID_BLE_SERV2, UUID_BLE_DATA2, UUID_NOTIFY, true);
						}
						ECU.communication();
						break;
					case 300:
						// Ends the ECU session, removes session preferences and the OBD state,
						// then closes the link. No message 400 follows, so the calling screen
						// resets the UI itself.
						ECU.disCommunication();
						AppData.edit().remove("OBD_state_SRV")
								.remove("Calibration")
								.remove("myOrderedList")
								.remove("originalmyOrderedList")
								.remove("checked")
								.apply();
						ECU.OBD_state_SRV = "";
						Log.d("main Activity", "case 300 disconnect");
						writeQueue.flush();
						if (mBluetoothGatt != null) {
							mBluetoothGatt.disconnect();
							mBluetoothGatt.close();
							mBluetoothGatt = null;
						}
						break;
				}
				return false;
			}
		});
	}
	/**
	 * Drops the link, empties rxValue and reports the message through case 400, where all view
	 * changes happen on the main thread.
	 */
	private void NotKLine(String text) {
		Log.d("mainActivity", "NotKLine");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
		rxValue = new byte[]{};
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("msg", text);
		message.setData(bundle);
		message.what = 400;
		handler.sendMessage(message);
	}
	/**
	 * Posts to the main thread so GATT callbacks and ECU listeners can show a toast.
	 */
	private void toastMessage(final String str) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Two uppercase hex digits per byte: {0x0A, (byte) 0xF3} gives 0AF3, and null gives an empty
	 * string.
	 */
	private String bytesToHex(byte[] bytes) {
		if (bytes == null) return "";
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
