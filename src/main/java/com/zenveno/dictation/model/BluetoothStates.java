/*
 * Two-valued connection state of a Bluetooth link.
 */
package com.zenveno.dictation.model;

public enum BluetoothStates {
	CONNECTED, 
	DISCONNECTED
}
