/*
 * Opens the serial port named by the device.port system property as two file streams, one for
 * input and one for output. open drains any stale bytes, sends QUERY_STATUS and maps the one-byte
 * answer to the codes promised by Channel. read polls the input stream until the buffer is full,
 * and write is synchronized so concurrent frames do not interleave.
 */
package com.newland.device;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 串口通道：以文件方式读写系统属性 device.port 指定的串口。
 */
public class DefaultChannel implements Channel {

    /**
     * 未设置 device.port 时的串口。
     */
    private static final String DEFAULT_PORT = "/dev/ttyS1";
    /**
     * 打开时等待设备状态应答的时间。
     */
    private static final int OPEN_TIMEOUT_MILLIS = 1000;

    private FileInputStream in;
    private FileOutputStream out;

    @Override
    public int open(Context context) throws IOException {
        // If the port cannot be opened, the FileInputStream constructor throws and open never
        // returns a code.
        String port = System.getProperty("device.port", DEFAULT_PORT);
        in = new FileInputStream(port);
        out = new FileOutputStream(port);
        // Leftover bytes from earlier traffic are dropped first, so the one-byte read below sees
        // only the answer to this query.
        clear();
        write(CommandCode.QUERY_STATUS);
        byte[] answer = new byte[1];
        int result = 0;
        try {
            read(answer, OPEN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (Arrays.equals(answer, CommandCode.RESP_SECURITY_ATTACK)) {
                result = -2;
            } else if (Arrays.equals(answer, CommandCode.RESP_CONNECT_FAILED)) {
                result = -1;
            }
        } catch (TimeoutException e) {
            result = -1;
        }
        // On failure both streams are closed, so a refused open leaves no port held.
        if (result != 0) {
            close();
        }
        return result;
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    @Override
    public void read(byte[] buf, int timeout, TimeUnit unit) throws IOException, TimeoutException {
        // The stream is taken once, so a read that outlives close() fails instead of reading a
        // port opened later.
        FileInputStream stream = in;
        // The deadline covers the whole buffer, not each byte: a 1000 ms limit with half the bytes
        // arriving at 900 ms leaves 100 ms for the rest.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        int filled = 0;
        while (filled < buf.length) {
            int available = stream.available();
            if (available > 0) {
                // Reads no more than is available and no more than the buffer still needs, so the
                // read does not block waiting for data.
                filled += stream.read(buf, filled, Math.min(available, buf.length - filled));
            } else if (System.currentTimeMillis() >= deadline) {
                throw new TimeoutException("read " + filled + " of " + buf.length + " bytes");
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException, so callers higher up still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public void clear() throws IOException {
        int available;
        // Repeats until available reports zero, because more bytes can arrive while a batch is
        // being dropped.
        while ((available = in.available()) > 0) {
            in.read(new byte[available]);
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the output stream even when closing the input stream throws.
        try {
            in.close();
        } finally {
            out.close();
        }
    }
}
