/*
 * On creation, keeps the application context and registers MyBroadcastReceiver for the system
 * time-tick broadcast. goService separately starts a Timer that checks the running services after
 * 10 s and then every 20 s, and starts LocationService when it is not among them.
 */
package com.elvevio.driver.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvevio.driver.bordcast.MyBroadcastReceiver;
import com.elvevio.driver.service.LocationService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用初始化
 *
 *
 */
public class MyApplication extends Application {

	/** 上下文 */
	public Context context;
	
	/**
	 * The goService timer thread writes this on each check: it clears it first, then sets it if
	 * LocationService appears in the running-service list.
	 */
	public boolean isServiceRunning = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		// ACTION_TIME_TICK reaches only receivers registered in code, so it cannot be declared in
		// the manifest instead.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
		this.registerReceiver(myBroadcastReceiver, filter);
		
	}
	
	

	/**
	 * Each call creates its own Timer, so calling this twice runs two independent check loops.
	 */
	public void goService(){
		/**定时检查定位服务，未运行则重新启动**/
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isServiceRunning = false;

                // 在这里，我们得到一个系统运行的服务列表
                List<ActivityManager.RunningServiceInfo> mServiceList = ( (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE) ).getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo runningServiceInfo : mServiceList) {
                    String className = runningServiceInfo.service.getClassName();

                    // The match is on the fully qualified class name, so moving or renaming
                    // LocationService without changing this string makes every check miss it and
                    // call startService.
                    if ("com.elvevio.driver.service.LocationService".equals(className)) {
                        isServiceRunning = true;
                    }
                }

                if (!isServiceRunning) {
                    Intent mIntent = new Intent(context, LocationService.class);
                    context.startService(mIntent);
                }
            }
        }, 10000, 20000);
	}
}
