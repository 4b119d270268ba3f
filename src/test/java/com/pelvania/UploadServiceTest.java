/*
 * Robolectric tests that start MainActivity, create UploadService from the intent it asked to
 * start, and then talk to the service's HTTP server on port 8080 over real connections to the
 * loopback address. Each test posts multipart forms or downloads the backup, then checks the
 * answer page, the activity's visible text and the "upload_pending" preferences. The @Before setup
 * must finish before any request, and @After destroys the service after every test.
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
  private ActivityController<MainActivity> screen;
  private MainActivity activity;
  private ServiceController<UploadService> service;
  private String base;

  @Before public void startAppAndService() {
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    activity = screen.get();
    // The host's part: create the service from the intent that MainActivity asked to start.
    service = Robolectric.buildService(UploadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    String status = prefs().getString("server_status", "");
    // The status must already hold an http address with a dotted numeric host on port 8080 once
    // the start command has run; on failure the message shows the status that was found.
    assertTrue(status, status.matches("http://[0-9.]+:8080"));
    // The activity goes through a pause and resume before the status text is looked up on screen.
    screen.pause().resume();
    assertNotNull(Ui.text(activity, status));
    // Requests use the loopback address on the same port rather than the host in the status.
    base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":8080";
  }

  @After public void stopService() {
    service.destroy();
  }

  @Test public void sentPlaylistIsListedAtOnce() throws Exception {
    // The playlist holds two EXTINF entries, so the awaited message reports 2 channels.
    String answer = send("/upload", "list.m3u", "#EXTM3U\r\n#EXTINF:-1,US | CNN\r\nhttp://s/1\r\n#EXTINF:-1,UK | BBC\r\nhttp://s/2\r\n", 200);
    assertTrue(answer, answer.contains("Playlist received"));
    Ui.await(activity, "Saved playlist loaded • 2 channels");
    assertEquals("playlist", prefs().getString("pending_action", ""));
  }

  @Test public void backupDownloadsAndRestoresFavorites() throws Exception {
    PlaylistStore store = new PlaylistStore(activity);
    store.savePlaylist("#EXTINF:-1,US | CNN\nhttp://s/1\n");
    // Toggling once marks the channel as favorite, so the downloaded backup's favorites array
    // starts with its URL.
    store.toggleFavorite("http://s/1");
    HttpURLConnection download = (HttpURLConnection) new URL(base + "/backup").openConnection();
    assertTrue(download.getHeaderField("Content-Disposition").contains(".json"));
    String backup = read(download.getInputStream());
    assertEquals("http://s/1", new JSONObject(backup).getJSONArray("favorites").getString(0));

    // The second toggle clears the favorite, so only the restore can bring the count back to 1.
    store.toggleFavorite("http://s/1");
    assertTrue(send("/restore", "settings.json", backup, 200).contains("Settings restored"));
    Ui.await(activity, "Favorites  1");

    Ui.click(activity, "Backup");
    // After Backup is clicked, some visible text must name the status address.
    assertTrue(Ui.texts(activity).stream().anyMatch(text -> text.contains("Open " + prefs().getString("server_status", "") + " from your phone")));
  }

  @Test public void emptyFormAndBadBackupAreRefused() throws Exception {
    PlaylistStore store = new PlaylistStore(activity);
    store.savePlaylist("kept");
    store.toggleFavorite("http://s/1");
    // An empty file name and body must be refused with 400.
    assertTrue(send("/upload", "", "", 400).contains("No file was sent"));
    assertTrue(send("/restore", "settings.json", "not json", 400).contains("Upload failed"));
    // Both refused requests must leave the saved playlist, the favorite and the pending flag
    // untouched.
    assertEquals("kept", store.readPlaylist());
    assertTrue(store.getFavorites().contains("http://s/1"));
    assertTrue(!prefs().getBoolean("has_pending", false));
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("upload_pending", Context.MODE_PRIVATE);
  }

  /** Posts one file the way the page's forms do, and returns the answer page. */
  private String send(String path, String fileName, String content, int expectedCode) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setDoOutput(true);
    // The body below must use this same boundary and end with the closing "--XyZ--" line.
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    try (OutputStream output = connection.getOutputStream()) {
      output.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
          + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(expectedCode, connection.getResponseCode());
    // For codes of 400 and above HttpURLConnection throws from getInputStream, so the error stream
    // carries the answer page.
    return read(expectedCode < 400 ? connection.getInputStream() : connection.getErrorStream());
  }

  private static String read(InputStream input) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    input.transferTo(output);
    return output.toString(StandardCharsets.UTF_8);
  }
}
