/*
 * Stand-in for a Bluetooth LE accessory, used by the example and the tests; it is not part of
 * LPCBT and does not rebuild a real device. It plays the accessory on Robolectric's Bluetooth
 * shadows: it advertises to the scan callbacks that the adapter holds, offers an identity (IDPS)
 * service and a communication service on the connection that LPCBT opened to its address, keeps
 * the bytes LPCBT writes and sends notifications.
 */
package com.brivaza.lpcbt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import com.brivaza.lpcbt.LPCBTDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StubAccessory {
	private final LPCBTDevice uuids;
	private final String[] identity;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic receive;

	/**
	 * @param uuids the UUIDs the accessory offers; the first entry of each communication array is used
	 * @param identity the protocol, name, firmware, hardware, manufacturer, model and serial values,
	 *            in the order of LPCBTDevice's getters
	 */
	public StubAccessory(LPCBTDevice uuids, String address, String name, String... identity) {
		this.uuids = uuids;
		this.identity = identity;
		adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Delivers one advertisement to every scan callback that the adapter holds. */
	public void advertise(int rssi, byte[] scanRecord) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, scanRecord);
		}
	}

	/** Offers the services on the connection LPCBT opened last to this address and reports it connected. */
	public void acceptConnection() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt shadow = shadowOf(gatt);

		BluetoothGattService idps = new BluetoothGattService(UUID.fromString(uuids.get_BLE_IDPS()),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		String[] idpsUuids = { uuids.get_PROTOCOL_STRING(), uuids.get_ACCESSORY_NAME(), uuids.get_FIRMWARE_VERSION(),
				uuids.get_HARDWARE_VERSION(), uuids.get_ACCESSORY_MANUFA(), uuids.get_ACCESSORY_MODEL(),
				uuids.get_ACCESSORY_SERIAL() };
		for (int i = 0; i < idpsUuids.length; i++) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(idpsUuids[i]),
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			characteristic.setValue(identity[i].getBytes(StandardCharsets.UTF_8));
			idps.addCharacteristic(characteristic);
		}

		BluetoothGattService comm = new BluetoothGattService(UUID.fromString(uuids.get_COMM_SERVICE()[0]),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		comm.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids.get_COMM_TRANSMIT()[0]),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		receive = new BluetoothGattCharacteristic(UUID.fromString(uuids.get_COMM_RECEIVE()[0]),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuids.get_CLIENT_CHARACTERISTIC_CONFIG()),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		comm.addCharacteristic(receive);

		shadow.addDiscoverableService(idps);
		shadow.addDiscoverableService(comm);
		shadow.allowCharacteristicNotification(receive);
		shadow.notifyConnection(device.getAddress());
	}

	/** The bytes LPCBT wrote last on this connection, to a characteristic or a descriptor. */
	public byte[] getLatestWrittenBytes() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Sends a notification with these bytes from the receive characteristic. */
	public void sendNotification(byte[] value) {
		receive.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receive, value);
	}
}
