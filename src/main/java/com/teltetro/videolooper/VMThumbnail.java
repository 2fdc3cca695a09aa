/*
 * A ViewModel that makes thumbnails off the main thread and returns one LiveData per file.
 * getThumbnail caches a ThumbnailTask per file, queues new tasks, and starts a single daemon
 * loader thread on first use. The loader takes tasks in queue order and posts each MediaFile
 * thumbnail into that task's LiveData. cancelThumbnail drops a task that is still waiting, and
 * ON_DESTROY sets the exit flag and interrupts the loader.
 */
package com.teltetro.videolooper;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class VMThumbnail extends AndroidViewModel implements LifecycleEventObserver
{
    /**
     * Finished tasks stay cached, so asking again for the same file returns the same LiveData,
     * which already holds the bitmap, with no reload. Only callers of getThumbnail and
     * cancelThumbnail touch this map; the loader thread never does.
     */
    private final HashMap<File, ThumbnailTask>   m_thumbnails = new HashMap<>(100);
    // sig   queue of thumbnail tasks
    private final LinkedBlockingQueue<ThumbnailTask> m_work         = new LinkedBlockingQueue<>();
    // sig   true-onDestroy has called
    private final AtomicBoolean            m_isExit       = new AtomicBoolean(false);
    private       Thread                   m_loaderThread = null;

    public VMThumbnail(@NonNull Application application) {
        super(application);
    }

    LiveData<Bitmap> getThumbnail(File mediaFile) {
        ThumbnailTask task = m_thumbnails.get(mediaFile);
        if (task == null) {
            task = new ThumbnailTask(mediaFile);
            m_thumbnails.put(mediaFile, task);
            m_work.offer(task);
        }
        if (m_loaderThread == null) {
            m_loaderThread = new Thread(new LoadThumbnail());
            m_loaderThread.setDaemon(true);
            m_loaderThread.start();
        }
        return task.m_thumbnail;
    }

    void cancelThumbnail(File mediaFile) {
        if (mediaFile != null) {
            // The throwaway task matches the queued one through file-based equality. The map entry
            // is removed only if the task was still waiting, so a task already taken by the loader
            // keeps its LiveData and still receives the result.
            if (m_work.remove(new ThumbnailTask(mediaFile))) {
                m_thumbnails.remove(mediaFile);
            }
        }
    }

    private class LoadThumbnail implements Runnable
    {
        @Override
        public void run() {
            for (;;) {
                if (m_isExit.get()) {
                    return;
                }
                try {
                    // take blocks until a task arrives. An interrupt wakes it with an exception,
                    // and the loop then rechecks m_isExit.
                    ThumbnailTask task      = m_work.take();
                    Bitmap        thumbnail = task.m_mediaFile.getThumbnail(getApplication().getResources());
                    task.m_thumbnail.postValue(thumbnail);
                }
                catch (InterruptedException ignored) {}
            }
        }
    }

    // sig   thumbnail task
    static class ThumbnailTask
    {
        final MediaFile m_mediaFile;
        final MutableLiveData<Bitmap> m_thumbnail;
        ThumbnailTask(File mediaFile) {
            m_mediaFile = new MediaFile(mediaFile);
            m_thumbnail = new MutableLiveData<>();
        }

        // tasks of the same file are equal, so a queued task can be removed by file
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ThumbnailTask && ((ThumbnailTask) obj).m_mediaFile.equals(m_mediaFile);
        }

        @Override
        public int hashCode() {
            // Hashes the file, matching equals, which compares tasks by file.
            return m_mediaFile.m_file.hashCode();
        }
    }

    // ao    when activity destroyed close the loader thread
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // The flag is set before the interrupt so the woken loader sees it at the top of its
            // loop and returns.
            m_isExit.set(true);
            if (m_loaderThread != null) {
                m_loaderThread.interrupt();
            }
        }
    }
}
