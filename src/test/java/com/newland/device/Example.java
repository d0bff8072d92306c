/*
 * Connects to a device stub and sends an echo command and then a three-key command. A listener
 * prints every interim frame, and each frame sent and each final response is printed in hex. The
 * controller disconnects at the end, and try-with-resources ends the stub process even if a call
 * throws.
 */
package com.newland.device;

import com.newland.device.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Shows the library as a caller uses it, against the device stand-in:
 * {@code mvn -q test -Dtest=Example}. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void show() throws Exception {
        try (DeviceStub device = DeviceStub.start()) {
            DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
            controller.connect();
            System.out.println("connected, status " + controller.queryStatus());
            ResponseListener listener = response ->
                    System.out.println("frame    " + HexUtil.toHex(response.getData()));

            byte[] echo = DeviceStub.frame(DeviceStub.ECHO, 1, new byte[]{0x12, 0x34});
            System.out.println("echo     " + HexUtil.toHex(echo));
            print(controller.sendCmd(() -> echo, listener));

            byte[] keys = DeviceStub.frame(DeviceStub.KEYS, 2, "123".getBytes(StandardCharsets.US_ASCII));
            System.out.println("keys     " + HexUtil.toHex(keys));
            // The listener prints a frame for each key before sendCmd returns the final reply.
            print(controller.sendCmd(() -> keys, listener));

            controller.disconnect();
            System.out.println("disconnected");
        }
    }

    private static void print(CommandResponse response) {
        // toHex prints "null" when the response carries no data.
        System.out.println("response " + response.getResultCode() + " " + HexUtil.toHex(response.getData()));
    }
}
