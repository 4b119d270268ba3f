/*
 * Holds one playlist entry as an immutable value whose fields are all trimmed and never null. A
 * missing name becomes "Untitled Channel", and a missing logo or URL becomes an empty string. When
 * no group is given, one is derived from the name in three stages: a short prefix before a
 * separator, then genre keywords, then a bare country prefix, falling back to "Ungrouped".
 */
package com.pelvania;

import java.io.Serializable;

public class Channel implements Serializable {
  public final String name;
  public final String group;
  public final String logo;
  public final String url;

  public Channel(String name, String group, String logo, String url) {
    this.name = name == null || name.trim().isEmpty() ? "Untitled Channel" : name.trim();
    // Derivation reads this.name, which is already trimmed and defaulted. A blank name therefore
    // goes through deriveGroup("Untitled Channel"), matches nothing, and gets "Ungrouped".
    this.group = group == null || group.trim().isEmpty() ? deriveGroup(this.name) : group.trim();
    this.logo = logo == null ? "" : logo.trim();
    this.url = url == null ? "" : url.trim();
  }

  private static String deriveGroup(String channelName) {
    String name = channelName == null ? "" : channelName.trim();
    if (name.isEmpty()) return "Ungrouped";

    String upper = name.toUpperCase();

    // Common provider naming styles:
    // US | CNN
    // US - CNN
    // US: CNN
    // CA | TSN
    // UK | BBC One
    String[] separators = new String[] { " | ", " - ", ": " };
    // Separators are tried in this order, and the first usable prefix wins. For "US | CNN", the
    // index is 2, the prefix is "US", and normalizeGroup returns "US".
    for (String sep : separators) {
      int idx = name.indexOf(sep);
      // Because the name is trimmed, a separator cannot sit at index 0. The upper bound keeps the
      // prefix within the 24 characters isUsefulPrefix allows.
      if (idx > 0 && idx <= 24) {
        String prefix = name.substring(0, idx).trim();
        if (isUsefulPrefix(prefix)) return normalizeGroup(prefix);
      }
    }

    // Channel-name heuristics. The leading space lets a keyword also match at the start of the name.
    String spaced = " " + upper;
    // Order decides overlaps: "PPV NFL" gives "PPV", and "ESPN NEWS" gives "Sports" because sports
    // is tested before news.
    if (upper.contains("PPV")) return "PPV";
    if (upper.contains(" ESPN") || upper.startsWith("ESPN") || spaced.contains(" SPORTS") || spaced.contains(" NFL") || spaced.contains(" NBA") || spaced.contains(" MLB") || spaced.contains(" NHL")) return "Sports";
    if (upper.contains(" NEWS") || upper.endsWith("NEWS") || upper.contains(" ABC NEWS") || upper.contains(" CBS NEWS") || upper.contains("NBC NEWS")) return "News";
    if (spaced.contains(" MOVIE") || spaced.contains(" CINEMA") || spaced.contains(" HBO") || spaced.contains(" SHOWTIME")) return "Movies";
    if (spaced.contains(" KIDS") || spaced.contains(" DISNEY") || spaced.contains(" NICKELODEON") || spaced.contains(" CARTOON")) return "Kids";

    // Country prefix without a separator: US CNN, CA TSN, UK BBC One.
    if (upper.startsWith("US ") || upper.startsWith("USA ")) return "US";
    if (upper.startsWith("UK ")) return "UK";
    if (upper.startsWith("CA ") || upper.startsWith("CANADA ")) return "Canada";

    // A name such as "101 - CNN" lands here, because its all-digit prefix is rejected and no
    // keyword matches.
    return "Ungrouped";
  }

  /**
   * Rejects prefixes shorter than 2 or longer than 24 characters, the bare words http and https,
   * and pure digits.
   */
  private static boolean isUsefulPrefix(String prefix) {
    if (prefix.length() < 2 || prefix.length() > 24) return false;
    String lower = prefix.toLowerCase();
    if (lower.equals("http") || lower.equals("https")) return false;
    if (lower.matches("\\d+")) return false;
    return true;
  }

  /**
   * Matching ignores case, so "usa" gives "US" and "ca" gives "Canada". Unlisted prefixes keep
   * their original casing, trimmed.
   */
  private static String normalizeGroup(String g) {
    String upper = g.trim().toUpperCase();
    if (upper.equals("USA")) return "US";
    if (upper.equals("U.S.") || upper.equals("U.S")) return "US";
    if (upper.equals("CA")) return "Canada";
    if (upper.equals("UK")) return "UK";
    if (upper.equals("PPV")) return "PPV";
    if (upper.equals("24/7") || upper.equals("24-7")) return "24/7";
    return g.trim();
  }
}
