/*
 * Byte conversions for frame fields.
 */
package co.kr.veldazo.android.epayment.serial;

class Conversion {
    /**
     * High byte first, as recvPacket reads the length. For example, 0x1C00 gives {0x1C, 0x00}.
     */
    protected static byte[] shortToBytes(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
