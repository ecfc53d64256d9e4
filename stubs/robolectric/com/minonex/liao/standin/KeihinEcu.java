/*
 * Stand-in: a Keihin engine ECU on the K-line behind the BLE adapter stand-in (KLineAdapter), for
 * the start (Phone) and the tests. Not the app's code; it plays a device. It answers only frames
 * addressed to it (0x11 unless "address" is set) with a right checksum; every reply is built from
 * the values given through set().
 */
package com.minonex.liao.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeihinEcu implements KLineEcu {
    // Input key, first byte index in the 61 10 data, byte count, resolution, offset:
    // value = raw * resolution + offset, big-endian (as the app's HistoryItem reads it).
    private static final Object[][] DATA = {
            {"rpm", 1, 2, 5.0, 0.0}, {"tps", 3, 1, 0.5, 0.0}, {"tpsVoltage", 4, 2, 0.01, 0.0},
            {"map", 6, 1, 0.5, 0.0}, {"ect", 7, 1, 1.0, -40.0}, {"eot", 8, 1, 1.0, -40.0},
            {"baro", 9, 1, 0.5, 0.0}, {"iat", 10, 1, 1.0, -40.0}, {"injection", 12, 1, 0.25, 0.0},
            {"ignition", 13, 1, 0.5, -30.0}, {"battery", 14, 1, 0.1, 0.0}, {"o2", 15, 2, 0.01, 0.0},
            {"switches", 17, 1, 1.0, 0.0}, {"idleRpm", 18, 2, 5.0, 0.0}, {"iscDuty", 21, 1, 0.5, 0.0},
            {"iscAdaptation", 23, 1, 0.5, 0.0}, {"lambdaCorrection", 26, 2, 0.00195, -63.75},
            {"tilt", 28, 1, 0.01961, 0.0},
    };
    private static final int TESTER = 0xF5;

    private int address = 0x11;
    private final Map<String, String> values = new HashMap<>();
    private final List<Integer> dtc = new ArrayList<>();

    @Override
    public synchronized void set(String key, String value) {
        String v = value.trim();
        if (key.equals("address")) {
            address = Integer.parseInt(v.replaceFirst("^0[xX]", ""), 16) & 0xFF;
        } else if (key.equals("dtc")) {
            dtc.clear();
            for (String code : v.split(",")) {
                if (!code.trim().isEmpty()) dtc.add(Integer.parseInt(code.trim(), 16) & 0xFFFF);
            }
        } else {
            values.put(key, v);
        }
    }

    @Override
    public synchronized byte[] answer(byte[] frame) {
        if (frame == null || frame.length < 4) return null;
        int format = frame[0] & 0xFF;
        int length = format & 0x3F;
        int start = 3;
        if (length == 0) {
            length = frame[3] & 0xFF;
            start = 4;
        }
        if ((format & 0xC0) != 0x80 || frame.length != start + length + 1 || length == 0
                || (frame[1] & 0xFF) != address || (frame[2] & 0xFF) != TESTER
                || sum(frame, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
            return null;
        }
        int service = frame[start] & 0xFF;
        int sub = length > 1 ? frame[start + 1] & 0xFF : -1;
        switch (service) {
            case 0x81: // StartCommunication after the fast init
                return reply(0xC1, 0xDA, 0x8F);
            case 0x3E: // TesterPresent
                return reply(0x7E);
            case 0x1A: // ReadEcuIdentification
                switch (sub) {
                    case 0x81: return reply(0x5A, 0x81, hex(text("diagnosisNumber"), 8));
                    case 0x84: return reply(0x5A, 0x84, ascii(text("softwareVersion"), 3));
                    case 0x85: return reply(0x5A, 0x85, ascii(text("diagnosisVersion"), 2));
                    case 0x86: return reply(0x5A, 0x86, ascii(text("type"), 16));
                    case 0x87: return reply(0x5A, 0x87, ascii(text("name"), 16));
                    default: return null;
                }
            case 0x21: // ReadDataByLocalIdentifier 10
                return sub == 0x10 ? reply(0x61, 0x10, data()) : null;
            case 0x17: { // read status of trouble codes: the count, then two bytes per code
                byte[] codes = new byte[dtc.size() * 2];
                for (int i = 0; i < dtc.size(); i++) {
                    codes[2 * i] = (byte) (dtc.get(i) >> 8);
                    codes[2 * i + 1] = dtc.get(i).byteValue();
                }
                return reply(0x57, dtc.size(), codes);
            }
            case 0x14: // clear diagnostic information
                dtc.clear();
                return reply(0x54, 0x00);
            default:
                return null;
        }
    }

    /** The 29 data bytes after 61 10; byte 0 is the number of stored codes. */
    private byte[] data() {
        byte[] d = new byte[29];
        d[0] = (byte) dtc.size();
        for (Object[] row : DATA) {
            String v = values.get((String) row[0]);
            if (v == null) continue;
            int index = (Integer) row[1], size = (Integer) row[2];
            long max = (1L << (8 * size)) - 1;
            long raw = v.startsWith("0x") ? Long.decode(v)
                    : Math.round((Double.parseDouble(v) - (Double) row[4]) / (Double) row[3]);
            raw = Math.max(0, Math.min(max, raw));
            for (int i = 0; i < size; i++) {
                d[index + i] = (byte) (raw >> (8 * (size - 1 - i)));
            }
        }
        return d;
    }

    private String text(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    /** Hex digits as bytes (the app shows this field as hex), padded with 0 to n bytes. */
    private static byte[] hex(String s, int n) {
        byte[] b = new byte[n];
        String h = (s.replaceAll("[^0-9A-Fa-f]", "") + "0".repeat(2 * n)).substring(0, 2 * n);
        for (int i = 0; i < n; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** ASCII, padded with spaces (the app drops them) or cut to n bytes. */
    private static byte[] ascii(String s, int n) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) ' ');
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 0, Math.min(n, t.length));
        return b;
    }

    /** 80 F5 <address> <length> followed by the parts (ints or byte arrays) and the checksum. */
    private byte[] reply(Object... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[]) body.writeBytes((byte[]) p);
            else body.write((Integer) p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80);
        out.write(TESTER);
        out.write(address);
        out.write(body.size());
        out.writeBytes(body.toByteArray());
        byte[] f = out.toByteArray();
        out.write(sum(f, f.length));
        return out.toByteArray();
    }

    private static int sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }
}
