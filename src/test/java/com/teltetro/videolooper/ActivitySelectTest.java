/*
 * Tests the media selection grid: each file gets a label and a thumbnail, and a tap opens playback
 * with that file. `start` creates the files, launches `ActivitySelect` with them, and waits until
 * the grid has laid out one item per file; tests then reach items by adapter position. Thumbnails
 * load off the main thread, so checks on them go through `Wait.until`. Further tests cover
 * finishing when no file list is given, and the extension and label rules of `MediaFile`.
 */
package com.teltetro.videolooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectTest {
    private final File m_storage = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];

    /** Starts the selection as MainActivity does, with the files it found, and lays out the grid. */
    private RecyclerView start(File... files) throws Exception {
        for (File f : files) {
            // `createNewFile` must return true, so each file has to be new.
            assertTrue(f.createNewFile());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySelect.class)
                .putExtra(ActivitySelect.EXTRA_MEDIA_FILES, files);
        RecyclerView grid = Robolectric.buildActivity(ActivitySelect.class, intent).setup().get()
                .findViewById(R.id.media_selection);
        // Items are bound asynchronously, so this waits until there is one child per file.
        Wait.until(() -> grid.getChildCount() == files.length);
        return grid;
    }

    private static ImageView picture(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture);
    }

    /** The item's bitmap, or null while it has none: a cleared ImageView holds an empty drawable. */
    private static Bitmap thumbnail(ImageView picture) {
        return picture.getDrawable() == null ? null : ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    @Test
    public void gridLabelsEachFileAndTapOpensPlayback() throws Exception {
        File song = new File(m_storage, "my.song.mp3");
        File clip = new File(m_storage, "clip.mp4");
        RecyclerView grid = start(song, clip);

        // Robolectric's screen is 320dp wide: two columns of 160dp
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        TextView label = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label);
        // Only the last extension is dropped: "my.song.mp3" gives "my.song".
        assertEquals("my.song", label.getText().toString());

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clicker).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPlayback.class.getName(), next.getComponent().getClassName());
        // The tapped item at position 1 is the clip, so playback receives that `File`.
        assertEquals(clip, next.getSerializableExtra(ActivityPlayback.EXTRA_MEDIA_FILE));
    }

    @Test
    public void thumbnailIsTheSameNamedPictureElseTheTypesDefault() throws Exception {
        // 300x200 wanted at 100x100: the sample size is 2
        try (OutputStream out = new FileOutputStream(new File(m_storage, "song.png"))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView grid = start(new File(m_storage, "song.mp3"), new File(m_storage, "tune.wav"),
                new File(m_storage, "clip.mp4"));
        ImageView song = picture(grid, 0);
        ImageView tune = picture(grid, 1);
        ImageView clip = picture(grid, 2);
        Wait.until(() -> thumbnail(song) != null && thumbnail(tune) != null && thumbnail(clip) != null);

        // With a sample size of 2, 300x200 decodes to 150x100.
        assertEquals(150, thumbnail(song).getWidth());
        assertEquals(100, thumbnail(song).getHeight());
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // "tune.wav" has no picture of the same name, so the audio default is shown.
        assertTrue(thumbnail(tune).sameAs(BitmapFactory.decodeResource(res, R.drawable.default_picture_audio)));
        // Robolectric decodes no video frame, so the video's default is shown
        assertTrue(thumbnail(clip).sameAs(BitmapFactory.decodeResource(res, R.drawable.default_picture_video)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledItemDropsItsOldThumbnailAndCancelsItsQueuedOne() throws Exception {
        // The loader shows done's default picture, then blocks reading the pipe named like late's
        // picture until the writer closes it. It would block for good on queued's pipe, which has
        // no writer, so next's thumbnail shows only when queued's task was cancelled.
        File late = new File(m_storage, "late.jpg");
        File queued = new File(m_storage, "queued.jpg");
        // Makes the two named pipes with the host's `mkfifo`; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("mkfifo", late.getPath(), queued.getPath()).start().waitFor());
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Opening a FIFO for writing blocks until a reader opens it, so `opened` counts down only
        // once the loader is reading late's pipe. The writer then holds the pipe open until
        // released, and closing it ends the read.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(late)) {
                opened.countDown();
                release.await();
                assertTrue(late.delete());
            } catch (Exception ignored) {}
        });
        // As a daemon, a writer still blocked does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        RecyclerView grid = start(new File(m_storage, "done.mp3"), new File(m_storage, "late.mp3"),
                new File(m_storage, "queued.mp3"), new File(m_storage, "next.mp3"));
        ImageView done = picture(grid, 0);
        ImageView next = picture(grid, 3);
        // Waits until done's default picture is shown and the loader is stuck on late's pipe, so
        // late's and queued's tasks are still pending.
        Wait.until(() -> thumbnail(done) != null && opened.getCount() == 0);

        // The grid recycles late's and queued's items, and binds late's one to done
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        RecyclerView.ViewHolder item = grid.findViewHolderForAdapterPosition(1);
        adapter.onViewRecycled(item);
        adapter.onViewRecycled(grid.findViewHolderForAdapterPosition(2));
        // The recycled item is rebound to position 0, so it must show done's picture and not
        // late's, whose load finishes after the rebind.
        adapter.bindViewHolder(item, 0);
        // Releasing the writer lets late's read finish, so the loader moves on past it.
        release.countDown();
        Wait.until(() -> thumbnail(next) != null);
        // The rebound item holds the very `Bitmap` object done's item shows.
        assertSame(thumbnail(done), thumbnail(item.itemView.findViewById(R.id.picture)));
    }

    @Test
    public void withoutTheFileListItFinishes() {
        // Launched with no file list, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(ActivitySelect.class).setup().get().isFinishing());
    }

    @Test
    public void fileTypeAndLabelRules() {
        // An uppercase "WAV" extension is still audio.
        assertSame(MediaFile.FileType.FILE_TYPE_AUDIO, MediaFile.FileType.get("a.WAV"));
        assertSame(MediaFile.FileType.FILE_TYPE_AUDIO, MediaFile.FileType.get("a.m4a"));
        // Only the last extension decides the type.
        assertSame(MediaFile.FileType.FILE_TYPE_VIDEO, MediaFile.FileType.get("a.mp3.mp4"));
        assertSame(MediaFile.FileType.FILE_TYPE_PICTURE, MediaFile.FileType.get("a.jpeg"));
        // The assertions fix that "MP4" in uppercase has no type, and that a bare name without a
        // dot has none.
        assertNull(MediaFile.FileType.get("a.MP4"));
        assertNull(MediaFile.FileType.get("mp3"));
        assertEquals("a.b", MediaFile.getLabel(new File("/x/a.b.mp4")));
        // A name with no extension gives an empty label.
        assertEquals("", MediaFile.getLabel(new File("/x/noextension")));
    }
}
