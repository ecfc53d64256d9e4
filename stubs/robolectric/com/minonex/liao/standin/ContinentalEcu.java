/*
 * Stand-in: a Continental engine ECU (K-line address 0x11) behind the BLE K-line adapter stand-in,
 * a device. Not the app's code; it plays the ECU for the start (Phone) and the tests.
 *
 * Inputs (set(key, value)):
 *   kind         QK (default), QS or OBD
 *   name         identification 1A 97, ASCII (default kind + "0000"); an OBD ECU refuses 1A
 *   calibration  identification 1A 9B, ASCII (default "0000")
 *   QKnn / QSnn  raw decimal value of that table item (the app's string resource QK00..QK66,
 *                QS00..QS58: "size,location,..."), placed at its location and size
 *   OBDxx        raw decimal value of OBD PID xx (hex, resource OBDxx); the PIDs given are the
 *                supported ones (04 05 0C 0D 0F 11 with raw 0 when none is given)
 *   refuse       local ids (hex, comma separated) whose requests get the negative reply 7F sid 22
 *   sum          "wrong": every reply's checksum is off by one (the app must refuse the frames)
 * Replies: 81 -> C1 EF 8F; 3E -> 7E; 1A 97/9B -> 5A; QK 21 0F -> two 61 0F frames of 62 and 18
 * data bytes (items 0..49, 50..66); QS 21 0E -> one 61 0E frame of 75 data bytes; 30 id ... ->
 * 70 id ... (kept, a later 21 id reads it back); OBD 01 00/20/40 -> bitmaps, 01 pid -> 41 pid value.
 */
package com.minonex.liao.standin;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class ContinentalEcu implements KLineEcu {
    private final Map<String, String> input = new HashMap<>();
    private final Map<Integer, byte[]> written = new HashMap<>();
    private boolean wrongSum;

    @Override
    public synchronized void set(String key, String value) {
        input.put(key, value);
    }

    private String in(String key, String def) {
        String v = input.get(key);
        return v == null ? def : v;
    }

    @Override
    public synchronized byte[] answer(byte[] f) {
        if (f.length < 4 || (f[1] & 0xFF) != 0x11) return null;
        int head = (f[0] & 0x3F) == 0 ? 4 : 3;
        int len = head == 4 ? f[3] & 0xFF : f[0] & 0x3F;
        if (len < 1 || f.length != head + len + 1) return null;
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i];
        if ((sum & 0xFF) != (f[f.length - 1] & 0xFF)) return null;
        wrongSum = in("sum", "right").equals("wrong");
        int to = f[2] & 0xFF, sid = f[head] & 0xFF, id = len > 1 ? f[head + 1] & 0xFF : 0;
        if (Arrays.asList(in("refuse", "").split(",")).contains(String.format("%02X", id))) return reply(to, b(0x7F, sid, 0x22));
        String kind = in("kind", "QK");
        boolean obd = kind.equals("OBD");
        switch (sid) {
            case 0x81:
                return reply(to, b(0xC1, 0xEF, 0x8F));
            case 0x3E:
                return reply(to, b(0x7E));
            case 0x1A:
                if (obd || (id != 0x97 && id != 0x9B)) return reply(to, b(0x7F, 0x1A, obd ? 0x11 : 0x12));
                String text = id == 0x97 ? in("name", kind + "0000") : in("calibration", "0000");
                return reply(to, cat(b(0x5A, id), text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
            case 0x21:
                if (written.containsKey(id)) return reply(to, cat(b(0x61, id), written.get(id)));
                if (kind.equals("QK") && id == 0x0F)
                    return cat(reply(to, cat(b(0x61, id), table("QK", 0, 50, 62))), reply(to, cat(b(0x61, id), table("QK", 50, 67, 18))));
                if (kind.equals("QS") && id == 0x0E) return reply(to, cat(b(0x61, id), table("QS", 0, 59, 75)));
                return reply(to, b(0x7F, 0x21, 0x12));
            case 0x30:
                if (len < 2) return reply(to, b(0x7F, 0x30, 0x12));
                written.put(id, Arrays.copyOfRange(f, head + 2, head + len));
                return reply(to, cat(b(0x70), Arrays.copyOfRange(f, head + 1, head + len)));
            case 0x01:
                if (!obd) return reply(to, b(0x7F, 0x01, 0x11));
                TreeSet<Integer> pids = pids();
                if (id % 0x20 == 0) {
                    long map = 0;
                    for (int p : pids) {
                        if (p > id && p <= id + 0x20) map |= 1L << (id + 0x20 - p);
                        if (p > id + 0x20) map |= 1;
                    }
                    return reply(to, cat(b(0x41, id), b((int) (map >> 24), (int) (map >> 16), (int) (map >> 8), (int) map)));
                }
                if (!pids.contains(id)) return reply(to, b(0x7F, 0x01, 0x12));
                String key = String.format(Locale.ROOT, "OBD%02X", id);
                String[] item = item(key);
                byte[] data = new byte[Integer.parseInt(item[1]) / 2 + Math.max(1, (int) Double.parseDouble(item[0]))];
                place(data, key, Long.parseLong(in(key, "0")));
                return reply(to, cat(b(0x41, id), data));
            default:
                return reply(to, b(0x7F, sid, 0x11));
        }
    }

    /** Supported OBD PIDs: those given as input, else a small default set. */
    private TreeSet<Integer> pids() {
        TreeSet<Integer> pids = new TreeSet<>();
        for (String key : input.keySet())
            if (key.matches("OBD[0-9A-F]{2}")) pids.add(Integer.parseInt(key.substring(3), 16));
        if (pids.isEmpty()) pids.addAll(Arrays.asList(0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11));
        return pids;
    }

    /** Data bytes holding the given values of table items from..to-1 (locations within them). */
    private byte[] table(String prefix, int from, int to, int size) {
        byte[] data = new byte[size];
        for (int i = from; i < to; i++) {
            String key = String.format(Locale.ROOT, "%s%02d", prefix, i);
            if (input.containsKey(key)) place(data, key, Long.parseLong(input.get(key)));
        }
        return data;
    }

    private static String[] item(String key) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
        return app.getString(id).split(",");
    }

    /** Size below 1 is one bit (tenths digit - 1) of the byte; else that many bytes, high first. */
    private static void place(byte[] data, String key, long value) {
        String[] item = item(key);
        double size = Double.parseDouble(item[0]);
        int at = Integer.parseInt(item[1]) / 2, bit = (int) (size * 10) - 1;
        if (size < 1 && bit < 8) {
            data[at] = (byte) (value != 0 ? data[at] | 1 << bit : data[at] & ~(1 << bit));
            return;
        }
        for (int i = Math.max(1, (int) size) - 1; i >= 0; i--, value >>= 8) data[at + i] = (byte) value;
    }

    /** Reply frame: 0x80 + length (or 0x80 and a length byte above 63), target, 0x11, body, sum. */
    private byte[] reply(int to, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body.length > 63 ? 0x80 : 0x80 | body.length);
        out.write(to);
        out.write(0x11);
        if (body.length > 63) out.write(body.length);
        out.write(body, 0, body.length);
        int sum = 0;
        for (byte x : out.toByteArray()) sum += x;
        out.write(sum + (wrongSum ? 1 : 0));
        return out.toByteArray();
    }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static byte[] cat(byte[] a, byte[] c) {
        byte[] r = Arrays.copyOf(a, a.length + c.length);
        System.arraycopy(c, 0, r, a.length, c.length);
        return r;
    }
}
