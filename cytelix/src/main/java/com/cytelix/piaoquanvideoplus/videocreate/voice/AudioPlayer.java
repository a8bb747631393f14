/*
 * Plays one audio URL through a single MediaPlayer and reports its progress to a caller's Handler
 * as Message codes. The Handler receives the duration (in obj) when prepared, the current position
 * (in arg1) about once a second from a Timer, and a notice on completion or error. The caller
 * either builds the player with a Handler, or builds it with only a Context and then calls
 * prepared(handler) before playUrl, because play and playUrl use the AudioManager that only those
 * two paths set. playUrl resets the player and starts prepareAsync, and onPrepared then starts
 * playback. stop releases the MediaPlayer, so this instance can't play after it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cytelix.piaoquanvideoplus.util.LogUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener {

  /**
   * These values go into Message.what. PREPARED carries the duration in obj and PROGRESS carries
   * the position in arg1.
   */
  public static final int HANDLER_COMPLETE = 0;
  public static final int HANDLER_CUR_TIME = 1;
  public static final int HANDLER_PREPARED = 2;
  public static final int HANDLER_PROGRESS = 3;
  public static final int HANDLER_ERROR = -28;

  private MediaPlayer mMediaPlayer;
  private Handler mRemoteHandler;
  private AudioManager mAudioManager;

  /**
   * This holds the last position, in milliseconds, given to seekTo(int). It starts at 0, so a loop
   * with no earlier seek restarts from the beginning.
   */
  private int mSeekToTime = 0;

  private Timer mTimer;
  private TimerTask mTimerTask;
  private boolean isLoopPlayer = false;
  private Context context = null;
  /**
   * The retry count goes back to 0 after prepareAsync is called without an exception.
   */
  private int mRetryPlayCount = 0;
  private static int RETRY_PLAY_MAX_COUNT = 3;

  public AudioPlayer(Context context) {
    // The application context is kept instead of the passed one, so the player doesn't hold on to
    // an Activity.
    this.context = context.getApplicationContext();
    try {
      mMediaPlayer = new MediaPlayer();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public AudioPlayer(Context context, Handler handler) {
    mRemoteHandler = handler;
    this.context = context.getApplicationContext();
    try {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setOnBufferingUpdateListener(this);
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnCompletionListener(this);
      mMediaPlayer.setOnErrorListener(this);
      mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void prepared(Handler handler) {
    mRemoteHandler = handler;
    if (mMediaPlayer == null) {
      throw new IllegalStateException("Please instantiate first AudioPlayer(Context context)");
    }
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mMediaPlayer.setOnBufferingUpdateListener(this);
    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnCompletionListener(this);
    mMediaPlayer.setOnErrorListener(this);
    mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
  }


  /**
   * 开始播放
   */
  public void play() {
    // No prepare step runs here, so this only works on a source that is already prepared.
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
    if (mMediaPlayer != null) {
      mMediaPlayer.start();
    }
  }

  public int loopPlayUrl(String url) {
    int result = playUrl(url);
    // The loop flag is set even when playUrl returned -1.
    isLoopPlayer = true;
    return result;
  }

  public void setNextPlayer(AudioPlayer audioPlayer) {
    MediaPlayer mediaPlayer = audioPlayer.mMediaPlayer;

    if (mediaPlayer != null && mMediaPlayer != null) {
      mMediaPlayer.setNextMediaPlayer(mediaPlayer);
    }
  }

  public boolean isPlaying() {
    if (mMediaPlayer != null) {
      return mMediaPlayer.isPlaying();
    }
    return false;
  }

  public int playUrl(String videoUrl) {
    try {
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
      // reset() must come first, because setDataSource only works on a player in its idle state.
      mMediaPlayer.reset();
      mMediaPlayer.setDataSource(videoUrl);
      //这里prepare不能使用prepare 需要使用prepareAsync(),这样能立即返回，接下来等缓冲完;
      //如果使用prepare 则会阻塞，从而出现卡顿的情况
      mMediaPlayer.prepareAsync();
    } catch (Exception e) {
      e.printStackTrace();
      // Each retry is a recursive call. The count goes 0→1→2→3, so there are at most four
      // attempts. This outer call still returns -1 even if a retry succeeded.
      if (mRetryPlayCount < RETRY_PLAY_MAX_COUNT) {
        mRetryPlayCount = mRetryPlayCount + 1;
        Log.e("AudioPlayer", "play error and retry : " + mRetryPlayCount);
        playUrl(videoUrl);
      }
      return -1;
    }
    mRetryPlayCount = 0;
    // Cancelling the old Timer keeps only one progress task running across repeated playUrl calls.
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = new Timer();
    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          //可能释放后这里又执行过来，会触发空处理，导致崩溃
          if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            LogUtils.INSTANCE.d("AudioPlayer:", "mMediaPlayer:=" + mMediaPlayer + " !mMediaPlayer.isPlaying()=" + (!mMediaPlayer.isPlaying()));
            return;
          }
          Message msg = new Message();
          msg.arg1 = mMediaPlayer.getCurrentPosition();
          msg.what = HANDLER_PROGRESS;
          // The task runs on the Timer's own thread, so the position reaches the caller through
          // the Handler. Time 0 is already in the past, so the message is not delayed.
          mRemoteHandler.sendMessageAtTime(msg, 0);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    };
    // The first tick comes after 500 ms and then one every 1000 ms. A tick sends nothing while the
    // player is paused or not yet started.
    mTimer.schedule(mTimerTask, 500, 1000);
    return 100;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer arg0, int percent) {
  }

  public void pause() {
    try {
      if (mMediaPlayer != null) {
        mMediaPlayer.pause();
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public Boolean resume() {
    try {
      if (mMediaPlayer != null) {
        mMediaPlayer.start();
        return true;
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * This returns true only when a live player was stopped and released. With no player, it only
   * clears pending messages from the Handler.
   */
  public boolean stop() {
    try {
      if (mTimer != null) {
        mTimer.cancel();
      }
      if (mMediaPlayer != null) {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        isLoopPlayer = false;
        return true;
      } else if (mRemoteHandler != null) {
        mRemoteHandler.removeMessages(HANDLER_COMPLETE);
        mRemoteHandler.removeMessages(HANDLER_PREPARED);
        mRemoteHandler.removeMessages(HANDLER_PROGRESS);
      }
    } catch (Exception e) {
      // If stop() throws, for example because the player was never prepared, the player is still
      // released and dropped.
      e.printStackTrace();
      if (mMediaPlayer != null) {
        mMediaPlayer.release();
      }
      mMediaPlayer = null;
      isLoopPlayer = false;
    }
    LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(),"停止播放");
    return false;
  }

  /**
   * 拖拽到上一次播放的位置
   */
  public void seekTo() {
    // The check only fails if a negative value was passed to seekTo(int) earlier.
    if (mSeekToTime >= 0) {
      seekTo(mSeekToTime);
    }
  }

  /**
   * 拖拽播放
   *
   * @param seekToTime 初始时间
   */
  public void seekTo(int seekToTime) {
    if (mMediaPlayer != null) {
      mSeekToTime = seekToTime;
      mMediaPlayer.seekTo(seekToTime);
      // Starting after the seek means a seek also resumes a paused player. Looping depends on this
      // to restart after completion.
      mMediaPlayer.start();
      LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "seek:" + seekToTime);
    }

  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    if (mRemoteHandler != null) {
      Message msg = new Message();
      // The duration is boxed into obj, not arg1, as milliseconds.
      msg.obj = mMediaPlayer.getDuration();
      msg.what = HANDLER_PREPARED;
      mRemoteHandler.sendMessageAtTime(msg, 0);
      LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "onPrepared");
    }
    // prepareAsync ends here, so playback starts by itself once the source is ready.
    mediaPlayer.start();
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (mRemoteHandler != null) {
      Message msg = new Message();
      msg.what = HANDLER_COMPLETE;
      mRemoteHandler.sendMessage(msg);
      LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "onCompletion");
      // Looping needs a Handler, because the loop check sits inside the handler-null check.
      if (isLoopPlayer) {
        seekTo();
        LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "onCompletion isLoopPlayer");
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
    if (mRemoteHandler != null) {
      Message msg = new Message();
      msg.what = HANDLER_ERROR;
      mRemoteHandler.sendMessageAtTime(msg, 0);
      LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "onError");
    }
    // Returning false makes MediaPlayer call onCompletion next. The loop flag is cleared first, so
    // the failed source is not restarted, but the Handler still gets COMPLETE after ERROR.
    isLoopPlayer = false;
    return false;
  }

  public long getDuration() {
    return mMediaPlayer.getDuration();
  }

  public long getCurPlayDuration() {
    return mMediaPlayer.getCurrentPosition();
  }

  public static long getDurationLocation(Context context, String localPath) {
    // MediaPlayer.create prepares synchronously and returns null when the file can't be opened.
    // That case gives 0, and the temporary player is released right away otherwise.
    MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(localPath)));
    if (mediaPlayer != null) {
      long duration = mediaPlayer.getDuration();
      mediaPlayer.release();
      return duration;
    } else {
      return 0;
    }
  }

  public void changeVolume(float volume) {
    if (mMediaPlayer != null) {
      // The same gain goes to both channels. MediaPlayer expects values from 0.0 to 1.0.
      mMediaPlayer.setVolume(volume, volume);
    }
  }


}
