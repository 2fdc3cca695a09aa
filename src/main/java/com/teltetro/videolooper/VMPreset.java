/*
 * A ViewModel that reads up to five integers from a presets file on a daemon thread and publishes
 * them as LiveData holding an Integer array. Only the first getPresets call starts the read; later
 * calls return the same LiveData. On ON_DESTROY the reader thread is interrupted.
 */
package com.teltetro.videolooper;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

// sig list of presets on preset file
// ao   read up to 5 integers and close
public class VMPreset extends AndroidViewModel implements LifecycleEventObserver
{
    private       Thread                    m_thread   = null;
    private       MutableLiveData<Integer[]> m_presets  = null;
    private final File                      m_presetsFile;

    /**
     * The extra File parameter means the default AndroidViewModel factory, which passes only the
     * Application, cannot create this class.
     */
    public VMPreset(@NonNull Application application, File presetsFile) {
        super(application);
        m_presetsFile = presetsFile;
    }

    LiveData<Integer[]> getPresets() {
        if (m_presets == null) {
            m_presets = new MutableLiveData<>();
            m_thread  = new Thread(() -> {
                ArrayList<Integer> presets = new ArrayList<>(5);
                try (Scanner scanner = new Scanner(m_presetsFile)) {
                    // Reading stops at the first token that is not an int, so "10 20 x 30" gives
                    // [10, 20].
                    while(presets.size() < 5 && scanner.hasNextInt()) {
                        presets.add(scanner.nextInt());
                    }
                }
                catch (FileNotFoundException ignored) {}
                // postValue is used because this runs off the main thread. A missing file still
                // posts an empty array.
                m_presets.postValue(presets.toArray(new Integer[]{}));
            });
            m_thread.setDaemon(true);
            m_thread.start();
        }
        return m_presets;
    }

    // ao onDestroy
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // m_thread is null until getPresets has been called, so there is nothing to interrupt
        // before then.
        if (event == Lifecycle.Event.ON_DESTROY && m_thread != null) {
            m_thread.interrupt();
        }
    }
}
