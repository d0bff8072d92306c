/*
 * Defines the byte link to the device. open asks the device for its status and returns a code.
 * After open succeeds, write, read, clear and close all act on that same connection, and read
 * blocks until the buffer is full.
 */
package com.newland.device;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 与设备之间的通道。
 */
public interface Channel {

    /**
     * 打开通道并询问设备状态。
     *
     * @return -2 安全攻击，-1 连接异常，0 成功
     */
    int open(Context context) throws IOException;

    void write(byte[] data) throws IOException;

    /**
     * 读满 buf，超时未读满时抛出 TimeoutException。
     */
    void read(byte[] buf, int timeout, TimeUnit unit) throws IOException, TimeoutException;

    /**
     * 丢弃尚未读取的数据。
     */
    void clear() throws IOException;

    void close() throws IOException;
}
