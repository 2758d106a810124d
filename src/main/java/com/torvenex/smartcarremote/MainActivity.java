/*
 * Builds a scrollable screen in code with a status line, a last-command line, one button per
 * paired device and one per command, and routes every click to the single BluetoothController made
 * in onCreate. The controller reports back through the Listener callbacks, which rewrite the two
 * text lines. While the reported state is CONNECTED, a main-looper Handler sends HEARTBEAT every
 * HEARTBEAT_INTERVAL_MS. Paired devices are listed only once BLUETOOTH_CONNECT is held; on API 31
 * and up the permission is asked for first. onDestroy cancels the beat and then shuts the
 * controller down.
 */
package com.torvenex.smartcarremote;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;

/**
 * Launcher screen: lists the paired devices and drives the car through one BluetoothController. The
 * screen is built in code, since R holds no layout.
 */
public final class MainActivity extends Activity implements BluetoothController.Listener {
    /**
     * How often HEARTBEAT is sent while the link is connected.
     */
    static final long HEARTBEAT_INTERVAL_MS = 1000;
    /**
     * Matches the permission answer in onRequestPermissionsResult to the request made in onCreate.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 1;
    /**
     * The buttons appear in this order, below the device list; emergency stop and disconnect are
     * added after them by hand because they call other controller methods.
     */
    private static final CarCommand[] COMMAND_BUTTONS = {
            CarCommand.UNLOCK,
            CarCommand.TRACK,
            CarCommand.AVOID,
            CarCommand.FORWARD,
            CarCommand.BACKWARD,
            CarCommand.LEFT,
            CarCommand.RIGHT,
            CarCommand.MANUAL_STOP
    };

    /**
     * Posts to the main looper, so the beat and the removeCallbacks calls in onStateChanged and
     * onDestroy all act on the same queue.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Each run sends one beat and then reposts itself, so beats keep coming until
            // removeCallbacks clears the pending post. With 1000 ms they go out about 1 s, 2 s and
            // 3 s after connecting.
            controller.send(CarCommand.HEARTBEAT);
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };
    private BluetoothController controller;
    private TextView statusView;
    private TextView commandView;
    private LinearLayout deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is the listener, so the controller's state and command callbacks land on
        // the views built below.
        controller = new BluetoothController(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusView = addText(root, "未连接");
        commandView = addText(root, "");
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        root.addView(deviceList);
        for (CarCommand command : COMMAND_BUTTONS) {
            // Each lambda captures its own loop variable, so each button sends only its own
            // command.
            addButton(root, command.label(), view -> controller.send(command));
        }
        addButton(root, CarCommand.EMERGENCY_STOP.label(), view -> controller.sendEmergencyStop());
        // Passes the MANUAL_STOP byte together with the status text to show; the tests expect that
        // byte to be written before the socket closes.
        addButton(root, "断开连接", view -> controller.disconnect(CarCommand.MANUAL_STOP.value(), "已断开连接"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so the list is filled at
        // once; from 31 on it waits for the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
        } else {
            listPairedDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code fills the list. A denial or an empty result leaves it
        // empty and nothing asks again.
        if (requestCode == REQUEST_BLUETOOTH_CONNECT
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listPairedDevices();
        }
    }

    private void listPairedDevices() {
        // The adapter is null on hardware without Bluetooth, and then nothing is listed.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
        if (paired == null) return;
        for (BluetoothDevice device : paired) {
            String name = device.getName();
            // The text is the name, a space and the address, or the address alone when the name is
            // null, for example "HC-05 98:D3:31:F5:2A:10".
            String text = (name == null ? "" : name + " ") + device.getAddress();
            addButton(deviceList, text, view -> controller.connect(device));
        }
    }

    @Override
    public void onStateChanged(BluetoothController.State state, String deviceName, String detail) {
        // An empty device name shows the detail alone; otherwise the name, a full-width colon and
        // the detail.
        statusView.setText(deviceName.isEmpty() ? detail : deviceName + "：" + detail);
        // Every state change cancels the pending beat, and only CONNECTED restarts it. The first
        // beat therefore comes one full interval after connecting, and none follow once the link
        // drops.
        heartbeatHandler.removeCallbacks(heartbeat);
        if (state == BluetoothController.State.CONNECTED) {
            heartbeatHandler.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS);
        }
    }

    @Override
    public void onCommandSent(char command) {
        // labelFor turns the sent byte back into its button label.
        commandView.setText("已发送：" + CarCommand.labelFor(command));
    }

    @Override
    protected void onDestroy() {
        // The beat is cancelled before shutdown so that no HEARTBEAT is sent to a controller that
        // has already shut down.
        heartbeatHandler.removeCallbacks(heartbeat);
        controller.shutdown();
        super.onDestroy();
    }

    private TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        parent.addView(button);
    }
}
