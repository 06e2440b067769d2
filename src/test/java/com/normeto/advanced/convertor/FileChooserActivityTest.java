/*
 * Robolectric tests of the video list screen, each run over a media store filled through Device.
 * start grants storage access on request, builds the screen through setup, and idles the main
 * looper so any work the screen posted has run before assertions. rows then joins the name and
 * size text of each row the ListView has laid out. The tests cover order, the empty text, swipe to
 * refresh, tapping a row and the permission flow.
 */
package com.normeto.advanced.convertor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.advanced.converter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private FileChooserActivity start(boolean storageAllowed) {
        // The grant must come before setup, because the screen checks it while starting; without
        // the grant it sends a request instead, as the last test shows.
        if (storageAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(FileChooserActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.video_list);
        List<String> rows = new ArrayList<String>();
        // Only laid-out children are read, so a list longer than the screen yields just its
        // visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.video_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.video_size)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheDevicesVideosNewestNameFirst() throws Exception {
        File a = Device.recordVideo(folder.getRoot(), "a.mp4", 1);
        File b = Device.recordVideo(folder.getRoot(), "b.mp4", 3);
        Device.putVideo(a);
        Device.putVideo(b);

        // b was put on the device after a, and the test expects it in the first row. Each size is
        // formatted by the same Formatter call the adapter uses.
        FileChooserActivity activity = start(true);

        assertEquals(Arrays.asList("b.mp4 " + Formatter.formatShortFileSize(app, b.length()),
                "a.mp4 " + Formatter.formatShortFileSize(app, a.length())), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.video_list_empty_tv).getVisibility());
    }

    @Test
    public void showsTheEmptyTextWithoutVideos() {
        FileChooserActivity activity = start(true);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_list_empty_tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_list).getVisibility());
    }

    /** The spinner's animation ends the swipe, and it runs only in real frames. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipingDownReloadsTheList() throws Exception {
        // Both switches are static ShadowView settings, so the finally block turns them off again;
        // otherwise they would carry into later tests.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            Device.putVideo(Device.recordVideo(folder.getRoot(), "first.mp4", 1));
            FileChooserActivity activity = start(true);
            // second.mp4 arrives after the list was loaded, so it can appear only if the swipe
            // reloads.
            Device.putVideo(Device.recordVideo(folder.getRoot(), "second.mp4", 1));

            SwipeRefreshLayout refresher = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_to_refresh_videos);
            long now = SystemClock.uptimeMillis();
            float x = refresher.getWidth() / 2f;
            // A press at y 10, twenty moves in 20-pixel steps down to 400 and a release make a
            // pull of 390 pixels.
            refresher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 20; y <= 400; y += 20) {
                refresher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            refresher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 400, 0));
            // Two seconds of looper time let the reload and the spinner's closing run finish
            // before isRefreshing is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

            assertFalse(refresher.isRefreshing());
            assertEquals(2, rows(activity).size());
            assertTrue(rows(activity).get(0).startsWith("second.mp4"));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void tappingAVideoOpensTheClipScreenWithItsPath() throws Exception {
        Device.putVideo(Device.recordVideo(folder.getRoot(), "a.mp4", 1));
        String path = Device.putVideo(Device.recordVideo(folder.getRoot(), "b.mp4", 1));
        FileChooserActivity activity = start(true);

        ListView list = (ListView) activity.findViewById(R.id.video_list);
        // With newest first, row 0 is b.mp4, so the extra must carry b's device path.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH));
    }

    @Test
    public void asksForStorageWhenMissingListsAfterTheGrantAndReportsARefusal() throws Exception {
        Device.putVideo(Device.recordVideo(folder.getRoot(), "a.mp4", 1));
        assertNull(shadowOf(start(true)).getLastRequestedPermission());

        // Grants stay on the application across starts within one test, so the earlier grant has
        // to be revoked here.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileChooserActivity activity = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // No adapter means the list was not loaded while the request is pending.
        assertNull(((ListView) activity.findViewById(R.id.video_list)).getAdapter());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer is delivered by hand with the request's code 2; after idling, the list must
        // show the one video and no toast may have appeared.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertEquals(1, rows(activity).size());
        assertNull(ShadowToast.getLatestToast());
        // A second answer, this time a denial, must raise the refusal toast.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage access was refused: videos cannot be read or converted",
                ShadowToast.getTextOfLatestToast());
    }
}
