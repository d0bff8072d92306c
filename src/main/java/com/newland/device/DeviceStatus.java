/*
 * Lists the connection and activity states the controller reports when asked.
 */
package com.newland.device;

/**
 * 设备的通信状态。
 */
public enum DeviceStatus {
    DIS_CONNECTED,
    SECURITY_ATTACK,
    CONNECT_FAILED,
    PREPARED,
    CMD_INVOKE,
    BUSY,
    BUSY_IN_TRANSACTION,
    HOLD_TRANSACTION
}
