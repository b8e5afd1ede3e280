/*
 * Plays a recipe video streamed from a web address in a VideoView. onCreate reads the address and
 * recipe name from the launching Intent. If UtilWS.isConnctd returns true it shows a blocking
 * progress dialog; otherwise it reveals a text view. It then attaches a MediaController and sets
 * the stream URI. When the player is prepared it dismisses the dialog, starts playback and records
 * a tracking screen. On a player error it only dismisses the dialog.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class ActVideoView extends Activity {

    private ImageView btnClose;
    /**
     * Base stream address from the "_mediaServiceFileName" extra; a format suffix is appended to
     * it before it is parsed into a URI.
     */
    String mVideoURL;
    ProgressDialog pDialog;
    ProgressDialog pDialogError;
    TextView textview;
    VideoView videoview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int _recipeID = getIntent().getIntExtra("_recipeID", 0);
        mVideoURL = getIntent().getStringExtra("_mediaServiceFileName");
        final String recipeName = getIntent().getStringExtra("_recipename");

        setContentView(R.layout.activity_videoview);

        videoview = (VideoView) findViewById(R.id.VideoView);
        // Returning true marks the error as handled, so the player does not go on to call a
        // completion listener. The null check is needed because pDialog is only created when the
        // connection check passes.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (pDialog != null) pDialog.dismiss();
                return true;
            }
        });

        btnClose = (ImageView) findViewById(R.id.btnClose);

        // When offline no dialog is created and pDialog stays null; the text view is shown
        // instead.
        if (UtilWS.isConnctd(getApplication(), "")) {
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(recipeName);
            pDialog.setMessage("Video wird geladen...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user, so only the prepared or error listener
            // closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        } else {
            textview = (TextView) findViewById(R.id.textView);
            textview.setVisibility(View.VISIBLE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the activity, which ends playback with it.
                ActVideoView.this.finish();
            }
        });

        try {
            // set the media controller in the VideoView
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoview);
            // The suffix is added to the raw extra, so the extra must hold the address without any
            // format part.
            Uri myUri = Uri.parse(mVideoURL + "(format=m3u8-aapl-v3)");
            videoview.setMediaController(mediaController);
            videoview.setVideoURI(myUri);
        } catch (Exception e) {

        }

        videoview.requestFocus();
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // close the progress bar and play the video
                pDialog.dismiss();
                // Playback starts only after preparation, so the dialog stays up while the stream
                // buffers; the tracking event then records the recipe name.
                videoview.start();
                ((GlobalApplicationState) getApplication())
                        .doTrackingScreen("Video play: "
                                + recipeName);
            }
        });

    }

}
