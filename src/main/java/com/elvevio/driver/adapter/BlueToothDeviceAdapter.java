/*
 * Lists Bluetooth devices as name over address and colors the connected row and the selected row,
 * each tracked by position.
 */
package com.elvevio.driver.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvevio.driver.R;

import java.util.List;

/**
 * 蓝牙设备列表，已连接和选中的设备用不同底色标出
 */
public class BlueToothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

	private int connectPos = -1;

	private int selectPos = -1;

	public BlueToothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
		super(context, R.layout.item_bluetooth_list, devices);
	}

	/**
	 * Only stores the position; rows take the color when the list next redraws them.
	 */
	public void setConnectPos(int connectPos) {
		this.connectPos = connectPos;
	}

	public void setSelectPos(int selectPos) {
		this.selectPos = selectPos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView for this cast.
		TextView textView = (TextView) super.getView(position, convertView, parent);
		BluetoothDevice device = getItem(position);
		textView.setText(device.getName() + "\n" + device.getAddress());
		// A row that is both connected and selected shows the connected color.
		if (position == connectPos) {
			textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_connected));
		} else if (position == selectPos) {
			textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_selected));
		} else {
			// Clearing to transparent stops a recycled row from keeping another row's color.
			textView.setBackgroundColor(0);
		}
		return textView;
	}
}
