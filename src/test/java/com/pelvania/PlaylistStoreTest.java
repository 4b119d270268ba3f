/*
 * Checks PlaylistStore's settings backup: export, then change, then import must bring the earlier
 * state back. Import replaces the favorite and hidden lists, and keeps the source URL when the
 * backup has none.
 */
package com.pelvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
  @Test public void settingsExportAndImportRoundTrip() throws Exception {
    PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
    store.saveSourceUrl("http://provider.example/list.m3u");
    store.toggleFavorite("http://s/1");
    store.toggleHidden("http://s/2");
    // The backup is taken while the state is one source URL, favorite s/1 and hidden s/2.
    String backup = store.exportSettingsJson();

    store.saveSourceUrl("http://other.example/");
    // Toggling s/1 a second time removes it, and hiding s/3 adds state the backup does not have.
    store.toggleFavorite("http://s/1");
    store.toggleHidden("http://s/3");
    store.importSettingsJson(backup);
    assertEquals("http://provider.example/list.m3u", store.getSourceUrl());
    assertEquals(Collections.singleton("http://s/1"), store.getFavorites());
    // Hidden holds only s/2 after import, which shows that import replaces the list and does not
    // merge into it.
    assertEquals(Collections.singleton("http://s/2"), store.getHidden());
  }

  @Test public void importWithoutListsEmptiesThemAndWithoutSourceUrlKeepsIt() throws Exception {
    PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
    store.saveSourceUrl("http://provider.example/list.m3u");
    store.toggleFavorite("http://s/1");
    store.toggleHidden("http://s/2");
    // A backup with only a version field empties both lists but leaves the saved source URL as it
    // was.
    store.importSettingsJson("{\"version\": 1}");
    assertEquals("http://provider.example/list.m3u", store.getSourceUrl());
    assertTrue(store.getFavorites().isEmpty());
    assertTrue(store.getHidden().isEmpty());
  }
}
