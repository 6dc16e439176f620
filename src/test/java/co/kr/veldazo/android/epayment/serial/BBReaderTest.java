package co.kr.veldazo.android.epayment.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bluebird.epayment.EpaymentManager;
import com.mivivik.android.epaymentupdate.HostRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class BBReaderTest {
    /** What the library hands to the caller's Handler: "arg1:arg2:data" for each message. */
    private final List<String> mMessages = new CopyOnWriteArrayList<>();

    /** A caller's context whose "epayment" service is the given module. */
    static Context withModule(EpaymentManager module) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                // Only the "epayment" lookup is redirected. Every other service name still reaches
                // the real application context.
                return "epayment".equals(name) ? module : super.getSystemService(name);
            }
        };
    }

    private BBReader reader(EpaymentManager module) {
        return new BBReader(withModule(module), new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                // Overriding dispatchMessage records every message the Handler dispatches. A
                // byte[] obj becomes ASCII text and any other obj becomes an empty data part, so a
                // message with no data ends in ":".
                mMessages.add(msg.arg1 + ":" + msg.arg2 + ":" + (msg.obj instanceof byte[] ? new String((byte[]) msg.obj, StandardCharsets.US_ASCII) : ""));
            }
        });
    }

    @Test
    public void callGroupsReachTheModule() throws Exception {
        // The test only relies on the second argument, which must come back unchanged from
        // GetReleaseDate.
        EpaymentManager module = new EpaymentManager(2, "20240315", 7);
        BBReader reader = reader(module);
        assertEquals(0, reader.GetCustomerID().getResult());
        assertEquals(0, reader.Init(5).getResult());
        // Init's argument must end up as the module's customer ID, so 5 goes in and 5 is read
        // back.
        assertEquals(5, module.getCustomerId());
        assertEquals("20240315", new String(reader.GetReleaseDate().getData(), StandardCharsets.US_ASCII));
        assertEquals(0, reader.ICTest().getResult());
        assertEquals(0, reader.StartTransaction(new byte[] {1, 2}).getResult());
        assertEquals(0, reader.RequestKeyInformation(new byte[] {1}).getResult());
        assertEquals(0, reader.DownloadIPEKPrepare(new byte[] {1}).getResult());
        assertEquals(0, reader.L1ContactInit(0).getResult());
        assertEquals(0, reader.MSREventStart().getResult());
        // The card event comes in on another thread, so the test polls every 20 ms and fails after
        // 5 seconds if no message equals "102:0:CARD".
        for (long end = System.currentTimeMillis() + 5000; !mMessages.contains("102:0:CARD"); Thread.sleep(20)) {
            assertTrue("no card event " + mMessages, System.currentTimeMillis() < end);
        }
        assertEquals(0, reader.MSREventStop().getResult());
        assertEquals(0, reader.Deinit().getResult());
    }

    @Test
    public void updateFirmwareSendsTheWholeFileWithProgress() throws Exception {
        EpaymentManager module = new EpaymentManager();
        BBReader reader = reader(module);
        assertEquals(0, reader.Init(1).getResult());
        File file = File.createTempFile("firmware", ".bin");
        byte[] image = new byte[15000];
        // Multiplying by 31 fills the image with varied bytes, so a chunk that is lost, repeated
        // or out of order makes the assertArrayEquals on the module's copy fail.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        Files.write(file.toPath(), image);

        assertEquals(0, reader.UpdateFirmware(file.getPath(), 0).getResult());
        assertArrayEquals(image, module.getFirmware());
        // At least one message must carry arg1 101 and arg2 100 with no byte data.
        assertTrue(mMessages.contains("101:100:"));
        // The same file is refused when the second argument is 2, although 0 is accepted.
        assertEquals(BBReader.UpdateCmdResult.LIB_INVALID_PARAMETER, reader.UpdateFirmware(file.getPath(), 2).getResult());
        assertEquals(BBReader.UpdateCmdResult.LIB_FILE_ERROR, reader.UpdateFirmware(file.getPath() + ".missing", 0).getResult());
    }

    @Test
    public void brokenRepliesAreRefusedAndTheReaderGoesOn() throws Exception {
        // The module garbles the customer ID reply's CRC and the first card event's CRC, and
        // answers the MSR test with a track length but no track bytes.
        BBReader reader = reader(new EpaymentManager() {
            private boolean mEventGarbled;

            @Override
            public byte[] BBEpaymentRead() {
                byte[] reply = super.BBEpaymentRead();
                if (reply == null) return null;
                // Byte 2 selects which kind of reply to alter. mEventGarbled limits the corruption
                // to the first card event, so later events pass through untouched.
                if (reply[2] == 0x26 || (reply[2] == 0x21 && !mEventGarbled)) {
                    mEventGarbled |= reply[2] == 0x21;
                    // XOR with 1 flips a single bit, which is enough for the reply to fail its
                    // check.
                    reply[reply.length - 4] ^= 1;
                } else if (reply[2] == 0x0A) {
                    reply = new byte[] {0x04, 0, 0x0A, 0, 1, 5, 0, 0, reply[reply.length - 2], 0x02};
                    // The CRC covers the five bytes from index 1 and goes into indices 6 and 7
                    // high byte first. The short frame therefore passes its check and fails only
                    // on its content.
                    short crc = CRC.CRC16(Arrays.copyOfRange(reply, 1, 6), 5);
                    reply[6] = (byte) (crc >> 8);
                    reply[7] = (byte) crc;
                }
                return reply;
            }
        });
        assertEquals(0, reader.Init(1).getResult());
        assertEquals(BBReader.ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR, reader.GetCustomerID().getResult());
        // A reply that passes its CRC but lacks the track bytes gives a card data error, not a
        // response error.
        assertEquals(BBReader.ReaderTestCmdResult.LIB_CARD_DATA_ERROR, reader.MSRTest(5).getResult());
        assertEquals(0, reader.GetReleaseDate().getResult());
        // The event is started and stopped twice, a second apart each time. The garbled first
        // event is dropped, so only the second one reaches the Handler.
        for (int start = 0; start < 2; start++) {
            assertEquals(0, reader.MSREventStart().getResult());
            Thread.sleep(1000);
            assertEquals(0, reader.MSREventStop().getResult());
        }
        // The list must hold exactly one entry, so any message produced by a rejected reply fails
        // the test.
        assertEquals(Arrays.asList("102:0:CARD"), mMessages);
    }

    @Test
    public void serialOpensAndClosesRightAway() throws Exception {
        SerialInterface serial = SerialInterface.getSerial(withModule(new EpaymentManager()), new Handler(Looper.getMainLooper()), data -> { });
        assertTrue(serial.open());
        // close runs on its own thread, and the join waits at most 5 seconds, so a close that
        // hangs fails the test instead of blocking the run.
        Thread closing = new Thread(serial::close);
        closing.start();
        closing.join(5000);
        assertFalse(closing.isAlive());
    }

    @Test
    public void checkValuesMatchTheStandardOnes() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The nine ASCII digits are the usual check input, and each helper is given the full
        // length of 9.
        assertEquals((byte) 0x23, CRC.LRC(data, data.length));
        assertEquals((short) 0xFEE8, CRC.CRC16(data, data.length));
    }
}
