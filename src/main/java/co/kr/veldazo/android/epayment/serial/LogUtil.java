/*
 * Routes debug messages to Android logcat and, when file logging is on, appends them to a daily
 * text file on external storage; it also converts between an int and four big-endian bytes. A
 * message is emitted only when the caller's flag or the global switch is true, so calls that pass
 * false print nothing.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class LogUtil {
    private static final boolean ALL_DEBUG_SWITCH = false;
    private static final boolean D = false;
    private static final String TAG = "LogUtil";

    private static boolean mIsWriteToFile = false;
    private static final String mLogDir = "/BB/EPAYMENT";
    private static final String mLogFileName = "/bbpayment.txt";

    /**
     * Bytes are read big-endian, the ByteBuffer default, so {0, 0, 1, 2} gives 258; more than four
     * bytes overflow the buffer and fewer leave getInt short, and both cases throw.
     */
    protected static int bytesToInt(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(bytes);
        bb.flip();
        return bb.getInt();
    }

    /**
     * The value is written big-endian, so 258 becomes {0, 0, 1, 2}.
     */
    protected static byte[] intToBytes(int i) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(i);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.array();
    }

    // prio: 0 = error, 1 = warn, 2 = info, 3 = debug
    public static void log(int prio, boolean isType, String tag, String msg) {
        if (ALL_DEBUG_SWITCH || (isType)) {
            switch (prio) {
                case 0:
                    Log.e(tag, msg);
                    break;
                case 1:
                    Log.w(tag, msg);
                    break;
                case 2:
                    Log.i(tag, msg);
                    break;
                case 3:
                    Log.d(tag, msg);
                    break;
                default:
                    break;
            }

            // An unknown priority prints nothing to logcat and leaves the level letter empty in
            // the file line.
            if (mIsWriteToFile) {
                String log = "";
                switch (prio) {
                    case 0:
                        log = "E";
                        break;
                    case 1:
                        log = "W";
                        break;
                    case 2:
                        log = "I";
                        break;
                    case 3:
                        log = "D";
                        break;
                    default:
                        break;
                }
                writeToFile("[" + tag + "][" + log + "] " + msg);
            }
        }
    }

    /**
     * Strips and re-adds the leading slash, drops the .txt suffix and appends the current date,
     * giving a name shaped like /bbpayment_yyyyMMdd.txt, so each day starts a new file.
     */
    private static String makeFileName() {
        Date now = Calendar.getInstance().getTime();
        String fileName = "/" + mLogFileName.replaceFirst("/", "");
        fileName = fileName.replace(".txt", "");
        fileName += "_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now) + ".txt";
        return fileName;
    }

    private static void writeToFile(String msg) {
        try {
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            File file;
            file = new File(rootPath + mLogDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            File writeFile = new File(file, makeFileName());
            // The FileWriter opens in append mode, so earlier lines from the same day are kept;
            // each line is prefixed with the current Date text.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(writeFile, true), 8192));
            writer.println(new Date().toString() + " : " + msg);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            log(0, true, TAG, "Exception = " + e.toString());
        }
    }
}
