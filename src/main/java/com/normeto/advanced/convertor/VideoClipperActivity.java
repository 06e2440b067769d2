package com.normeto.advanced.convertor;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.normeto.advanced.converter.R;
import com.normeto.advanced.convertor.helper.PermissionsManager;
import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This Activity lets the user trim the source video by creating a range with two seekBars
 * The user ultimately selects the output start and end times for the extraction
 */

public class VideoClipperActivity extends AppCompatActivity {
    /**
     * These fields are static, so the last-moved pin carries over between instances of this
     * activity in the same process. The empty starting value makes playVideo play the whole video
     * until a pin moves.
     */
    private static String RANGE_START = "start";
    private static String RANGE_END = "end";
    private static String RANGE_BOTH = "both";
    private static String MOST_RECENTLY_CHANGED= "";

    String selectedVideoPath;
    VideoView videoView;
    ImageButton playButton;
    Button nextButton;
    RangeBar rangeBar; // This RangeBar third party API lets us pick a range for the clip

    // This ones store the current range difference
    private String rangeBarLeftPinValue;
    private String rangeBarRightPinValue;
    /**
     * Ticks start at 0 with one per second, so a pin index equals its time in whole seconds.
     */
    private int rangeBarRightPinIndex;
    private int rangeBarLeftPinIndex;

    /**
     * These are boxed so the listener can compare them with equals. They start at 0 and at the
     * full length, which are the pins' default positions.
     */
    private Integer currentLeftPinIndex;
    private Integer currentRightPinIndex;

    public static final String EXTRA_VIDEO_START_POINT = "video_start";
    public static final String EXTRA_VIDEO_END_POINT = "video_end";

    PermissionsManager permissionsManager;
    private AdView mAdView;

    InterstitialAd mInterstitialAd;

    /**
     * Runs the preview's once-a-second check. Its callbacks are removed when a new preview starts
     * and when the screen is destroyed, so no earlier check pauses later playback.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clipper);

        InterstitialAdmob();

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


        // Check for storage permission
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, perm);
        if (!permissionsManager.checkPermission()){
            ActivityCompat.requestPermissions(this, perm,
                    2);
        }

        // initiate the actionbar and enable the home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
            }
        } else {
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
        }

        videoView = (VideoView) findViewById(R.id.selectedVideoThumbNail);
        playButton = (ImageButton) findViewById(R.id.video_preview_button);
        nextButton = (Button) findViewById(R.id.next_button);
        rangeBar = (RangeBar) findViewById(R.id.rangebar);
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUI() {
        videoView.setVideoPath(selectedVideoPath);
        // We attempt to get the first frame and use it as the background image

        Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(selectedVideoPath,
                MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumbNail);
        videoView.setBackground(bitmapDrawable);

        // Video duration is retrieved using the MetatDataRetriever class
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.fromFile(new File(selectedVideoPath)));
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            // The duration is already read, so a failed release leaves nothing to undo.
        }
        // The duration comes back as milliseconds in text form. parseLong throws if the retriever
        // returns no value.
        long timeInMilliSeconds = Long.parseLong(durationStr);
        // Integer division happens before the float conversion. 95,800 ms becomes 95 s, so the
        // last fraction of a second cannot be selected.
        float timeInSeconds = timeInMilliSeconds / 1000;

        currentLeftPinIndex = 0;
        currentRightPinIndex = (int) timeInSeconds;

        // Default pin indexes covering the whole video
        rangeBarRightPinIndex = (int) timeInSeconds;
        rangeBarLeftPinIndex = 0;

        // Below we set static values to the pins
        rangeBar.setTickStart(0);
        rangeBar.setTickEnd(timeInSeconds);
        rangeBar.setTickInterval(1.0f);

        // format the tick text to display minutes and seconds
        formatRangeBarString();

        // this lets u know when the rangebar values changed so you can store the difference
        listenForRangeBarChange();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // This delegates permissions result to permissions manager
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    private void formatRangeBarString(){
        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                // Tick values are whole seconds, and the text shows minutes and leftover seconds.
                // 125 is shown as "2 min, 5 sec".
                Long timeInSeconds = Long.parseLong(value);
                Long timeInMilliSeconds = timeInSeconds * 1000;

                return String.format(Locale.UK,
                        "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMilliSeconds) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds))
                );
            }
        });
    }

    private void listenForRangeBarChange() {
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

                // We attempt to track the most recent pin that was moved,
                // so the preview plays around the start pin or the end pin

                if (currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)){
                    // If neither index changed, this counts as both pins, so playVideo plays the
                    // whole segment.
                    MOST_RECENTLY_CHANGED = RANGE_BOTH;
                }else if(!currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)){
                    // if now left only pin has changed its index
                    MOST_RECENTLY_CHANGED = RANGE_START;
                }else if(currentLeftPinIndex.equals(leftPinIndex) && !currentRightPinIndex.equals(rightPinIndex)){
                    // if now right only pin has changed index
                    MOST_RECENTLY_CHANGED = RANGE_END;
                }else {
                    // both pins have changed
                    MOST_RECENTLY_CHANGED = RANGE_BOTH;
                }

                // Any listener call sets the pin values, which switches
                // launchNextActivityWithTiming off its whole-video fallback.
                rangeBarLeftPinValue = leftPinValue;
                rangeBarRightPinValue = rightPinValue;

                rangeBarLeftPinIndex = leftPinIndex;
                rangeBarRightPinIndex = rightPinIndex;

                // The position is remembered so the next call can tell which pin moved.
                currentLeftPinIndex = rangeBarLeftPinIndex;
                currentRightPinIndex = rangeBarRightPinIndex;
            }
        });
    }

    public void launchNextActivityWithTiming(View view){
        long startingTimeInSeconds;
        long endTimeInSeconds;

        // The pin values stay null until the listener has run once. In that case the clip covers
        // the whole video, whose length the VideoView reports in milliseconds.
        if (rangeBarLeftPinValue == null || rangeBarRightPinValue == null){
            // if the timing values were missed just get the entire length
            startingTimeInSeconds = 0;
            endTimeInSeconds = videoView.getDuration() / 1000;
        }else {
            startingTimeInSeconds = rangeBarLeftPinIndex;
            // The end value sent on is the clip length, not the end pin. Pins at 10 and 25 send
            // "00:00:10" and "00:00:15". With the fallback start of 0, length and end are the
            // same.
            endTimeInSeconds = rangeBarRightPinIndex - startingTimeInSeconds;
        }

        // This splits seconds into hours, minutes and seconds. 3725 gives 1 h, 2 min, 5 s,
        // formatted as "01:02:05".
        int t_hour = (int)endTimeInSeconds/(60*60);
        endTimeInSeconds -= 3600 * t_hour;
        int t_min = (int)endTimeInSeconds / (60);
        endTimeInSeconds -= 60*t_min;
        int t_sec = (int)endTimeInSeconds;

        int s_hour = (int)startingTimeInSeconds/(60*60);
        startingTimeInSeconds -= 3600 * s_hour;
        int s_min = (int)startingTimeInSeconds / (60);
        startingTimeInSeconds -= 60*s_min;
        int s_sec = (int)startingTimeInSeconds;

        // %02d pads to two digits but does not cap, so 100 hours or more prints three digits.
        // Locale.UK keeps the digits ASCII.
        String cropStartTime = String.format(Locale.UK, "%02d:%02d:%02d", s_hour, s_min, s_sec);
        String cropEndTime = String.format(Locale.UK,"%02d:%02d:%02d", t_hour, t_min, t_sec);

        Intent intent = new Intent(this, TagsEditorActivity.class);

        intent.putExtra(EXTRA_VIDEO_START_POINT, cropStartTime);
        intent.putExtra(EXTRA_VIDEO_END_POINT, cropEndTime);
        // This is the same literal key that TagsEditorActivity reads in onCreate.
        intent.putExtra("video_path", selectedVideoPath);

        startActivity(intent);

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void playVideo(View view){
        // This is the preview window length around the moved pin, in milliseconds.
        long twoSeconds = 2000;
        handler.removeCallbacksAndMessages(null);
        if (MOST_RECENTLY_CHANGED.equals(RANGE_START)){
            // Play video from the start pin to the next 2 seconds
            playVideoFromStart(twoSeconds);
        }else if(MOST_RECENTLY_CHANGED.equals(RANGE_END)){
            // Play video from 2 seconds before end pin to the end pin
            playVideoToEnd(twoSeconds);
        }else {
            // Just play the entire segmnet
            videoView.start();
        }
    }

    public void playVideoFromStart(final long nDuration) {
        videoView.seekTo(rangeBarLeftPinIndex * 1000);
        videoView.start();

        // The Handler runs on the UI thread and checks the position once a second. The pause can
        // therefore land up to a second after the 2 s window ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int videoCurrentPosition = videoView.getCurrentPosition();
                // This is the elapsed time since the start pin, in milliseconds. A start pin at 10
                // and a position of 12,300 give 2,300, which is past the 2,000 window.
                long timePassed = videoCurrentPosition - (rangeBarLeftPinIndex * 1000);

                if (videoView.isPlaying() && (timePassed >= nDuration)) {
                    videoView.pause();
                }
                // check again after a second
                handler.postDelayed(this, 1000);
            }
        });
    }

    public void playVideoToEnd(long playDuration){
        // The value is cast to long before multiplying. A right pin at 25 gives 25,000 ms and a
        // seek to 23,000.
        final long lastPointInMillSeconds = (long) rangeBarRightPinIndex * 1000;
        int startPoint = (int) (lastPointInMillSeconds - playDuration);
        videoView.seekTo(startPoint);
        videoView.start();

        handler.post(new Runnable() {
            @Override
            public void run() {
                int videoCurrentPosition = videoView.getCurrentPosition();
                if (videoView.isPlaying()){
                    // The check runs once a second, so playback may run up to a second past the
                    // end pin.
                    if (videoCurrentPosition >= (int)lastPointInMillSeconds){
                        videoView.pause();
                    }
                }
                // check again after a second
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loading starts in onCreate so an ad may be ready when the user moves on.
     */
    public void InterstitialAdmob(){
        // Initialize the Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // Set the adUnitId (defined in Global.java)
        mInterstitialAd.setAdUnitId(Global.ADMOB_ID);

        // Set the AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            // A shown interstitial cannot be shown again, so a new one is requested each time it
            // closes.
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
