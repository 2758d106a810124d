package com.torvenex.smartcarremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The car's end of the shadow SPP socket: installed as the socket's output stream, it records each
 * byte the app writes, and can hold writes back (a stalled link) or fail them (a broken link).
 */
final class CarEnd extends PipedOutputStream {
    private final BlockingQueue<Character> received = new LinkedBlockingQueue<>();
    private final Semaphore stalledWrites = new Semaphore(0);
    private volatile CountDownLatch gate = new CountDownLatch(0);
    volatile IOException failure;

    /** The one socket that Robolectric hands every device, with this end installed on it. */
    BluetoothSocket installOn(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(this);
        return socket;
    }

    /** Runs the main looper's posts until the condition holds, for at most five seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }

    void hold() {
        gate = new CountDownLatch(1);
    }

    void release() {
        gate.countDown();
    }

    /** Waits until a write is stuck behind hold(). */
    void awaitStalledWrite() throws InterruptedException {
        assertTrue(stalledWrites.tryAcquire(5, TimeUnit.SECONDS));
    }

    /** The next byte written, or null when none comes within five seconds. */
    Character next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** The next byte written, or null when none comes soon; for checking that nothing more arrives. */
    Character nextSoon() throws InterruptedException {
        return received.poll(300, TimeUnit.MILLISECONDS);
    }

    @Override
    public void write(int b) throws IOException {
        CountDownLatch current = gate;
        if (current.getCount() > 0) {
            stalledWrites.release();
            try {
                current.await();
            } catch (InterruptedException interrupted) {
                throw new InterruptedIOException();
            }
        }
        if (failure != null) throw failure;
        received.add((char) b);
    }

    @Override
    public void flush() {
    }
}
