/*
 * Exposes native phone features to JavaScript in a WebView: each @JavascriptInterface method can
 * be called from the page, and values come back as strings. The methods store and read key–value
 * pairs in the "cookie" SharedPreferences file, read the location and compute distances through
 * LocationUtil, and play bundled sounds. They also print a trip summary over Bluetooth, ask the
 * backend for a newer app version and post device details. Context, WebView and Handler are set by
 * whichever constructor a subclass calls, and a method that uses one of these fields relies on
 * that constructor having set it. Static helpers append diagnostic lines to a dated text file on
 * external storage.
 */
package com.elvevio.driver.delegate;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.elvevio.driver.R;
import com.elvevio.driver.activity.DetailActivity;
import com.elvevio.driver.activity.MainActivity;
import com.elvevio.driver.activity.PrintActivity;
import com.elvevio.driver.amap.LocationUtil;
import com.elvevio.driver.base.BluetoothPrint;
import com.elvevio.driver.jg.JGUtil;
import com.elvevio.driver.service.LocationService;
import com.elvevio.driver.service.VersionUpdateService;
import com.elvevio.driver.util.AntUtils;
import com.elvevio.driver.util.AppUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * WebView和Activity交互的类(权限抽离),提取被web页面调用的Native方法或者供Native调用web页面的js方法
 */

public class BaseWebviewDelegate {

	/**
	 * 上下文对象
	 */
    protected Context mContext;
    
    /**
     * WebView
     */
    protected WebView mWebView;
    /**
     * WebView和Activity交互的意图
     */
    protected Intent mIntent;
    /**
     * WebView和Activity交互的线程Handler
     */
    protected Handler mHandler;
    /**
     * 日志标志
     */
    private static final String TAG = "LocationUtil";

    
    /**
     * 含上下文参数的构造方法
     * @param context
     */
    public BaseWebviewDelegate(Context context) {
        // Sets only the context; mWebView and mHandler stay null.
        this.mContext = context;
    }

    public BaseWebviewDelegate(Context context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    /**
     * The only constructor that sets mHandler, which startPrint passes on to BluetoothPrint.
     */
    public BaseWebviewDelegate(Context context, Handler handler, WebView webView) {
        this.mContext = context;
        this.mHandler = handler;
        this.mWebView = webView;
    }
    
    /**
     * 不带参数的构造方法
     */
    public BaseWebviewDelegate() {
	}

  

	/**
	 * 用户登录之后，页面调用该方法设置Cookie
	 * @param key
	 * @param value
	 */
    @JavascriptInterface
    public void setCookie(String key, String value) {
        // Records the key and value through AppUtil.writeData before any branch runs.
        AppUtil.writeData("set cookie key="+key +" value="+value);
        // billidcookie goes to the "cookie" file opened with MODE_MULTI_PROCESS, so another
        // process reloads it from disk instead of using a cached copy; every other key goes to the
        // same file name with MODE_PRIVATE.
        if ("billidcookie".equals(key)) {
        	//billidcookie单独以MODE_MULTI_PROCESS模式保存
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("cookie", mContext.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                // At commit an editor applies its removals before its puts, so this remove never
                // cancels the putString below, and the stored value ends up as value.
                editor.remove(key);
            } catch (Exception ex) {
                AppUtil.writeData("set cookie ex="+ex.getMessage());
            }
            AppUtil.writeData("set cookie again key="+key +" value="+value);
            editor.putString(key, value);
            // commit writes synchronously and returns after the file is updated, so a getCookie
            // right after this call sees the new value.
            editor.commit();
        } else {
        	//其它cookie保存在MODE_PRIVATE位置
            SharedPreferences sp = mContext.getSharedPreferences("cookie", mContext.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }
        // driverUuid is written twice: the else branch above stores it with MODE_PRIVATE, and this
        // block stores it again with MODE_MULTI_PROCESS, the mode updatePhoneInfo reads it with.
        if ("driverUuid".equals(key)) {
            SharedPreferences sp = mContext.getSharedPreferences("cookie", mContext.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            try {
                editor.remove(key);
            } catch (Exception ex) {
                AppUtil.writeData("set cookie ex="+ex.getMessage());
            }
            editor.putString(key, value);
            editor.commit();
        }
        // Only the phoneNumber key also triggers JGUtil.setAlias with the context.
        if(TextUtils.equals(key, "phoneNumber")){
        	JGUtil.setAlias(mContext);
        }
    }

    /**
     * 删除cookie
     * @param key
     */
    @JavascriptInterface
    public void removeCookie(String key) {
        AppUtil.writeData("remove cookie key="+key);
        // Only billidcookie is actually removed; any other key is logged above and left in place.
        if ("billidcookie".equals(key)) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("cookie", mContext.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                editor.remove(key);
            } catch (Exception ex) {
                AppUtil.writeData("remove cookie ex="+ex.getMessage());
            }
            AppUtil.writeData("remove cookie again key="+key);
            editor.commit();
        }
    }
    
    /**
     * 前往打印
     * @param billId
     * @param totalFee
     * @param placeDate
     * @param unloadDate
     * @param distance
     * @param startFee
     * @param waitingTime
     * @param vehicleNum
     * @param specialFee
     * @param hignRoadFee
     * @param driverNumber
     * @return
     */
    @JavascriptInterface
    public String startPrint(String billId, String totalFee, String placeDate, String unloadDate, String distance, String startFee, String waitingTime, String vehicleNum, String specialFee, String hignRoadFee, String driverNumber ){
        // info stays empty if any step below throws, so the page gets "" on a parse or print
        // failure and the fixed message only when no printer address is saved.
        String info = "";
        try {
            // An empty or missing value under the key "connect bluetooth address" means no printer
            // has been chosen.
            String blueToothAddr = LocationUtil.getStringAttr(mContext, "connect bluetooth address");
            if (TextUtils.isEmpty(blueToothAddr)) {
                info = "没有设置打印机,请到工具-打印机设置中去设置打印机!";
            } else {
                BluetoothPrint bluetoothPrint = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                try {
                    // BluetoothPrint is first built with the context cast to DetailActivity and,
                    // if that throws, rebuilt as MainActivity; if both fail, bluetoothPrint stays
                    // null, connectedSend throws, and the outer catch returns "".
                    bluetoothPrint = new BluetoothPrint((DetailActivity)mContext, mHandler, blueToothAddr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bluetoothPrint == null) {
                    try {
                        bluetoothPrint = new BluetoothPrint((MainActivity)mContext, mHandler, blueToothAddr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // One field per line in this order: vehicle number, driver number, place date,
                // place time, unload time, start fee in yuan, distance in km, waiting time, total
                // fee, then the special and highway fees together on one line.
                StringBuffer tvResult = new StringBuffer();
                tvResult.append(vehicleNum+"\n");
                tvResult.append(driverNumber+"\n");
                // placeDate and unloadDate must match yyyy-MM-dd HH:mm:ss; placeDate yields a
                // yyyy-MM-dd line and an HH:mm line, and any other format makes parse throw, so
                // the method returns "".
                tvResult.append(sdf1.format(sdf.parse(placeDate))+"\n");
                tvResult.append(sdf2.format(sdf.parse(placeDate))+"\n");
                tvResult.append(sdf2.format(sdf.parse(unloadDate))+"\n");
                tvResult.append(startFee+"元\n");
                tvResult.append(distance+"km\n");
                // waitingTime must parse as an int before it goes to AntUtils.secToTime; a
                // non-numeric value stops printing and returns "".
                tvResult.append(AntUtils.secToTime(Integer.parseInt(waitingTime))+"\n");
                tvResult.append(totalFee+"元\n");
                tvResult.append(specialFee+"元      "+hignRoadFee+"元\n");
                bluetoothPrint.connectedSend(tvResult.toString());
                info = "开始打印!";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * 初始化首次登陆
     * @param driverUuid
     */
    @JavascriptInterface
    public void initFirtLoad(String driverUuid) {
        // Deletes the per-driver key built as "firstLoad_" plus the uuid (uuid abc gives
        // firstLoad_abc) in the "driver" file; removing an absent key changes nothing.
        SharedPreferences sharedPreferencesFirst = mContext.getSharedPreferences("driver", mContext.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editorFirst = sharedPreferencesFirst.edit();
        editorFirst.remove("firstLoad_"+driverUuid);
        editorFirst.commit();
    }
    
    /**
     * 获取cookie值
     * @param key
     * @return
     */
    @JavascriptInterface
    public String getCookie(String key) {
        // Reads the same "cookie" file that setCookie writes and returns "" for an unknown key, so
        // a missing key and an empty value look the same to the page.
        SharedPreferences sp = mContext.getSharedPreferences("cookie", mContext.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    /**
     * 前往打印页面
     */
    @JavascriptInterface
    public void gotoPrint() {
        Intent intent = new Intent(mContext, PrintActivity.class);
        mContext.startActivity(intent);
    }
    
    /**
     * 检查service是否保持运转，如果没有运转，就再次启动
     */
    @JavascriptInterface
    public void checkServiceManual() {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list; LocationService is matched by its full
        // class name, so moving or renaming that class would make this check never find it.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.elvevio.driver.service.LocationService".equals(service.service.getClassName())) {
                isServiceRunning = true;
                Log.e("mayi", "http   runing...");
            }
        }
        if(!isServiceRunning){
            try {
                // A line is appended to the daily log file first; a failure there is caught, so
                // startService still runs.
                initData("restart Location service in delegate class");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Intent i = new Intent(mContext, LocationService.class);
            mContext.startService(i);
        }
    }
    
    /**
     * 把内容写在指定目录指定文件中
     * @param txt
     */
    private static void initData(String txt) {  
        // The directory is fixed under external storage and the file name changes per calendar day
        // (log-yyyy-MM-dd.txt), so all calls on one day append to the same file.
        String filedir  =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.elvevio.driver/files/Download/";  
        String filename = "";  
        try {
            filename = "log-"+formatDate(new Date())+".txt";
        } catch (Exception ex) {
            ex.printStackTrace();
        }  
        writeTxtToFile(txt, filedir, filename);
    }  
    
    /**
     * 返回指定日期字符串
     */
    private static String formatDate(Date date) throws Exception {  
        // A new SimpleDateFormat on each call, since one instance is not safe to share across
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
        return sdf.format(date);  
    }  

    
    /**
     * 按照指定目录和日志文件名把日志内容写入
     * @param strcontent
     * @param filePath
     * @param fileName
     */
    public static void writeTxtToFile(String strcontent, String filePath,   
            String fileName) {   
        //生成文件夹之后，再生成文件，不然会出错   
        makeFilePath(filePath, fileName);   
  
        // The path is joined by plain concatenation, so filePath must end with a separator, as the
        // "/Download/" directory from initData does.
        String strFilePath = filePath + fileName;   
        // 每次写入时，都换行写   
        String strContent = strcontent + "\r\n";   
        try {   
            File file = new File(strFilePath);   
            // makeRootDirectory uses mkdir, which makes only the last folder; if parent folders
            // were missing the file does not exist yet, and mkdirs here creates the whole chain
            // before createNewFile.
            if (!file.exists()) {   
                Log.d("TestFile", "Create the file:" + strFilePath);   
                file.getParentFile().mkdirs();   
                file.createNewFile();   
            }   
                
            // Mode "rwd" writes each content change synchronously to storage, seeking to the
            // current length turns the write into an append, and try-with-resources closes the
            // file even when the write fails.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());   
                // getBytes encodes with the platform default charset.
                raf.write(strContent.getBytes());   
            }
        } catch (Exception e) {   
            // Any failure is only logged, so callers never get an exception from this method.
            Log.e("TestFile", "Error on write File:" + e);   
        }   
    }   
  
    /**
     * 生成指定根目录和子目录名的文件
     * @param filePath
     * @param fileName
     * @return
     */
    public static File makeFilePath(String filePath, String fileName) {   
        File file = null;   
        // The directory is made first because createNewFile fails when the parent is missing; the
        // File is returned even if creation failed, so it may not exist.
        makeRootDirectory(filePath);   
        try {   
            file = new File(filePath + fileName);   
            if (!file.exists()) {   
                file.createNewFile();   
            }   
        } catch (Exception e) {   
            e.printStackTrace();   
        }   
        return file;   
    }   
  
    /**
     * 按照指定根目录生成目录，如果已存在就不生成
     * @param filePath
     */
    public static void makeRootDirectory(String filePath) {   
        File file = null;   
        try {   
            file = new File(filePath);   
            if (!file.exists()) {   
                // mkdir returns false rather than throwing when a parent is missing, and that
                // result is not checked.
                file.mkdir();   
            }   
        } catch (Exception e) {   
            Log.i("error:", e + "");   
        }   
    }  

    /**
     * 获取当前经纬度
     * @return
     */
    @JavascriptInterface
    public String getLocation() {
        // Returns the map's toString text; getCurrentDistance parses this same string with
        // JSONObject and reads its "lat" and "lon" entries.
        Map<String, String> resultMap = LocationUtil.getLocation(mContext);
        return resultMap.toString();
    }
    
    /**
     * 获取当前经纬度
     * @return
     */
    @JavascriptInterface
    public String getLocationIndex() {
        Map<String, String> resultMap = LocationUtil.getLocationIndex(mContext);
        return resultMap.toString();
    }
    
    /**
     * 获取当前坐标
     * @return
     */
    @JavascriptInterface
    public String getCurrentLocation() {
        // Same output as getLocation.
        return this.getLocation();
    }

    /**
     * 根据传入坐标获取距离
     * @param latClient
     * @param lonClient
     * @return
     */
    @JavascriptInterface
    public String getCurrentDistance(String latClient, String lonClient) {
        // Any exception while reading the location or computing the distance leaves "2" as the
        // result.
        String distance = "2";
        try {
            JSONObject jsonObject = new JSONObject(getLocation());
            String lat = jsonObject.getString("lat");
            String lon = jsonObject.getString("lon");
            // The page's coordinates go first and the device's own second; the number is returned
            // as its string form.
            distance = ""+LocationUtil.getDistance(latClient, lonClient, lat, lon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return distance;
    }
    
    /**
     * 拨打电话
     * @param tel
     */
    @JavascriptInterface
    public void call(String tel) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with tel filled in; nothing is dialed until the driver
        // confirms there, and tel is not checked.
        intent.setData(Uri.parse("tel:" + tel));
        mContext.startActivity(intent);
    }

    /**
     * 开始接单声音
     */
    @JavascriptInterface
    public void playStartBid() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        Uri ringUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.game_init);
        Notification n = new NotificationCompat.Builder(mContext)
        .setTicker("开始接单")
        .setSound(ringUri)
        .setContentTitle("开始接单")
        .setContentText("开始接单")
        .setSound(ringUri)
        .build();
        // Each call gets a new Ringtone, and play returns without waiting for the sound to end.
        Ringtone r = RingtoneManager.getRingtone(mContext, ringUri);
        r.play();
    }

    /**
     * 结束接单声音
     */
    @JavascriptInterface
    public void playEndBid() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        // Same steps as playStartBid, with the game_over sound.
        Uri ringUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.game_over);
        Notification n = new NotificationCompat.Builder(mContext)
        .setTicker("开始接单")
        .setSound(ringUri)
        .setContentTitle("开始接单")
        .setContentText("开始接单")
        .setSound(ringUri)
        .build();
        Ringtone r = RingtoneManager.getRingtone(mContext, ringUri);
        r.play();
    }

    /**
     * 播放头单提示声音
     */
    @JavascriptInterface
    public void playTishi() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        // Same steps as playStartBid, with the tishi sound.
        Uri ringUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.tishi);
        Notification n = new NotificationCompat.Builder(mContext)
        .setTicker("开始接单")
        .setSound(ringUri)
        .setContentTitle("开始接单")
        .setContentText("开始接单")
        .setSound(ringUri)
        .build();
        Ringtone r = RingtoneManager.getRingtone(mContext, ringUri);
        r.play();
    }
    
    /**
     * 获取当前版本
     * @return
     */
    @JavascriptInterface
    public String getVersion() {
        // "1.0" is returned only when the package lookup throws NameNotFoundException.
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = mContext.getApplicationContext().getPackageManager().getPackageInfo( mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * 检查gps是否打开
     * @return
     */
    @JavascriptInterface
    public String isGPSAvailable() {
        String result = "0";
        // Only the GPS provider counts; when it is off, please_open_gps plays and "0" is returned,
        // otherwise "1".
        boolean isOpen = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isOpen) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
            Uri ringUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.please_open_gps);
            Notification n = new NotificationCompat.Builder(mContext)
            .setTicker("请打开GPS")
            .setSound(ringUri)
            .setContentTitle("请打开GPS")
            .setContentText("请打开GPS")
            .setSound(ringUri)
            .build();
            Ringtone r = RingtoneManager.getRingtone(mContext, ringUri);
            r.play();
        } else {
            result = "1";
        }
        return result;
    }
    
    /**
     * 检查是否需要升级
     * @return
     */
    @JavascriptInterface
    public String checkVersion() {
        String result = "0";
        // Both versions are compared after dropping their first character, so each must be one
        // prefix letter followed by digits: server v12 against installed v11 gives 12 > 11 and
        // returns "v12", while the fallback "1.0" becomes ".0", parseLong throws and "0" is
        // returned.
        String currentVersion = getVersion();
        String requestUrl = "https://www.app-backend.example/app/fetchVersion.htm?type=1";
        RequestFuture<String> requestFuture = RequestFuture.newFuture();
        StringRequest request = new StringRequest(requestUrl, requestFuture, requestFuture);
        RequestQueue queue = LocationUtil.getRequestQueue(mContext);
        queue.add(request);
        String json = "";
        try {
            // get() blocks until Volley delivers a response or error; JavascriptInterface methods
            // run on a WebView background thread, not the main thread where Volley posts results,
            // so the wait can end.
            json = requestFuture.get();
            requestFuture.get(3000, TimeUnit.SECONDS);
            JSONObject jsonObject = new JSONObject(json);
            String version = jsonObject.getString("version");
            String downloadUrl = jsonObject.getString("url");
            long versionL = Long.parseLong(version.substring(1));
            long currentVersionL= Long.parseLong(currentVersion.substring(1));
            // Only a strictly higher server number counts as an update; an equal or lower one
            // keeps "0" and stores nothing.
            if (versionL > currentVersionL) {
                result = version;
            	//下载地址最后加上当前时间戳
                downloadUrl = downloadUrl + "?id=" + new Date().getTime();
                // Saved under downloadUrl in the "versonUpdate" file; the method returns "0" for
                // no update or any failure, otherwise the server's version string.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("versonUpdate", mContext.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("downloadUrl", downloadUrl);
                editor.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * 上传设备品牌和型号
     */
    @JavascriptInterface
    public void updatePhoneInfo() {
        String url = "https://www.app-backend.example/app/driver/phoneInfo.htm";
        // Read with MODE_MULTI_PROCESS, the mode setCookie uses for driverUuid; "" is sent if the
        // page never set it.
        final String driverUuid = this.mContext.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS).getString("driverUuid", "");
        
        RequestQueue requestQueue = LocationUtil.getRequestQueue(mContext);
        // The request is asynchronous: the method returns at once, and the response or error is
        // only logged under TAG.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG, "onResponse "+s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, "onErrorResponse "+volleyError.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                try {
                    map.put("driverUuid", driverUuid);
                    map.put("deviceNo", AppUtil.getDeviceBrand());
                    map.put("deviceModel", AppUtil.getSystemModel());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * 升级APP
     */
    @JavascriptInterface
    public void updateApp() {
        // If the service is already running, startService delivers this intent to the existing
        // instance instead of creating a second one.
        Intent intent = new Intent(mContext, VersionUpdateService.class);
        mContext.startService(intent);
    }

}
