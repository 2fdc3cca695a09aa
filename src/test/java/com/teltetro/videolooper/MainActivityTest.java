/*
 * Tests the startup scan, which searches each external storage for audio and video files and opens
 * the selection with them. While the scan runs, a status message reads "working". If it finds
 * media, the activity starts `ActivitySelect` with the found files and finishes; otherwise it
 * shows the no-media message and stays open. `TwoStorages` stands in a device whose storage list
 * has a null entry and a second, card directory.
 */
package com.teltetro.videolooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File m_storage = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];

    @Test
    public void scanFindsAudioAndVideoAndOpensSelection() throws Exception {
        File song = new File(m_storage, "song.mp3");
        File clip = new File(m_storage, "sub/dir/clip.mp4");
        assertTrue(clip.getParentFile().mkdirs());
        // The text file and the picture are created so the scan can be shown to skip them.
        for (File f : new File[] { song, clip, new File(m_storage, "notes.txt"), new File(m_storage, "sub/cover.jpg") }) {
            assertTrue(f.createNewFile());
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status is read straight after setup, while the scan is still running on its work
        // thread.
        assertEquals(activity.getString(R.string.working),
                ((TextView) activity.findViewById(R.id.status_message)).getText().toString());
        // The activity finishes once it has started the selection.
        Wait.until(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySelect.class.getName(), next.getComponent().getClassName());
        File[] files = (File[]) next.getSerializableExtra(ActivitySelect.EXTRA_MEDIA_FILES);
        // Compared as sets, since the scan's order is not fixed; the nested clip is found too.
        assertEquals(new HashSet<>(Arrays.asList(song, clip)), new HashSet<>(Arrays.asList(files)));
        // The scan also leaves a non-empty marker file in the storage root.
        assertTrue(new File(m_storage, "videolooper_files_here.txt").length() > 0);
    }

    @Test
    public void noMediaSaysSo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status_message);
        // An empty storage leads to the no-media message, and the activity does not finish.
        Wait.until(() -> status.getText().toString().equals(activity.getString(R.string.no_media)));
        assertFalse(activity.isFinishing());
    }

    /** A device with a card beside its own storage, and a third storage that is unavailable. */
    public static class TwoStorages extends Application {
        @Override
        public File[] getExternalFilesDirs(String type) {
            File own = getExternalFilesDir(type);
            // The null stands for unavailable storage, and the card is a sibling of the app's own
            // directory.
            return new File[] { own, null, new File(own.getParentFile(), "card") };
        }
    }

    @Test
    @Config(application = TwoStorages.class)
    public void scanFindsTheMediaOfEveryAvailableStorage() throws Exception {
        File[] storages = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        File own = new File(storages[0], "own.mp4");
        File card = new File(storages[2], "card.mp3");
        // The card directory does not exist yet, so it is created before its file.
        assertTrue(storages[2].mkdirs() && own.createNewFile() && card.createNewFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(activity::isFinishing);
        File[] files = (File[]) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra(ActivitySelect.EXTRA_MEDIA_FILES);
        // Media from both the own directory and the card are found, and the null entry is passed
        // over.
        assertEquals(new HashSet<>(Arrays.asList(own, card)), new HashSet<>(Arrays.asList(files)));
    }
}
