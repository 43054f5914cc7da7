/*
 * Pairs a found Bluetooth device with the name shown for it in the list. The device is fixed when
 * the bean is built, while setAlias can replace the name later.
 */
package cc.makeblock.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One found robot: its device and the name shown for it in the list.
 */
public class MbotBean {
	private BluetoothDevice bluetoothDevice;
	private String alias;

	public MbotBean(BluetoothDevice bluetoothDevice, String alias) {
		this.bluetoothDevice = bluetoothDevice;
		this.alias = alias;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
