/*
 * Runs the app's single host screen: every screen shown here is a fragment swapped into the
 * R.id.container view, chosen from a side drawer. onCreate picks the first screen (an episode from
 * a push notification, the subscribed or configured studio, or search), then builds the toolbar,
 * the drawer menu and the first-run tutorial, and refreshes subscription data and the launcher
 * badge. The drawer menu is either a fixed list or one built from the JSON build config. Clicks
 * map items to fragments by title in the fixed list and by icon in the configured one.
 * menuAdapter, customStudio and the activity-private preferences file are shared by the menu,
 * badge and refresh code. Media-notification intents rebuild an episode screen with a player
 * screen on top, both at creation and in onNewIntent.
 */
package net.elbenia.sermonnet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.elbenia.sermonnet.adapter.NavigationMenuAdapter;
import net.elbenia.sermonnet.exo_service.impl.PlayerNotificationManager;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseActivity;
import net.elbenia.sermonnet.ui.fragments.AboutFragment;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.EventsListFragment;
import net.elbenia.sermonnet.ui.fragments.LiveBroadcastsFragment;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;
import net.elbenia.sermonnet.ui.fragments.NewFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;
import net.elbenia.sermonnet.ui.fragments.RSSViewer;
import net.elbenia.sermonnet.ui.fragments.SearchFragment;
import net.elbenia.sermonnet.ui.fragments.SettingsFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.ui.fragments.SubscriptionFragment;
import net.elbenia.sermonnet.ui.fragments.WebViewer;
import net.elbenia.sermonnet.utils.FontManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation and startup logic live here. Screens reach back through getInstance and the public
 * helpers for toolbar visibility, fragment switching, badge refresh and analytics.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set on every onCreate, so getInstance returns the most recently created activity.
     */
    private static MainActivity instance = null;
    public FontManager fontManager = new FontManager();

    /**
     * Static, so the tutorial overlay is shown at most once per process, even when the activity is
     * recreated.
     */
    private static boolean isTutorialShowed = false;

    private DrawerLayout drawerlayout;
    private LinearLayout drawerContainer;
    private NavigationMenuAdapter menuAdapter;
    /**
     * Static time in milliseconds of the last back press on the root screen. onBackPressed
     * compares it with the current time for the double-press exit.
     */
    private static long backPressed;
    private Tracker analyticsTracker;

    /**
     * Loaded at a fresh start in custom mode and reloaded on drawer state changes. The blog item
     * click reads it and shows an error toast while it is null.
     */
    private Studio customStudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        analyticsTracker = ((SermonApplication) getApplication()).getDefaultTracker();

        // isFromPushNotification runs first and installs the episode fragment itself when it
        // returns true. The back stack check then keeps an existing stack from being overwritten
        // by a start screen.
        if (!isFromPushNotification() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // On recreation the fragment manager restores the previous screen, so a start fragment
            // is only installed when there is no saved state.
            if (savedInstanceState == null) {
                if (!isCustomStudio()) {
                    if (isSubscribed()) {
                        // isSubscribed has just checked that this is not -1, so a real studio id
                        // is passed to the studio screen.
                        long defaultStudioId = SubscribeStudio.getDefaultStudioId();
                        StudioFragment studioFragment = new StudioFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("STUDIO_ID", defaultStudioId);
                        studioFragment.setArguments(bundle);
                        setCurrentFragment(studioFragment, false);
                    } else {
                        SearchFragment searchFragment = new SearchFragment();
                        Bundle searchBundle = new Bundle();
                        // Position 0 matches the sermons item, which is first in the fixed menu,
                        // so the search screen opens as if that item were chosen.
                        searchBundle.putInt("MENU_POSITION", 0);
                        searchFragment.setArguments(searchBundle);
                        setCurrentFragment(searchFragment, false);
                    }
                } else {
                    // Loaded here so the blog item can use the studio's RSS link before the drawer
                    // listener ever reloads it.
                    customStudio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
                    StudioFragment studioFragment = new StudioFragment();
                    Bundle customBundle = new Bundle();
                    customBundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
                    studioFragment.setArguments(customBundle);
                    setCurrentFragment(studioFragment, false);
                }
            }
        }

        initToolBar();
        initNavigationView();
        setupTutorialView();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The refresh defaults to on when the user has never changed the setting.
        boolean refreshSubscription = settings.getBoolean("settings_refresh", true);
        if (refreshSubscription) {

            if (isSubscribed() || isCustomStudio()) {
                // The cache is filled before the update request. The badge then reflects the count
                // stored under BADGE_TOTAL_NEW_EPISODE at the moment setUpBadgeData reads it.
                SubscribeStudio.cacheSubscribedStudios();
                updateSubscribedChannelsData();
                if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_show_badge", true)) {
                    setUpBadgeData();
                }
            }
        }

        // Runs after the start screen is set up. The episode and player screens both go on the
        // back stack, so Back from the player returns to the episode.
        if (isFromMediaNotification(getIntent())) {
            setupEpisodeFragment(getIntent().getExtras());
            setupMediaPlayerFragment(getIntent().getExtras());
        }

    }

    private void setupEpisodeFragment(Bundle bundle) {
        EpisodeFragment episodeFragment = new EpisodeFragment();
        episodeFragment.setArguments(bundle);
        setCurrentFragment(episodeFragment, true);
    }

    private void setupMediaPlayerFragment(Bundle bundle) {
        MediaPlayerFragment mediaPlayerFragment = new MediaPlayerFragment();
        mediaPlayerFragment.setArguments(bundle);
        setCurrentFragment(mediaPlayerFragment, true);
    }


    private boolean isFromMediaNotification(Intent intent) {
        // False for a null intent or a missing extra, because getBooleanExtra falls back to the
        // given default.
        return intent != null && intent.getBooleanExtra(PlayerNotificationManager.EXTRA_FROM_MEDIA_NOTIFICATION, false);
    }

    private boolean isSubscribed() {
        // A default studio id of -1 means no studio is subscribed.
        return SubscribeStudio.getDefaultStudioId() != -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return super.onCreateOptionsMenu(menu);
    }

    private void initNavigationView() {
        drawerlayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerContainer = (LinearLayout) findViewById(R.id.navigation);

        ListView navigationList = (ListView) findViewById(R.id.navigation_list);

        // The activity-private preferences file holds the badge count and the last refresh time.
        // updateSubscribedChannelsData, setUpBadgeData and setupAppBySettings read it as well.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        // Only the "new" item gets this count as its badge; every other item starts at 0.
        int totalNewEpisodes = sharedPreferences.getInt("BADGE_TOTAL_NEW_EPISODE", 0);

        menuAdapter = new NavigationMenuAdapter(MainActivity.this);



        if (!isCustomStudio()) {
            menuAdapter.addMenuItem(0, R.string.menu_sermons, R.drawable.menu_sermons, 0);
            menuAdapter.addMenuItem(1, R.string.menu_ministries, R.drawable.menu_home, 0);
            menuAdapter.addMenuItem(2, R.string.menu_subscribed_channels, R.drawable.menu_subscribed_channels, 0);
            menuAdapter.addMenuItem(3, R.string.menu_new, R.drawable.menu_new, totalNewEpisodes);
            menuAdapter.addMenuItem(4, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
            menuAdapter.addMenuItem(5, R.string.menu_bible, R.drawable.menu_bible, 0);
            menuAdapter.addMenuItem(6, R.string.menu_settings, R.drawable.menu_settings, 0);
            menuAdapter.addMenuItem(7, R.string.menu_about, R.drawable.menu_about, 0);
        } else {
            JSONArray menu = parseCustomMenuConfig();
            if (menu != null && menu.length() > 0) {
                // The running menuIndex, not i, gives each item its position. Unknown keys and
                // malformed entries are then skipped without leaving gaps; for items [ministry,
                // foo, blog], ministry lands at 0 and blog at 1.
                int menuIndex = 0;
                for (int i = 0; i < menu.length(); i++) {
                    try {
                        JSONObject menuValue = menu.getJSONObject(i);
                        // getString throws JSONException when a key or title is missing, and the
                        // catch below skips just that entry.
                        String key = menuValue.getString("key");
                        String title = menuValue.getString("title");
                        switch (key) {
                        case "ministry":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.menu_home, 0);
                            break;
                        case "postings":
                            // The postings item carries the new-episode badge and later counts as
                            // the "new" item, because setupAppBySettings finds it by this search
                            // icon.
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.ic_search_white_24dp, totalNewEpisodes);
                            break;
                        case "blog":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.ic_rss_feed_white_24dp, 0);
                            break;
                        case "lives":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.menu_live_broadcasts, 0);
                            break;
                        case "about":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.menu_about, 0);
                            break;
                        case "events":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.ic_date_range_white_24dp, 0);
                            break;
                        case "bible":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.menu_bible, 0);
                            break;
                        case "settings":
                            menuAdapter.addMenuItem(menuIndex++, title, R.drawable.menu_settings, 0);
                            break;
                        }
                    } catch (JSONException ignored) {

                    }
                }
            } else {
                // Fallback used when the config has no menu.items array or the array is empty.
                menuAdapter.addMenuItem(0, R.string.custom_menu_home_studio, R.drawable.menu_home, 0);
                menuAdapter.addMenuItem(1, R.string.custom_menu_new_search, R.drawable.ic_search_white_24dp, totalNewEpisodes);
                menuAdapter.addMenuItem(2, R.string.custom_menu_blog, R.drawable.ic_rss_feed_white_24dp, 0);
                menuAdapter.addMenuItem(3, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
                menuAdapter.addMenuItem(4, R.string.custom_menu_about, R.drawable.menu_about, 0);
                menuAdapter.addMenuItem(5, R.string.custom_menu_events, R.drawable.ic_date_range_white_24dp, 0);
                menuAdapter.addMenuItem(6, R.string.menu_bible, R.drawable.menu_bible, 0);
                menuAdapter.addMenuItem(7, R.string.menu_settings, R.drawable.menu_settings, 0);
            }
        }

        navigationList.setAdapter(menuAdapter);

        // Besides its existing items, the custom menu is adjusted from the drawer listener, since
        // the studio data it depends on may change after startup.
        drawerlayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on each drawer state change (dragging, settling, idle), but only while a
                // view holds focus. It hides the keyboard and resyncs the badge, the donate button
                // and the optional menu items.
                if (getCurrentFocus() != null) {
                    hideKeyboard();
                    setupAppBySettings();
                    setupDonateButtonForCustomApp();
                    // Reloaded each time, so the optional items track the studio's current RSS
                    // link, lives and events flags.
                    customStudio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
                    if (customStudio != null) {

                        // findMenuItem returns a negative index when no item has the icon; the
                        // checks below treat that as "absent".
                        int rssPosition = MainActivity.this.menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp);
                        // The blog item is added at index 2 when the studio has an RSS link and
                        // the menu lacks it, and removed in the opposite case. In every other case
                        // the menu stays as it is.
                        if (customStudio.getRssLink() != null && rssPosition < 0) {
                            MainActivity.this.menuAdapter.addMenuItem(2, R.string.custom_menu_blog, R.drawable.ic_rss_feed_white_24dp, 0);
                        } else if (customStudio.getRssLink() == null && rssPosition >= 0) {
                            MainActivity.this.menuAdapter.removeMenuItem(rssPosition);
                        }


                        int livePosition = MainActivity.this.menuAdapter.findMenuItem(R.drawable.menu_live_broadcasts);
                        if (customStudio.hasLives() && livePosition < 0) {
                            // Live broadcasts goes straight after the blog item when there is one,
                            // otherwise at index 2. The blog item is looked up again, since it may
                            // just have been added or removed above.
                            int position = 2;
                            rssPosition = MainActivity.this.menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp);
                            if (rssPosition >= 0) {
                                position = rssPosition + 1;
                            }
                            MainActivity.this.menuAdapter.addMenuItem(position, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
                        } else if (!customStudio.hasLives() && livePosition >= 0) {
                            MainActivity.this.menuAdapter.removeMenuItem(livePosition);
                        }

                        int eventsPosition = MainActivity.this.menuAdapter.findMenuItem(R.drawable.ic_date_range_white_24dp);
                        if (customStudio.hasEvents() && eventsPosition < 0) {
                            // Events is inserted at the About item's position, which puts it just
                            // before About. Like the other items, About is found by its icon, since
                            // its title may come from the config.
                            int aboutPosition = MainActivity.this.menuAdapter.findMenuItem(R.drawable.menu_about);
                            MainActivity.this.menuAdapter.addMenuItem(aboutPosition, R.string.custom_menu_events, R.drawable.ic_date_range_white_24dp, 0);
                        } else if (!customStudio.hasEvents() && eventsPosition >= 0) {
                            MainActivity.this.menuAdapter.removeMenuItem(eventsPosition);
                        }

                    }
                    // Called after any insert or remove so the list view redraws with the changed
                    // items and badge.
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });

        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every drawer choice pops the whole back stack, so the chosen screen becomes the
                // new root and is added without a back stack entry.
                clearBackStack();

                Bundle bundle = new Bundle();
                // All rows are deactivated first, so only the clicked row keeps the activated
                // highlight.
                adapterView.dispatchSetActivated(false);
                view.setActivated(true);
                if (!isCustomStudio()) {
                    // The fixed menu is matched by its localized title string. The custom branch
                    // below matches by icon, because its titles come from the config.
                    if (menuAdapter.getItem(position).equals(getString(R.string.menu_sermons))) {
                        SearchFragment searchFragment = new SearchFragment();
                        bundle.putInt("MENU_POSITION", position);
                        searchFragment.setArguments(bundle);
                        setCurrentFragment(searchFragment, false);

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_ministries))) {
                        SearchFragment searchFragment = new SearchFragment();
                        bundle.putInt("MENU_POSITION", position);
                        searchFragment.setArguments(bundle);
                        setCurrentFragment(searchFragment, false);

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_subscribed_channels))) {
                        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                        setCurrentFragment(subscriptionFragment, false);

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_new))) {
                        NewFragment newFragment = new NewFragment();
                        setCurrentFragment(newFragment, false);

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_live_broadcasts))) {

                        LiveBroadcastsFragment liveBroadcastsFragment = new LiveBroadcastsFragment();
                        setCurrentFragment(liveBroadcastsFragment, false);

                        // Live broadcasts, Bible, Settings and About send an analytics event when
                        // chosen; the other items do not.
                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Live Broadcasts")
                                .setAction("From Menu")
                                .build());

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_bible))) {

                        WebViewer bibleFragment = new WebViewer();
                        Bundle bibleBundle = new Bundle();
                        bibleBundle.putString("TITLE", getString(R.string.menu_bible));
                        bibleBundle.putString("LINK", "https://www.bible.com");
                        // The BIBLE flag and the link tell WebViewer what to load, and the title
                        // labels it.
                        bibleBundle.putBoolean("BIBLE", true);
                        bibleFragment.setArguments(bibleBundle);
                        setCurrentFragment(bibleFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("Bible")
                                .build());


                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_settings))) {

                        SettingsFragment settingsFragment = new SettingsFragment();
                        setCurrentFragment(settingsFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("Settings")
                                .build());

                    } else if (menuAdapter.getItem(position).equals(getString(R.string.menu_about))) {
                        AboutFragment aboutFragment = new AboutFragment();
                        setCurrentFragment(aboutFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("About")
                                .build());
                    }
                } else {

                    // Each configured key has its own icon, so comparing the icon's position with
                    // the clicked position identifies the item whatever its title.
                    if (menuAdapter.findMenuItem(R.drawable.menu_live_broadcasts) == position) {
                        LiveBroadcastsFragment liveBroadcastsFragment = new LiveBroadcastsFragment();
                        bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
                        liveBroadcastsFragment.setArguments(bundle);
                        setCurrentFragment(liveBroadcastsFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Live Broadcasts")
                                .setAction("From Menu")
                                .build());

                    } else if (menuAdapter.findMenuItem(R.drawable.menu_home) == position) {
                        StudioFragment studioFragment = new StudioFragment();
                        bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
                        studioFragment.setArguments(bundle);
                        setCurrentFragment(studioFragment, false);
                    } else if (menuAdapter.findMenuItem(R.drawable.ic_date_range_white_24dp) == position) {
                        EventsListFragment eventsListFragment = new EventsListFragment();
                        setCurrentFragment(eventsListFragment, false);
                    } else if (menuAdapter.findMenuItem(R.drawable.ic_search_white_24dp) == position) {
                        PlaylistSearchFragment playlistSearchFragment = new PlaylistSearchFragment();
                        bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
                        // The item's title from the config is passed as the screen's name.
                        bundle.putString("STUDIO_NAME", menuAdapter.getItem(position));
                        playlistSearchFragment.setArguments(bundle);
                        setCurrentFragment(playlistSearchFragment, false);

                    } else if (menuAdapter.findMenuItem(R.drawable.menu_bible) == position) {

                        WebViewer bibleFragment = new WebViewer();
                        Bundle bibleBundle = new Bundle();
                        bibleBundle.putString("TITLE", menuAdapter.getItem(position));
                        bibleBundle.putString("LINK", "https://www.bible.com");
                        bibleBundle.putBoolean("BIBLE", true);
                        bibleFragment.setArguments(bibleBundle);
                        setCurrentFragment(bibleFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("Bible")
                                .build());


                    } else if (menuAdapter.findMenuItem(R.drawable.menu_settings) == position) {
                        SettingsFragment settingsFragment = new SettingsFragment();
                        setCurrentFragment(settingsFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("Settings")
                                .build());

                    } else if (menuAdapter.findMenuItem(R.drawable.menu_about) == position) {
                        AboutFragment aboutFragment = new AboutFragment();
                        setCurrentFragment(aboutFragment, false);

                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Menu")
                                .setAction("About")
                                .build());

                    } else if (menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp) == position) {
                        // customStudio stays null when onCreate or the drawer listener could not
                        // load the studio. The user then gets an error toast instead of the RSS
                        // viewer.
                        if (customStudio != null) {
                            bundle.putString("RSS_LINK", customStudio.getRssLink());
                            bundle.putString("BACKGROUND", customStudio.getArtwork());
                            RSSViewer rssViewer = new RSSViewer();
                            rssViewer.setArguments(bundle);
                            setCurrentFragment(rssViewer, false);

                        } else {
                            Toast.makeText(MainActivity.this, R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                // The drawer closes after every click, including one that only shows a toast.
                drawerlayout.closeDrawer(drawerContainer);
            }
        });
    }


    /**
     * The donate row and its separator are shown only when the configured studio has donation data
     * stored; otherwise both are hidden.
     */
    private void setupDonateButtonForCustomApp() {
        if (isCustomStudio()) {
            // Final so the click listener can capture it. The donation fields are read again at
            // click time, so they reflect the data stored then.
            final Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
            TextView donateTextView = (TextView) findViewById(R.id.custom_donation);
            View separator = findViewById(R.id.donate_separator);
            if (studio != null && studio.getDonateFromDB() != null) {
                donateTextView.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                donateTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewer webViewer = new WebViewer();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("PAYPAL", true);
                        bundle.putString("paypal_title", studio.getDonateFromDB().getTitle());
                        bundle.putString("paypal_message", studio.getDonateFromDB().getMessage());
                        bundle.putString("paypal_email", studio.getDonateFromDB().getEmail());
                        bundle.putString("paypal_currency", studio.getDonateFromDB().getCurrency());
                        webViewer.setArguments(bundle);
                        // Added to the back stack, so Back returns to the screen that was open
                        // under the drawer.
                        setCurrentFragment(webViewer, true);
                        getDrawerlayout().closeDrawer(drawerContainer);
                    }
                });
            } else {
                donateTextView.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }
        }
    }


    private void initToolBar() {


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both checks guard against a layout without a toolbar. The navigation icon is then the
        // menu icon that opens the drawer.
        if(getSupportActionBar() != null) {
            if (toolbar != null) {
                getSupportActionBar().setTitle(R.string.app_name);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A media-notification intent for the running activity rebuilds the episode and player
        // stack without recreating the activity.
        if (isFromMediaNotification(intent)) {
            restoreMediaFragmentStack(intent.getExtras());
        }
    }

    /**
     * Four cases: an empty stack gets both screens; a player already on top is left alone; an
     * episode on top with the same id only gets a player; anything else gets both. For example, an
     * episode screen for id 42 on top and EPISODE_ID 42 in the extras adds just the player.
     */
    private void restoreMediaFragmentStack(Bundle bundle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() == 0) {
            setupEpisodeFragment(bundle);
            setupMediaPlayerFragment(bundle);
            return;
        }

        // The last fragment in the manager's list is treated as the one on top.
        Fragment currentFragment = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
        if(currentFragment instanceof MediaPlayerFragment) {
            return;
        }

        boolean isEpisodeFragment = currentFragment instanceof EpisodeFragment;

        // -1 when the extra is missing, so the id check fails and both screens are pushed.
        long episodeId = bundle.getLong("EPISODE_ID", -1);

        if(isEpisodeFragment && ((EpisodeFragment) currentFragment).getEpisodeId() == episodeId) {
            setupMediaPlayerFragment(bundle);
            return;
        }

        setupEpisodeFragment(bundle);
        setupMediaPlayerFragment(bundle);

    }


    public void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
    }


    public void showToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
    }

    public void setCurrentFragment(Fragment fragment, boolean addToStack) {
        // No transaction is started once the activity is finishing.
        if (!this.isFinishing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // replace removes whatever fragment is in the container. With addToStack the removal
            // is recorded, so Back restores the previous screen.
            ft.replace(R.id.container, fragment);
            if (addToStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        }
    }

    public DrawerLayout getDrawerlayout() {
        return drawerlayout;
    }

    public void updateSubscribedChannelsData() {
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        // Seconds since the epoch of the previous refresh, or 0 before the first one. It is handed
        // to getSubscriptionUpdates as the starting point.
        long lastSubscriptionRefresh = pref.getLong("LAST_SUBSCRIPTION_UPDATE", 0);

        // Taken before the update call and stored after it, so the next refresh starts from this
        // call's start time.
        long nowSeconds = Calendar.getInstance().getTimeInMillis() / 1000;

        SubscribeStudio.getSubscriptionUpdates(lastSubscriptionRefresh, pref);

        pref.edit().putLong("LAST_SUBSCRIPTION_UPDATE", nowSeconds).apply();
    }

    public void setUpBadgeData() {

        SharedPreferences pref = MainActivity.this.getPreferences(MODE_PRIVATE);
        int  totalNewEpisodes = pref.getInt("BADGE_TOTAL_NEW_EPISODE", 0);

        // Sets the launcher icon badge to the stored new-episode count; 0 is passed through as
        // stored.
        ShortcutBadger.with(this).count(totalNewEpisodes);

    }

    /**
     * Copies the stored new-episode count onto the menu's "new" item and the launcher badge, but
     * only while the refresh setting is on and that item exists.
     */
    public void setupAppBySettings() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean refreshSubscription = settings.getBoolean("settings_refresh", true);
        if(refreshSubscription) {

            SharedPreferences pref = MainActivity.this.getPreferences(MODE_PRIVATE);
            int totalNewEpisodes = pref.getInt("BADGE_TOTAL_NEW_EPISODE", 0);

            int indexNewContent;

            if (isCustomStudio()) {
                // The "new" item is found by its icon, as a menu built from the config titles it freely.
                indexNewContent = menuAdapter.findMenuItem(R.drawable.ic_search_white_24dp);

            } else {
                // The fixed menu finds its "new" item by the localized title.
                indexNewContent = menuAdapter.findMenuItem(getString(R.string.menu_new));
            }

            // A negative index means the menu has no "new" item, and then neither the menu nor the
            // launcher badge is touched.
            if(indexNewContent >= 0) {
                menuAdapter.setBadgeNumber(indexNewContent, totalNewEpisodes);
                menuAdapter.notifyDataSetChanged();

                // The launcher badge follows the menu badge only when the show-badge setting is
                // on, which it is by default.
                if (settings.getBoolean("settings_show_badge", true)) {
                    setUpBadgeData();
                }
            }
        }

    }

    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not
        // immediate.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Has a side effect: when the intent carries a parseable episode JSON string, it installs that
     * episode's screen and returns true. Malformed JSON is only logged and returns false, so
     * onCreate falls back to its normal start screen.
     */
    private boolean isFromPushNotification() {
        Intent intent = getIntent();
        if (intent != null) {
            String episodeJsonString = intent.getStringExtra("episode");
            if (episodeJsonString != null) {
                try {
                    JSONObject episodeObject = new JSONObject(episodeJsonString);
                    Episode episode = new Episode(episodeObject);

                    EpisodeFragment episodeFragment = new EpisodeFragment();

                    Bundle episodeBundle = new Bundle();
                    // The episode screen gets the playlist and episode ids from the parsed
                    // Episode.
                    episodeBundle.putLong("PLAYLIST_ID", episode.getPlaylistId());
                    episodeBundle.putLong("EPISODE_ID", episode.getEpisodeId());
                    episodeFragment.setArguments(episodeBundle);

                    setCurrentFragment(episodeFragment, false);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public Tracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close an open drawer, step back in a web view's history, use
        // the double-press exit on the root screen, or pop the back stack.
        DrawerLayout drawer = getDrawerlayout();
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if(fragment instanceof WebViewer) {
                WebViewer currentFragment = (WebViewer) fragment;
                // A web screen with history consumes the press, so the user leaves the web screen
                // only once its history is used up.
                if(currentFragment.getWebView().canGoBack()) {
                    currentFragment.getWebView().goBack();
                    return;
                }
            }
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Exit needs two presses within 2000 ms. A press at t=1000 shows the toast and
                // stores 1000; a press at t=2500 exits, since 3000 > 2500, while one at t=3500
                // only shows the toast again.
                if (backPressed + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.exit_from_app), Toast.LENGTH_SHORT).show();
                }
                // Updated on every root press, so each toast starts a new 2000 ms window.
                backPressed = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }

        }
    }

    /**
     * Removes a blocked studio and leaves the screen showing it. Only a root StudioFragment counts
     * as "around" the studio, and that flag is passed to removeBlockedStudio as well.
     */
    public void deletedStudioAction(long studioId) {
        boolean isAroundStudio = false;
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            isAroundStudio = fragment instanceof StudioFragment;
        }
        Studio.removeBlockedStudio(studioId, isAroundStudio);
        Toast.makeText(this, getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
        if(isAroundStudio) {
            // At the root there is nothing to go back to, so the subscription list replaces the
            // studio screen.
            setCurrentFragment(new SubscriptionFragment(), false);
        } else {
            // Otherwise a back press leaves the current screen. At the root this goes through the
            // double-press exit check instead.
            onBackPressed();
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Adds crash-report keys and is skipped unless the reporting SDK is initialized. A null studio
     * or episode id is recorded as 0.
     */
    public static void setCrashlyticsLoggingVariables(Long studioId, Long episodeId) {
        if(Fabric.isInitialized()) {
            if (studioId != null) {
                Crashlytics.setLong("STUDIO ID", studioId);
            } else {
                Crashlytics.setLong("STUDIO ID", 0);
            }
            if (episodeId != null) {
                Crashlytics.setLong("EPISODE ID", episodeId);
            } else {
                Crashlytics.setLong("EPISODE ID", 0);
            }
            // Epoch milliseconds do not depend on time zone, so the UTC calendar yields the same
            // seconds as the default one. The zone is recorded separately as its display name.
            long nowSeconds = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
            Crashlytics.setLong("TIME", nowSeconds);
            Crashlytics.setString("TIMEZONE", TimeZone.getDefault().getDisplayName());
        }
    }

    /**
     * The toolbar icon shows a back arrow while the back stack has entries and the drawer menu
     * icon at the root.
     */
    public void navIconChange() {
        if(getSupportActionBar() != null) {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_backspace_black_24dp);
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
            }
        }
    }

    private void setupTutorialView() {
        // The tutorial shows only while the stored run count is at most 2, only once per process,
        // and only outside custom-studio mode.
        if (getPreferences(MODE_PRIVATE).getInt("COUNT_OF_APP_RUNS", 0) <= 2
                && !isTutorialShowed && !isCustomStudio()) {
            isTutorialShowed = true;
            final View tutorialLayout = findViewById(R.id.tutorial_guide);
            final View background = findViewById(R.id.tutorial_background);

            if (tutorialLayout != null && background != null) {
                tutorialLayout.setVisibility(View.VISIBLE);

                // The circle's centre uses this value for both x and y, a margin plus a
                // density-scaled offset measured from the top-left corner.
                float initialMenuPosition = getResources().getDimension(R.dimen.activity_horizontal_margin) + getResources().getDisplayMetrics().density * 12;
                int width = getWindowManager().getDefaultDisplay().getWidth();
                int height = getWindowManager().getDefaultDisplay().getHeight();

                // Black overlay with a transparent circle cut out over the menu icon
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                canvas.drawColor(Color.BLACK);
                paint.setColor(Color.TRANSPARENT);
                // CLEAR mode erases the covered pixels to transparent whatever the paint colour.
                // The circle therefore becomes a hole in the black bitmap.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(initialMenuPosition, initialMenuPosition, getResources().getDisplayMetrics().density * 20, paint);
                canvas.save();

                // The bitmap is sized to the full display and set as the overlay background, so
                // only the circle area shows the screen below it.
                background.setBackgroundDrawable(new BitmapDrawable(bitmap));

                final View exitButton = findViewById(R.id.tutorial_exit_button);
                if(exitButton != null) {
                    exitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hiding the tutorial does not reset isTutorialShowed, so it stays
                            // hidden for the rest of the process.
                            tutorialLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    private JSONArray parseCustomMenuConfig() {
        String menuConfig = BuildConfig.CUSTOM_STUDIO_CONFIG;
        JSONArray menu = null;
        try {
            // Reads the menu.items array from the build config JSON. Any missing level throws, and
            // null is returned, so initNavigationView uses its default custom menu.
            menu = new JSONObject(menuConfig).getJSONObject("menu").getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    public static boolean isCustomStudio() {
        return true;
    }

    public static String getViewMinistryButtonTitle() {
        String menuConfig = BuildConfig.CUSTOM_STUDIO_CONFIG;
        String title = null;
        try {
            // Reads posting.page.view_ministry.title from the build config. Any missing level or
            // title throws JSONException, which is logged, and null is returned.
            JSONObject viewMinistry = new JSONObject(menuConfig).getJSONObject("posting").getJSONObject("page").getJSONObject("view_ministry");
            if (viewMinistry != null) {
                title = viewMinistry.getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }
}
