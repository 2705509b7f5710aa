// The start command's host: starts Program under Robolectric the way a launcher does, lets the
// game run on its own draw thread while the main looper is served, and writes what the surface
// shows to target/screen.png, on a 480x320 landscape display. Run it with the README's start
// command; -Dstart.seconds sets how long the game runs.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.calrolix.SinisterPlanet.Program;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land")
public class StartGame {
  @Test
  public void start() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Robolectric.buildActivity(Program.class, launch).setup();
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    write(HostSurfaceView.lastFrame, "target/screen.png");
  }

  static void write(Bitmap frame, String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen written to " + path);
  }
}
