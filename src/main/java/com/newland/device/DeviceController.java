/*
 * Manages one shared connection to the device over a Channel. connect opens the channel and starts
 * a ResponseReader thread, which parses incoming bytes and publishes results through the shared
 * fields status, pendingResponse and inTransaction. Caller-side methods write a command, set
 * status to null, then wait until the reader stores a new status. sendCmdWithTimeout then also
 * polls pendingResponse for framed replies, handing CONTINUE frames to a listener until a final
 * one arrives. The flags cmdExecuting, cmdBlocking and cancelExecuting coordinate a running
 * command with cancelCmd and with other callers, and disconnect cancels, sends the close command
 * and releases the channel.
 */
package com.newland.device;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.newland.device.util.ByteUtil;
import com.newland.device.util.HexUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 与K21设备通信的单例类，协助用户与设备通信。
 * 日志使用 Android 日志系统，标签为类名。 <br />
 * 设备返回的数据由后台读取线程解析，sendCmd() 方法等待并读取发送指令后的应答数据。
 */

public class DeviceController {

    /**
     * The byte constants below describe the reply frame the reader parses: start byte, two-byte
     * length, two-byte command header, signature byte, one serial byte, a body whose first two
     * bytes are a status, end byte and one trailing byte.
     */
    private static final String TAG = DeviceController.class.getSimpleName();
    /**
     * 模块开关。
     */
    private static final boolean ENABLED = true;
    /**
     * 默认SendCmd的超时：3秒。
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 3;
    /**
     * 开启长事物的默认超时：15分钟。
     */
    private static final int FALLBACK_TIMEOUT_SECONDS = 15 * 60;
    /**
     * 使用者操作指令的起始符。
     */
    private static final byte[] STX = new byte[]{0x02};
    /**
     * 应答中的校验字头。
     */
    private static final byte[] SIGNATURE = new byte[]{0x2F};
    /**
     * 结束标识。
     */
    private static final byte[] ETX = new byte[]{0x03};
    /**
     * 字节长度，STX字节的长度。
     */
    private static final int STX_LENGTH = STX.length;
    /**
     * 字节长度，序号字节的长度。
     */
    private static final int PREFIX_LENGTH = 1;

    /**
     * 字节长度，校验字节的长度。
     */
    private static final int SIGNATURE_LENGTH = SIGNATURE.length;
    /**
     * CMDLEN ≡ 2B ≡ CMD ∪ DATA ∪ ETX 长度的所占的字节数。
     */
    private static final int HEADER_LENGTH = 2;
    /**
     * CMDLEN ≡ 2B ≡ CMD ∪ DATA ∪ ETX 长度字段的字节数。
     * ~~~~只用于读串口时~~~~
     */
    private static final int LENGTH_FIELD_SIZE = 2;
    /**
     * ∪ CMD ∪ DATA ∪ ETX CMD字段的字节数。
     * ~~~~只用于读串口时~~~~
     */
    private static final int CMD_FIELD_SIZE = 1;
    /**
     * uint16_t CMD_STATUS CMD编码状态。
     * ~~~~只用于读串口时~~~~
     */
    private static final int STATUS_FIELD_SIZE = 2;
    /**
     * 字节长度，结束标识的字节长度，当前为1。
     */
    private static final int ETX_LENGTH = ETX.length;

    /**
     * 状态字。
     */
    private static final byte[] CONTINUE_FLAG = new byte[]{'0', '8'};
    /**
     * k21的通信的状态。
     *
     * @see DeviceStatus
     */
    private volatile DeviceStatus status = DeviceStatus.DIS_CONNECTED;
    /**
     * 实例化的当前类对象。
     */
    private static DeviceController instance = null;
    /**
     * 抽象通道。
     */
    private Channel channel = null;
    /**
     * Android中的上下文。
     */
    private Context context = null;
    /**
     * 标注当前K21初始化是否初始化连接。
     */
    private boolean initialized = false;
    /**
     * K21指令返回结果读取 连接时候 创建此线程。
     */
    private ResponseReader responseReader;
    /**
     * CommandResponse automic cache.
     */
    private CommandResponse pendingResponse = null;

    /**
     * 长事物监听
     */
    private TransactionListener transactionListener = null;

    /**
     * K21正在执行指令，此处的指令特指handler/sendCmd但不包括open/disconnect/cancel等其他指令。
     */
    private volatile boolean cmdExecuting = false;
    /**
     * K21正在执行指令cancel，此处的指令特指cancel指令。
     */
    private volatile boolean cancelExecuting = false;
    /**
     * K21指令正在执行 ，特指阻塞的部分
     */
    private volatile boolean cmdBlocking = false;
    /**
     * K21开启了会话。
     */
    private boolean inTransaction = false;

    /***************************************************
     * open connect activity.
     ****************************************************/

    /**
     * 获取单例。
     *
     * @param ctx 上下文对象
     * @return 单例，ctx为null时返回null
     */
    public static synchronized DeviceController getInstance(Context ctx) {
        // A null context yields null and never creates the instance.
        if (ctx == null) {
            return null;
        }
        // The instance is created once, so only the first non-null context is kept; contexts
        // passed on later calls are ignored.
        if (instance == null) {
            instance = new DeviceController(ctx);
        }

        return instance;
    }

    /**
     * 创建 K21 访问对象
     *
     * @param ctx 上下文对象
     */
    private DeviceController(Context ctx) {
        // The stored context is only used later, when connect passes it to channel.open.
        context = ctx;
        // The channel is created here but stays closed until connect opens it.
        channel = new DefaultChannel();
    }

    /**
     * 检测 K21是否已连接
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        // A null status counts as connected, so the wait loops that set status to null do not bail
        // out while a reply is pending.
        if (status == DeviceStatus.DIS_CONNECTED
                || status == DeviceStatus.SECURITY_ATTACK
                || status == DeviceStatus.CONNECT_FAILED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 连接K21，连接成功后启动应答读取线程。
     */

    public synchronized void connect() throws DeviceException {
        // Logs the caller's stack trace at debug level to show who asked for the connection.
        Log.d(TAG, Log.getStackTraceString(new Throwable()));
        // When the device already counts as connected, the call does nothing, so repeated connects
        // do not start a second reader.
        if (!isConnected()) {
            try {
                // A reader and port left open by a query or command that failed are released
                // first, so the reopened port has one reader.
                if (responseReader != null) {
                    // setRunning only clears a flag; the old thread leaves its loop once its
                    // current 10 ms read returns, and the loop then breaks before parsing more
                    // bytes.
                    responseReader.setRunning(false);
                    responseReader = null;
                    channel.close();
                }
                // 打开通道，-2 表示安全攻击，-1 表示连接异常。
                int result = channel.open(context);
                // Example: open returning -2 stores SECURITY_ATTACK and throws, which leaves
                // isConnected false so a later connect retries.
                if (result == -2) {
                    status = DeviceStatus.SECURITY_ATTACK;
                    throw new DeviceException(status, "Device security attack! Need clear security！");
                }

                // -1 is handled like -2 but stores CONNECT_FAILED; any other result is taken as
                // success.
                if (result == -1) {
                    status = DeviceStatus.CONNECT_FAILED;
                    throw new DeviceException(status, "Device connect abnoramlity!Try to reboot device!");
                }
                // PREPARED is set before the reader starts, so isConnected is already true when
                // the first reply arrives.
                status = DeviceStatus.PREPARED;
                //new response reader.
                responseReader = new ResponseReader();
                // The flag must be set before start, otherwise run would see running as false and
                // exit at once.
                responseReader.setRunning(true);
                responseReader.start();
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from closing the old port or opening the new one also ends as
                // CONNECT_FAILED.
                status = DeviceStatus.CONNECT_FAILED;
                throw new DeviceException(status, "Device connect abnoramlity!Try to reboot device!");
            }
        }
    }

    /**
     * 关闭 K21，应当释放K21占用的所有资源
     */
    public synchronized void disconnect() {
        // Nothing is sent when the device already counts as disconnected.
        if (!isConnected()) {
            return;
        }
        try {
            Log.e(TAG, "close start");
            // Only a flag is cleared; the reader thread exits after its current read, so replies
            // to the cancel and close commands below are mostly not parsed.
            responseReader.setRunning(false);
            responseReader = null;
            // 取消操作
            cancelCmd();
            // 发送关闭指令
            channel.write(CommandCode.CLOSE);
            // 清除缓冲区
            clearChannel();
            // 断开连接
            SystemClock.sleep(100);
            // Closes the port 100 ms after the buffer was cleared.
            channel.close();
            // 设置K21 为断开连接状态
            status = DeviceStatus.DIS_CONNECTED;
            // Reset here as well as in finally, so the fields are cleared on the normal path
            // before the final 100 ms pause.
            inTransaction = false;
            cmdExecuting = false;
            SystemClock.sleep(100);

        } catch (IOException e1) {
            e1.printStackTrace();
            // The failed status is short-lived: finally overwrites it with DIS_CONNECTED, so
            // callers see disconnected after any outcome.
            status = DeviceStatus.CONNECT_FAILED;
            try {
                channel.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } finally {
            // Runs on every path, including a failed close, leaving the controller ready for a
            // fresh connect.
            status = DeviceStatus.DIS_CONNECTED;
            inTransaction = false;
            cmdExecuting = false;
            Log.e(TAG, "close end");
        }
    }

    /**
     * 清除串口缓冲区
     */
    public void clearChannel() {
        // Clearing is skipped while disconnected because the channel may be closed.
        if (isConnected()) {
            try {
                channel.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 查询k21状态。
     */
    public synchronized DeviceStatus queryStatus() {
        // When not connected, the stored failure or disconnected status is returned without
        // writing anything.
        if (isConnected()) {
            try {
                // A command in progress is reported as CMD_INVOKE without writing, so the query
                // never interleaves with that command's replies.
                if (cmdExecuting) {
                    return DeviceStatus.CMD_INVOKE;
                }
                Log.e(TAG, "getK21Status");
                // Clearing status makes the loop below wait until the reader thread stores the
                // device's next reply code. The lock is held for the whole wait, so connect,
                // disconnect and the send phase of sendCmdWithTimeout cannot start until a reply
                // arrives or, after the default timeout, the device counts as failed.
                long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS);
                status = null;
                channel.write(CommandCode.QUERY_STATUS);
                // 阻塞方法调用，直至获取K21信息。
                while (null == status) {
                    // The deadline is three seconds after the call, checked on every pass of the
                    // wait.
                    if (System.currentTimeMillis() >= deadline) {
                        throw new IOException("No answer from the device");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Marking the device as failed makes isConnected false, so the next connect
                // releases the old reader and reopens the port.
                status = DeviceStatus.CONNECT_FAILED;
                // 状态异常
            }
        }
        // Returns whatever the reader stored, for example PREPARED, BUSY or HOLD_TRANSACTION.
        return status;
    }

    /**
     * 开始一个事务。
     * <p/>
     * 超时时间由参数指定，不在1~3600秒范围内时使用默认的15分钟。
     *
     * @throws DeviceException k21未处于连接状态时候，或者状态繁忙时候。
     */
    public void beginTransaction(long timeout, TimeUnit unit, TransactionListener transactionListener)
            throws DeviceException {
        if (!isConnected()) {
            // The exception carries the current status, such as CONNECT_FAILED or SECURITY_ATTACK.
            throw new DeviceException(status, "Device is not connected ,pleasy check device status！");
        }
        if (cmdExecuting) {
            // A command in progress rejects the request at once instead of waiting for it to
            // finish.
            throw new DeviceException(DeviceStatus.CMD_INVOKE, "K21 is busy!");
        }
        try {
            // Stored before sending, because the reader calls onTimeout on its own thread when the
            // device reports a transaction timeout.
            this.transactionListener = transactionListener;
            // 设置长事物
            int timeOut = (int) unit.toSeconds(timeout);
            Log.e(TAG, "{timeOut}" + timeOut);
            // Both examples fall outside 1..3600 and become 900 seconds; 90 seconds stays 90.
            if (timeOut < 1 || timeOut > 3600) {
                timeOut = FALLBACK_TIMEOUT_SECONDS;
            }
            Log.d(TAG, "{timeOut}" + timeOut);
            // 发送指令 开启一个长事物
            byte[] timeOutBytes = new byte[]{(byte) ((timeOut & 0xff00) >> 8),
                    (byte) ((timeOut & 0x00ff))};
            // The frame is the first byte of BEGIN_TRANSACTION followed by the timeout big-endian:
            // 900 = 0x0384 is sent as 0x03, 0x84, and 90 as 0x00, 0x5A.
            byte[] bytes = new byte[]{CommandCode.BEGIN_TRANSACTION[0],
                    timeOutBytes[0], timeOutBytes[1]};
            // Read before the reply, which may itself set inTransaction.
            boolean wasInTransaction = inTransaction;
            // Uses the same wait-for-status pattern as queryStatus, but this method is not
            // synchronized.
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS);
            status = null;
            channel.write(bytes);
            // 阻塞方法调用，直至获取K21信息。
            while (null == status) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new IOException("No answer from the device");
                }
            }
            // A busy reply or an already open transaction throws; DeviceException is not an
            // IOException, so the catch below leaves status as the device reported it.
            if (status == DeviceStatus.BUSY
                    || status == DeviceStatus.BUSY_IN_TRANSACTION
                    || wasInTransaction) {
                throw new DeviceException(status, "K21 is busy, try latter！");
            }
            // 设置状态
            inTransaction = true;
        } catch (IOException e) {
            // Only a missing reply or a write error reaches here, and it marks the device as
            // failed.
            Log.e(TAG, "beginTransactions");
            e.printStackTrace();
            status = DeviceStatus.CONNECT_FAILED;
            throw new DeviceException(status, e.getMessage());
        }
    }

    /**
     * 提前结束一个事物。
     *
     * @throws DeviceException
     */
    public void endTransaction() throws DeviceException {
        Log.e(TAG, "endTransactions");
        // Returns quietly when disconnected or when no transaction is open.
        if (!isConnected()) {
            return;
        }
        if (!inTransaction) {
            return;
        }
        // 提前结束事务。
        try {
            // Only writes the request; inTransaction is cleared later by the reader when the ended
            // or closed reply arrives, so it can still be true right after this returns.
            channel.write(CommandCode.END_TRANSACTION);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the write marks the device as failed instead of propagating.
            status = DeviceStatus.CONNECT_FAILED;
        }
    }

    /**
     * cancel current execution.
     * <p/>
     * 取消K21当前正在执行的指令，并等待取消完成或超时。
     */
    public void cancelCmd() {

        try {
            Log.d(TAG, Log.getStackTraceString(new Throwable()));
            // A disconnected device returns before the flag is set; finally still clears it.
            if (!isConnected()) {
                return;
            }
            Log.d(TAG,"cancelCmd");
            // Set before writing so the wait loops in sendCmdWithTimeout see it and return
            // USER_CANCEL; those loops clear it again, which ends the wait below.
            cancelExecuting = true;
            Log.v(TAG, "! Status=" + status + " cancelExecuting=" + cancelExecuting);
            if (cmdExecuting) {
                // 等待停止发送。
                Log.d(TAG,"cancel... wait sendCmd");
                // The 10 ms pause gives a running send loop time to observe the flag.
                SystemClock.sleep(10);
            }
            // The cancel command is written even when no command is running.
            channel.write(CommandCode.CANCEL);
            // cmdBlocking covers the window where a command was written but no status has come
            // back yet, while cmdExecuting is still false.
            if (cmdExecuting || cmdBlocking) {
                // 等待返回。
                int count = 0;
                while (cancelExecuting) {
                    SystemClock.sleep(50);
                    count++;
                    // With 50 ms per poll, the wait ends after 22 polls, about 1.1 s, if no send
                    // loop clears the flag.
                    if (count > 21) {
                        Log.v(TAG, "! ！ cancelCmd timeout，" + " sta=" + status + " cmdExecuting=" + cmdExecuting + " cmdBlocking=" + cmdBlocking);
                        break;
                    }
                }
            }
            return;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Log.v(TAG, "! deviceStatus=" + status + " cancelExecuting=" + cancelExecuting);
            // Always cleared, so a cancel never stays pending after this returns, whether it timed
            // out, failed to write or returned early.
            cancelExecuting = false;
        }

    }

    /**
     * send commands to k21 with default timeout 3 seconds.
     *
     * @param command command to be exec
     * @param l       listener for continued responses
     * @return the response
     */
    public CommandResponse sendCmd(Command command, ResponseListener l) {
        // Uses the three-second default; the listener receives each CONTINUE reply.
        return sendCmdWithTimeout(command, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS, l);
    }

    /**
     * 向K21发送指令并等待应答。
     * <p/>
     * K21处于忙时，等待直至超时。应答状态为 CONTINUE 时通过监听回调，并继续等待后续应答。
     *
     * @param timeout the timeout
     * @param command command to be exec
     * @param timeUnit timeUnit
     * @param l listener for continued responses
     */
    public CommandResponse sendCmdWithTimeout(Command command, long timeout, TimeUnit timeUnit,
                                              ResponseListener l)
    {
        Log.e(TAG, "begin sendCmd ~ ~ ~");
        // 命令不正确。
        if (command == null
                || timeUnit == null
                || timeUnit.toMillis(timeout) < 1) {
            return new CommandResponse(status, ResultCode.FAILED, null, new Throwable("Parameter is not currect!"));
        }

        // The disconnected check runs before taking the lock, so a disconnected device answers at
        // once.
        if (!isConnected()) {
            Log.e(TAG, "sendCmd end, ~~disconnected~~" + l);
            return new CommandResponse(status, ResultCode.FAILED, null, new Throwable("Device not connected to service!"));
        }
        // One time budget starts here and covers waiting for the device to be free, resending
        // while busy and collecting replies.
        long curTime = new Date().getTime();
        long timeOut = timeUnit.toMillis(timeout);
        CommandResponse response = null;

        // The lock serializes the send phase with other senders and with connect, disconnect and
        // queryStatus; the reply phase after the block runs without the lock, marked only by
        // cmdExecuting.
        synchronized (this) {
            // A short grace period: at most 20 polls of 10 ms, about 200 ms, while another command
            // or a cancel finishes.
            int timeWait = 20;
            while (cmdExecuting || cancelExecuting) {
                SystemClock.sleep(10);
                timeWait--;
                if (timeWait <= 0) {
                    break;
                }
            }

            // 当前忙
            int polls = 0;
            // If a command still owns the device, keep waiting, but only within the caller's time
            // budget.
            while (cmdExecuting) {
                if (!isConnected()) {
                    Log.e(TAG, "sendCmd end, now disconnected!" + l);
                    return new CommandResponse(status, ResultCode.USER_CANCEL, null, new Throwable(
                            "K21 disconnected!"));
                }
                // Example: a 3 s budget spent entirely waiting here returns CMD_INVOKE without the
                // command ever being written.
                if (System.currentTimeMillis() - curTime >= timeOut) {
                    Log.e(TAG, "sendCmd end,cmd_invoke_timeout" + curTime + "~" + System.currentTimeMillis());
                    // 超时
                    return new CommandResponse(DeviceStatus.CMD_INVOKE, ResultCode.FAILED, null, new Throwable(
                            "K21 is busy!"));
                }
                SystemClock.sleep(30);
                // Logs on every 30th poll, about once every 900 ms at 30 ms per poll.
                if (polls++ % 30 == 0) {
                    Log.e(TAG, "cmd_invoke");
                }
            }
            Log.e(TAG, "sendCmd start[" + HexUtil.toHex(command.getBytes()) + "]\n" + l + " [[" + this + "]]");
            byte[] sendCmd = command.getBytes();
            // The frame must start with STX and carry ETX one byte before its end; a 4-byte array
            // of STX, x, ETX, y passes, anything shorter than 2 bytes fails.
            if (sendCmd != null
                    && sendCmd.length >= 2
                    && sendCmd[0] == STX[0]
                    && sendCmd[sendCmd.length - 2] == ETX[0]) {
                // 正确的指令，尝试执行。
            } else {
                cmdExecuting = false;
                return new CommandResponse(status, ResultCode.PACKAGE_ERROR,
                        null, new Throwable("Data is not currect!"));
            }
            // 正常发送命令
            while (true) {
                // 当前可用。
                if (!isConnected()) {
                    Log.e(TAG, "sendCmd end, k21 now disconnected" + l);
                    return new CommandResponse(status, ResultCode.USER_CANCEL, null, new Throwable(
                            "K21 disconnected!"));
                }
                try {
                    // 发送具体的指令。
                    pendingResponse = null;
                    status = null;
                    channel.write(sendCmd);
                    // Lets cancelCmd know a reply is awaited even though cmdExecuting is not yet
                    // set.
                    cmdBlocking = true;
                    // 阻塞方法调用，直至获取K21信息。
                    while (status == null) {
                        // Because a null status counts as connected, this fires only if the reader
                        // stored a failure code such as CONNECT_FAILED.
                        if (!isConnected()) {
                            Log.e(TAG, "sendCmd end,k21 now disconnected!" + l);
                            cmdExecuting = false;
                            cmdBlocking = false;
                            return new CommandResponse(status, ResultCode.USER_CANCEL, null, new Throwable(
                                    "K21 disconnected!"));
                        }
                        // others
                        if (cancelExecuting) {
                            Log.e(TAG, "sendCmd end,k21 now usercancel!" + l);
                            cmdExecuting = false;
                            cmdBlocking = false;
                            cancelExecuting = false;
                            return new CommandResponse(DeviceStatus.CMD_INVOKE, ResultCode.USER_CANCEL, null, new Throwable("K21 usercancel!"));
                        }
                        // The same budget taken at entry applies, so time already spent waiting
                        // for the device shortens this wait.
                        if (System.currentTimeMillis() - curTime >= timeOut) {
                            cmdExecuting = false;
                            cmdBlocking = false;
                            Log.e(TAG, "sendCmd end, k21 response null");
                            return new CommandResponse(DeviceStatus.CMD_INVOKE, ResultCode.FAILED, null, new Throwable("Device is not prepared!"));
                        }
                        // A 5 ms pause between checks of the status the reader stores.
                        SystemClock.sleep(5);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    cmdExecuting = false;
                    cmdBlocking = false;
                    // If the write failed before any status came back, CMD_INVOKE is reported
                    // instead of null.
                    return new CommandResponse(status == null ? DeviceStatus.CMD_INVOKE : status, ResultCode.FAILED, null, e);
                }

                // busy
                if (status == DeviceStatus.BUSY
                        || status == DeviceStatus.BUSY_IN_TRANSACTION) {
                    // 应当等待超时退出。
                } else {
                    // Any non-busy status, such as PREPARED or HOLD_TRANSACTION, means the device
                    // accepted the command; cmdExecuting now marks it as owning the device outside
                    // the lock.
                    cmdBlocking = false;
                    cmdExecuting = true;
                    break;
                }
                // Busy replies fall through to a resend of the same command after 30 ms, until the
                // budget ends or a cancel arrives.
                Log.v(TAG, "deviceStatus=" + status + " cancelExecuting=" + cancelExecuting);
                // others
                if (cancelExecuting) {
                    Log.e(TAG, "sendCmd end,k21 now usercancel!" + l);
                    cmdExecuting = false;
                    cmdBlocking = false;
                    cancelExecuting = false;
                    return new CommandResponse(DeviceStatus.CMD_INVOKE, ResultCode.USER_CANCEL, null, new Throwable("K21 usercancel!"));
                }
                // Busy until the budget runs out returns FAILED with the last busy status.
                if (System.currentTimeMillis() - curTime >= timeOut) {
                    cmdExecuting = false;
                    cmdBlocking = false;
                    Log.e(TAG, "sendCmd end, k21 now busy" + l);
                    return new CommandResponse(status, ResultCode.FAILED, null, new Throwable("Device is not prepared!"));
                }
                SystemClock.sleep(30);
                if (polls++ % 30 == 0) {
                    Log.e(TAG, "cmd_busy");
                }
            }
        }
        // The reply phase runs outside the lock; other callers see cmdExecuting and wait or report
        // CMD_INVOKE.
        do {
            if (!isConnected()) {
                Log.e(TAG, "sendCmd end,k21 now disconnected!" + l);
                cmdExecuting = false;
                return new CommandResponse(status, ResultCode.USER_CANCEL, null, new Throwable(
                        "K21 disconnected!"));
            }
            // others
            if (cancelExecuting) {
                Log.e(TAG, "sendCmd end,k21 now usercancel!" + l);
                cmdExecuting = false;
                cancelExecuting = false;
                return new CommandResponse(status, ResultCode.USER_CANCEL, null, new Throwable("K21 usercancel!"));
            }
            // A local copy is taken because the reader thread can replace the field at any moment.
            CommandResponse pendingResp = pendingResponse;
            if (pendingResp != null) {
                response = pendingResp;
                // 快速返回
                if (response.getResultCode() != ResultCode.CONTINUE) {
                    // get one response and break.
                    pendingResponse = null;
                    // A final reply, SUCCESS or USER_CANCEL from a cancel, ends the loop;
                    // pendingResponse was cleared so the next caller does not reuse it.
                    break;
                } else {
                    // state is continue
                    if (l != null) {
                        // Called on the caller's thread. Example: two CONTINUE frames then a final
                        // one gives two listener calls and returns the final frame.
                        l.onResponse(response);
                    }
                    Log.e(TAG, "continue " + response.getData().length + " : " + HexUtil.toHex(response.getData()));
                    // release && continue to read else; a response the reader posted meanwhile
                    // stays.
                    response = null;
                    if (pendingResponse == pendingResp) {
                        pendingResponse = null;
                    }
                }
            } else {
                // Polls every 2 ms until the reader posts a frame or the budget ends.
                SystemClock.sleep(2);
            }

        } while (System.currentTimeMillis() - curTime < timeOut);
        // response is non-null only after a final reply; a CONTINUE frame sets it back to null.
        if (response != null) {
            Log.e(TAG, "sendCmd end, k21 state: " + response.getStatus().name() + ";[" + (response.getData() == null ? null : HexUtil.toHex(response.getData()))
                    + "]\n" + l + " [[" + this + "]]");
        }
        if (response == null) {
            Log.e(TAG, "sendCmd end,response is null");
            // 接收命令无响应 或 超时 通讯异常
            // 更新状态cancel.
            response = new CommandResponse(DeviceStatus.PREPARED, ResultCode.FAILED, null, new Throwable("Time out!"));
            // cmdExecuting is still true here, so cancelCmd waits for its cancel reply, at most
            // about 1.1 s.
            cancelCmd();
            SystemClock.sleep(30);
            // Drops any cancel reply the reader posted meanwhile.
            pendingResponse = null;
        }

        // Releases the device on every path that reaches the end, successful or timed out.
        cmdExecuting = false;
        return response;
    }

    /**
     * new response listener，read k21 reponseData and command status. struct:
     * {stx} express according to { cmdlen} includes { cmdhead} and { data} and
     * {etx} parse { data} according to { cmdhead}.
     */
    private class ResponseReader extends Thread {
        /**
         * Volatile so a stop requested from connect or disconnect is seen by this thread.
         */
        private volatile boolean running = false;
        /**
         * The frame being built; it is only handed to callers through pendingResponse once
         * complete.
         */
        private CommandResponse response;
        /**
         * Each read waits at most 10 ms, which bounds how long a stop request takes to be noticed
         * while scanning.
         */
        private int timeout = 10;
        private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        public void setRunning(boolean runFlag) {
            running = runFlag;
        }

        @Override
        public void run() {
            super.run();
            try {
                // One pass handles one single-byte code or one whole frame.
                while (running) {
                    Log.e(TAG, "in while.............");
                    // wait for stx
                    {
                        byte[] stx = new byte[STX_LENGTH];
                        // Reads one byte at a time until it matches the start byte or one of the
                        // single-byte reply codes. Any other byte, and any read timeout, is
                        // skipped, so the reader resynchronizes mid-stream; a read error ends the
                        // reader through the outer catch. Only codes as long as STX can match here.
                        while (running
                                && !(Arrays.equals(stx, STX)
                                || Arrays.equals(stx, CommandCode.RESP_HOLD_TRANSACTION)
                                || Arrays.equals(stx, CommandCode.RESP_TRANSACTION_STARTED)
                                || Arrays.equals(stx, CommandCode.RESP_TRANSACTION_ENDED)
                                || Arrays.equals(stx, CommandCode.RESP_TRANSACTION_CLOSED)
                                || Arrays.equals(stx, CommandCode.RESP_BUSY_IN_TRANSACTION)
                                || Arrays.equals(stx, CommandCode.RESP_TRANSACTION_TIMEOUT)
                                || Arrays.equals(stx, CommandCode.RESP_BUSY)
                                || Arrays.equals(stx, CommandCode.CMD_CANCEL_SUCCESS)
                                || Arrays.equals(stx, CommandCode.RESP_PREPARED)
                                || Arrays.equals(stx, CommandCode.RESP_CONNECT_FAILED)
                                || Arrays.equals(stx, CommandCode.RESP_SECURITY_ATTACK))) {
                            try {
                                // A read error other than a timeout leaves the whole loop and ends
                                // the reader.
                                channel.read(stx, timeout, timeUnit);
                                Log.e(TAG, "stx [ " + HexUtil.toHex(stx) + "]");
                            } catch (TimeoutException e) {
                                // 读取超时时继续等待。
                            }
                        }
                        // A stopped reader leaves here, before the bytes of a later connection.
                        if (!running) {
                            // A stopped reader leaves here, so bytes meant for a later connection
                            // are never parsed by this thread.
                            break;
                        }
                        Log.e(TAG, "reaach stx [ " + HexUtil.toHex(stx) + "]");
                        // Single-byte codes only update shared state and go back to scanning; none
                        // posts a pendingResponse, but each non-null status ends the status waits
                        // in callers.
                        if (Arrays.equals(stx, CommandCode.RESP_HOLD_TRANSACTION)) {
                            status = DeviceStatus.HOLD_TRANSACTION;
                            continue;
                        }
                        if (Arrays.equals(stx, CommandCode.RESP_TRANSACTION_STARTED)) {
                            // Started also sets inTransaction, which is why beginTransaction reads
                            // the flag before sending its request.
                            inTransaction = true;
                            status = DeviceStatus.HOLD_TRANSACTION;
                            continue;
                        }
                        // Ended and closed replies only clear the flag and leave status unchanged.
                        if (Arrays.equals(stx, CommandCode.RESP_TRANSACTION_ENDED) || Arrays.equals(stx, CommandCode.RESP_TRANSACTION_CLOSED)) {
                            inTransaction = false;
                            continue;
                        }
                        if (Arrays.equals(stx, CommandCode.RESP_BUSY_IN_TRANSACTION)) {
                            status = DeviceStatus.BUSY_IN_TRANSACTION;
                            continue;
                        }
                        // The timeout listener runs on this reader thread, so a slow listener
                        // delays parsing of further bytes.
                        if (Arrays.equals(stx, CommandCode.RESP_TRANSACTION_TIMEOUT)) {
                            inTransaction = false;
                            if (transactionListener != null) {
                                transactionListener.onTimeout();
                            }
                            Log.e(TAG, "transaction time out ................");
                            continue;
                        }
                        if (Arrays.equals(stx, CommandCode.RESP_PREPARED)) {
                            // nothing to do.
                            status = DeviceStatus.PREPARED;
                            continue;
                        }
                        if (Arrays.equals(stx, CommandCode.RESP_BUSY)) {
                            // BUSY makes sendCmdWithTimeout resend the same command until its
                            // budget ends.
                            status = DeviceStatus.BUSY;
                            continue;
                        }
                        if (Arrays.equals(stx, CommandCode.RESP_CONNECT_FAILED)) {
                            // k21 connect abnormally.
                            status = DeviceStatus.CONNECT_FAILED;
                            continue;
                        }

                        if (Arrays.equals(stx, CommandCode.RESP_SECURITY_ATTACK)) {
                            // device security attck.
                            status = DeviceStatus.SECURITY_ATTACK;
                            continue;
                        }

                        // Only the start byte or the cancel-success code reaches here; status is
                        // set first, releasing the sender's status wait, while pendingResponse
                        // stays null until the reply is complete.
                        status = DeviceStatus.PREPARED;
                        pendingResponse = null;

                        response = new CommandResponse();
                        // default is success.
                        response.setResultCode(ResultCode.SUCCESS);

                        if (Arrays.equals(stx, CommandCode.CMD_CANCEL_SUCCESS)) {
                            // cancel cmd successed.

                            Log.e(TAG, "CMD_CANCEL_SUCCESS");
                            // A cancel success becomes a USER_CANCEL response with no data, which
                            // the sender returns as a final reply.
                            response.setResultCode(ResultCode.USER_CANCEL);

                            response.setStatus(DeviceStatus.PREPARED);

                            // disable wait.
                            pendingResponse = response;
                            continue;
                        }
                        // cmdlen(2B)+cmd+data+etx

                        // 指令的长度
                        byte[] cmdLen = new byte[LENGTH_FIELD_SIZE];
                        // From here on a read timeout is not caught locally; it leaves the loop
                        // through the outer catch and ends the reader.
                        channel.read(cmdLen, timeout, timeUnit);
                        int len = ByteUtil.toInt(cmdLen, 4);
                        Log.e(TAG, "reached len[" + HexUtil.toHex(cmdLen) + "]:" + len);

                        // reached cmd header
                        byte[] cmdHeader = new byte[2];
                        // Two header bytes follow the length.
                        channel.read(cmdHeader, timeout, timeUnit);
                        Log.e(TAG, "reached cmd[" + HexUtil.toHex(cmdHeader)
                                + "]...");

                        // 指令的校验字头。
                        byte[] signedSymbol = new byte[SIGNATURE_LENGTH];
                        channel.read(signedSymbol, timeout, timeUnit);
                        Log.e(TAG, "reached signedSymbol[" + HexUtil.toHex(signedSymbol)
                                + "]...");

                        // 基础协议命令序号
                        byte[] serial = new byte[PREFIX_LENGTH];
                        channel.read(serial, timeout, timeUnit);
                        Log.e(TAG, "reached serial[" + HexUtil.toHex(serial) + "]");

                        // Subtracts the header, signature and serial bytes: a length of 10 gives a
                        // 6-byte body.
                        int bodyLength = len - 2 - SIGNATURE_LENGTH - PREFIX_LENGTH;
                        // A body too short to hold the status is dropped, and its remaining bytes
                        // are skipped by the start-byte scan.
                        if (bodyLength < STATUS_FIELD_SIZE) {
                            Log.e(TAG, "invalid len:" + len);
                            continue;
                        }
                        byte[] body = new byte[bodyLength];
                        channel.read(body, timeout, timeUnit);
                        Log.e(TAG, "reached body[" + HexUtil.toHex(body) + "]");

                        byte[] state = new byte[STATUS_FIELD_SIZE];
                        // The first two body bytes are the status; a match with CONTINUE_FLAG
                        // makes the sender hand this frame to its listener and keep waiting.
                        System.arraycopy(body, 0, state, 0, state.length);

                        if (Arrays.equals(state, CONTINUE_FLAG)) {
                            // 需要继续
                            response.setResultCode(ResultCode.CONTINUE);
                        }

                        // The end byte and trailing byte are copied into data as received.
                        byte[] etx = new byte[ETX_LENGTH];
                        channel.read(etx, timeout, timeUnit);
                        Log.e(TAG, "reached etx[" + HexUtil.toHex(etx) + "]");

                        byte[] lrc = new byte[1];
                        channel.read(lrc, timeout, timeUnit);
                        Log.e(TAG, "reached lrc[" + HexUtil.toHex(lrc) + "]");

                        // Rebuilds the frame in the order it was read; a 6-byte body gives
                        // 1+2+2+1+1+6+1+1 = 15 bytes.
                        byte[] data = new byte[stx.length + cmdLen.length + cmdHeader.length + serial.length + signedSymbol.length + body.length + etx.length + lrc.length];
                        int i = 0;
                        System.arraycopy(stx, 0, data, i, stx.length);
                        i += stx.length;
                        System.arraycopy(cmdLen, 0, data, i, cmdLen.length);
                        i += cmdLen.length;
                        System.arraycopy(cmdHeader, 0, data, i, cmdHeader.length);
                        i += cmdHeader.length;
                        System.arraycopy(signedSymbol, 0, data, i, signedSymbol.length);
                        i += signedSymbol.length;
                        System.arraycopy(serial, 0, data, i, serial.length);
                        i += serial.length;
                        System.arraycopy(body, 0, data, i, body.length);
                        i += body.length;
                        System.arraycopy(etx, 0, data, i, etx.length);
                        i += etx.length;
                        System.arraycopy(lrc, 0, data, i, lrc.length);

                        // The response is posted last, so a sender never sees a frame without its
                        // status and data.
                        response.setStatus(DeviceStatus.PREPARED);
                        response.setData(data);
                        // 写入缓冲区
                        pendingResponse = response;
                    } // wait for stx.
                }
            } catch (IOException e) {
                // An I/O error or a mid-frame timeout ends the thread without changing status; the
                // next connect replaces the reader.
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    }
}
