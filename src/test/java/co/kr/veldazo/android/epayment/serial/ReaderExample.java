/*
 * Serial library example: creates BBReader as a caller's app would, with the device stand-in as the
 * "epayment" service and a Handler that prints each message it is given, then calls each word of
 * -Dcalls in turn. "Name" or "Name:arg,arg" calls the BBReader method of that name with that many
 * arguments (int in decimal, byte[] in hex, boolean as true/false, String as given); "wait" pauses
 * one second.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bluebird.epayment.EpaymentManager;
import com.mivivik.android.epaymentupdate.HostRunner;
import com.mivivik.android.epaymentupdate.utils.Utils;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class ReaderExample {
    private final EpaymentManager mModule = new EpaymentManager();

    @Test
    public void run() throws Exception {
        BBReader reader = new BBReader(BBReaderTest.withModule(mModule), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
                        + (msg.obj instanceof byte[] ? " data=" + hex((byte[]) msg.obj) : ""));
            }
        });
        for (String word : System.getProperty("calls", "").trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (word.equals("wait")) {
                Thread.sleep(1000);
                continue;
            }
            String name = word.split(":", 2)[0];
            String[] args = word.contains(":") ? word.substring(name.length() + 1).split(",", -1) : new String[0];
            System.out.println(name + " -> " + describe(call(reader, name, args)));
        }
    }

    private static Object call(BBReader reader, String name, String[] args) throws Exception {
        for (Method m : BBReader.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                values[i] = type == int.class ? Integer.valueOf(args[i])
                        : type == boolean.class ? Boolean.valueOf(args[i])
                        : type == byte[].class ? unhex(args[i]) : args[i];
            }
            return m.invoke(reader, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    private static String describe(Object result) throws Exception {
        if (result == null || result instanceof String || result instanceof Integer) return String.valueOf(result);
        byte[] data = (byte[]) result.getClass().getMethod("getData").invoke(result);
        return "result=" + result.getClass().getMethod("getResult").invoke(result) + " data=" + (data == null ? "" : hex(data));
    }

    private static String hex(byte[] data) {
        return Utils.getStringFromBytes(data, data.length);
    }

    private static byte[] unhex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
