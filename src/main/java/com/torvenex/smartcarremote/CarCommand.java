/*
 * Defines the one-character commands the remote may send to the car, each with a display label;
 * BluetoothController writes the character as a single byte and rejects any character not listed
 * here.
 */
package com.torvenex.smartcarremote;

public enum CarCommand {
    UNLOCK('G', "解锁"),
    HEARTBEAT('H', "链路心跳"),
    MANUAL_STOP('M', "常规停车"),
    TRACK('T', "循迹"),
    AVOID('O', "避障"),
    FORWARD('F', "前进"),
    BACKWARD('B', "后退"),
    LEFT('L', "左转"),
    RIGHT('R', "右转"),
    EMERGENCY_STOP('S', "紧急停止");

    private final char value;
    private final String label;

    CarCommand(char value, String label) {
        this.value = value;
        this.label = label;
    }

    public char value() { return value; }

    public String label() { return label; }

    /**
     * Linear scan over all constants, used to filter outgoing bytes.
     */
    public static boolean isAllowed(char candidate) {
        for (CarCommand command : values()) {
            if (command.value == candidate) return true;
        }
        return false;
    }

    /**
     * Unknown characters map to a fixed fallback label.
     */
    public static String labelFor(char candidate) {
        for (CarCommand command : values()) {
            if (command.value == candidate) return command.label;
        }
        return "未知指令";
    }
}
