/*
 * Wraps a file and classifies it by extension as picture, audio or video, then builds a bitmap
 * thumbnail for it. getThumbnail first tries a thumbnail taken from the media: the picture itself,
 * or an image with the same name in the same directory, or for video a frame from ThumbnailUtils.
 * If that gives nothing, it falls back to a bundled drawable for the type. Images are decoded in
 * two passes: a bounds-only pass picks a power-of-two sample size, then the real decode runs.
 * FileType's extension tables drive both the classification and the search for companion images.
 */
package com.teltetro.videolooper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;

public class MediaFile
{
    final File     m_file;
    /**
     * Set once from the name's extension; null when the name ends with none of the known
     * extensions.
     */
    final FileType m_type;

    MediaFile(File file) {
        m_file = file;
        m_type = FileType.get(m_file.getName());
    }

    // sig "" if there is no extension
    static String getLabel(File f) {
        String fileName = f.getName();
        // Only the last dot counts, so "clip.final.mp4" gives "clip.final".
        int    i        = fileName.lastIndexOf('.');
        return i < 0 ? "" : fileName.substring(0, i);
    }

    Bitmap getThumbnail(Resources res) {
        // The 100x100 request is a lower bound, not an exact size. Sampling only halves, so the
        // bitmap can come back larger than asked.
        Bitmap thumbnail = getSuppliedThumbnail(100, 100);
        if (thumbnail == null) {
            thumbnail = getDefaultThumbnail(res);
        }
        return thumbnail;
    }

    private Bitmap getDefaultThumbnail(Resources res) {
        switch (m_type) {
        case FILE_TYPE_PICTURE:
            return BitmapFactory.decodeResource(res, R.drawable.default_picture_picture);
        case FILE_TYPE_AUDIO:
            return BitmapFactory.decodeResource(res, R.drawable.default_picture_audio);
        case FILE_TYPE_VIDEO:
            return BitmapFactory.decodeResource(res, R.drawable.default_picture_video);
        }
        return null;
    }

    private Bitmap getSuppliedThumbnail(int width, int height) {
        Bitmap thumbnail = null;
        switch (m_type) {
        case FILE_TYPE_PICTURE:
            thumbnail = getThumbnailPicture(width, height);
            break;
        case FILE_TYPE_AUDIO:
            thumbnail = getThumbnailAudio(width, height);
            break;
        case FILE_TYPE_VIDEO:
            thumbnail = getThumbnailVideo(width, height);
            break;
        }
        return thumbnail;
    }

    private Bitmap getThumbnailPicture(int width, int height) {
        return loadImage(m_file, width, height);
    }

    /**
     * Tries the candidate images in EXT_PICTURE order and stops at the first that decodes. A null
     * result sends getThumbnail to the audio drawable.
     */
    private Bitmap getThumbnailAudio(int width, int height) {
        // iterate over the image files with the same label in the same directory
        for (File f : getCorrespondingImageFiles()) {
            // if exist image file that corresponds with the audio
            Bitmap b = loadImage(f, width, height);
            if (b != null) {
                return b;
            }
        }
        // no corresponding image
        return null;
    }

    /**
     * Differs from the audio case only in its last step: without a companion image it asks the
     * platform for a frame of the video. If that is null too, getThumbnail uses the video
     * drawable.
     */
    private Bitmap getThumbnailVideo(int width, int height) {
        // iterate over the image files with the same label in the same directory
        for (File f : getCorrespondingImageFiles()) {
            // if exist image file that corresponds with the video
            Bitmap b = loadImage(f, width, height);
            if (b != null) {
                return b;
            }
        }
        // no corresponding image
        return ThumbnailUtils.createVideoThumbnail(m_file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Any exception, such as a missing or unreadable file, yields null, as does a stream
     * BitmapFactory cannot decode.
     */
    private static Bitmap loadImage(File imageFile, int wantedWidth, int wantedHeight) {
        try {
            // option for before load
            BitmapFactory.Options options = new BitmapFactory.Options();
            // do not load
            options.inJustDecodeBounds = true;
            try (FileInputStream bounds = new FileInputStream(imageFile)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }
            // sample to reduce memory use
            options.inSampleSize = calculateInSampleSize(options, wantedWidth, wantedHeight);
            // load stage
            options.inJustDecodeBounds = false;
            // The bounds pass consumed the first stream, so the file is opened again for the real
            // decode.
            try (FileInputStream image = new FileInputStream(imageFile)) {
                return BitmapFactory.decodeStream(image, null, options);
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Picks the largest power of two that keeps both the sampled width and the sampled height at
     * least the wanted size. Example: 4000x3000 wanting 100x100 halves to 2000x1500, and the loop
     * doubles through 2, 4, 8 and 16. At 16 the halved height gives 1500/16=93, below 100, so it
     * stops at 16 and the decode is 250x187.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int wantedWidth, int wantedHeight) {
        int actualHeight = options.outHeight;
        int actualWidth  = options.outWidth;
        int inSampleSize = 1;
        // if actual size is bigger than wanted size
        if (actualHeight > wantedHeight || actualWidth > wantedWidth) {
            int halfHeight = actualHeight / 2;
            int halfWidth  = actualWidth / 2;
            while ((halfHeight / inSampleSize) >= wantedHeight && (halfWidth / inSampleSize) >= wantedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Looks only for lowercase picture extensions next to the file, in EXT_PICTURE order. For
     * "/music/song.mp3" it checks song.jpg, song.jpeg, song.png and song.bmp, and keeps those that
     * exist.
     */
    private Collection<File> getCorrespondingImageFiles() {
        File       directory = m_file.getParentFile();
        String     label     = getLabel(m_file);
        Collection<File> fileCollection = new ArrayList<>(FileType.EXT_PICTURE.length);
        for (String extension : FileType.EXT_PICTURE) {
            String name = label + extension;
            File f = new File(directory, name);
            if (f.exists()) {
                fileCollection.add(f);
            }
        }
        return fileCollection;
    }

    @Override
    public boolean equals(Object obj) {
        // Two MediaFile objects are equal when their File objects are equal, that is, when they
        // have the same path. ThumbnailTask equality relies on this.
        return obj instanceof MediaFile && ((MediaFile) obj).m_file.equals(m_file);
    }

    enum FileType
    {
        FILE_TYPE_PICTURE,
        FILE_TYPE_VIDEO,
        FILE_TYPE_AUDIO;

        static final String[] EXT_PICTURE = {".jpg", ".jpeg", ".png", ".bmp"};
        static final String[] EXT_AUDIO   = {".mp3", ".m4a", ".WAV", ".wav"};
        static final String[] EXT_VIDEO   = {".mp4"};

        /**
         * Matching is case-sensitive, which is why ".WAV" and ".wav" are both listed, while
         * "a.MP4" or "b.JPG" match nothing. Picture extensions are checked first, then audio, then
         * video.
         */
        static FileType get(String fileName) {
            for (String e : EXT_PICTURE) {
                if (fileName.endsWith(e)) {
                    return FILE_TYPE_PICTURE;
                }
            }
            for (String e : EXT_AUDIO) {
                if (fileName.endsWith(e)) {
                    return FILE_TYPE_AUDIO;
                }
            }
            for (String e : EXT_VIDEO) {
                if (fileName.endsWith(e)) {
                    return FILE_TYPE_VIDEO;
                }
            }
            return null;
        }
    }
}
