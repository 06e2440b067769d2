package com.normeto.advanced.convertor;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.normeto.advanced.converter.R;
import com.normeto.advanced.convertor.helper.PermissionsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * This activity lets the user add a cover art, add some details(tags) of the video 
 * such as the artist name, album title, track name, album year, etc.
 */

public class TagsEditorActivity extends AppCompatActivity {
    /**
     * Both arrive as "HH:MM:SS" strings from VideoClipperActivity and are only passed on from
     * here. The end value holds the clip length (end pin minus start pin), not the end pin itself.
     */
    private String clipStartPoint;
    private String clipEndPoint;

    private ImageView coverArtView; // This will be used to preview cover art selected

    private EditText trackTitleET; // This will store the name of the output file

    private EditText albumTitleET; // This will store the name of the album

    private EditText artistNameET; // This will store the name of the artist

    private EditText trackNumberET; // This will store the track number

    private EditText albumYearET; // This will store the album year

    private EditText genreET; // This will store the title of the genre

    private FloatingActionButton coverArtChooser; // This triggers the storage chooser
    private String coverArtPath; // This holds the path of the selected cover art image
    private String selectedVideoPath; // This holds the path of the video to be converted

    private PermissionsManager permissionsManager; // This grants storage perms
    /**
     * onActivityResult checks for this code, so results from other requests are ignored.
     */
    private static final int SELECT_COVER_ART = 1; // This is the request code for the intent

    // Below are the define key for passing data to the next activity
    public static final String EXTRA_ACTIVITY_HAS_TAGS = "has_tags";

    public static final String EXTRA_TAG_TRACK_TITLE = "track_title";

    public static final String EXTRA_TAG_ALBUM_TITLE = "album_title";

    public static final String EXTRA_TAG_ARTIST_NAME = "artist_name";

    public static final String EXTRA_TAG_TRACK_NUMBER = "track_number";

    public static final String EXTRA_TAG_ALBUM_YEAR = "album_year";

    public static final String EXTRA_TAG_GENRE = "genre";

    public static final String EXTRA_TAG_COVER_ART_PATH = "cover_art_path";

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tags_editor);

        InterstitialAdmob();

        // initiate the actionbar and enable the home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Check for storage permission
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Permission is requested with code 2 only when it is missing. The grant result is handed
        // to PermissionsManager in onRequestPermissionsResult.
        permissionsManager = new PermissionsManager(this, perm);
        if (!permissionsManager.checkPermission()){
            ActivityCompat.requestPermissions(this, perm,
                    2);
        }

        coverArtChooser = (FloatingActionButton)findViewById(R.id.meta_cover_art_chooser);
        coverArtView = (ImageView)findViewById(R.id.meta_cover_art);
        trackTitleET = (EditText)findViewById(R.id.meta_track_title);
        albumTitleET = (EditText)findViewById(R.id.meta_album_title);
        artistNameET = (EditText)findViewById(R.id.meta_artist_name);
        trackNumberET = (EditText)findViewById(R.id.meta_track_number);
        albumYearET = (EditText)findViewById(R.id.meta_album_year);
        genreET = (EditText)findViewById(R.id.meta_genre);

        // A fresh launch reads the intent extras. A recreated activity reads the same three keys
        // from the saved state instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedVideoPath = null;
            } else {
                // These keys match what VideoClipperActivity puts: "video_path",
                // EXTRA_VIDEO_START_POINT and EXTRA_VIDEO_END_POINT.
                selectedVideoPath = extras.getString("video_path");
                clipStartPoint = extras.getString("video_start");
                clipEndPoint = extras.getString("video_end");
            }
        } else {
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
            clipStartPoint = (String) savedInstanceState.getSerializable("video_start");
            clipEndPoint = (String) savedInstanceState.getSerializable("video_end");
        }
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
        outState.putString("video_start", clipStartPoint);
        outState.putString("video_end", clipEndPoint);
    }

    private void initUI() {
        // get the name of video from file path and set it as the name of the output munic file
        if (selectedVideoPath != null){
            // lastIndexOf returns -1 when there is no slash, so the whole path is kept.
            // "/sdcard/Movies/clip.mp4" gives "clip.mp4".
            String songTitle = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1);
            // replace swaps every "mp4" in the name, not only the extension, so "mp4_demo.mp4"
            // becomes "mp3_demo.mp3".
            String songTitleMp3 = songTitle.replace("mp4", "mp3");

            trackTitleET.setText(songTitleMp3);
        }

        // user may press the coverArtChooser button or coverArtPreview for action
        CoverArtChooserListener coverArtChooserListener = new CoverArtChooserListener();
        // The same listener serves both views, so tapping the preview image also opens the
        // chooser.
        coverArtChooser.setOnClickListener(coverArtChooserListener);
        coverArtView.setOnClickListener(coverArtChooserListener);
    }

    /**
     * This inner class responds to clicks on either the coverArtChooser button
     * or the coverArtPreview image view
     */

    private class CoverArtChooserListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // create an intent to use to launch the storage chooser
            Intent intent = new Intent();
            intent.setType("image/*");
            // GET_CONTENT with an image type lets any app that provides images answer with a
            // content Uri.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, SELECT_COVER_ART);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled chooser leaves the previous cover art path and preview unchanged.
        if (resultCode == RESULT_OK){ // if call was successful
            if (requestCode == SELECT_COVER_ART){ // determine if I called me
                Uri selectedImageUri = data.getData(); // grab the resulting data
                // The path is null when the provider gives none. The preview below still shows
                // because it uses the Uri directly.
                coverArtPath = getPathFromUri(selectedImageUri);
                coverArtView.setImageURI(selectedImageUri);
            }
        }
    }

    /**
     * This gets the path of the selected item from the storage chooser
     * @param contentUri Uri returned from storage chooser
     * @return string path to the selected file
     */

    private String getPathFromUri(Uri contentUri){
        String res = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(contentUri, projection,null, null, null);
        // res stays null when the provider answers with no cursor, no rows or no data column. Only
        // the first row is read.
        if (cursor == null) {
            return res;
        }
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            res = column_index == -1 ? null : cursor.getString(column_index);
        }
        cursor.close();
        return res;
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
     * The View parameter fits the onClick handler signature. Its value is not used.
     */
    public void launchNextActivityWithTags(View view){
        // First, get the string values of the edit texts
        String trackTitle = trackTitleET.getText().toString();
        String albumTitle = albumTitleET.getText().toString();
        String albumYear = albumYearET.getText().toString();
        String artistName = artistNameET.getText().toString();
        String trackNumber = trackNumberET.getText().toString();
        String genre = genreET.getText().toString();

        // We wont create an intent if the following value is empty
        if (trackTitle.equals("")){
            // If the track title is empty dont launch the next activity
            String toastText = getString(R.string.title_is_empty_notify);
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
            toast.show();
        }else {
            // Only the track title is required. The other tags are sent even as empty strings, and
            // the cover art path may be null.
            Intent intent = new Intent(this, ProcessorActivity.class);
            // true tells the receiving activity that the tag extras below are set.
            intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, true);
            // The key-value pairs stored below are the tags
            intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);
            intent.putExtra(EXTRA_TAG_ARTIST_NAME, artistName);
            intent.putExtra(EXTRA_TAG_ALBUM_TITLE, albumTitle);
            intent.putExtra(EXTRA_TAG_ALBUM_YEAR, albumYear);
            intent.putExtra(EXTRA_TAG_TRACK_NUMBER, trackNumber);
            intent.putExtra(EXTRA_TAG_GENRE, genre);
            intent.putExtra(EXTRA_TAG_COVER_ART_PATH, coverArtPath);

            // The clip values read in onCreate are forwarded unchanged under the same keys.
            intent.putExtra("video_path", selectedVideoPath);
            intent.putExtra("video_start", clipStartPoint);
            intent.putExtra("video_end", clipEndPoint);

            startActivity(intent);

            // The next activity starts first. The ad shows only if one has already loaded;
            // otherwise nothing waits for it.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // This delegates permissions result to permissions manager
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    /**
     * Loading starts in onCreate so an ad may be ready by the time the user moves on.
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
