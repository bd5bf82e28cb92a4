// The app's start here, not a test: Robolectric stands in for the phone. It launches MainActivity,
// turns the silent player on (Robolectric's MediaPlayer gets media info for the bundled asset, and
// this runs the service that the switch asks for), plays the GPU's thread for a few seconds of the
// tunnel, saves the window as target/screenshot.png
// and prints where it is.
// Run it with: mvn test -Dtest=StartApp
package com.tordevan.tunnelblocker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        ((CompoundButton) activity.findViewById(R.id.switch1)).setChecked(true);
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(SilentMediaPlayerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        GpuThread.surface(1080, 1920);
        GpuThread.frames(3000);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + file);
    }
}
