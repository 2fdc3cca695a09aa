/*
 * Tests the full-screen looping player on Robolectric's simulated device: starting with a clip,
 * tapping the video to toggle a control panel, jumping through presets read from a text file
 * beside the clip, and keeping the position and preset across recreation. `setUp` creates the
 * clip, routes `bindService` for `ServicePlayMusic` to a real service instance, and registers the
 * clip with the shadow media player. `start` then launches the activity, after optionally writing
 * the presets file. The last test turns the screen off to check that the sound moves into that
 * service and comes back, with its position carried both ways.
 */
package com.teltetro.videolooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlaybackTest {
    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * The clip lives in the first external files directory, and the presets file is written beside
     * it, so both share one parent.
     */
    private final File m_clip = new File(m_app.getExternalFilesDirs(null)[0], "clip.mp4");
    /**
     * The service instance whose binder `bindService` returns, so its `isPlaying` shows what the
     * activity handed over.
     */
    private ServicePlayMusic m_service;
    /**
     * Kept so tests can drive later lifecycle steps such as pause, stop, restart and recreate.
     */
    private ActivityController<ActivityPlayback> m_controller;

    @Before
    public void setUp() throws Exception {
        // `createNewFile` returns false if the clip already exists, so this fails unless each test
        // starts from empty storage.
        assertTrue(m_clip.createNewFile());
        // The device's part: the service's binder for bindService, and a file MediaPlayer can play
        m_service = Robolectric.setupService(ServicePlayMusic.class);
        // Without this, binding to `ServicePlayMusic` would not reach `m_service` and the activity
        // would have no service to hand the sound to.
        shadowOf(m_app).setComponentNameAndServiceForBindService(
                new ComponentName(m_app, ServicePlayMusic.class), m_service.onBind(null));
        // Media info for the clip's path lets shadow players opened on it prepare and play, with a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Starts playback as ActivitySelect does, with the tapped file. */
    private ActivityPlayback start(String presets) throws Exception {
        // Null writes no presets file, so the activity has no presets to load.
        if (presets != null) {
            try (Writer w = new FileWriter(new File(m_clip.getParent(), "clip.presets"))) {
                w.write(presets);
            }
        }
        Intent intent = new Intent(m_app, ActivityPlayback.class).putExtra(ActivityPlayback.EXTRA_MEDIA_FILE, m_clip);
        // `setup()` runs create, start and resume.
        m_controller = Robolectric.buildActivity(ActivityPlayback.class, intent).setup();
        // Runs work posted to the main looper, such as the service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists a bound service as started too
        shadowOf(m_app).clearStartedServices();
        return m_controller.get();
    }

    private static VideoView video(ActivityPlayback activity) {
        return activity.findViewById(R.id.video_display);
    }

    /** Taps the video until the panel is open with the jump button shown, once presets load. */
    private static ImageButton openPanelWithPresets(ActivityPlayback activity) throws Exception {
        ImageButton jump = activity.findViewById(R.id.jump_to_preset);
        // Each tap toggles the panel and presets load off the main thread, so tapping repeats
        // until both the panel is open and the jump button has appeared.
        Wait.until(() -> video(activity).performClick() && jump.getVisibility() == View.VISIBLE);
        return jump;
    }

    private static int image(ImageButton jump) {
        // The drawable resource the button was given, which names the preset icon it shows.
        return shadowOf(jump.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheFileLoopingFullScreen() throws Exception {
        ActivityPlayback activity = start(null);
        ShadowVideoView video = shadowOf(video(activity));
        assertEquals(m_clip.getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(0, video(activity).getCurrentPosition());
        MediaPlayer player = new MediaPlayer();
        // The activity's prepared listener is called directly with a fresh player to check that
        // the activity itself turns on looping.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        // Masking with both flags checks that each is set, whatever other UI flags are on.
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);
    }

    @Test
    public void tapTogglesPanelWithoutPresetsAndBackEndsTheSound() throws Exception {
        ActivityPlayback activity = start(null);
        View panel = activity.findViewById(R.id.control_panel);
        assertEquals(View.GONE, panel.getVisibility());
        video(activity).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With no presets file, the jump button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.jump_to_preset).getVisibility());
        video(activity).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        video(activity).performClick();
        ((ViewGroup) panel).getChildAt(0).performClick();
        // The panel's first child finishes the activity.
        assertTrue(activity.isFinishing());
        // With the screen on, leaving stops the sound rather than handing it to the service
        m_controller.pause().stop();
        assertFalse(m_service.isPlaying());
        assertNull(shadowOf(m_app).getNextStartedService());
    }

    @Test
    public void presetsJumpInTurnAndWrap() throws Exception {
        // Reading stops at the first token that is not a whole number
        ActivityPlayback activity = start("5 12\n30 x 40");
        ImageButton jump = openPanelWithPresets(activity);
        // Before any jump, the icon is `presets1`.
        assertEquals(R.drawable.presets1, image(jump));
        // From "5 12\n30 x 40", reading stops at "x", leaving 5, 12 and 30 seconds. Taps go to
        // 5000, 12000 and 30000 ms, and the fourth wraps to 5000; the icon number follows the next
        // preset in turn.
        int[][] jumps = { { 5000, R.drawable.presets2 }, { 12000, R.drawable.presets3 },
                { 30000, R.drawable.presets1 }, { 5000, R.drawable.presets2 } };
        for (int[] expected : jumps) {
            jump.performClick();
            assertEquals(expected[0], video(activity).getCurrentPosition());
            assertEquals(expected[1], image(jump));
        }
    }

    @Test
    public void positionAndPresetIndexSurviveRecreation() throws Exception {
        ActivityPlayback activity = start("5 12");
        // One jump goes to 5000 ms and moves the next preset to the second.
        openPanelWithPresets(activity).performClick();

        ActivityPlayback recreated = m_controller.recreate().get();
        // The new activity restores the saved position of 5000 ms.
        Wait.until(() -> video(recreated).getCurrentPosition() == 5000);
        ImageButton jump = openPanelWithPresets(recreated);
        assertEquals(R.drawable.presets2, image(jump));
        jump.performClick();
        // The preset index survived too, so the next jump is the second preset.
        assertEquals(12000, video(recreated).getCurrentPosition());
    }

    @Test
    public void screenOffHandsTheSoundToTheServiceAndBack() throws Exception {
        AtomicReference<MediaPlayer> music = new AtomicReference<>();
        // Keeps the last `MediaPlayer` created; the test expects that to be the one the service
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music.set(player));
        ActivityPlayback activity = start(null);
        video(activity).seekTo(4000); // the video has played for four seconds

        PowerManager power = (PowerManager) m_app.getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen makes leaving hand the sound to the service instead of stopping
        // it.
        shadowOf(power).setIsInteractive(false);
        m_controller.pause().stop();
        assertTrue(m_service.isPlaying());
        assertEquals(ServicePlayMusic.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
        Notification notification = shadowOf(m_service).getLastForegroundNotification();
        assertEquals(m_app.getString(R.string.music_player_id), notification.getChannelId());
        assertEquals(m_app.getString(R.string.music_player_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.hat, notification.getSmallIcon().getResId());
        // The notification's tap returns to the playback activity with the same file.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityPlayback.class.getName(), back.getComponent().getClassName());
        assertEquals(m_clip, back.getSerializableExtra(ActivityPlayback.EXTRA_MEDIA_FILE));

        Wait.until(() -> music.get() != null && music.get().isPlaying());
        assertTrue(music.get().isLooping());
        // The service resumes where the video was, at 4000 ms.
        assertEquals(4000, music.get().getCurrentPosition());

        // Advancing the clock three seconds while the service plays moves its position from 4000
        // to 7000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(power).setIsInteractive(true);
        m_controller.restart().resume();
        // Coming back hands the position to the video: 4000 + 3000 = 7000 ms.
        Wait.until(() -> video(activity).getCurrentPosition() == 7000);
        assertFalse(m_service.isPlaying());
        assertTrue(shadowOf(m_service).isForegroundStopped());
    }
}
