/*
 * Drives BluetoothController directly against a Robolectric shadow HC-05 whose socket output is a
 * CarEnd, and records each state callback as "deviceName|detail". Each test connects through
 * connect(), which waits with until() for the expected newest detail. It then sends, stops or
 * disconnects and reads the bytes the car end received, in order. CarEnd's hold, awaitStalledWrite
 * and release freeze one write partway through, so later commands queue up behind it.
 */
package com.torvenex.smartcarremote;

import static com.torvenex.smartcarremote.CarEnd.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The rules the jobs rest on, through BluetoothController with a paired shadow HC-05. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    /**
     * Every onStateChanged call appends here, and lastDetail reads only the newest entry.
     */
    private final List<String> details = new ArrayList<>();
    private final BluetoothController controller = new BluetoothController(new BluetoothController.Listener() {
        @Override
        public void onStateChanged(BluetoothController.State state, String deviceName, String detail) {
            // The pipe lets a test match name and detail as one string; an empty name leaves a
            // leading "|".
            details.add(deviceName + "|" + detail);
        }

        @Override
        public void onCommandSent(char command) {
        }
    });
    private final CarEnd car = new CarEnd();
    private final Application application = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;
    private BluetoothSocket socket;

    @Before
    public void pairCar() throws Exception {
        device = ShadowBluetoothDevice.newInstance("98:D3:31:F5:2A:10");
        shadowOf(device).setName("HC-05");
        // With this set, the shadow device refuses calls when BLUETOOTH_CONNECT is missing, which
        // the deny case at the end of the fallback test relies on.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The returned socket is the one the controller will get, so tests can close its input or
        // check isConnected.
        socket = car.installOn(device);
    }

    @After
    public void shutDown() {
        // Releasing first lets any write held by hold() finish, so shutdown does not wait behind
        // it.
        car.release();
        controller.shutdown();
    }

    private String lastDetail() {
        // Returns an empty string before any callback, so until() conditions can call equals
        // without a null check.
        return details.isEmpty() ? "" : details.get(details.size() - 1);
    }

    private void connect(String expectedDetail) throws InterruptedException {
        controller.connect(device);
        until(() -> lastDetail().equals("HC-05|" + expectedDetail));
    }

    @Test
    public void onlyCarCommandBytesAreWritten() throws Exception {
        connect("经典蓝牙 SPP 已连接");
        // 'X' and a null command are not car bytes; only 'F' is expected, and nextSoon returning
        // null shows nothing else arrives within 300 ms.
        controller.send('X');
        controller.send((CarCommand) null);
        controller.send('F');
        assertEquals(Character.valueOf('F'), car.next());
        assertNull(car.nextSoon());
        assertEquals("未知指令", CarCommand.labelFor('X'));
        assertEquals("前进", CarCommand.labelFor('F'));
    }

    @Test
    public void commandsQueuedBeforeEmergencyStopOrDisconnectAreDropped() throws Exception {
        connect("经典蓝牙 SPP 已连接");
        // FORWARD sticks inside write while BACKWARD waits behind it. After release the car sees F
        // and then S, so the queued BACKWARD was dropped by the emergency stop.
        car.hold();
        controller.send(CarCommand.FORWARD);
        car.awaitStalledWrite();
        controller.send(CarCommand.BACKWARD);
        controller.sendEmergencyStop();
        car.release();
        assertEquals(Character.valueOf('F'), car.next());
        assertEquals(Character.valueOf('S'), car.next());

        car.hold();
        controller.send(CarCommand.LEFT);
        car.awaitStalledWrite();
        controller.send(CarCommand.RIGHT);
        // The same trace for disconnect: L is stuck, RIGHT is queued, and the car then sees only
        // M.
        controller.disconnect(CarCommand.MANUAL_STOP.value(), "已断开连接");
        car.release();
        assertEquals(Character.valueOf('L'), car.next());
        assertEquals(Character.valueOf('M'), car.next());
    }

    @Test
    public void secureFailureFallsBackToInsecureAndEachFailureIsReported() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The first socket is closed and the adapter is enabled; the connect is expected to end
        // with the compatibility-mode detail.
        socket.close();
        shadowOf(adapter).setEnabled(true);
        connect("SPP 已连接（兼容模式）");

        // A disabled adapter is expected to make connect fail and leave the state DISCONNECTED.
        shadowOf(adapter).setEnabled(false);
        controller.connect(device);
        until(() -> lastDetail().startsWith("HC-05|连接失败："));
        assertEquals(BluetoothController.State.DISCONNECTED, controller.state());

        // Without the permission, the expected name part is the generic paired-device text instead
        // of HC-05.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller.connect(device);
        until(() -> lastDetail().equals("已配对设备|连接失败：没有蓝牙连接权限"));
    }

    @Test
    public void carClosingItsEndBreaksTheLink() throws Exception {
        connect("经典蓝牙 SPP 已连接");
        // Closing the input feeder ends the stream the controller reads; the expected detail
        // carries an empty name.
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> lastDetail().equals("|连接中断：蓝牙串口已关闭"));
        assertEquals(BluetoothController.State.DISCONNECTED, controller.state());
    }

    @Test
    public void stalledEmergencyStopClosesTheSocketAfter600ms() throws Exception {
        connect("经典蓝牙 SPP 已连接");
        car.hold();
        controller.sendEmergencyStop();
        car.awaitStalledWrite();
        // 599 ms still leaves the state CONNECTED. One more ms reaches 600, and the controller is
        // expected to report the timeout and close the socket while the write is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertEquals(BluetoothController.State.CONNECTED, controller.state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("|急停发送超时，蓝牙已断开", lastDetail());
        assertFalse(socket.isConnected());
    }
}
