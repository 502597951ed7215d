/*
 * Renders a compact audio player as a FrameLayout holding a square play/pause button, a loading
 * spinner and a seek bar. configure() must supply the paths before play() is used. play() toggles
 * a running player, resumes a paused one, or else builds a new TrackableMediaPlayer from the local
 * file when it exists and from the remote path otherwise, and prepares it asynchronously while the
 * spinner shows. TrackableMediaPlayer's start, stop and pause overrides keep the button icon and
 * the paused flag in step with the player, and start() also launches mUpdateRunnable. That
 * runnable moves the seek bar every 500 ms and releases the player at the end of the track.
 * onLayout rebuilds the seek bar and sizes the children from the measured height.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;

import java.io.File;
import java.io.IOException;

public class AudioPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TrackableMediaPlayer mediaPlayer;
    private String localPath, remotePath;
    /**
     * paused is true only after TrackableMediaPlayer.pause() and is reset by start() and stop(),
     * while preparing is true between prepareAsync and onPrepared.
     */
    private boolean darkTheme, paused, preparing;
    /**
     * Cached by onMeasure and onSizeChanged, and onLayout uses viewHeight as the side of the
     * square button and spinner.
     */
    private int viewWidth, viewHeight;
    private ProgressBar spinner;

    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            SeekBar seekBar = (SeekBar) view;
            if (AudioPlayerView.this.mediaPlayer != null) {
                AudioPlayerView.this.mediaPlayer.seekTo(seekBar.getProgress());
            }
            return false;
        }
    };
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AudioPlayerView.this.mediaPlayer != null && AudioPlayerView.this.mediaPlayer.isPlaying()) {
                AudioPlayerView.this.pause();
            } else {
                AudioPlayerView.this.play();
            }
        }
    };

    public AudioPlayerView(Context context) {
        super(context);
        initCommon(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(Context context) {
        playPauseButton = new ImageButton(context);
        seekBar = new SeekBar(context);
        spinner = new ProgressBar(context);

        // This first player has no listeners or source, so the first play() call sees it as
        // neither playing nor paused and replaces it.
        mediaPlayer = new TrackableMediaPlayer();

        seekBar.setOnTouchListener(seekBarTouchListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        playPauseButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        playPauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        spinner.setVisibility(View.GONE);
        spinner.setIndeterminate(true);

        // The seek bar is not added here, because onLayout creates and adds its own.
        addView(playPauseButton);
        addView(spinner);
    }

    public void configure(String localPath, String remotePath, boolean darkTheme) {
        // An empty path is rejected just like a null one, and both throw NullPointerException.
        if (localPath == null || remotePath == null || localPath.equalsIgnoreCase("") || remotePath.equalsIgnoreCase("")) {
            throw new NullPointerException("The paths for audio sources cannot be null");
        }
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.darkTheme = darkTheme;
    }

    public void play() {
        // Pausing through the TrackableMediaPlayer override sets paused to true, so the next call
        // takes the resume branch.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else if (paused && mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            try {
                // the player being replaced (unprepared, preparing or completed) is released first
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new TrackableMediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                File localFile = new File(localPath);
                if (localFile.exists()) {
                    String uri = "file://" + localPath;
                    mediaPlayer.setDataSource(getContext(), Uri.parse(uri));
                } else{
                    mediaPlayer.setDataSource(getContext(), Uri.parse(remotePath));
                }

                // The spinner replaces the button until onPrepared, and onLayout reads preparing
                // to keep that state after a relayout.
                preparing = true;
                spinner.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);

                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * After this the field is null, so the next play() builds a new player.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.preparing = false;
        spinner.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Everything below runs only when the size or position changed, so repeated layouts with
        // the same bounds leave the seek bar alone.
        if (changed) {
            int dimen = this.viewHeight;

            playPauseButton.setX(0);
            playPauseButton.setY(0);
            playPauseButton.getLayoutParams().width = dimen;
            playPauseButton.getLayoutParams().height = dimen;

            spinner.setX(0);
            spinner.setY(0);
            spinner.getLayoutParams().width = dimen;
            spinner.getLayoutParams().height = dimen;

            if (seekBar != null) {
                removeView(seekBar);
            }
            // A fresh seek bar replaces the old one on each changed layout, so its listener has to
            // be attached again below.
            seekBar = new SeekBar(getContext());
            addView(seekBar);
            // The bar spans 302dp minus 50dp and starts 50dp from the left, past the button. At a
            // density of 2 this gives a width of 604 - 100 = 504 px and a margin of 100 px.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(FlipbookUtils.dipToPixels(getContext(), 302)
                    - FlipbookUtils.dipToPixels(getContext(), 50)), dimen);
            lp.setMargins(Math.round(FlipbookUtils.dipToPixels(getContext(), 50)), 0, 0, 0);
            seekBar.setLayoutParams(lp);
            seekBar.setOnTouchListener(seekBarTouchListener);

            // The new bar's range and position are restored only while audio is playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            }

            if (preparing) {
                spinner.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching stops and releases the player, and a pending mUpdateRunnable then finds it
        // null and ends.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Runs on the UI thread through post(), and it posts its seek bar work to the main looper
     * again. It reschedules itself every 500 ms only while the player exists and is playing.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            //UI Thread work here
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (seekBar != null && mediaPlayer != null) {
                        // playback reached the end, so release the player
                        if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
                            stop();
                        } else {
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        }
                    }
                }
            });
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                postDelayed(mUpdateRunnable, 500);
            }
        }
    };

    /**
     * Wraps MediaPlayer so each state change also updates the enclosing view's button icon and
     * paused flag.
     */
    private class TrackableMediaPlayer extends MediaPlayer {
        public void start() throws IllegalStateException {
            super.start();
            // getDuration() is valid here because super.start() has just succeeded on a prepared
            // player.
            AudioPlayerView.this.seekBar.setMax(getDuration());
            // Posting from each start means a resumed player gets a new update loop as well.
            AudioPlayerView.this.post(AudioPlayerView.this.mUpdateRunnable);
            AudioPlayerView.this.playPauseButton.setImageResource(android.R.color.transparent);
            AudioPlayerView.this.playPauseButton.setImageResource(R.drawable.audio_pause);
            AudioPlayerView.this.paused = false;
        }

        public void stop() throws IllegalStateException {
            super.stop();
            AudioPlayerView.this.playPauseButton.setImageResource(android.R.color.transparent);
            AudioPlayerView.this.playPauseButton.setImageResource(R.drawable.audio_play);
            AudioPlayerView.this.paused = false;
        }

        public void pause() throws IllegalStateException {
            super.pause();
            AudioPlayerView.this.playPauseButton.setImageResource(android.R.color.transparent);
            AudioPlayerView.this.playPauseButton.setImageResource(R.drawable.audio_play);
            AudioPlayerView.this.paused = true;
        }
    }
}
