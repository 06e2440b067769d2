/*
 * Robolectric tests of the convert screen, started the way the tags screen starts it. intent
 * builds the clip extras and a full set of tags, and start grants storage and runs setup. The
 * conversion tests record a real video with ffmpeg, press Convert, and let convert pump the main
 * looper until the result Snackbar appears. They then read the MP3 back with jaudiotagger. Other
 * tests cover the size text, failures, the notification, recreation and Up.
 */
package com.normeto.advanced.convertor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.normeto.advanced.converter.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    private Intent intent(String video, String title, String coverArt) {
        // The clip keys are literal strings here, so they must match the keys the screen reads.
        return new Intent(app, ProcessorActivity.class)
                .putExtra("video_path", video).putExtra("video_start", "00:00:05").putExtra("video_end", "00:00:10")
                .putExtra(TagsEditorActivity.EXTRA_ACTIVITY_HAS_TAGS, true)
                .putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_TITLE, title)
                .putExtra(TagsEditorActivity.EXTRA_TAG_ARTIST_NAME, "The Band")
                .putExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_TITLE, "Summer")
                .putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER, "3")
                .putExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_YEAR, "2020")
                .putExtra(TagsEditorActivity.EXTRA_TAG_GENRE, "Jazz")
                .putExtra(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH, coverArt);
    }

    private ActivityController<ProcessorActivity> start(String video, String title, String coverArt) {
        return start(intent(video, title, coverArt));
    }

    private ActivityController<ProcessorActivity> start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ProcessorActivity.class, intent).setup();
    }

    private static String text(ProcessorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses Convert and waits for the Snackbar that ends the run. */
    private static View convert(ProcessorActivity activity) throws InterruptedException {
        activity.findViewById(R.id.run_button).performClick();
        // Up to 600 passes of 100 ms give ffmpeg about a minute. Each pass idles the main looper,
        // so a result handed over from another thread reaches the view tree.
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
            if (snackbar != null) {
                return snackbar;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("ffmpeg did not finish");
    }

    @Test
    public void showsThePathAndSizeInMegabytes() throws Exception {
        File video = folder.newFile("big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // 1572864 is 1.5 × 1048576, so the expected "1.5 MB" shows the screen counts a
            // megabyte as 1024 × 1024 bytes.
            file.setLength(1572864);
        }
        ProcessorActivity activity = start(video.getPath(), "Big", null).get();
        assertEquals(video.getPath(), text(activity, R.id.selected_video_path));
        assertEquals("1.5 MB", text(activity, R.id.selected_video_duration));
    }

    @Test
    public void convertsTheSpanToATaggedMp3() throws Exception {
        String video = Device.putVideo(Device.recordVideo(folder.getRoot(), "party.mp4", 20));
        File cover = Device.recordImage(folder.getRoot(), "cover.png");
        // The output folder is created first, and the title carries nanoTime so each run writes a
        // new file name there.
        new File(FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER).mkdirs();
        String title = "Waves " + System.nanoTime();
        ProcessorActivity activity = start(video, title, cover.getPath()).get();

        TextView snackbar = (TextView) convert(activity);

        assertEquals("Conversion complete", snackbar.getText().toString());
        File mp3 = new File(FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER, title + ".mp3");
        AudioFile audio = AudioFileIO.read(mp3);
        // A 20-second video cut from 5 s with an end extra of 00:00:10 must give about 10 s, not
        // 5, so that extra is taken as the clip's length. One second of slack is allowed.
        assertEquals(10, audio.getAudioHeader().getTrackLength(), 1);
        Tag tag = audio.getTag();
        assertEquals(title, tag.getFirst(FieldKey.TITLE));
        assertEquals("The Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Summer", tag.getFirst(FieldKey.ALBUM));
        assertEquals("3", tag.getFirst(FieldKey.TRACK));
        assertEquals("2020", tag.getFirst(FieldKey.YEAR));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        // The embedded artwork must match the cover file byte for byte.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), tag.getFirstArtwork().getBinaryData());

        // The first broadcast must ask the media scanner to index the new MP3's file URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mp3), scan.getData());

        // The Snackbar's action opens the MP3 with any app that views audio.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(mp3), open.getData());
        assertEquals("audio/*", open.getType());
    }

    @Test
    public void aVideoThatIsNotThereFails() throws Exception {
        ProcessorActivity activity = start(new File(folder.getRoot(), "gone.mp4").getPath(), "Gone", null).get();
        assertEquals("Conversion Failed", ((TextView) convert(activity)).getText().toString());
    }

    @Test
    public void anFFmpegThatCannotRunIsNotSupported() {
        // The screen is expected to read this property while it starts. Pointing it at a missing
        // file leaves ffmpeg unable to run, and the finally block clears it so it cannot reach
        // later tests.
        System.setProperty("ffmpeg", new File(folder.getRoot(), "no-ffmpeg").getPath());
        try {
            // The video path is just the temporary folder, since the toast is expected before any
            // conversion.
            start(folder.getRoot().getPath(), "None", null);
        } finally {
            System.clearProperty("ffmpeg");
        }
        assertEquals("Operation not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyPostsANotificationThatDismissCancels() {
        ProcessorActivity activity = start(folder.getRoot().getPath(), "Waves", null).get();
        activity.notifyCompletion(null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 100 must carry Open then Dismiss, and tapping its body must view audio.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());

        Intent dismiss = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // Creating the dismiss target from its saved intent must cancel notification 100.
        Robolectric.buildActivity(NotificationActivity.class, dismiss).create();
        assertNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void aRecreatedScreenConvertsItsSpanWithItsTagsAndNoTrackNumber() throws Exception {
        String video = Device.putVideo(Device.recordVideo(folder.getRoot(), "kept.mp4", 20));
        new File(FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER).mkdirs();
        String title = "Kept " + System.nanoTime();
        ActivityController<ProcessorActivity> controller = start(intent(video, title, null)
                .putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER, ""));
        // Recreation must keep the path and clip extras the screen was started with.
        controller.recreate();
        assertEquals(video, text(controller.get(), R.id.selected_video_path));

        assertEquals("Conversion complete", ((TextView) convert(controller.get())).getText().toString());
        AudioFile audio = AudioFileIO.read(new File(FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER, title + ".mp3"));
        assertEquals(10, audio.getAudioHeader().getTrackLength(), 1);
        assertEquals(title, audio.getTag().getFirst(FieldKey.TITLE));
        assertEquals("The Band", audio.getTag().getFirst(FieldKey.ARTIST));
    }

    @Test
    public void upFinishesTheScreen() {
        ProcessorActivity activity = start(folder.getRoot().getPath(), "Up", null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
