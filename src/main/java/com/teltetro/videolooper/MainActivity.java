package com.teltetro.videolooper;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry screen. It scans external storage for audio and video files, then hands them to
 * ActivitySelect and closes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Auxiliary class to retrieve media files
     */
    private static class VMMainActivity extends AndroidViewModel implements LifecycleEventObserver {
        final MutableLiveData<ArrayList<File>> m_mediaFiles;
        final MediaRetrieve m_retriever;
        final Thread m_retrieverThread;

        public VMMainActivity(Application app) {
            super(app);
            m_mediaFiles = new MutableLiveData<>();
            m_retriever = new MediaRetrieve();
            // The scan starts as soon as the model is built. Here that happens directly in
            // onCreate, so every onCreate, including after rotation, runs a new scan.
            m_retrieverThread = new Thread(m_retriever);
            // Daemon, so an unfinished scan never keeps the process alive by itself.
            m_retrieverThread.setDaemon(true);
            m_retrieverThread.start();
        }

        @Override
        public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
            // Ensure that when the activity is finished that the work thread will be stopped, since
            // there's no need to retrieve media files once this activity is complete
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The loop checks this flag between directories. The interrupt alone would not
                // stop it, because listFiles does not check the thread's interrupted status.
                m_retriever.m_isExit.set(true);
                m_retrieverThread.interrupt();
            }
        }

        /**
         * Runnable class to retrieve a directory containing media files, asynchronously from the
         * main thread due to the need to recursively retrieve folders.
         */
        private class MediaRetrieve implements Runnable {
            final AtomicBoolean m_isExit = new AtomicBoolean(false);

            public void run() {
                ArrayList<File> mediaFiles = new ArrayList<>(100); // List of all media files

                // Look for all files in all storage partitions that are supported file types.
                for (File startingLocation : getApplication().getExternalFilesDirs(null)) {
                    // A storage location that is currently unavailable is reported as null.
                    if (startingLocation == null) {
                        continue;
                    }
                    // Force-create a file within one of the external directories, if there is a
                    // placeholder file shipping with the app. Some devices won't create these
                    // directories until they are needed for storage.
                    final AssetManager assets = getApplication().getAssets();
                    final String fileInAssets = "videolooper_files_here.txt";
                    File fileInLocation = new File(startingLocation, fileInAssets);
                    if (!fileInLocation.exists() && !m_isExit.get()) {
                        // The asset is copied one byte at a time through buffered streams. Any
                        // IOException is ignored, and the scan of that location still runs.
                        try (
                                InputStream is = new BufferedInputStream(assets.open(fileInAssets));
                                OutputStream os = new BufferedOutputStream(new FileOutputStream(fileInLocation))
                        ) {
                            int b;
                            while ((b = is.read()) >= 0) os.write(b);
                        } catch (IOException ignored) {}
                    }

                    // Perform an iterative breadth-first search on directories, to ensure there is no
                    // chance of stack overflow
                    ArrayList<File> queue = new ArrayList<>(10); // Locations still to search
                    queue.add(startingLocation);

                    // Continue retrieving all files within storage partitions
                    while (!queue.isEmpty() && !m_isExit.get()) {
                        // Removing from the front makes the queue FIFO, hence breadth-first.
                        // listFiles returns null for unreadable paths, and those are skipped.
                        File[] files = queue.remove(0).listFiles();
                        if (files == null) {
                            continue;
                        }
                        for (File file : files) {
                            if (file.isDirectory()) {
                                queue.add(file);
                            } else {
                                MediaFile.FileType type = MediaFile.FileType.get(file.getName());
                                if (type == MediaFile.FileType.FILE_TYPE_AUDIO ||
                                        type == MediaFile.FileType.FILE_TYPE_VIDEO) {
                                    mediaFiles.add(file);
                                }
                            }
                        }
                    }
                }

                // Save the results from all storage locations in the view model
                m_mediaFiles.postValue(mediaFiles);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Show some text on the UI while the initial scan for retrieving media is being completed,
        // as this can take several seconds
        TextView statusMessage = findViewById(R.id.status_message);
        statusMessage.setText(R.string.working);

        // Once the media-file enumeration is completed, launch the activity for selecting one of
        // the files
        VMMainActivity vm = new VMMainActivity(getApplication());

        // Lets the model stop the scan thread when this activity is destroyed.
        getLifecycle().addObserver(vm);
        vm.m_mediaFiles.observe(this, mediaFiles -> {
            if (mediaFiles.isEmpty()) {
                statusMessage.setText(R.string.no_media);
            } else {
                // Create an intent that will move the user to the activity responsible for
                // selecting a media file to play
                File[] files = new File[mediaFiles.size()];
                mediaFiles.toArray(files);
                Intent intent = new Intent(MainActivity.this, ActivitySelect.class);
                intent.putExtra(ActivitySelect.EXTRA_MEDIA_FILES, files);
                startActivity(intent);
                // Finished so that Back from the selection screen does not return here.
                finish();
            }
        });
    }
}
