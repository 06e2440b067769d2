/*
 * Makes the media that the tests and Start use and puts it on the Robolectric device. put inserts
 * a MediaStore row, then streams the file's bytes through the content resolver, so the row's DATA
 * column, which pathOf reads back, names where the bytes went. putVideo also registers the video's
 * length under the file URI of that path. recordVideo, recordImage and putVideo call ffmpeg and
 * ffprobe through run, so both tools must be found on the machine's PATH.
 */
package com.normeto.advanced.convertor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Device stand-in for the start and the tests: Robolectric's device has a media store but no
 * media scanner, and its MediaMetadataRetriever reads nothing from files. This puts a file on the
 * device as a phone does (a row in the media store, then the bytes written through the store),
 * and registers a video's real length, read with ffprobe, for MediaMetadataRetriever. It also
 * records small media files with the machine's ffmpeg.
 */
public final class Device {
    private Device() {
    }

    /** Puts a video on the device; returns its path there. */
    public static String putVideo(File video) throws Exception {
        // The duration key is the file URI of the device path, not of the host file, so a screen
        // that opens the video by that path finds it. For example, ffprobe prints 95.8 seconds,
        // which is stored as Math.round(95800.0), the string "95800" in milliseconds.
        String path = pathOf(put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
        // csv=p=0 prints only the bare number, and trim drops the line ending before parseDouble.
        String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.getPath()).trim();
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(path)).toString(),
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
        return path;
    }

    /** Puts an image on the device; returns its content Uri, as an image picker answers. */
    public static Uri putImage(File image) throws Exception {
        return put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image, "image/png");
    }

    public static String pathOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Only the first row is read; the projection holds just DATA, so column 0 is the path.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static Uri put(Uri table, File file, String mimeType) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = resolver.insert(table, values);
        // The bytes are written after the insert because openOutputStream needs the Uri that the
        // insert returns.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        return uri;
    }

    /** A video of a test pattern with a tone, this many seconds long. */
    public static File recordVideo(File folder, String name, double seconds) throws Exception {
        File video = new File(folder, name);
        // Two lavfi sources, a 64x48 test pattern at 5 frames a second and a sine tone, are cut to
        // the given length by -t; the extension of the file name picks the container.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5",
                "-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds), video.getPath());
        return video;
    }

    /** A one-colour PNG. */
    public static File recordImage(File folder, String name) throws Exception {
        File image = new File(folder, name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:size=32x32", "-frames:v", "1",
                image.getPath());
        return image;
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output, so the exception text holds the tool's
        // own messages; closing standard input keeps the tool from waiting on it.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        // All output is read before waitFor, so a full pipe cannot stall the tool while this
        // thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }
}
