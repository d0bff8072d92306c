/*
 * Supplies the whole frame, as one byte array, that is sent to the device unchanged.
 */
package com.newland.device;

/**
 * 使用者发给设备的指令，给出完整的帧。
 */
public interface Command {

    byte[] getBytes();
}
