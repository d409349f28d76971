/*
 * Drives printing end to end under Robolectric: PrintActivity finds, picks and binds a printer and
 * prints a test page; a detail page's bridge prints a receipt to the saved printer; BluetoothPrint
 * lists paired devices and watches the connection; and the two connect dialogs run their
 * listeners. ShadowPrinter decides per address how every opened socket behaves, and tests read
 * what the app wrote from the last socket. Static shadow state is reset before each test, and the
 * bound printer's address is read and written through LocationUtil under SAVED.
 */
package com.elvevio.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.elvevio.driver.activity.DetailActivity;
import com.elvevio.driver.activity.MainActivity;
import com.elvevio.driver.activity.PrintActivity;
import com.elvevio.driver.amap.LocationUtil;
import com.elvevio.driver.base.BluetoothPrint;
import com.elvevio.driver.delegate.BaseWebviewDelegate;
import com.elvevio.driver.widget.BlueToothConnectDialog;
import com.elvevio.driver.widget.BlueToothConnectMessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers ShadowPrinter so every BluetoothDevice in these tests goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTest.ShadowPrinter.class)
public class PrintTest {

    /**
     * Printers known by address, as the system knows them: a printer in reach keeps each RFCOMM socket that
     * the app opens to it; one out of reach refuses them. The next `refused` sockets are refused too. A slow
     * printer holds each connect until the test lets it go; a printer held in pairing fails to pair once its
     * latch is let go.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowPrinter extends ShadowBluetoothDevice {
        /**
         * Device names by address, filled by device() and returned by getName.
         */
        static final Map<String, String> names = new ConcurrentHashMap<String, String>();
        /**
         * Every socket the app opened, in order; tests look at the last one or count them.
         */
        static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
        /**
         * When set, every new socket is closed before the app gets it.
         */
        static volatile boolean outOfReach;
        /**
         * Decremented on each open while the printer is in reach; see open() for how a count of 1
         * refuses exactly one socket.
         */
        static volatile int refused;
        /**
         * Addresses whose sockets block in connect until a test calls unblockConnect.
         */
        static final Set<String> slow = ConcurrentHashMap.newKeySet();
        /**
         * Latches per address; createBond takes one out, so only the first pairing attempt on an
         * address is held.
         */
        static final Map<String, CountDownLatch> pairing = new ConcurrentHashMap<String, CountDownLatch>();

        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected String getName() {
            return names.get(device.getAddress());
        }

        /**
         * Shared by all three socket factories, so each kind of socket the app tries obeys the
         * same rules.
         */
        private BluetoothSocket open() throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Post-decrement: with refused = 1 the first open sees 1 > 0 and is refused, leaving
            // 0; the next sees 0 and connects. While outOfReach holds, the short circuit leaves
            // refused untouched.
            if (outOfReach || refused-- > 0) {
                socket.close(); // a closed socket refuses to connect
            }
            if (slow.contains(device.getAddress())) {
                // Set before the socket is handed over, so the app's connect call waits.
                shadowOf(socket).blockConnect();
            }
            sockets.add(socket);
            return socket;
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open();
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return open();
        }

        @Override
        @Implementation
        protected boolean createBond() {
            // remove, not get, so a second pairing attempt on the same address goes through.
            CountDownLatch held = pairing.remove(device.getAddress());
            if (held != null) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                }
                throw new IllegalStateException("pairing refused");
            }
            return super.createBond();
        }
    }

    /**
     * Preference key under which the bound printer's address is saved.
     */
    private static final String SAVED = "connect bluetooth address";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Field initializers run before setUp, so both names are in names before any test starts.
     */
    private final BluetoothDevice first = device("00:11:22:33:44:01", "P-01");
    private final BluetoothDevice second = device("00:11:22:33:44:02", "P-02");

    @Before
    public void setUp() {
        // The shadow fields are static and outlive each test, so every one is reset here.
        ShadowPrinter.sockets.clear();
        ShadowPrinter.outOfReach = false;
        ShadowPrinter.refused = 0;
        ShadowPrinter.slow.clear();
        ShadowPrinter.pairing.clear();
        // Bluetooth starts on in every test; the one check that needs it off switches it later.
        shadowOf(adapter).setEnabled(true);
    }

    private static BluetoothDevice device(String address, String name) {
        // getName reads from names, so the device needs no other setup.
        ShadowPrinter.names.put(address, name);
        return ShadowBluetoothDevice.newInstance(address);
    }

    /** What the app wrote to the last socket, once it has closed it. */
    private static byte[] printed() throws Exception {
        // Waiting for the socket to be closed as well as non-empty means the whole page has been
        // written.
        assertTrue(Waiting.until(() -> {
            BluetoothSocket last = ShadowPrinter.sockets.isEmpty() ? null : ShadowPrinter.sockets.get(ShadowPrinter.sockets.size() - 1);
            return last != null && !last.isConnected() && available(last) > 0;
        }, 5000));
        return shadowOf(ShadowPrinter.sockets.get(ShadowPrinter.sockets.size() - 1)).getOutputStreamSink().readAllBytes();
    }

    private static int available(BluetoothSocket socket) {
        try {
            return shadowOf(socket).getOutputStreamSink().available();
        } catch (IOException e) {
            // Treated as nothing written, so the poll keeps waiting.
            return 0;
        }
    }

    private static String latestDialogMessage() throws Exception {
        // Waits up to 5 s for a dialog, since the connect result arrives asynchronously.
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private ActivityController<PrintActivity> searchAndPick(int row) {
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class).setup();
        PrintActivity print = controller.get();
        print.findViewById(R.id.buttonFind).performClick();
        assertTrue(adapter.isDiscovering());
        // first is reported twice; the list is expected to hold it once, so row 0 is first and row
        // 1 is second.
        for (BluetoothDevice found : Arrays.asList(first, first, second)) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Runs the receivers for the queued broadcasts before a row is picked.
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) print.findViewById(R.id.listviewDevice)).performItemClick(row);
        // The controller is returned so a test can drive the activity's lifecycle.
        return controller;
    }

    @Test
    public void printerScreenFindsConnectsAndPrintsATestPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // gotoPrint on the base bridge opens PrintActivity.
        new BaseWebviewDelegate(main).gotoPrint();
        assertEquals(PrintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With first saved as bound, row 0 must show the connected color.
        LocationUtil.saveStringAttr(app, SAVED, first.getAddress());
        PrintActivity print = searchAndPick(1).get();
        ListView list = print.findViewById(R.id.listviewDevice);
        assertEquals(2, list.getAdapter().getCount());
        View saved = list.getAdapter().getView(0, null, list);
        assertEquals(app.getColor(R.color.item_connected), ((ColorDrawable) saved.getBackground()).getColor());

        Button confirm = print.findViewById(R.id.buttonConfirm);
        assertEquals("确定", confirm.getText().toString());
        // Connects to second, the row picked by searchAndPick(1).
        confirm.performClick();
        // a row tapped while the connection runs does not change which printer is bound
        shadowOf(list).performItemClick(0);
        assertEquals("连接成功", latestDialogMessage());
        // The saved address moves to the newly connected printer.
        assertEquals(second.getAddress(), LocationUtil.getStringAttr(app, SAVED));
        // After binding, the confirm button's label changes to the print-test text.
        assertEquals("打印测试", confirm.getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification bound = shadowOf(notifications).getAllNotifications().get(0);
        // Binding also posts a status-bar notification.
        assertEquals("打印机已绑定", shadowOf(bound).getContentText().toString());

        print.findViewById(R.id.buttonPrintTest).performClick();
        byte[] page = printed();
        // The page starts with a fixed 15-byte prefix and ends with a single 0x0C byte; the text
        // between is GB2312.
        assertArrayEquals(new byte[]{0x1B, 0x33, 0x00, 0x1B, 0x4D, 0x00, 0x1B, 0x64, 0x0C, 0x1B, 0x4A, 0x01, 0x1B, 0x61, 0x02},
                Arrays.copyOf(page, 15));
        // Offset 15 and length - 16 skip the prefix and the final byte.
        String text = new String(page, 15, page.length - 16, "GB2312");
        assertTrue(text, text.contains("*打印测试*") && text.contains("*V100*"));
        assertEquals(0x0C, page[page.length - 1]);
    }

    @Test
    public void printerOutOfReachFailsToConnect() throws Exception {
        // Every socket is refused, so the confirm fails.
        ShadowPrinter.outOfReach = true;
        PrintActivity print = searchAndPick(0).get();
        print.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("连接失败", latestDialogMessage());
        // No address is saved after a failed connect.
        assertEquals("", LocationUtil.getStringAttr(app, SAVED));
    }

    @Test
    public void aFailingEarlierAttemptLeavesTheNewConnectionAlone() throws Exception {
        // first is held in pairing and second is slow, so each attempt stays open while the next
        // starts.
        CountDownLatch pairingFirst = new CountDownLatch(1);
        ShadowPrinter.pairing.put(first.getAddress(), pairingFirst);
        ShadowPrinter.slow.add(second.getAddress());
        PrintActivity print = searchAndPick(0).get();
        print.findViewById(R.id.buttonConfirm).performClick();
        // The counts 2 and 4 are the sockets the two attempts have opened by the time each is
        // waiting.
        assertTrue(Waiting.until(() -> ShadowPrinter.sockets.size() == 2, 5000));
        Thread.sleep(200); // the first attempt is pairing

        shadowOf((ListView) print.findViewById(R.id.listviewDevice)).performItemClick(1);
        print.findViewById(R.id.buttonConfirm).performClick();
        assertTrue(Waiting.until(() -> ShadowPrinter.sockets.size() == 4, 5000));
        Thread.sleep(200); // the second attempt is connecting
        // The first attempt now fails while the second is still connecting.
        pairingFirst.countDown();
        Thread.sleep(200);
        // Index 3, the fourth socket, belongs to the second attempt; letting it connect must bind
        // second despite the earlier failure.
        shadowOf(ShadowPrinter.sockets.get(3)).unblockConnect();
        assertTrue(Waiting.until(() -> second.getAddress().equals(LocationUtil.getStringAttr(app, SAVED)), 5000));
        assertEquals("连接成功", latestDialogMessage());
    }

    @Test
    public void leavingThePrinterScreenWhileConnectingShowsNoDialog() throws Exception {
        CountDownLatch pairingFirst = new CountDownLatch(1);
        ShadowPrinter.pairing.put(first.getAddress(), pairingFirst);
        ActivityController<PrintActivity> controller = searchAndPick(0);
        controller.get().findViewById(R.id.buttonConfirm).performClick();
        assertTrue(Waiting.until(() -> ShadowPrinter.sockets.size() == 2, 5000));
        // Leaves and destroys the screen before the pending attempt fails.
        controller.get().findViewById(R.id.buttonBack).performClick();
        controller.pause().stop().destroy();
        pairingFirst.countDown();
        // Expects the full second to pass with no dialog shown for the destroyed screen.
        assertFalse(Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000));
    }

    @Test
    public void receiptGoesToTheSavedPrinter() throws Exception {
        DetailActivity page = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("url", "driver/order/order_list.html")).setup().get();
        // DetailActivity's bridge is used through its BaseWebviewDelegate type.
        BaseWebviewDelegate bridge = (BaseWebviewDelegate) shadowOf(AppStartTest.webView(page)).getJavascriptInterface(MainActivity.JS_BRIDGE);
        String[] receipt = {"B1", "86", "2026-03-05 08:30:00", "2026-03-05 09:15:00", "12.5", "20", "3725", "浙A12345", "6", "10", "D1"};
        // With nothing saved, startPrint returns the no-printer message instead of printing.
        assertEquals("没有设置打印机,请到工具-打印机设置中去设置打印机!", startPrint(bridge, receipt));

        LocationUtil.saveStringAttr(app, SAVED, first.getAddress());
        assertEquals("开始打印!", startPrint(bridge, receipt));
        byte[] printed = printed();
        // The printed fields are reordered, the date and time parts of the two timestamps are
        // split apart, distance gets km and amounts get 元; the seventh field, 3725 seconds,
        // appears as 01:02:05.
        String text = "浙A12345\nD1\n2026-03-05\n08:30\n09:15\n20元\n12.5km\n01:02:05\n86元\n6元      10元\n";
        assertEquals(text, new String(printed, 15, printed.length - 16, "GB2312"));

        // the first socket is refused: the receipt goes out over the fallback socket
        ShadowPrinter.refused = 1;
        startPrint(bridge, receipt);
        printed = printed();
        assertEquals(text, new String(printed, 15, printed.length - 16, "GB2312"));

        ShadowPrinter.outOfReach = true;
        startPrint(bridge, receipt);
        // The failure arrives later as a toast, so the test polls for it.
        assertTrue(Waiting.until(() -> "打印机连接失败!".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static String startPrint(BaseWebviewDelegate bridge, String[] a) {
        // Passes the eleven receipt fields in array order.
        return bridge.startPrint(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10]);
    }

    @Test
    public void pairedDeviceDialogConnectsAndConnectionStateIsWatched() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Message> messages = new CopyOnWriteArrayList<Message>();
        // Handler on the main looper; each message is copied because the original is recycled
        // after handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // Only second is paired, so the paired list has one row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(second));
        // Creating BluetoothPrint with Bluetooth on shows the paired-device dialog.
        BluetoothPrint bluetoothPrint = new BluetoothPrint(activity, handler);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        ListView paired = dialog.findViewById(R.id.lv_connected_device);
        shadowOf(paired).performItemClick(0);
        assertTrue(Waiting.until(() -> !messages.isEmpty(), 5000));
        assertEquals(BluetoothPrint.HANDLER_MSG_WHAT_DEVICE_NAME, messages.get(0).what);
        // The key EXTRA_DEVICE_ADDRESS carries the device name here.
        assertEquals("P-02", messages.get(0).getData().getString(BluetoothPrint.EXTRA_DEVICE_ADDRESS));
        assertFalse(dialog.isShowing());

        messages.clear();
        // A fresh watch on second reports CONN_OFF first.
        new BluetoothPrint(activity, handler, second.getAddress()).observeConnState();
        assertTrue(Waiting.until(() -> !messages.isEmpty(), 5000));
        assertEquals(BluetoothPrint.HANDLER_MSG_WHAT_CONN_OFF, messages.get(0).what);
        // the loss is told once, and the watch ends
        Waiting.until(() -> messages.size() > 1, 1000);
        assertEquals(1, messages.size());

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, construction asks the system to enable it through
        // startActivityForResult.
        new BluetoothPrint(activity, handler);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bluetoothDialogsRunTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> clicks = new CopyOnWriteArrayList<View>();
        BlueToothConnectDialog connect = new BlueToothConnectDialog(activity, clicks::add);
        connect.show();
        // Touching the password field must bring up the soft keyboard.
        connect.findViewById(R.id.editTextPassWord).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        connect.findViewById(R.id.buttonConnect).performClick();
        assertEquals(R.id.buttonConnect, clicks.get(0).getId());

        BlueToothConnectMessageDialog message = new BlueToothConnectMessageDialog(activity, clicks::add, "已连接 P-02");
        message.show();
        // The countdown has not run out after 10 s: the listener has still run only for the
        // connect tap.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, clicks.size());
        // By 12 s the countdown has reached 0, pressed confirm itself and closed the dialog.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("确定(0)", ((Button) message.findViewById(R.id.buttonDialogConfirm)).getText().toString());
        assertEquals(R.id.buttonDialogConfirm, clicks.get(1).getId());
        assertFalse(message.isShowing());

        // tapped at the countdown's end and closed by its caller, it runs the listener only for the tap
        BlueToothConnectMessageDialog[] closed = new BlueToothConnectMessageDialog[1];
        closed[0] = new BlueToothConnectMessageDialog(activity, v -> {
            clicks.add(v);
            closed[0].dismiss();
        }, null);
        closed[0].show();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        closed[0].findViewById(R.id.buttonDialogConfirm).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, clicks.size());
    }
}
