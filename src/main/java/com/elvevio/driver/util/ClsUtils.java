/*
 * Calls setPin(byte[]) and createBond() by reflection on the class passed in and unboxes their
 * Boolean results; lookup or invocation errors propagate to the caller.
 */
package com.elvevio.driver.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用蓝牙配对方法，失败时异常交给调用方
 */
public class ClsUtils {

	/**
	 * 设置配对密码
	 */
	public static boolean setPin(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// getBytes uses the platform default charset.
		return (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
	}

	/**
	 * 发起配对
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}
}
