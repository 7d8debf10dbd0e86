/*
 * Defines how a callback is registered against an LPCBT source. It also defines the notify methods
 * that hand each Bluetooth event (connection, discovery, scan, characteristic and descriptor) to
 * the registered callbacks.
 */
package com.brivaza.lpcbt.callback;

import android.bluetooth.BluetoothDevice;

import com.brivaza.lpcbt.LPCBT;

/**
 * @description 通知管理接口
 *
 */

public interface LPCBTNotify {
	/**
	 * 将"监听者"添加到"被监听者"中
	 * 
	 * @param lpcbt
	 *            被监听者
	 * @param lpcbtcallback
	 *            监听者
	 */
	public void attach(LPCBT lpcbt, LPCBTCallBack lpcbtcallback);

	/**
	 * 将"监听者"从"被监听者"列表 删除
	 * 
	 * @param lpcbtcallback
	 *            监听者
	 */
	public void detach(LPCBTCallBack lpcbtcallback);

	public void onConnectionStateChangeNotifyObserver();

	/**
	 * The flag reports whether service discovery succeeded; implementations turn it into the int
	 * status the callback receives.
	 */
	public void onServicesDiscoveredNotifyObserver(boolean servicesIsfind);

	public void onScanResultNotifyObserver();
	
	public void onCharacteristicChangedNotifyObserver(BluetoothDevice device);
	
	public void onCharacteristicReadNotifyObserver(boolean result);

	public void onDescriptorReadNotifyObserver();

	/**
	 * Unlike the other notify methods, this one shares its name with the callback method it
	 * triggers.
	 */
	public void onDescriptorWrite();
}
