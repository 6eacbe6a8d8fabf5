/*
 * Plays audio files from a shared playlist read from FileListHolder, starting at the index given
 * by the launching intent's "position" extra. Each track gets its own MediaPlayer, prepared
 * synchronously and started. Moving to another track releases that player and builds a new one,
 * with the listeners attached again. While playing, a Timer ticks about once a second and posts to
 * the main-thread handler, which copies the player position into the seek bar and time labels.
 * playbackState is the flag that the play/pause button, the seek bar callbacks and the lifecycle
 * methods all read and write, and updateControls redraws the button from it.
 */
package com.obralix.filemanager.viewer.audio;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.utils.Logger;
import com.utility.Prefs;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.cache.FileListHolder;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a local audio file for the user
 */
public class AudioPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * The Playback state.
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE, ERROR
    }

    /**
     * Created along with the activity on the main thread, so runnables posted from the Timer
     * thread run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Shared list from FileListHolder; trackIndex indexes into it and must stay within 0..size-1
     * for the get calls made with it.
     */
    private List<FileInfo> playlist;
    /**
     * Reassigned on every track change; setupListeners registers the listeners again on each new
     * instance.
     */
    private MediaPlayer mediaPlayer;

    private int trackIndex;

    /**
     * Read by togglePlayPause, the seek bar release handler and updateControls; onError sets it to
     * ERROR.
     */
    private PlaybackState playbackState;

    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView albumCover;
    private TextView songTitle;
    private TextView songArtist;

    private TextView startTimeText;

    private SeekBar seekBar;
    private TextView endTimeText;

    private View controller;

    /**
     * Null until the first start and again after onPause; stopTrickPlayTimer cancels it but keeps
     * the reference, and startTrickPlayTimer replaces it.
     */
    private Timer progressTimer;

    /**
     * Track length in milliseconds as last stored by onPrepared; every tick uses it as the seek
     * bar maximum and the end label.
     */
    private int duration;
    private LinearLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player_newstyle);


        playlist = FileListHolder.get();
        // getInt returns 0 when the extra is missing, so the first playlist entry plays by
        // default.
        trackIndex = getIntent().getExtras().getInt("position", 0);

        setupToolbar();

        controller = findViewById(R.id.controller);
        startTimeText = (TextView) findViewById(R.id.startText);
        endTimeText = (TextView) findViewById(R.id.endText);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);

        playPauseButton = (ImageView) findViewById(R.id.action_toggle_playpause);
        prevButton = (ImageView) findViewById(R.id.action_prev);
        nextButton = (ImageView) findViewById(R.id.action_next);
        albumCover = (ImageView) findViewById(R.id.album_cover);
        songTitle = (TextView) findViewById(R.id.song_title);
        songArtist = (TextView) findViewById(R.id.song_artist);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Listeners go on before prepare so that errors and preparation of this first track reach
        // the activity.
        setupListeners();

        // Set before the attempt so that a failure can overwrite it with ERROR inside onError.
        playbackState = PlaybackState.PLAYING;

        // prepare blocks until the file is ready; any exception here, including an out-of-range
        // index, is routed to the same handling as a player error.
        try {
            mediaPlayer.setDataSource(playlist.get(trackIndex).getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            onError(mediaPlayer, 0, 0);
        }

        // Runs whether or not the try succeeded, so title, artist and cover reflect the requested
        // track even when it failed; on failure onError has already run it once.
        updateMetadata();
        updateControls(playbackState);
        bannerContainer = (LinearLayout) findViewById(R.id.ll_banner_main);
        if (AppConfig.showAds) {
            AdManager.showBanner(bannerContainer, AdManager.smallBanner);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void clearState() {
    }

    /**
     * Used when the user releases the seek bar during playback: jump to the chosen millisecond,
     * resume, and restart the ticks that onStartTrackingTouch stopped.
     */
    private void playFrom(int msec) {
        Logger.log("play : " + msec);
        mediaPlayer.seekTo(msec);
        mediaPlayer.start();
        startTrickPlayTimer();
    }

    private void togglePlayPause() {
        Logger.log("");
        // ERROR and BUFFERING match no case, so only the button redraw below happens for them.
        switch (playbackState) {
            case PAUSED:
                mediaPlayer.start();
                playbackState = PlaybackState.PLAYING;
                startTrickPlayTimer();
                break;
            case PLAYING:
                playbackState = PlaybackState.PAUSED;
                mediaPlayer.pause();
                break;
            case IDLE:
                // Sets the current track's path again and starts from 0; an IOException is only
                // logged, and the seek and start still run.
                try {
                    mediaPlayer.setDataSource(playlist.get(trackIndex).path);
                } catch (IOException e) {
                    Logger.logException(e);
                }
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                playbackState = PlaybackState.PLAYING;
                startTrickPlayTimer();
                break;
        }

        updateControls(playbackState);
    }

    private void stopTrickPlayTimer() {
        Logger.log("Stopped TrickPlay Timer");
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Cancelling first keeps a single Timer alive; the first tick runs after 200 ms, then every
     * 1000 ms, e.g. at 0.2 s, 1.2 s, 2.2 s.
     */
    private void startTrickPlayTimer() {
        Logger.log("Restarted TrickPlay Timer");
        stopTrickPlayTimer();
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TrickPlayTask(), 200L, 1000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("onPause() was called");

        // After the reference is nulled, a later stopTrickPlayTimer finds nothing to cancel.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // The user resumes with the play button, which takes the PAUSED branch of togglePlayPause.
        playbackState = PlaybackState.PAUSED;
        // changing button action & states
        updateControls(PlaybackState.PAUSED);
        //pausing mediaplayer
        mediaPlayer.pause();
    }

    @Override
    protected void onStop() {
        Logger.log("onStop() was called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestroy() is called");
        super.onDestroy();
        // Stop ticks, and drop one already posted, before releasing the player they read from.
        stopTrickPlayTimer();
        handler.removeCallbacksAndMessages(null);

        // Frees the player; nothing may call mediaPlayer after this point.
        mediaPlayer.release();

        // Empties the shared list that onCreate read from.
        FileListHolder.clear();
    }

    @Override
    protected void onStart() {
        Logger.log("onStart was called");
        super.onStart();
    }

    /**
     * Handle errors from the MediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.log("");

        // Called by the player and also directly, with what and extra of 0, by onCreate, playNext
        // and playPrevious; the codes are never read.
        Toast.makeText(this, R.string.message_can_not_play_this_song, Toast.LENGTH_SHORT).show();
        playbackState = PlaybackState.ERROR;
        updateMetadata();
        // changing button action & states
        updateControls(playbackState);
        // Ticks stop and both labels show time 0, so no stale position stays on screen.
        stopTrickPlayTimer();
        startTimeText.setText(FileUtils.formatTime(0));
        endTimeText.setText(FileUtils.formatTime(0));

        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion, which would skip to the next track.
        return true;
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        Logger.log("onPrepared is reached");

        // getDuration is in milliseconds; the same value sets the seek bar range, so progress and
        // position share units.
        duration = player.getDuration();

        endTimeText.setText(FileUtils.formatTime(duration));

        seekBar.setMax(duration);

        startTrickPlayTimer();
    }

    /**
     * Moves on to the next track when the current one has finished
     *
     * @param mediaPlayer MediaPlayer instance
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopTrickPlayTimer();
        Logger.log("setOnCompletionListener()");
        // false suppresses the boundary toast, so when the last track finishes it rewinds to 0 and
        // pauses silently.
        playNext(false);
    }

    private void setupListeners() {
        Logger.log("");
        // Called again for every new player: player listeners must be set on each instance, and
        // the seek bar and button listeners are simply replaced.
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // onStartTrackingTouch does not change playbackState, so it still holds the state
                // from before the drag.
                if (playbackState == PlaybackState.PLAYING) { //If it's playing - play from new position
                    playFrom(seekBar.getProgress());

                } else if (!(playbackState == PlaybackState.IDLE)) {//Otherwise only move to the new position
                    // PAUSED, ERROR and BUFFERING only seek; the player stays paused from
                    // onStartTrackingTouch.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pause the timer & sound while the user drag
                stopTrickPlayTimer();
                mediaPlayer.pause();
            }

            // When user drag the seekBar, update the startTime
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for the timer's setProgress calls, so the start label follows
                // playback as well as drags.
                startTimeText.setText(FileUtils.formatTime(progress));
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNext(true);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPrevious(true);
            }
        });
    }

    //Playing the next song
    private void playNext(boolean isShowWarning) {
        Logger.log("");
        // Example: with 3 tracks and trackIndex 2, indexOfNext is 3, which is not less than 3, so
        // the else branch rewinds instead of advancing.
        int indexOfNext = trackIndex + 1;

        if (indexOfNext < playlist.size()) {

            FileInfo nextSong = playlist.get(indexOfNext);
            // The index moves before the player is built, so if preparation fails, onError's
            // metadata refresh shows the track that failed.
            trackIndex++;

            //Stopping the mediaplayer
            mediaPlayer.release();

            //Clearing the display
            clearState();

            //Setting the mediaPlayer once again
            try {
                // A released player cannot be reused, so a new one is created and configured from
                // scratch.
                mediaPlayer = new MediaPlayer();
                setupListeners();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(nextSong.getPath());
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IOException e) {
                // Only IOException is caught here, unlike the catch-all in onCreate; the return
                // skips the PLAYING update, so ERROR remains.
                Logger.logException(e);
                onError(mediaPlayer, 0, 0);
                return;
            }
            //Chainging playback status and updating the metadata
            playbackState = PlaybackState.PLAYING;
            startTrickPlayTimer();

            updateMetadata();
            updateControls(playbackState);

        } else {

            //Pausing the mediaPlayer on the last record
            mediaPlayer.seekTo(0);
            // The same player is kept when rewinding on the last entry, so play can start it
            // again.
            mediaPlayer.pause();
            //Changing the playback status and updating controls correspondingly
            playbackState = PlaybackState.PAUSED;
            updateControls(playbackState);
            // The toast appears only when the user pressed next and the list has more than one
            // entry; a single-track list gets no message.
            if (playlist.size() > 1 && isShowWarning) {
                Toast.makeText(this, R.string.message_last_item_music, Toast.LENGTH_SHORT).show();
            }
        }
    }


    //Playing the previous song
    private void playPrevious(boolean isShowWarning) {
        Logger.log("");

        // Mirrors playNext: at index 0 this gives -1, so the first track rewinds and pauses
        // instead.
        int indexOfPrevious = trackIndex - 1;
        //If it isn't a first song
        if (indexOfPrevious >= 0) {

            //Getting the previous one in the list
            FileInfo previousSong = playlist.get(indexOfPrevious);
            trackIndex--;

            //Stopping the player
            mediaPlayer.release();

            //Clearing UI
            clearState();

            //Setting it once again
            try {
                mediaPlayer = new MediaPlayer();
                setupListeners();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(previousSong.getPath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Logger.logException(e);
                onError(mediaPlayer, 0, 0);
                return;
            }

            //Changing the playback state
            playbackState = PlaybackState.PLAYING;
            startTrickPlayTimer();

            updateMetadata();
            updateControls(playbackState);

        } else {

            //Pausing the mediaPlayer on the first record
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
            //Changing the playback status and updating controls correspondingly
            playbackState = PlaybackState.PAUSED;
            updateControls(playbackState);
            if (playlist.size() > 1 && isShowWarning) {
                Toast.makeText(this, R.string.message_first_item_music, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Updates the seek bar and the time labels with the current position
     *
     * @param pos      Current position
     * @param duration Track duration
     */
    private void updateProgress(int pos, int duration) {
        Logger.log("");
        // setProgress runs before setMax and triggers onProgressChanged, which writes the
        // unclamped position into the start label before the clamped value below replaces it.
        seekBar.setProgress(pos);
        seekBar.setMax(duration);

        // Clamping the position to the duration
        if (pos > duration) {
            pos = duration;
        }
        // Displaying time completed playing
        startTimeText.setText(FileUtils.formatTime(pos));
        endTimeText.setText(FileUtils.formatTime(duration));
    }

    /**
     * Updated the playback controls according to playback state
     *
     * @param state The current state of the playback
     */
    private void updateControls(PlaybackState state) {
        Logger.log("Controls: PlayBackState: " + state);
        switch (state) {
            case PAUSED:
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_max));
                break;
            case PLAYING:
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_max));
                break;
            // IDLE and ERROR only swap the icon and leave visibility as it was, so a button hidden
            // by BUFFERING stays hidden.
            case IDLE:
            case ERROR:
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_max));
                break;
            case BUFFERING:
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                playPauseButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Switches to fullscreen in landscape and back in portrait
     *
     * @param newConfig New current device configuration
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action bar is shown in both orientations; only the window fullscreen flags and
        // system UI differ.
        getSupportActionBar().show();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //Full screen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            //Dim soft bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //Recover soft bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private class TrickPlayTask extends TimerTask {
        @Override
        public void run() {
            // run executes on the Timer's own thread; posting moves getCurrentPosition and the
            // view updates onto the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(mediaPlayer.getCurrentPosition(), duration);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stores the flag before finishing; super is still called after the switch for
                // every item.
                Prefs.putValue(this, "KEY_APP_IS_UNLOCKED", true);
                ActivityCompat.finishAfterTransition(AudioPlayerActivity.this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    Toolbar toolbar;

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        clearState();
        setSupportActionBar(toolbar);
        // Shows the up arrow but no title text in the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void updateMetadata() {
        String audioPath = playlist.get(trackIndex).getPath();
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // querying the media store for audio attributes using audioPath
        String[] projection = {
                MediaStore.Audio.Media._ID, // auido id
                MediaStore.Audio.Media.TITLE, // auido title
                MediaStore.Audio.Media.ARTIST, // artist name
                MediaStore.Audio.Media.ALBUM_ID // album id
        };
        // Matches the MediaStore row whose DATA column equals the file path; with no match, title,
        // artist and cover keep whatever the previous track set.
        Cursor cursor = getContentResolver().query(
                audioUri,
                projection,
                MediaStore.Audio.Media.DATA + "=? ",
                new String[]{audioPath},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            Logger.log("MediaData : \n" + DatabaseUtils.dumpCurrentRowToString(cursor));

            // Setting album cover from album_id
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            // The album art URI is built by appending the album id to the albumart content URI;
            // Glide shows the placeholder while it loads.
            Uri coverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            Logger.log("Cover URI : " + coverUri.toString());
            Glide.with(this).load(coverUri).placeholder(R.drawable.ic_songs_play).into(albumCover);

            // Setting Track title
            songTitle.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            // Setting Track artist
            songArtist.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            // The cursor is closed on both the match and no-match paths.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
