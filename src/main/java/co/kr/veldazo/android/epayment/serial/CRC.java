/*
 * Computes check values over byte arrays: a 16-bit CRC with polynomial 0x8005, a CRC with the
 * 32-bit polynomial 0x04C11DB7, and a one-byte LRC. Each CRC method first makes sure its 256-entry
 * lookup table exists, then folds the bytes in most-significant-bit first, starting from zero with
 * no final XOR. The tables are static, filled on first use and reused by every later call.
 */
package co.kr.veldazo.android.epayment.serial;

class CRC {
    private static final boolean D = false;
    private static final String TAG = "CRC";

    private static final short CRC16_POLYNOMIAL = (short) 0x8005;
    /**
     * Set only after all 256 entries are written, so later calls skip rebuilding the table.
     */
    private static boolean isInitializedTableForCRC16 = false;
    private static short crc16Table[] = new short[256];
    private static final long CRC32_POLYNOMIAL = 0x04C11DB7;
    private static boolean isInitializedTableForCRC32 = false;
    private static long crc32Table[] = new long[256];

    public static short CRC16(byte[] data, int length) {
        LogUtil.log(2, D, TAG, "CRC16");

        short crc = 0x0000;

        int v;
        GenerateCRC16Table();

        for (int i = 0, offset = 0; i < length; i++, offset++) {
            // The top byte of the running CRC XOR the next input byte picks the table entry; the
            // mask keeps the index in 0..255 despite sign extension of short and byte.
            v = ((crc >> 8) ^ data[offset]) & 0xff;
            crc = (short) ((crc << 8) ^ crc16Table[v]);
        }

        // The caller's whole array is zeroed, including bytes past length, so its contents are
        // gone after this call.
        if (data.length != 0) {
            for (int i = 0; i < data.length; i++)
                data[i] = 0;
        }
        return crc;
    }
    /***
     * crc32
     * @param data  byte array
     * @param length   data length
     * @return     crc 값 return
     */
    public static long CRC32(byte[] data, int length) {
        LogUtil.log(2, D, TAG, "CRC32");

        long crc = 0x00000000;

        int v;
        GenerateCRC32Table();

        for (int i = 0, offset = 0; i < length; i++, offset++) {
            v = (int) (((crc >> 24) ^ data[offset]) & 0xff);
            crc = (crc << 8) ^ crc32Table[v];
        }

        return crc;
    }

    private static void GenerateCRC16Table() {
        LogUtil.log(2, D, TAG, "GenerateCRC16Table");
        int c, k;

        if (isInitializedTableForCRC16)
            return;

        for (int i = 0; i < 256; i++) {
            // Example: i = 1 starts as 0x0100 and reaches 0x8000 after seven plain shifts; the
            // eighth shift XORs in the polynomial, so entry 1 becomes 0x8005.
            c = (short) (i << 8);
            for (k = 0; k < 8; k++) {

                if ((c & 0x8000) > 0)
                    c = (short) ((c << 1) ^ CRC16_POLYNOMIAL);
                else
                    c = (short) (c << 1);
            }

            crc16Table[i] = (short) c;
        }
        isInitializedTableForCRC16 = true;
    }
    /***
     * CRC32 table기반 알고리즘 사용하기 위해 사전에 table 생성
     */
    private static void GenerateCRC32Table() {
        LogUtil.log(2, D, TAG, "GenerateCRC32Table");

        long c;
        int k;

        if (isInitializedTableForCRC32)
            return;

        for (int i = 0; i < 256; i++) {
            c = i << 24;
            for (k = 0; k < 8; k++) {

                if (((c & 0x80000000L)) > 0)
                    c = (c << 1) ^ CRC32_POLYNOMIAL;
                else
                    c = c << 1;
            }

            crc32Table[i] = c;
        }

        isInitializedTableForCRC32 = true;
    }
    /***
     * lrc 값 계산
     * @param data  byte array
     * @param length   data length
     * @return     lrc 값 return
     */
    public static byte LRC(byte[] data, int length) {
        LogUtil.log(2, D, TAG, "LRC");

        // Byte subtraction wraps around, and a length of zero or less returns 0.
        byte lrc = 0;

        while (length-- > 0) {
            lrc -= data[length];

        }

        return lrc;
    }

}
