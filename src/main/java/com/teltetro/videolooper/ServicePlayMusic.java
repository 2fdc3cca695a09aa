/*
 * A bound service that plays one audio file on a loop in a background thread while a foreground
 * notification is shown. startAudio posts the notification, stops any current player and starts a
 * MusicPlayer thread at the given position. stopAudio signals that thread and returns the position
 * it reached, so a caller can resume from there later. The two share one lock with two conditions:
 * one wakes the playing thread to quit, the other tells stopPlayer that the stop position is
 * recorded. Playback also ends on its own after three minutes.
 */
package com.teltetro.videolooper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServicePlayMusic
  extends Service
{
  private final IBinder m_binder = new LocalBinder();
  private       MusicPlayer m_player;

  public void startAudio(Intent intentToPlayback, File audioFile, int wantedPosition) {
    String channelId   = getResources().getString(R.string.music_player_id);
    String title       = getResources().getString(R.string.music_player_name);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel             = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(title);
    // Creating a channel whose id already exists reuses that channel, so repeated starts do not
    // pile up channels.
    notificationManager.createNotificationChannel(channel);

    // Tapping the notification launches the activity described by intentToPlayback.
    PendingIntent intent = PendingIntent.getActivity(this, 0, intentToPlayback, 0);
    Notification  notification = new Notification.Builder(this, channel.getId())
        .setContentTitle(title)
        .setSmallIcon(R.drawable.hat)
        .setContentIntent(intent)
        .build();
    // A fixed id of 1 means each start replaces the same notification rather than adding one.
    startForeground(1, notification);

    // if already playing release previous player
    stopAudio();

    // start thread to play the audio
    m_player = new MusicPlayer(audioFile, wantedPosition);
    Thread t = new Thread(m_player);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Reports whether a player object is held, not whether sound is playing; only stopAudio clears
   * m_player.
   */
  public boolean isPlaying() {
    return m_player != null;
  }

  /**
   * Returns 0 when nothing is held. Otherwise it returns where playback stopped, which the caller
   * can pass back to startAudio to resume.
   */
  public int stopAudio() {
    int position = 0;
    if (isPlaying()) {
      position = m_player.stopPlayer();
      m_player = null;
    }
    return position;
  }

  private class MusicPlayer implements Runnable
  {
    private final File      m_audioFile;
    private final int       m_startPosition;
    /**
     * Starts equal to the start position, so stopPlayer still has a position to return if the
     * thread never records one, as when prepare fails.
     */
    private       int       m_stopPosition;
    private       boolean   m_isExit;
    private final Lock      m_isExitMX;
    private final Condition m_isExitCnd;
    private final Condition m_isExitStopCnd;

    MusicPlayer(File audioFile, int startPosition) {
      m_audioFile    = audioFile;
      m_startPosition   = startPosition;
      m_stopPosition = startPosition;
      m_isExit       = false;
      m_isExitMX     = new ReentrantLock();
      m_isExitCnd    = m_isExitMX.newCondition();
      m_isExitStopCnd= m_isExitMX.newCondition();
    }

    @Override
    public void run() {
      MediaPlayer mp = new MediaPlayer();
      mp.setWakeMode(ServicePlayMusic.this, PowerManager.PARTIAL_WAKE_LOCK);
      mp.setLooping(true);

      try {
        mp.setDataSource(m_audioFile.getAbsolutePath());
        // On an IOException here the thread ends without signalling, and stopPlayer then waits out
        // its 500 ms limit.
        mp.prepare();
      }
      catch (IOException e) {
        mp.release();
        return;
      }

      mp.seekTo(m_startPosition);
      mp.start();

      // create timeout in which the player thread is closed
      final long timeTotal = 180000; // milliseconds
      long       timeNow   = System.currentTimeMillis();
      long       timeExit  = timeNow + timeTotal;
      long       timeLeft  = timeExit - timeNow;

      m_isExitMX.lock();
      while (timeLeft  > 0 && !m_isExit) {
        try {
          m_isExitCnd.await(timeLeft, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ignored) {}
        // check how much time left
        timeLeft = timeExit - System.currentTimeMillis();
      }
      // The position is read and signalled while the lock is held, so stopPlayer reads it only
      // after it is written. stop and release run after unlocking so they do not hold up
      // stopPlayer.
      m_stopPosition = mp.getCurrentPosition();
      m_isExitStopCnd.signal();
      m_isExitMX.unlock();

      mp.stop();
      mp.release();
    }

    /**
     * Setting the flag under the lock means a thread that has not yet reached its wait loop will
     * skip it. The await releases the lock so run can record the position. If the thread already
     * ended by timeout, nobody signals: the wait lasts the full 500 ms and returns the position
     * recorded at the timeout.
     */
    int stopPlayer() {
      m_isExitMX.lock();
      m_isExit = true;
      m_isExitCnd.signal();
      try {
        m_isExitStopCnd.await(500, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ignored) {}
      m_isExitMX.unlock();
      return m_stopPosition;
    }
  }

  class LocalBinder extends Binder
  {
    ServicePlayMusic getService() {
      // Return this instance of ServicePlayMusic so clients can call public methods
      return ServicePlayMusic.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    m_player = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopAudio();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return m_binder;
  }
}
