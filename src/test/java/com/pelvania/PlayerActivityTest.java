/*
 * Runs PlayerActivity against loopback HTTP servers that never deliver a playable stream. The main
 * looper's simulated clock is moved on while real threads get time to sleep. One test follows
 * stall reconnects, the freeze watchdog, and a pause and resume during a reconnect. The other
 * follows the fallback through HLS and MPEG-TS modes to the final error, then checks that Back
 * closes the screen.
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
  /**
   * Builds the player for channel "CNN" at the server's /live path; the activity is only created,
   * and callers choose when to start and resume it.
   */
  private static ActivityController<PlayerActivity> player(HttpServer server) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
        .putExtra("name", "CNN")
        .putExtra("url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/live");
    return Robolectric.buildActivity(PlayerActivity.class, intent).create();
  }

  /** Runs the main looper until the screen has a player (or none, during a reconnect's grace delay). */
  private static void awaitPlayer(PlayerView view, boolean present) throws InterruptedException {
    // Up to 3000 rounds of 100 ms move the clock on by at most 300 simulated seconds; the short
    // real sleep lets ExoPlayer's own threads move forward.
    for (int i = 0; i < 3000 && (view.getPlayer() != null) != present; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(5);
    }
    assertEquals(present, view.getPlayer() != null);
  }

  @Test public void reconnectsKeepTheFreezeWatchdogAndAResumeKeepsOnePlayer() throws Exception {
    // Headers and then no data: each player only buffers, so each reconnect comes from the stall
    // check.
    CountDownLatch done = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      // A length of 0 makes the response chunked, and the latch keeps the body from ever arriving,
      // so the player stays in buffering.
      exchange.sendResponseHeaders(200, 0);
      try { done.await(); } catch (InterruptedException ignored) {}
      exchange.close();
    });
    server.start();
    try {
      ActivityController<PlayerActivity> controller = player(server).start().resume();
      PlayerActivity activity = controller.get();
      // The PlayerView is found by its place, as the first child of the screen's root layout.
      PlayerView view = (PlayerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
      for (int reconnect = 0; reconnect < 2; reconnect++) {
        awaitPlayer(view, false);
        awaitPlayer(view, true);
      }
      // A watchdog tick falls in the second reconnect's grace delay; its chain must still run.
      Handler handler = (Handler) field(activity, "handler");
      // The handler and watchdog are read through their private field names, so renaming either
      // field breaks this check.
      assertTrue(handler.hasCallbacks((Runnable) field(activity, "freezeWatchdog")));

      awaitPlayer(view, false);
      // A pause and resume while no player exists must leave exactly one player, and the same one
      // must stay for five simulated seconds.
      controller.pause().resume();
      Player resumed = view.getPlayer();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      assertSame(resumed, view.getPlayer());
      controller.pause().stop().destroy();
    } finally {
      done.countDown();
      server.stop(0);
    }
  }

  /**
   * getDeclaredField looks only at the exact runtime class, not its superclasses.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test public void fallsBackThroughModesThenGivesUpAndBackCloses() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = new byte[4096];
      // 4096 bytes of repeating letters, a complete answer that is not media in any format tried.
      for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      ActivityController<PlayerActivity> controller = player(server);
      PlayerActivity activity = controller.get();
      List<String> messages = new ArrayList<>();
      // The player screen stacks the video, the title and then the message.
      ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      ((TextView) root.getChildAt(2)).addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) { messages.add(s.toString()); }
      });
      controller.start().resume();
      // ExoPlayer works on its own threads; the main looper's clock runs the reconnect delays.
      for (int i = 0; i < 3000 && !String.join("|", messages).contains("Could not play this channel."); i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(5);
      }
      // The messages are recorded as the activity shows them, and HLS must be tried before
      // MPEG-TS.
      int hls = messages.indexOf("Trying HLS mode...");
      int mpegTs = messages.indexOf("Trying MPEG-TS mode...");
      assertTrue(messages.toString(), hls >= 0 && mpegTs > hls);
      // The HLS and MPEG-TS players buffer, then six reconnects do.
      assertEquals(8, Collections.frequency(messages, "Buffering stream..."));
      assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("Could not play this channel."));

      // Back is sent as a down and then an up, and together they must finish the activity.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(activity.isFinishing());
    } finally {
      server.stop(0);
    }
  }
}
