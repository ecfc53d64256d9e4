/*
 * Stand-in: an engine ECU on the K-line behind the BLE adapter stand-in (KLineAdapter). Not the
 * app's code; it plays a device for the start (Phone) and the tests.
 */
package com.minonex.liao.standin;

public interface KLineEcu {
    /**
     * Answers one whole K-line frame (format, target, source, [length], service, data, checksum)
     * with the bytes this ECU sends back (one or more frames), or null when it stays silent.
     */
    byte[] answer(byte[] frame);

    /** Sets one input value by name, as a script step or a test gives it. */
    void set(String key, String value);
}
