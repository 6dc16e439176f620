/*
 * Static helpers used across the update code: a logging gate, byte/string/hex conversions, reading
 * a text file into lines, path joining, emptying a directory, a board-id-to-label lookup and
 * toasts. Callers pass one of the per-class flags below to log, so output can be switched off per
 * class, or for all of them at once through ALL_DEBUG_SWITCH.
 */
package com.mivivik.android.epaymentupdate.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();	
    private static final boolean D = true;
    private static final boolean ALL_DEBUG_SWITCH = true;

    /**
     * Each flag is ANDed with ALL_DEBUG_SWITCH, so setting that one constant to false silences
     * every log call that passes one of these flags.
     */
    public static final boolean UT = true & ALL_DEBUG_SWITCH;
    public static final boolean SP = true & ALL_DEBUG_SWITCH;
    public static final boolean UM = true & ALL_DEBUG_SWITCH;
    public static final boolean IR = true & ALL_DEBUG_SWITCH;
    public static final boolean SA = true & ALL_DEBUG_SWITCH;
    public static final boolean BS = true & ALL_DEBUG_SWITCH;
    public static final boolean FD = true & ALL_DEBUG_SWITCH;
    public static final boolean MA = true & ALL_DEBUG_SWITCH;

    /**
     * Level codes read by the switch in log. Any other value logs nothing.
     */
    public static final int LV_E = 0;
    public static final int LV_W = 1;
    public static final int LV_I = 2;
    public static final int LV_D = 3;

    public static String byteToChar(byte[] byteArray, int dataSize) {
        log(Utils.LV_I, D, TAG, "byteToChar");
        String str = "";

        if (null != byteArray) {
            if (byteArray.length > 0) {
                // Decodes with the platform default charset. When dataSize is 9, the last decoded
                // character is dropped, e.g. bytes decoding to "12345678X" give "12345678". A null
                // or empty array yields an empty string.
                char[] temp_char = new String(byteArray).toCharArray();
                String temp = String.valueOf(temp_char);

                if (dataSize == 9) {
                    str = temp.substring(0, temp.length() - 1);
                } else {
                    str = temp;
                }
            }
        }

        return str;
    }

    public static final int byteToInt(byte[] bytes) {
        log(Utils.LV_I, D, TAG, "byteToInt");
        return byteToInt(bytes, 0);
    }

    /**
     * Reads four bytes little-endian from pos: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. The
     * array needs at least pos + 4 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private final static int byteToInt(byte[] bytes, int pos) {
        int val = 0;
        val = ((bytes[pos + 3] & 0xFF) << 24) |
                ((bytes[pos + 2] & 0xFF) << 16) |
                ((bytes[pos + 1] & 0xFF) << 8) |
                (bytes[pos] & 0xFF);
        return val;
    }
    
    /**
     * Deletes only the direct children. The directory itself is kept, and a child directory that
     * is not empty stays because File.delete fails on it. A path that is not a directory is left
     * alone.
     */
    public static void deleteDirectory(String path) {
        File deleteDir = new File(path);

        if (deleteDir.isDirectory()) {
            String[] children = deleteDir.list();

            for (int i = 0; i < children.length; i++) {
                new File(deleteDir, children[i]).delete();
            }
        }
    }

    public static ArrayList<String> doReadFile(File file) {
        log(Utils.LV_I, D, TAG, "doReadFile");
        BufferedReader reader = null;
        ArrayList<String> rtnArr = new ArrayList<String>();

        try {

            // Decodes with the MS949 charset and adds one entry per line, without line
            // terminators. On any open or read error it returns null rather than a partial list.
            // The reader is closed in finally either way.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS949"));
            String oneLine;
            while ((oneLine = reader.readLine()) != null) {
                rtnArr.add(oneLine);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rtnArr;
    }

    public static byte[] getBytesFromString(String strToConvert) {
        log(Utils.LV_I, D, TAG, "getBytesFromString");
        byte[] bytes = null;

        if (null != strToConvert) {
            if (strToConvert.length() > 0) {
                bytes = new byte[strToConvert.length()];
                for (int i = 0; i < strToConvert.length(); i++) {
                    // Keeps only the low 8 bits of each char: 'A' becomes 0x41, and a char above
                    // 0xFF loses its high byte. Null or empty input returns null, not an empty
                    // array.
                    bytes[i] = (byte) (strToConvert.charAt(i));
                }
            }
        }

        return bytes;
    }

    public static String getCustomerString(String boardid) {
        String customer = "Unknown";

        // Only the exact strings listed match. Ids such as "01" or " 1" give "Unknown", and a null
        // boardid throws NullPointerException in the string switch.
        switch (boardid) {
            case "187":
                customer = "MAKER";
                break;
            case "1":
                customer = "CUSTOMER_01";
                break;
            case "2":
                customer = "CUSTOMER_02";
                break;
            case "3":
                customer = "CUSTOMER_03";
                break;
            case "4":
                customer = "CUSTOMER_04";
                break;
            case "5":
                customer = "CUSTOMER_05";
                break;
            case "6":
                customer = "CUSTOMER_06";
                break;
            case "7":
                customer = "CUSTOMER_07";
                break;
            case "8":
                customer = "CUSTOMER_08";
                break;
            case "9":
                customer = "CUSTOMER_09";
                break;
            case "10":
                customer = "CUSTOMER_10";
                break;
            case "11":
                customer = "ICC_L1";
                break;
            case "12":
                customer = "CUSTOMER_12";
                break;
            case "13":
                customer = "CUSTOMER_13";
                break;
            case "14":
                customer = "CUSTOMER_14";
                break;
        }

        return customer;
    }

    /**
     * Renders the first size bytes as uppercase hex, two digits each: {0x0A, 0xFF} with size 2
     * gives "0AFF". If the array is null, empty or shorter than size, the result is an empty
     * string.
     */
    public static String getStringFromBytes(byte[] bytes, int size) {
        log(Utils.LV_I, D, TAG, "getStringFromBytes");
        StringBuilder sb = new StringBuilder();

        if (null != bytes) {
            if (bytes.length > 0) {
                if (bytes.length >= size) {
                    byte b;
                    for (int i = 0; i < size; i++) {
                        b = bytes[i];
                        // Masking with 0xFF turns a negative byte into 0 to 255, so -1 prints as
                        // "FF".
                        sb.append(String.format("%02X", 0xFF & b));
                    }
                }
            }
        }

        return sb.toString();
    }

    public static void log(int type, boolean d, String tag, String str) {
        // Returns at once when d is false, so each caller gates its own output through the flag it
        // passes.
        if (!d) {
            return;
        }
        
        switch (type) {        
            case LV_E:
                Log.e(tag, str);
                break;
            case LV_W:
                Log.w(tag, str);
                break;
            case LV_I:
                Log.i(tag, str);
                break;
            case LV_D:
                Log.d(tag, str);
                break;
        }
    }
    
    public static String makePath(String path, String filename) {
        log(Utils.LV_I, D, TAG, "makePath");
        StringBuilder result = new StringBuilder();
        // Adds a separator only when path lacks a trailing one, so ("/a", "f") and ("/a/", "f")
        // both give "/a/f".
        if (!path.endsWith(File.separator)) {
            result.append(path);
            result.append(File.separator);
        } else {
            result.append(path);
        }
        result.append(filename);
        
        return result.toString();
    }

    public static void printByte(byte[] bytes, int size) {
        log(Utils.LV_I, D, TAG, "printByte");
        // Uses the same hex formatting and size rules as getStringFromBytes, but writes the result
        // to the debug log instead of returning it.
        StringBuilder sb = new StringBuilder();

        if (null != bytes) {
            if (bytes.length > 0) {
                if (bytes.length >= size) {
                    byte b;
                    for (int i = 0; i < size; i++) {
                        b = bytes[i];
                        sb.append(String.format("%02X", 0xFF & b));
                    }
                }
            }
        }

        log(Utils.LV_D, D, TAG, "@@@@@ printByte = " + sb.toString());
    }

    public static void toast(Context context, String msg) {
        log(Utils.LV_I, D, TAG, "toast");
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
