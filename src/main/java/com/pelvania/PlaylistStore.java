/*
 * Persists app state: the raw playlist text in an internal file, and the source URL plus the
 * favorite and hidden sets in SharedPreferences. Favorites and hidden entries are keyed by channel
 * URL, so channels sharing a URL share that state. Export and import round-trip only the
 * preferences as JSON, not the playlist text.
 */
package com.pelvania;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistStore {
  private static final String PREFS = "popzplace_tv";
  private static final String KEY_SOURCE_URL = "source_url";
  private static final String KEY_FAVORITES = "favorites";
  private static final String KEY_HIDDEN = "hidden";
  private static final String PLAYLIST_FILE = "playlist.m3u";

  private final Context context;
  private final SharedPreferences prefs;

  public PlaylistStore(Context context) {
    // Only the application context is kept, so a store that outlives an activity does not hold on
    // to it.
    this.context = context.getApplicationContext();
    this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Each save overwrites the previous file completely.
   */
  public void savePlaylist(String raw) throws Exception {
    File file = new File(context.getFilesDir(), PLAYLIST_FILE);
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(raw.getBytes(StandardCharsets.UTF_8));
    }
  }

  public String readPlaylist() throws Exception {
    File file = new File(context.getFilesDir(), PLAYLIST_FILE);
    // A missing or empty file reads as an empty string.
    if (!file.exists()) return "";
    byte[] data = new byte[(int) file.length()];
    try (FileInputStream input = new FileInputStream(file)) {
      int read = input.read(data);
      if (read <= 0) return "";
    }
    return new String(data, StandardCharsets.UTF_8);
  }

  public void saveSourceUrl(String url) {
    prefs.edit().putString(KEY_SOURCE_URL, url).apply();
  }

  public String getSourceUrl() {
    return prefs.getString(KEY_SOURCE_URL, "");
  }

  /**
   * SharedPreferences sets must not be modified in place, so callers get a copy. The toggles edit
   * that copy and write it back.
   */
  public Set<String> getFavorites() {
    return new HashSet<>(prefs.getStringSet(KEY_FAVORITES, new HashSet<>()));
  }

  public Set<String> getHidden() {
    return new HashSet<>(prefs.getStringSet(KEY_HIDDEN, new HashSet<>()));
  }

  /**
   * Adds the URL when absent and removes it when present, so calling it twice restores the
   * original set.
   */
  public void toggleFavorite(String url) {
    Set<String> favorites = getFavorites();
    if (favorites.contains(url)) favorites.remove(url);
    else favorites.add(url);
    prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply();
  }

  public void toggleHidden(String url) {
    Set<String> hidden = getHidden();
    if (hidden.contains(url)) hidden.remove(url);
    else hidden.add(url);
    prefs.edit().putStringSet(KEY_HIDDEN, hidden).apply();
  }

  public String exportSettingsJson() throws Exception {
    JSONObject root = new JSONObject();
    root.put("version", 1);
    root.put("sourceUrl", getSourceUrl());
    root.put("favorites", toArray(getFavorites()));
    root.put("hidden", toArray(getHidden()));
    return root.toString(2);
  }

  /**
   * A missing sourceUrl keeps the current one. Missing favorites or hidden arrays replace the
   * stored sets with empty ones rather than merging. All three values are written in a single
   * apply.
   */
  public void importSettingsJson(String json) throws Exception {
    JSONObject root = new JSONObject(json);
    String sourceUrl = root.optString("sourceUrl", getSourceUrl());
    prefs.edit()
        .putString(KEY_SOURCE_URL, sourceUrl)
        .putStringSet(KEY_FAVORITES, toSet(root.optJSONArray("favorites")))
        .putStringSet(KEY_HIDDEN, toSet(root.optJSONArray("hidden")))
        .apply();
  }

  private JSONArray toArray(Set<String> values) {
    JSONArray array = new JSONArray();
    for (String value : values) array.put(value);
    return array;
  }

  /**
   * A null array yields an empty set; empty strings are dropped and duplicates collapse.
   */
  private Set<String> toSet(JSONArray array) {
    Set<String> values = new HashSet<>();
    if (array == null) return values;
    for (int i = 0; i < array.length(); i++) {
      String value = array.optString(i, "");
      if (!value.isEmpty()) values.add(value);
    }
    return values;
  }
}
