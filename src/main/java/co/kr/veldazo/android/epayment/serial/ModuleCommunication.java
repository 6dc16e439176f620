/*
 * Frames commands for a module on a serial link, sends them, and turns the byte chunks that come
 * back into response and event frames. Each frame has a type byte, category, command, a two-byte
 * length, the payload, two CRC bytes, a sequence byte and an end byte. Outgoing frames are built
 * by makePacket and written by a UnitThread, which waits until recvPacket decodes a matching frame
 * and passes its sequence byte to notifyModuleComm. Decoded frames are stored in maps keyed by
 * command byte, where callers and two polling threads look them up. The two threads forward card
 * events to the Handler, and sendFile streams a file through the same send path in chunks.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class ModuleCommunication {
    private static final String TAG = ModuleCommunication.class.getSimpleName();

    private static final boolean D = false;

    /**
     * Firmware chunk size of 7168 bytes. For example, a 15000-byte file is sent as chunks of 7168,
     * 7168 and 664 bytes.
     */
    private static final int UPDATE_DATA_MAX_SIZE = (7 * 1024);

    /**
     * recvPacket treats only EVENT_RECEIVE and RECEIVE_RESPONSE as frame starts. Any other byte
     * found where a frame should begin is skipped.
     */
    private static final byte EVENT_RECEIVE = 0x06;
    private static final byte RECEIVE_RESPONSE = 0x04;
    /**
     * Type byte placed first in every frame that makePacket builds.
     */
    private static final byte SEND_COMMAND = 0x03;

    /**
     * Map keys that the two event threads poll for. They are compared with the command byte of the
     * stored event frame.
     */
    private static final byte MSR_EVENT_READ = 0x21;
    private static final byte IC_EVENT_READ = 0x24;

    /**
     * Last byte of a frame. The CRC is only checked when this byte sits at the expected position.
     */
    private static final byte END_PACKET = 0x02;

    /**
     * Size of a frame with an empty payload: type, category, command, two length bytes, two CRC
     * bytes, sequence and end, which is 9. A payload of n bytes gives a 9 + n byte frame.
     */
    private static final int PAKCET_MIN_SIZE = 9;
    private static final int PACKET_SEQ_SIZE = 1;
    private static final int PACKET_END_SIZE = 1;
    private static final int PACKET_CRC_SIZE = 2;

    /**
     * Sequence byte for the next outgoing frame. incSequence cycles it through 0..49, and
     * initSequence sets it back to 0 whenever the port is opened.
     */
    private AtomicInteger mPacketSequence = new AtomicInteger(0);

    private Context mContext = null;
    private Handler mHandler = null;

    private SerialInterface mSerial = null;

    /**
     * Latest decoded response for each command byte. A newer frame with the same command replaces
     * the older entry, so at most one response per command is held.
     */
    private ConcurrentHashMap<Byte, ResponsePacket> mResponsePacket = null;
    private ConcurrentHashMap<Byte, EventPacket> mMSREventPacket = null;
    private ConcurrentHashMap<Byte, EventPacket> mICEventPacket = null;
    private EventThread mEventThread = null;
    /**
     * Set to 1 while the EventThread loop runs and to 0 by cancel. It is read and written only
     * through synchronized methods on this instance, so the loop sees the change.
     */
    private int mEventState;

    private ICEventThread mICEventThread = null;
    private int mICEventState;

    /**
     * Bytes of a frame that was still incomplete at the end of a chunk. They are kept between
     * recvPacket calls and put in front of the next chunk.
     */
    private CopyOnWriteArrayList<byte[]> mRemainData;
    /**
     * Chooses where incoming event frames go: 1 sends them to the MSR map, 2 to the IC map, and
     * any other value drops them after parsing. startMsrEvent and startIcEvent set it, so only one
     * kind of event is stored at a time.
     */
    private int mEventType;

    private static final int LIB_SUCCESS = 0;
    private static final int LIB_SENDCOMMAND_ERROR = 0x1003;
    private static final int LIB_UNKNOWN_EXCEPTION = 0x1010;
    private static final int LIB_SERIAL_FAIL = 0x1009;

    /**
     * Receive callback handed to SerialInterface. recvPacket gets raw chunks that may hold part of
     * a frame, one frame, or several frames.
     */
    private IModuleRecvCallback mCallback = new IModuleRecvCallback() {
        @Override
        public void recvPacket(byte[] data) {
            LogUtil.log(2, D, TAG, "recvPacket");

            int idx = 0;
            int payloadLength = 0;

            int length = data.length;
            int startPos = 0;
            byte[] totalData = null;

            totalData = new byte[length];

            // With a saved fragment, the work buffer grows to fragment plus chunk. For example, 4
            // saved bytes and a 10-byte chunk give 14 bytes, with the saved bytes first.
            if(mRemainData.size() > 0) {
                LogUtil.log(2, D, TAG, "recvPacket - mRemainData.size() : " + mRemainData.size());

                for(byte[] d : mRemainData) {
                    LogUtil.log(2, D, TAG, "recvPacket - mRemainData [ 0 ] : " + byteArrayToHex(d));
                    startPos += d.length;
                }

                totalData = new byte[startPos + length];
            }

            // copy array
            if(startPos > 0) {
                int tmp = 0;
                for(byte[] r : mRemainData) {
                    System.arraycopy(r, 0, totalData, tmp, r.length);
                    tmp += r.length;
                }
                // copy new array
                System.arraycopy(data, 0, totalData, startPos, length);
            } else {
                // copy new array
                System.arraycopy(data, 0, totalData, 0, length);
            }

            LogUtil.log(2, D, TAG, "recvPacket - totalData : " + byteArrayToHex(totalData));

            // memory clear
            if (mRemainData != null && mRemainData.size() > 0) {
                for (int i = 0; i < mRemainData.size(); i++) {
                    if (mRemainData.get(i) != null) {
                        if (mRemainData.get(i).length > 0) {
                            for (int v = 0; v < mRemainData.get(i).length; v++) {
                                mRemainData.get(i)[v] = (byte) 0x00;
                            }
                        }
                    }
                }
            }
            mRemainData.clear();

            // memory clear
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) 0x00;
                }
            }

            if (totalData != null && totalData.length > 0) { // response data
                LogUtil.log(2, D, TAG, "recvPacket - totalData.length : " + totalData.length);

                // Each pass either consumes a whole frame, saves an incomplete tail and stops, or
                // moves past one non-frame byte.
                while (totalData.length > idx) {
                    if (totalData[idx] == RECEIVE_RESPONSE) {
                        LogUtil.log(1, D, TAG, "RECEIVE_RESPONSE");
                        startPos = idx;

                        // Fewer than 5 bytes remain from idx, so the length field cannot be read
                        // yet. For example, with 12 bytes and idx 8, 12 - 5 = 7 < 8, and the last
                        // 4 bytes are saved for the next chunk.
                        if(totalData.length - 5 < idx) {
                            LogUtil.log(2, D, TAG, "recvPacket - else");

                            int len = totalData.length - startPos;
                            byte[] rest = new byte[len];
                            System.arraycopy(totalData, startPos, rest, 0, rest.length);
                            mRemainData.add(rest);
                            break;

                        } else {
                            idx += 3; // type, category, cmd pass
                            // data length
                            payloadLength = (totalData[idx++] & 0xff) * 256
                                    + (totalData[idx++] & 0xff);
                            // A whole frame needs 9 + payload bytes from startPos. For example,
                            // payload 3 at startPos 0 needs at least 12 bytes; with only 11, all
                            // 11 are saved and the loop ends.
                            if(totalData.length - startPos - PAKCET_MIN_SIZE >= payloadLength) {
                                LogUtil.log(2, D, TAG, "recvPacket - totalData.length - 5 >= idx - totalData.length - startPos &&  PAKCET_MIN_SIZE >= payloadLength");

                                // The frame is copied on its own, so processResponsePacket can
                                // zero it without touching totalData.
                                byte[] packet = new byte[PAKCET_MIN_SIZE + payloadLength];

                                // copy new array
                                System.arraycopy(totalData, startPos, packet, 0, packet.length);

                                processResponsePacket(packet);
                                // After the header, idx is startPos + 5. Adding payload + 4 (CRC,
                                // sequence, end) lands on startPos + 9 + payload, the first byte
                                // after the frame.
                                idx += payloadLength + PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE; // crc end packet

                            } else {
                                LogUtil.log(2, D, TAG, "recvPacket - totalData.length - 5 >= idx - totalData.length - startPos");

                                int len = totalData.length - startPos;
                                byte[] rest = new byte[len];
                                System.arraycopy(totalData, startPos, rest, 0, rest.length);
                                mRemainData.add(rest);
                                break;
                            }
                        }

                    } else if(totalData[idx] == EVENT_RECEIVE) { // event data
                        LogUtil.log(1, D, TAG, "EVENT_RECEIVE");
                        // Event frames are framed and split exactly like responses. Only the
                        // destination differs, and mEventType decides it.
                        startPos = idx;

                        if(totalData.length - 5 < idx) {
                            int len = totalData.length - startPos;
                            byte[] rest = new byte[len];
                            System.arraycopy(totalData, startPos, rest, 0, rest.length);
                            mRemainData.add(rest);
                            break;

                        } else {
                            idx += 3; // type, category, cmd pass
                            // data length
                            payloadLength = (totalData[idx++] & 0xff) * 256
                                    + (totalData[idx++] & 0xff);
                            if(totalData.length - startPos - PAKCET_MIN_SIZE >= payloadLength) {
                                byte[] packet = new byte[PAKCET_MIN_SIZE + payloadLength];

                                // copy new array
                                System.arraycopy(totalData, startPos, packet, 0, packet.length);

                                // With mEventType at 0, a complete event frame is skipped; it is
                                // neither stored nor used to wake any sender.
                                if(mEventType == 1) {
                                    processMSRPacket(packet);

                                } else if(mEventType == 2) {
                                    processICPacket(packet);
                                }

                                idx += payloadLength + PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE; // crc end packet

                            } else {
                                int len = totalData.length - startPos;
                                byte[] rest = new byte[len];
                                System.arraycopy(totalData, startPos, rest, 0, rest.length);
                                mRemainData.add(rest);
                                break;
                            }
                        }
                    } else {
                        idx++;
                    }
                }
            }

            // The work buffer is zeroed at the end. Frames passed on and tails saved in
            // mRemainData are separate copies, so they are kept.
            if (totalData != null) {
                // memory clear
                for (int i = 0; i < totalData.length; i++) {
                    totalData[i] = (byte) 0x00;
                }
            }
        }

        // Reads the fields of one complete response frame and stores a ResponsePacket under its
        // command byte. It then checks the end byte and CRC, and wakes the sender waiting on the
        // frame's sequence byte.
        private void processResponsePacket(byte[] packet) {
            LogUtil.log(2, D, TAG, "processPacket - packet : " + byteArrayToHex(packet));
            if(mResponsePacket == null) {
                mResponsePacket = new ConcurrentHashMap<>();
            }

            ResponsePacket p = null;
            int index = 0;
            byte calcCrcHi = 0x00;
            byte calcCrcLow = 0x00;
            int payloadLength = 0;
            byte[] payloadData=null;

            if(packet[index] == RECEIVE_RESPONSE) {
                LogUtil.log(1, D, TAG, "RECEIVE_RESPONSE");
                synchronized (this) {
                    index++; // packet type
                    byte category   = packet[index++];
                    byte incCmd     = packet[index++];
                    payloadLength  = (packet[index++] & 0xff) * 256
                            + (packet[index++] & 0xff);

                    // With a zero length field, the ResponsePacket is built with null data.
                    if(payloadLength > 0) {
                        payloadData = new byte[payloadLength];
                        System.arraycopy(packet, index, payloadData, 0, payloadData.length);
                        index += payloadData.length;
                    }

                    calcCrcHi = packet[index++];
                    calcCrcLow = packet[index++];
                    byte seq   = packet[index++];

                    // The entry is stored only once the CRC check below passes.
                    mResponsePacket.remove(Byte.valueOf(incCmd));
                    p = new ResponsePacket(category, incCmd,
                            payloadData, seq);

                    // After the sequence byte, index is packet.length - 1, where the end byte must
                    // be.
                    if(END_PACKET == packet[index]) {
                        // The CRC covers category through payload, which is packet.length - 5
                        // bytes starting at index 1. For example, a 12-byte frame with payload 3
                        // checks 7 bytes.
                        byte[] comparePacket = new byte[packet.length - 5];
                        System.arraycopy(packet, 1, comparePacket, 0, packet.length - 5);
                        short crc = CRC.CRC16(comparePacket, packet.length - 5);
                        byte[] recvCrc = {calcCrcHi, calcCrcLow};
                        // ByteBuffer writes big-endian, so the computed CRC is split high byte
                        // first, matching the received hi/lo pair.
                        byte[] byteBuf = ByteBuffer.allocate(2).putShort(crc).array();

                        if(Arrays.equals(byteBuf, recvCrc)) {
                            mResponsePacket.put(Byte.valueOf(incCmd), p);
                            // The sending UnitThread took its id from the same sequence position
                            // in the frame it wrote. Passing seq here is how the reply reaches
                            // that sender.
                            notifyModuleComm(seq);

                            // memory clear
                            for (int i = 0; i < packet.length; i++) {
                                packet[i] = (byte) 0x00;
                            }

                            // memory clear
                            for (int i = 0; i < comparePacket.length; i++) {
                                comparePacket[i] = (byte) 0x00;
                            }

                            return;
                        }
                    }
                    // memory clear
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = (byte) 0x00;
                    }

                    // A frame that fails the end-byte or CRC test still wakes the sender for its
                    // sequence, so the sender does not wait out its full timeout.
                    notifyModuleComm(seq);

                } // end of synchronized
            }
        }

        // Same decoding and checks as processResponsePacket, but the result goes into the MSR
        // event map that EventThread polls.
        private void processMSRPacket(byte[] packet) {
            LogUtil.log(2, D, TAG, "processPacket - MSR");
            if(mMSREventPacket == null) {
                mMSREventPacket = new ConcurrentHashMap<>();
            }

            EventPacket p = null;
            int index = 0;
            byte calcCrcHi = 0x00;
            byte calcCrcLow = 0x00;
            int payloadLength = 0;
            byte[] payloadData=null;

            if(packet[index] == EVENT_RECEIVE) {
                LogUtil.log(1, D, TAG, "EVENT_RECEIVE");
                synchronized (this) {
                    index++; // packet type
                    byte category   = packet[index++];
                    byte incCmd     = packet[index++];
                    payloadLength  = (packet[index++] & 0xff) * 256
                            + (packet[index++] & 0xff);

                    if(payloadLength > 0) {
                        payloadData = new byte[payloadLength];
                        System.arraycopy(packet, index, payloadData, 0, payloadData.length);
                        index += payloadData.length;
                    }

                    calcCrcHi = packet[index++];
                    calcCrcLow = packet[index++];
                    byte seq   = packet[index++];

                    mMSREventPacket.remove(Byte.valueOf(incCmd));
                    p = new EventPacket(category, incCmd,
                            payloadData, seq);

                    if(END_PACKET == packet[index]) {
                        byte[] comparePacket = new byte[packet.length - 5];
                        System.arraycopy(packet, 1, comparePacket, 0, packet.length - 5);
                        short crc = CRC.CRC16(comparePacket, packet.length - 5);
                        byte[] recvCrc = {calcCrcHi, calcCrcLow};
                        byte[] byteBuf = ByteBuffer.allocate(2).putShort(crc).array();

                        if(Arrays.equals(byteBuf, recvCrc)) {
                            mMSREventPacket.put(Byte.valueOf(incCmd), p);
                            notifyModuleComm(seq);

                            // memory clear
                            for (int i = 0; i < packet.length; i++) {
                                packet[i] = (byte) 0x00;
                            }

                            // memory clear
                            for (int i = 0; i < comparePacket.length; i++) {
                                comparePacket[i] = (byte) 0x00;
                            }

                            return;
                        }
                    }
                    // memory clear
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = (byte) 0x00;
                    }

                    notifyModuleComm(seq);

                } // end of synchronized
            }
        }

        // Same decoding and checks again, storing into the IC event map that ICEventThread polls.
        private void processICPacket(byte[] packet) {
            LogUtil.log(2, D, TAG, "processPacket - IC");
            if(mICEventPacket == null) {
                mICEventPacket = new ConcurrentHashMap<>();
            }

            EventPacket p = null;
            int index = 0;
            byte calcCrcHi = 0x00;
            byte calcCrcLow = 0x00;
            int payloadLength = 0;
            byte[] payloadData=null;

            if(packet[index] == EVENT_RECEIVE) {
                LogUtil.log(1, D, TAG, "IC_EVENT_RECEIVE");
                synchronized (this) {
                    index++; // packet type
                    byte category   = packet[index++];
                    byte incCmd     = packet[index++];
                    payloadLength  = (packet[index++] & 0xff) * 256
                            + (packet[index++] & 0xff);

                    if(payloadLength > 0) {
                        payloadData = new byte[payloadLength];
                        System.arraycopy(packet, index, payloadData, 0, payloadData.length);
                        index += payloadData.length;
                    }

                    calcCrcHi = packet[index++];
                    calcCrcLow = packet[index++];
                    byte seq   = packet[index++];

                    mICEventPacket.remove(Byte.valueOf(incCmd));
                    p = new EventPacket(category, incCmd,
                            payloadData, seq);

                    if(END_PACKET == packet[index]) {
                        byte[] comparePacket = new byte[packet.length - 5];
                        System.arraycopy(packet, 1, comparePacket, 0, packet.length - 5);
                        short crc = CRC.CRC16(comparePacket, packet.length - 5);
                        byte[] recvCrc = {calcCrcHi, calcCrcLow};
                        byte[] byteBuf = ByteBuffer.allocate(2).putShort(crc).array();

                        if(Arrays.equals(byteBuf, recvCrc)) {
                            mICEventPacket.put(Byte.valueOf(incCmd), p);
                            notifyModuleComm(seq);

                            // memory clear
                            for (int i = 0; i < packet.length; i++) {
                                packet[i] = (byte) 0x00;
                            }

                            // memory clear
                            for (int i = 0; i < comparePacket.length; i++) {
                                comparePacket[i] = (byte) 0x00;
                            }

                            return;
                        }
                    }
                    // memory clear
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = (byte) 0x00;
                    }

                    notifyModuleComm(seq);

                } // end of synchronized
            }
        }
    };

    /**
     * The three packet maps are created before SerialInterface gets the receive callback, because
     * that callback writes into them.
     */
    protected ModuleCommunication(Context context, Handler handler) {
        LogUtil.log(2, D, TAG, "ModuleCommunication");
        mContext = context;
        mHandler = handler;

        mResponsePacket = new ConcurrentHashMap<>();
        mMSREventPacket = new ConcurrentHashMap<>();
        mICEventPacket = new ConcurrentHashMap<>();
        mSerial = SerialInterface.getSerial(mContext,  mHandler, mCallback);

        mRemainData = new CopyOnWriteArrayList<>();
        mRemainData.clear();
        mEventType = 0;
    }

    /**
     * Formats each byte as two lowercase hex digits and a space. For example, {0x0A, 0xFF} becomes
     * "0a ff ".
     */
    private String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(final byte b: a) {
            sb.append(
                    String.format(
                            "%02x ",
                            b&0xff));
        }

        return sb.toString();
    }

    /**
     * Gives the sequence 0, 1, …, 49, 0, … The read and the set or increment are separate atomic
     * steps, not one combined step.
     */
    private void incSequence() {
        LogUtil.log(2, D, TAG, "incSequence");

        if(mPacketSequence.get() >= 49) {
            mPacketSequence.set(0);
        } else {
            mPacketSequence.getAndIncrement();
        }
    }

    /**
     * Builds one outgoing frame around data; timeout is only logged here. The frame's sequence
     * byte is taken from mPacketSequence, which is then advanced.
     */
    private byte[] makePacket(byte category, byte cmd, short dataLength,
                              byte[] data, long timeout) {
        LogUtil.log(2, D, TAG, "makePacket");

        LogUtil.log(2, D, TAG, "makePacket - category : " + String.format("%02X", category) + " // "
                + "cmd : " + String.format("%02X", cmd) + " // "
                + "dataLength : " + dataLength + " // "
                + "data : " + ((data != null)?byteArrayToHex(data):"null") + " // "
                + "timeout : " + timeout);

        byte[] returnData = null;
        int index = 0;

        int offset = 0;
        int packetLength = 0;

        // For example, 3 bytes of data give 1+1+1+2+3+2+1+1 = 12 bytes.
        packetLength =
                (1)// command
                        + (1)// category
                        + (1)// sub command
                        + (2)// payload length
                        + dataLength // payload
                        + (2) // crc
                        + (1) // sequence
                        + (1) // end
        ;

        byte[] packet = new byte[packetLength];
        // Scratch copy for the CRC input. Only its first offset - 1 bytes are used.
        byte[] compare = new byte[packetLength];

        // The length is read as unsigned, 0..65535. A value above 10024 returns null instead of a
        // frame.
        int uiSize = ((0xffff) & dataLength);

        if(uiSize > 10024) {
            return returnData;
        }

        // protocol.
        // [command] + [category] + [sub command] + [data len] + [data] + [crc] + [sequence] + [end]
        packet[index++] = SEND_COMMAND; // command

        // set category
        packet[index++] = category;

        // set sub command.
        packet[index++] = cmd;

        // set data length
        byte[] length = Conversion.shortToBytes(dataLength);
        // The two length bytes go at positions 3 and 4, and the payload starts at 5.
        System.arraycopy(length, 0, packet, index, 2);
        index += 2;

        offset = index;

        // set data.
        if (dataLength > 0) {
            // data must hold at least dataLength bytes; any bytes beyond that are not sent.
            System.arraycopy(data, 0, packet, offset, dataLength);
            offset += dataLength;
        }

        // calc Crc,
        System.arraycopy(packet, 1, compare, 0, offset - 1);

        // offset - 1 bytes from index 1 is category through payload, the same span the receive
        // side checks.
        short crc = CRC.CRC16(compare, offset - 1);

        // The CRC is stored high byte first, in the layout processResponsePacket compares against.
        System.arraycopy(ByteBuffer.allocate(2)
                .order(ByteOrder.BIG_ENDIAN).putShort(crc).array()
                , 0, packet, offset, 2);

        offset += 2;

        // sequence
        packet[offset] = (byte) mPacketSequence.get();
        // The current value is written before the increment, so the first frame after initSequence
        // carries sequence 0.
        incSequence();
        offset++;

        // end
        packet[offset++] = END_PACKET;

        returnData = packet;
        String strData = byteArrayToHex(packet);

        LogUtil.log(2, D, TAG, "makePacket - return value : " + strData);

        return returnData;
    }

    /**
     * Sends one frame and blocks until its UnitThread ends, then returns the thread's code. The
     * codes are LIB_SUCCESS after a reply woke it, LIB_SERIAL_FAIL if the write failed,
     * LIB_SENDCOMMAND_ERROR on timeout, or LIB_UNKNOWN_EXCEPTION on an exception. The reply itself
     * must then be read with receiveResponse.
     */
    protected int sendCommand(byte category, byte cmd, short dataLength, byte[] data, long timeout) {
        LogUtil.log(2, D, TAG, "sendCommand");

        LogUtil.log(2, D, TAG, "sendCommand - category : " + String.format("%02X", category) + " // "
                + "cmd : " +  String.format("%02X", cmd) + " // "
                + "dataLength : " + dataLength + " // "
                + "data : " + ((data != null)?byteArrayToHex(data):"null") + " // "
                + "timeout : " + timeout);

        byte[] packet = makePacket(category, cmd, dataLength, data, timeout);
        UnitThread sendThread = new UnitThread(packet, timeout);
        sendThread.setName("UnitThread");

        UnitThreadManager.getInstance().execute(sendThread);

        try {
            // If the join is interrupted, the result is read at once and may still be the initial
            // LIB_UNKNOWN_EXCEPTION.
            sendThread.join();
        } catch (InterruptedException e) {
            // nothing to do.
        }

        return sendThread.getSendResult();
    }

    /**
     * Synchronized on the outer instance, the same lock getEventState uses, so the loop condition
     * in EventThread sees the value cancel writes.
     */
    private synchronized void setEventState(int state) {
        LogUtil.log(3, D, TAG, "setEventState = " + state);
        mEventState = state;
    }

    private synchronized void setICEventState(int state) {
        LogUtil.log(3, D, TAG, "setICEventState = " + state);
        mICEventState = state;
    }

    /**
     * Polls the MSR map for MSR_EVENT_READ in a tight loop with no sleep. It forwards each stored
     * event to the Handler and then deletes it.
     */
    private class EventThread extends Thread {
        private boolean mLoopFlag;

        EventThread() {
            LogUtil.log(3, D, TAG, "EventThread");
            mLoopFlag = false;
        }

        /**
         * Clears both the loop flag and the shared state; either one ends the loop at its next
         * check.
         */
        protected void cancel() {
            LogUtil.log(1, D, TAG, "EventThread cancel -");
            mLoopFlag = false;
            setEventState(0);
        }

        @Override
        public void run() {
            LogUtil.log(1, D, TAG, "EventThread run +");
            mLoopFlag = true;
            setEventState(1);

            while (mLoopFlag && getEventState() == 1
                    && !Thread.currentThread().isInterrupted()) {

                EventPacket epayEvent = getMSREventPacket((byte) MSR_EVENT_READ);

                if (epayEvent != null) {
                    // The result byte is read as 0..255 so it fits arg2 without sign extension.
                    int returnCode = epayEvent.getResult() & 0xff;

                    Message mHandlerMsg = new Message();
                    mHandlerMsg.what = BBReader.MSG_WHAT_BBREADER;
                    mHandlerMsg.arg1 = BBReader.MSG_ARG1_MSR_EVENT;
                    mHandlerMsg.arg2 = returnCode;

                    // The payload is attached only for result 0. For other codes, obj stays null
                    // and arg2 carries the code.
                    if (returnCode == 0x00) { // SUCCESS
                        mHandlerMsg.obj = epayEvent.getData();
                    }
                    // Handler.dispatchMessage runs the handling on this thread before returning.
                    // removeMSREventPacket then zeroes the array passed as obj, so a handler must
                    // copy the data before it returns.
                    mHandler.dispatchMessage(mHandlerMsg);

                    removeMSREventPacket(MSR_EVENT_READ);
                }
            }
        }
    }

    /**
     * Gets the serial interface lazily if it was never obtained, so the methods that call this can
     * run before or after the constructor's attempt.
     */
    private void touchSerialObject() {
        LogUtil.log(2, D, TAG, "touchSerialObject");
        if(mSerial == null) {
            mSerial = SerialInterface.getSerial(mContext,  mHandler, mCallback);
        }
    }

    /**
     * Passes the received sequence byte to UnitThreadManager, which is responsible for waking the
     * matching UnitThread.
     */
    protected void notifyModuleComm(int id) {
        LogUtil.log(2, D, TAG, "notifyModuleComm id = " + id);
        UnitThreadManager.getInstance().notifyThread(id);
    }

    protected int sendCommandResponse(byte category, byte cmd, short dataLength, byte[] data, long timeout) {
        LogUtil.log(2, D, TAG, "SendCommandResponse");

        LogUtil.log(2, D, TAG, "SendCommandResponse - category : " + String.format("%02X", category) + " // "
                + "cmd : " + String.format("%02X", cmd) + " // "
                + "dataLength : " + dataLength + " // "
                + "data : " + ((data != null)?byteArrayToHex(data):"null") + " // "
                + "timeout : " + timeout);
        return sendCommand(category, cmd, dataLength, data, timeout);
    }

    /**
     * Reads the entry without removing it. The caller, EventThread here, removes it once it has
     * been used.
     */
    protected final EventPacket getMSREventPacket(byte cmd) {
        LogUtil.log(2, D, TAG, "getEventPacket - cmd : " + String.format("%02X", cmd));
        return mMSREventPacket.get(cmd);
    }

    /**
     * An entry for cmd must exist, since its data is read before the removal. The payload is
     * zeroed in place, so any earlier reference to it now sees zeros.
     */
    protected void removeMSREventPacket(byte cmd) {
        LogUtil.log(2, D, TAG, "removeEventPacket - cmd : " + String.format("%02X", cmd));
        // memory clear()
        if (mMSREventPacket.get(cmd).getData() != null) {
            for (int i = 0; i < mMSREventPacket.get(cmd).getData().length; i++) {
                mMSREventPacket.get(cmd).getData()[i] = (byte) 0x00;
            }
        }
        mMSREventPacket.remove(Byte.valueOf(cmd));
    }

    protected final EventPacket getICEventPacket(byte cmd) {
        LogUtil.log(2, D, TAG, "getEventPacket - cmd : " + String.format("%02X", cmd));
        return mICEventPacket.get(cmd);
    }

    protected void removeICEventPacket(byte cmd) {
        LogUtil.log(2, D, TAG, "removeEventPacket - cmd : " + String.format("%02X", cmd));
        // memory clear()
        if (mICEventPacket.get(cmd).getData() != null) {
            for (int i = 0; i < mICEventPacket.get(cmd).getData().length; i++) {
                mICEventPacket.get(cmd).getData()[i] = (byte) 0x00;
            }
        }
        mICEventPacket.remove(Byte.valueOf(cmd));
    }

    /**
     * Returns the stored response, or null if none arrived for cmd. The entry stays until
     * clearResponse. For command 0x12 the payload is left out of the log.
     */
    protected final ResponsePacket receiveResponse(byte cmd) {
        LogUtil.log(2, D, TAG, "receiveResponse");
        LogUtil.log(2, D, TAG, "receiveResponse - cmd : " + String.format("%02X", cmd));

        ResponsePacket packet = mResponsePacket.get(cmd);
        String message = "receiveResponse - packet is null";

        if(packet != null) {
            if (cmd == (byte)0x12) {
                message = "receiveResponse - packet - getResult : " + String.format("%02X", packet.getResult())
                        + " // getCmd : " + String.format("%02X", packet.getCmd()) + " // getSeq : "
                        + String.format("%02X", packet.getSeq());
            } else {
                message = "receiveResponse - packet - data : " + ((packet.getData() != null)?byteArrayToHex(packet.getData()):"null") + " //  getResult : "
                        + String.format("%02X", packet.getResult()) + " // getCmd : "
                        + String.format("%02X", packet.getCmd()) + " // getSeq : "
                        + String.format("%02X", packet.getSeq());
            }
        }

        LogUtil.log(2, D, TAG, message);

        return packet;
    }

    /**
     * Same rule as the event removers: an entry for cmd must exist, and its payload is zeroed
     * before it is dropped.
     */
    protected void clearResponse(byte cmd) {
        LogUtil.log(2, D, TAG, "clearResponse - cmd : " + String.format("%02X", cmd));
        // memory clear()
        if (mResponsePacket.get(cmd).getData() != null) {
            for (int i = 0; i < mResponsePacket.get(cmd).getData().length; i++) {
                mResponsePacket.get(cmd).getData()[i] = (byte) 0x00;
            }
        }
        mResponsePacket.remove(Byte.valueOf(cmd));
    }

    /**
     * Opens the port only when its state is not 1, and resets the sequence to 0 with each open.
     * The next frame is then numbered from 0.
     */
    protected void connect() {
        LogUtil.log(2, D, TAG, "connect");
        touchSerialObject();
        if(mSerial != null && mSerial.getState() != 1) {
            mSerial.open();
            initSequence();
        }
    }

    /**
     * Shuts down UnitThreadManager before closing the port. Only the response map is cleared;
     * stored events stay until stopMsrEvent or stopIcEvent.
     */
    protected void disconnect() {
        LogUtil.log(2, D, TAG, "disconnect");
        touchSerialObject();

        UnitThreadManager.getInstance().shutdown();
        if(mSerial != null) {
            mSerial.close();
        }

        mResponsePacket.clear();
    }

    /**
     * Returns false when no serial interface was obtained.
     */
    protected boolean reset() {
        LogUtil.log(2, D, TAG, "reset3");
        if(mSerial != null) {
            return mSerial.reset();
        }

        return false;
    }

    /**
     * Sends the file in 7168-byte chunks as repeated cmd frames. The dataLength and data arguments
     * are replaced for each chunk. Each chunk needs a send result of LIB_SUCCESS and a stored
     * response with result 0 before the next is sent; any other outcome returns false at once.
     */
    protected boolean sendFile(String filename, byte category, byte cmd, short dataLength, byte[] data, long timeout) {
        LogUtil.log(2, D, TAG, "sendFile");

        File file = null;
        InputStream in = null;
        int fileSize = 0;
        byte[] fileBytes = null;

        try {
            file = new File(filename);
            if(file != null && file.exists()) {
                // The whole file is read into memory, and its length is narrowed to int.
                fileSize = (int) file.length();
                fileBytes = new byte[fileSize];
                in = new FileInputStream(file);
                in.read(fileBytes);
                in.close();

            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.log(0, true, TAG, "Exception = " + e.toString());
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            return false;
        }

        if(fileSize <= 0 || fileBytes == null) {
            return false;
        }

        int sendLength = UPDATE_DATA_MAX_SIZE;
        byte[] sendData = new byte[sendLength];

        int nResult = 0;
        int updateCount = 0;
        // Chunk count rounded up. For example, 15000 / 7168 = 2 with 664 left over, so 3 chunks.
        int cntTotal = fileSize / UPDATE_DATA_MAX_SIZE;
        if(fileSize %  UPDATE_DATA_MAX_SIZE > 0) {
            cntTotal++;
        }

        // One Message is reused for every progress report.
        Message mHandlerMsg = new Message();
        mHandlerMsg.what = BBReader.MSG_WHAT_BBREADER;

        // firmware update data transmit
        while (fileSize > 0) {
            // A final remainder smaller than a chunk is sent at its own size, and fileSize drops
            // to 0, which ends the loop.
            if (fileSize < UPDATE_DATA_MAX_SIZE) {
                sendLength = fileSize;
                sendData = new byte[sendLength];
                dataLength = (short) sendData.length;
                fileSize = fileSize - fileSize;
            } else {
                sendLength = UPDATE_DATA_MAX_SIZE;
                sendData = new byte[sendLength];
                dataLength = (short) sendData.length;
                fileSize = fileSize - UPDATE_DATA_MAX_SIZE;
            }

            // update data
            System.arraycopy(fileBytes, UPDATE_DATA_MAX_SIZE * updateCount, sendData, 0, sendLength);

            // The chunk's offset in the file is 7168 times the number of chunks already
            // acknowledged.
            nResult = sendCommand(category, cmd, dataLength, sendData, timeout);

            if(nResult == LIB_SUCCESS) {
                // The reply is looked up by the same cmd byte that was sent. It is left in the map
                // and replaced by the next chunk's reply.
                ResponsePacket packet = receiveResponse(cmd);
                if (packet != null) {
                    if(packet.getResult() == LIB_SUCCESS) {
                        updateCount++;

                        mHandlerMsg.arg1 = BBReader.MSG_ARG1_UPDATE_PROGRESS_PERCENT;
                        // For example, with 3 chunks, after the second one the percent is 2 / 3 *
                        // 100 = 66.67, so arg2 is 66.
                        double percent = (double)updateCount / cntTotal * 100;

                        mHandlerMsg.arg2 = (int) percent;
                        // Progress is dispatched on every 12th acknowledged chunk, such as 12 or
                        // 24, and on the last one at 100, and runs on the calling thread.
                        if (updateCount % 12 == 0 || mHandlerMsg.arg2 == 100) {
                            mHandler.dispatchMessage(mHandlerMsg);
                        }

                    } else {
                        return false;
                    }

                } else {
                    LogUtil.log(0, true, TAG, "response error");
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when no serial interface exists; otherwise it returns the interface's own status
     * value.
     */
    protected int getPinpadState() {
        LogUtil.log(2, D, TAG, "getPinpadState");

        if(mSerial != null) {
            return mSerial.getPinpadStatus();
        }

        return -1;
    }

    /**
     * Gets the serial object first, then returns its wakeup result, or false if there is still
     * none.
     */
    protected boolean wakeup() {
        LogUtil.log(2, D, TAG, "wakeup");
        touchSerialObject();

        if(mSerial != null) {
            return mSerial.wakeup();
        }

        return false;
    }

    /**
     * Switches event routing to the MSR map. Any running EventThread is cancelled and joined
     * before a new one starts, so at most one runs at a time.
     */
    protected void startMsrEvent() {
        LogUtil.log(2, D, TAG, "startMsrEvent");

        mEventType = 1;

        if(mEventThread != null) {
            try {
                mEventThread.cancel();
                if (mEventThread.isAlive()) {
                    mEventThread.join();
                }
            } catch (InterruptedException e) {

            }
            mEventThread = null;
        }

        mEventThread = new EventThread();
        mEventThread.setName("EpayEvent");
        mEventThread.start();
    }

    /**
     * Sets routing to 0, so later event frames are dropped. It stops the poller and clears stored
     * MSR events, so a later startMsrEvent does not deliver an old event.
     */
    protected void stopMsrEvent() {
        LogUtil.log(2, D, TAG, "stopMsrEvent");

        mEventType = 0;

        if(mEventThread != null) {
            try {
                mEventThread.cancel();
                if (mEventThread.isAlive()) {
                    mEventThread.join();
                }
            } catch (InterruptedException e) {

            }

            mEventThread = null;
        }

        // Cleared only after the thread has been joined, so the poller is not reading the map
        // while it empties.
        mMSREventPacket.clear();
    }

    /**
     * Routes events to the IC map instead. This replaces MSR routing, because mEventType is
     * shared.
     */
    protected void startIcEvent() {
        LogUtil.log(2, D, TAG, "startIcEvent");

        mEventType = 2;

        if(mICEventThread != null) {
            try {
                mICEventThread.cancel();
                if (mICEventThread.isAlive()) {
                    mICEventThread.join();
                }
            } catch (InterruptedException e) {

            }
            mICEventThread = null;
        }

        mICEventThread = new ICEventThread();
        mICEventThread.setName("ICEpayEvent");
        mICEventThread.start();
    }

    /**
     * Counterpart of stopMsrEvent for the IC thread and map. It also sets routing to 0, which stops
     * MSR storage as well.
     */
    protected void stopIcEvent() {
        LogUtil.log(2, D, TAG, "stopIcEvent");

        mEventType = 0;

        if(mICEventThread != null) {
            try {
                mICEventThread.cancel();
                if (mICEventThread.isAlive()) {
                    mICEventThread.join();
                }
            } catch (InterruptedException e) {

            }

            mICEventThread = null;
        }

        mICEventPacket.clear();
    }

    /**
     * Makes the next frame carry sequence 0.
     */
    protected void initSequence() {
        LogUtil.log(2, D, TAG, "initSequence");
        mPacketSequence.set(0);
    }

    /**
     * Returns -1 when no serial interface exists.
     */
    protected int getConnectionState() {
        LogUtil.log(2, D, TAG, "getConnectionState");

        if(mSerial != null) {
            return mSerial.getState();
        }

        return -1;

    }


    protected synchronized int getEventState() {
        return mEventState;
    }

    protected synchronized int getICEventState() {
        return mICEventState;
    }


    /**
     * This class is used write sync.
     *
     */
    protected class UnitThread extends Thread {
        public static final boolean D = false;
        /**
         * STATE_NONE is the state before run and after every exit path. STATE_RUNNING covers the
         * write, and STATE_WAITING means the thread is blocked waiting for the reply.
         */
        public static final int STATE_UNKNOWN = -1;
        public static final int STATE_NONE = 0;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_WAITING = 2;
        private long mTimeout;
        private byte[] mSendData;
        private IUnitThreadCallback mCallback;
        private boolean mIsLooping;
        private boolean mIsWait;
        private int mState;
        private int mId;
        private Object LOCK_OBJECT;
        private IStateCallback mStateCallback;
        /**
         * Kept if run exits early or never runs; sendCommand then returns this value.
         */
        private int mResult = LIB_UNKNOWN_EXCEPTION;

        /**
         * mId is the second-to-last byte, which is the sequence byte for frames from makePacket.
         * It is the id notifyModuleComm receives for the reply. Frames of 3 bytes or fewer keep id
         * 0.
         */
        public UnitThread(byte[] data, long timeout) {
            LogUtil.log(3, D, TAG, "UnitThread");
            mCallback = null;
            mIsLooping = false;
            mIsWait = false;
            mSendData = data;
            mTimeout = timeout;
            LOCK_OBJECT = new Object();
            if(mSendData != null && mSendData.length > 3) {
                mId = mSendData[mSendData.length - 2];
            }
            setUnitThreadState(STATE_NONE);
        }

        public void setStateChangeCallback(IStateCallback observer) {
            mStateCallback = observer;

        }

        public boolean isLoopingThread() {
            return mIsLooping;
        }

        /**
         * The observer gets the id, old state and new state under LOCK_OBJECT before mState
         * changes.
         */
        private void setUnitThreadState(int state) {
            LogUtil.log(3, D, TAG, "setUnitThreadState : " + state);
            synchronized (LOCK_OBJECT) {
                if (mStateCallback != null) {
                    mStateCallback.onStateChanged(mId, mState, state);
                }
                mState = state;
            }
        }

        public int getUnitThreadState() {
            synchronized (LOCK_OBJECT) {
                return mState;
            }
        }

        public int getUnitThreadId() {
            LogUtil.log(3, D, TAG, "getUnitThreadId");
            return mId;
        }

        public int getSendResult() {
            return mResult;
        }

        @Override
        public void run() {
            // Only a thread still in STATE_NONE sends. Any other state returns
            // LIB_SENDCOMMAND_ERROR without writing.
            if(getUnitThreadState() == STATE_NONE) {
                setUnitThreadState(STATE_RUNNING);

                touchSerialObject();

                // A write that reports zero or fewer bytes fails at once with LIB_SERIAL_FAIL,
                // without waiting.
                if (mSerial.write(mSendData, 0, mSendData.length) <= 0) {
                    LogUtil.log(0, D, TAG, "Write Error");
                    setUnitThreadState(STATE_NONE);
                    mResult = LIB_SERIAL_FAIL;
                    return;
                }

                try {
                    // Uses the same monitor as notifyThread. STATE_WAITING is set while holding
                    // it, so a notify cannot fall between that state change and wait.
                    synchronized (this) {
                        mIsWait = true;
                        if (mIsWait && getUnitThreadState() == STATE_RUNNING) {
                            long TimeMillis = System.currentTimeMillis();
                            setUnitThreadState(STATE_WAITING);
                            wait(mTimeout);
                            // The outcome depends on elapsed time, not on who woke the thread. For
                            // example, with a 3000 ms timeout, a wake at 2999 ms succeeds and one
                            // at 3000 ms counts as a timeout.
                            if (System.currentTimeMillis() - TimeMillis >= mTimeout) {
                                LogUtil.log(0, D, TAG, "Timeout");
                                setUnitThreadState(STATE_NONE);
                                mIsWait = false;
                                mResult = LIB_SENDCOMMAND_ERROR;
                                return;
                            }
                        }

                        mIsWait = false;
                    }
                } catch (Exception e1) {
                    setUnitThreadState(STATE_NONE);
                    Thread.currentThread().interrupt();
                    mResult = LIB_UNKNOWN_EXCEPTION;
                    return;
                } finally {
                    // Runs on every exit from the try, so the state is always back to STATE_NONE
                    // before the result is set.
                    setUnitThreadState(STATE_NONE);
                }

                if (mCallback != null) {
                    mCallback.onThreadFinishedCallback(mId, new Object());
                }

                setUnitThreadState(STATE_NONE);
                // Success means a wake-up arrived within the timeout. Whether the reply passed its
                // CRC is not recorded here.
                mResult = LIB_SUCCESS;

            } else {
                setUnitThreadState(STATE_NONE);
                mResult = LIB_SENDCOMMAND_ERROR;
                mIsWait = false;
            }
        }

        /**
         * Wakes the thread only if it is already in STATE_WAITING. A call before the wait begins
         * does nothing, and that send then ends by timeout.
         */
        public void notifyThread() {
            LogUtil.log(3, D, TAG, "notifyThread***");
            synchronized (this) {
                if (mState == STATE_WAITING) {
                    mIsWait = false;
                    setUnitThreadState(STATE_RUNNING);
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Same polling loop as EventThread, but it reads IC_EVENT_READ from the IC map, reports arg1
     * 103, and uses its own state field.
     */
    private class ICEventThread extends Thread {
        private boolean mLoopFlag;

        ICEventThread() {
            LogUtil.log(3, D, TAG, "ICEventThread");
            mLoopFlag = false;
        }

        protected void cancel() {
            LogUtil.log(1, D, TAG, "EventThread cancel -");
            mLoopFlag = false;
            setICEventState(0);
        }

        @Override
        public void run() {
            LogUtil.log(1, D, TAG, "ICEventThread run +");
            mLoopFlag = true;
            setICEventState(1);

            while (mLoopFlag && getICEventState() == 1
                    && !Thread.currentThread().isInterrupted()) {

                EventPacket epayEvent = getICEventPacket((byte) IC_EVENT_READ);

                if (epayEvent != null) {
                    LogUtil.log(1, D, TAG, "ICEvent Packet is not null");
                    int returnCode = epayEvent.getResult() & 0xff;

                    Message mHandlerMsg = new Message();
                    mHandlerMsg.what = BBReader.MSG_WHAT_BBREADER;
                    mHandlerMsg.arg1 = BBReader.MSG_ARG1_IC_EVENT;
                    mHandlerMsg.arg2 = returnCode;

                    if (returnCode == 0x00) { // SUCCESS
                        mHandlerMsg.obj = epayEvent.getData();
                    }
                    // Runs the handling on this thread, and removeICEventPacket zeroes the payload
                    // right after. The handler must copy obj before returning.
                    mHandler.dispatchMessage(mHandlerMsg);

                    removeICEventPacket(IC_EVENT_READ);
                }
            }
        }
    }
}
