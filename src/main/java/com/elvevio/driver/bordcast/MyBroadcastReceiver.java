/*
 * On each minute tick broadcast, runs checkServiceManual on a new BaseWebviewDelegate for the
 * receiving context; other actions are ignored.
 */
package com.elvevio.driver.bordcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvevio.driver.delegate.BaseWebviewDelegate;

/**
 * 每分钟检查定位服务，未运行则重新启动
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			new BaseWebviewDelegate(context).checkServiceManual();
		}
	}
}
