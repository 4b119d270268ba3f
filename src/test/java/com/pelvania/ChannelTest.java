/*
 * Checks that Channel's constructor trims and fills its fields, and how it picks a group from the
 * name. A name prefix before " | ", " - " or ": " is tried first. A refused prefix falls through
 * to keyword rules, and anything left unmatched is "Ungrouped".
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelTest {
  /**
   * Only a name is given, so the group shown comes from the name rules alone.
   */
  private static String group(String name) {
    return new Channel(name, null, null, null).group;
  }

  @Test public void separatorPrefixesGiveNormalizedGroupsInSeparatorOrder() {
    // Prefixes are normalized, so "usa" gives "US" and "CA" gives "Canada".
    assertEquals("US", group("usa | CNN"));
    assertEquals("Canada", group("CA: TSN"));
    assertEquals("24/7", group("24-7 - Seinfeld"));
    // " | " is tried first wherever it stands, then " - ", then ": ".
    assertEquals("Sports - Live", group("Sports - Live | Extra"));
    assertEquals("UK: BBC", group("UK: BBC - One"));
    // A prefix this long is refused, and no keyword matches, so the result is Ungrouped.
    assertEquals("Ungrouped", group("An overly long provider prefix - CNN"));
  }

  @Test public void refusedPrefixesFallThroughToKeywordRules() {
    // The prefix "101" is refused, and the keyword "News" then decides.
    assertEquals("News", group("101 - CNN News"));
    assertEquals("Sports", group("X | ESPN2"));
    assertEquals("Ungrouped", group("http: stream"));
  }

  @Test public void keywordRulesPutPpvBeforeSportsThenCountryPrefixes() {
    assertEquals("PPV", group("Big NFL PPV Event"));
    assertEquals("Sports", group("Fox Sports 1"));
    assertEquals("Movies", group("Star HBO"));
    assertEquals("Kids", group("Toon Disney"));
    assertEquals("US", group("USA Weather"));
    assertEquals("Canada", group("CANADA Weather"));
    assertEquals("Ungrouped", group("Weather Now"));
  }

  @Test public void namesAndMissingFieldsAreNormalized() {
    // A blank group becomes "Ungrouped" and a null logo becomes "". The name and URL are trimmed.
    Channel channel = new Channel("  CNN  ", "  ", null, " http://s/1 ");
    assertEquals("CNN", channel.name);
    assertEquals("Ungrouped", channel.group);
    assertEquals("", channel.logo);
    assertEquals("http://s/1", channel.url);
    assertEquals("Untitled Channel", new Channel(" ", "News", "", "").name);
  }
}
