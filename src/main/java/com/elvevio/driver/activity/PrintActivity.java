/*
 * Lets the user find a Bluetooth printer, connect to it once so its address is stored, and send a
 * test print. Discovery fills listDevice through DiscoverBlueToothReceiver. A row tap records
 * position and relabels the confirm button. Confirming starts a ConnectThread, which connects,
 * closes the socket and reports to blueToothHandler. On success the handler saves the device
 * address through LocationUtil under "connect bluetooth address". That stored address marks the
 * connected row, decides whether the button prints, and is handed to a BluetoothPrint built on the
 * thread pool for the test print.
 */
package com.elvevio.driver.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elvevio.driver.R;
import com.elvevio.driver.amap.LocationUtil;
import com.elvevio.driver.adapter.BlueToothDeviceAdapter;
import com.elvevio.driver.base.BluetoothPrint;
import com.elvevio.driver.util.AntUtils;
import com.elvevio.driver.util.ClsUtils;
import com.elvevio.driver.widget.BlueToothConnectDialog;
import com.elvevio.driver.widget.BlueToothConnectMessageDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PrintActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String tag = PrintActivity.class.getSimpleName();
	
	private static final int HANDLER_MSG_WHAT_CONN_OFF = 4;

    /**
     * Service record UUID used for every RFCOMM socket that ConnectThread opens.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int REQUESTCODE_BLUETOOTH_ENABLE = 1;
    public static final int REQUESTCODE_BLUETOOTH_OPENSETTING = 2;
    /**
     * Result codes from ConnectThread: the success message carries the connected BluetoothDevice
     * in obj, and the failure message carries nothing.
     */
    private static final int WHAT_CONNECT_SUCCESS = 1;
    private static final int WHAT_CONNECT_FAILURE = 2;
	/**
	 * This class never sends this code itself; it can only come from code holding
	 * blueToothHandler, such as the BluetoothPrint created in doPrintTest, and its obj holds the
	 * text to show.
	 */
	private static final int HANDLER_MSG_WHAT_CONN_FAIL = 404;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice btDevice;
    private Set<BluetoothDevice> paredDevice;

    private BluetoothPrint bluetoothPrint;
    /**
     * Its view id is switched between buttonConfirm and buttonPrintTest, so this one button drives
     * two different cases of onClick.
     */
    Button buttonConfirm;

    /**
     * Runs at most two workers with five queued tasks behind them, so seven tasks can be pending
     * at once. An eighth, or any task submitted after the shutdown in onDestroy, throws
     * RejectedExecutionException.
     */
    protected ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 2, 500, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(5));

    /**
     * Backs the list view; its indices are the values held in position and passed to the adapter
     * as connect and select positions.
     */
    private List<BluetoothDevice> listDevice = new ArrayList<BluetoothDevice>();
    /**
     * Saved address loaded in onCreate and reloaded in doPrintTest; a discovered device with this
     * address is marked as the connected row.
     */
    private String blueToothAddr;
    private BlueToothDeviceAdapter blueToothDeviceAdapter;
    private BlueToothConnectDialog blueToothConnectDialog;
    private BlueToothConnectMessageDialog blueToothConnectMessageDialog;
    private ConnectThread mConnectThread;

    /**
     * Created during field initialisation on the main thread, so messages are handled on the main
     * looper, where touching views and showing dialogs is allowed.
     */
    private Handler blueToothHandler = new Handler(){
        public void handleMessage(Message msg) {
            // A closed screen shows no dialog; onDestroy has cancelled its connection attempt.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch(msg.what){
                case WHAT_CONNECT_SUCCESS:
                    // The address saved here is that of the device the thread connected to (obj),
                    // even if another row has been tapped since.
                    BluetoothDevice connected = (BluetoothDevice) msg.obj;
                    String connBtAddr = connected.getAddress();
                    LocationUtil.saveStringAttr(PrintActivity.this, "connect bluetooth address", connBtAddr);

                    // BluetoothDevice equality is by address, so the object built by
                    // getRemoteDevice still finds its row; indexOf gives -1 when no row has that
                    // address.
                    blueToothDeviceAdapter.setConnectPos(listDevice.indexOf(connected));
                    // Re-applies the tapped row as selected so the highlight survives the redraw.
                    blueToothDeviceAdapter.setSelectPos(position);
                    blueToothDeviceAdapter.notifyDataSetChanged();
                    AntUtils.sendNotification(PrintActivity.this, R.drawable.i_printer_statusbar, "打印机已绑定");
                    // Same id switch as in onItemClick, so the next tap on this button runs
                    // doPrintTest.
                    buttonConfirm.setText("打印测试");
                    buttonConfirm.setId(R.id.buttonPrintTest);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PrintActivity.this);
                    builder.setTitle("信息");
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage("连接成功");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Because the dialog is not cancelable, back or an outside tap cannot close
                    // it; only the two buttons can, and they do nothing beyond the default
                    // dismiss.
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                case WHAT_CONNECT_FAILURE:
                    AlertDialog.Builder builderFail = new AlertDialog.Builder(PrintActivity.this);
                    builderFail.setTitle("信息");
                    builderFail.setIcon(R.mipmap.ic_launcher);
                    builderFail.setMessage("连接失败");
                    builderFail.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builderFail.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builderFail.setCancelable(false);
                    AlertDialog dialogFail = builderFail.create();
                    dialogFail.show();
                    break;

                case HANDLER_MSG_WHAT_CONN_FAIL:
                    AlertDialog.Builder builderConnFail = new AlertDialog.Builder(PrintActivity.this);
                    builderConnFail.setTitle("信息");
                    builderConnFail.setIcon(R.mipmap.ic_launcher);
                    builderConnFail.setMessage(msg.obj.toString());
                    builderConnFail.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builderConnFail.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builderConnFail.setCancelable(false);
                    AlertDialog dialogConnFail = builderConnFail.create();
                    dialogConnFail.show();
                    break;
                default:
                	break;
            }
        };
    };

    /**
     * Stays -1 until a row is tapped, and the confirm case does nothing while it is still -1.
     */
    private int position = -1;
    private ListView listviewDevice;

    private IntentFilter intentFilter = new IntentFilter();
    private DiscoverBlueToothReceiver discoverBlueToothReceiver = new DiscoverBlueToothReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_find_bluetooth_device);
        // Holds no usable address until a connection has succeeded once.
        blueToothAddr = LocationUtil.getStringAttr(this, "connect bluetooth address");

        findViewById(R.id.buttonFind).setOnClickListener(this);
        findViewById(R.id.buttonBack).setOnClickListener(this);
        buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(this);
        listviewDevice = (ListView) findViewById(R.id.listviewDevice);
        listviewDevice.setOnItemClickListener(this);

        initBluetooth();
        LocationUtil.getStringAttr(this, "connect bluetooth address");
    }

    @Override
    protected void onDestroy() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        try {
            // Still registered while a search runs; after the search it has unregistered itself.
            unregisterReceiver(discoverBlueToothReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Print tasks already submitted still run, but any new execute is rejected.
        threadPoolExecutor.shutdown();
        super.onDestroy();
    }

    private void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        blueToothDeviceAdapter = new BlueToothDeviceAdapter(this, listDevice);
        // Passes this activity as the dialog's listener, so the dialog's connect button reaches
        // onClick as buttonConnect.
        blueToothConnectDialog = new BlueToothConnectDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFind://搜索
                Toast toast = Toast.makeText(getApplicationContext(), "开始搜索", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                findDevice();
                break;
            case R.id.buttonPrintTest:
                doPrintTest();
                break;
            case R.id.buttonDialogConfirm://确认
                blueToothConnectMessageDialog.dismiss();
                break;
            case R.id.buttonConnect:// Dialog确认
                toast = Toast.makeText(getApplicationContext(), "开始连接", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                findDevice();

                // Connects to the row chosen in the connect dialog. A search is restarted first,
                // and ConnectThread stops discovery again before it calls connect.
                int selectPos = blueToothConnectDialog.getSelectPos();
                BluetoothDevice bluetoothDevice = listDevice.get(selectPos);
                String address = bluetoothDevice.getAddress();
                // Android addresses are 17 characters, such as "00:11:22:33:44:55", so this
                // becomes substring(0) and keeps the whole address; a shorter string would throw
                // StringIndexOutOfBoundsException.
                String addressLast = address.substring(address.length() - 17);

                connectBluetooth(addressLast);

                break;
            case R.id.buttonConfirm://连接所选设备
                // Uses the row stored by onItemClick; if no row has been tapped yet, no connection
                // is attempted.
                if (position != -1) {
                    BluetoothDevice selectedDevice = listDevice.get(position);
                    String selectedAddress = selectedDevice.getAddress();
                    String selectedAddressLast = selectedAddress.substring(selectedAddress.length() - 17);

                    connectBluetooth(selectedAddressLast);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);
                }
                break;
            case R.id.buttonBack:
                PrintActivity.this.finish();
                break;
            default:
                break;

        }
    }

    //请求打开手机蓝牙
    private void requestOpenBluetooth() {
        // Only asks the user to turn Bluetooth on; findDevice starts no discovery on this path.
        Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        //可检测时长
        it.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(it, REQUESTCODE_BLUETOOTH_ENABLE);
    }

    //查找设备
    private void findDevice() {
        if (!this.bluetoothAdapter.isEnabled()) {
            //请求开启蓝牙
            requestOpenBluetooth();
        } else {
            // Each search registers the receiver again. Found devices arrive as ACTION_FOUND, and
            // the receiver unregisters itself on ACTION_DISCOVERY_FINISHED.
            listviewDevice.setAdapter(blueToothDeviceAdapter);//设置adapter
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(discoverBlueToothReceiver, intentFilter);
            this.bluetoothAdapter.startDiscovery();
        }
    }

    //更新设备列表
    private void updateParedDevices() {
        paredDevice = this.bluetoothAdapter.getBondedDevices();
        if (paredDevice.size() > 0) {
            listDevice.clear();
            for (BluetoothDevice btDevice : paredDevice) {
                listDevice.add(btDevice);
            }
        }
        blueToothDeviceAdapter.notifyDataSetChanged();
    }

    private void updateParedDevices(BluetoothDevice bluetoothDevice) {

        boolean flag = false;
        for (BluetoothDevice device : listDevice) {
            // The address comparison ignores case, so a device reported again in the same search
            // or a later one is not added twice; the list is still redrawn.
            if (device.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {//已在列表中
                flag = true;
            }
        }
        if(!flag){
            //没有
            btDevice = bluetoothDevice;
            listDevice.add(bluetoothDevice);
            if (bluetoothDevice.getAddress().equalsIgnoreCase(blueToothAddr)) {
                // Example: with three rows, the new device becomes the fourth, size is 4, and
                // connect position 3 marks it as the saved printer.
                int pos = listDevice.size();
                blueToothDeviceAdapter.setConnectPos(pos - 1);
            }
        }
        blueToothDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped row for the confirm case and for the selection that the success
        // handler re-applies.
        this.position = position;
        String blueAddr = LocationUtil.getStringAttr(this, "connect bluetooth address");
        // A row matching the stored address turns the button into the print-test button; any other
        // row turns it back into the connect button.
        if (listDevice.get(position).getAddress().equalsIgnoreCase(blueAddr)) {
            buttonConfirm.setText("打印测试");
            buttonConfirm.setId(R.id.buttonPrintTest);
        } else {
            buttonConfirm.setText("确定");
            buttonConfirm.setId(R.id.buttonConfirm);
        }
        blueToothDeviceAdapter.setSelectPos(position);
        blueToothDeviceAdapter.notifyDataSetChanged();
    }

    //配对连接
    private synchronized void connectBluetooth(String mac) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // propagates out of onClick.
        btDevice = bluetoothAdapter.getRemoteDevice(mac);
        //建立连接
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // 开始一个新的连接
        mConnectThread = new ConnectThread(btDevice);
        mConnectThread.start();
    }

    /**
     * 蓝牙连接线程
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private String TAG = "BluetoothPrintActivity_ConnectThread";
        /** Each attempt has its own socket, so an earlier attempt never closes a later one's. */
        private BluetoothSocket btSocket;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            try {
                // If this throws, btSocket stays null. run() creates a new socket when it is null
                // or not connected.
                btSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
            }
        }

        public void run() {
            setName("ConnectThread");
            try {
                // Covers the socket left by the constructor as well as a constructor that
                // failed.
                if (btSocket == null || !btSocket.isConnected()) {//如果socket不存在或者未连接
                    btSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);//重新获取
                }
                // Discovery is stopped because a search that is still running slows the connection
                // down.
                bluetoothAdapter.cancelDiscovery();
                // Blocks until the link is up or an IOException is thrown, including one caused by
                // cancel closing the socket from another thread.
                btSocket.connect();// 连接
                // An exception from these pairing calls takes the same failure path as a failed
                // connect.
                ClsUtils.setPin(mmDevice.getClass(), mmDevice, "1234");
                ClsUtils.createBond(mmDevice.getClass(), mmDevice);
            } catch (Exception e) {
                try {
                    if (btSocket != null)
                        btSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                blueToothHandler.sendEmptyMessage(WHAT_CONNECT_FAILURE);//发送连接失败
                return;
            }
            // 关闭连接
            try {
                if (btSocket != null)
                    btSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The device goes in obj because the handler saves its address and looks up its row.
            blueToothHandler.sendMessage(blueToothHandler.obtainMessage(WHAT_CONNECT_SUCCESS, mmDevice));//发送连接成功
        }

        /**
         * Closing the socket is the only way to stop run, because it makes a pending connect
         * throw.
         */
        public void cancel() {
            try {
                if (btSocket != null)
                    btSocket.close();
            } catch (IOException e) {
            }
        }
    }

    private void doPrintTest() {
        blueToothAddr = LocationUtil.getStringAttr(this, "connect bluetooth address");
        // Nothing happens until a connection has succeeded once and an address is stored.
        if (!TextUtils.isEmpty(blueToothAddr)) {
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Both the BluetoothPrint and the test text are built on the worker thread.
                    // blueToothHandler is passed along, so that object's messages to it are
                    // handled on the main thread.
                    bluetoothPrint = new BluetoothPrint(PrintActivity.this, blueToothHandler, blueToothAddr);
                    bluetoothPrint.connectedSend(getPrintTestContent());
                }
            });
        }
    }

    private String getPrintTestContent() {
        // Builds the fixed test receipt, one text line per pair of appends, ending with the app
        // version from AntUtils and a closing row of asterisks.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n");
        stringBuffer.append("*打印测试*");
        stringBuffer.append("\n");
        stringBuffer.append("*        *");
        stringBuffer.append("\n");
        stringBuffer.append("*欢迎使用*");
        stringBuffer.append("\n");
        stringBuffer.append("*示例速递*");
        stringBuffer.append("\n");
        stringBuffer.append("*货运叫车APP*");
        stringBuffer.append("\n");
        stringBuffer.append("*示例速递*");
        stringBuffer.append("\n");
        stringBuffer.append("*示例物流*");
        stringBuffer.append("\n");
        stringBuffer.append("*   版本号  *");
        stringBuffer.append("\n");
        stringBuffer.append("*" + AntUtils.getVersionName(this) + "*");
        stringBuffer.append("\n");
        stringBuffer.append("*********");
        stringBuffer.append("\n");
        return stringBuffer.toString();
    }

    class DiscoverBlueToothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so it runs on the main thread, in step with the
            // handler's updates to the same list and adapter.
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(intent.getAction())) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                updateParedDevices(bluetoothDevice);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {//搜索结束
                bluetoothAdapter.cancelDiscovery();//停止搜索
                // Unregistering here lets the next findDevice register again, and the catch in
                // onDestroy covers a receiver that has already been removed.
                context.unregisterReceiver(this);//注销广播
            }
        }
    }
}
