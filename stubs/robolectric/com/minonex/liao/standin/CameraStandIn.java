/*
 * Stand-in for the phone's camera frame source (Robolectric shadow of android.hardware.Camera):
 * keeps the camera the app opens and shows it a preview frame (NV21, the preview size) holding a
 * QR code of a given text, as a camera pointed at the adapter's label would.
 */
package com.minonex.liao.standin;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open() {
        return opened = ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        return opened = ShadowCamera.open(cameraId);
    }

    public static void forget() {
        opened = null;
    }

    /** Shows the camera a QR code of the text; false when no camera is open and previewing. */
    public static boolean show(String text) throws Exception {
        if (opened == null) return false;
        ShadowCamera camera = Shadow.extract(opened);
        if (camera.isReleased() || !camera.isPreviewing()) return false;
        Camera.Size size = opened.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        camera.invokePreviewCallback(nv21);
        return true;
    }
}
