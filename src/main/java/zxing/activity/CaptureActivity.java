/*
 * Runs the camera preview on a SurfaceView and tries to read a barcode or QR code from every
 * preview frame, finishing with the text of the first one read. The camera is opened in onResume
 * and released in onPause, while the surface arrives through the SurfaceHolder callbacks.
 * startPreview is called from both places and starts only once both exist, so whichever arrives
 * second starts the preview. If the camera can't be opened or started, the activity simply
 * finishes.
 */
package zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hi.baby.R;

/**
 * 扫描条形码或二维码: shows the camera preview and decodes each preview frame (NV21) with zxing.
 * The first code read is returned as RESULT_OK with the String extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// landscape, so that a bar code across the screen lies along the frame rows
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.capture_activity);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			startPreview();
		} catch (Exception e) {
			// no camera
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if (camera != null && holder != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				finish();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame is read at the camera's current preview size as a luminance plane covering the
		// whole frame, not mirrored: a 640×480 frame gives a 640×480 crop at 0,0.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Bundle bundle = new Bundle();
			bundle.putString("result", result.getText());
			setResult(RESULT_OK, new Intent().putExtras(bundle));
			finish();
		} catch (ReaderException e) {
			// nothing found in this frame
		} finally {
			// Resetting after every attempt, found or not, makes each frame decode on its own.
			reader.reset();
		}
	}
}
