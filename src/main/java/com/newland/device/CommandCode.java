/*
 * Holds the single-byte control and reply codes as byte arrays, so they can be written to a
 * Channel directly and compared with Arrays.equals against a one-byte read. DefaultChannel.open
 * uses them this way when it writes QUERY_STATUS and checks the answer.
 */
package com.newland.device;

/**
 * 与设备之间的单字节指令和应答码，互不相同，也不与 STX(0x02)、ETX(0x03) 相同。
 */
public final class CommandCode {

    /** 关闭连接。 */
    public static final byte[] CLOSE = {0x10};
    /** 查询状态。 */
    public static final byte[] QUERY_STATUS = {0x11};
    /** 开启长事务，其后是两字节大端的超时秒数。 */
    public static final byte[] BEGIN_TRANSACTION = {0x12};
    /** 结束长事务。 */
    public static final byte[] END_TRANSACTION = {0x13};
    /** 取消正在执行的指令。 */
    public static final byte[] CANCEL = {0x14};

    /**
     * These are the device's reply codes. DefaultChannel.open maps RESP_SECURITY_ATTACK to -2 and
     * RESP_CONNECT_FAILED to -1, and it counts any other single byte, such as RESP_BUSY, as
     * success.
     */
    public static final byte[] RESP_PREPARED = {0x20};
    public static final byte[] RESP_BUSY = {0x21};
    public static final byte[] RESP_BUSY_IN_TRANSACTION = {0x22};
    public static final byte[] RESP_HOLD_TRANSACTION = {0x23};
    public static final byte[] RESP_TRANSACTION_STARTED = {0x24};
    public static final byte[] RESP_TRANSACTION_ENDED = {0x25};
    public static final byte[] RESP_TRANSACTION_CLOSED = {0x26};
    public static final byte[] RESP_TRANSACTION_TIMEOUT = {0x27};
    public static final byte[] RESP_CONNECT_FAILED = {0x28};
    public static final byte[] RESP_SECURITY_ATTACK = {0x29};
    public static final byte[] CMD_CANCEL_SUCCESS = {0x2A};

    private CommandCode() {
    }
}
