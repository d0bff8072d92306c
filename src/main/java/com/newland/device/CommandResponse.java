/*
 * Carries the outcome of one command: the device status, a ResultCode, the reply bytes and a
 * cause. The fields are filled either through the four-argument constructor or through the setters
 * on an empty instance.
 */
package com.newland.device;

/**
 * 一条指令的应答：设备状态、结果码、应答帧及失败原因。
 */
public class CommandResponse {

    private DeviceStatus status;
    private ResultCode resultCode;
    /**
     * Holds the whole reply frame, from STX to LRC; the tests compare it with frames built by
     * DeviceStub.frame.
     */
    private byte[] data;
    private Throwable throwable;

    public CommandResponse() {
    }

    public CommandResponse(DeviceStatus status, ResultCode resultCode, byte[] data, Throwable throwable) {
        this.status = status;
        this.resultCode = resultCode;
        this.data = data;
        this.throwable = throwable;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this response.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
