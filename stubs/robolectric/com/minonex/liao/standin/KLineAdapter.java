/*
 * Stand-in for the BLE K-line adapter (a device), run inside Robolectric: it answers the app's scan
 * for its address, connects, serves its GATT database (Device Information and the Cypress or Nordic
 * K-line service), posts every callback to the main looper as a real stack does, takes the packets
 * the app writes on SENT, sends each whole frame on the K-line and returns the echo plus the reply
 * of the ECU behind it as notifications of at most MTU-3 bytes. Inputs: address, name, version,
 * model, variant, present, mtu and the ECU (KLineEcu) behind it.
 */
package com.minonex.liao.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class KLineAdapter {
    public String address = "00:11:22:33:44:55";
    public String name = "K_LINE";
    public String version = "1.0";
    public String model = "RF-KL";
    public boolean nordic;
    public boolean present = true;
    public int maxMtu = 247;
    public KLineEcu ecu;
    /** Every whole frame sent on the K-line, oldest first. */
    public final List<byte[]> frames = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<ScanCallback> answered = new HashSet<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private String installedFor;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private UUID sent;
    private int mtu = 23;
    private boolean notifying;

    public void set(String key, String value) {
        switch (key) {
            case "address": address = value.toUpperCase(); break;
            case "name": name = value; break;
            case "version": version = value; break;
            case "model": model = value; break;
            case "variant": nordic = value.equalsIgnoreCase("nordic"); break;
            case "present": present = Boolean.parseBoolean(value) || value.equals("yes"); break;
            case "mtu": maxMtu = Integer.parseInt(value); break;
            default: throw new IllegalArgumentException("adapter has no input " + key);
        }
    }

    private static UUID uuid(String s) {
        return UUID.fromString(s);
    }

    private static UUID uuid16(int n) {
        return uuid(String.format("0000%04X-0000-1000-8000-00805F9B34FB", n));
    }

    /** Called as time passes: lets the app's device object reach this adapter and answers scans. */
    public void tick() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (!address.equals(installedFor)) {
            installedFor = address;
            shadowOf(bt.getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
        }
        if (!present || bt.getBluetoothLeScanner() == null) return;
        BluetoothDevice device = bt.getRemoteDevice(address);
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
        answered.retainAll(scanner.getScanCallbacks());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null || answered.contains(callback)) continue;
            // Unlike a real scanner, which reports every device it hears when a scan has no
            // filters, a scan without filters gets no result here, because anyMatch over no
            // filters is false. The result also carries no scan record, so a filter on name,
            // service UUID or similar data rejects it, and only filters on the address alone can
            // match.
            if (scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                // Each scan callback gets one result until its scan stops, whereas a real scan
                // with CALLBACK_TYPE_ALL_MATCHES reports the device again at every advertisement
                // it hears.
                answered.add(callback);
                main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        mtu = 23;
        pending.reset();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService info = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(0x2A29, name));
        info.addCharacteristic(readable(0x2A26, version));
        info.addCharacteristic(readable(0x2A24, model));
        String suffix = "-0000-1000-8000-00805F9B0131";
        BluetoothGattService kline = new BluetoothGattService(
                uuid((nordic ? "00030001" : "0003ABCD") + suffix), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(
                uuid(nordic ? "00030003" + suffix : "00031234-0000-1000-8000-00805F9B0130"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        kline.addCharacteristic(data);
        sent = uuid(nordic ? "00030002" + suffix : "00031234" + suffix);
        kline.addCharacteristic(writable(sent));
        kline.addCharacteristic(writable(uuid(nordic ? "00030004" + suffix : "00031234-0000-1000-8000-00805F9B0137")));
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(kline);
        shadow.allowCharacteristicNotification(data);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
    }

    private static BluetoothGattCharacteristic readable(int id, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes());
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID id) {
        return new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            deliver(g, () -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, maxMtu);
            int granted = mtu;
            deliver(g, () -> app.onMtuChanged(g, granted, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(g, () -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(g, () -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            deliver(g, () -> app.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(sent)) received(packet);
        }
    };

    /** Posts a callback as a real stack does; a closed gatt has no callback any more. */
    private void deliver(BluetoothGatt g, Runnable callback) {
        main.post(() -> {
            if (!shadowOf(g).isClosed()) callback.run();
        });
    }

    /** initKline's raw packet: 0x03, 4 parameter bytes, the frame; writeCMD's: 0x02/0x00 lead and up to 19 bytes. */
    private void received(byte[] packet) {
        if (packet.length == 0) return;
        if (packet[0] == 0x03 && packet.length > 5) {
            pending.reset();
            send(Arrays.copyOfRange(packet, 5, packet.length));
            return;
        }
        pending.write(packet, 1, packet.length - 1);
        if (packet[0] == 0x02) return;
        byte[] frame = pending.toByteArray();
        pending.reset();
        if (frame.length > 0) send(frame);
    }

    private void send(byte[] frame) {
        frames.add(frame);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        line.write(frame, 0, frame.length);
        byte[] reply = ecu == null ? null : ecu.answer(frame);
        if (reply != null) line.write(reply, 0, reply.length);
        byte[] heard = line.toByteArray();
        int size = mtu - 3;
        for (int i = 0; i < heard.length; i += size) {
            byte[] chunk = Arrays.copyOfRange(heard, i, Math.min(heard.length, i + size));
            BluetoothGatt g = gatt;
            deliver(g, () -> {
                if (!notifying) return;
                data.setValue(chunk);
                app.onCharacteristicChanged(g, data, chunk);
            });
        }
    }
}
