/*
 * Starts a Python script as a child process and stores the first line of its output in
 * device.port, the property that DefaultChannel.open reads. It keeps the process so that tests can
 * stop, continue and end it with signals. frame builds the byte frames that the tests send and
 * compare against replies.
 */
package com.newland.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/device.py, the stand-in for the device, and points device.port at the
 * pseudo-terminal it prints; builds the frames that tests send.
 */
final class DeviceStub implements AutoCloseable {

    /** CMD of the stand-in's keys command. */
    static final byte[] KEYS = {0x01, 0x02};
    /** Any other CMD is echoed. */
    static final byte[] ECHO = {0x01, 0x03};

    private final Process process;

    private DeviceStub(Process process) {
        this.process = process;
    }

    static DeviceStub start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/device.py"));
        command.addAll(List.of(args));
        // Standard error is discarded, so nothing has to read it.
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        // readLine blocks until the script prints its first line. If the script exits first,
        // readLine returns null and System.setProperty throws NullPointerException.
        System.setProperty("device.port", out.readLine());
        return new DeviceStub(process);
    }

    /** STX | LEN (BCD) | CMD | SIG | SERIAL | BODY | ETX | LRC. */
    static byte[] frame(byte[] cmd, int serial, byte[] body) {
        // LEN counts CMD, SIG, SERIAL and BODY; the five extra bytes are STX, the two LEN bytes,
        // ETX and LRC. For ECHO with a two-byte body, counted is 6, LEN is 00 06 and the frame is
        // 11 bytes.
        int counted = cmd.length + 2 + body.length;
        byte[] frame = new byte[counted + 5];
        frame[0] = 0x02;
        // Packs counted as four BCD digits, two per byte, so counts above 9999 cannot be written.
        frame[1] = (byte) (counted / 1000 << 4 | counted / 100 % 10);
        frame[2] = (byte) (counted / 10 % 10 << 4 | counted % 10);
        System.arraycopy(cmd, 0, frame, 3, cmd.length);
        frame[3 + cmd.length] = 0x2F;
        // Only the low eight bits of serial are kept.
        frame[4 + cmd.length] = (byte) serial;
        System.arraycopy(body, 0, frame, 5 + cmd.length, body.length);
        frame[frame.length - 2] = 0x03;
        // LRC is the XOR of every byte after STX up to and including ETX. It starts from the zero
        // that the new array holds.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** Stops the stand-in's process, so the device answers nothing until {@link #resume()}. */
    void pause() throws IOException, InterruptedException {
        signal("-STOP");
    }

    void resume() throws IOException, InterruptedException {
        signal("-CONT");
    }

    private void signal(String name) throws IOException, InterruptedException {
        // Sends the signal with kill to the stored pid and waits for kill to exit, so the signal
        // has been sent before the call returns.
        new ProcessBuilder("kill", name, String.valueOf(process.pid())).start().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        // Waits for the process to exit, so the port it printed is released before the next test
        // starts another stub.
        process.destroy();
        process.waitFor();
    }
}
