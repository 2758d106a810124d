/*
 * Manages one classic Bluetooth serial link to a car. connect opens a socket on ioExecutor, trying
 * a secure RFCOMM socket and then an insecure one. send and sendEmergencyStop queue single command
 * bytes on the same executor, and a read loop on readExecutor detects when the link is lost.
 * socketLock guards all socket fields and two counters: connectionGeneration changes whenever the
 * link is replaced or dropped, and writeGeneration changes whenever queued ordinary writes must be
 * discarded. Queued tasks capture the counters and give up if either has moved, and listener
 * callbacks are posted to the main thread unless shutdown has disabled the listener.
 */
package com.torvenex.smartcarremote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single owner for the classic Bluetooth RFCOMM/SPP socket. All blocking I/O is performed away
 * from the main thread so the Android UI cannot be frozen by a stalled Bluetooth stack.
 */
public final class BluetoothController {
    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Callbacks are always posted through mainHandler, so they arrive on the main thread, and they
     * are suppressed once listenerEnabled is false.
     */
    public interface Listener {
        void onStateChanged(State state, String deviceName, String detail);

        void onCommandSent(char command);
    }

    /**
     * Service UUID passed to both the secure and the insecure socket factory.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Listener listener;
    /**
     * Carries listener callbacks, generation-checked state commits and the 600 ms watchdogs onto
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so connection setup, ordinary commands, emergency stops and disconnect
     * safety bytes run strictly in submission order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate thread for the blocking read loop, so reads never hold up writes on ioExecutor.
     */
    private final ExecutorService readExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards connectingSocket, socket, both streams and both generation counters; the volatile
     * flags are read outside it.
     */
    private final Object socketLock = new Object();
    private volatile State state = State.DISCONNECTED;
    private volatile boolean closed;
    private volatile boolean listenerEnabled = true;
    /**
     * Holds the socket that is still inside connect(), so that a newer connect or a disconnect can
     * close it and unblock the worker.
     */
    private BluetoothSocket connectingSocket;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Bumped on every connect, disconnect and detected failure; a task whose captured value
     * differs belongs to an abandoned link and must not touch state.
     */
    private int connectionGeneration;
    /**
     * Also bumped by sendEmergencyStop and failConnection, so ordinary sends queued earlier are
     * dropped even when the link itself is unchanged.
     */
    private int writeGeneration;

    public BluetoothController(Listener listener) {
        this.listener = listener;
    }

    public State state() {
        return state;
    }

    public void connect(BluetoothDevice device) {
        if (closed || device == null) return;

        final int generation;
        // Invalidates any earlier attempt and any pending writes, then closes both the in-progress
        // and the established socket, so a worker blocked in connect() or in the read loop fails
        // and finds its generation stale.
        synchronized (socketLock) {
            connectionGeneration++;
            writeGeneration++;
            generation = connectionGeneration;
            closeQuietly(connectingSocket);
            connectingSocket = null;
            closeQuietly(socket);
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        // CONNECTING is set at once, without the generation check that later transitions use.
        updateState(State.CONNECTING, safeDeviceName(device), "正在建立串口连接…");

        ioExecutor.execute(() -> connectOnWorker(device, generation));
    }

    private void connectOnWorker(BluetoothDevice device, int generation) {
        IOException secureFailure = null;

        // Transport 0 tries a secure socket; transport 1 retries with an insecure socket only if
        // the first try threw IOException.
        for (int transport = 0; transport < 2; transport++) {
            BluetoothSocket candidate = null;
            try {
                candidate = transport == 0
                        ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

                // Registering the candidate under the lock lets a concurrent connect or disconnect
                // close it; if a newer generation already exists, the candidate is discarded
                // unused.
                synchronized (socketLock) {
                    if (generation != connectionGeneration || closed) {
                        closeQuietly(candidate);
                        return;
                    }
                    connectingSocket = candidate;
                }

                // A successful return means the Bluetooth Serial Port Profile connection is established.
                candidate.connect();

                InputStream candidateInput = candidate.getInputStream();
                OutputStream candidateOutput = candidate.getOutputStream();
                // Rechecked after the blocking connect because a newer connect, a disconnect or a
                // shutdown may have happened meanwhile; in that case the fresh socket is closed
                // instead of being published.
                synchronized (socketLock) {
                    if (generation != connectionGeneration || closed) {
                        closeQuietly(candidate);
                        return;
                    }
                    connectingSocket = null;
                    socket = candidate;
                    inputStream = candidateInput;
                    outputStream = candidateOutput;
                }

                String detail = transport == 0 ? "经典蓝牙 SPP 已连接" : "SPP 已连接（兼容模式）";
                postStateIfCurrent(generation, State.CONNECTED, safeDeviceName(device), detail);
                // Reads run on readExecutor, so this worker returns and ioExecutor is free for
                // commands.
                monitorConnection(candidate, candidateInput, generation);
                return;
            } catch (SecurityException securityException) {
                closeQuietly(candidate);
                clearConnectingSocket(candidate);
                failConnection(generation, safeDeviceName(device), "没有蓝牙连接权限");
                return;
            } catch (IOException connectFailure) {
                closeQuietly(candidate);
                clearConnectingSocket(candidate);
                // The first failure is remembered and the loop moves on to the insecure socket; a
                // second failure ends the attempt through failConnection.
                if (transport == 0) {
                    secureFailure = connectFailure;
                } else {
                    String message = friendlyError(connectFailure);
                    if (message.isEmpty() && secureFailure != null) {
                        message = friendlyError(secureFailure);
                    }
                    failConnection(generation, safeDeviceName(device), message);
                }
            }
        }
    }

    /**
     * Null commands are ignored.
     */
    public void send(CarCommand command) {
        if (command != null) {
            send(command.value());
        }
    }

    public void send(char command) {
        // Characters not defined in CarCommand are dropped, as is every command after shutdown.
        if (closed || !CarCommand.isAllowed(command)) return;

        final int queuedConnectionGeneration;
        final int queuedWriteGeneration;
        // The counters are captured at call time so the task can tell whether the link was
        // replaced, or an emergency stop issued, while it waited in the queue.
        synchronized (socketLock) {
            queuedConnectionGeneration = connectionGeneration;
            queuedWriteGeneration = writeGeneration;
        }
        ioExecutor.execute(() -> {
            final OutputStream activeOutput;
            synchronized (socketLock) {
                if (queuedConnectionGeneration != connectionGeneration
                        || queuedWriteGeneration != writeGeneration) {
                    return;
                }
                activeOutput = outputStream;
            }
            // Also skipped while state is not yet CONNECTED, for example between socket
            // publication on the worker and the main-thread state commit.
            if (activeOutput == null || state != State.CONNECTED) {
                return;
            }
            try {
                // One byte per command: the char is narrowed to its low byte.
                activeOutput.write((byte) command);
                activeOutput.flush();
                mainHandler.post(() -> {
                    if (listenerEnabled) {
                        listener.onCommandSent(command);
                    }
                });
            } catch (IOException | SecurityException writeFailure) {
                // A write failure tears the link down only if the captured generation is still
                // current.
                handleSocketFailure(queuedConnectionGeneration, friendlyError(writeFailure));
            }
        });
    }

    /**
     * Send the fail-safe stop byte with priority. Incrementing writeGeneration prevents any queued
     * ordinary drive command from being written after this return, and forceCloseIfCurrent ensures
     * the worker cannot remain blocked in a Bluetooth write if the immediate command or flush stalls.
     */
    public void sendEmergencyStop() {
        if (closed) return;
        final AtomicBoolean completed = new AtomicBoolean(false);
        final int generation;
        final int criticalWriteGeneration;
        final BluetoothSocket activeSocket;
        final OutputStream activeOutput;
        synchronized (socketLock) {
            // Nothing is sent unless a link is fully established.
            if (state != State.CONNECTED || socket == null || outputStream == null) return;
            // Bumping writeGeneration makes every ordinary send queued before this call return
            // without writing.
            writeGeneration++;
            generation = connectionGeneration;
            criticalWriteGeneration = writeGeneration;
            activeSocket = socket;
            activeOutput = outputStream;
        }
        ioExecutor.execute(() -> {
            // Skips if the link changed, a later emergency stop or disconnect superseded this one,
            // or the socket was replaced.
            synchronized (socketLock) {
                if (generation != connectionGeneration
                        || criticalWriteGeneration != writeGeneration
                        || socket != activeSocket) {
                    return;
                }
            }
            try {
                activeOutput.write((byte) CarCommand.EMERGENCY_STOP.value());
                activeOutput.flush();
                // Marks success so that the main-thread watchdog below does nothing.
                completed.set(true);
                mainHandler.post(() -> {
                    if (listenerEnabled) {
                        listener.onCommandSent(CarCommand.EMERGENCY_STOP.value());
                    }
                });
            } catch (IOException | SecurityException writeFailure) {
                handleSocketFailure(generation, friendlyError(writeFailure));
            }
        });
        // Watchdog: if the write has not finished within 600 ms, the socket is closed, which
        // aborts a blocked write; forceCloseIfCurrent does nothing if the link has already
        // changed.
        mainHandler.postDelayed(() -> {
            if (!completed.get()) {
                forceCloseIfCurrent(generation, criticalWriteGeneration, activeSocket, "急停发送超时，蓝牙已断开");
            }
        }, 600);
    }

    public void disconnect(char safetyCommand, String detail) {
        final int generation;
        final BluetoothSocket activeSocket;
        final OutputStream activeOutput;
        // Detaches the socket and streams under the lock so no other task can reach them, while
        // keeping local references for the final safety byte.
        synchronized (socketLock) {
            connectionGeneration++;
            writeGeneration++;
            generation = connectionGeneration;
            closeQuietly(connectingSocket);
            connectingSocket = null;
            activeSocket = socket;
            activeOutput = outputStream;
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        // Set directly so state() reports DISCONNECTED at once; the listener is told through
        // postStateIfCurrent.
        state = State.DISCONNECTED;

        // Runs after every earlier queued task; the safety byte is written only if a socket
        // existed and the byte is a known command.
        ioExecutor.execute(() -> {
            if (activeOutput != null && CarCommand.isAllowed(safetyCommand)) {
                try {
                    activeOutput.write((byte) safetyCommand);
                    activeOutput.flush();
                } catch (IOException | SecurityException ignored) {
                    // The socket is being discarded regardless of whether the safety byte arrived.
                }
            }
            closeQuietly(activeSocket);
        });
        // Backup close after 600 ms in case the queued task sits behind a blocked write; a second
        // close is tolerated because closeQuietly ignores IOException.
        mainHandler.postDelayed(() -> closeQuietly(activeSocket), 600);
        postStateIfCurrent(generation, State.DISCONNECTED, "", detail);
    }

    public void shutdown() {
        if (closed) return;
        // Disabled first, so the disconnect notification and any later posts reach no listener.
        listenerEnabled = false;
        disconnect(CarCommand.EMERGENCY_STOP.value(), "连接已关闭");
        closed = true;
        // shutdown() rather than an immediate stop, so the already queued stop byte and socket
        // close still execute.
        ioExecutor.shutdown();
        readExecutor.shutdown();
    }

    private void monitorConnection(BluetoothSocket activeSocket, InputStream activeInput, int generation) {
        try {
            // Incoming data is read and thrown away; the loop only notices end of stream or a read
            // error.
            readExecutor.execute(() -> {
                byte[] ignoredData = new byte[64];
                try {
                    while (!closed) {
                        int count = activeInput.read(ignoredData);
                        if (count < 0) {
                            handleSocketFailure(generation, "蓝牙串口已关闭");
                            return;
                        }
                    }
                } catch (IOException | SecurityException readFailure) {
                    // A read error on a socket this controller has already replaced or closed is
                    // ignored.
                    synchronized (socketLock) {
                        if (generation != connectionGeneration || socket != activeSocket) return;
                    }
                    handleSocketFailure(generation, friendlyError(readFailure));
                }
            });
        } catch (RejectedExecutionException rejected) {
            closeQuietly(activeSocket);
        }
    }

    private void handleSocketFailure(int generation, String reason) {
        int failureGeneration;
        synchronized (socketLock) {
            // Only the first failure reported for a generation acts; later reports, or reports
            // from an abandoned link, return here.
            if (generation != connectionGeneration) return;
            // The new generation makes pending tasks stale, and the DISCONNECTED post uses it, so
            // a connect made before the post runs wins.
            connectionGeneration++;
            writeGeneration++;
            failureGeneration = connectionGeneration;
            closeQuietly(socket);
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        postStateIfCurrent(failureGeneration, State.DISCONNECTED, "", "连接中断：" + reason);
    }

    private void forceCloseIfCurrent(
            int generation,
            int expectedWriteGeneration,
            BluetoothSocket expectedSocket,
            String reason) {
        int nextGeneration;
        synchronized (socketLock) {
            // Acts only while the same link and the same emergency-stop write are current, so a
            // watchdog for an earlier stop never closes a newer connection.
            if (generation != connectionGeneration
                    || expectedWriteGeneration != writeGeneration
                    || socket != expectedSocket) {
                return;
            }
            connectionGeneration++;
            writeGeneration++;
            nextGeneration = connectionGeneration;
            closeQuietly(socket);
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        postStateIfCurrent(nextGeneration, State.DISCONNECTED, "", reason);
    }

    private void failConnection(int generation, String deviceName, String reason) {
        synchronized (socketLock) {
            // connectionGeneration is kept so the failure posts under the attempt's own
            // generation, while writeGeneration still moves to drop sends queued during the
            // attempt.
            if (generation != connectionGeneration) return;
            writeGeneration++;
            connectingSocket = null;
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        postStateIfCurrent(
                generation,
                State.DISCONNECTED,
                deviceName,
                "连接失败：" + (reason.isEmpty() ? "请确认 HC-05 已上电并完成配对" : reason));
    }

    /**
     * Clears the slot only if it still holds this candidate, since a newer attempt may have
     * replaced it.
     */
    private void clearConnectingSocket(BluetoothSocket candidate) {
        synchronized (socketLock) {
            if (connectingSocket == candidate) {
                connectingSocket = null;
            }
        }
    }

    private void updateState(State nextState, String deviceName, String detail) {
        state = nextState;
        mainHandler.post(() -> {
            if (listenerEnabled) {
                listener.onStateChanged(nextState, deviceName, detail);
            }
        });
    }

    /**
     * State is committed on the main thread only if no newer generation has appeared since the
     * post, so results of superseded attempts never overwrite the current state.
     */
    private void postStateIfCurrent(int generation, State nextState, String deviceName, String detail) {
        mainHandler.post(() -> {
            synchronized (socketLock) {
                if (generation != connectionGeneration) return;
                state = nextState;
            }
            if (listenerEnabled) {
                listener.onStateChanged(nextState, deviceName, detail);
            }
        });
    }

    /**
     * Falls back to a fixed label when the name is null, blank, or unreadable without permission.
     */
    private String safeDeviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? "已配对设备" : name.trim();
        } catch (SecurityException permissionFailure) {
            return "已配对设备";
        }
    }

    /**
     * Never returns an empty string: null or blank messages become a fixed fallback text.
     */
    private static String friendlyError(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? "蓝牙连接不可用" : message.trim();
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing useful can be recovered from a close failure on a Bluetooth socket.
        }
    }
}
