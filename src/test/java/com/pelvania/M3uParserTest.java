/*
 * Runs a playlist through M3uParser and Channel, and checks each channel's name, group, logo and
 * URL in order.
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class M3uParserTest {
  @Test public void readsNamesGroupsLogosAndUrlsInOrder() {
    // The playlist mixes CRLF endings, a blank line, a skipped #EXTVLCOPT line, and a comma inside
    // a quoted group-title. It also has an empty name that falls back to tvg-name and a URL with
    // no #EXTINF.
    String playlist = "#EXTM3U\r\n"
        + "#EXTINF:-1 tvg-id=\"cnn.us\" tvg-name=\"US | CNN\" tvg-logo=\"http://logos.example/cnn.png\" group-title=\"News, World\",US | CNN\r\n"
        + "http://s/cnn\r\n"
        + "\r\n"
        + "#EXTVLCOPT:http-user-agent=Test\r\n"
        + "#EXTINF:-1 tvg-name=\"UK | BBC One\",\r\n"
        + "http://s/bbc\r\n"
        + "http://s/bare\r\n";
    List<Channel> channels = M3uParser.parse(playlist);
    assertEquals(3, channels.size());
    assertChannel(channels.get(0), "US | CNN", "News, World", "http://logos.example/cnn.png", "http://s/cnn");
    // No group-title is given, so Channel takes "UK" from the "UK | " prefix of the name.
    assertChannel(channels.get(1), "UK | BBC One", "UK", "", "http://s/bbc");
    // The bare URL gets every default that Channel fills in.
    assertChannel(channels.get(2), "Untitled Channel", "Ungrouped", "", "http://s/bare");
  }

  private static void assertChannel(Channel channel, String name, String group, String logo, String url) {
    assertEquals(name, channel.name);
    assertEquals(group, channel.group);
    assertEquals(logo, channel.logo);
    assertEquals(url, channel.url);
  }
}
