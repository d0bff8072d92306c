/*
 * Reports a connect or request failure with the status in front, so CONNECT_FAILED and "busy" give
 * "CONNECT_FAILED: busy".
 */
package com.newland.device;

/**
 * 设备无法连接或无法执行请求时抛出，消息中带有当时的设备状态。
 */
public class DeviceException extends Exception {

    public DeviceException(DeviceStatus status, String message) {
        super(status + ": " + message);
    }
}
