/*
 * Test helpers that walk an activity's whole view tree from the window's decor view and collect
 * every TextView in tree order. Lookups by exact text, the channel-row list, clicks and waits are
 * all built on that walk. After each click the main looper is idled, and a wait moves the clock on
 * until the text shows up.
 */
package com.pelvania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finds the views that a user sees by their text, and waits for work on other threads. */
final class Ui {
  private Ui() {}

  static List<TextView> all(Activity activity) {
    List<TextView> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), found);
    return found;
  }

  private static void collect(View view, List<TextView> found) {
    // Button and EditText are TextViews too, so buttons and fields are collected as well.
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
    }
  }

  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    for (TextView view : all(activity)) texts.add(view.getText().toString());
    return texts;
  }

  /** The channel rows shown, as "name\ngroup" labels, top to bottom. */
  static List<String> rows(Activity activity) {
    List<String> rows = new ArrayList<>();
    for (TextView view : all(activity)) {
      String text = view.getText().toString();
      // Channel rows are the only Buttons whose label spans two lines.
      if (view instanceof Button && text.contains("\n")) rows.add(text);
    }
    return rows;
  }

  /** The view whose text is exactly this, or null. */
  static TextView text(Activity activity, String text) {
    // When texts repeat, the first match in tree order wins.
    for (TextView view : all(activity)) if (view.getText().toString().equals(text)) return view;
    return null;
  }

  static void click(Activity activity, String text) {
    TextView view = text(activity, text);
    if (view == null) fail("No view with text " + text);
    view.performClick();
    // Idling runs the work the click posted to the main thread before the caller checks the
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, moving its clock on, until a view shows this text. */
  static void await(Activity activity, String text) throws InterruptedException {
    // Up to 1000 rounds of 50 ms move the clock on by at most 50 simulated seconds, and the real
    // sleep gives background threads time to finish.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (text(activity, text) != null) return;
      Thread.sleep(10);
    }
    fail("No view with text " + text);
  }
}
