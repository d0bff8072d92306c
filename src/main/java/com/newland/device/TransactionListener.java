/*
 * Called once when a held long transaction runs out on the device.
 */
package com.newland.device;

/**
 * 长事务的监听，设备的事务计时结束时回调。
 */
public interface TransactionListener {

    void onTimeout();
}
