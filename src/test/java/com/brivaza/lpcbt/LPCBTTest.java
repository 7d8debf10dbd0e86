/*
 * Drives LPCBT against a StubAccessory on Robolectric's Bluetooth shadows and checks two things:
 * the event lines an attached Recorder collects, and the bytes the accessory receives. setUp gives
 * each test a fresh LPCBT, Uuids set and Recorder. The helpers build an accessory, connect to it
 * and, when needed, run discoverService so notification and the transmit path are set up. Tests
 * act either through LPCBT or by calling the shadow gatt's callback directly, which is how
 * failures and drops are produced.
 */
package com.brivaza.lpcbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.brivaza.lpcbt.callback.LPCBTCallBack;
import com.brivaza.lpcbt.example.LPCBTExample;
import com.brivaza.lpcbt.stubs.StubAccessory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LPCBTTest {
	/**
	 * Address of the accessory in most tests; disconnect only acts when given it without colons,
	 * as "AABBCCDDEEFF".
	 */
	static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	/**
	 * Second address, used for a connect that no accessory answers and for a second accessory.
	 */
	static final String OTHER = "11:22:33:44:55:66";
	/**
	 * Placed as the second COMM_SERVICE entry in the activity-device test, where the accessory
	 * offers only the second entries.
	 */
	static final String QUALCOMM_SERVICE = "636f6d2e-6a69-7561-6e2e-414d56313000";

	/** The example app's UUIDs; the IDPS service and the communication arrays can be changed per test. */
	static class Uuids extends LPCBTExample.ExampleDevice {
		/**
		 * Copied from the inherited getters when a Uuids is built, so a test can overwrite them
		 * afterwards. The overriding getters below then return the changed values. The inherited
		 * array getters build a new array on each call, so each Uuids owns its arrays.
		 */
		String idps = super.get_BLE_IDPS();
		String[] service = super.get_COMM_SERVICE();
		String[] receive = super.get_COMM_RECEIVE();
		String[] transmit = super.get_COMM_TRANSMIT();
		public String get_BLE_IDPS() { return idps; }
		public String[] get_COMM_SERVICE() { return service; }
		public String[] get_COMM_RECEIVE() { return receive; }
		public String[] get_COMM_TRANSMIT() { return transmit; }
	}

	/** Records each callback as one line. */
	static class Recorder implements LPCBTCallBack {
		/**
		 * Kept in callback order; tests clear it after connecting so only later events are
		 * compared.
		 */
		final List<String> events = new ArrayList<>();
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			events.add("connection " + device.getAddress() + " " + status + " " + newState);
		}
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			events.add("discovered " + device.getAddress() + " " + status);
		}
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
			events.add("scan " + device.getAddress() + " " + rssi + " " + Arrays.toString(scanRecord));
		}
		public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
			events.add("changed " + device.getAddress() + " " + Arrays.toString(value));
		}
		public void onCharacteristicRead(byte[] value, UUID uuid, int status, boolean result) {
			// Decodes the value as UTF-8 so reads compare as text, e.g. "read <uuid> rx true"; a
			// null value prints as "null", and status is not recorded.
			events.add("read " + uuid + " " + (value == null ? null : new String(value, StandardCharsets.UTF_8)) + " " + result);
		}
		public void onDescriptorRead(byte[] value, UUID uuid, int status) {
			events.add("descriptor read");
		}
		public void onDescriptorWrite() {
			events.add("descriptor write");
		}
	}

	Uuids uuids;
	LPCBT lpcbt;
	Recorder listener;

	/**
	 * attach takes the LPCBT itself as first argument, as the example app does.
	 */
	@Before
	public void setUp() {
		uuids = new Uuids();
		lpcbt = new LPCBT(RuntimeEnvironment.getApplication());
		lpcbt.setLpcbtdevice(uuids);
		listener = new Recorder();
		lpcbt.lpcbtNotify.attach(lpcbt, listener);
	}

	StubAccessory accessory(LPCBTDevice offered, String name) {
		return accessory(offered, ADDRESS, name);
	}

	StubAccessory accessory(LPCBTDevice offered, String address, String name) {
		return new StubAccessory(offered, address, name, "proto-1", "Band", "1.0.2", "B3", "Brivaza", "rx", "SN42");
	}

	/**
	 * connectDevice must come first: acceptConnection takes the last gatt opened on the device,
	 * offers the services there and reports the connection.
	 */
	StubAccessory connected(LPCBTDevice offered, String name) {
		StubAccessory accessory = accessory(offered, name);
		lpcbt.connectDevice(ADDRESS);
		accessory.acceptConnection();
		return accessory;
	}

	/** Connects to the accessory and sets up the link, as an app does. */
	StubAccessory connectedAndSetUp() {
		StubAccessory accessory = connected(uuids, "Band");
		lpcbt.discoverService();
		return accessory;
	}

	/**
	 * Index is the order in which connections to the device were opened; connectDeviceEx adds
	 * index 1 after the first connect's index 0.
	 */
	BluetoothGatt gatt(StubAccessory accessory, int index) {
		return shadowOf(accessory.getDevice()).getBluetoothGatts().get(index);
	}

	/**
	 * Only works after acceptConnection, which adds the discoverable services to gatt 0.
	 */
	BluetoothGattCharacteristic characteristic(StubAccessory accessory, String service, String uuid) {
		return gatt(accessory, 0).getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(uuid));
	}

	/**
	 * True while the adapter's shadow still holds any LE scan callback.
	 */
	boolean scanning() {
		return !shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
				.getLeScanCallbacks().isEmpty();
	}

	@Test
	public void scanResultReachesListenersWithItsRecordUntilStopped() {
		StubAccessory accessory = accessory(uuids, "Band");
		lpcbt.startScanDevice();
		// Expected line joins address, rssi -61 and the record printed as [2, 1, 6].
		accessory.advertise(-61, new byte[] { 2, 1, 6 });
		assertEquals(Arrays.asList("scan " + ADDRESS + " -61 [2, 1, 6]"), listener.events);
		lpcbt.stopScanDevice();
		assertFalse(scanning());
	}

	@Test
	public void destroyStopsTheScanAtTheNextResultInsteadOfTellingListeners() {
		StubAccessory accessory = accessory(uuids, "Band");
		// destroy is static, so it is reset in finally; otherwise a failing test would leave later
		// tests' scans stopping.
		LPCBT.destroy = true;
		try {
			lpcbt.startScanDevice();
			accessory.advertise(-61, new byte[] { 2, 1, 6 });
		} finally {
			LPCBT.destroy = false;
		}
		// The result is not passed on, and the scan callback has been removed.
		assertTrue(listener.events.isEmpty());
		assertFalse(scanning());
	}

	@Test
	public void connectReportsTheConnectionAndTheDiscoveredServices() {
		StubAccessory accessory = accessory(uuids, "Band");
		assertTrue(lpcbt.connectDevice(ADDRESS));
		accessory.acceptConnection();
		// Status 0 with state 2 is GATT_SUCCESS and STATE_CONNECTED. Services are discovered on
		// their own after connecting, with listener status 1.
		assertTrue(listener.events.contains("connection " + ADDRESS + " 0 2"));
		assertTrue(listener.events.contains("discovered " + ADDRESS + " 1"));
		listener.events.clear();
		// A direct GATT_FAILURE callback gives listener status 0, so listeners get a success flag,
		// not the raw GATT status.
		shadowOf(gatt(accessory, 0)).getGattCallback().onServicesDiscovered(gatt(accessory, 0), BluetoothGatt.GATT_FAILURE);
		assertEquals(Arrays.asList("discovered " + ADDRESS + " 0"), listener.events);
	}

	@Test
	public void namelessDeviceThatConnectsAfterALaterConnectCallGetsItsOwnServicesDiscovered() {
		// Accessory without a name; a connect to OTHER happens before it accepts. Its own gatt
		// must still get its two services (IDPS and communication) and a discovery event.
		StubAccessory first = accessory(uuids, null);
		lpcbt.connectDevice(ADDRESS);
		lpcbt.connectDevice(OTHER);
		first.acceptConnection();
		assertTrue(listener.events.contains("discovered " + ADDRESS + " 1"));
		assertEquals(2, gatt(first, 0).getServices().size());
	}

	@Test
	public void connectionThatDropsBeforeSetUpIsClosed() {
		StubAccessory accessory = connected(uuids, "Band");
		// Drop with status 133 before discoverService; the test expects the gatt closed.
		shadowOf(gatt(accessory, 0)).getGattCallback().onConnectionStateChange(gatt(accessory, 0), 133,
				BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(gatt(accessory, 0)).isClosed());
	}

	@Test
	public void connectRejectsNullReusesTheOpenConnectionAndConnectDeviceExOpensANewOne() {
		// A null address is refused with false.
		assertFalse(lpcbt.connectDevice(null));
		StubAccessory accessory = connected(uuids, "Band");
		listener.events.clear();
		// A second connect to the same address opens no new gatt but still reports connected
		// again.
		assertTrue(lpcbt.connectDevice(ADDRESS));
		assertEquals(1, shadowOf(accessory.getDevice()).getBluetoothGatts().size());
		assertTrue(listener.events.contains("connection " + ADDRESS + " 0 2"));
		assertTrue(lpcbt.connectDeviceEx(ADDRESS));
		assertEquals(2, shadowOf(accessory.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void discoverServiceEnablesNotificationOnTheReceiveCharacteristic() {
		StubAccessory accessory = connected(uuids, "Band");
		listener.events.clear();
		lpcbt.discoverService();
		// Enabling notification writes the enable value to the receive characteristic's config
		// descriptor, and the listener hears exactly one "descriptor write".
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, accessory.getLatestWrittenBytes());
		assertEquals(Arrays.asList("descriptor write"), listener.events);
	}

	@Test
	public void enableNotificationFalseWritesTheDisableValue() {
		StubAccessory accessory = connectedAndSetUp();
		assertTrue(lpcbt.enableNotification(false, characteristic(accessory, uuids.service[0], uuids.receive[0])));
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, accessory.getLatestWrittenBytes());
	}

	@Test
	public void accessoryWithoutIdpsServiceIsReportedAndNotRegistered() {
		Uuids offered = new Uuids();
		// The offered IDPS UUID differs from the one LPCBT looks for. Discovery reports 0, and no
		// write ever happens, not even the descriptor write, so latest bytes stay null.
		offered.idps = "0000aaaa-0000-1000-8000-00805f9b34fb";
		StubAccessory accessory = connected(offered, "Band");
		lpcbt.discoverService();
		assertTrue(listener.events.contains("discovered " + ADDRESS + " 0"));
		lpcbt.sendData(accessory.getDevice(), new byte[] { 1 });
		assertNull(accessory.getLatestWrittenBytes());
	}

	@Test
	public void activityDeviceWithTheQualcommServiceIsSetUpOnTheSecondEntries() {
		// LPCBT gets two entries per array; the accessory, named "Activity Tracker", offers only
		// the second ones. Notification must be enabled and data must land on transmit[1] under
		// QUALCOMM_SERVICE.
		uuids.service = new String[] { "0000fff0-0000-1000-8000-00805f9b34fb", QUALCOMM_SERVICE };
		uuids.receive = new String[] { "0000fff1-0000-1000-8000-00805f9b34fb", "0000eee1-0000-1000-8000-00805f9b34fb" };
		uuids.transmit = new String[] { "0000fff2-0000-1000-8000-00805f9b34fb", "0000eee2-0000-1000-8000-00805f9b34fb" };
		Uuids offered = new Uuids();
		offered.service = new String[] { uuids.service[1] };
		offered.receive = new String[] { uuids.receive[1] };
		offered.transmit = new String[] { uuids.transmit[1] };
		StubAccessory accessory = connected(offered, "Activity Tracker");
		lpcbt.discoverService();
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, accessory.getLatestWrittenBytes());
		lpcbt.sendData(accessory.getDevice(), new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, characteristic(accessory, QUALCOMM_SERVICE, uuids.transmit[1]).getValue());

		// A plain "Band" accessory offering the first entries must still be set up on those.
		StubAccessory ordinary = accessory(uuids, OTHER, "Band");
		lpcbt.connectDevice(OTHER);
		ordinary.acceptConnection();
		lpcbt.discoverService();
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ordinary.getLatestWrittenBytes());
	}

	@Test
	public void readCharacteristicHandsTheValueAndUuidToListeners() {
		StubAccessory accessory = connected(uuids, "Band");
		listener.events.clear();
		// No discoverService is needed for a read; the model value "rx" comes back with result
		// true.
		lpcbt.readCharacteristic(characteristic(accessory, uuids.idps, uuids.get_ACCESSORY_MODEL()));
		assertEquals(Arrays.asList("read " + uuids.get_ACCESSORY_MODEL() + " rx true"), listener.events);
	}

	@Test
	public void readWithoutLpcbtDeviceTellsListenersFalse() {
		// Clearing the device after setUp still passes value and UUID on, but with result false.
		lpcbt.setLpcbtdevice(null);
		StubAccessory accessory = connected(uuids, "Band");
		listener.events.clear();
		lpcbt.readCharacteristic(characteristic(accessory, uuids.idps, uuids.get_ACCESSORY_MODEL()));
		String read = "read " + uuids.get_ACCESSORY_MODEL() + " rx ";
		assertEquals(Arrays.asList(read + "false"), listener.events);
	}

	@Test
	public void getIdpsReadsTheSevenIdentityValuesEachToItsListenerCall() {
		connectedAndSetUp();
		listener.events.clear();
		lpcbt.getIDPS();
		assertEquals("proto-1", lpcbt.getProtocol());
		assertEquals("Band", lpcbt.getAcceName());
		assertEquals("1.0.2", lpcbt.getAcceFirm());
		assertEquals("B3", lpcbt.getAcceHard());
		assertEquals("Brivaza", lpcbt.getAcceManu());
		assertEquals("rx", lpcbt.getAcceMode());
		// The serial "SN42" is returned as the uppercase hex of its UTF-8 bytes, 53 4E 34 32,
		// while the listener's read line below shows it as text.
		assertEquals("534E3432", lpcbt.getAcceSeri());
		assertEquals(7, listener.events.size());
		assertTrue(listener.events.contains("read " + uuids.get_PROTOCOL_STRING() + " proto-1 true"));
		assertTrue(listener.events.contains("read " + uuids.get_ACCESSORY_SERIAL() + " SN42 true"));
	}

	@Test
	public void sendDataPutsTheBytesOnTheTransmitCharacteristic() {
		StubAccessory accessory = connectedAndSetUp();
		lpcbt.sendData(accessory.getDevice(), new byte[] { 1, 2, 3 });
		// The same bytes must be both the last write and the transmit characteristic's value.
		assertArrayEquals(new byte[] { 1, 2, 3 }, accessory.getLatestWrittenBytes());
		assertArrayEquals(new byte[] { 1, 2, 3 }, characteristic(accessory, uuids.service[0], uuids.transmit[0]).getValue());
	}

	@Test
	public void notificationReachesListenersWithItsDeviceAndBytes() {
		StubAccessory accessory = connectedAndSetUp();
		listener.events.clear();
		accessory.sendNotification(new byte[] { 16, 32 });
		assertEquals(Arrays.asList("changed " + ADDRESS + " [16, 32]"), listener.events);
	}

	@Test
	public void disconnectTakesTheAddressWithoutColonsAndClosesTheConnection() {
		StubAccessory accessory = connectedAndSetUp();
		listener.events.clear();
		// The colon form is ignored with no event. The colonless form reports state 0,
		// STATE_DISCONNECTED, and closes the gatt.
		lpcbt.disconnect(ADDRESS);
		assertTrue(listener.events.isEmpty());
		lpcbt.disconnect("AABBCCDDEEFF");
		assertEquals(Arrays.asList("connection " + ADDRESS + " 0 0"), listener.events);
		assertTrue(shadowOf(gatt(accessory, 0)).isClosed());
	}

	@Test
	public void sendDataWritesNothingToADeviceNotSetUpOrDisconnected() {
		StubAccessory accessory = connected(uuids, "Band");
		// Before discoverService nothing is written. After disconnect the last write is still the
		// enable value from discoverService, so sendData wrote nothing.
		lpcbt.sendData(accessory.getDevice(), new byte[] { 1 });
		assertNull(accessory.getLatestWrittenBytes());
		lpcbt.discoverService();
		lpcbt.disconnect("AABBCCDDEEFF");
		lpcbt.sendData(accessory.getDevice(), new byte[] { 1 });
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, accessory.getLatestWrittenBytes());
	}

	@Test
	public void closeClosesTheCurrentConnectionAndCloseAllTheRegisteredOnes() {
		StubAccessory accessory = connectedAndSetUp();
		// Opens gatt 1; close closes only that one, while closeAll also closes gatt 0.
		lpcbt.connectDeviceEx(ADDRESS);
		lpcbt.close();
		assertTrue(shadowOf(gatt(accessory, 1)).isClosed());
		assertFalse(shadowOf(gatt(accessory, 0)).isClosed());
		lpcbt.closeAll();
		assertTrue(shadowOf(gatt(accessory, 0)).isClosed());
	}

	@Test
	public void detachedListenerHearsNothingMoreWhileOthersStillDo() {
		StubAccessory accessory = connectedAndSetUp();
		Recorder other = new Recorder();
		// Attaches a second Recorder, then detaches the first, so only the second hears the
		// notification.
		lpcbt.lpcbtNotify.attach(lpcbt, other);
		lpcbt.lpcbtNotify.detach(listener);
		listener.events.clear();
		accessory.sendNotification(new byte[] { 5 });
		assertTrue(listener.events.isEmpty());
		assertEquals(Arrays.asList("changed " + ADDRESS + " [5]"), other.events);
	}
}
