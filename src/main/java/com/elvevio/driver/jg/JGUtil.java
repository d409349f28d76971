/*
 * Registers the phone number saved in the "cookie" preferences as the JPush alias, always with
 * sequence 1; with no saved number the alias is empty.
 */
package com.elvevio.driver.jg;

import android.content.Context;

import com.elvevio.driver.util.Const;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送
 */
public class JGUtil {

	/** 推送别名的设置序号 */
	private static final int ALIAS_SEQUENCE = 1;

	/**
	 * 以保存的手机号作为推送别名
	 * @param context
	 */
	public static void setAlias(Context context) {
		String phoneNumber = context.getSharedPreferences("cookie", Context.MODE_PRIVATE).getString(Const.KEY_PHONE, "");
		JPushInterface.setAlias(context, ALIAS_SEQUENCE, phoneNumber);
	}
}
