/*
 * OBD helpers for the Continental screens: the supported PID list read from the stored
 * "OBD_state_SRV" bitmap, and the mode 01 request frame for one PID.
 */
package com.minonex.liao.kline2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * The bitmap is the hex of the 4-byte replies to PIDs 00, 20 and 40 one after another; the
     * highest bit of the first byte stands for PID 01. PIDs 20, 40 and 60 are the next bitmaps,
     * not values, so they are left out. "BE1FA813" gives 01, 03, 04, 05, 06, 07, 0C, 0D, ...
     */
    public static String[] PIDSupported(String bitmap) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i + 8 <= bitmap.length(); i += 8) {
            long bits = Long.parseLong(bitmap.substring(i, i + 8), 16);
            for (int b = 0; b < 32; b++) {
                int pid = i / 8 * 0x20 + b + 1;
                if ((bits >> (31 - b) & 1) == 1 && pid % 0x20 != 0) {
                    list.add(String.format(Locale.ROOT, "%02X", pid));
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Mode 01 request for one PID, tester F1 to ECU 11; the last byte is the low 8 bits of the
     * sum of the others, so PID 0C gives 82 11 F1 01 0C 91.
     */
    public static byte[] setCMDOBD(int pid) {
        byte[] cmd = {(byte) 0x82, 0x11, (byte) 0xF1, 0x01, (byte) pid, 0};
        for (int i = 0; i < 5; i++) cmd[5] += cmd[i];
        return cmd;
    }
}
