/*
 * Builds an audio player screen around one MediaPlayer that is created and given its source in
 * onCreateView. When preparation finishes, the OnPreparedListener sets the seek bar's range to the
 * duration, and from then on the play/pause button and the seek bar drive the player. While audio
 * plays, startPlayProgressUpdater reposts itself once a second to move the seek bar. Pausing also
 * clears the book's background-audio-playing flag. onDestroy stops and releases the player and
 * cancels the pending update.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;
import java.io.IOException;

/**
 * Audio player fragment. The player is prepared asynchronously from "LocalTarget" when that file
 * exists, otherwise from "Target". Playback is started as soon as it is prepared when "AutoStart"
 * or background audio is on.
 */
public class AudioFrag extends Fragment {
    /**
     * Created in each onCreateView, then released and set to null in onDestroy.
     */
    MediaPlayer mediaPlayer;
    Button buttonPlayStop;
    /**
     * The last update runnable that was posted, kept so onDestroy can remove it from the handler.
     */
    Runnable notification;
    private final Handler handler = new Handler();
    public SeekBar seekBar;
    /**
     * Set to true once a source is given, and startPlayProgressUpdater does nothing while it is
     * false.
     */
    boolean playerActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String target = bundle.getString("Target");
        // getBoolean returns false when "AutoStart" is absent.
        final Boolean autoPlay = bundle.getBoolean("AutoStart");
        final String localTarget = bundle.getString("LocalTarget");
        mediaPlayer = new MediaPlayer();

        // With no "LocalTarget" argument, no source is set and playerActive stays false, so
        // onPrepared never fires.
        if (localTarget != null) {
            File file = new File(localTarget);
            if (file.exists()) {
                Uri myUri = Uri.parse(localTarget);
                playerActive = true;
                mediaPlayer.setAudioStreamType(
                        AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(String.valueOf(myUri));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Uri myUri = Uri.parse(target);
                playerActive = true;
                mediaPlayer.setAudioStreamType(
                        AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(String.valueOf(myUri));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        View view = inflater.inflate(R.layout.audio_player, container, false);
        BookInfo bookInfo = BookInfo.getSavedInstance();
        if (bookInfo.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
            view.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        seekBar = (SeekBar) view.findViewById(R.id.audio_seekbar);
        // Returning false lets the SeekBar still handle the touch and move its thumb.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });

        buttonPlayStop = (Button) view.findViewById(R.id.button_play_stop);
        buttonPlayStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });
        // Read once here, so a later change to the setting does not affect this player.
        final Boolean backgroundAudioOn = BookInfo.getSavedInstance().getBackgroundAudioOn();
        // The duration is known, and start() allowed, only once prepareAsync has finished.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Both the duration and the progress are in milliseconds, so seek bar positions
                // map directly to seekTo().
                seekBar.setMax(mp.getDuration());
                if (autoPlay || backgroundAudioOn) {
                    playAudio();
                }
            }
        });
        return view;
    }

    public void playAudio() {
        // The pause icon is shown before start() is tried.
        Drawable pauseSymbol = getResources().getDrawable(R.drawable.audio_pause);
        buttonPlayStop.setBackground(pauseSymbol);
        try {
            mediaPlayer.start();
            startPlayProgressUpdater();
        } catch (IllegalStateException pause) {
            mediaPlayer.pause();
            if (BookInfo.getSavedInstance().isBackgroundAudioPlaying() == true) {
                BookInfo.getSavedInstance().setBackgroundAudioPlaying(false);
            }
        }
    }

    public void pauseAudio() {
        Drawable playSymbol = getResources().getDrawable(R.drawable.audio_play);
        buttonPlayStop.setBackground(playSymbol);
        mediaPlayer.pause();
        // The background flag is only written when it is currently set.
        if (BookInfo.getSavedInstance().isBackgroundAudioPlaying() == true) {
            BookInfo.getSavedInstance().setBackgroundAudioPlaying(false);
        }
    }

    private void buttonClick() {
        if (!mediaPlayer.isPlaying()) {
            playAudio();
        } else {
            pauseAudio();
        }
    }

    /**
     * Each call copies the current position into the seek bar. While audio plays it schedules
     * itself again after 1000 ms, so at 12.4 s the progress becomes 12400. Once playback is no
     * longer running, whether paused or completed, it pauses the player, shows the play icon and
     * stops rescheduling.
     */
    public void startPlayProgressUpdater() {
        if (playerActive == true) {
            Log.e("bob", "1");
            Drawable playSymbol = getResources().getDrawable(R.drawable.audio_play);

            seekBar.setProgress(mediaPlayer.getCurrentPosition());

            if (mediaPlayer.isPlaying()) {
                notification = new Runnable() {
                    public void run() {
                        startPlayProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            } else {
                mediaPlayer.pause();
                buttonPlayStop.setBackground(playSymbol);
            }
        }

    }

    private void seekChange(View v) {
        // A seek is applied only while playing, so dragging while paused does not move the
        // playback position.
        if (mediaPlayer.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }


    @Override
    public void onDestroy() {
        // stop() is only called on a playing player, while release() always runs to free the
        // player.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        // Removes any queued update, and playerActive=false makes an update that still runs do
        // nothing.
        handler.removeCallbacks(notification);
        playerActive = false;
        super.onDestroy();
    }
}
