/*
 * Fetches a playlist URL with a blocking HttpURLConnection and returns the whole body decoded as
 * UTF-8. Any status outside 200 to 299 is thrown as an exception. The finally block disconnects
 * whether reading succeeds or throws.
 */
package com.pelvania;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class PlaylistDownloader {
  private PlaylistDownloader() {}

  public static String download(String playlistUrl) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("User-Agent", "PelvaNia/0.1");

    try {
      connection.connect();
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IllegalStateException("Playlist request failed with HTTP " + code);
      }

      try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        // The body is collected as bytes and decoded only once, so a multi-byte character split
        // across two 16 KB reads still decodes correctly.
        return output.toString(StandardCharsets.UTF_8.name());
      }
    } finally {
      connection.disconnect();
    }
  }
}
