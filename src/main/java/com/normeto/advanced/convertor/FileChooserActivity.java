/*
 * Lists the device's videos from the media store and passes the one tapped on to
 * VideoClipperActivity under EXTRA_FULL_VIDEO_PATH. onCreate asks for storage write access, wires
 * swipe-to-refresh and calls initPhoneVideoGrid. initPhoneVideoGrid runs the query and binds a
 * VideoAdapter. The activity owns the resulting cursor: each rebuild closes the previous one, and
 * onDestroy closes the last. An interstitial ad is loaded at start, shown after a tap only if it
 * has loaded, and reloaded each time it closes.
 */
package com.normeto.advanced.convertor;

import android.Manifest.permission;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.advanced.converter.R;
import com.normeto.advanced.convertor.helper.PermissionsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FileChooserActivity extends AppCompatActivity {

    /**
     * Intent and bundle key "video_path"; ProcessorActivity reads and saves its input path under
     * the same key.
     */
    public static final String EXTRA_FULL_VIDEO_PATH = "video_path";
    /**
     * Computed once when the class loads; ProcessorActivity falls back to this folder when no
     * output folder is stored in its preferences.
     */
    public static final String APP_DEFAULT_OUTPUT_FOLDER = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).toString();
    TextView emptyVideoList;
    /**
     * Replaced by every initPhoneVideoGrid run. The click handler reads rows from whichever cursor
     * is current, which is also the one the current adapter shows.
     */
    private Cursor videosCursor;
    private SwipeRefreshLayout refresher;
    InterstitialAd mInterstitialAd;


    PermissionsManager permissionsManager;


    ListView videoList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        // Runs before the list is built, because the item click handler calls isLoaded on
        // mInterstitialAd.
        InterstitialAdmob();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        String[] permissions = {permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permissions);
        if (!permissionsManager.checkPermission()) {
            // Request code 2 comes back in onRequestPermissionsResult, which builds the list
            // once access is granted.
            ActivityCompat.requestPermissions(this, permissions,
                    2);

        }



        emptyVideoList = (TextView) this.findViewById(R.id.video_list_empty_tv);

        refresher = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_videos);
        if (refresher != null) {
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshVideoList();
                }
            });
            refresher.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorHyperLink,
                    R.color.colorAccent);
        }

        // On a first launch without the grant this returns at once, and the list appears only
        // after the permission result comes back.
        initPhoneVideoGrid();




    }


    /**
     * The Handler is created on the main thread, so the posted rebuild runs on that thread after
     * onRefresh returns; the spinner is stopped only once the new list is bound.
     */
    private void refreshVideoList() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initPhoneVideoGrid();
                refresher.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
        // This rebuild runs for any request code; the permission check inside initPhoneVideoGrid
        // decides whether a query happens.
        initPhoneVideoGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videosCursor != null) {
            videosCursor.close();
        }
    }

    private void initPhoneVideoGrid() {
        // The media store refuses a query without storage access, so the list waits for the grant.
        if (!permissionsManager.checkPermission()) {
            return;
        }
        // DATA is the only column this class reads back, on click, as the file path; the other
        // columns go to VideoAdapter.
        String[] projections = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE};

        // The old cursor is kept until the new adapter is set, because the list may still be
        // reading it until then.
        Cursor previousCursor = this.videosCursor;
        // Calling loadInBackground directly runs the query on this thread and returns the cursor.
        // Rows are sorted by display name descending, so "b.mp4" is listed above "a.mp4".
        this.videosCursor = new CursorLoader(this,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projections, null, null, MediaStore.Video.Media.DISPLAY_NAME + " DESC").loadInBackground();


        this.videoList = (ListView) findViewById(R.id.video_list);
        // When the query returns zero rows, the list shows the empty-message TextView instead.
        videoList.setEmptyView(findViewById(R.id.video_list_empty_tv));

        VideoAdapter videoAdapter = new VideoAdapter(this, this.videosCursor);
        videoList.setAdapter(videoAdapter);
        // The list no longer reads the previous cursor.
        if (previousCursor != null) {
            previousCursor.close();
        }
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position equals the cursor row because the adapter was built on this
                // same cursor.
                videosCursor.moveToPosition(position);
                int column_index = videosCursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                String path = videosCursor.getString(column_index);

                Intent processorIntent = new Intent(FileChooserActivity.this, VideoClipperActivity.class);
                processorIntent.putExtra(EXTRA_FULL_VIDEO_PATH, path);

                startActivity(processorIntent);
                // The ad appears over the activity that was just started. If it has not finished
                // loading, the tap proceeds without one.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }

            }

        });
    }
    /**
     * Creates the interstitial and starts the first load. The listener loads a fresh ad after each
     * close, because a shown interstitial cannot be shown again.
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
