/*
 * Shows an untitled dialog with a password field and a connect button, built from the
 * dialog_connect_bluetooth layout. The caller's click listener is attached to the button, so the
 * caller decides what connecting does. The caller reads the typed text through getPassWord and
 * keeps a chosen list position through setSelectPos and getSelectPos. The dialog's own onClick
 * only dismisses it.
 */
package com.elvevio.driver.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvevio.driver.R;

public class BlueToothConnectDialog extends Dialog implements View.OnClickListener {

	private View view;
	private Button buttonConnect;
	/**
	 * Stays -1 until setSelectPos is called, so -1 means nothing is selected.
	 */
	private int selectPos = -1; //选中的蓝牙的item的位置
	
	private EditText editTextPassWord;
	
	
	public BlueToothConnectDialog(Activity context,
			View.OnClickListener onClickListener) {
		super(context);
		
		// Inflated with no parent, so its size comes from the layout params passed to
		// setContentView below.
		view = LayoutInflater.from(context).inflate(R.layout.dialog_connect_bluetooth,
				null);
		
		editTextPassWord = (EditText) view.findViewById(R.id.editTextPassWord);
		editTextPassWord.setOnTouchListener(dateEditTextOnTouchListener);
	
		buttonConnect = (Button) view.findViewById(R.id.buttonConnect);
		buttonConnect.setOnClickListener(onClickListener);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// The window width and the content size are raw pixels, not density-independent units.
		params.width = 286;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(429,
				330);
		this.getWindow().setAttributes(params);
		setContentView(view, layoutParams);
	}

	/**
	 * The field takes focus and its soft keyboard opens; returning false passes the touch on to the
	 * field, so the password can be typed.
	 */
	private View.OnTouchListener dateEditTextOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Making the view focusable first lets requestFocus succeed, since requestFocus does
			// nothing on a view that cannot take focus.
			v.setFocusable(true);
			v.requestFocus();
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			return false;
		}
		
	};
	
	public String getPassWord () {
		return editTextPassWord.getText().toString();
	}
	
	public int getSelectPos() {
		return selectPos;
	}

	public void setSelectPos(int selectPos) {
		this.selectPos = selectPos;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

}
