/*
 * Starts a NanoHTTPD server on port 8080 when the service is created and stops it when the service
 * is destroyed. Creation writes the reachable address, or the start error, to "server_status",
 * then runs the service in the foreground behind an ongoing notification. Each request is handled
 * in serve: GET /backup returns the settings JSON, and POST /upload or /restore reads the
 * multipart "file" part into PlaylistStore. A POST that succeeds sets the pending flags and
 * broadcasts. Every other request gets the form page.
 */
package com.pelvania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Foreground service with a small web page on the local network: a phone or computer sends a
 * playlist or a settings backup there, or downloads the backup. The work is left in the
 * "upload_pending" preferences and announced with PLAYLIST_UPDATED for MainActivity.
 */
public class UploadService extends Service {
  private static final int PORT = 8080;
  private static final String CHANNEL_ID = "upload_server";
  private static final String PLAYLIST_UPDATED = "com.popzplace.tv.PLAYLIST_UPDATED";
  private static final String FORM_PAGE = "<h2>Send a playlist</h2>"
      + "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">"
      + "<input type=\"file\" name=\"file\" accept=\".m3u,.m3u8,.txt\"> <button>Send playlist</button></form>"
      + "<h2>Settings</h2><p><a href=\"/backup\">Download settings backup</a></p>"
      + "<form method=\"post\" action=\"/restore\" enctype=\"multipart/form-data\">"
      + "<input type=\"file\" name=\"file\" accept=\".json\"> <button>Restore Settings</button></form>";

  /**
   * Stays null when the server could not start, which is why onDestroy checks it.
   */
  private UploadServer server;

  @Override public void onCreate() {
    super.onCreate();
    String status;
    try {
      server = new UploadServer();
      // The second argument makes the server threads daemon threads, so they never keep the
      // process alive on their own.
      server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
      status = "http://" + lanAddress() + ":" + PORT;
    } catch (IOException e) {
      server = null;
      // A bind failure, for example when the port is taken, does not stop the service; the message
      // takes the URL's place in both the preferences and the notification.
      status = "Upload server unavailable: " + e.getMessage();
    }
    // Written on both paths, so the preference always holds either a URL or an error.
    getSharedPreferences("upload_pending", MODE_PRIVATE).edit().putString("server_status", status).apply();

    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Upload server", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("Send playlists from a phone at " + status)
        .setOngoing(true)
        .build();
    // Android Q and later take a foreground service type, and this service declares data sync;
    // older releases use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(1, notification);
    }
  }

  @Override public void onDestroy() {
    if (server != null) server.stop();
    super.onDestroy();
  }

  /**
   * The service is only started, never bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /** The first IPv4 address of an interface that is up and not loopback. */
  private static String lanAddress() throws IOException {
    // Interfaces are taken in the order the system lists them, and IPv6 addresses are skipped. If
    // nothing qualifies, the loopback address is used, and that address can be reached only from
    // the device itself.
    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
      for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
        if (address instanceof Inet4Address) return address.getHostAddress();
      }
    }
    return InetAddress.getLoopbackAddress().getHostAddress();
  }

  private class UploadServer extends NanoHTTPD {
    UploadServer() {
      super(PORT);
    }

    @Override public Response serve(IHTTPSession session) {
      String uri = session.getUri();
      // A new store is built for each request, and requests may run on NanoHTTPD's worker threads.
      PlaylistStore store = new PlaylistStore(UploadService.this);
      try {
        // Only a GET to /backup downloads; Content-Disposition makes browsers save it as a file
        // and not show it.
        if (Method.GET.equals(session.getMethod()) && "/backup".equals(uri)) {
          Response response = newFixedLengthResponse(Response.Status.OK, "application/json", store.exportSettingsJson());
          response.addHeader("Content-Disposition", "attachment; filename=\"channel-hub-settings.json\"");
          return response;
        }
        boolean playlist = "/upload".equals(uri);
        // Any other method and path pair, such as GET /upload or POST /, falls through to the
        // form.
        if (!Method.POST.equals(session.getMethod()) || !(playlist || "/restore".equals(uri))) {
          return page(Response.Status.OK, FORM_PAGE);
        }
        Map<String, String> files = new HashMap<>();
        // parseBody writes each file part to a temporary file and puts that file's path in the map
        // under the field name.
        session.parseBody(files);
        // An empty file part leaves "" as its path.
        String path = files.get("file");
        // The file is decoded as UTF-8 whatever encoding the sender used.
        String text = path == null || path.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // A file holding only whitespace counts as no file and gets a 400.
        if (text.trim().isEmpty()) {
          return page(Response.Status.BAD_REQUEST, "<p>No file was sent. Choose a file and try again.</p>");
        }
        // importSettingsJson parses the whole file before it changes anything.
        if (playlist) store.savePlaylist(text); else store.importSettingsJson(text);
        // The pending flags are written only after the store call returns, so an import that
        // throws leaves them untouched.
        SharedPreferences pending = getSharedPreferences("upload_pending", MODE_PRIVATE);
        pending.edit().putBoolean("has_pending", true).putString("pending_action", playlist ? "playlist" : "backup").apply();
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(PLAYLIST_UPDATED).setPackage(getPackageName()));
        return page(Response.Status.OK, playlist ? "<p>Playlist received. The TV lists it now.</p>" : "<p>Settings restored. The TV shows your favorites and hidden channels.</p>");
      } catch (Exception e) {
        // Every exception becomes a 400 page. The message is HTML-escaped, and String.valueOf
        // turns a null message into "null" so htmlEncode gets a string.
        return page(Response.Status.BAD_REQUEST, "<p>Upload failed: " + TextUtils.htmlEncode(String.valueOf(e.getMessage())) + "</p>");
      }
    }

    /**
     * Wraps any body in the full page with a mobile viewport and a Back link to the form.
     */
    private Response page(Response.Status status, String body) {
      return newFixedLengthResponse(status, MIME_HTML, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
          + "<title>Channel Hub</title></head><body><h1>Channel Hub</h1>" + body + "<p><a href=\"/\">Back</a></p></body></html>");
    }
  }
}
