/*
 * Holds global settings for the driver app: a contact number, the service base address, URLs of
 * pages loaded from the app's bundled html assets, and the key names for the waybill id, token and
 * phone number.
 */
package com.elvevio.driver.util;

/**
 * 全局配置变量
 * 
 */
public class Const {
	
	public static final String TEL = "55501234";
	/**
	 * Ends with a slash, so a relative path like IMAGE_UPLOAD can be appended without adding one.
	 */
	public static final String DOMAIN = "http://www.driver-service.example/app/";

	// html各路径前缀配置
	public static final String URL_PREFIX = "file:///android_asset/html/";

	// 登录页面
	public static final String URL_LOGIN = "file:///android_asset/html/driver/login.html";
	// 主页面
	public static final String URL_HOME = "file:///android_asset/html/driver/index.html";
	// 个人中心页面
	public static final String URL_ME = "file:///android_asset/html/driver/me/me.html";
	// 订单管理页面
	public static final String URL_ORDERLIST = "file:///android_asset/html/driver/order/order_list.html";



	// Waybill Id
	public static final String waybillId = "billidcookie";
	// Token
	public static final String KEY_TOKEN = "driverUuid";
	// 手机号
	public static final String KEY_PHONE = "phoneNumber";
	// 车辆图片上传
	public static final String IMAGE_UPLOAD = "driver/uploadVehicle.htm";
}
