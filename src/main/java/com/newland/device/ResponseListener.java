/*
 * Called with each interim reply frame while a command is still running.
 */
package com.newland.device;

/**
 * 接收指令的后续应答（状态字 "08" 的帧）。
 */
public interface ResponseListener {

    void onResponse(CommandResponse response);
}
