/*
 * Drives MainActivity in Robolectric the way a user would, through visible texts, clicks, key
 * events and focus, using the Ui helpers. Each test seeds PlaylistStore, which shares the
 * application's storage with the activity, then starts the activity and checks the texts and rows
 * it shows. URL loads use a loopback HTTP server, and Ui.await runs the main looper until the
 * background result appears.
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, driven through its buttons and keys. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * There are four channels: two with group-title "News", one with "Local", and one with no group,
   * whose group comes from its "UK | " name.
   */
  private static final String PLAYLIST = "#EXTM3U\n"
      + "#EXTINF:-1 group-title=\"News\",Fox News\nhttp://s/fox\n"
      + "#EXTINF:-1 group-title=\"News\",CNN\nhttp://s/cnn\n"
      + "#EXTINF:-1 group-title=\"Local\",Local CBS Newsroom\nhttp://s/cbs\n"
      + "#EXTINF:-1,UK | BBC One\nhttp://s/bbc\n";

  private PlaylistStore store;

  /**
   * The store and the activity share the application's preferences, so anything saved here is what
   * the activity reads at start.
   */
  @Before public void setUp() {
    store = new PlaylistStore(RuntimeEnvironment.getApplication());
  }

  private MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The playlist is saved first, so the activity lists it at start.
   */
  private MainActivity startWith(String playlist) throws Exception {
    store.savePlaylist(playlist);
    return start();
  }

  /**
   * Fields are found by hint text because they have no text of their own; an unknown hint fails
   * the test.
   */
  private static EditText field(Activity activity, String hint) {
    for (TextView view : Ui.all(activity)) {
      if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) return (EditText) view;
    }
    throw new AssertionError("No field " + hint);
  }

  /**
   * Each text must appear after the one before it. indexOf returns -1 for a missing text, so a
   * missing text always fails.
   */
  private static void assertOrder(Activity activity, String... texts) {
    List<String> shown = Ui.texts(activity);
    int last = -1;
    for (String text : texts) {
      int index = shown.indexOf(text);
      assertTrue(text + " in " + shown, index > last);
      last = index;
    }
  }

  @Test public void startShowsHeaderAndStartsUploadServiceThenListsPendingUpload() {
    new PlaylistStore(RuntimeEnvironment.getApplication()).saveSourceUrl("http://provider.example/list.m3u");
    MainActivity activity = start();
    assertNotNull(Ui.text(activity, "Channel Hub 0.1"));
    assertNotNull(Ui.text(activity, "Add your M3U playlist"));
    assertNotNull(Ui.text(activity, "http://provider.example/list.m3u"));
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(UploadService.class.getName(), service.getComponent().getClassName());

    // Pending work is left the way the upload service leaves it, and a second start must then list
    // those four channels.
    activity.getSharedPreferences("upload_pending", Context.MODE_PRIVATE).edit()
        .putBoolean("has_pending", true).putString("pending_playlist", PLAYLIST).apply();
    MainActivity next = start();
    assertNotNull(Ui.text(next, "Saved playlist loaded • 4 channels"));
    // The sidebar shows labels as the name, two spaces, then the count.
    assertNotNull(Ui.text(next, "UK  1"));
  }

  @Test public void loadUrlListsSavesAndKeepsChannelsOnErrors() throws Exception {
    CountDownLatch slow = new CountDownLatch(1);
    // Port 0 lets the system pick a free port. The cached pool lets /slow.m3u block on the latch
    // while /list.m3u is still answered.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      byte[] body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
      if (exchange.getRequestURI().getPath().equals("/slow.m3u")) {
        try { slow.await(); } catch (InterruptedException ignored) {}
        body = "#EXTM3U\n#EXTINF:-1,Slow\nhttp://s/slow\n".getBytes(StandardCharsets.UTF_8);
      }
      // /missing.m3u still sends the playlist body, but with status 404.
      boolean found = !exchange.getRequestURI().getPath().equals("/missing.m3u");
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    try {
      MainActivity activity = start();
      EditText url = field(activity, "https://provider.example.com/get.php?type=m3u_plus");
      url.setText(base + "/list.m3u");
      Ui.click(activity, "Load URL");
      Ui.await(activity, "Playlist loaded from URL • 4 channels");
      assertOrder(activity, "Favorites  0", "Local  1", "News  2", "All Channels  4", "UK  1", "Hidden  0");
      // The loaded URL was saved, so a fresh start fills the field with it.
      assertEquals(base + "/list.m3u", field(start(), "https://provider.example.com/get.php?type=m3u_plus").getText().toString());

      url.setText("");
      Ui.click(activity, "Load URL");
      // An empty field only shows a toast and starts no request.
      assertEquals("Paste your provider M3U URL first", ShadowToast.getTextOfLatestToast());
      url.setText(base + "/missing.m3u");
      Ui.click(activity, "Load URL");
      Ui.await(activity, "URL load failed");
      // A failed load keeps the channels it already had.
      assertNotNull(Ui.text(activity, "All Channels  4"));

      // An older load that is still reading loses to the newer one.
      url.setText(base + "/slow.m3u");
      Ui.click(activity, "Load URL");
      url.setText(base + "/list.m3u");
      Ui.click(activity, "Load URL");
      Ui.await(activity, "Playlist loaded from URL • 4 channels");
      slow.countDown();
      // After the slow response is released, the sleep and idle give its late result time to reach
      // the main thread; the status, saved URL and saved playlist must still be the newer load's.
      Thread.sleep(500);
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(Ui.text(activity, "Playlist loaded from URL • 4 channels"));
      assertEquals(base + "/list.m3u", store.getSourceUrl());
      assertEquals(PLAYLIST, store.readPlaylist());
    } finally {
      slow.countDown();
      server.stop(0);
    }
  }

  @Test public void loadFileListsThePickedFileAndKeepsIt() throws Exception {
    File file = File.createTempFile("picked", ".m3u");
    // The picked file uses CRLF endings, so parsing a file from disk is covered for that case too.
    Files.write(file.toPath(), PLAYLIST.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
    MainActivity activity = start();
    Ui.click(activity, "Load File");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // The picker's result is answered with a file URI, the way a document picker hands one back.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Ui.await(activity, "Playlist loaded from file • 4 channels");
    // A fresh start restores the picked playlist from storage.
    assertNotNull(Ui.text(start(), "Saved playlist loaded • 4 channels"));
  }

  @Test public void browsePagesGroupsStepsAndDescribes() throws Exception {
    StringBuilder playlist = new StringBuilder(PLAYLIST);
    // 83 more News entries plus Fox News and CNN make News 85, so the first page shows 80 rows and
    // the load-more label reads "80 / 85".
    for (int i = 0; i < 83; i++) playlist.append("#EXTINF:-1 group-title=\"News\",News ").append(i).append("\nhttp://n/").append(i).append('\n');
    MainActivity activity = startWith(playlist.toString());
    Ui.click(activity, "News  85");
    assertEquals(80, Ui.rows(activity).size());
    Ui.click(activity, "Load more channels  80 / 85");
    assertEquals(85, Ui.rows(activity).size());
    // Once every row is shown, the load-more button goes away.
    assertNull(Ui.text(activity, "Load more channels  80 / 85"));

    TextView favorites = Ui.text(activity, "Favorites  0");
    // D-pad down from the first sidebar entry moves focus to the next entry, Local.
    favorites.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    assertTrue(Ui.text(activity, "Local  1").isFocused());

    Ui.text(activity, "CNN\nNews").requestFocus();
    // Focusing a row shows a details text with the name, a blank line, the group and the favorite
    // state.
    assertTrue(Ui.texts(activity).stream().anyMatch(text -> text.startsWith("CNN\n\nGroup: News\nFavorite: no")));
  }

  @Test public void searchMatchesNameAndGroupWithoutHiddenAndClears() throws Exception {
    // Fox News is hidden before start. "news" then matches CNN by its group and Local CBS Newsroom
    // by its name, while Fox News stays out of the results.
    store.toggleHidden("http://s/fox");
    MainActivity activity = startWith(PLAYLIST);
    EditText search = field(activity, "Search all channels");
    Ui.click(activity, "Search");
    assertEquals("Type something to search", ShadowToast.getTextOfLatestToast());
    assertNull(Ui.text(activity, "Search Results"));

    search.setText("news");
    Ui.click(activity, "Search");
    assertNotNull(Ui.text(activity, "Search Results"));
    assertEquals(Arrays.asList("CNN\nNews", "Local CBS Newsroom\nLocal"), Ui.rows(activity));
    Ui.click(activity, "Clear");
    assertNull(Ui.text(activity, "Search Results"));
    assertEquals("", search.getText().toString());
  }

  @Test public void favoritesToggleListAndSortAcrossStarts() throws Exception {
    // Two favorites are set before start, and the long-click on CNN adds a third, so Favorites
    // reads 3.
    store.toggleFavorite("http://s/fox");
    store.toggleFavorite("http://s/cbs");
    MainActivity activity = startWith(PLAYLIST);
    Ui.click(activity, "News  2");
    Ui.text(activity, "CNN\nNews").performLongClick();
    Ui.click(activity, "Favorites  3");
    // Favorite rows carry a "[FAV] " prefix. The next two clicks move through the sort modes, and
    // the test expects each order shown.
    assertEquals(Arrays.asList("[FAV] CNN\nNews", "[FAV] Fox News\nNews", "[FAV] Local CBS Newsroom\nLocal"), Ui.rows(activity));
    Ui.click(activity, "Fav Sort: A-Z");
    assertEquals(Arrays.asList("[FAV] Local CBS Newsroom\nLocal", "[FAV] CNN\nNews", "[FAV] Fox News\nNews"), Ui.rows(activity));
    Ui.click(activity, "Fav Sort: Network");
    assertEquals(Arrays.asList("[FAV] Fox News\nNews", "[FAV] CNN\nNews", "[FAV] Local CBS Newsroom\nLocal"), Ui.rows(activity));

    // After a restart the sort label still reads "Playlist". Clicking Favorite toggles the
    // selected channel, Fox News, out of the favorites.
    activity = start();
    assertNotNull(Ui.text(activity, "Fav Sort: Playlist"));
    Ui.click(activity, "Favorite");
    assertEquals(Arrays.asList("[FAV] CNN\nNews", "[FAV] Local CBS Newsroom\nLocal"), Ui.rows(activity));
  }

  @Test public void hideMovesAChannelToHiddenOnlyAndBack() throws Exception {
    MainActivity activity = startWith(PLAYLIST);
    Ui.click(activity, "News  2");
    // The action applies to the selected channel, the first News row, Fox News. News, All Channels
    // and Hidden all update at once.
    Ui.click(activity, "Hide / Unhide");
    assertOrder(activity, "News  1", "All Channels  3", "Hidden  1");
    Ui.click(activity, "Hidden  1");
    assertEquals(Arrays.asList("Fox News\nNews"), Ui.rows(activity));

    // Releasing MENU on a hidden row unhides it, and the idle lets the refresh run.
    Ui.text(activity, "Fox News\nNews").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    shadowOf(Looper.getMainLooper()).idle();
    assertOrder(activity, "News  2", "All Channels  4", "Hidden  0");
  }

  @Test public void playSelectedAndRowClickOpenThePlayer() throws Exception {
    MainActivity activity = startWith(PLAYLIST);
    Ui.click(activity, "News  2");
    // Play Selected sends the selected channel's name and URL as "name" and "url" extras to
    // PlayerActivity.
    Ui.click(activity, "Play Selected");
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("Fox News", play.getStringExtra("name"));
    assertEquals("http://s/fox", play.getStringExtra("url"));

    // Clicking a row plays that row's channel.
    Ui.click(activity, "CNN\nNews");
    assertEquals("http://s/cnn", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
  }
}
