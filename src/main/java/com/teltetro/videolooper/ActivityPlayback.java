package com.teltetro.videolooper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Plays one media file as a looping video. If the screen turns off while this activity stops,
 * playback is handed to ServicePlayMusic at the same position, and the video resumes from the
 * service's position when the activity is shown again.
 */
public class ActivityPlayback extends AppCompatActivity {
    static final String EXTRA_MEDIA_FILE = "com.teltetro.videolooper.ActivityPlayback.MEDIA_FILE";
    private static final String STATE_PRESETS_IDX = "com.teltetro.videolooper.ActivityPlayback.PRESETS_IDX";
    private static final String STATE_POSITION = "com.teltetro.videolooper.ActivityPlayback.POSITION";

    private File m_mediaFile;
    private ServiceConnection m_connection;
    private Integer[] m_presets;
    private ServicePlayMusic m_serviceMusicPlayer;
    private int m_position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // Save the media file for playback once it binds to the service
        Intent intent = getIntent();
        // Must be present: the preset path below dereferences it with no null check.
        m_mediaFile = (File) (intent.getSerializableExtra(EXTRA_MEDIA_FILE));

        // Position is in milliseconds, the unit VideoView.seekTo expects.
        m_position = (savedInstanceState != null)?
                savedInstanceState.getInt(STATE_POSITION, 0) : 0;

        // Presets sit beside the media file under the same base name, e.g. "clip.mp4" gives
        // "clip.presets". A name with no dot, or only a leading dot, gives ".presets".
        final File presetFile = new File(m_mediaFile.getParent(), ActivityPlayback.getFileNameNoExtension(m_mediaFile)
                + ".presets");
        VMPreset presetLoader = new VMPreset(getApplication(), presetFile);
        // Starts empty so the length checks in the click handlers work before the loader delivers
        // a value.
        m_presets = new Integer[0];
        presetLoader.getPresets().observe(this, presets -> m_presets = presets);
        getLifecycle().addObserver(presetLoader);

        int idx = 0;
        if (savedInstanceState != null) {
            idx = savedInstanceState.getInt(STATE_PRESETS_IDX, 0);
        }
        // The tag holds the index of the next preset to jump to. It must stay an Integer because
        // onSaveInstanceState and setPresetUIImage cast it.
        findViewById(R.id.jump_to_preset).setTag(idx);
        setPresetUIImage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUI();

        // Open a connection to the video-music playing service, so that the music can continue playing
        // even when the activity is backgrounded after turning off the display.
        m_connection = new ServiceConnection() {
            @SuppressWarnings("unused")
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServicePlayMusic.LocalBinder binder = (ServicePlayMusic.LocalBinder) service;
                m_serviceMusicPlayer = binder.getService();

                // The activity is being shown, so it must be displayed in the foreground
                m_serviceMusicPlayer.stopForeground(true);

                // Stop the music Service's music if it's playing
                if (m_serviceMusicPlayer.isPlaying()) {
                    // stopAudio returns where the audio stopped, so the video continues from
                    // there.
                    m_position = m_serviceMusicPlayer.stopAudio();
                }

                // Show the file's video content, with the specified media file as the source
                VideoView video = findViewById(R.id.video_display);
                video.setVideoPath(m_mediaFile.getAbsolutePath());
                video.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(true));
                video.seekTo(m_position);
                video.start();
            }

            @SuppressWarnings("unused")
            public void onServiceDisconnected(ComponentName arg0) {
                m_serviceMusicPlayer = null;
            }
        };

        Intent intent = new Intent(this, ServicePlayMusic.class);
        bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured here, before onStop calls stopPlayback, so the hand-off to the service and the
        // saved state get the last playing position.
        m_position = ((VideoView) findViewById(R.id.video_display)).getCurrentPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((VideoView) findViewById(R.id.video_display)).stopPlayback();

        // Once the display turns off, specify that music should be played in the service
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only a screen-off stop hands playback over, and only once bound. Leaving the activity
        // any other way ends the sound.
        if (!manager.isInteractive() && m_serviceMusicPlayer != null) {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayback.class);
            intent.putExtra(EXTRA_MEDIA_FILE, m_mediaFile);
            m_serviceMusicPlayer.startAudio(intent, m_mediaFile, m_position);
            // Starting the service as well as binding keeps it alive after the unbindService call
            // below.
            startForegroundService(new Intent(this, ServicePlayMusic.class));
        }

        // Close the connection to the music-playing Service
        unbindService(m_connection);
        // Cleared because onStart always builds a new connection.
        m_connection = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, m_position);
        outState.putInt(STATE_PRESETS_IDX, (Integer) findViewById(R.id.jump_to_preset).getTag());
    }

    /**
     * XML-referenced. Shows or hides the control panel UI during video playback.
     * @param view The UI view of the button tapped by the user
     */
    @SuppressWarnings("UnusedParameters")
    public void onClickToggleControlPanel(View view) {
        View bar = findViewById(R.id.control_panel);
        if (bar.getVisibility() == View.GONE) {
            bar.setVisibility(View.VISIBLE);
            // Presets may load after onCreate, so visibility is decided each time the panel opens.
            findViewById(R.id.jump_to_preset).setVisibility((m_presets.length > 0) ?
                View.VISIBLE : View.GONE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * XML-referenced. Called when the user taps the "go-back" button on video playback, which will
     * close the activity.
     * @param view The UI view of the button tapped by the user
     */
    @SuppressWarnings("UnusedParameters")
    public void onClickGoBack(View view) {
        finish();
    }

    /**
     * XML-referenced. Called when the user taps the "jump-to-preset" button, which does nothing
     * unless presets have been defined using a .presets file that shares the same name as the
     * video being played.
     * @param view The UI view of the button tapped by the user
     */
    @SuppressWarnings("UnusedParameters")
    public void onClickJumpToPreset(View view) {
        if (m_presets.length == 0) {
            return;
        }

        View presetButton = findViewById(R.id.jump_to_preset);
        // The modulo keeps a restored index in range if the preset list is shorter now, e.g. a
        // saved index of 4 with 3 presets gives 1.
        int idx = ((int) presetButton.getTag()) % m_presets.length;
        int time = m_presets[idx];
        Log.d("CHECKPOINT", "Preset jump to " + time);
        ((VideoView) findViewById(R.id.video_display)).seekTo(time * 1000);
        // Wraps around: with 3 presets, index 2 is followed by 0.
        presetButton.setTag((idx+1) % m_presets.length);
        setPresetUIImage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can leave the bars showing, so they are hidden again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Hide the Android system bar while the activity is active, and offer users the ability to
     * temporarily show the bar.
     */
    private void hideSystemUI(){
        // IMMERSIVE_STICKY lets a swipe show the bars briefly; they hide again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void setPresetUIImage() {
        // Indices 0 to 4 get a numbered image; 5 and above all use presets_default.
        final int[] images = { R.drawable.presets1, R.drawable.presets2, R.drawable.presets3,
                R.drawable.presets4, R.drawable.presets5, R.drawable.presets_default };
        ImageButton button = findViewById(R.id.jump_to_preset);
        int idx = (int) (button.getTag());
        button.setImageResource(idx < images.length ? images[idx] : images[images.length-1]);
    }

    /**
     * Return the file name, excluding any path prefix and any file-extension suffix
     * @param file The file to get the name of
     * @return The name of the specified file, without any file-extension suffix
     */
    private static String getFileNameNoExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        // Only the last dot counts, e.g. "a.b.mp4" gives "a.b". With no dot, or a dot only at
        // index 0, the result is "".
        return (dot > 0)? name.substring(0, dot) : "";
    }
}
