/*
 * Drives DeviceController against a running device stub and checks what it reports across connect
 * and reconnect, refused connects, echo and key commands, timeout and cancel, transactions, and a
 * device that stops answering. DeviceStart.start sets device.port, and the property stays set
 * between tests, so connectToMissingPortFails overwrites it with a path that cannot be opened.
 * Calls that block on the device run on other threads, so a bounded get or await fails the test
 * instead of hanging it.
 */
package com.newland.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {

    private DeviceController controller;
    private DeviceStub device;

    @Before
    public void setUp() {
        controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // JUnit creates a new test object for each method, so device is still null in tests that
        // start no stub. disconnect also runs after a connect that failed.
        controller.disconnect();
        if (device != null) {
            device.close();
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Frames a KEYS command with serial 7 and the keys in ASCII. The tests expect one interim
     * reply with body "08" plus each key, then a final reply with "00" plus all keys.
     */
    private static Command keys(String keys) {
        return () -> DeviceStub.frame(DeviceStub.KEYS, 7, ascii(keys));
    }

    @Test
    public void connectToMissingPortFails() {
        System.setProperty("device.port", "/nonexistent/device");
        // A port that cannot be opened must make connect throw, leave the status at
        // CONNECT_FAILED, and make sendCmd return FAILED instead of throwing.
        assertThrows(DeviceException.class, controller::connect);
        assertFalse(controller.isConnected());
        assertEquals(DeviceStatus.CONNECT_FAILED, controller.queryStatus());
        assertEquals(ResultCode.FAILED, controller.sendCmd(keys("1"), null).getResultCode());
    }

    @Test
    public void connectDisconnectAndConnectAgain() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        assertTrue(controller.isConnected());
        assertEquals(DeviceStatus.PREPARED, controller.queryStatus());
        controller.disconnect();
        assertFalse(controller.isConnected());
        // The same controller must be able to open the port again after disconnect.
        controller.connect();
        assertEquals(DeviceStatus.PREPARED, controller.queryStatus());
    }

    @Test
    public void tamperedDeviceRefusesConnect() throws Exception {
        // With the --attack option, connect must fail with the status SECURITY_ATTACK, not
        // CONNECT_FAILED.
        device = DeviceStub.start("--attack");
        assertThrows(DeviceException.class, controller::connect);
        assertFalse(controller.isConnected());
        assertEquals(DeviceStatus.SECURITY_ATTACK, controller.queryStatus());
    }

    @Test
    public void echoReturnsWholeReplyFrameAndBadFramesAreRefused() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        byte[] data = {(byte) 0xAA, 0x55};
        CommandResponse response = controller.sendCmd(() -> DeviceStub.frame(DeviceStub.ECHO, 5, data), null);
        assertEquals(ResultCode.SUCCESS, response.getResultCode());
        // The reply keeps the ECHO command and serial 5 and puts ASCII "00" before the echoed
        // bytes, and getData returns the whole frame.
        assertArrayEquals(DeviceStub.frame(DeviceStub.ECHO, 5, new byte[]{'0', '0', (byte) 0xAA, 0x55}),
                response.getData());

        // The first byte of this array is not STX 0x02, and the result must be PACKAGE_ERROR; a
        // null command must give FAILED.
        assertEquals(ResultCode.PACKAGE_ERROR,
                controller.sendCmd(() -> new byte[]{0x01, 0x00, 0x03, 0x00}, null).getResultCode());
        assertEquals(ResultCode.FAILED, controller.sendCmd(null, null).getResultCode());
    }

    @Test
    public void keysReachListenerWhileStatusIsCmdInvoke() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        CountDownLatch first = new CountDownLatch(1);
        // sendCmd blocks until the final reply, so it runs on another thread while the latch waits
        // for the first key frame. That lets the status be read in the middle of the command. The
        // listener list is copy-on-write because another thread adds to it.
        CompletableFuture<CommandResponse> sent = CompletableFuture.supplyAsync(() ->
                controller.sendCmd(keys("123"), response -> {
                    frames.add(response.getData());
                    first.countDown();
                }));
        assertTrue(first.await(2, TimeUnit.SECONDS));
        assertEquals(DeviceStatus.CMD_INVOKE, controller.queryStatus());

        CommandResponse response = sent.get(5, TimeUnit.SECONDS);
        assertEquals(ResultCode.SUCCESS, response.getResultCode());
        assertArrayEquals(DeviceStub.frame(DeviceStub.KEYS, 7, ascii("00123")), response.getData());
        // Each of the three keys yields one listener frame, in key order, carrying "08" and that
        // key.
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(DeviceStub.frame(DeviceStub.KEYS, 7, ascii("08" + (i + 1))), frames.get(i));
        }

        // The last frame arrives while the listener still handles the key before it, and is kept.
        assertEquals(ResultCode.SUCCESS, controller.sendCmd(keys("1"), r -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).getResultCode());
    }

    @Test
    public void timeoutFailsAndCancelStopsCommand() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        // A 150 ms limit ends the three-key command before it finishes, so the result is FAILED.
        assertEquals(ResultCode.FAILED,
                controller.sendCmdWithTimeout(keys("123"), 150, TimeUnit.MILLISECONDS, null).getResultCode());
        // The device's answer to the cancel that the timeout sent.
        Thread.sleep(300);

        CountDownLatch first = new CountDownLatch(1);
        CompletableFuture<CommandResponse> sent = CompletableFuture.supplyAsync(() ->
                controller.sendCmd(keys("123456789"), response -> first.countDown()));
        assertTrue(first.await(2, TimeUnit.SECONDS));
        controller.cancelCmd();
        assertEquals(ResultCode.USER_CANCEL, sent.get(2, TimeUnit.SECONDS).getResultCode());
    }

    @Test
    public void transactionHoldsUntilEndedOrTimedOut() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        CountDownLatch timedOut = new CountDownLatch(1);
        // While this transaction is held, a second beginTransaction must throw, and endTransaction
        // must bring the status back to PREPARED.
        controller.beginTransaction(60, TimeUnit.SECONDS, timedOut::countDown);
        assertEquals(DeviceStatus.HOLD_TRANSACTION, controller.queryStatus());
        assertThrows(DeviceException.class,
                () -> controller.beginTransaction(60, TimeUnit.SECONDS, timedOut::countDown));
        controller.endTransaction();
        assertEquals(DeviceStatus.PREPARED, controller.queryStatus());

        // A one-second transaction that is never ended must reach its listener within five
        // seconds.
        controller.beginTransaction(1, TimeUnit.SECONDS, timedOut::countDown);
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void silentDeviceFailsQueryAndBeginInsteadOfHanging() throws Exception {
        device = DeviceStub.start();
        controller.connect();
        // SIGSTOP silences the stub. queryStatus runs on another thread so that a hang would show
        // up as a get timeout, and it must return CONNECT_FAILED.
        device.pause();
        try {
            CompletableFuture<DeviceStatus> query = CompletableFuture.supplyAsync(controller::queryStatus);
            assertEquals(DeviceStatus.CONNECT_FAILED, query.get(5, TimeUnit.SECONDS));
        } finally {
            device.resume();
        }
        // The reader takes the late answer, and the controller is connected again.
        Thread.sleep(300);
        assertTrue(controller.isConnected());

        device.pause();
        try {
            // beginTransaction against the silent stub must throw, which get rethrows as
            // ExecutionException, and it must leave the status at CONNECT_FAILED.
            Future<Void> begin = Executors.newSingleThreadExecutor().submit(() -> {
                controller.beginTransaction(60, TimeUnit.SECONDS, null);
                return null;
            });
            assertThrows(ExecutionException.class, () -> begin.get(5, TimeUnit.SECONDS));
            assertEquals(DeviceStatus.CONNECT_FAILED, controller.queryStatus());
        } finally {
            device.resume();
        }
        // Gives the resumed stub time to send its late answers before tearDown disconnects.
        Thread.sleep(300);
    }
}
