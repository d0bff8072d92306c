/*
 * Lists the outcomes that a CommandResponse can report for a command.
 */
package com.newland.device;

/**
 * 指令执行的结果。
 */
public enum ResultCode {
    SUCCESS,
    FAILED,
    USER_CANCEL,
    CONTINUE,
    PACKAGE_ERROR
}
