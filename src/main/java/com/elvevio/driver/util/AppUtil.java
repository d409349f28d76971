/*
 * Hands log text to LocationUtil.initData and passes the device brand and model straight from
 * Build.
 */
package com.elvevio.driver.util;

import android.os.Build;

import com.elvevio.driver.amap.LocationUtil;

/**
 * 设备信息和日志
 */
public class AppUtil {

	/**
	 * 写入当天的日志文件，与定位日志同一文件
	 * @param txt
	 */
	public static void writeData(String txt) {
		LocationUtil.initData(txt);
	}

	/**
	 * 手机品牌
	 */
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * 手机型号
	 */
	public static String getSystemModel() {
		return Build.MODEL;
	}
}
