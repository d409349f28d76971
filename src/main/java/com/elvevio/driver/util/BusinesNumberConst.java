/*
 * Gathers constants shared by the driver app as fields of an interface, so each one is implicitly
 * public, static and final. The two-digit strings label business requests such as check in, check
 * out and the downloads of parameters, rates and black lists. The small ints code results and
 * business, car, pay, transaction, activity and date types. The remaining strings are keys for
 * stored settings or version entries.
 */
package com.elvevio.driver.util;

public interface BusinesNumberConst {

	/**
	 * Codes are not in numeric order here (23 sits after 25, and 27 after 32), and 10, 16 to 18,
	 * 20 to 22 and 28 to 31 are not defined.
	 */
	String CHECK_IN = "01";
	String DOWN_SYS_PARA = "02";
	String DOWN_PARKING_LIST = "03";
	
	
	String DOWN_PARKING_PARAM = "04";
	String DOWN_PARKING_BERTH_INFO = "05";
	String DOWN_PARKING_BERTH_TRANS = "06";
	String DOWN_FEE_RATE = "07";
	
	String DOWN_PAY_MODE = "08";
	String DOWN_PARKING_MONTHLY = "09";
	String DOWN_BLACK_CARD = "11";
	String DOWN_BLACK_CAR = "12";
	String UPLOAD_TERMINAL_BUSINESS = "13";
	
	
	String END_PARKING = "14";
	String SUBMIT_TRANSTION_CARD = "15";
	String CHECK_OUT = "19";
	
	String OFFLINE_CHECK_IN = "24";
	String OFFLINE_CHECK_OUT = "25";
	String CHANGE_PWD = "23";
	
	String DOWN_HOLIDAY_SETTING = "26";
	String Invoice_stream = "32";
	
	String DOWN_SPOT_FEE_Rate = "27";
	
	long _30s = 60 * 1000L;
	/**客户端ID*/
	String CLIENTID = "HT";
	/**员工编号*/
	String EMPLOYEEID = "020001";
	/**密码*/
	String PASSWORD = "YOUR_PASSWORD";
	
	String PSAM = "200052220002";
	/**同步日期*/
	String SYNC_DATE = "sync date";
	
	String SYS_VERSION = "31";
	String BlackCarVersion = "SP004";
	String BlackNameVersion = "SP003";
	String AppNewVersion = "SP031";
	String AppNewUrl = "SP0311";
	
	int HEAD_LENGTH = 5;
	
	
	/**
	 * Result codes start at 1 for success, and 2 and 3 are the two failure cases.
	 */
	int RESULT_CODE_OK = 1;
	int RESULT_CODE_NO_USER = 2;
	int RESULT_CODE_PASSWORD_ERROR = 3;
	
	int businesstype_arrival = 1;//到达
	int businesstype_leave = 2;//离开

	/**
	 * Big cars are 2 and small cars are 1, the reverse of the order in which they are declared.
	 */
	int cartype_big = 2;//大车
	int cattype_small = 1;//小车

	/**
	 * Pay types jump from 1 to 3, and no value 2 is defined here.
	 */
	int pay_type_self = 1;//自助
	int pay_type_other = 3;
	
	int transaction_type_prepay = 1;
	int transaction_type_afterpay = 2;
	int transaction_type_bupay = 3;
	int transaction_type_bupayAndAfterPay = 4;
	
	/**
	 * Arrival activities take the 100s and leave activities the 200s, so the hundreds digit equals
	 * the businesstype code: 204 / 100 is 2, which is businesstype_leave.
	 */
	int acttype_arrival_normal = 101;
	int acttype_arrival_monthly = 102;
	int acttype_arrival_special = 103;
	
	
	int acttype_leave_free = 201;
	int acttype_leave_monthly = 202;
	int acttype_leave_special = 203;
	int acttype_leave_pay = 204;
	int acttype_leave_payuncompetely = 205;
	int acttype_leave_nopay = 206;
	int acttype_leave_refusepay = 207;
	
	
	
	//1:工作日   2:周末    3:节假日
	int dateType_work = 1;
	int dateType_weekEnd = 2;
	int dateType_holiday = 3;
	
	String CHANGE_BERTH_COUNT = "change berth count";
	
	String AUTO_LAUNCH = "auto launch";
	
	/**
	 * 登录用户名,密码
	 */
	 String LOGIN_USERNAME = "login_username";
	 String LOGIN_PASSWORD = "login_password";
	 
	 /**
	  * These setting keys are readable words with spaces or underscores, unlike the SP-prefixed
	  * version keys above.
	  */
	 String FIELD_HOST = "parking host";
	 String FIELD_PORT = "parking port";
	 
	 String FIELD_PRINT = "print";
	 String FIELD_REAL_PAY = "real pay";
	 String FIELD_OFFLINE = "offline operation";
	 
	 String LAST_LOGIN_TIME = "last_login_time";
	 
	String CONN_BLUE_TOOTH_ADDR = "connect bluetooth address";
	String MAX_BERTH_NO = "max berth number";
	String PSAM_ID = "parking_pasm_id";
	
	
	/**
	 * 离场交易修改
	 */
	String COMPLETED_PAY_ERROR_FINISH = "-96";
	/**
	 * 离场交易修改
	 */
	String UN_COMPLETED_PAY_ERROR_FINISH = "-98";
	/**
	 * 未完成刷卡交易，需要重写
	 */
	String UN_COMPLETED_PAY_ERROR_REPLACE = "-97";
	/**
	 * 未完成刷卡交易
	 */
	String UN_COMPLETED_PAY_ERROR = "-94";
	/**
	 * 未完成刷卡交易
	 */
	String UN_COMPLETED_PAY = "un_completed_pay";
	
	String FIELD_parkingInfo = "parkinginfo";
	String FIELD_CAR_BERTH_LIST = "CarBerthList";
	String FIELD_parkingName = "parkingName";
	
	String FIELD_employeeId = "employeeId";
	
	String HOLODAY_VERSION_KEY = "SP007";
	
	/**是否真实支付*/
	boolean real_pay = true;
	String  LED_FONT_STYLE = "digital-7.ttf";
	
}
