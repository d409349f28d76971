/*
 * Tracks the device position with the AMap location client and reports it to a remote server as
 * form POSTs through one shared Volley queue. location() starts a looper thread, asks for a
 * high-accuracy fix every 5 seconds, and hands each successful fix to that thread's handler, which
 * runs upDatePosition. upDatePosition compares the fix with coordinates stored in the "parking"
 * preferences to decide on a regular position upload and, separately, on a low-speed upload tied
 * to a waybill id. State between calls lives in static fields (context, handler, client, queue,
 * flag) and in preference keys such as lat/lon, latLatest/lonLatest and upload timestamps. Most
 * steps also append a line to a dated log file on external storage through initData.
 */
package com.elvevio.driver.amap;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LocationUtil {

    private static final String TAG = "LocationUtil";


    /**
     * Reset to 0 by location() and set to 1 by the listener on a fix with error code 0; the
     * delayed runnable acts only while it is still 0, meaning no good fix came within its 4-second
     * delay.
     */
    private static int flag = 0;



    /**
     * netThread is one Thread object and can be started only once per process; a second call
     * throws IllegalThreadStateException at the start call below, the outer catch logs it, and the
     * location client setup after it does not run.
     */
    public static void location(final Context context) {
        // Bound to the main looper, so the fallback runnable below runs on the main thread.
        Handler handler = new Handler(context.getMainLooper());

        try {
            // Must be set before any fix reaches netHandler, because dispatchMessage passes this
            // static context to upDatePosition.
            mContext = context;
            // netHandler is assigned inside this thread's run(), so it stays null until the new
            // thread has run that far.
            netThread.start();
            flag = 0;
            Logger.getLogger(TAG);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Fallback path: with no good fix yet, it re-sends the last stored coordinates
                    // as a low-speed upload.
                    if(flag == 0) {
                        try{
                            String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            String str = systime+" need to do";
                            initData(str);
                            SharedPreferences sp = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
                            String driverUuid = sp.getString("driverUuid", "");
                            SharedPreferences sp_billid = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
                            String waybillId = sp_billid.getString("billidcookie", "");

                            // getStringAttrMul returns "" for a missing key, so on a fresh install
                            // lat and lon are sent as empty strings.
                            String latLatest = getStringAttrMul(context, "latLatest");
                            String lonLatest = getStringAttrMul(context, "lonLatest");
                            boolean gpsFlag = true;
                            String lastUploadTime = getStringAttrMul(context,"lastUploadTime");
                            // Throttle shared with upDatePosition through the lastUploadTime key:
                            // a low-speed upload sent under 4300 ms ago blocks this one, e.g.
                            // stored 1000000 and now 1003000 gives 3000 < 4300, so gpsFlag becomes
                            // false.
                            if(lastUploadTime!=null && !"".equals(lastUploadTime)) {
                                try{
                                    if(new Date().getTime()-Long.parseLong(lastUploadTime)<4300L) {
                                        gpsFlag = false;
                                    }
                                } catch (Exception ex) {
                                    try {
                                        initData("444error occures in line 281="+ex.getMessage()+" \n");
                                    } catch (Exception ee) {
                                        ex.printStackTrace();
                                    }
                                    ex.printStackTrace();
                                }
                            }
                            // Needs a driver id, a free throttle window, and a waybill id that is
                            // neither empty nor the literal text "undefined".
                            if(!TextUtils.isEmpty(driverUuid) && gpsFlag && !TextUtils.isEmpty(waybillId) && !"undefined".equals(waybillId)) {
                                // Stamped before the request is queued, so the window starts
                                // whether or not the server call later succeeds.
                                saveStringAttrMul(context,"lastUploadTime", String.valueOf(new Date().getTime()));
                                String url = "https://www.driver-platform.example/app/driverPosition/addDriveLowSpeedPosition.htm";
                                RequestQueue mQueue = getRequestQueue(context);

                                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    initData("insert wait time="+response+" \n");
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                Log.d(TAG, "onResponse " + response);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.d(TAG, "onErrorResponse " + error.getMessage());
                                            }
                                        }) {
                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("token", driverUuid);
                                        map.put("lon", lonLatest);
                                        map.put("lat", latLatest);
                                        map.put("waybillId", waybillId);
                                        Log.d(TAG, "getParams lon="+map.get("lon")+", lat="+map.get("lat")+", waybillId="+map.get("waybillId"));
                                        return map;
                                    }
                                };
                                // The queue sends the request on its own worker threads; the
                                // listeners above only log the outcome.
                                mQueue.add(stringRequest);
                            }
                        } catch (Exception ex) {
                            try {
                                initData("000error occures in line 63="+ex.getMessage()+" \n");
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            };



            // Only non-null fixes with error code 0 are used; failed fixes are dropped without
            // logging.
            AMapLocationListener mLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(final AMapLocation amapLocation) {
                    if (amapLocation != null) {
                        if (amapLocation.getErrorCode() == 0) {
                            flag = 1;
                            // Diagnostic text (speed, accuracy, satellites, provider, bearing,
                            // type) that upDatePosition writes to the log with the coordinates.
                            String des="";
                            des += ("gps speed="+amapLocation.getSpeed());
                            des += " ==getAccuracy="+amapLocation.getAccuracy();
                            des += " ==getGpsAccuracyStatus="+amapLocation.getGpsAccuracyStatus();
                            des += " ==getSatellites="+amapLocation.getSatellites();
                            des += " ==getProvider="+amapLocation.getProvider();
                            des += " ==getBearing="+amapLocation.getBearing();
                            des += " ==getLocationType="+amapLocation.getLocationType();
                            String lonCurrent = String.valueOf(amapLocation.getLongitude());
                            String latCurrent = String.valueOf(amapLocation.getLatitude());
                            // 网络操作一律异步处理：
                            Message m = new Message();
                            Bundle b = new Bundle();// 存放数据
                            b.putString("lonCurrent", lonCurrent);
                            b.putString("latCurrent", latCurrent);
                            // Sent as text; upDatePosition parses it back to a float and treats a
                            // parse failure as unknown accuracy.
                            b.putString("accuracy", ""+amapLocation.getAccuracy());
                            b.putString("message", des);
                            m.setData(b);
                            m.what = 1;
                            // Hands the work to the looper thread so the preference reads, writes
                            // and decisions run off the callback thread.
                            netHandler.sendMessage(m);
                        }
                    }
                }
            };
            // A new client on every call; the static field keeps only the latest one.
            mLocationClient = new AMapLocationClient(context);
            //设置定位回调监听
            mLocationClient.setLocationListener(mLocationListener);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setWifiScan(true);
            // The 5000 ms interval is also the time step behind the speed estimate (distance / 5
            // s) in upDatePosition's log line.
            mLocationOption.setInterval(5000);// 设置定位间隔
            mLocationOption.setNeedAddress(false);
            mLocationOption.setHttpTimeOut(10000);
            mLocationOption.setLocationCacheEnable(false);
            mLocationClient.setLocationOption(mLocationOption);
            // With an interval set, the client keeps delivering fixes to the listener until
            // stopped.
            mLocationClient.startLocation();
            try {
                // Runs once after 4 s; by then flag shows whether a good fix has already arrived.
                handler.postDelayed(runnable, 4000);
            } catch (Exception ex) {
                try {
                    initData("0011error occures in line 155="+ex.getMessage()+" \n");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } catch (Exception ex) {
            try {
                initData("000error occures in line 144="+ex.getMessage()+" \n");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }




    }

    /**
     * True only when the active network is a mobile one and the telephony network type is LTE; no
     * active network gives false.
     */
    public static boolean is4GAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the Wi-Fi network info by type, not the active network, and returns whether it is
     * connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo.isConnected();
    }



    /**
     * Replaced by each call to location().
     */
    private static AMapLocationClient mLocationClient = null;

    /**
     * Created lazily by getRequestQueue and kept for the life of the process.
     */
    private static RequestQueue requestQueue = null;

    /**
     * The one request queue of the app: every upload and page request goes through it, so its
     * dispatcher threads are started once.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps the long-lived queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Returns the last fix stored by upDatePosition; a missing key reads as "", so a never-saved
     * position gives empty lat and lon through the first branch.
     */
    public static Map<String,String>  getLocation(Context mContext) {
        Map<String,String> resultMap = new HashMap<String,String>();
        if(getStringAttrMul(mContext,"latLatest")!=null) {
            resultMap.put("lat", getStringAttrMul(mContext,"latLatest"));
            resultMap.put("lon", getStringAttrMul(mContext,"lonLatest"));
        } else {
            resultMap.put("lat", "");
            resultMap.put("lon", "");
        }
        return resultMap;


    }

    /**
     * Same as getLocation but reads the latLatestIndex/lonLatestIndex copies, which upDatePosition
     * writes together with latLatest/lonLatest.
     */
    public static Map<String,String>  getLocationIndex(Context mContext) {
        Map<String,String> resultMap = new HashMap<String,String>();
        if(getStringAttrMul(mContext,"latLatestIndex")!=null) {
            resultMap.put("lat", getStringAttrMul(mContext,"latLatestIndex"));
            resultMap.put("lon", getStringAttrMul(mContext,"lonLatestIndex"));
        } else {
            resultMap.put("lat", "");
            resultMap.put("lon", "");
        }
        return resultMap;


    }


    /**
     * 根据经纬度，计算两点间的距离，单位为KM
     */
    public static double getDistance(String latStart, String lngStart, String latEnd, String lngEnd) {
        // Non-numeric input throws NumberFormatException and null throws NullPointerException;
        // callers catch these in their surrounding try blocks.
        Double latStartDouble = Double.parseDouble(latStart);
        Double lngStartDouble = Double.parseDouble(lngStart);
        Double latEndDouble = Double.parseDouble(latEnd);
        Double lngEndDouble = Double.parseDouble(lngEnd);

        double radLatStart = rad(latStartDouble);
        double radLatEnd = rad(latEndDouble);
        double a = radLatStart - radLatEnd;
        double b = rad(lngStartDouble) - rad(lngEndDouble);
        // Haversine central angle in radians; e.g. two points 0.001 degrees of latitude apart on
        // one meridian give a = 1.745e-5 rad and an angle of about the same size.
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLatStart) * Math.cos(radLatEnd) * Math.pow(Math.sin(b / 2), 2)));
        // Angle times 6378.137 km, the WGS-84 equatorial radius: 1.745e-5 rad gives about 0.11132
        // km.
        distance = distance * 6378.137;
        // Rounds to four decimals (0.1 m): 0.111319 becomes 1113.19, rounds to 1113, then 0.1113
        // km.
        distance = Math.round(distance * 10000) / 10000.00;

        return distance;
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Set by netThread once it runs; location()'s listener posts fixes through it.
     */
    static Handler netHandler = null;
    /**
     * Looper.prepare() must come before the Handler is created, since the no-argument Handler
     * binds to the current thread's looper; loop() then blocks and serves messages for the life of
     * the process.
     */
    static Thread netThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            netHandler = new Handler() {
                //重写方法  消息处理
                @Override
                public void dispatchMessage(Message msg) {
                    Bundle b = msg.getData();
                    // Only what = 1 (a location fix) is handled; any other message is ignored.
                    switch (msg.what) {
                        case 1: {// 第一个线程传过来的
                            String lonCurrent = b.getString("lonCurrent");
                            String latCurrent = b.getString("latCurrent");
                            String accuracy = b.getString("accuracy");
                            String message = b.getString("message");
                            upDatePosition(mContext,latCurrent,lonCurrent, message, accuracy);
                            break;
                        }
                    }
                }
            };
            Looper.loop();
        }
    };
    protected static Context mContext;

    /**
     * Decides the uploads for one fix using preference keys: lat/lon hold the anchor point last
     * accepted, latLatest/lonLatest the previous fix, latLatestBefore/lonLatestBefore the one
     * before it, plus timestamps lastRealUploadTime, lastUploadTime and offsetFlag. Later checks
     * override earlier ones, so the order of the blocks decides the result.
     */
    private static void upDatePosition(final Context context ,final String latCurrent ,final String lonCurrent, String message, String accuracy) {

        Logger.getLogger(TAG);
        try {
            String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String str = systime + ", Longitude = " + lonCurrent + ", Latitude = " + latCurrent;
            initData(str+message);
        } catch (Exception e) {
            Log.d("locationsssss", "updateLocation initData " + e.getLocalizedMessage());
        }
            // The driver id and waybill id come from the "cookie" preferences; the same file is
            // opened twice under two names.
            SharedPreferences sp = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
            String driverUuid = sp.getString("driverUuid", "");
            SharedPreferences sp_billid = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
            String waybillId = sp_billid.getString("billidcookie", "");
            SharedPreferences sp_firstload = context.getSharedPreferences("driver", Context.MODE_MULTI_PROCESS);
            // Per-driver key "firstLoad_<driverUuid>", "0" by default; set to "1" after the first
            // regular upload for that driver.
            String firstLoad = sp_firstload.getString("firstLoad_"+driverUuid, "0");
            try {
                String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // The driver id is masked as "***" in the log; an empty id is written as "".
                String str = systime + ", driverUuid = " + (TextUtils.isEmpty(driverUuid) ? "" : "***") + ", waybillId = " + waybillId;
                initData(str);
            } catch (Exception e) {
                Log.d("locationsssss", "updateLocation initData " + e.getLocalizedMessage());
            }
            // Starts true; the checks below clear or set it in order, and the last one that runs
            // decides the regular upload.
            boolean positionRealTimeSetting = true;

            // Starts at 0.3 km, above the 0.02 km low-speed limit, so without a previous fix no
            // low-speed upload is sent.
            double distancefull = 0.3;
            double distancefullBefore = -1;
            double distance = 0.0;
            String latLatest  = "";
            String lonLatest = "";


            // Read before this call overwrites the key at the next write, so it holds the fix from
            // two calls back.
            String latLastestBefore = getStringAttrMul(context, "latLatestBefore");
            String lonLatestBefore = getStringAttrMul(context,"lonLatestBefore");

            try {
                // Without a driver id nothing is stored or sent; the return inside try leaves the
                // method at once.
                if(TextUtils.isEmpty(driverUuid)) {
                    return;
                }
                    String lat = getStringAttrMul(context, "lat");
                    String lon = getStringAttrMul(context,"lon");
                    if(lat!=null && !"".equals(lat) && lon!=null && !"".equals(lon)) {
                        // Distance in km from the anchor point to the current fix.
                        distance = getDistance(lat, lon, latCurrent, lonCurrent);
                        if(distance<=0.04) {// 移动不超过40米不上传
                            positionRealTimeSetting = false;
                        } else {
                            if(accuracy!=null) {
                                float ac = 0;
                                try {
                                    ac = Float.parseFloat(accuracy);
                                    // Accuracy above 38 m blocks the upload and keeps the old
                                    // anchor; at 38 m or better the anchor moves to this fix.
                                    if(ac>38) {
                                        positionRealTimeSetting = false;
                                    } else {
                                        saveStringAttrMul(context,"lat", latCurrent);
                                        saveStringAttrMul(context,"lon", lonCurrent);
                                    }
                                } catch (Exception ex) {
                                    saveStringAttrMul(context,"lat", latCurrent);
                                    saveStringAttrMul(context,"lon", lonCurrent);
                                }
                            } else {
                                saveStringAttrMul(context,"lat", latCurrent);
                                saveStringAttrMul(context,"lon", lonCurrent);
                            }
                        }
                    } else {
                        // No anchor yet: the current fix becomes the anchor and the flag stays
                        // true.
                        saveStringAttrMul(context,"lat", latCurrent);
                        saveStringAttrMul(context,"lon", lonCurrent);
                    }

                    latLatest = getStringAttrMul(context, "latLatest");
                    lonLatest = getStringAttrMul(context,"lonLatest");

                    if(latLatest!=null && !"".equals(latLatest) && lonLatest!=null && !"".equals(lonLatest)) {
                        saveStringAttrMul(context,"latLatestBefore", latLatest);
                        saveStringAttrMul(context,"lonLatestBefore", lonLatest);
                        distancefull = getDistance(latLatest, lonLatest, latCurrent, lonCurrent);
                        // With fixes 5 s apart, 0.17 km is about 122 km/h; a larger step counts as
                        // a jump, blocks the upload and stamps offsetFlag with the current time.
                        if(distancefull>0.17) {
                            positionRealTimeSetting = false;
                            saveStringAttrMul(context,"offsetFlag", String.valueOf(new Date().getTime()));
                        }
                    }
                    if(latLastestBefore!=null && !"".equals(latLastestBefore) && lonLatestBefore!=null && !"".equals(lonLatestBefore)) {
                        distancefullBefore = getDistance(latLastestBefore, lonLatestBefore, latCurrent, lonCurrent);
                    }

                    // The current fix becomes "previous" for the next call, and the Index copies
                    // feed getLocationIndex.
                    saveStringAttrMul(context,"latLatest", latCurrent);
                    saveStringAttrMul(context,"lonLatest", lonCurrent);
                    saveStringAttrMul(context, "latLatestIndex", latCurrent);
                    saveStringAttrMul(context, "lonLatestIndex", lonCurrent);
            } catch (Exception ex) {
                try {
                    initData("111error occures in line 263="+ex.getMessage()+" \n");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                ex.printStackTrace();
            }
            // Until the first regular upload for this driver succeeds in being queued, every fix
            // is uploaded regardless of the checks above.
            if(!"1".equals(firstLoad)) {
                positionRealTimeSetting = true;
            }
            // Read through the MODE_PRIVATE accessor; it uses the same "parking" file as the other
            // keys.
            String lastRealUploadTime = getStringAttr(context,"lastRealUploadTime");
            if(lastRealUploadTime!=null && !"".equals(lastRealUploadTime)) {
                // Stays 0 when accuracy is missing or unparsable, which passes every "< 45" test
                // below.
                float ac_f = 0;
                if(accuracy!=null) {
                    try {
                        ac_f = Float.parseFloat(accuracy);

                    } catch (Exception ex) {}
                }
                try {
                    // Over 60 s since the last regular upload, more than 50 m from the anchor and
                    // accuracy under 45 m forces an upload and moves the anchor; e.g. 70 s, 0.06
                    // km, 20 m qualifies.
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)>60000
                            && distance>0.05
                            && ac_f<45) {
                        positionRealTimeSetting = true;
                        saveStringAttrMul(context,"lat", latCurrent);
                        saveStringAttrMul(context,"lon", lonCurrent);
                    }
                    // Over 180 s without a regular upload forces one at any distance, given
                    // accuracy under 45 m.
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)>180000
                            && ac_f<45) {
                        positionRealTimeSetting = true;
                        saveStringAttrMul(context,"lat", latCurrent);
                        saveStringAttrMul(context,"lon", lonCurrent);
                    }
                    // Under 3.4 s since the last regular upload cancels both forced uploads above;
                    // the offsetFlag rule below runs later and can still turn it back on.
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)<3400) {
                        positionRealTimeSetting = false;
                    }
                    String offsetFlag = getStringAttrMul(context,"offsetFlag");
                    // offsetFlag holds a jump timestamp or "" after an upload; the length test
                    // tells the two apart.
                    if(offsetFlag!=null && !"".equals(offsetFlag) && offsetFlag.length()>2) {
                        // 12 s after a jump, with accuracy under 45 m, the new position is
                        // accepted, uploaded and made the anchor.
                        if(new Date().getTime()-Long.parseLong(offsetFlag)>12000 && ac_f<45) {
                            positionRealTimeSetting = true;
                            saveStringAttrMul(context,"lat", latCurrent);
                            saveStringAttrMul(context,"lon", lonCurrent);
                        }

                    }
                } catch (Exception ex) {
                    try {
                        initData("222error occures in line 281="+ex.getMessage()+" \n");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            } else {
                // No recorded regular upload yet: upload now.
                positionRealTimeSetting = true;
            }
            try {
                // Estimated speed in km/h assuming 5 s between fixes: 0.01 km gives 7.2 km/h; the
                // 0.3 default gives 216 when there is no previous fix.
                String speedSum = "cal speed="+distancefull/5.0*3600.0+" --driverUuid "+(TextUtils.isEmpty(driverUuid) ? "" : "***")+"---distancefull="+distancefull+"---distance="
                        +distance+" ---waybillId="+waybillId+"---uploadFlag="+positionRealTimeSetting+"---latLatest="+latLatest+"---lonLatest="+lonLatest;
                initData(speedSum);
            } catch (Exception ex) {
                try {
                    initData("333error occures in line 281="+ex.getMessage()+" \n");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                ex.printStackTrace();
            }



            if(!TextUtils.isEmpty(driverUuid) && positionRealTimeSetting) {
                // Stamped before queuing, so the 3.4 s, 60 s and 180 s rules count from the time
                // of the attempt, not of a server reply.
                saveStringAttr(context,"lastRealUploadTime", String.valueOf(new Date().getTime()));
                // Clears the jump marker so the 12 s rule does not fire again for the same jump.
                saveStringAttrMul(context,"offsetFlag", "");
                String url = "https://www.driver-platform.example/app/driverPosition/addDriverPosition.htm";
                RequestQueue mQueue = getRequestQueue(context);
                SharedPreferences preferences_first = context.getSharedPreferences("driver", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = preferences_first.edit();
                // commit() writes synchronously, so the next fix already sees this driver as past
                // the first upload.
                editor.putString("firstLoad_"+driverUuid, "1");
                editor.commit();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "onResponse " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "onErrorResponse "+error.getMessage());
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("token", driverUuid);
                        map.put("lon", lonCurrent);
                        map.put("lat", latCurrent);
                        return map;
                    }
                };
                mQueue.add(stringRequest);
            }

            // Same 4300 ms throttle and lastUploadTime key as the fallback runnable in location().
            boolean gpsFlag = true;

            String lastUploadTime = getStringAttrMul(context,"lastUploadTime");
            if(lastUploadTime!=null && !"".equals(lastUploadTime)) {
                try{
                    if(new Date().getTime()-Long.parseLong(lastUploadTime)<4300) {
                        gpsFlag = false;
                    }
                } catch (Exception ex) {
                    try {
                        initData("444error occures in line 281="+ex.getMessage()+" \n");
                    } catch (Exception ee) {
                        ex.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }
            try {
                initData("ready to gps info distancefullBefore="+distancefullBefore+" \n");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // Low-speed upload when consecutive fixes are at most 20 m apart (14.4 km/h at 5 s)
            // and a real waybill id exists; it does not depend on the regular-upload flag, so one
            // fix can queue both requests.
            if(!TextUtils.isEmpty(driverUuid) && distancefull<=0.02 && gpsFlag && !TextUtils.isEmpty(waybillId) && !"undefined".equals(waybillId)) {


                saveStringAttrMul(context,"lastUploadTime", String.valueOf(new Date().getTime()));
                String url = "https://www.driver-platform.example/app/driverPosition/addDriveLowSpeedPosition.htm";
                RequestQueue mQueue = getRequestQueue(context);

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "onResponse " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "onErrorResponse "+error.getMessage());
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("token", driverUuid);
                        map.put("lon", lonCurrent);
                        map.put("lat", latCurrent);
                        map.put("waybillId", waybillId);
                        Log.d(TAG, "getParams lon="+map.get("lon")+", lat="+map.get("lat")+", waybillId="+map.get("waybillId"));
                        return map;
                    }
                };
                mQueue.add(stringRequest);
            }
    }
    /**
     * Same decision flow as upDatePosition but on an AMapLocation, with other limits: no accuracy
     * checks, a 0.21 km jump limit, a 150 s forced upload, an 18 s jump hold, and a low-speed test
     * on the distance from the fix two calls back.
     */
    private static void updateLocation(final AMapLocation amapLocation, final Context context) {

        Logger.getLogger(TAG);
        try {
            String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String str = systime + ", Longitude = " + (amapLocation == null ? "null" :
                    amapLocation.getLongitude() + ", Latitude = " + (amapLocation == null ? "null" : String.valueOf(amapLocation.getLatitude())));
            // With a null location this line throws; the catch below logs it and the null check
            // that follows skips everything else.
            initData(str+"gps speed="+amapLocation.getSpeed()+" ==getAccuracy="+amapLocation.getAccuracy()+" ==getGpsAccuracyStatus="
                    +amapLocation.getGpsAccuracyStatus()+" ==getSatellites="+amapLocation.getSatellites()+" ==getProvider="+amapLocation.getProvider()+" ==getBearing="+amapLocation.getBearing());
        } catch (Exception e) {
            Log.d("locationsssss", "updateLocation initData " + e.getLocalizedMessage());
        }
        if (amapLocation != null) {
            SharedPreferences sp = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
            String driverUuid = sp.getString("driverUuid", "");
            SharedPreferences sp_billid = context.getSharedPreferences("cookie", Context.MODE_MULTI_PROCESS);
            String waybillId = sp_billid.getString("billidcookie", "");
            SharedPreferences sp_firstload = context.getSharedPreferences("driver", Context.MODE_MULTI_PROCESS);
            String firstLoad = sp_firstload.getString("firstLoad_"+driverUuid, "0");
            try {
                String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String str = systime + ", driverUuid = " + (TextUtils.isEmpty(driverUuid) ? "" : "***") + ", waybillId = " + waybillId;
                initData(str);
            } catch (Exception e) {
                Log.d("locationsssss", "updateLocation initData " + e.getLocalizedMessage());
            }
            boolean positionRealTimeSetting = true;

            double distancefull = 0.3;
            double distancefullBefore = -1;
            double distance = 0.0;
            String latLatest  = "";
            String lonLatest = "";


            String latLastestBefore = getStringAttrMul(context, "latLatestBefore");
            String lonLatestBefore = getStringAttrMul(context,"lonLatestBefore");

            try {
                if(TextUtils.isEmpty(driverUuid)) {
                    return;
                }
                    String lat = getStringAttrMul(context, "lat");
                    String lon = getStringAttrMul(context,"lon");
                    if(lat!=null && !"".equals(lat) && lon!=null && !"".equals(lon)) {
                        distance = getDistance(lat, lon, String.valueOf(amapLocation.getLatitude()), String.valueOf(amapLocation.getLongitude()));
                        if(distance<=0.04) {// 移动不超过40米不上传
                            positionRealTimeSetting = false;
                        } else {

                            saveStringAttrMul(context,"lat", String.valueOf(amapLocation.getLatitude()));
                            saveStringAttrMul(context,"lon", String.valueOf(amapLocation.getLongitude()));
                        }
                    } else {
                        saveStringAttrMul(context,"lat", String.valueOf(amapLocation.getLatitude()));
                        saveStringAttrMul(context,"lon", String.valueOf(amapLocation.getLongitude()));
                    }

                    latLatest = getStringAttrMul(context, "latLatest");
                    lonLatest = getStringAttrMul(context,"lonLatest");

                    if(latLatest!=null && !"".equals(latLatest) && lonLatest!=null && !"".equals(lonLatest)) {
                        saveStringAttrMul(context,"latLatestBefore", latLatest);
                        saveStringAttrMul(context,"lonLatestBefore", lonLatest);
                        distancefull = getDistance(latLatest, lonLatest, String.valueOf(amapLocation.getLatitude()), String.valueOf(amapLocation.getLongitude()));
                        // 0.21 km in 5 s is about 151 km/h.
                        if(distancefull>0.21) {
                            positionRealTimeSetting = false;
                            saveStringAttrMul(context,"offsetFlag", String.valueOf(new Date().getTime()));
                        }
                    }
                    if(latLastestBefore!=null && !"".equals(latLastestBefore) && lonLatestBefore!=null && !"".equals(lonLatestBefore)) {
                        distancefullBefore = getDistance(latLastestBefore, lonLatestBefore, String.valueOf(amapLocation.getLatitude()), String.valueOf(amapLocation.getLongitude()));
                    }

                    saveStringAttrMul(context,"latLatest", String.valueOf(amapLocation.getLatitude()));
                    saveStringAttrMul(context,"lonLatest", String.valueOf(amapLocation.getLongitude()));
                    saveStringAttrMul(context, "latLatestIndex", String.valueOf(amapLocation.getLatitude()));
                    saveStringAttrMul(context, "lonLatestIndex", String.valueOf(amapLocation.getLongitude()));
            } catch (Exception ex) {
                try {
                    initData("111error occures in line 263="+ex.getMessage()+" \n");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                ex.printStackTrace();
            }
            if(!"1".equals(firstLoad)) {
                positionRealTimeSetting = true;
            }
            String lastRealUploadTime = getStringAttr(context,"lastRealUploadTime");
            if(lastRealUploadTime!=null && !"".equals(lastRealUploadTime)) {
                try {
                    // Unlike upDatePosition, the forced uploads here have no accuracy condition.
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)>60000 && distance>0.05) {
                        positionRealTimeSetting = true;
                        saveStringAttrMul(context,"lat", String.valueOf(amapLocation.getLatitude()));
                        saveStringAttrMul(context,"lon", String.valueOf(amapLocation.getLongitude()));
                    }
                    // Forced upload after 150 s instead of 180 s.
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)>150000) {
                        positionRealTimeSetting = true;
                        saveStringAttrMul(context,"lat", String.valueOf(amapLocation.getLatitude()));
                        saveStringAttrMul(context,"lon", String.valueOf(amapLocation.getLongitude()));
                    }
                    if(new Date().getTime()-Long.parseLong(lastRealUploadTime)<3400) {
                        positionRealTimeSetting = false;
                    }
                    String offsetFlag = getStringAttrMul(context,"offsetFlag");
                    if(offsetFlag!=null && !"".equals(offsetFlag) && offsetFlag.length()>2) {
                        // A jump is accepted after 18 s instead of 12 s.
                        if(new Date().getTime()-Long.parseLong(offsetFlag)>18000) {
                            positionRealTimeSetting = true;
                            saveStringAttrMul(context,"lat", String.valueOf(amapLocation.getLatitude()));
                            saveStringAttrMul(context,"lon", String.valueOf(amapLocation.getLongitude()));
                        }

                    }
                } catch (Exception ex) {
                    try {
                        initData("222error occures in line 281="+ex.getMessage()+" \n");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            } else {
                positionRealTimeSetting = true;
            }
            try {
                String speedSum = "cal speed="+distancefull/5.0*3600.0+" --driverUuid "+(TextUtils.isEmpty(driverUuid) ? "" : "***")+"---distancefull="+distancefull+"---distance="
                        +distance+" ---waybillId="+waybillId+"---uploadFlag="+positionRealTimeSetting+"---latLatest="+latLatest+"---lonLatest="+lonLatest;
                initData(speedSum);
            } catch (Exception ex) {
                try {
                    initData("333error occures in line 281="+ex.getMessage()+" \n");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                ex.printStackTrace();
            }



            if(!TextUtils.isEmpty(driverUuid) && positionRealTimeSetting) {
                saveStringAttr(context,"lastRealUploadTime", String.valueOf(new Date().getTime()));
                saveStringAttrMul(context,"offsetFlag", "");
                String url = "https://www.driver-platform.example/app/driverPosition/addDriverPosition.htm";
                RequestQueue mQueue = getRequestQueue(context);
                SharedPreferences preferences_first = context.getSharedPreferences("driver", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = preferences_first.edit();
                editor.putString("firstLoad_"+driverUuid, "1");
                editor.commit();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "onResponse " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "onErrorResponse "+error.getMessage());
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("token", driverUuid);
                        map.put("lon", String.valueOf(amapLocation.getLongitude()));
                        map.put("lat", String.valueOf(amapLocation.getLatitude()));
                        return map;
                    }
                };
                mQueue.add(stringRequest);
            }

            boolean gpsFlag = true;

            String lastUploadTime = getStringAttrMul(context,"lastUploadTime");
            if(lastUploadTime!=null && !"".equals(lastUploadTime)) {
                try{
                    if(new Date().getTime()-Long.parseLong(lastUploadTime)<4300) {
                        gpsFlag = false;
                    }
                } catch (Exception ex) {
                    try {
                        initData("444error occures in line 281="+ex.getMessage()+" \n");
                    } catch (Exception ee) {
                        ex.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }
            try {
                initData("ready to gps info distancefullBefore="+distancefullBefore+" \n");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // Uses the distance to the fix two calls back, limit 45 m; its -1 default when that
            // fix is missing also passes the test.
            if(!TextUtils.isEmpty(driverUuid) && distancefullBefore<=0.045 && gpsFlag && !TextUtils.isEmpty(waybillId) && !"undefined".equals(waybillId)) {


                saveStringAttrMul(context,"lastUploadTime", String.valueOf(new Date().getTime()));
                String url = "https://www.driver-platform.example/app/driverPosition/addDriveLowSpeedPosition.htm";
                RequestQueue mQueue = getRequestQueue(context);

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "onResponse " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "onErrorResponse "+error.getMessage());
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("token", driverUuid);
                        map.put("lon", String.valueOf(amapLocation.getLongitude()));
                        map.put("lat", String.valueOf(amapLocation.getLatitude()));
                        map.put("waybillId", waybillId);
                        Log.d(TAG, "getParams lon="+map.get("lon")+", lat="+map.get("lat")+", waybillId="+map.get("waybillId"));
                        return map;
                    }
                };
                mQueue.add(stringRequest);
            }
        }
    }

    /**
     * Writes one string into the "parking" file; commit() blocks until it is written, so a read
     * that follows sees the value.
     */
    public static void saveStringAttrMul(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("parking", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key gives "", which is why callers test for "" as well as null.
     */
    public static String getStringAttrMul(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences("parking", Context.MODE_MULTI_PROCESS);
        String value = pref.getString(key, "");
        return value;
    }

    /**
     * Same "parking" file as the Mul pair; only the mode flag passed to getSharedPreferences
     * differs.
     */
    public static void saveStringAttr(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("parking", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringAttr(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences("parking", Context.MODE_PRIVATE);
        String value = pref.getString(key, "");
        return value;
    }

    /**
     * Appends one line to log-yyyy-MM-dd.txt under the app's external Download folder, so each
     * calendar day gets a new file.
     */
    public static void initData(String info){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.elvevio.driver/files/Download/";
        String fileName = "";
        try {
            fileName = "log" +"-"+formatDate(new Date())+ ".txt";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        writeTxtToFile(info, filePath, fileName);

    }


    /**
     * A new formatter on every call keeps it from being shared between the main and network
     * threads, which also log; SimpleDateFormat is not thread-safe.
     */
    private static String formatDate(Date date)throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
    public static void writeTxtToFile(String strcontent, String filePath, String fileName) {
        // 先生成文件夹和文件
        makeFilePath(filePath, fileName);

        String strFilePath = filePath+fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            // makeRootDirectory creates only the last directory level; mkdirs here also creates
            // any missing parents.
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // "rwd" makes each content write go synchronously to storage; seeking to the current
            // length turns the write into an append.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                // getBytes() uses the platform default charset, UTF-8 on Android.
                raf.write(strContent.getBytes());
            }
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    // 生成文件
    public static File makeFilePath(String filePath, String fileName) {
        File file = null;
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

    // 生成文件夹
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e+"");
        }
    }
}
