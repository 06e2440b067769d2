/*
 * Needs native graphics mode so the window can be drawn into a real bitmap. Each video is measured
 * by ffprobe as it is put on the device, so a file the tool cannot read stops the run before the
 * app starts. Storage access is granted before the launch activity is built, so the list loads at
 * once instead of asking.
 */
package com.normeto.advanced.convertor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.advanced.converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: mvn -q test -Dtest=Start -Dvideos=FOLDER
 * The device stand-in puts every video of FOLDER on the device, whose user has allowed storage
 * access; then the app starts as a phone's launcher starts it. Prints the rows the list shows and
 * saves a screenshot of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // listFiles gives null for a path that is not a readable folder, which ends the run with
        // the usage message.
        File[] videos = new File(System.getProperty("videos", "")).listFiles();
        if (videos == null) {
            throw new IllegalArgumentException("give a folder of videos: -Dvideos=FOLDER");
        }
        for (File video : videos) {
            // Hidden files are skipped; every other plain file must be a video ffprobe can
            // measure, or putVideo throws.
            if (video.isFile() && !video.isHidden()) {
                Device.putVideo(video);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The launch activity is looked up from the manifest, so the run starts whatever the
        // package declares as its launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.video_list);
        System.out.println(launcher.getSimpleName() + " shows " + list.getChildCount() + " rows:");
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Rows are read by child position, the first child as the name and the second as the
            // size, so this depends on the order of the row layout.
            System.out.println("  " + ((TextView) row.getChildAt(0)).getText()
                    + "  " + ((TextView) row.getChildAt(1)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its width and height are the screen's.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
