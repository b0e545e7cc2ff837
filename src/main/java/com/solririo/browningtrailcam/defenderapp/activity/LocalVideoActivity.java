/*
 * Plays a local video file in a VideoView with media controls, starting at once in onCreate and
 * stopping when the activity is destroyed.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solririo.browningtrailcam.defenderapp.R;

/**
 * Plays the downloaded video whose path comes in the "file path" extra, with the standard media
 * controls. Back closes it.
 */
public class LocalVideoActivity extends AppCompatActivity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        mVideoView = (VideoView) findViewById(R.id.local_video_view);
        mVideoView.setMediaController(new MediaController(this));
        // A missing extra gives a null path, which is passed on unchanged.
        mVideoView.setVideoPath(getIntent().getStringExtra("file path"));
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        // Stops playback before the super call tears the activity down.
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so that this exit
        // animation replaces the default one.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }
}
