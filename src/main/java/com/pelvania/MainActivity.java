/*
 * Runs a three-panel, remote-driven screen that loads an M3U playlist and shows its channels by
 * group, with paging, search, favorites and hidden channels. A playlist can come from a typed URL,
 * a picked document, the stored copy, or an upload left in the "upload_pending" preferences. Each
 * source ends in setPlaylist, which parses the text into channels. buildGroups then orders them
 * into grouped, renderGroups makes one button per group, and showGroup draws the rows of
 * currentGroup. Background loaders only read and save, then post setPlaylist to the UI thread. Any
 * favorite or hidden toggle must rebuild the groups, redraw the group buttons, then re-show the
 * group or re-run the search.
 */
package com.pelvania;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private static final int REQUEST_PICK_M3U = 100;
    /**
     * Number of channel rows drawn per group before a "Load more" button appears; each press of
     * that button adds this many again.
     */
    private static final int PAGE_SIZE = 80;
    /**
     * Key for the search view; it is never put into grouped, so showGroup and getVisibleChannels
     * test for it and read searchResults instead.
     */
    private static final String SEARCH_GROUP = "Search Results";
    /**
     * Preferences file that holds only the favorites sort mode, under "sort_mode".
     */
    private static final String FAVORITES_UI_PREFS = "favorites_ui";
    private PlaylistStore store;
    // Read by the workers to tell whether a newer load has replaced them.
    private volatile Thread fileLoadThread;
    /**
     * Same role for URL downloads; it is kept apart from fileLoadThread, so starting one kind of
     * load never cancels the other.
     */
    private volatile Thread urlLoadThread;
    private BroadcastReceiver playlistUpdateReceiver;
    /**
     * Every parsed channel of the current playlist, hidden ones included; runSearch scans this
     * list directly.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Group buttons in display order; a button's index here is what its D-pad handler uses to move
     * focus to its neighbours.
     */
    private final List<Button> groupButtons = new ArrayList<>();
    /**
     * Display order of the group list is the insertion order set by buildGroups, which
     * LinkedHashMap keeps.
     */
    private final Map<String, List<Channel>> grouped = new LinkedHashMap<>();
    private final List<Channel> searchResults = new ArrayList<>();
    /**
     * Rows drawn per group key; a missing key means PAGE_SIZE. Cleared for each new playlist so
     * paging starts over.
     */
    private final Map<String, Integer> visibleLimits = new HashMap<>();
    /**
     * Starts on Favorites; showGroup falls back to "All Channels" when this key is not in grouped.
     */
    private String currentGroup = "Favorites";
    /**
     * Channel that the Favorite and Hide buttons act on: the first row when a group is shown, then
     * whichever row gains focus.
     */
    private Channel selectedChannel;
    /**
     * 0 sorts favorites A-Z by name, 1 by network then name, 2 keeps playlist order because
     * sortFavorites leaves the list as built.
     */
    private int favoriteSortMode = 0;
    private LinearLayout groupList;
    private ScrollView groupScroll;
    private Button favoriteSortButton;
    private LinearLayout channelList;
    private TextView status;
    private TextView title;
    private TextView details;
    private EditText urlInput;
    private EditText searchInput;

    /**
     * The store and the sort mode are set before buildUi, which labels the sort button from
     * favoriteSortMode. Views must exist before the URL field is filled and before pending uploads
     * or the saved playlist write into them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new PlaylistStore(this);
        SharedPreferences favoritesUi = getSharedPreferences(FAVORITES_UI_PREFS, MODE_PRIVATE);
        favoriteSortMode = favoritesUi.getInt("sort_mode", 0);
        setContentView(buildUi());
        urlInput.setText(store.getSourceUrl());
        // Reloads the stored playlist whenever the playlist-updated broadcast arrives.
        playlistUpdateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if ("com.popzplace.tv.PLAYLIST_UPDATED".equals(intent.getAction())) {
                    loadSavedPlaylist();
                }
            }
        };
        IntentFilter playlistUpdateFilter = new IntentFilter("com.popzplace.tv.PLAYLIST_UPDATED");
        // From Android 13 the receiver can be registered with RECEIVER_NOT_EXPORTED, which keeps
        // apps other than this one and the system from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistUpdateReceiver, playlistUpdateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistUpdateReceiver, playlistUpdateFilter);
        }
        Intent serviceIntent = new Intent(this, UploadService.class);
        startForegroundService(serviceIntent);
        // Pending uploads are applied before the stored playlist is read, so an uploaded playlist
        // that was just saved is what loadSavedPlaylist reads back.
        processPendingUploads();
        loadSavedPlaylist();
    }

    /**
     * Unregisters the receiver, ignoring the error if it is not registered, then interrupts each
     * loader and waits up to 2 s for it; a worker that is still running checks isFinishing before
     * it touches any view.
     */
    @Override protected void onDestroy() {
        if (playlistUpdateReceiver != null) {
            try { unregisterReceiver(playlistUpdateReceiver); } catch (Exception ignored) {}
            playlistUpdateReceiver = null;
        }
        super.onDestroy();
        if (fileLoadThread != null) {
            fileLoadThread.interrupt();
            try { fileLoadThread.join(2000); } catch (InterruptedException ignored) {}
        }
        if (urlLoadThread != null) {
            urlLoadThread.interrupt();
            try { urlLoadThread.join(2000); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Shows the latest status text the upload service wrote and applies any upload that arrived
     * while this screen was in the background.
     */
    @Override protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("upload_pending", MODE_PRIVATE);
        String serverStatus = prefs.getString("server_status", null);
        if (serverStatus != null) status.setText(serverStatus);
        processPendingUploads();
    }

    /**
     * Only a successful picker result that carries data is handled; data.getData() is the chosen
     * document's Uri.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_M3U || resultCode != RESULT_OK || data == null) {
            return;
        }
        loadFromFile(data.getData());
    }

    /**
     * Reads the whole document as UTF-8 on a background thread. readLine drops each line ending
     * and "\n" is appended after every line, so "\r\n" endings become "\n" and the text always
     * ends in a newline. The content is saved before it is shown.
     */
    private void loadFromFile(Uri uri) {
        status.setText("Reading file...");
        // Interrupting only signals the old worker; the identity check below is what stops its
        // result from being used.
        if (fileLoadThread != null) fileLoadThread.interrupt();
        fileLoadThread = new Thread(() -> {
            try {
                InputStream stream = getContentResolver().openInputStream(uri);
                // A null stream from the resolver is reported as a failed open instead of failing
                // later with an exception.
                if (stream == null) {
                    runOnUiThread(() -> { if (!isFinishing()) status.setText("Could not open file"); });
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // Try-with-resources on an existing variable closes the reader, and the stream
                // under it, even when a read throws.
                try (reader) {
                    while ((line = reader.readLine()) != null) sb.append(line).append("\n");
                }
                String content = sb.toString();
                // Interrupt does not stop a blocking read, so a load that a newer one replaced
                // drops its result here.
                if (Thread.currentThread() != fileLoadThread) return;
                // Saving happens on the worker, so the playlist persists even if the activity
                // finishes before the posted UI update runs.
                store.savePlaylist(content);
                // The activity may be finishing by the time this runnable reaches the UI thread,
                // so views are only touched while it is not.
                runOnUiThread(() -> { if (!isFinishing()) setPlaylist(content, "Playlist loaded from file"); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        status.setText("File load failed");
                        toast(e.getMessage());
                    }
                });
            }
        });
        fileLoadThread.start();
    }

    /**
     * Builds three panels side by side: a fixed 172 dp left column with actions and a scrolling
     * group list, a middle column with URL, search, sort and channel rows, and a details column.
     * The middle and right panels have width 0 and weight 1, so they split the leftover width
     * equally. It also assigns the view fields that every other method writes to.
     */
    private View buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(14));
        root.setBackgroundColor(Color.rgb(16, 20, 22));

        LinearLayout left = panel(172);
        left.addView(label("Channel Hub " + appVersionLabel(), 21, true));
        status = small("Waiting for playlist");
        status.setMaxLines(3);
        status.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(status);
        Button refresh = button("Load URL");
        refresh.setOnClickListener(v -> loadFromUrl());
        left.addView(refresh);
        Button loadFile = button("Load File");
        loadFile.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String[] mimeTypes = {"audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/vnd.apple.mpegurl", "text/plain", "application/octet-stream"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(intent, REQUEST_PICK_M3U);
        });
        left.addView(loadFile);
        Button favorites = button("Favorites");
        favorites.setOnClickListener(v -> showGroup("Favorites"));
        left.addView(favorites);
        Button searchOpen = button("Search All");
        searchOpen.setOnClickListener(v -> {
            searchInput.requestFocus();
            details.setText("Type part of a channel name or group, then choose Search.\n\nExamples: ESPN, CBS, Monterey, PPV, 4K.");
        });
        left.addView(searchOpen);
        Button backup = button("Backup");
        backup.setOnClickListener(v -> showBackupInfo());
        left.addView(backup);
        groupScroll = new ScrollView(this);
        groupScroll.setFillViewport(false);
        // The scroll view itself takes no focus, so D-pad focus lands on the group buttons inside
        // it.
        groupScroll.setFocusable(false);
        groupList = new LinearLayout(this);
        groupList.setOrientation(LinearLayout.VERTICAL);
        groupScroll.addView(groupList);
        // Height 0 with weight 1 lets the group list fill whatever height the left panel has left
        // below its buttons.
        left.addView(groupScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout middle = panel(350);
        title = label("Add your M3U playlist", 22, true);
        middle.addView(title);
        urlInput = new EditText(this);
        urlInput.setSingleLine(true);
        urlInput.setHint("https://provider.example.com/get.php?type=m3u_plus");
        urlInput.setTextColor(Color.WHITE);
        urlInput.setHintTextColor(Color.rgb(117, 129, 126));
        urlInput.setTextSize(14);
        urlInput.setBackgroundResource(R.drawable.focus_bg);
        urlInput.setPadding(dp(12), 0, dp(12), 0);
        middle.addView(urlInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint("Search all channels");
        searchInput.setTextColor(Color.WHITE);
        searchInput.setHintTextColor(Color.rgb(117, 129, 126));
        searchInput.setTextSize(14);
        searchInput.setBackgroundResource(R.drawable.focus_bg);
        searchInput.setPadding(dp(12), 0, dp(12), 0);
        middle.addView(searchInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        LinearLayout searchButtons = new LinearLayout(this);
        searchButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button searchButton = compactButton("Search");
        searchButton.setOnClickListener(v -> runSearch());
        Button clearSearch = compactButton("Clear");
        clearSearch.setOnClickListener(v -> {
            searchInput.setText("");
            showGroup("Favorites");
        });
        searchButtons.addView(searchButton);
        searchButtons.addView(clearSearch);
        // The label reflects the sort mode read in onCreate before this UI was built.
        favoriteSortButton = compactButton(favoriteSortLabel());
        favoriteSortButton.setOnClickListener(v -> cycleFavoriteSort());
        searchButtons.addView(favoriteSortButton);
        middle.addView(searchButtons);
        ScrollView scroll = new ScrollView(this);
        channelList = new LinearLayout(this);
        channelList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(channelList);
        middle.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout right = panel(0);
        details = label("Two import methods are ready:\n\n1. Paste your provider M3U URL and choose Load URL.\n\n2. From a phone or computer on the same Wi-Fi, open the upload address shown on the left and send the downloaded .m3u file.", 15, false);
        right.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button play = button("Play Selected");
        // Plays the first channel of the current view through playFirstVisible, not the focused
        // row.
        play.setOnClickListener(v -> playFirstVisible());
        right.addView(play);
        Button favorite = button("Favorite");
        favorite.setOnClickListener(v -> toggleSelectedFavorite());
        right.addView(favorite);
        Button hide = button("Hide / Unhide");
        hide.setOnClickListener(v -> toggleSelectedHidden());
        right.addView(hide);

        root.addView(left);
        root.addView(middle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return root;
    }

    /**
     * Width is in dp. The layout params set here stay only for the left panel, because the middle
     * and right panels are added to the root with new params that replace them.
     */
    private LinearLayout panel(int width) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        panel.setBackgroundColor(Color.rgb(27, 34, 37));
        // A width of 0 leaves the panel to be sized by its layout weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width == 0 ? 0 : dp(width), LinearLayout.LayoutParams.MATCH_PARENT);
        // A 10 dp right margin separates the left panel from the next one.
        params.setMargins(0, 0, dp(10), 0);
        panel.setLayoutParams(params);
        return panel;
    }

    /**
     * Full-width 46 dp button with a 6 dp top margin, sharing the focus_bg background with the
     * text inputs; group and channel rows are built from it too.
     */
    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setBackgroundResource(R.drawable.focus_bg);
        button.setIncludeFontPadding(true);
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        params.setMargins(0, dp(6), 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Weight 1 with width 0 gives each button in a horizontal row an equal share, so the three
     * search-row buttons get about a third each, less margins.
     */
    private Button compactButton(String text) {
        Button button = button(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1);
        params.setMargins(0, dp(5), dp(6), dp(5));
        button.setLayoutParams(params);
        button.setTextSize(13);
        return button;
    }

    /**
     * setTextSize with a plain number takes sp units; text is left-aligned with 8 dp of padding
     * below.
     */
    private TextView label(String text, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.rgb(246, 240, 232));
        view.setTextSize(sp);
        view.setGravity(Gravity.START);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, 0, 0, dp(8));
        return view;
    }

    private TextView small(String text) {
        TextView view = label(text, 14, false);
        view.setTextColor(Color.rgb(63, 182, 168));
        return view;
    }

    /**
     * Falls back to an empty label when the package lookup throws.
     */
    private String appVersionLabel() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An empty stored playlist leaves the screen as it is, and any exception while reading is
     * shown as "No saved playlist yet".
     */
    private void loadSavedPlaylist() {
        try {
            String saved = store.readPlaylist();
            if (!saved.isEmpty()) setPlaylist(saved, "Saved playlist loaded");
        } catch (Exception e) {
            status.setText("No saved playlist yet");
        }
    }

    private void loadFromUrl() {
        // Surrounding spaces are trimmed, so a URL made only of spaces counts as empty.
        String url = urlInput.getText().toString().trim();
        if (url.isEmpty()) {
            toast("Paste your provider M3U URL first");
            return;
        }
        status.setText("Downloading playlist...");
        if (urlLoadThread != null) urlLoadThread.interrupt();
        urlLoadThread = new Thread(() -> {
            try {
                String content = PlaylistDownloader.download(url);
                // Drops the result when a newer Load URL press has replaced this thread. The URL
                // is saved only after a successful download, so a failed one is not remembered.
                if (Thread.currentThread() != urlLoadThread) return;
                store.saveSourceUrl(url);
                store.savePlaylist(content);
                runOnUiThread(() -> { if (!isFinishing()) setPlaylist(content, "Playlist loaded from URL"); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        status.setText("URL load failed");
                        toast(e.getMessage());
                    }
                });
            }
        });
        urlLoadThread.start();
    }

    /**
     * Replaces the channel list, clears paging and search results, and rebuilds groups while
     * keeping currentGroup, so the user stays on the same group if it still exists. If the search
     * view was open, it shows "No matches found" because searchResults was just cleared. A parse
     * or display error is shown in the details panel.
     */
    private void setPlaylist(String content, String message) {
        try {
            channels.clear();
            channels.addAll(M3uParser.parse(content));
            visibleLimits.clear();
            searchResults.clear();
            buildGroups();
            // Builds text such as "Playlist loaded from URL • 1200 channels"; the count includes
            // hidden channels.
            status.setText(message + " • " + channels.size() + " channels");
            renderGroups();
            showGroup(currentGroup);
        } catch (Exception e) {
            status.setText("Playlist could not be displayed");
            details.setText("The playlist loaded, but the app could not display it.\n\n" + e.getMessage());
        }
    }

    /**
     * Hidden channels go only into Hidden, never into Favorites, All Channels or their own group.
     * For playlist groups Sports, Kids, Drama and action, the order becomes Favorites, Sports,
     * Kids, All Channels, action, Drama, Hidden, since the known names follow their fixed list and
     * the rest are sorted case-insensitively.
     */
    private void buildGroups() {
        grouped.clear();
        // Favorites and hidden channels are matched by URL, so two entries with the same URL share
        // their state.
        Set<String> favoriteUrls = store.getFavorites();
        Set<String> hiddenUrls = store.getHidden();
        Map<String, List<Channel>> tempGroups = new HashMap<>();
        List<Channel> favoriteChannels = new ArrayList<>();
        List<Channel> allChannels = new ArrayList<>();
        List<Channel> hiddenChannels = new ArrayList<>();
        for (Channel channel : channels) {
            if (hiddenUrls.contains(channel.url)) {
                hiddenChannels.add(channel);
                continue;
            }
            allChannels.add(channel);
            if (favoriteUrls.contains(channel.url)) favoriteChannels.add(channel);
            if (!tempGroups.containsKey(channel.group)) tempGroups.put(channel.group, new ArrayList<>());
            tempGroups.get(channel.group).add(channel);
        }
        sortFavorites(favoriteChannels);
        grouped.put("Favorites", favoriteChannels);
        // Well-known groups come first, the rest follow alphabetically.
        putIfPresent(tempGroups, "US");
        putIfPresent(tempGroups, "USA");
        putIfPresent(tempGroups, "Local");
        putIfPresent(tempGroups, "News");
        putIfPresent(tempGroups, "Sports");
        putIfPresent(tempGroups, "PPV");
        putIfPresent(tempGroups, "Movies");
        putIfPresent(tempGroups, "Kids");
        putIfPresent(tempGroups, "24/7");
        grouped.put("All Channels", allChannels);
        List<String> sortedKeys = new ArrayList<>(tempGroups.keySet());
        Collections.sort(sortedKeys, String.CASE_INSENSITIVE_ORDER);
        for (String key : sortedKeys) grouped.put(key, tempGroups.get(key));
        grouped.put("Hidden", hiddenChannels);
    }

    /**
     * Mode 2 matches neither branch, so favorites keep the playlist order from the loop in
     * buildGroups.
     */
    private void sortFavorites(List<Channel> favoriteChannels) {
        if (favoriteSortMode == 0) {
            Collections.sort(favoriteChannels, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));
        } else if (favoriteSortMode == 1) {
            Collections.sort(favoriteChannels, (a, b) -> {
                // In network mode "CBS News", "abc 7" and "Weather" get the keys CBS, ABC and "ZZZ
                // Weather", which gives the order abc 7, CBS News, Weather.
                int result = String.CASE_INSENSITIVE_ORDER.compare(networkKey(a), networkKey(b));
                if (result != 0) return result;
                return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
            });
        }
    }

    /**
     * Returns the first network in array order that appears anywhere in the upper-cased name, so
     * "MSNBC Live" gets the key NBC because NBC is tested before MSNBC.
     */
    private String networkKey(Channel channel) {
        String upper = channel.name == null ? "" : channel.name.toUpperCase();
        String[] networks = {"ABC", "CBS", "CW", "FOX", "NBC", "PBS", "ESPN", "CNN", "MSNBC", "NEWSMAX"};
        for (String network : networks) if (upper.contains(network)) return network;
        // Channels without a known network sort after all network matches.
        return "ZZZ " + (channel.name == null ? "" : channel.name);
    }

    private String favoriteSortLabel() {
        if (favoriteSortMode == 1) return "Fav Sort: Network";
        if (favoriteSortMode == 2) return "Fav Sort: Playlist";
        return "Fav Sort: A-Z";
    }

    /**
     * Steps the mode 0 → 1 → 2 → 0 and persists it, then rebuilds the groups so the group buttons
     * show fresh counts. The channel rows are redrawn only while Favorites is on screen.
     */
    private void cycleFavoriteSort() {
        favoriteSortMode = (favoriteSortMode + 1) % 3;
        getSharedPreferences(FAVORITES_UI_PREFS, MODE_PRIVATE).edit().putInt("sort_mode", favoriteSortMode).apply();
        if (favoriteSortButton != null) favoriteSortButton.setText(favoriteSortLabel());
        buildGroups();
        renderGroups();
        if ("Favorites".equals(currentGroup)) showGroup("Favorites");
        toast(favoriteSortLabel());
    }

    /**
     * Removing the key from the temporary map keeps it from appearing a second time in the
     * alphabetical pass of buildGroups.
     */
    private void putIfPresent(Map<String, List<Channel>> temp, String key) {
        List<Channel> value = temp.remove(key);
        if (value != null) grouped.put(key, value);
    }

    /**
     * Redraws one button per group with its count, such as "Sports  42". Up and down move focus by
     * list index and return true, which keeps navigation inside the list. At the first or last
     * button they return false, so default focus handling can leave the list.
     */
    private void renderGroups() {
        groupList.removeAllViews();
        groupButtons.clear();
        for (final String key : grouped.keySet()) {
            // Read before this button is added, so it equals the button's own index in
            // groupButtons.
            final int groupIndex = groupButtons.size();
            Button button = button(key + "  " + grouped.get(key).size());
            button.setTextSize(12);
            button.setSingleLine(false);
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setOnClickListener(v -> showGroup(key));
            button.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && groupScroll != null) {
                    // Posting the scroll runs it after the focus change is handled; it leaves the
                    // focused button 4 dp below the top of the visible area.
                    groupScroll.post(() -> groupScroll.smoothScrollTo(0, Math.max(0, v.getTop() - dp(4))));
                }
            });
            button.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && groupIndex < groupButtons.size() - 1) {
                    focusGroupButton(groupIndex + 1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && groupIndex > 0) {
                    focusGroupButton(groupIndex - 1);
                    return true;
                }
                return false;
            });
            groupButtons.add(button);
            groupList.addView(button);
        }
    }

    /**
     * Out-of-range indexes are ignored. After focusing, it scrolls the same way as the focus
     * listener.
     */
    private void focusGroupButton(int index) {
        if (index < 0 || index >= groupButtons.size()) return;
        Button button = groupButtons.get(index);
        button.requestFocus();
        if (groupScroll != null) {
            groupScroll.post(() -> groupScroll.smoothScrollTo(0, Math.max(0, button.getTop() - dp(4))));
        }
    }

    /**
     * Unknown keys fall back to All Channels. The rows are rebuilt from scratch each time. When
     * the list is empty, a message is shown and selectedChannel keeps its earlier value.
     */
    private void showGroup(String key) {
        currentGroup = SEARCH_GROUP.equals(key) ? SEARCH_GROUP : (grouped.containsKey(key) ? key : "All Channels");
        title.setText(currentGroup);
        channelList.removeAllViews();
        List<Channel> list = getVisibleChannels();
        if (list == null || list.isEmpty()) {
            if ("Favorites".equals(currentGroup)) {
                channelList.addView(label("No favorites yet.\n\nLong-press OK on any channel to add it here.", 15, false));
                details.setText("Favorites is your fast lane.\n\nLong-press OK on channels you watch often. They will show up here the next time you open the app.");
            } else if (SEARCH_GROUP.equals(currentGroup)) {
                channelList.addView(label("No matches found.", 15, false));
                details.setText("Try a shorter search, like part of a channel name or group.");
            } else {
                channelList.addView(label("No channels here yet.", 15, false));
            }
            return;
        }
        selectedChannel = list.get(0);
        // With 200 channels and no stored limit, 80 rows appear plus "Load more channels  80 /
        // 200". One press stores 160, a second stores 200, and then the button disappears.
        int limit = Math.min(list.size(), visibleLimits.containsKey(currentGroup) ? visibleLimits.get(currentGroup) : PAGE_SIZE);
        for (int i = 0; i < limit; i++) {
            final Channel channel = list.get(i);
            Button row = button(channelLabel(channel));
            row.setTextSize(12);
            row.setSingleLine(false);
            row.setMaxLines(2);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Focusing a row makes it the target of the Favorite and Hide buttons and refreshes
            // the details panel.
            row.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    selectedChannel = channel;
                    updateDetails(channel, limit, list.size());
                }
            });
            row.setOnClickListener(v -> openPlayer(channel));
            // After toggling, the search is re-run rather than re-shown, so results and [FAV]
            // labels are rebuilt; runSearch also resets that view's paging to PAGE_SIZE, while
            // other groups keep their limit.
            row.setOnLongClickListener(v -> {
                store.toggleFavorite(channel.url);
                buildGroups(); renderGroups();
                if (SEARCH_GROUP.equals(currentGroup)) runSearch(); else showGroup(currentGroup);
                toast("Favorite toggled");
                return true;
            });
            // The remote's menu key toggles whether the channel is hidden.
            row.setOnKeyListener((v, keyCode, event) -> {
                // Acting on key-up gives one toggle per press, since a held key repeats only its
                // down events.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                    store.toggleHidden(channel.url);
                    buildGroups(); renderGroups();
                    if (SEARCH_GROUP.equals(currentGroup)) runSearch(); else showGroup(currentGroup);
                    toast("Hidden toggled");
                    return true;
                }
                return false;
            });
            channelList.addView(row);
        }
        if (limit < list.size()) {
            Button more = button("Load more channels  " + limit + " / " + list.size());
            more.setTextSize(12);
            more.setSingleLine(false);
            more.setMaxLines(2);
            more.setEllipsize(TextUtils.TruncateAt.END);
            // Uses the list and limit from this render, adds PAGE_SIZE capped at the list size,
            // and redraws the group.
            more.setOnClickListener(v -> { visibleLimits.put(currentGroup, Math.min(list.size(), limit + PAGE_SIZE)); showGroup(currentGroup); });
            channelList.addView(more);
        }
        // Details start on the first row, matching the selectedChannel set above.
        updateDetails(list.get(0), limit, list.size());
    }

    /**
     * Uses the first channel of the current view, whichever row has focus.
     */
    private void playFirstVisible() {
        List<Channel> list = getVisibleChannels();
        if (list != null && !list.isEmpty()) openPlayer(list.get(0)); else toast("Choose a channel first");
    }

    /**
     * Hands the channel's name and url to the player screen as intent extras with those names.
     */
    private void openPlayer(Channel channel) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name", channel.name);
        intent.putExtra("url", channel.url);
        startActivity(intent);
    }

    /**
     * selectedChannel stays null until some group has shown at least one row.
     */
    private void toggleSelectedFavorite() {
        if (selectedChannel == null) {
            toast("Highlight a channel first");
            return;
        }
        store.toggleFavorite(selectedChannel.url);
        refreshCurrentView();
        toast("Favorite toggled");
    }

    private void toggleSelectedHidden() {
        if (selectedChannel == null) {
            toast("Highlight a channel first");
            return;
        }
        store.toggleHidden(selectedChannel.url);
        refreshCurrentView();
        toast("Hidden toggled");
    }

    /**
     * Same rebuild-redraw-reshow order that the row handlers use, so group counts, labels and
     * paging stay in step after a toggle.
     */
    private void refreshCurrentView() {
        buildGroups();
        renderGroups();
        if (SEARCH_GROUP.equals(currentGroup)) runSearch(); else showGroup(currentGroup);
    }

    /**
     * Reads the favorite and hidden sets from the store on each call, so the text reflects the
     * latest toggle.
     */
    private void updateDetails(Channel channel, int visibleCount, int totalCount) {
        Set<String> favorites = store.getFavorites();
        Set<String> hidden = store.getHidden();
        String favoriteText = favorites.contains(channel.url) ? "Favorite: yes" : "Favorite: no";
        String hiddenText = hidden.contains(channel.url) ? "Hidden: yes" : "Hidden: no";
        details.setText(favoritePrefix(channel) + channel.name + "\n\nGroup: " + channel.group + "\n" + favoriteText + "\n" + hiddenText + "\n\nShowing " + visibleCount + " of " + totalCount + "\n\nOK plays. Long-press OK or use Favorite. Use Hide / Unhide for broken channels.");
    }

    /**
     * Returns null for a key that is not in grouped; callers check for null as well as empty.
     */
    private List<Channel> getVisibleChannels() {
        if (SEARCH_GROUP.equals(currentGroup)) return searchResults;
        return grouped.get(currentGroup);
    }

    /**
     * Lower-cased substring match on the name and group joined by a space across all channels, not
     * only the current group, skipping hidden ones. For example, "cbs" matches the name "CBS 2" or
     * the group "CBS Local". An empty query clears the results and leaves the view unchanged.
     */
    private void runSearch() {
        String query = searchInput.getText().toString().trim().toLowerCase();
        searchResults.clear();
        if (query.isEmpty()) {
            toast("Type something to search");
            return;
        }
        Set<String> hidden = store.getHidden();
        for (Channel channel : channels) {
            if (hidden.contains(channel.url)) continue;
            String blob = (channel.name + " " + channel.group).toLowerCase();
            if (blob.contains(query)) searchResults.add(channel);
        }
        // A new search always starts on its first page.
        visibleLimits.put(SEARCH_GROUP, PAGE_SIZE);
        showGroup(SEARCH_GROUP);
        // Replaces the first-row details that showGroup just wrote with a summary of the search.
        details.setText("Search: " + searchInput.getText().toString().trim() + "\n\nFound " + searchResults.size() + " channels.\n\nSelect to play. Long-press OK to favorite.");
    }

    /**
     * Two lines: name with an optional [FAV] prefix, then group; the row buttons allow two lines
     * to fit this.
     */
    private String channelLabel(Channel channel) {
        return favoritePrefix(channel) + channel.name + "\n" + channel.group;
    }

    /**
     * Looks up the favorites set for each call, so each row costs one store read.
     */
    private String favoritePrefix(Channel channel) {
        return store.getFavorites().contains(channel.url) ? "[FAV] " : "";
    }

    // Applies a playlist or settings backup that the upload service left in shared preferences.
    private void processPendingUploads() {
        SharedPreferences prefs = getSharedPreferences("upload_pending", MODE_PRIVATE);
        // The flag gates everything below; without it the pending keys are not read.
        if (!prefs.getBoolean("has_pending", false)) return;
        String playlist = prefs.getString("pending_playlist", null);
        String backup = prefs.getString("pending_backup", null);
        String action = prefs.getString("pending_action", "");
        // A settings backup takes precedence over a playlist when both are present. With no
        // payload, pending_action alone chooses a reload from the store.
        if (backup != null && !backup.isEmpty()) {
            try {
                store.importSettingsJson(backup);
                urlInput.setText(store.getSourceUrl());
                buildGroups(); renderGroups(); showGroup("Favorites");
                toast("Settings backup restored");
            } catch (Exception e) { toast("Could not restore backup: " + e.getMessage()); }
        } else if (playlist != null && !playlist.isEmpty()) {
            try {
                store.savePlaylist(playlist);
                setPlaylist(playlist, "Playlist uploaded");
            } catch (Exception e) { toast("Could not save upload: " + e.getMessage()); }
        } else if ("playlist".equals(action)) {
            try {
                String saved = store.readPlaylist();
                if (!saved.isEmpty()) setPlaylist(saved, "Playlist loaded");
            } catch (Exception e) { toast("Could not reload playlist: " + e.getMessage()); }
        } else if ("backup".equals(action)) {
            urlInput.setText(store.getSourceUrl());
            buildGroups(); renderGroups(); showGroup("Favorites");
            toast("Settings backup restored");
        }
        // Every pending key is cleared whichever branch ran, failures included, so a failed upload
        // is not tried again.
        prefs.edit().remove("pending_playlist").remove("pending_backup").remove("pending_action").putBoolean("has_pending", false).apply();
    }

    private void showBackupInfo() {
        SharedPreferences prefs = getSharedPreferences("upload_pending", MODE_PRIVATE);
        String serverStatus = prefs.getString("server_status", "the upload address shown on the left");
        String address = serverStatus.contains("http://") ? serverStatus : "the upload address shown on the left";
        details.setText("Backup and restore\n\nOpen " + address + " from your phone or computer.\n\nUse Download settings backup to save favorites and hidden channels.\n\nUse Restore Settings to bring them back after reinstalling.");
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels and rounds; at a density of 2.0, dp(14) returns 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
