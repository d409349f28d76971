/*
 * Shows an untitled confirmation dialog with a message and a confirm button that counts down. show
 * starts a chain of one-second ticks, and each tick lowers max and relabels the button. When max
 * reaches zero, the next tick clicks the button, which runs the caller's listener, and then
 * dismisses the dialog. A null or empty message keeps the layout's default text.
 */
package com.elvevio.driver.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevio.driver.R;

public class BlueToothConnectMessageDialog extends Dialog implements View.OnClickListener {

	private View view;
	private Button buttonConnect;
	private TextView textViewMessage;
	
	/**
	 * Counts down from 10 and is never reset. A first show therefore clicks after about 11
	 * seconds: ten relabels end at 确定(0), and then the click follows. A later show on the same
	 * dialog clicks after about one second.
	 */
	private int max = 10;
	
	
	public BlueToothConnectMessageDialog(Activity context,
			View.OnClickListener onClickListener, String message) {
		super(context);
		
		view = LayoutInflater.from(context).inflate(R.layout.dialog_connect_success_bluetooth,
				null);
		textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		if (!TextUtils.isEmpty(message)) {
			textViewMessage.setText(message);
		}
		
	
		buttonConnect = (Button) view.findViewById(R.id.buttonDialogConfirm);
		buttonConnect.setOnClickListener(onClickListener);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = 286;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(429,
				330);
		this.getWindow().setAttributes(params);
		setContentView(view, layoutParams);
	}

	
	// 每秒倒计时一次，结束时自动点击确定按钮并关闭
	private void showDelay () {
		buttonConnect.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A dialog closed before the countdown ends stops it, so the listener is not run again.
				if (!isShowing()) {
					return;
				}
				if (max > 0) {
					max -- ;
					buttonConnect.setText("确定(" + max + ")");
					showDelay();
				} else {
					// callOnClick runs the listener passed to the constructor, and dismiss then
					// closes the dialog whatever that listener did.
					buttonConnect.callOnClick();
					dismiss();
				}
			}
		}, 1000);
	}
	
	@Override
	public void show() {
		// Schedules the first tick before showing; it fires one second later, by which time
		// isShowing is true.
		showDelay();
		super.show();
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
