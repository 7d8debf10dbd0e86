package com.brivaza.lpcbt.callback;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * @description LPCBT回调统一接口，各实现监听类需要实现的抽象方法
 */
public interface LPCBTCallBack {

	/**
	 * 蓝牙连接状态改变回调函数 当远程蓝牙设备建立或失去连接时，onConnectionStateChange 返回
	 * BluetoothProfile.STATE_CONNECTED 或者 BluetoothProfile.STATE_DISCONNECTED
	 * 
	 * @param lpcbtdevice
	 *            连接的蓝牙设备
	 * @param status
	 *            {@code BluetoothGatt#GATT_SUCCESS} 表示成功 {@code BluetoothGatt#GATT_FAILURE}
	 *            表示连接或服务发现失败
	 * @param newState
	 *            新的状态 {@code BluetoothProfile#STATE_CONNECTED,
	 *         BluetoothProfile#STATE_DISCONNECTED}.
	 */
	public void onConnectionStateChange(BluetoothDevice lpcbtdevice, int status,
			int newState);

	/**
	 * 蓝牙服务发现回调函数。 当远程设备的服务发现结束后该回调函数将会被调用
	 * 
	 * @param lpcbtDevice
	 *            该操作的蓝牙设备
	 * @param status
	 *            1 表示发现服务成功， 0 表示失败
	 */
	public void onServicesDiscovered(BluetoothDevice lpcbtDevice, int status);

	/**
	 * 蓝牙设备扫描回调函数
	 * 
	 * @param device
	 *            搜索到的蓝牙对象
	 * @param rssi
	 *            强度
	 * @param scanRecord
	 *            该设备的广播内容
	 */
	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * 特征值改变回调函数
	 * 
	 * @param lpcbtDevice
	 *            蓝牙设备
	 * @param CharacteristicChanged
	 *            改变后的特征值
	 */
	public void onCharacteristicChanged(BluetoothDevice lpcbtDevice, byte[] CharacteristicChanged);

	/**
	 * 特征值读回调函数
	 * 
	 * @param value
	 *            读取特征值
	 * @param uuid
	 *            特征值的UUID
	 * @param status
	 *            读取状态
	 * @param result
	 *            读取是否成功
	 */
	public void onCharacteristicRead(byte[] value, UUID uuid, int status,boolean result);

	/**
	 * 描述符读取回调函数
	 * 
	 * @param value
	 *            读取的值
	 * @param uuid
	 *            读取描述符的UUID
	 * @param status
	 *            读取状态
	 */
	public void onDescriptorRead(byte[] value, UUID uuid, int status);

	/**
	 * 写描述符回调函数
	 * */
	public void onDescriptorWrite();	

}
