/*
 * Starts LocationUtil tracking only when the service instance is created, not on each start;
 * START_STICKY asks the system to recreate it after a kill, and binding returns null.
 */
package com.elvevio.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvevio.driver.amap.LocationUtil;

/**
 * 定位服务：创建时开始定位上传，被系统结束后重新启动
 */
public class LocationService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		LocationUtil.location(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
