/*
 * Fans Bluetooth events out to registered callbacks. attach stores a callback and remembers the
 * LPCBT source. Each notify method reads the event's details from that source's getters, then
 * passes them to every callback in a snapshot of the list. Any notify method that reads the source
 * needs attach to have run first, and the latest attach decides where values come from.
 */
package com.brivaza.lpcbt.callback;

import android.bluetooth.BluetoothDevice;

import com.brivaza.lpcbt.LPCBT;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/**
 * @description 通知结果时，在此向所有监听者分发结果
 */
public class LPCBTNotifyImpl implements LPCBTNotify {

	//统一管理蓝牙的回调处理信息通知
	private LPCBT lpcbt;
	/**
	 * Vector synchronizes add and remove. Duplicates are kept, so a callback attached twice is
	 * called twice per event, and remove drops only its first copy.
	 */
	private Vector<LPCBTCallBack> vector = new Vector<LPCBTCallBack>();

	/**
	 * The enumeration walks a copy of the vector, so attaching or detaching during a dispatch
	 * does not change what this loop sees.
	 */
	@SuppressWarnings("unchecked")
	public Enumeration<LPCBTCallBack> observers() {
		// The clone is shallow: only the list is new, and the callback objects themselves are
		// shared.
		Vector<LPCBTCallBack> copy = (Vector<LPCBTCallBack>) vector.clone();
		Enumeration<LPCBTCallBack> enu = copy.elements();
		return enu;
	}

	/**
	 * 将"监听者"添加到"被监听者"中(追加)
	 * 
	 * @param lpcbtcallback 监听者
	 */
	@Override
	public void attach(LPCBT lpcbt, LPCBTCallBack lpcbtcallback) {
		vector.add(lpcbtcallback);
		// Each attach overwrites the source, so with several sources the one attached last feeds
		// every notify method.
		this.lpcbt = lpcbt;
	}

	/**
	 * 将"监听者"从"被监听者"列表中删除
	 */
	@Override
	public void detach(LPCBTCallBack lpcbtcallback) {
		vector.remove(lpcbtcallback);
	}

	@Override
	public void onConnectionStateChangeNotifyObserver() {
		// Values are read once before the loop, so every callback in this dispatch gets the same
		// device, status and state.
		BluetoothDevice device = lpcbt.getLpcbtDevice();
		int status = lpcbt.getStatus();
		int newState = lpcbt.getNewState();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onConnectionStateChange(device, status, newState);
		}
	}

	@Override
	public void onServicesDiscoveredNotifyObserver(boolean result) {
		BluetoothDevice device = lpcbt.getLpcbtDevice();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			// Maps the boolean to the int status callbacks expect: true gives 1, false gives 0.
			if (result) {
				lpcbtcallback.onServicesDiscovered(device, 1);
			} else {
				lpcbtcallback.onServicesDiscovered(device, 0);
			}
		}
	}

	@Override
	public void onScanResultNotifyObserver() {
		BluetoothDevice scandevice = lpcbt.getLpcbtDevice();
		int rssi = lpcbt.getRssi();
		// The same array reference goes to every callback, so a callback that modifies it changes
		// what later callbacks receive.
		byte[] records = lpcbt.getScanRecord();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onScanResult(scandevice, rssi, records);
		}
	}

	@Override
	public void onCharacteristicChangedNotifyObserver(BluetoothDevice device) {
		// Here the device comes from the caller rather than from the source, unlike the connection
		// and scan notifications.
		byte[] CharacteristicChanged = lpcbt.getCharacteristicChangedValue();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onCharacteristicChanged(device, CharacteristicChanged);
		}
	}

	@Override
	public void onCharacteristicReadNotifyObserver(boolean result) {
		byte[] value = lpcbt.getCharacteristicReadValue();
		// Pairs the source's stored UUID and status with the result flag passed in by the caller.
		UUID uuid = lpcbt.getCharUuid();
		int status = lpcbt.getStatus();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onCharacteristicRead(value, uuid, status, result);
		}
	}

	@Override
	public void onDescriptorReadNotifyObserver() {
		byte[] value = lpcbt.getDescriptorReadValue();
		// Descriptor reads take their UUID from the same getCharUuid getter used for
		// characteristic reads.
		UUID uuid = lpcbt.getCharUuid();
		int status = lpcbt.getStatus();
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onDescriptorRead(value, uuid, status);
		}
	}

	@Override
	public void onDescriptorWrite() {
		// Carries no data, so it is the one dispatch that works before any source has been
		// attached.
		Enumeration<LPCBTCallBack> enu = observers();
		while (enu.hasMoreElements()) {
			LPCBTCallBack lpcbtcallback = enu.nextElement();
			lpcbtcallback.onDescriptorWrite();
		}
	}
}
