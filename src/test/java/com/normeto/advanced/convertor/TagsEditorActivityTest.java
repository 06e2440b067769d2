/*
 * Robolectric tests of the tags screen. The setup method starts it with the clip extras the clip
 * screen sends, for a video path that is never put on the device. next calls the screen's launch
 * method directly and returns the activity it started, or null when it started none. The tests
 * cover the default title, picking a cover, what the convert screen receives, an empty title,
 * recreation and Up.
 */
package com.normeto.advanced.convertor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsEditorActivityTest {
    private static final String VIDEO = "/storage/emulated/0/Movies/holiday.mp4";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<TagsEditorActivity> controller;

    @Before
    public void startAsTheClipScreenStartsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Extras go in under the clip screen's constants, while the convert screen's intent is
        // checked under the literal video_start and video_end keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagsEditorActivity.class)
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, "00:00:10")
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, "00:00:15")
                .putExtra("video_path", VIDEO);
        controller = Robolectric.buildActivity(TagsEditorActivity.class, intent).setup();
    }

    private void type(int id, String text) {
        ((EditText) controller.get().findViewById(id)).setText(text);
    }

    private Intent next() {
        controller.get().launchNextActivityWithTags(null);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** The preview decodes the picked image, which takes real graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedCoverAndEveryTagReachTheConvertScreen() throws Exception {
        TagsEditorActivity activity = controller.get();
        // The default title is the video's file name with an .mp3 extension.
        assertEquals("holiday.mp3", ((EditText) activity.findViewById(R.id.meta_track_title)).getText().toString());

        activity.findViewById(R.id.meta_cover_art).performClick();
        activity.findViewById(R.id.meta_cover_art_chooser).performClick();
        Intent chooser = null;
        // Both the cover image and its chooser button must start an image picker. The loop takes
        // the two started intents in order and keeps the last one to answer.
        for (int click = 0; click < 2; click++) {
            chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            assertEquals("image/*", chooser.getType());
        }
        Uri image = Device.putImage(Device.recordImage(folder.getRoot(), "cover.png"));
        // The picked image is a media store row from Device.putImage, so the handed-on cover path
        // is expected to be that row's path, read back through pathOf.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // A BitmapDrawable shows that the picked image was decoded into the preview.
        assertTrue(((ImageView) activity.findViewById(R.id.meta_cover_art)).getDrawable() instanceof BitmapDrawable);

        type(R.id.meta_track_title, "Waves");
        type(R.id.meta_album_title, "Summer");
        type(R.id.meta_artist_name, "The Band");
        type(R.id.meta_track_number, "3");
        type(R.id.meta_album_year, "2020");
        type(R.id.meta_genre, "Jazz");
        Intent next = next();

        assertEquals(ProcessorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(TagsEditorActivity.EXTRA_ACTIVITY_HAS_TAGS, false));
        assertEquals("Waves", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_TRACK_TITLE));
        assertEquals("Summer", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_TITLE));
        assertEquals("The Band", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ARTIST_NAME));
        assertEquals("3", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER));
        assertEquals("2020", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_YEAR));
        assertEquals("Jazz", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_GENRE));
        assertEquals(Device.pathOf(image), next.getStringExtra(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH));
        assertEquals(VIDEO, next.getStringExtra("video_path"));
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertEquals("00:00:15", next.getStringExtra("video_end"));
    }

    @Test
    public void aPickedImageWithoutAPathHandsOnNoCover() throws Exception {
        // This content Uri has no media store row, only a registered stream, and the test expects
        // no cover path to be handed on for it.
        Uri picture = Uri.parse("content://com.example.photos/picture/1");
        shadowOf(controller.get().getContentResolver()).registerInputStream(picture,
                new FileInputStream(Device.recordImage(folder.getRoot(), "cover.png")));
        // Delivered straight to onActivityResult with request code 1, without going through the
        // picker.
        controller.get().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture));
        assertNull(next().getStringExtra(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        type(R.id.meta_track_title, "");
        // A null result means no next screen was started; the looper is idled before the toast is
        // read.
        assertNull(next());
        shadowOf(getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.title_is_empty_notify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenKeepsItsClip() {
        // After recreation the screen must still hand on the clip it was started with.
        controller.recreate();
        Intent next = next();
        assertEquals(VIDEO, next.getStringExtra("video_path"));
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertEquals("00:00:15", next.getStringExtra("video_end"));
    }

    @Test
    public void upFinishesTheScreen() {
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
    }
}
