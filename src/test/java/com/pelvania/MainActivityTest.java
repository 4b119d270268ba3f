package com.pelvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,US | CNN\nhttp://s/1\n#EXTINF:-1,UK | BBC One\nhttp://s/2\n";

  @Test public void startShowsHeaderAndStartsUploadServiceThenListsPendingUpload() {
    Application app = RuntimeEnvironment.getApplication();
    new PlaylistStore(app).saveSourceUrl("http://provider.example/list.m3u");

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(Ui.text(activity, "Channel Hub 0.1"));
    assertNotNull(Ui.text(activity, "Add your M3U playlist"));
    assertNotNull(Ui.text(activity, "http://provider.example/list.m3u"));
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(UploadService.class.getName(), service.getComponent().getClassName());

    app.getSharedPreferences("upload_pending", Context.MODE_PRIVATE).edit()
        .putBoolean("has_pending", true).putString("pending_playlist", PLAYLIST).apply();
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(Ui.text(next, "Saved playlist loaded • 2 channels"));
    assertNotNull(Ui.text(next, "UK  1"));
  }
}
