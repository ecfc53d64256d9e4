/*
 * Camera screen that reads the adapter's address from its QR code: each preview frame is decoded,
 * and the first text that is a Bluetooth address goes to MainActivity.EndScan. The camera is
 * released when the screen pauses.
 */
package com.minonex.liao.kline2;

import android.bluetooth.BluetoothAdapter;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The preview needs both an open camera and a surface, and onResume and surfaceCreated can arrive
 * in either order, so each of them starts the preview only when the other has already supplied its
 * part.
 */
public class FragmentScan extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_scan, container, false);
        ((SurfaceView) view.findViewById(R.id.surfaceView)).getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened on every resume and released in onPause, so the camera is held only while this
        // screen is in front.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        if (holder != null) startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera == null) return;
        // The callback is cleared before stopping and releasing, so no frame reaches
        // onPreviewFrame for a released camera; nulling the field keeps a later surfaceCreated
        // from starting it.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * A failure to attach or start is only logged, so the screen then shows no preview and decodes
     * nothing until the next resume or surface creation.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("FragmentScan", "startPreview " + e);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        // Cleared so a later onResume does not attach a destroyed surface.
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        String text;
        try {
            // The frame's first width×height bytes are read as the luminance of the whole frame,
            // uncropped and unmirrored.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText().toUpperCase();
        } catch (Exception e) {
            // Frames without a readable QR code make the reader throw; they are dropped and the
            // next frame is tried.
            return;
        }
        // Text that is no upper-case colon-separated address, such as a URL, is ignored and
        // scanning goes on.
        if (!BluetoothAdapter.checkBluetoothAddress(text)) return;
        // No further frames come after this, so EndScan gets one address per scan.
        frameCamera.setPreviewCallback(null);
        ((MainActivity) getActivity()).EndScan(text);
    }
}
