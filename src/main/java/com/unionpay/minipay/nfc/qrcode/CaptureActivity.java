package com.unionpay.minipay.nfc.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.unionpay.minipay.nfc.Logger;
import com.unionpay.minipay.nfc.R;
import com.unionpay.minipay.nfc.ShowToast;

import java.io.IOException;

/**
 * Scanner: shows the back camera's preview, decodes each preview frame as a QR code and hands the
 * first text found to ShowResultActivity as the extra "SCAN_CONTENTS".
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final int REQUEST_CAMERA = 1;

	private Camera camera;
	private int cameraOrientation;
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	// Set on the first decoded text, so later frames start nothing more.
	private boolean isDecoded = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		initViews();
	}

	private void initViews() {
		View header = findViewById(R.id.capture_activity_header);
		View back = header.findViewById(R.id.btn_activity_header_back);
		back.setOnClickListener(onClickListener);
		ImageView title = (ImageView) header.findViewById(R.id.iv_activity_header_title);
		title.setImageResource(R.drawable.bg_title_scan);

		SurfaceView preview = (SurfaceView) findViewById(R.id.sv_capture_activity_preview);
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From Android 6 the camera permission is granted at run time; the answer comes back in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				ShowToast.showToast(this, "无法使用摄像头", Toast.LENGTH_LONG);
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraOrientation = info.orientation;
				try {
					camera = Camera.open(i);
				} catch (RuntimeException e) {
					// in use by another app, or refused
					e.printStackTrace();
				}
			}
		}
		if (camera == null) {
			ShowToast.showToast(this, "无法使用摄像头", Toast.LENGTH_LONG);
			finish();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			// The screen is portrait (manifest); the back camera's sensor usually lies landscape.
			camera.setDisplayOrientation(cameraOrientation);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * An NV21 frame begins with its width x height luminance plane, which is all the QR reader
	 * needs. A frame without a code is dropped and the next one is tried.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (isDecoded || data == null || previewSize == null) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				previewSize.width, previewSize.height, 0, 0,
				previewSize.width, previewSize.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			isDecoded = true;
			Logger.i("qrcode_scan", result.getText());
			Intent intent = new Intent(this, ShowResultActivity.class);
			intent.putExtra("SCAN_CONTENTS", result.getText());
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	/**
	 * Called at least once after surfaceCreated, with the surface's size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_activity_header_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
