/*
 * Walks through an app's use of LPCBT in one Robolectric test that prints every callback instead
 * of asserting. ExampleDevice gives the UUIDs that both LPCBT and the StubAccessory use. run goes
 * scan, connect, discoverService, getIDPS, sendData, notification, disconnect and close. The order
 * matters: acceptConnection needs the gatt that connectDevice opened, and sendData writes nothing
 * until discoverService has set up the link.
 */
package com.brivaza.lpcbt.example;

import android.bluetooth.BluetoothDevice;

import com.brivaza.lpcbt.LPCBT;
import com.brivaza.lpcbt.LPCBTDevice;
import com.brivaza.lpcbt.callback.LPCBTCallBack;
import com.brivaza.lpcbt.stubs.StubAccessory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/**
 * An app's part, run under Robolectric by {@code mvn -q test -Dtest=LPCBTExample}: scan, connect,
 * set up the link, read the identity, send, receive and disconnect. The accessory is the stand-in
 * in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LPCBTExample {

	/** The accessory's UUIDs, as an app gives them to LPCBT. */
	public static class ExampleDevice implements LPCBTDevice {
		public String get_BLE_IDPS() { return "0000180a-0000-1000-8000-00805f9b34fb"; }
		/**
		 * Descriptor the accessory puts on the receive characteristic; discoverService writes the
		 * enable-notification value to it.
		 */
		public String get_CLIENT_CHARACTERISTIC_CONFIG() { return "00002902-0000-1000-8000-00805f9b34fb"; }
		public String get_PROTOCOL_STRING() { return "0000ff30-0000-1000-8000-00805f9b34fb"; }
		public String get_ACCESSORY_NAME() { return "0000ff31-0000-1000-8000-00805f9b34fb"; }
		public String get_FIRMWARE_VERSION() { return "00002a26-0000-1000-8000-00805f9b34fb"; }
		public String get_HARDWARE_VERSION() { return "00002a27-0000-1000-8000-00805f9b34fb"; }
		public String get_ACCESSORY_MANUFA() { return "00002a29-0000-1000-8000-00805f9b34fb"; }
		public String get_ACCESSORY_MODEL() { return "00002a24-0000-1000-8000-00805f9b34fb"; }
		public String get_ACCESSORY_SERIAL() { return "00002a25-0000-1000-8000-00805f9b34fb"; }
		/**
		 * Each call returns a new array; the accessory uses only each array's first entry.
		 */
		public String[] get_COMM_SERVICE() { return new String[] { "0000fff0-0000-1000-8000-00805f9b34fb" }; }
		public String[] get_COMM_RECEIVE() { return new String[] { "0000fff1-0000-1000-8000-00805f9b34fb" }; }
		public String[] get_COMM_TRANSMIT() { return new String[] { "0000fff2-0000-1000-8000-00805f9b34fb" }; }
	}

	/** Prints each callback. */
	static class PrintingCallBack implements LPCBTCallBack {
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
			System.out.println("scan result: " + device.getAddress() + " rssi " + rssi + " record " + Arrays.toString(scanRecord));
		}
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			System.out.println("connection: " + device.getAddress() + " status " + status + " state " + newState);
		}
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			System.out.println("services discovered: " + device.getAddress() + " " + status);
		}
		public void onDescriptorWrite() {
			System.out.println("descriptor written");
		}
		public void onCharacteristicRead(byte[] value, UUID uuid, int status, boolean result) {
			// Prints raw bytes, so identity text shows as byte values.
			System.out.println("read " + uuid + ": " + Arrays.toString(value) + " " + result);
		}
		public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
			System.out.println("notified by " + device.getAddress() + ": " + Arrays.toString(value));
		}
		public void onDescriptorRead(byte[] value, UUID uuid, int status) {
			System.out.println("descriptor read " + uuid + ": " + Arrays.toString(value));
		}
	}

	@Test
	public void run() {
		LPCBTDevice uuids = new ExampleDevice();
		// Identity values follow the getter order: protocol, name, firmware, hardware,
		// manufacturer, model, serial.
		StubAccessory accessory = new StubAccessory(uuids, "AA:BB:CC:DD:EE:FF", "Band",
				"proto-1", "Band", "1.0.2", "B3", "Brivaza", "BV-1", "SN42");

		LPCBT lpcbt = new LPCBT(RuntimeEnvironment.getApplication());
		lpcbt.setLpcbtdevice(uuids);
		lpcbt.lpcbtNotify.attach(lpcbt, new PrintingCallBack());

		lpcbt.startScanDevice();
		// Delivered while the scan callback is registered, so it is printed; stopScanDevice then
		// removes the callback.
		accessory.advertise(-58, new byte[] { 2, 1, 6 });
		lpcbt.stopScanDevice();

		// acceptConnection picks up the gatt this call opened and reports it connected.
		lpcbt.connectDevice("AA:BB:CC:DD:EE:FF");
		accessory.acceptConnection();
		// Enables notification on the receive characteristic, which sendData and the later
		// notification need.
		lpcbt.discoverService();

		// Reads the seven identity values; the getters then return them, the serial as hex of its
		// bytes.
		lpcbt.getIDPS();
		System.out.println("protocol: " + lpcbt.getProtocol());
		System.out.println("name: " + lpcbt.getAcceName());
		System.out.println("firmware: " + lpcbt.getAcceFirm());
		System.out.println("hardware: " + lpcbt.getAcceHard());
		System.out.println("manufacturer: " + lpcbt.getAcceManu());
		System.out.println("model: " + lpcbt.getAcceMode());
		System.out.println("serial: " + lpcbt.getAcceSeri());

		// Lands on the transmit characteristic; getLatestWrittenBytes shows what the accessory
		// got.
		lpcbt.sendData(accessory.getDevice(), new byte[] { 0x01, 0x02, 0x03 });
		System.out.println("accessory received: " + Arrays.toString(accessory.getLatestWrittenBytes()));
		accessory.sendNotification(new byte[] { 0x10, 0x20 });

		// Only the colonless form of the address disconnects.
		lpcbt.disconnect("AABBCCDDEEFF");
		lpcbt.close();
	}
}
