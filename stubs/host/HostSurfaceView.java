// Stand-in for the host's part of SurfaceView: Robolectric's holder hands out no canvas and never
// tells the view that its surface exists. This shadow calls the view's surface callbacks when the
// view is attached and hands out a canvas over a bitmap the size of the display; the last frame
// posted stays readable for whoever shows or checks the screen.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
  @RealObject private SurfaceView view;
  private final Holder holder = new Holder();

  /** The last frame the view posted, or null before the first. */
  public static volatile Bitmap lastFrame;

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    DisplayMetrics m = view.getResources().getDisplayMetrics();
    // Always landscape and the display's size here, unlike a real SurfaceView, whose surface takes
    // the view's own laid-out size.
    int w = Math.max(m.widthPixels, m.heightPixels), h = Math.min(m.widthPixels, m.heightPixels);
    holder.frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    for (SurfaceHolder.Callback c : holder.getCallbacks()) {
      c.surfaceCreated(holder);
      c.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
    }
  }

  static final class Holder extends FakeSurfaceHolder {
    Bitmap frame;

    @Override
    public Canvas lockCanvas() {
      return frame == null ? null : new Canvas(frame);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      lastFrame = frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public Rect getSurfaceFrame() {
      return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
    }
  }
}
