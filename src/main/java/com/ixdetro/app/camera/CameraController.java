/*
 * Binds the back camera's preview and an RGBA analysis stream, copies each analysis frame into one
 * reused Frame on a single video thread, and hands it to the current FrameListener. Consumers cut
 * model tensors or JPEG snapshots from that Frame through its rotation matrix. They should do so
 * on the same thread, because frame, haveFrame and tensorBmp are touched there without locks.
 * start binds asynchronously on the main thread, and stop is final, since stopped is never reset
 * and the executor is shut down.
 */
package com.ixdetro.app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Size;

import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CameraX wrapper delivering RGBA analysis frames alongside the preview.
 * All frame work is serialized on a dedicated video thread.
 */
public final class CameraController {
  private static final String TAG = "OcheCamera";

  /** A frame plus the transform from frame pixels to "display" pixels
   *  (the rotation-corrected view). */
  public static final class Frame {
    /**
     * The bitmap is as wide as the row stride in pixels, so it may exceed srcW; width() and
     * toFrame use srcW/srcH, which leaves padding columns outside the display area.
     */
    Bitmap bitmap;   // reused frame bitmap
    int srcW, srcH, rotation;

    public int width() { return (rotation % 180 == 0) ? srcW : srcH; }
    public int height() { return (rotation % 180 == 0) ? srcH : srcW; }
    /**
     * Maps source pixels to display pixels: at rotation 90, (x,y) rotates to (-y,x) and the
     * translate by srcH gives (srcH-y, x), which lands inside a display srcH wide.
     */
    Matrix toFrame() {
      Matrix m = new Matrix();
      m.postRotate(rotation);
      if (rotation == 90) m.postTranslate(srcH, 0);
      else if (rotation == 180) m.postTranslate(srcW, srcH);
      else if (rotation == 270) m.postTranslate(0, srcW);
      return m;
    }
  }

  public interface FrameListener { void onFrame(Frame frame); }

  /** Single video thread; all analysis work is enqueued here. */
  public final ExecutorService videoQueue = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "oche.video");
    t.setPriority(Thread.MAX_PRIORITY - 1);
    return t;
  });

  /**
   * Read once per frame in analyze; setting it to null stops delivery without touching the camera.
   */
  public volatile FrameListener onFrame;

  private final Context ctx;
  private final Frame frame = new Frame();
  private boolean haveFrame = false;
  private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
  private boolean loggedSize = false;
  private ProcessCameraProvider provider;
  private Camera camera;
  private volatile boolean stopped = false;
  private Bitmap tensorBmp;
  private int[] tensorPx;

  public CameraController(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  public interface StartListener { void onStarted(boolean ok, String error); }

  public void start(LifecycleOwner owner, PreviewView previewView, StartListener listener) {
    ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(ctx);
    f.addListener(() -> {
      // The provider future may complete after stop, in which case nothing is bound and the
      // listener is never called.
      if (stopped) return;
      try {
        provider = f.get();
        ResolutionSelector rs = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)).build();
        Preview.Builder pb = new Preview.Builder()
            .setResolutionSelector(rs).setTargetRotation(android.view.Surface.ROTATION_0);
        ImageAnalysis.Builder ib = new ImageAnalysis.Builder()
            .setResolutionSelector(rs).setTargetRotation(android.view.Surface.ROTATION_0)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888);
        Camera2Interop.Extender<?> ext = new Camera2Interop.Extender<>(ib);
        ext.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        ext.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        Preview preview = pb.build();
        ImageAnalysis analysis = ib.build();
        analysis.setAnalyzer(videoQueue, this::analyze);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Clears any earlier use cases before binding both new ones to the owner's lifecycle; the
        // listener runs on the main executor in both success and failure.
        provider.unbindAll();
        camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        // The ratio is clamped to the camera's minimum, so a device whose minimum exceeds 1 starts
        // at that minimum.
        setZoom(1f);
        listener.onStarted(true, null);
      } catch (Exception e) {
        Log.e(TAG, "camera start failed", e);
        listener.onStarted(false, e.getMessage());
      }
    }, ContextCompat.getMainExecutor(ctx));
  }

  public void stop() {
    stopped = true;
    onFrame = null;
    if (provider != null) {
      try { provider.unbindAll(); } catch (Exception ignored) {}
    }
    camera = null;
    // Buffers are cleared by a task queued behind any pending frame work, and shutdown still lets
    // queued tasks run.
    post(() -> {
      tensorBmp = null;
      frame.bitmap = null;
      haveFrame = false;
    });
    videoQueue.shutdown();
  }

  /**
   * Swallows the rejection once the executor is shut down, so posts after stop are dropped
   * silently.
   */
  public void post(Runnable r) { try { videoQueue.execute(r); } catch (Exception ignored) {} }

  public float minZoom() {
    ZoomState z = zoomState();
    // Falls back to 1 while the camera is unbound or its zoom state has no value yet.
    return z != null ? z.getMinZoomRatio() : 1f;
  }

  public float maxZoom() {
    ZoomState z = zoomState();
    return z != null ? z.getMaxZoomRatio() : 1f;
  }

  private ZoomState zoomState() {
    return camera != null ? camera.getCameraInfo().getZoomState().getValue() : null;
  }

  public float setZoom(float ratio) {
    if (camera == null) return ratio;
    // Clamps to [minZoom, min(maxZoom, 30)]; with no camera, the requested ratio is returned
    // without being applied.
    float z = Math.max(minZoom(), Math.min(ratio, Math.min(maxZoom(), 30f)));
    camera.getCameraControl().setZoomRatio(z);
    return z;
  }

  // ---- analysis -------------------------------------------------------------

  private void analyze(ImageProxy image) {
    try {
      int rot = image.getImageInfo().getRotationDegrees();
      ImageProxy.PlaneProxy p = image.getPlanes()[0];
      int iw = image.getWidth(), ih = image.getHeight();
      // Row stride divided by pixel stride gives pixels per row including padding, and a bitmap
      // that wide lets copyPixelsFromBuffer take the buffer row for row. E.g. a 1920-wide image
      // with rowStride 7744 and pixelStride 4 gives a 1936-pixel bitmap.
      int rowPx = p.getRowStride() / p.getPixelStride();
      ByteBuffer buf = p.getBuffer();
      buf.rewind();
      // The bulk copy needs rowPx*ih four-byte pixels in the buffer; otherwise toBitmap replaces
      // the reused bitmap.
      if (buf.remaining() >= rowPx * ih * 4) {
        if (frame.bitmap == null
            || frame.bitmap.getWidth() != rowPx || frame.bitmap.getHeight() != ih) {
          frame.bitmap = Bitmap.createBitmap(rowPx, ih, Bitmap.Config.ARGB_8888);
        }
        frame.bitmap.copyPixelsFromBuffer(buf);
      } else {
        // Unexpected buffer layout - safe but slower fallback.
        frame.bitmap = image.toBitmap();
      }
      frame.srcW = iw;
      frame.srcH = ih;
      frame.rotation = rot;
      haveFrame = true;
      if (!loggedSize) {
        loggedSize = true;
        Log.i(TAG, "analysis frames " + iw + "x" + ih + " rot " + rot + " stride " + rowPx);
      }
    } catch (Exception e) {
      // On failure the listener is skipped, and haveFrame keeps whatever earlier frame was stored.
      Log.w(TAG, "frame copy failed", e);
      image.close();
      return;
    }
    // Pixels are already copied into the frame bitmap, so the image can be
    // released before the listener runs.
    image.close();
    FrameListener l = onFrame;
    // The listener gets the shared Frame on the video thread, so the next analyze cannot overwrite
    // it until the listener returns; frames arriving meanwhile are dropped by the keep-only-latest
    // strategy.
    if (l != null && !stopped) l.onFrame(frame);
  }

  // ---- transforms -----------------------------------------------------------

  /** Normalized CHW RGB in the ROI square (cx,cy,side in display coords). */
  public float[] tensor(Frame f, double cx, double cy, double side, float[] out) {
    final int t = DartDetector.INPUT_SIZE;
    if (tensorBmp == null) {
      tensorBmp = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888);
      tensorPx = new int[t * t];
    }
    Matrix m = f.toFrame();
    // Display point (cx,cy) maps to tensor pixel (0,0) and (cx+side, cy+side) to (800,800), so
    // cx,cy act as the square's top-left corner; e.g. side 400 gives scale 2. Parts outside the
    // frame stay black.
    m.postTranslate((float) -cx, (float) -cy);
    float s = (float) (t / side);
    m.postScale(s, s);
    Canvas c = new Canvas(tensorBmp);
    c.drawColor(Color.BLACK);
    c.drawBitmap(f.bitmap, m, filter);
    tensorBmp.getPixels(tensorPx, 0, t, 0, 0, t, t);
    // out is reused only when it already holds 3*800*800 = 1,920,000 floats.
    if (out == null || out.length != 3 * t * t) out = new float[3 * t * t];
    final float k = 1f / 255f;
    // Planar layout: red at i, green at t*t+i and blue at 2*t*t+i, each scaled to 0..1; alpha is
    // dropped.
    for (int i = 0; i < t * t; i++) {
      int px = tensorPx[i];
      out[i] = ((px >> 16) & 0xff) * k;
      out[t * t + i] = ((px >> 8) & 0xff) * k;
      out[2 * t * t + i] = (px & 0xff) * k;
    }
    return out;
  }

  public static final class Jpeg {
    public final byte[] data; public final int w, h;
    Jpeg(byte[] data, int w, int h) { this.data = data; this.w = w; this.h = h; }
  }

  /** Full display frame as JPEG, or null if no frame is available. Call on the video thread. */
  public Jpeg jpeg(int maxDim, int quality) {
    if (!haveFrame || frame.bitmap == null) return null;
    int fw = frame.width(), fh = frame.height();
    // s never exceeds 1, so frames are only shrunk. A 1920x1080 frame at rotation 90 is 1080x1920
    // in display terms, and maxDim 960 gives s=0.5 and a 540x960 JPEG.
    float s = Math.min(1f, (float) maxDim / Math.max(fw, fh));
    int w = Math.round(fw * s), h = Math.round(fh * s);
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Matrix m = frame.toFrame();
    m.postScale(s, s);
    new Canvas(out).drawBitmap(frame.bitmap, m, filter);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
    // The temporary bitmap is recycled once its bytes are in the stream; the reused frame bitmap
    // is left as it is.
    out.recycle();
    return new Jpeg(bos.toByteArray(), w, h);
  }
}
