/*
 * Robolectric tests of the clip screen over a real 95.8-second video on the device. drag turns
 * whole seconds into touch x positions on the RangeBar, pinLabels captures the text the bar draws,
 * and next presses Next and returns the started intent. Together they check the pin labels, the
 * span handed to the tags screen, the two-second previews and recreation.
 */
package com.normeto.advanced.convertor;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.appyvet.rangebar.RangeBar;
import com.normeto.advanced.converter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoClipperActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String path;
    private ActivityController<VideoClipperActivity> controller;

    @Before
    public void startWithA95Point8SecondVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Device registers about 95800 ms for this file, and the bar is expected to span whole
        // seconds only, 0 to 95.
        path = Device.putVideo(Device.recordVideo(folder.getRoot(), "talk.mp4", 95.8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoClipperActivity.class)
                .putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, path);
        controller = Robolectric.buildActivity(VideoClipperActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
    }

    private RangeBar bar() {
        return (RangeBar) controller.get().findViewById(R.id.rangebar);
    }

    /** Drags a pin from one second of the 0..95 bar to another. */
    private void drag(int fromSecond, int toSecond) {
        RangeBar bar = bar();
        // Assumes a 40 dp margin at each end of the bar. For a 480-pixel bar at density 1,
        // perSecond is (480 − 80) / 95 ≈ 4.21, so second 10 falls at x ≈ 82.1.
        float margin = 40 * bar.getResources().getDisplayMetrics().density;
        float perSecond = (bar.getWidth() - 2 * margin) / 95;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, margin + fromSecond * perSecond, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, margin + toSecond * perSecond, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, margin + toSecond * perSecond, 50, 0));
    }

    private List<String> pinLabels() {
        final List<String> labels = new ArrayList<String>();
        // Every drawText call in the bar's draw pass is collected in order; the tests expect
        // exactly the two pin labels, left pin first.
        bar().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        return labels;
    }

    private Intent next() {
        controller.get().findViewById(R.id.next_button).performClick();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void theBarSpansTheVideoInWholeSecondsAndNextHandsOnTheDraggedSpan() {
        // 95.8 s shows as 1 min, 35 sec, so the fraction of a second is dropped.
        assertEquals(Arrays.asList("0 min, 0 sec", "1 min, 35 sec"), pinLabels());

        drag(0, 10);
        drag(95, 25);
        assertEquals(Arrays.asList("0 min, 10 sec", "0 min, 25 sec"), pinLabels());

        Intent next = next();
        assertEquals(TagsEditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:00:10", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        // The end extra carries the span's length, 25 − 10 = 15 seconds, not the right pin's time.
        assertEquals("00:00:15", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT));
        assertEquals(path, next.getStringExtra("video_path"));
    }

    @Test
    public void withNoPinMovedNextHandsOnTheWholeVideo() {
        VideoView video = (VideoView) controller.get().findViewById(R.id.selectedVideoThumbNail);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, hence "01:02:05". With neither pin moved,
        // the video's own duration sets the end.
        shadowOf(video).setDuration(3725_000);

        Intent next = next();
        assertEquals("00:00:00", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        assertEquals("01:02:05", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT));
    }

    @Test
    public void afterTheStartPinMovedThePreviewPlaysTwoSecondsFromIt() {
        drag(0, 10);
        VideoView video = (VideoView) controller.get().findViewById(R.id.selectedVideoThumbNail);
        controller.get().findViewById(R.id.video_preview_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(10_000, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // Seeking to 12 s and idling one second must pause playback once it is two seconds past
        // the pin.
        video.seekTo(12_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aLaterPreviewStartsAtItsPinAndNoEarlierPreviewPausesIt() {
        VideoView video = (VideoView) controller.get().findViewById(R.id.selectedVideoThumbNail);
        drag(0, 10);
        controller.get().findViewById(R.id.video_preview_button).performClick();
        video.seekTo(12_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        drag(10, 0);
        controller.get().findViewById(R.id.video_preview_button).performClick();
        assertEquals(0, video.getCurrentPosition());

        drag(95, 30);
        controller.get().findViewById(R.id.video_preview_button).performClick();
        // After the right pin moved to 30, the preview starts two seconds before it, at 28 s.
        assertEquals(28_000, video.getCurrentPosition());
        video.seekTo(29_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 29 s, past both earlier previews' two-second spans, playback must go on, so the
        // checks of those earlier previews must not act any more.
        assertTrue(video.isPlaying());

        // Once the screen is gone, no check is left to act on the video.
        controller.pause().stop().destroy();
        video.seekTo(31_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isPlaying());
    }

    @Test
    public void aRecreatedScreenKeepsItsVideo() {
        controller.recreate();
        assertEquals(path, next().getStringExtra("video_path"));
    }

    @Test
    public void upFinishesTheScreen() {
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
    }
}
