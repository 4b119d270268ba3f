/*
 * Checks that PlaylistDownloader.download throws an IllegalStateException naming the status for an
 * answer that is not a success.
 */
package com.pelvania;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class PlaylistDownloaderTest {
  @Test public void nonSuccessAnswerThrows() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // A length of -1 sends no body, so the 302 carries only its status.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/list.m3u";
      // The 302 is not followed, and the test expects the status code in the message.
      Exception error = assertThrows(IllegalStateException.class, () -> PlaylistDownloader.download(url));
      assertTrue(error.getMessage().contains("HTTP 302"));
    } finally {
      server.stop(0);
    }
  }
}
