/*
 * Stand-in for the device's "epayment" system service, which talks to the payment module over its
 * serial line. This file is not the device's code: it simulates the module. Each frame written is
 * checked (type, category, command, length, CRC16, sequence, end byte) and answered with a reply
 * frame of the same command and sequence for BBEpaymentRead; an MSR or IC event start also queues
 * one card event frame.
 */
package com.bluebird.epayment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EpaymentManager {
    private static final byte SEND_COMMAND = 0x03;
    private static final byte RECEIVE_RESPONSE = 0x04;
    private static final byte EVENT_RECEIVE = 0x06;
    private static final byte END_PACKET = 0x02;
    private static final byte RESULT_ERROR = 0x01;

    private final LinkedBlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<>();
    private volatile boolean mOpen;
    // The port stays open for the service's life: an app that gets this service again finds it
    // open, so writes and reads do not depend on BBEpaymentOpen.
    /** The module answers only once it has started, a while after the port opens. */
    private static final long START_MILLIS = 300;
    private volatile long mOpenedAt;

    /** The module's state: customer ID, release date (8 ASCII digits), revision and firmware image. */
    private int mCustomerId;
    private String mReleaseDate;
    private int mRevision;
    private ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();

    public EpaymentManager() {
        this(1, "20240101", 1);
    }

    public EpaymentManager(int customerId, String releaseDate, int revision) {
        mCustomerId = customerId;
        mReleaseDate = releaseDate;
        mRevision = revision;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public byte[] getFirmware() {
        return mFirmware.toByteArray();
    }

    public int BBEpaymentOpen() {
        if (!mOpen) mOpenedAt = System.currentTimeMillis();
        mOpen = true;
        return 0;
    }

    public int BBEpaymentClose() {
        mOpen = false;
        mReplies.clear();
        synchronized (this) {
            mInput.reset();
        }
        return 0;
    }

    public byte[] BBEpaymentRead() {
        try {
            long starting = mOpenedAt + START_MILLIS - System.currentTimeMillis();
            if (starting > 0) {
                Thread.sleep(Math.min(starting, 50));
                return null;
            }
            return mReplies.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The serial library writes a frame in pieces; each frame complete in the stream is answered. */
    public synchronized int BBEpaymentWrite(byte[] data) {
        mInput.write(data, 0, data.length);
        byte[] in = mInput.toByteArray();
        int start = 0;
        while (in.length - start >= 9) {
            if (in[start] != SEND_COMMAND) {
                start++;
                continue;
            }
            int length = ((in[start + 3] & 0xff) << 8) | (in[start + 4] & 0xff);
            if (in.length - start < 9 + length) break;
            byte[] frame = Arrays.copyOfRange(in, start, start + 9 + length);
            start += 9 + length;
            if (frame[frame.length - 1] == END_PACKET) check(frame, length);
        }
        mInput.reset();
        mInput.write(in, start, in.length - start);
        return data.length;
    }

    private void check(byte[] data, int length) {
        byte category = data[1];
        byte cmd = data[2];
        byte seq = data[data.length - 2];
        int crc = ((data[5 + length] & 0xff) << 8) | (data[6 + length] & 0xff);
        byte[] payload = Arrays.copyOfRange(data, 5, 5 + length);
        if (crc != crc16(data, 1, 4 + length)) {
            mReplies.add(frame(RECEIVE_RESPONSE, RESULT_ERROR, cmd, new byte[0], seq));
            return;
        }
        answer(category, cmd, payload, seq);
    }

    private void answer(byte category, byte cmd, byte[] payload, byte seq) {
        byte result = 0;
        byte[] reply = new byte[0];
        switch (category) {
            case 0x04: // system
                if (cmd == 0x26) reply = new byte[] {(byte) mCustomerId};
                else if (cmd == 0x27) reply = mReleaseDate.getBytes(StandardCharsets.US_ASCII);
                else if (cmd == 0x28) reply = new byte[] {(byte) mRevision, (byte) (mRevision >> 8), (byte) (mRevision >> 16), (byte) (mRevision >> 24)};
                else if (cmd == 0x25 || cmd == 0x29) reply = "EPAY".getBytes(StandardCharsets.US_ASCII);
                else if (cmd == 0x12) reply = "SN0001".getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x79: // firmware update
                if (cmd == 0x20) mFirmware = new ByteArrayOutputStream(); // begin
                else if (cmd == 0x21) mFirmware.write(payload, 0, payload.length);
                else if (cmd == 0x23) reply = mReleaseDate.getBytes(StandardCharsets.US_ASCII);
                break;
            case (byte) 0xB5: // reader
                if (cmd == 0x00 && payload.length > 0) mCustomerId = payload[0] & 0xff; // init
                break;
            case 0x08: case 0x0B: case 0x0D: case (byte) 0xB6: case (byte) 0xB7:
            case (byte) 0xB8: case (byte) 0xC0:
                break;
            default:
                result = RESULT_ERROR;
        }
        mReplies.add(frame(RECEIVE_RESPONSE, result, cmd, reply, seq));
        // MSR (0x20) and IC (0x23) event starts are followed by one card event, 0x21 and 0x24,
        // when a card is presented half a second later.
        if (category == (byte) 0xB6 && (cmd == 0x20 || cmd == 0x23)) {
            byte[] event = frame(EVENT_RECEIVE, (byte) 0, (byte) (cmd + 1), "CARD".getBytes(StandardCharsets.US_ASCII), seq);
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    mReplies.add(event);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
        }
    }

    private static byte[] frame(byte type, byte result, byte cmd, byte[] data, byte seq) {
        byte[] f = new byte[9 + data.length];
        f[0] = type;
        f[1] = result;
        f[2] = cmd;
        f[3] = (byte) (data.length >> 8);
        f[4] = (byte) data.length;
        System.arraycopy(data, 0, f, 5, data.length);
        int crc = crc16(f, 1, 4 + data.length);
        f[5 + data.length] = (byte) (crc >> 8);
        f[6 + data.length] = (byte) crc;
        f[7 + data.length] = seq;
        f[8 + data.length] = END_PACKET;
        return f;
    }

    /** CRC-16 with polynomial 0x8005, most significant bit first, starting from zero. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    public int BBEpaymentWakeup() {
        return 0;
    }

    public int BBEpaymentReset() {
        return 0;
    }

    public int BBEpaymentGetStatus() {
        return 0;
    }
}
