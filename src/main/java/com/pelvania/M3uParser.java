/*
 * Turns playlist text into channels in file order, in one pass that carries pending name, group
 * and logo from an #EXTINF line to the next URL line. Attributes come from the part before the
 * name's comma, so a comma inside a quoted value such as group-title="News, World" stays in the
 * group and does not start the name.
 */
package com.pelvania;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an extended M3U playlist in order. Each #EXTINF line gives the next URL line its name,
 * group and logo; absent values go to Channel as null, which normalizes them.
 */
public final class M3uParser {
  /**
   * Matches key="value" pairs whose keys are word characters or hyphens; a value stops at its
   * first double quote.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

  private M3uParser() {}

  public static List<Channel> parse(String content) {
    List<Channel> channels = new ArrayList<>();
    String name = null;
    String group = null;
    String logo = null;
    // Splits on LF or CRLF, so Windows and Unix playlists read the same; trim also removes stray
    // spaces and tabs.
    for (String rawLine : content.split("\r?\n")) {
      String line = rawLine.trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("#EXTINF")) {
        // Each #EXTINF starts fresh, so one entry's group or logo never carries into the next.
        group = null;
        logo = null;
        String tvgName = null;
        // The name follows the first comma outside a quoted attribute value.
        boolean quoted = false;
        int comma = -1;
        for (int i = 0; i < line.length() && comma < 0; i++) {
          char c = line.charAt(i);
          if (c == '"') quoted = !quoted;
          else if (c == ',' && !quoted) comma = i;
        }
        String attributes = comma < 0 ? line : line.substring(0, comma);
        Matcher matcher = ATTRIBUTE.matcher(attributes);
        while (matcher.find()) {
          String key = matcher.group(1).toLowerCase();
          if (key.equals("tvg-name")) tvgName = matcher.group(2);
          else if (key.equals("tvg-logo")) logo = matcher.group(2);
          else if (key.equals("group-title")) group = matcher.group(2);
        }
        // With no comma the name is empty and falls back to tvg-name; for tvg-name="UK | BBC One",
        // with nothing after the comma, the name becomes "UK | BBC One".
        name = comma < 0 ? "" : line.substring(comma + 1).trim();
        if (name.isEmpty()) name = tvgName;
      } else if (!line.startsWith("#")) {
        // Any line not starting with # counts as a URL, so #EXTVLCOPT and #EXTM3U are skipped; a
        // URL with no #EXTINF before it gets a null name.
        channels.add(new Channel(name, group, logo, line));
        // Clearing here keeps a following bare URL from reusing this entry's metadata.
        name = null;
        group = null;
        logo = null;
      }
    }
    return channels;
  }
}
