/*
 * Wraps Android's Bluetooth LE API to scan for devices, open GATT connections, locate an identity
 * service and a communication service, read a chain of identity strings, enable notifications and
 * write command bytes. Every scan and GATT callback stores its data in fields and then calls the
 * matching method on lpcbtNotify, unless the static destroy flag is set, so observers fetch
 * results through the getters right after being notified. All service, characteristic and
 * descriptor UUIDs come from the LPCBTDevice given to setLpcbtdevice, which must be set before
 * discovery or reads. The expected order is connect, then onConnectionStateChange starts service
 * discovery, then discoverService registers the connection and transmit characteristic in maps
 * keyed by colon-free MAC, then getIDPS starts the read chain and sendData writes commands.
 */
package com.brivaza.lpcbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.brivaza.lpcbt.callback.LPCBTNotify;
import com.brivaza.lpcbt.callback.LPCBTNotifyImpl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public  class LPCBT {
	private static String TAG = "LPCBT";
	/**
	 * Gates most logging; the two "Not Found" logs in read_uuid_read_26 are written even when this
	 * is false.
	 */
	boolean debug = false; 
	/**
	 * Address of the last connection request; connectDevice reuses mBluetoothGatt only while this
	 * matches, and a disconnect clears it so the next call builds a new connection.
	 */
	private  String mBluetoothDeviceAddress;
	private LPCBTDevice lpcbtdevice;
	/**
	 * Static, so one value is shared by every instance; while true, callbacks still update fields
	 * but send no observer notifications, and the next scan result stops the scan.
	 */
	public static boolean destroy = false;
	/**
	 * Overwritten both by each scan result and by each connection state change, so it reflects
	 * whichever event came last.
	 */
	private BluetoothDevice mDevice;

	public void setLpcbtdevice(LPCBTDevice lpcbtdevice) {
		this.lpcbtdevice = lpcbtdevice;
	}
	
	public BluetoothDevice getLpcbtDevice(){
		return mDevice;
	}
	
	/**
	 * The identity strings start empty and are filled one by one as the read chain in
	 * onCharacteristicRead reaches each characteristic.
	 */
	private String protocol = "";
	private String acceName="";
	private String acceFirm="";
	private String acceHard="";
	private String acceManu="";
	private String acceMode="";
	private String acceSeri="";
	/**
	 * Holds the status of the most recent connection-state or characteristic-read callback,
	 * whichever ran last.
	 */
	private int status;
	private int newState;
	/**
	 * UUID of the characteristic from the most recent read, letting observers tell which value
	 * getCharacteristicReadValue holds.
	 */
	private UUID charUuid;
	private int rssi;
	private byte[] scanRecord;
	private byte[] characteristicReadValue;
	private byte[] characteristicChangedValue;
	private byte[] descriptorReadValue;
	private BluetoothGattService mGattServiceIDPS;
	private BluetoothGattService mGattServiceComm;
	private BluetoothGattCharacteristic mGattCharacteristicTrans;
	private BluetoothGattCharacteristic mGattcharacteristicReceive;

	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getAcceName() {
		return acceName;
	}
	public void setAcceName(String acceName) {
		this.acceName = acceName;
	}
	public String getAcceFirm() {
		return acceFirm;
	}
	public void setAcceFirm(String acceFirm) {
		this.acceFirm = acceFirm;
	}
	public String getAcceHard() {
		return acceHard;
	}
	public void setAcceHard(String acceHard) {
		this.acceHard = acceHard;
	}
	public String getAcceManu() {
		return acceManu;
	}
	public void setAcceManu(String acceManu) {
		this.acceManu = acceManu;
	}
	public String getAcceMode() {
		return acceMode;
	}
	public void setAcceMode(String acceMode) {
		this.acceMode = acceMode;
	}
	public String getAcceSeri() {
		return acceSeri;
	}
	public void setAcceSeri(String acceSeri) {
		this.acceSeri = acceSeri;
	}

	/**
	 * Both maps are keyed by the device address with colons removed, for example
	 * "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; only discoverService adds entries, and sendData,
	 * disconnect and closeAll rely on them.
	 */
	private Map<String, BluetoothGatt> mapBleGatt = new HashMap<String, BluetoothGatt>();
	private Map<String, BluetoothGattCharacteristic> mapBleTrans = new HashMap<String,BluetoothGattCharacteristic>();

	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public int getNewState() {
		return newState;
	}


	public void setNewState(int newState) {
		this.newState = newState;
	}


	public UUID getCharUuid() {
		return charUuid;
	}


	public void setCharUuid(UUID charUuid) {
		this.charUuid = charUuid;
	}


	public int getRssi() {
		return rssi;
	}


	public void setRssi(int rssi) {
		this.rssi = rssi;
	}


	public byte[] getScanRecord() {
		return scanRecord;
	}


	public void setScanRecord(byte[] scanRecord) {
		this.scanRecord = scanRecord;
	}


	public byte[] getCharacteristicReadValue() {
		return characteristicReadValue;
	}


	public void setCharacteristicReadValue(byte[] characteristicReadValue) {
		this.characteristicReadValue = characteristicReadValue;
	}


	public byte[] getCharacteristicChangedValue() {
		return characteristicChangedValue;
	}


	public void setCharacteristicChangedValue(byte[] characteristicChangedValue) {
		this.characteristicChangedValue = characteristicChangedValue;
	}


	public byte[] getDescriptorReadValue() {
		return descriptorReadValue;
	}


	public void setDescriptorReadValue(byte[] descriptorReadValue) {
		this.descriptorReadValue = descriptorReadValue;
	}


	public boolean isEnableNotification = false;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Static, so each new instance replaces the adapter used by all instances.
	 */
	private  static BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	public  LPCBTNotify lpcbtNotify;
	public LPCBT (Context context)
	{
		mContext = context;
		// Default observer implementation; the field is public, so callers can swap in their own
		// before events arrive.
		lpcbtNotify = new LPCBTNotifyImpl();
		final BluetoothManager bluetoothManager =(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * Function to start scanning for BLE dvices.
	 */
	public void startScanDevice()
	{
		if (debug) {
			Log.d(TAG,"开始扫瞄～～");
		}
		// Results arrive in mLeScanCallback until stopScanDevice runs or destroy is set.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	/**
	 * Function to stop scanning for BLE devices
	 */

	public void stopScanDevice()
	{
		if (debug) {
			Log.d(TAG, "停止扫瞄");
		}
		mBluetoothAdapter.stopLeScan(mLeScanCallback);

	}
	/**
	 * LeScanCallback is an interface class to receive device scanResults
	 * returns the scanned device,RSSi value and a byte array containing the advertised data.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (debug) {
				Log.i(TAG, "onLeScan:" + device.getAddress());
			}
			// Only the latest scanned device, its RSSI and its scan record are kept; observers must
			// read them before the next scan result overwrites them.
			mDevice = device;
			setRssi(rssi);
			setScanRecord(scanRecord);
			// When destroyed, the first result after that stops the scan instead of notifying.
			if (!destroy) {
				lpcbtNotify.onScanResultNotifyObserver();
			}else {
				stopScanDevice();
			}
		}
	};
	/**
	 * Function to connect to a BLE device
	 *
	 *            Device Address of the BT Device
	 */
	public boolean connectDeviceEx(String address) {
		if (debug) {
			Log.d(TAG, "开始连接");
		}
		BluetoothDevice device;
		if (mBluetoothAdapter == null || address == null) {
			if (debug) {
				Log.w(TAG,
						"BluetoothAdapter not initialized or unspecified address.");
			}
			return false;
		}
		device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			if (debug) {
				Log.w(TAG, "Device not found.  Unable to connect.");
			}
			return false;
		}
		// Unlike connectDevice, this always opens a new connection with autoConnect off, even when
		// mBluetoothGatt already targets the same address.
		mBluetoothGatt = device.connectGatt(mContext, false,
				mGattCallback);
		if (debug) {
			Log.d(TAG, "Trying to create a new connection.");
		}
		mBluetoothDeviceAddress = address;
		return true;
	}

	
	/**
	 * Reuses the existing GATT object when the address equals the last one requested; otherwise it
	 * opens a new direct connection, like connectDeviceEx.
	 */
	public boolean connectDevice(String address) {
		if (debug) {
			Log.d(TAG, "开始连接");
		}
		if (mBluetoothAdapter == null || address == null) {
			if (debug) {
				Log.w(TAG,
						"BluetoothAdapter not initialized or unspecified address.");
			}
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			if (debug) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			}
			// Returns the result of the reconnect request; the outcome arrives later in
			// onConnectionStateChange.
			return mBluetoothGatt.connect();
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			if (debug) {
				Log.w(TAG, "Device not found.  Unable to connect.");
			}
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		if (debug) {
			Log.d(TAG, "Trying to create a new connection.");
		}
		mBluetoothDeviceAddress = address;
		return true;
	}
	/*
	 * 断开连接
	 */
	public void disconnect(String mac){
		// The key must be the colon-free form stored by discoverService; an address with colons
		// matches nothing and the call does nothing.
		BluetoothGatt gatt = mapBleGatt.get(mac);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * The value arrives asynchronously in onCharacteristicRead, which for an identity UUID also
	 * starts the next read of the chain.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			if (debug) {
				Log.w(TAG, "BluetoothAdapter not initialized");
			}
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Set by onServicesDiscovered and read by discoverService to choose the second entry of the
	 * communication UUID arrays instead of the first.
	 */
	private boolean isQualcomm = false;
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			// Enables notification on the descriptor's parent characteristic whatever the read
			// status was.
			enableNotification(true,descriptor.getCharacteristic());
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (debug) {
				Log.d(TAG, "连接状态变化 MAC:"+gatt.getDevice().getAddress()+" --- status:"+status+" --- newState:"+newState);
			}
			// Records the device of every state change, connected or not.
			mDevice = gatt.getDevice();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (debug) {
					Log.d(TAG, "创建低功耗蓝牙连接");
					Log.i(TAG, "发现低功耗蓝牙服务:");					
				}
				// Discovery runs asynchronously; its result arrives in onServicesDiscovered.
				gatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (debug) {
					Log.e(TAG, "低功耗蓝牙连接断开:"+gatt.getDevice().getAddress());
				}

				// Clearing the address makes the next connectDevice call open a new connection
				// instead of reusing this one.
				mBluetoothDeviceAddress = null;
				// The connection is closed even when discovery never registered it in the maps.
				gatt.close();
				if (mapBleGatt != null ) {
					// Map lookups use the same colon-free key that discoverService stored.
					if (mapBleGatt.get(gatt.getDevice().getAddress().replace(":", "")) != null) {
						mapBleGatt.get(gatt.getDevice().getAddress().replace(":", "")).close();						
					}
					mapBleGatt.remove(gatt.getDevice().getAddress().replace(":", ""));
				}
				mapBleTrans.remove(gatt.getDevice().getAddress().replace(":", ""));
			}
			// Stored before notifying so observers can read status and state via getStatus and
			// getNewState.
			setStatus(status);
			setNewState(newState);

			if (!destroy) {
				lpcbtNotify.onConnectionStateChangeNotifyObserver();
			}


		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (debug) {					
					Log.d(TAG, "显示创建的服务并写使能");
				}
				List<BluetoothGattService> services = gatt.getServices();
				boolean qualcommServiceFound = false;
				for (BluetoothGattService bluetoothGattService : services) {
					if (debug) {
						Log.i(TAG, "服务名称: "+bluetoothGattService.getUuid());
					}
					// The flag is set only when the device name contains "Activity" and one of its
					// services has this exact UUID string; both conditions are required.
					if (gatt.getDevice().getName() != null && gatt.getDevice().getName().contains("Activity")) {
						if (bluetoothGattService.getUuid().toString().equals("636f6d2e-6a69-7561-6e2e-414d56313000")) {
							isQualcomm = true;
							qualcommServiceFound = true;
						}
					}
				}  
				// isQualcomm only stays true for a device that offers the service itself.
				if (!qualcommServiceFound) {
					isQualcomm = false;
				}

			} else {
				if (debug) {
					Log.e(TAG, "显示创建的服务并写使能失败");
				}

			}
			// Observers are told whether discovery succeeded; discoverService also sends false when
			// required services are missing.
			if (!destroy) {
				// Observers get true only for GATT_SUCCESS; any other status sends false without
				// changing the flag.
				lpcbtNotify.onServicesDiscoveredNotifyObserver(status == BluetoothGatt.GATT_SUCCESS);
			}
		}


		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (debug) {
				Log.d(TAG,"onDescriptorWrite()");
			}
			if (!destroy) {
				// Fires for the descriptor write queued by enableNotification, telling observers
				// the notification setup finished.
				lpcbtNotify.onDescriptorWrite();
			}
		}

		/**
		 * 获取相应的值
		 * @param gatt
		 * @param characteristic
		 * @param status
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			if (debug) {
				Log.d(TAG,"onCharacteristicRead()");
			}


			// The raw bytes are stored for observers below whatever the UUID matched.
			byte[] charac = characteristic.getValue();

			UUID uuid = characteristic.getUuid();
			boolean result = true;
			try {
				// Each UUID comparison needs lpcbtdevice set beforehand; if it is null the
				// NullPointerException is caught below and observers get a false read result.
				if (uuid.equals(UUID.fromString(lpcbtdevice.get_PROTOCOL_STRING()))) {
					try {
						// Each identity string is decoded as UTF-8; if the encoding were
						// unsupported the field would keep its old value but the chain would still
						// continue.
						protocol = new String(charac, "UTF-8");
						setProtocol(protocol);	
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Each matched read triggers the next: protocol leads to name, name to
					// firmware, firmware to hardware, hardware to manufacturer, manufacturer to
					// model, model to serial.
					read_uuid_read_31();

				}if (uuid.equals(UUID.fromString(lpcbtdevice.get_ACCESSORY_NAME()))) {

					try {
						acceName = new String(charac,"UTF-8");
						setAcceName(acceName);	
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					read_uuid_read_26();	
				}
				if (uuid.equals(UUID.fromString(lpcbtdevice.get_FIRMWARE_VERSION()))) {

					try {
						acceFirm = new String(charac,"UTF-8");
						setAcceFirm(acceFirm);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					read_uuid_read_27();

				}if (uuid.equals(UUID.fromString(lpcbtdevice.get_HARDWARE_VERSION()))) {

					try {
						acceHard = new String(charac,"UTF-8");
						setAcceHard(acceHard);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					read_uuid_read_29();

				}if (uuid.equals(UUID.fromString(lpcbtdevice.get_ACCESSORY_MANUFA()))) {

					try {
						acceManu = new String(charac,"UTF-8");
						setAcceManu(acceManu);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					read_uuid_read_24();
				}if (uuid.equals(UUID.fromString(lpcbtdevice.get_ACCESSORY_MODEL()))) {

					try {
						acceMode = new String(charac,"UTF-8");
						setAcceMode(acceMode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					read_uuid_read_25();
				}if (uuid.equals(UUID.fromString(lpcbtdevice.get_ACCESSORY_SERIAL()))) {

					// The serial is stored as uppercase hex rather than text, and no further read
					// follows, so the chain ends here.
					setAcceSeri(Bytes2HexString(charac));

				}}catch(NullPointerException e){
					result = false;
				}

				// Value, UUID and status are stored before the notification so observers can read
				// them in their handler.
				setCharacteristicReadValue(charac);
				setCharUuid(uuid);
                setStatus(status);
                if (!destroy) {
    				lpcbtNotify.onCharacteristicReadNotifyObserver(result);
                }
			}

			/* (non-Javadoc)
			 * @see android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic)
			 */
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {

				// Only the latest notified value is kept; the next notification overwrites it.
				setCharacteristicChangedValue(characteristic.getValue());

				if (!destroy) {
					// Passes the device so observers with several connections can tell which one
					// sent the data.
					lpcbtNotify.onCharacteristicChangedNotifyObserver(gatt.getDevice());
				}
			}



		};

		/**
		 * Works on mBluetoothGatt, the most recent connection, and needs its service discovery
		 * finished; nothing in this class calls it, and it throws NullPointerException if
		 * mBluetoothGatt or lpcbtdevice is null.
		 */
		public void  discoverService() throws NullPointerException {
			// ============IDPS===================================//
			mGattServiceIDPS = mBluetoothGatt.getService(UUID.fromString(lpcbtdevice.get_BLE_IDPS()));

			if (mGattServiceIDPS != null)
			{  
				if (debug) {
					Log.i(TAG, "mGattServiceIDPS --- OK");
				}
			}else{ 
				if (debug) {
					Log.e(TAG, "mGattServiceIDPS --- ERROR");
				}}
			// ============传输相关===================================//

			String serviceUuid = "";
			// For example, with the flag set and two entries in the array the second UUID is used;
			// with the flag clear or only one entry the first is used.
			if (isQualcomm && lpcbtdevice.get_COMM_SERVICE().length > 1) {
				serviceUuid = lpcbtdevice.get_COMM_SERVICE()[1];
				}else {								
					serviceUuid = lpcbtdevice.get_COMM_SERVICE()[0];										
				}

				mGattServiceComm = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
				if (mGattServiceComm != null)
				{  
					if (debug) {
						Log.i(TAG, "mGattServiceComm --- OK");
					}
				}else{ 
					if (debug) {
						Log.e(TAG, "mGattServiceComm --- ERROR");
					}}			

				String transmitUuid = "";
				String receiveUuid = "";
				// The transmit and receive UUIDs follow the flag alone, without the array length
				// check used for the service.
				if (isQualcomm) {
					//============require data==========================//
					transmitUuid = lpcbtdevice.get_COMM_TRANSMIT()[1];

					//===============respond===========================//
					receiveUuid = lpcbtdevice.get_COMM_RECEIVE()[1];

				}else {	

					transmitUuid = lpcbtdevice.get_COMM_TRANSMIT()[0];				
					receiveUuid = lpcbtdevice.get_COMM_RECEIVE()[0];					
				}
				// Without the communication service, neither characteristic is looked up and
				// observers are told discovery failed below.
				mGattCharacteristicTrans = mGattServiceComm == null ? null : mGattServiceComm.getCharacteristic(UUID.fromString(transmitUuid));
				if (mGattCharacteristicTrans != null)
				{  
					if (debug) {
						Log.i(TAG, "mGattCharacteristicTrans --- OK");
					}
				}else{ 
					if (debug) {
						Log.e(TAG, "mGattCharacteristicTrans --- ERROR");
					}}


				if (mGattCharacteristicTrans != null) {
					// Commands are written without waiting for a response from the device.
					mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				}
				mGattcharacteristicReceive = mGattServiceComm == null ? null : mGattServiceComm.getCharacteristic(UUID.fromString(receiveUuid));
				if (mGattcharacteristicReceive != null)
				{  
					if (debug) {
						Log.i(TAG, "mGattcharacteristicReceive --- OK");
					}
				}else{ 
					if (debug) {
						Log.e(TAG, "mGattcharacteristicReceive --- ERROR");
					}}
				// Registration for sendData only happens when both services and the transmit
				// characteristic exist; otherwise observers are told discovery failed.
				if (mGattServiceIDPS != null && mGattServiceComm != null && mGattCharacteristicTrans != null) {	
					// Only now can sendData, disconnect and closeAll reach this connection.
					mapBleGatt.put(mBluetoothGatt.getDevice().getAddress().replace(":", ""), mBluetoothGatt);
					mapBleTrans.put(mBluetoothGatt.getDevice().getAddress().replace(":",""), mGattCharacteristicTrans);			
					// The descriptor write this queues completes in onDescriptorWrite.
					enableNotification(true,mGattcharacteristicReceive);

				}else{ 
					if (debug) {
						Log.e(TAG, "不是标准UUID，UUID不对");
					}
					if (!destroy) {
						lpcbtNotify.onServicesDiscoveredNotifyObserver(false);	
					}
				}
			}
	/** 
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param enable
	 *            If true, enable notification. False otherwise.
	 * @param characteristic
	 *            Characteristic to act on.
	 */
	public boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			return false;
		} 

		// setCharacteristicNotification only enables local delivery; the device sends
		// notifications only after the client configuration descriptor is written below.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic,enable)) {
			return false;
		}
		// The descriptor UUID also comes from lpcbtdevice, so a null lpcbtdevice throws here.
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID
				.fromString(lpcbtdevice.get_CLIENT_CHARACTERISTIC_CONFIG()));	

		if (clientConfig == null) {
			return false;
		}

		byte[] b = new byte[2];
		b[1] = 1;
		clientConfig.setValue(b);

		// The value written to the descriptor is the enable or disable constant chosen by the
		// flag.
		if (enable) {
			if (debug) {
				Log.i(TAG, "enable notification");
			}
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			if (debug) {
				Log.i(TAG, "disable notification");
			}
			clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		// Returns whether the write was queued; completion is reported through onDescriptorWrite.
		return mBluetoothGatt.writeDescriptor(clientConfig);
	}


	/**
	 * Starts the read chain with the protocol string; each result arriving in onCharacteristicRead
	 * triggers the next read.
	 */
	public void getIDPS(){
		read_uuid_read_30();       	
	}

	public void read_uuid_read_30() {
		// Each read step returns silently when the identity service or its characteristic is
		// missing, which ends the chain at that step without notifying observers.
		if (mGattServiceIDPS == null) {
			return;  	        		
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_PROTOCOL_STRING()));
		if (characteristic == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void read_uuid_read_31() {
		if (mGattServiceIDPS == null) {
			return;	        		
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_ACCESSORY_NAME()));
		if (characteristic == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	public void read_uuid_read_26() {

		if (mGattServiceIDPS == null) {
			// This step logs whether or not debug is on, unlike the other read steps.
			Log.e(TAG, "Device Information Service Not Found!!!");
			return;
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_FIRMWARE_VERSION()));
		if (characteristic == null) {
			Log.e(TAG, "Firmware verson String Characteristic Not Found!!!");

			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);

	}
	public void read_uuid_read_27() {

		if (mGattServiceIDPS == null) {
			if (debug) {
				Log.e(TAG, "Device Information Service Not Found!!!");
			}
			return;
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_HARDWARE_VERSION()));
		if (characteristic == null) {
			if (debug) {
				Log.e(TAG, "Firmware verison String Characteristic Not Found!!!");
			}
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);

	}
	public void read_uuid_read_29() {

		if (mGattServiceIDPS == null) {
			if (debug) {
				Log.e(TAG, "Device Information Service Not Found!!!");
			}
			return;
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_ACCESSORY_MANUFA()));
		if (characteristic == null) {
			if (debug) {
				Log.e(TAG, "Accessory manufature String Characteristic Not Found!!!");
			}
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);

	}	
	public void read_uuid_read_24() {
		if (mGattServiceIDPS == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_ACCESSORY_MODEL()));
		if (characteristic == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);

	}
	public void read_uuid_read_25() {

		if (mGattServiceIDPS == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = mGattServiceIDPS.getCharacteristic(UUID
				.fromString(lpcbtdevice.get_ACCESSORY_SERIAL()));
		if (characteristic == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * 发送指令
	 * @param device
	 * @param command
	 */
	public void sendData(BluetoothDevice device,byte[] command){
		// Both lookups use the colon-free address, so only devices registered by discoverService
		// can receive data.
		if (device == null) {
			return;
		}
		BluetoothGatt gatt = mapBleGatt.get(device.getAddress().replace(":", ""));
		BluetoothGattCharacteristic transmit = mapBleTrans.get(device.getAddress().replace(":", ""));
		if (device == null || gatt == null) {
			return;
		}else{
			// export to the characteristic from communication service
			if (transmit == null) {
				if (debug) {
					Log.e(TAG, "CHRASTERISTIC_SEND is not created");
				}
				return;
			}
			if (debug) {
				Log.i(TAG, "gatt.getDevice():"+gatt.getDevice());
			}

			// Sets the bytes on the shared characteristic, then writes them using the no-response
			// write type set in discoverService.
			transmit.setValue(command);
			gatt.writeCharacteristic(transmit);
		}
	}

		/**
		 * 关闭蓝牙
		 * After using a given Bluetooth LE device, Please call this function to
		 * release resources immediately.
		 */
		public void close() {
			// Closes only the most recent connection; connections registered in the maps stay
			// there until closeAll or a disconnect removes them.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
		}

		/**
		 * Closes every registered connection and drops the map entries, so later sendData calls
		 * to those devices are ignored.
		 */
		public void closeAll(){
			// Closes each registered connection before both maps are emptied.
			for (Map.Entry<String, BluetoothGatt> bluetoothGatt : mapBleGatt.entrySet()) {
			               	bluetoothGatt.getValue().close();
			}
			mapBleGatt.clear();
			mapBleTrans.clear();
		}
		/**
		 * 字节数组转16进制字符串
		 * @param b 字节数组
		 * @return 16进制字符串
		 */
		private static String Bytes2HexString(byte[] b) {     
			// Builds two uppercase hex digits per byte; for example {0x0A, (byte) 0xFF} gives
			// "0AFF", and an empty array gives "".
			String ret = "";     
			for (int i = 0; i < b.length; i++) {     
				// Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
				// yields "ff" instead of a sign-extended value.
				String hex = Integer.toHexString(b[i] & 0xFF);     
				if (hex.length() == 1) {     
					// Pads one-digit values so every byte takes exactly two characters, as 0x0A
					// becomes "0a" before uppercasing.
					hex = '0' + hex;     
				}     
				ret += hex.toUpperCase();     
			}     
			return ret;     
		}     



}
