/*
 * Connects an activity to a Bluetooth printer, sends text to it, and reports progress as
 * HANDLER_MSG_WHAT_* messages on the caller's Handler. The two-argument constructor either asks to
 * enable Bluetooth or shows a dialog of paired devices, and picking one starts ConnectThread. The
 * three-argument constructor keeps a saved address, and connectedSend uses it to run
 * ConnectPrintThread, which connects, writes setup commands, streams the text as GB2312 and
 * closes. ConnectThread, ConnectPrintThread and PrintThread all read or replace the btSocket
 * field, so a newer connection changes the socket that older threads and observeConnState see.
 */
package com.elvevio.driver.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.printer.sdk.PrinterInstance;
import com.elvevio.driver.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth Print能力封装
 *
 */
public class BluetoothPrint {
	
	/** 启动开启蓝牙的请求号 */
	public final static int REQUESTCODE_BLUETOOTH_ENABLE = 1;
	/** 启动打开蓝牙设置界面 */
	public final static int REQUESTCODE_BLUETOOTH_OPENSETTING = 2;
	
	/** 注册UUID */
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
	/**
     * 读取数据消息
     */
    public static final int HANDLER_MSG_WHAT_READ = 100;
    /**
     * 写到蓝牙另外一端设备消息处理
     */
    public static final int HANDLER_MSG_WHAT_WRITE = 101;
    /**
     * 蓝牙设备名
     */
    public static final int HANDLER_MSG_WHAT_DEVICE_NAME = 102;
    /**
     * 连接失败
     */
    public static final int HANDLER_MSG_WHAT_CONN_FAIL = 404;
    /**
     * 与蓝牙另外一个设备失去联系消息
     */
    public static final int HANDLER_MSG_WHAT_CONN_OFF = 405;
    /**
     * 蓝牙名
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";	
    
    /**
     * 停止监听连接状态标志
     */
    private boolean isStop = false;
	
	 /** BT适配器 */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the device most recently resolved from an address by connectBluetooth or
     * connectedSend.
     */
    private BluetoothDevice btDevice;
    /**
     * Each new connection attempt overwrites this socket; closeSocket, observeConnState and
     * ConnectThread.cancel act on whatever it holds at that moment.
     */
    private BluetoothSocket btSocket;
    
    /**
     * Being static, this is shared by all instances; the three-argument constructor copies it from
     * PrinterInstance.mPrinter.
     */
    private static PrinterInstance mPrinter;
    
    
    /** 蓝牙连接对话框 */
    private AlertDialog dialog;
    /** 蓝牙名称 */
    private TextView tv_my_device;
    /** 连接的设备适配器 */
    private ArrayAdapter<String> paredDeviceAdapter;
    /** 连接设备列表 */
    private ListView lv_connected_device;
    /** 蓝牙连接列表 */
    private Set<BluetoothDevice> paredDevice;
    /** 无配对设备提示 */
    private TextView tv_no;
    
    /**
     * connectBluetooth keeps this so it can close the previous attempt's socket before starting a
     * new one.
     */
    private ConnectThread mConnectThread;
    /**
     * Each connectedSend call replaces this; earlier print threads keep running.
     */
    private ConnectPrintThread mPrintThread;

    private Activity activity;
    
    /**
     * Every status message from this class goes here, so it must be non-null before any thread
     * runs.
     */
    private Handler feeOverHandler;
    //蓝牙保存地址
    private String blueToothAddr;
    
    
    /**
     * 构造函数
     * @param activity
     */
    public BluetoothPrint(Activity activity, Handler feeOverHandler){
    	// If Bluetooth is on, the paired-device dialog opens at once; otherwise only the enable
    	// request is sent, and nothing in this class reopens the dialog afterwards.
    	this.activity = activity;
    	this.feeOverHandler = feeOverHandler;	
    	// 检查是否有BT模块
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 配置已经配对过的适配器
        paredDeviceAdapter = new ArrayAdapter<String>(activity, R.layout.item_bluetooth_list);
        
        // 判断BT是否开启
        if (!bluetoothAdapter.isEnabled()) {
        	// 申请开启蓝牙
        	requestOpenBluetooth();
        	
        } else {
        	showConnectDevice();
        }
    }
    
    /**
     * 
     * @param activity
     * @param feeOverHandler
     * @param blueToothAddr
     */
    public BluetoothPrint(Activity activity, Handler feeOverHandler, String blueToothAddr){
    	this.activity = activity;
    	// This path shows no dialog; printing goes through connectedSend, which needs this string
    	// to end with a 17-character device address.
    	this.blueToothAddr = blueToothAddr;
    	this.feeOverHandler = feeOverHandler;	
    	// 检查是否有BT模块
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 配置已经配对过的适配器
        paredDeviceAdapter = new ArrayAdapter<String>(activity, R.layout.item_bluetooth_list);
        
        bluetoothAdapter.startDiscovery();
        //初始化printer	
  		mPrinter = PrinterInstance.mPrinter;
        
        // 判断BT是否开启
        if (!bluetoothAdapter.isEnabled()) {
        	// 申请开启蓝牙
        	requestOpenBluetooth();
        	
        } 
    }
    
	/**
     * 申请请求开启BT
     */
    private void requestOpenBluetooth() {
    	// 申请开启蓝牙
    	Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	it.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    	// The user's answer arrives in the activity's onActivityResult under
    	// REQUESTCODE_BLUETOOTH_ENABLE; this class does not watch for it.
    	activity.startActivityForResult(it, REQUESTCODE_BLUETOOTH_ENABLE);
    	
    }
	/**
	 * 针对打印机连接设备
	 */
	private void showConnectDevice() {
		// 启动查找设备
        bluetoothAdapter.startDiscovery();
        
        // 显示已经连接的设备
        if (dialog == null) {
        	 // The dialog and its views are built once per instance; later calls only refresh the
        	 // adapter name and the paired list before showing it again.
        	 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
             dialogBuilder.setTitle("连接设备");
             // 获取适配器
             View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_bluetooth_connect, null);
             dialogBuilder.setView(dialogView);
             
             // 蓝牙名称
             tv_my_device = (TextView)dialogView.findViewById(R.id.tv_my_device);
             tv_my_device.setText(bluetoothAdapter.getName());
             
             TextView tv_search = (TextView)dialogView.findViewById(R.id.tv_search_device);
             tv_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // 跳转打开设置界面
			        Intent intent_conn = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			        // The settings screen reports back to the activity under
			        // REQUESTCODE_BLUETOOTH_OPENSETTING; the list here is refreshed only when
			        // showConnectDevice runs again.
			        activity.startActivityForResult(intent_conn, REQUESTCODE_BLUETOOTH_OPENSETTING);
				}
			});
             
             tv_no = (TextView)dialogView.findViewById(R.id.tv_no);
             lv_connected_device = (ListView)dialogView.findViewById(R.id.lv_connected_device);
             lv_connected_device.setAdapter(paredDeviceAdapter);
             lv_connected_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					String info = ((TextView) arg1).getText().toString();
					// updateParedDevices builds each row as name, newline, address, and an address
					// such as 00:11:22:33:44:55 is 17 characters, so the last 17 characters are
					// the address whatever the name.
					String address = info.substring(info.length() - 17);
					// 连接
					connectBluetooth(address);
					// The dialog closes at once; the connection result arrives later on
					// feeOverHandler.
					dialog.dismiss();
				}
			});

             dialog = dialogBuilder.create();
        }
        
        tv_my_device.setText(bluetoothAdapter.getName());
        // 更新配对过的设备
        updateParedDevices();
        dialog.show();
        
	}
	
	/**
     * 更新配对过的设备
     */
    private void updateParedDevices() {
        
        // This returns bonded devices only, not those found by the discovery started above.
        paredDevice = bluetoothAdapter.getBondedDevices();
        paredDeviceAdapter.clear();
        
        // An empty set shows the tv_no hint instead of rows; tv_no stays null until the dialog has
        // been built.
        if (paredDevice.size() > 0) {
        	
        	// 展示点击列表
        	if (tv_no != null) {
        		tv_no.setVisibility(View.GONE);
        	}
        	
            for (BluetoothDevice btDevice : paredDevice) {
                paredDeviceAdapter.add(btDevice.getName() + "\n" + btDevice.getAddress());
            }
        } else {
        	
        	if (tv_no != null) {
        		tv_no.setVisibility(View.VISIBLE);
        	}
        }
        paredDeviceAdapter.notifyDataSetChanged();
    }

    
    /**
     * 连接BT
     * @param address
     */
    private synchronized void connectBluetooth(String address) {
    	//通过蓝牙地址连接  绑定蓝牙设备
        btDevice = bluetoothAdapter.getRemoteDevice(address);
        // 取消当前连接
        if (mConnectThread != null) {
        	// This closes btSocket, which normally still holds the previous attempt's socket, and
        	// so ends a connect blocked on it.
        	mConnectThread.cancel();
        	mConnectThread = null;
        }
        // 连接
        mConnectThread = new ConnectThread(btDevice);
        mConnectThread.start();
    }

    /**
     * 直接点击打印调用此方法
     * @param printContent
     */
    public synchronized void connectedSend(String printContent) {
    	
    	//取保存地址的后17位作为蓝牙地址
    	String address =  blueToothAddr.substring(blueToothAddr.length()-17);
    	//通过蓝牙地址连接  绑定蓝牙设备
        btDevice = bluetoothAdapter.getRemoteDevice(address);

        // 连接
        mPrintThread = new ConnectPrintThread(btDevice, printContent);
        // Needs blueToothAddr from the three-argument constructor, at least 17 characters long.
        // The thread connects, prints and closes the socket itself, so each call is one complete
        // print job.
        mPrintThread.start();
    }
    
    /**
     * 关闭蓝牙连接
     */
    private void closeSocket() {
    	try {
			// Only a connected socket is closed and cleared; an unconnected one stays in the
			// field, and IOException is ignored.
			if (btSocket != null && btSocket.isConnected()) {
				btSocket.close();
				btSocket = null;
			}
		} catch (IOException e) {
		}
    }
    
    /**
     * 监听蓝牙连接状态
     * 每200ms检查一次，未连接时发送断开消息**/
    public void observeConnState() {
		// This polls every 200 ms until it finds no connected socket; it then sends CONN_OFF once
		// and stops. Each call watches anew.
		isStop = false;
		// The thread reads btSocket again on each pass, so it checks whichever socket the latest
		// connection stored.
		new Thread() {
			@Override
			public void run() {
				while(!isStop){
					if(btSocket==null || !btSocket.isConnected()){
						 feeOverHandler.sendEmptyMessage(HANDLER_MSG_WHAT_CONN_OFF);
						 isStop = true;
					}
					try {
						// An interrupt is only logged; the loop goes on until isStop is set.
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
    
    
    /**
     * 打印数据
     */
    private class PrintThread extends Thread {
        private String TAG = "BluetoothActivity_ConnectedThread";

        private InputStream mmInStream;
        private String printContent ;//打印内容
        private OutputStream mmOutStream;//输出流
        private String charset = "GB2312";
        
        /**
         * Takes the socket's output stream and encodes the content as GB2312 into an in-memory
         * stream; on IOException the fields stay null, and run then fails into its catch block.
         */
        public PrintThread(BluetoothSocket socket,String printContent) {
        	//字符串转输入流
            try {
				mmOutStream = socket.getOutputStream();
				mmInStream = new ByteArrayInputStream(printContent.getBytes(charset));
				this.printContent = printContent;
			} catch (IOException e) {
				
			} 
        }

        public void run() {
            byte[] buffer;//存储打印内容
            buffer = new byte[512];
            int length = 0;
            
            try {
            	while((length = mmInStream.read(buffer)) > 0){
            		// Trimming to the count read keeps stale bytes out of the last chunk; for
            		// example, 1100 bytes go out as 512, 512 and 76, and the next read returns -1.
            		buffer = Arrays.copyOf(buffer,length);
				 	this.write(buffer);
                }
        		
            	// Completion is reported as CONN_OFF, the same code observeConnState sends when
            	// the link is gone.
            	feeOverHandler.sendEmptyMessage(HANDLER_MSG_WHAT_CONN_OFF);
                mmInStream.close();
	            btSocket.close();
			} catch (Exception e) {
				
				e.printStackTrace();
				try {
	                
					if(btSocket!=null){
						btSocket.close();
					}
					// Any failure, including a null stream left by the constructor, closes
					// btSocket and reports CONN_FAIL with no obj.
					feeOverHandler.sendEmptyMessage(HANDLER_MSG_WHAT_CONN_FAIL);
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
        }

        /**
         * write to output
         */
        public void write(byte[] buffer) {
            try {
                // Write errors are dropped, so run keeps looping and still reports completion.
                mmOutStream.write(buffer);
            } catch (IOException e) {
            }
        }
    }
    /**
     * 执行连接
     */
    private class ConnectThread extends Thread {

        private String TAG = "BluetoothPrintActivity_ConnectThread";
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            setName("ConnectThread");

            try {
            	
            	// UUID 注册的服务UUID 建立交互
				btSocket = mmDevice
				        .createRfcommSocketToServiceRecord(MY_UUID);
				
				if ((btSocket == null) || (!btSocket.isConnected())) {
			            btSocket = mmDevice
			                    .createRfcommSocketToServiceRecord(MY_UUID);
		        }
				
				// 取消搜索
				bluetoothAdapter.cancelDiscovery();
				// 连接
				btSocket.connect();
			} catch (Exception e) {
				
				e.printStackTrace();
				// Failure goes to the handler with a text obj; nothing is thrown to
				// connectBluetooth.
				Message msg = feeOverHandler.obtainMessage(HANDLER_MSG_WHAT_CONN_FAIL, "蓝牙连接失败!");
				feeOverHandler.sendMessage(msg);
				return;
			}
            
            
            //蓝牙机连接成功
            Message msg = feeOverHandler.obtainMessage(HANDLER_MSG_WHAT_DEVICE_NAME);
            Bundle bundle = new Bundle();
            // The key named for an address carries the device name here.
            bundle.putString(EXTRA_DEVICE_ADDRESS, mmDevice.getName());
            msg.setData(bundle);
            feeOverHandler.sendMessage(msg);


        }
        
        public void cancel() {
            try {
                // Closes the shared btSocket field, not a socket this thread keeps for itself.
                btSocket.close();
            } catch (IOException e) {
            }
        }
    }
    
 // 连接蓝牙打印(新的)
    private class ConnectPrintThread extends Thread {
        private String TAG = "BluetoothActivity_ConnectedThread";

        private BluetoothDevice mmDevice; //蓝牙设备
        private InputStream mmInStream; //输入流
        private OutputStream mmOutStream;//输出流
        private String printContent ;//打印内容
        private String charset = "GB2312";
        
        public ConnectPrintThread(BluetoothDevice device,String printContent) {
        	
        		//字符串转输入流
		            try {
						// Only UnsupportedEncodingException can occur here; it leaves mmInStream
						// null, so run's read throws inside its try and the socket is closed.
						mmDevice = device;
						mmInStream = new ByteArrayInputStream(printContent.getBytes(charset));
						this.printContent = printContent;
					} catch (IOException e) {
						
					} 
        }
        
        /**
         * 执行连接 
         * @return
         */
         private boolean connect() {
        	 	// Only a failed reflective fallback sets this to false; because the return sits in
        	 	// finally, no exception leaves this method.
        	 	boolean isConnect = true;
        	 try {
				// 取消搜索
        		 bluetoothAdapter.cancelDiscovery();
				// UUID 注册的服务UUID 建立交互
        		 btSocket = mmDevice
						.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					
					// The secure socket is tried only if the insecure factory returned null; the
					// output stream is taken before connect.
					if (btSocket == null ) {
					    btSocket = mmDevice
						        .createRfcommSocketToServiceRecord(MY_UUID);
					}

					// 输出流
					mmOutStream = btSocket.getOutputStream();
					// 连接
					btSocket.connect();
					
				 
			} catch (Exception e) {
				//连接失败，关闭后改用反射方式重试
				  if (btSocket != null) { 
					    btSocket.close(); 
					    btSocket = null;
				  }
					isConnect = true;
					e.printStackTrace(); 
					
					//另一连接方式
					try {
						// Calls the device's createRfcommSocket by reflection with channel 1
						// instead of looking the service up by UUID, and connects after a 500 ms
						// pause following the close of the first socket.
						btSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice,new Object[]{1});
						Thread.sleep(500);
						btSocket.connect();
						// The stream taken above belongs to the closed first socket.
						mmOutStream = btSocket.getOutputStream();
					} catch (Exception e1) {
						isConnect = false;
						e1.printStackTrace();
						if (btSocket != null) {
							btSocket.close();
						}
					}

					
			} finally{
				return isConnect;
			}
				
		}

        public void run() {

            byte[] buffer;//存储打印内容
            // 开始连接
            boolean isConnect = connect();
            if (!isConnect) {
            	// Only a connect failure reaches the handler; the print stage below sends no
            	// message on success or on error.
            	feeOverHandler.sendMessage(feeOverHandler.obtainMessage(HANDLER_MSG_WHAT_CONN_FAIL, "打印机连接失败!"));

			} else {
				// 设置参数
				this.write(string2bytes("0x1B 0x33 0x00"));
				this.write(string2bytes("0x1B 0x4D 0x00"));
				this.write(string2bytes("0x1B 0x64 0x0C"));
				this.write(string2bytes("0x1B 0x4A 0x01"));
				this.write(string2bytes("0x1B 0x61 0x02"));
				// After the setup bytes, the text goes out in 512-byte chunks trimmed to the count
				// read, then one trailing command byte, and then the streams and socket are
				// closed.
				buffer = new byte[512];
				int length = 0;
				try {
					while ((length = mmInStream.read(buffer)) > 0) {
						buffer = Arrays.copyOf(buffer, length);
						this.write(buffer);
					}
					this.write(string2bytes("0x0C"));
					mmInStream.close();
					mmOutStream.close();
					btSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {

						if (btSocket != null) {
							btSocket.close();
						}

					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
        }
        
        /**
         * 将0x13(String) --> 0x13(byte)
         * @param content 命令数组
         * @return
         */
        public byte[] string2bytes(String content){
            // Each 'x' takes the next two characters as high and low hex digits; every other
            // character, including the '0' before 'x' and spaces, is skipped. For example, "0xA5
            // 0x0c" gives 10*16+5 = 165, stored as (byte)-91, then 0*16+12 = 12.
            char[] chars = content.toCharArray();
            byte[] tempByte = new byte[512];
            int index = 0;
            
            tempByte[0] = 0x34;
			try {
				for (int i = 0; i < chars.length; i++) {
					if (chars[i] == 'x') {
						// For high digits 8 to F the cast wraps: A gives (byte)160 = -96, and
						// adding low 5 gives -91, which has the same bits as 0xA5.
						byte hight = (byte) ((char2Int(chars[i + 1])) * 16);
						byte low = (byte) (char2Int(chars[i + 2]));
						tempByte[index++] = (byte) (hight + low);
					}
				}
				
				// retByte holds exactly the parsed bytes; input with no 'x' gives an empty array.
				byte[] retByte = new byte[index];  
				System.arraycopy(tempByte, 0, retByte, 0, index);
				return retByte;
			} catch (Exception e) {
				e.printStackTrace();
			}
            return tempByte;
        }
        
        private int char2Int(char data){
            // Hex digit characters map to 0 to 15, for example 'B' (0x42) - 0x37 = 11 and 'b'
            // (0x62) - 0x57 = 11; any other character is returned as its own code.
            if ((data >= 0x30) && (data <= 0x39)) { // 0(0x30) ~ 9(0x39)
                data -= 0x30;
            } else if ((data >= 0x41) && (data <= 0x46)) { // A(0x41) ~F(0x46)
                data -= 0x37;
            } else if ((data >= 0x61) && (data <= 0x66)) { // a(0x61) ~ f(0x66)
                data -= 0x57;
            }
            return data;
        }

        /**
         * write to output
         */
        public void write(byte[] buffer) {
            try {
                // IOException is ignored, so run does not notice if the link drops mid-print.
                mmOutStream.write(buffer);
            } catch (IOException e) {
            }
        }

    }
    
 // 连接蓝牙打印
    private class SPRTPrintThread extends Thread{
    	/**
    	 * Printing through the printer SDK: the constructor gets a PrinterInstance for the device
    	 * and handler, and run prints the text only when openConnection returns true. Any handler
    	 * messages here come from PrinterInstance, not from this class.
    	 */
    	private BluetoothDevice bluetoothDevice;
    	private Handler handler;
    	private PrinterInstance printerInstance;
    	private String printContent ;//打印内容
    	/**
    	 * 构造器
    	 * @param bluetoothDevice
    	 */
    	public SPRTPrintThread(BluetoothDevice bluetoothDevice,Handler handler,String printContent){
    		this.bluetoothDevice = bluetoothDevice;
    		this.handler = handler;
    		this.printContent = printContent;
    		printerInstance = PrinterInstance.getPrinterInstance(bluetoothDevice, handler);
    	}
    	
    	/**
    	 * 开启线程
    	 */
    	public void run(){
    		// 开始连接
			boolean isConnect = printerInstance.openConnection();
			if (isConnect) {
				printerInstance.printText(printContent);
			}
    	}
    }
}
