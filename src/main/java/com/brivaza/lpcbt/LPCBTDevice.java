/*
 * Declares string getters that describe an accessory, plus three array getters that group service,
 * receive and transmit entries. Implementations supply every value.
 */
package com.brivaza.lpcbt;

/**
 * LPCBT 设备读取，配置，然后就可以连接使用  
 */

public interface LPCBTDevice {

	String get_BLE_IDPS();
	
	String get_CLIENT_CHARACTERISTIC_CONFIG();
	
	String get_PROTOCOL_STRING();
	
	String get_ACCESSORY_NAME();
	
	String get_FIRMWARE_VERSION();
	
	String get_HARDWARE_VERSION();
	
	String get_ACCESSORY_MANUFA();
	
	String get_ACCESSORY_MODEL(); 
	
	String get_ACCESSORY_SERIAL();

	String[] get_COMM_SERVICE();  
	
	String[] get_COMM_RECEIVE();
	
	String[] get_COMM_TRANSMIT();
	
	
}
