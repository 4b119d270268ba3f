/*
 * Plays one stream URL from the launching intent full screen with media3 ExoPlayer, with title and
 * status text overlaid. The listener reacts to player states: buffering arms a stall check after
 * 30 s, ended arms one after 2 s, and errors first retry with a forced HLS and then MPEG-TS type
 * before falling back to refreshes. A refresh releases the player and rebuilds it after a 4 s
 * grace delay. A 5 s watchdog catches a picture frozen while the player reports playing. The
 * counter recoveryAttempt is shared by all recovery paths and reset on READY; going past
 * MAX_RECOVERY_ATTEMPTS releases everything and shows an error. All callbacks run on the
 * main-looper handler, onStop cancels them and releases the player, and onResume rebuilds it.
 */
package com.pelvania;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

public class PlayerActivity extends Activity {
  /**
   * Passed to DefaultLoadControl: keep 90 to 180 s buffered, start playback once 15 s are loaded,
   * and resume after a rebuffer once 40 s are loaded.
   */
  private static final int MIN_BUFFER_MS = 90000;
  private static final int MAX_BUFFER_MS = 180000;
  private static final int START_PLAYBACK_BUFFER_MS = 15000;
  private static final int REBUFFER_PLAYBACK_BUFFER_MS = 40000;
  /**
   * Becomes the minimum retry count of the load error handling policy in createPlayer.
   */
  private static final int MINIMUM_LOADABLE_RETRY_COUNT = 10;
  private static final int MAX_VIDEO_WIDTH = 1920;
  private static final int MAX_VIDEO_HEIGHT = 1080;
  private static final int MAX_VIDEO_BITRATE_BPS = 8_000_000;
  /**
   * Delays: 30 s before judging a stall, 2 s before reconnecting an ended stream, 4 s between
   * release and rebuild, and 5 s between watchdog ticks.
   */
  private static final int STALL_RECOVERY_MS = 30_000;
  private static final int ENDED_RECOVERY_MS = 2_000;
  private static final int RECONNECT_GRACE_MS = 4_000;
  private static final int FREEZE_CHECK_MS = 5_000;
  /** A few tries to revive the connection, then give up (don't loop forever). */
  private static final int MAX_RECOVERY_ATTEMPTS = 6;

  private ExoPlayer player;
  private PlayerView playerView;
  private TextView message;
  private String streamUrl;
  /**
   * Only tryNextPlaybackMode changes this, and it never goes back. Once a forced type is chosen,
   * every later rebuild keeps it.
   */
  private int playbackAttempt = 0; // 0 original, 1 HLS, 2 MPEG-TS
  /**
   * Reset to 0 on READY and whenever buffered media is still growing. It also decides whether the
   * watchdog keeps rescheduling itself.
   */
  private int recoveryAttempt = 0;
  /**
   * A value of -1 means no buffered-position baseline has been sampled yet; the pair is cleared on
   * READY.
   */
  private long lastCheckMs = -1;
  private long lastBufferedMs = -1;
  /** Position seen in the previous freeze-watchdog tick. */
  private long lastWatchdogPosMs = -1;
  /** Consecutive watchdog ticks the same frame stayed on screen. */
  private int freezeStrikes = 0;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted only through scheduleRecovery, which removes any pending copy first, so at most one is
   * queued.
   */
  private final Runnable recoverFromStall = this::recoverPlayback;
  private final Runnable reconnectRunnable = () -> {
    // The grace delay may outlast the activity, so a late tick does not build a player for a
    // closing screen.
    if (isFinishing() || isDestroyed()) return;
    createPlayer();
    playWithCurrentMode();
  };

  /**
   * Watchdog for a frozen picture while the player reports that it is
   * playing. The state-based recovery sees nothing wrong in that case,
   * so this samples the current playback position instead; consecutive
   * ticks with no movement trigger a soft recovery.
   */
  private final Runnable freezeWatchdog = new Runnable() {
    @Override
    public void run() {
      if (isFinishing()) return;
      // There is no player during the reconnect grace delay; the tick still reschedules below so
      // that the rebuilt player is watched too.
      if (player != null
          && player.getPlaybackState() == Player.STATE_READY
          && player.isPlaying()
          && player.getPlayerError() == null) {
        long pos = player.getCurrentPosition();
        // After a reset the first tick only records a baseline. A strike does not move the
        // baseline, so positions 10000, 10000, 10000 on three ticks give strikes 1 and 2 and then
        // a recovery, roughly 10 s after the picture stopped.
        if (lastWatchdogPosMs >= 0 && pos <= lastWatchdogPosMs) {
          freezeStrikes++;
          // Two ticks in a row without movement count as a freeze,
          // a single one does not.
          if (freezeStrikes >= 2) {
            freezeStrikes = 0;
            // This releases the player. Later ticks see null and skip until reconnectRunnable
            // rebuilds it.
            performRecovery(false);
          }
        } else {
          freezeStrikes = 0;
          lastWatchdogPosMs = pos;
        }
      }
      // When performRecovery gives up from inside this tick, it removes pending callbacks before
      // this line runs. The counter, now above the maximum, is what stops the tick from reposting
      // itself.
      if (recoveryAttempt <= MAX_RECOVERY_ATTEMPTS) {
        handler.postDelayed(this, FREEZE_CHECK_MS);
      }
    }
  };

  private final Player.Listener playbackListener = new Player.Listener() {
    @Override
    public void onPlaybackStateChanged(int playbackState) {
      // A healthy stream clears every counter and cancels any queued stall check, so past failures
      // do not count toward giving up.
      if (playbackState == Player.STATE_READY) {
        recoveryAttempt = 0;
        lastCheckMs = -1;
        lastBufferedMs = -1;
        lastWatchdogPosMs = -1;
        freezeStrikes = 0;
        handler.removeCallbacks(recoverFromStall);
        message.setText("");
      } else if (playbackState == Player.STATE_BUFFERING) {
        message.setText("Buffering stream...");
        // Each entry into buffering restarts the 30 s timer, replacing any earlier pending check.
        scheduleRecovery(STALL_RECOVERY_MS);
      } else if (playbackState == Player.STATE_ENDED) {
        message.setText("Reconnecting live stream...");
        scheduleRecovery(ENDED_RECOVERY_MS);
      }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      // Seeks and timeline jumps legitimately move the position —
      // forgetting the freeze baseline keeps the watchdog from
      // misreading one as a frozen frame.
      lastWatchdogPosMs = -1;
      freezeStrikes = 0;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
      // A switch to a forced type rebuilds at once and does not count as a recovery attempt.
      if (tryNextPlaybackMode(error)) return;
      if (recoveryAttempt < MAX_RECOVERY_ATTEMPTS) {
        message.setText("Refreshing stream...");
        // With an error set, recoverPlayback skips the buffered-growth test and goes straight to
        // performRecovery.
        scheduleRecovery(1000);
        return;
      }
      // After MAX_RECOVERY_ATTEMPTS refreshes, everything is cancelled so nothing rebuilds the
      // player behind the error text.
      handler.removeCallbacks(recoverFromStall);
      handler.removeCallbacks(reconnectRunnable);
      handler.removeCallbacks(freezeWatchdog);
      releasePlayer();
      message.setText("Could not play this channel.\n\n" + error.getErrorCodeName() + "\n" + error.getMessage());
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display on while this activity is shown, since a TV stream gets no touch input to
    // wake it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    String name = getIntent().getStringExtra("name");
    streamUrl = getIntent().getStringExtra("url");

    FrameLayout root = new FrameLayout(this);

    playerView = new PlayerView(this);
    playerView.setUseController(true);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
    root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    TextView title = new TextView(this);
    title.setText(name == null ? "Now Playing" : name);
    title.setTextColor(Color.WHITE);
    title.setTextSize(22);
    title.setPadding(28, 24, 28, 24);
    root.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    message = new TextView(this);
    message.setText("Loading stream...");
    message.setTextColor(Color.WHITE);
    message.setTextSize(18);
    // The larger top padding places the status line below the title in the shared FrameLayout.
    message.setPadding(28, 88, 28, 24);
    root.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    setContentView(root);

    createPlayer();
    playWithCurrentMode();
    // The watchdog chain starts once here and then reposts itself.
    handler.postDelayed(freezeWatchdog, FREEZE_CHECK_MS);
  }

  private boolean tryNextPlaybackMode(PlaybackException error) {
    boolean formatProblem =
        error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
            || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;

    // There are at most two switches, 0 to HLS and 1 to MPEG-TS; later format errors use the
    // normal refresh path.
    if (!formatProblem || playbackAttempt >= 2) return false;

    playbackAttempt++;
    if (playbackAttempt == 1) {
      message.setText("Trying HLS mode...");
    } else {
      message.setText("Trying MPEG-TS mode...");
    }
    restartPlayback(true);
    return true;
  }

  private void playWithCurrentMode() {
    // In mode 0 no MIME type is set, so ExoPlayer infers the format from the URI.
    MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
    if (playbackAttempt == 1) {
      builder.setMimeType(MimeTypes.APPLICATION_M3U8);
    } else if (playbackAttempt == 2) {
      builder.setMimeType(MimeTypes.VIDEO_MP2T);
    }
    player.setMediaItem(builder.build());
    player.prepare();
    player.play();
  }

  private void scheduleRecovery(long delayMs) {
    handler.removeCallbacks(recoverFromStall);
    handler.postDelayed(recoverFromStall, delayMs);
  }

  /**
   * Does nothing when the player is released, READY or idle without error. While buffering, the
   * first call only records a baseline and waits another 30 s; a later call that finds more
   * buffered media resets the attempt count and waits again. For example, baseline 20000 ms, then
   * 20000 ms 30 s later, leads to a refresh.
   */
  private void recoverPlayback() {
    if (player == null) return;

    int state = player.getPlaybackState();
    ExoPlaybackException error = player.getPlayerError();
    if (state != Player.STATE_BUFFERING && state != Player.STATE_ENDED && error == null) return;

    // If buffered media is still increasing while buffering, let
    // ExoPlayer keep playing instead of restarting the provider session.
    if (state != Player.STATE_ENDED && error == null) {
      long bufferedMs = player.getBufferedPosition();
      long now = SystemClock.elapsedRealtime();
      if (lastCheckMs >= 0 && bufferedMs > lastBufferedMs) {
        recoveryAttempt = 0;
        lastCheckMs = now;
        lastBufferedMs = bufferedMs;
        scheduleRecovery(STALL_RECOVERY_MS);
        return;
      }
      if (lastCheckMs < 0) {
        lastCheckMs = now;
        lastBufferedMs = bufferedMs;
        scheduleRecovery(STALL_RECOVERY_MS);
        return;
      }
      lastCheckMs = now;
      lastBufferedMs = bufferedMs;
    }

    performRecovery(state == Player.STATE_ENDED);
  }

  /**
   * With a limit of 6, calls 1 through 6 reconnect and the 7th gives up, unless a READY state in
   * between resets the count.
   */
  private void performRecovery(boolean ended) {
    recoveryAttempt++;
    if (recoveryAttempt > MAX_RECOVERY_ATTEMPTS) {
      // Stop playing (and free the provider slot) so the user is not
      // silently hammering the server in the background.
      handler.removeCallbacks(recoverFromStall);
      handler.removeCallbacks(reconnectRunnable);
      handler.removeCallbacks(freezeWatchdog);
      releasePlayer();
      message.setText("Could not play this channel.\n\n"
          + "The stream is not responding (the previous session may still be connected).\n"
          + "Wait a moment, press BACK, and try the channel again.");
      return;
    }
    message.setText(ended ? "Reconnecting live stream..." : "Refreshing stream...");
    // Release the old provider connection before creating a new one.
    releasePlayer();
    // While waiting for the grace delay the player is null, so recoverPlayback and the watchdog do
    // nothing.
    handler.postDelayed(reconnectRunnable, RECONNECT_GRACE_MS);
  }

  /**
   * Cancels any pending stall check before replacing playback. With true, the player is rebuilt;
   * with false, the same instance is stopped and emptied.
   */
  private void restartPlayback(boolean rebuildPlayer) {
    handler.removeCallbacks(recoverFromStall);
    if (rebuildPlayer) {
      releasePlayer();
      createPlayer();
    } else {
      player.stop();
      player.clearMediaItems();
    }
    playWithCurrentMode();
  }

  private void createPlayer() {
    // Ask the provider for a fresh TCP connection each time instead of
    // reusing an existing one.
    System.setProperty("http.keepAlive", "false");

    // Connects within 20 s and reads within 60 s, and follows redirects between http and https.
    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20000)
        .setReadTimeoutMs(60000)
        .setUserAgent("IPTVSmartersPlayer/1.0 PelvaNia/0.1");

    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, START_PLAYBACK_BUFFER_MS, REBUFFER_PLAYBACK_BUFFER_MS)
        .setBackBuffer(45000, true)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build();

    // Retry failed loads generously.
    DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(MINIMUM_LOADABLE_RETRY_COUNT);

    DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory);
    mediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);

    player = new ExoPlayer.Builder(this)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLoadControl(loadControl)
        .build();

    // Caps track selection at 1920x1080 and 8 Mbps.
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters()
            .buildUpon()
            .setMaxVideoBitrate(MAX_VIDEO_BITRATE_BPS)
            .setMaxVideoSize(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT)
            .build()
    );

    // The listener is removed again in releasePlayer, so a released player sends no callbacks into
    // this activity.
    player.addListener(playbackListener);
    playerView.setPlayer(player);
  }

  /**
   * Does nothing when no player exists, so it can be called repeatedly.
   */
  private void releasePlayer() {
    if (player != null) {
      player.removeListener(playbackListener);
      player.release();
      player = null;
    }
    if (playerView != null) {
      playerView.setPlayer(null);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pending callbacks are cancelled before release so nothing rebuilds the player while stopped.
    handler.removeCallbacks(recoverFromStall);
    handler.removeCallbacks(reconnectRunnable);
    handler.removeCallbacks(freezeWatchdog);
    releasePlayer();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On first launch onCreate has already built the player, so this only runs after onStop or
    // during a grace delay.
    if (player == null) {
      // A resume during the reconnect grace delay builds the player here, so the pending reconnect
      // and the running watchdog chain are dropped first.
      handler.removeCallbacks(reconnectRunnable);
      handler.removeCallbacks(freezeWatchdog);
      createPlayer();
      playWithCurrentMode();
      handler.postDelayed(freezeWatchdog, FREEZE_CHECK_MS);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Finishing on key up leads to onStop, which releases the player.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }
}
