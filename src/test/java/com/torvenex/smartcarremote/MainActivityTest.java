/*
 * Runs MainActivity through Robolectric's lifecycle with one bonded device, the HC-05, whose
 * socket output is a CarEnd. Tests find views by their exact text in a breadth-first walk of the
 * window's view tree and click them. They then read the bytes the car end got, or wait with
 * until() for a status text. startConnected grants the permission, builds the screen, clicks the
 * device button and waits for the connected text, and it is the shared start of most tests.
 * Heartbeat timing is driven by idling the main looper for exactly one interval.
 */
package com.torvenex.smartcarremote;

import static com.torvenex.smartcarremote.CarEnd.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** One test per job of the app, each from its start: MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The device button text MainActivity builds from the name, a space and the address.
     */
    private static final String CAR = "HC-05 98:D3:31:F5:2A:10";
    /**
     * Taken from the activity's constant, so the timing tests follow it if it changes.
     */
    private static final Duration HEARTBEAT = Duration.ofMillis(MainActivity.HEARTBEAT_INTERVAL_MS);

    private final Application application = RuntimeEnvironment.getApplication();
    private final CarEnd car = new CarEnd();
    private BluetoothSocket socket;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void pairCar() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("98:D3:31:F5:2A:10");
        shadowOf(device).setName("HC-05");
        // With this single bonded device, listPairedDevices adds exactly one button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        socket = car.installOn(device);
    }

    @After
    public void closeScreen() {
        // The guard skips tests that already destroyed the screen themselves, such as the exit
        // test.
        if (activity != null && !activity.isDestroyed()) screen.pause().stop().destroy();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // views and made the permission request.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    private void startConnected() throws InterruptedException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start();
        click(CAR);
        until(() -> shows("HC-05：经典蓝牙 SPP 已连接"));
    }

    private boolean shows(String text) {
        return find(text) != null;
    }

    private void click(String text) {
        // A missing text makes find return null and fail here; a click that returns false fails
        // with the text as its message.
        assertTrue(text, find(text).performClick());
    }

    /**
     * Searches breadth-first from the decor view and returns the first TextView whose whole text
     * is equal. Buttons are TextViews, so they match as well.
     */
    private TextView find(String text) {
        Deque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * For each command it clicks the label, expects exactly that command's byte, then waits for
     * the last-command line to name it.
     */
    private void assertButtonsWrite(CarCommand... commands) throws InterruptedException {
        startConnected();
        for (CarCommand command : commands) {
            click(command.label());
            assertEquals(Character.valueOf(command.value()), car.next());
            until(() -> shows("已发送：" + command.label()));
        }
    }

    @Test
    public void startAsksForThePermissionThenListsPairedDevices() {
        // No permission is granted before start, so a request must be made and no device button
        // may appear yet.
        start();
        assertEquals("智能小车遥控", activity.getTitle().toString());
        assertEquals(R.drawable.ic_launcher, activity.getApplicationInfo().icon);
        assertEquals(R.style.Theme_SmartCarRemote, activity.getApplicationInfo().theme);
        assertNotNull(activity.getActionBar());
        assertTrue(shows("未连接"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        assertFalse(shows(CAR));

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The callback is called by hand with a granted result, because Robolectric does not
        // answer the request itself.
        activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shows(CAR));
    }

    @Test
    public void pickingAPairedDeviceConnects() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start();
        // blockConnect holds the connect so that the in-progress text can be seen before
        // unblockConnect lets it finish.
        shadowOf(socket).blockConnect();
        click(CAR);
        until(() -> shows("HC-05：正在建立串口连接…"));
        shadowOf(socket).unblockConnect();
        until(() -> shows("HC-05：经典蓝牙 SPP 已连接"));
    }

    @Test
    public void driveButtonsWriteTheirBytes() throws Exception {
        assertButtonsWrite(
                CarCommand.FORWARD, CarCommand.BACKWARD, CarCommand.LEFT, CarCommand.RIGHT, CarCommand.MANUAL_STOP);
    }

    @Test
    public void modeButtonsWriteTheirBytes() throws Exception {
        assertButtonsWrite(CarCommand.UNLOCK, CarCommand.TRACK, CarCommand.AVOID);
    }

    @Test
    public void heartbeatIsWrittenWhileConnectedAndStopsWhenTheLinkIsDown() throws Exception {
        startConnected();
        // Each idleFor advances one interval and fires one beat; two rounds show that the beat
        // reposts itself.
        for (int beat = 0; beat < 2; beat++) {
            shadowOf(Looper.getMainLooper()).idleFor(HEARTBEAT);
            assertEquals(Character.valueOf('H'), car.next());
        }
        until(() -> shows("已发送：链路心跳"));
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> shows("连接中断：蓝牙串口已关闭"));
        // A next-task time of zero means nothing is left on the main looper, so the heartbeat post
        // was cancelled when the link dropped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void emergencyStopButtonWritesS() throws Exception {
        startConnected();
        click("紧急停止");
        assertEquals(Character.valueOf('S'), car.next());
        until(() -> shows("已发送：紧急停止"));
    }

    @Test
    public void disconnectWritesTheSafetyByteThenNothingMore() throws Exception {
        startConnected();
        click("断开连接");
        // M arrives before the socket closes; the later FORWARD click then writes nothing within
        // 300 ms.
        assertEquals(Character.valueOf('M'), car.next());
        until(() -> shows("已断开连接") && !socket.isConnected());
        click(CarCommand.FORWARD.label());
        assertNull(car.nextSoon());
    }

    @Test
    public void failedWriteBreaksTheLinkAndNothingMoreIsWritten() throws Exception {
        startConnected();
        // CarEnd now throws from write, which breaks the link. Clearing the failure afterwards
        // shows that BACKWARD is missing because the link is down, not because the write failed.
        car.failure = new IOException("Broken pipe");
        click(CarCommand.FORWARD.label());
        until(() -> shows("连接中断：Broken pipe"));
        car.failure = null;
        click(CarCommand.BACKWARD.label());
        assertNull(car.nextSoon());
    }

    @Test
    public void exitWritesSAndClosesTheSocketWithoutCallingTheClosedScreen() throws Exception {
        startConnected();
        // Destroying the screen is expected to write S and close the socket, while the status line
        // keeps the connected text. That shows no callback updated the destroyed screen.
        screen.pause().stop().destroy();
        assertEquals(Character.valueOf('S'), car.next());
        until(() -> !socket.isConnected());
        assertTrue(shows("HC-05：经典蓝牙 SPP 已连接"));
    }
}
