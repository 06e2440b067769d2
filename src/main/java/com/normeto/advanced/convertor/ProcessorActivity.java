/*
 * Converts a chosen video into a tagged MP3 with FFmpeg. onCreate reads the video path, the clip
 * points and the tag fields from the intent or from saved state. initData turns these into an
 * output path and one command string. The run button splits that string into arguments and
 * executes it. On success, setMetaTags writes the tag fields and cover art into the MP3, a
 * media-scan broadcast is sent for it, and a snackbar offers to open it. getDataFromExtras must
 * run before initData, because initData, onSaveInstanceState and setMetaTags all read the fields
 * it fills.
 */
package com.normeto.advanced.convertor;

import android.Manifest.permission;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.normeto.advanced.converter.R;
import com.normeto.advanced.convertor.helper.PermissionsManager;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

public class ProcessorActivity extends AppCompatActivity {
    private static final String TAG = ProcessorActivity.class.getSimpleName();
    String selectedVideoPath;
    TextView outputTV;
    TextView selectedVideoPathTV;
    TextView videoDurationTV;
    TextView runningCommandTV;
    /**
     * Built once in initData; each press of the run button splits this same string again.
     */
    String runningCommand;
    FFmpeg ffmpeg;
    InterstitialAd mInterstitialAd;
    private ProgressDialog progressDialog;
    private Button runButton;
    private SharedPreferences prefs;
    private PermissionsManager permissionsManager;
    private String clipperStartPoint;
    private String clipperEndPoint;
    /**
     * The file FFmpeg writes. setMetaTags, forceRescan, the OPEN action and notifyCompletion then
     * all open this same path.
     */
    private String mp3Path;
    /**
     * trackTitle stays null when no tags arrive, and initData then names the MP3 after the video;
     * the other tag fields default to empty strings.
     */
    private String trackTitle;
    private String albumTitle = "";
    private String artistName = "";
    private String trackNumber = "";
    private String trackGenre = "";
    private String albumYear = "";
    private String coverArtPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processor);
        // The ad must exist before listenForConvertButtonClick, whose handler calls isLoaded on
        // it.
        InterstitialAdmob();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        String[] permissions = {permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permissions);
        // The grant result goes only to permissionsManager; nothing in this activity is rebuilt
        // after it.
        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions,
                    2);
        }

        // Must be set before initData, because getAudioOutputFolder reads it.
        prefs = getSharedPreferences("com.normeto.advanced.converter", MODE_PRIVATE);
        ffmpeg = FFmpeg.getInstance(this);
        // A fresh launch reads the path, clip points and tags from the intent. On recreation they
        // are read back from the saved state, under the same keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();


            getDataFromExtras(extras);
        } else {
            getDataFromExtras(savedInstanceState);
            selectedVideoPath = (String) savedInstanceState.getSerializable(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
        }
        // initData fills the views and runningCommand that the click listener and initUI use
        // afterwards.
        initData();

        // A failed load only shows a toast; the run button stays visible.
        loadFFmpegBinary();
        listenForConvertButtonClick();

        initUI();




    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
        outState.putString("video_start", clipperStartPoint);
        outState.putString("video_end", clipperEndPoint);
        // Always true, so on restore getDataFromExtras reads the tag keys back; a null trackTitle
        // saves and restores as null, and the file name stays the same.
        outState.putBoolean("has_tags", true);
        outState.putString("track_title", trackTitle);
        outState.putString("album_title", albumTitle);
        outState.putString("artist_name", artistName);
        outState.putString("album_year", albumYear);
        outState.putString("track_number", trackNumber);
        outState.putString("genre", trackGenre);
        outState.putString("cover_art_path", coverArtPath);
    }

    private void initData() {
        outputTV = (TextView) findViewById(R.id.ffmpeg_operation_output);
        selectedVideoPathTV = (TextView) findViewById(R.id.selected_video_path);
        runningCommandTV = (TextView) findViewById(R.id.running_command);
        videoDurationTV = (TextView) findViewById(R.id.selected_video_duration);
        runButton = (Button) findViewById(R.id.run_button);

        // Keeps the text after the last slash: "/sdcard/DCIM/clip.mp4" gives "clip.mp4". With no
        // slash, lastIndexOf gives -1, the start index becomes 0, and the whole string is kept.
        String actualVideoName = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") +
                1);
        // String.replace swaps every "mp4", so "clip.mp4" becomes "clip.mp3". With a title such as
        // "Song", the name becomes "Song.mp3".
        String mp3Name = this.trackTitle == null ? actualVideoName.replace("mp4", "mp3") : this.trackTitle + ".mp3";
        String outputPath = getAudioOutputFolder();
        // For example, "/storage/emulated/0/Music/" plus "Song.mp3" gives
        // "/storage/emulated/0/Music/Song.mp3".
        this.mp3Path = outputPath + mp3Name;
        // Both paths are wrapped in double quotes so that a path with spaces survives the split in
        // the click handler as one argument. The clip values are inserted as they are, so a null
        // one appears as the text "null".
        runningCommand = "-i \"" + selectedVideoPath + "\"  -ss " + this.clipperStartPoint + " -t " + this.clipperEndPoint + " -ab 128k " + "\"" + this.mp3Path + "\"";
    }

    /**
     * Asks the media scanner to index the new MP3 so it shows up in music apps.
     */
    private void forceRescan() {
        File mediaFile = new File(this.mp3Path);
        Uri contentUri = Uri.fromFile(mediaFile);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    /**
     * Uses the stored folder if present, else the public Music directory. A slash is always
     * appended, so initData can concatenate the file name directly.
     */
    private String getAudioOutputFolder() {
        String outputPath = prefs != null ? prefs.getString("com.normeto.advanced.converter.DEFAULT_MUSIC_FOLDER", FileChooserActivity
                .APP_DEFAULT_OUTPUT_FOLDER) :
                FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;
        outputPath += "/";
        return outputPath;
    }

    private void listenForConvertButtonClick() {
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<String>();
                // Each token is either a run of non-blank characters or a quoted span, and the
                // spaces after it are consumed. For example, -i "/a/My Clip.mp4"  -ss 5 splits
                // into -i, /a/My Clip.mp4, -ss and 5.
                Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(runningCommand);
                while (m.find())
                    list.add(m.group(1).replace("\"", "")); // remove surrounding quotes
                String[] cmd = list.toArray(new String[list.size()]);
                // Hiding the button stops a second start; a failed run shows it again. A concurrent
                // start would also be swallowed in execFFmpegCommand.
                runButton.setVisibility(View.INVISIBLE);
                execFFmpegCommand(cmd);
                // The ad is shown right after the conversion starts, only if it has loaded.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                }
            }
        });
    }

    /**
     * Uses the same keys as onSaveInstanceState, so it serves both the intent and the saved state.
     * A null bundle sets only the path. Tag keys are read only when has_tags is true, and a
     * missing key then yields null in place of the empty-string default.
     */
    private void getDataFromExtras(Bundle extras) {
        if (extras == null) {
            selectedVideoPath = null;
        } else {
            selectedVideoPath = extras.getString("video_path");
            clipperStartPoint = extras.getString("video_start");
            clipperEndPoint = extras.getString("video_end");

            if (extras.getBoolean("has_tags")) {
                trackTitle = extras.getString("track_title");
                albumTitle = extras.getString("album_title");
                artistName = extras.getString("artist_name");
                albumYear = extras.getString("album_year");
                trackNumber = extras.getString("track_number");
                trackGenre = extras.getString("genre");
                coverArtPath = extras.getString("cover_art_path");
            }
        }
    }

    private void initUI() {
        File vid = new File(selectedVideoPath);
        // File.length returns 0 for a missing file, which displays as "0 MB".
        long length = vid.length();

        DecimalFormat df = new DecimalFormat("#.##");
        // Divides by 1024 * 1024, keeping at most two decimals: 1572864 bytes shows as "1.5" and
        // 5242880 shows as "5".
        String sizeInMB = df.format(length / 1048576.0);

        selectedVideoPathTV.setText(selectedVideoPath);
        String size = sizeInMB + " MB";
        videoDurationTV.setText(size);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Conversion in progress...");
        // Not cancelable, so the dialog stays up until onFinish dismisses it.
        progressDialog.setCancelable(false);
    }

    /**
     * Both failure routes, the callback and the thrown exception, end in the same toast.
     */
    private void loadFFmpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    reportUnsupportedException();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            reportUnsupportedException();
        }
    }

    private void execFFmpegCommand(final String[] command) {
        try {
            // The library calls onStart first, then onProgress for output lines, then onSuccess or
            // onFailure, and onFinish last, which closes the progress dialog.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion Failed",
                            Snackbar.LENGTH_SHORT).show();
                    // Showing the button again allows a retry with the same command.
                    runButton.setVisibility(View.VISIBLE);
                    Log.e(TAG, s);
                }

                @Override
                public void onSuccess(String s) {
                    // Tags are written before the scan broadcast, so the media scanner reads the
                    // tagged file.
                    setMetaTags(mp3Path);
                    forceRescan();
                    Snackbar
                            .make(findViewById(R.id.processor_activity_parent), "Conversion complete",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPEN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    File file = new File(mp3Path);
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                    startActivityForResult(intent, 10);
                                }
                            }).setActionTextColor(Color.CYAN).show();
                }

                @Override
                public void onProgress(String s) {
                    Log.d(TAG, "Running command: ffmpeg " + command[0]);
                    progressDialog.setMessage("Progress: " + s);
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command: ffmpeg " + command[0]);
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Completed command: ffmpeg " + command[0]);
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
// ignored while another command is running
        }
    }


    /**
     * Reads the file FFmpeg wrote, sets the text fields, adds the artwork and commits. Any
     * exception, including one from setAlbumImage, is logged before commit is reached, so no tags
     * are written and the MP3 stays as FFmpeg produced it.
     */
    private void setMetaTags(String fullMp3Path) {
        try {
            File f = new File(fullMp3Path);
            AudioFile audioFile;
            audioFile = AudioFileIO.read(f);
            Tag metaTag = audioFile.getTag();
            metaTag.setField(FieldKey.ARTIST, artistName);
            metaTag.setField(FieldKey.TITLE, trackTitle);
            // The track field takes only a number, so an empty one is left out.
            if (!TextUtils.isEmpty(trackNumber)) {
                metaTag.setField(FieldKey.TRACK, trackNumber);
            }
            metaTag.setField(FieldKey.ALBUM, albumTitle);
            metaTag.setField(FieldKey.GENRE, trackGenre);
            metaTag.setField(FieldKey.YEAR, albumYear);
            setAlbumImage(metaTag);
            audioFile.commit();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void setAlbumImage(Tag metaTag) throws Exception {
        // Only a null path skips the artwork; any other value is read as an image file.
        if (coverArtPath != null) {
            Artwork artwork = Artwork.createArtworkFromFile(new File(coverArtPath));
            metaTag.addField(artwork);
            metaTag.setField(artwork);
        }
    }

    private void reportUnsupportedException() {
        Toast.makeText(getApplicationContext(), "Operation not supported", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            // Up navigation closes this screen and reports the item as handled; other items go to
            // the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }


    /**
     * Posts a notification whose body and Open action both open the MP3 in an audio player. Its
     * Dismiss action goes through NotificationActivity.
     */
    public void notifyCompletion(View view) {
        File file = new File(mp3Path);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        // The same id is passed to the dismiss intent, so that activity cancels exactly this
        // notification.
        int NOTIFICATION_ID = 100;
        PendingIntent playPI = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent dismissPI = NotificationActivity.getDismissIntent(NOTIFICATION_ID, this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Audio Converter").setContentText("Conversion complete").setContentIntent(playPI)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_play_circle_filled_white_18dp, "Open", playPI)
                .addAction(R.drawable.ic_close_white_18dp, "Dismiss", dismissPI).setAutoCancel(true);

        Notification noti = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);
        // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or the
        // notification shade is opened; auto-cancel removes it once tapped.
        noti.flags |= Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_INSISTENT;
        notificationManager.notify(NOTIFICATION_ID, noti);
    }
    /**
     * Same setup as in FileChooserActivity: the first ad is loaded now, and a new one after every
     * close.
     */
    public void InterstitialAdmob(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Global.ADMOB_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();

            }

        });
        requestNewInterstitial();
    }
    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
