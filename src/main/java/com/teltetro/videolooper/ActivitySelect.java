package com.teltetro.videolooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Activity responsible for displaying media files (music/video) to the user so that they can
 * select one for playback
 */
public class ActivitySelect extends AppCompatActivity {
    // Intent extra field used to pass the array of files retrieved from the starter activity.
    static final String EXTRA_MEDIA_FILES = "com.teltetro.videolooper.ActivitySelect.MEDIA_FILES";

    private VMThumbnail m_thumbnailLoader;
    private List<File> m_mediaFiles;

    /**
     * View holder for the RecyclerView responsible for displaying media items along with their
     * label and thumbnail.
     */
    class VHSelectItem extends RecyclerView.ViewHolder {
        private final View m_clicker;
        private final ImageView m_picture;
        private final TextView m_label;
        private LiveData<Bitmap> m_thumb;
        private Observer<Bitmap> m_thumbObserver;

        VHSelectItem(ViewGroup root) {
            super(root);
            m_clicker = root.findViewById(R.id.clicker);
            m_picture = root.findViewById(R.id.picture);
            m_label = root.findViewById(R.id.label);
        }

        /**
         * A recycled holder must not keep the old thumbnail or label, or launch the previous file
         * when tapped.
         */
        void unbindData() {
            m_clicker.setTag(null);
            m_clicker.setOnClickListener(null);
            m_clicker.setClickable(false);
            m_picture.setImageBitmap(null);
            m_label.setText("");
            // Stop observing the old file's thumbnail, so a late one can't replace the next file's.
            m_thumb.removeObserver(m_thumbObserver);
        }

        /// Bind the specified media file to this view holder for presentation to the user. The file
        /// will be tapable to start playback in a new activity
        void bindData(File file, LiveData<Bitmap> thumb) {
            // The click listener reads the file from this tag, not from the method argument, so
            // clearing the tag in unbindData also detaches the file.
            m_clicker.setTag(file);
            m_clicker.setOnClickListener(v -> {
                Intent intent = new Intent(ActivitySelect.this, ActivityPlayback.class);
                intent.putExtra(ActivityPlayback.EXTRA_MEDIA_FILE, (File) m_clicker.getTag());
                startActivity(intent);
            });

            m_label.setText(MediaFile.getLabel(file));
            m_thumb = thumb;
            // Null bitmaps are ignored, so the picture stays cleared until a real thumbnail
            // arrives.
            m_thumbObserver = bitmap -> {
                if (bitmap != null) {
                    m_picture.setImageBitmap(bitmap);
                }
            };
            thumb.observe(ActivitySelect.this, m_thumbObserver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // Save the array of files that was passed as extra to the intent
        Intent intent = getIntent();
        File[] arrayOfMediaFiles = (File[]) (intent.getSerializableExtra(EXTRA_MEDIA_FILES));
        // With no file list, the activity closes before the adapter could read a null list.
        if (arrayOfMediaFiles == null) {
            finish();
            return;
        }
        m_mediaFiles = Arrays.asList(arrayOfMediaFiles);

        // Create the thumbnail loader, bound to this activity's lifecycle
        m_thumbnailLoader = new VMThumbnail(getApplication());
        getLifecycle().addObserver(m_thumbnailLoader);

        RecyclerView container = findViewById(R.id.media_selection);
        container.setHasFixedSize(true); // We know each item will have the same fixed size

        // Compute how many thumbnails to show in the layout, so that as the user changes to landscape
        // or portrait layouts the view will always be filled
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Columns are 160dp wide. At density 2.0 that is 320px, so a 1080px-wide screen gets 3
        // columns. onCreate runs again after rotation, so the count follows the new width.
        int width = (int) (160 * metrics.density);
        final int spanCount = metrics.widthPixels / width;
        container.setLayoutManager(new GridLayoutManager(this, spanCount));
        container.setAdapter(new RecyclerView.Adapter<VHSelectItem>() {
            @NonNull
            @Override
            public VHSelectItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_select_item, parent, false);
                return new VHSelectItem(view);
            }

            @Override
            public void onBindViewHolder(@NonNull VHSelectItem holder, int position) {
                final File file = m_mediaFiles.get(position);
                // Each bind asks the loader for that file's thumbnail LiveData; the holder
                // observes it for the image.
                holder.bindData(file, m_thumbnailLoader.getThumbnail(file));
            }

            @Override
            public void onViewRecycled(@NonNull VHSelectItem holder) {
                super.onViewRecycled(holder);
                // Cancelled first: unbindData clears the tag that holds the file.
                m_thumbnailLoader.cancelThumbnail((File) holder.m_clicker.getTag());
                holder.unbindData();
            }

            @Override
            public int getItemCount() {
                return m_mediaFiles.size();
            }
        });
    }
}
