/*
 * Shows one studio's page. It fetches the studio record, its playlists and its series, either from
 * the server on a background thread or from local storage when offline. It then fills the header,
 * contact rows, map, list toggles and buttons, using a light or dark scheme picked from the
 * artwork. onCreate reads the studio id and builds the two PlayList containers and their adapters;
 * onCreateView binds the views and asks for the map; the first onPrepareOptionsMenu starts the
 * load and wires the click handlers. Both load paths end in updateUI, which waits for the Glide
 * artwork bitmap before it decides the scheme and sets every view, and taps open other fragments
 * through getMainActivity().setCurrentFragment with argument bundles keyed by plain strings.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.PlaylistAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.PlayItem;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a long STUDIO_ID argument. The fields fall into two groups: view references, which each
 * onCreateView binds again, and data state (studio, lists, adapters, flags), which lives for the
 * fragment instance and outlasts view re-creation.
 */
public class StudioFragment extends BaseFragment {
    private ImageView studioIcon;
    private TextView studioTitle;
    private TextView studioSpeaker;
    private TextView studioDescription;
    private NestedScrollView scrollbar;
    private ListView playlists;
    private ListView serieslist;
    private TextView subscribe;
    private TextView giving;
    private TextView studioShortDescription;
    private TextView showHideMoreBtn;
    private TextView studioAddress;
    private TextView studioPhone;
    private TextView studioMail;
    private TextView studioWebsite;
    private LinearLayout detailInfoContainer;
    private LinearLayout expandableContainer;
    private Button seriesBtn;
    private Button playlistsBtn;
    private Button liveBtn;
    private Button rssBtn;
    private ProgressBar progressBar;
    private CoordinatorLayout cont;
    private TextView listTitle;
    /**
     * Null until a load finds the studio: loadInfo sets it in onPostExecute from the server JSON,
     * and loadInfoOffline sets it from Studio.fromId. The search and show-more handlers check it
     * for null before use, and updateUI requires it to be set.
     */
    private Studio studio;
    /**
     * Each adapter wraps one of the PlayList containers below, so filling a container and then
     * calling notifyDataSetChanged is how new rows reach a list.
     */
    private PlaylistAdapter seriesAdapter;
    private PlaylistAdapter playlistsAdapter;
    /**
     * Series and plain playlists come from the same server query and differ only by its series
     * parameter, 1 for series and 0 for playlists. The matching true and false flags are passed to
     * PlayList's static store calls.
     */
    private PlayList series;
    private PlayList playList;
    /**
     * Stays null until the map fragment's onMapReady callback runs; updateUI places the marker
     * only if the map has arrived by then.
     */
    private GoogleMap googleMap;

    private long studioId;
    /**
     * Starts false on each onCreate and is set from the artwork brightness in updateUI's bitmap
     * callback; the child screens opened from here receive it under IS_DARK.
     */
    private boolean isDark;
    /**
     * Read once from SubscribeStudio when the fragment is created, then flipped by the subscribe
     * button only when SubscribeStudio.subscribe returns true.
     */
    private boolean isSubscribed;

    /**
     * Holds only the online load, so onDetach can cancel it; the task started by the static
     * loadStudioInfo is not kept anywhere.
     */
    private AsyncTask loadInfoTask;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateUI checks it before showing it.
     */
    private MenuItem searchItem;
    /**
     * Cleared in every onCreateView and set by the first onPrepareOptionsMenu after it, so each
     * new view hierarchy is loaded and wired exactly once from the menu path.
     */
    private boolean viewLoaded;

    /**
     * Built in onCreate for the connectivity-change action and used by onStart each time the
     * fragment starts.
     */
    private IntentFilter connectivityChangeFilter;
    /**
     * Registered in onStart and unregistered in onStop with this same instance. The two calls must
     * stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Loading and listener wiring happen here once for each view, after onCreateView has
        // created all the views they use; a menu prepared again doesn't load again.
        if (!viewLoaded) {
            viewLoaded = true;
            loadInfoOnlineOrOffline();
            setOnClickListeners();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerReceiver returns a sticky Intent matching the filter, or null when there is
        // none. The load is started from here only in the null case, in addition to the load
        // started from onPrepareOptionsMenu.
        if (getMainActivity().registerReceiver(connectionReceiver, connectivityChangeFilter) == null) {
            loadInfoOnlineOrOffline();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registration in onStart, so every start and stop leaves the activity with no
        // extra receiver registered.
        getMainActivity().unregisterReceiver(connectionReceiver);
    }

    /**
     * Nothing beyond the base state is saved. After re-creation, onCreate reads the id from the
     * arguments again and the page is loaded anew.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses the data source by connectivity at the moment of the call: without internet the
     * cached studio and lists are shown at once, otherwise the three server requests run in
     * loadInfo. Both paths finish in updateUI when a studio is found, and the studio id is handed
     * to the activity's logging variables first.
     */
    private void loadInfoOnlineOrOffline() {
        MainActivity.setCrashlyticsLoggingVariables(studioId, null);
        if (!Utils.isInternetAvailable(getActivity())) {
            loadInfoOffline();
        } else {
            loadInfo();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is a child fragment and is removed from the child manager together with the
        // view. commitAllowingStateLoss lets the removal go through even after the fragment state
        // has been saved, where commit would throw IllegalStateException.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.studioGoogleMap);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; the search action works through the SearchView click
        // listener set in onCreateOptionsMenu.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_search, menu);

        // The search_btn_active_bar item carries a SearchView as its action view.
        // ColorSchemeManager styles it, and its search click opens a separate search screen.
        searchItem = menu.findItem(R.id.search_btn_active_bar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search action stays hidden until updateUI shows it, because its click handler needs
        // studio fields; a menu made again after the load shows it at once.
        searchItem.setVisible(studio != null);

        ColorSchemeManager.customizeSearchView(searchView);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the studio is loaded does nothing. Once the studio is loaded,
                // PlaylistSearchFragment receives the scheme flag, artwork, organization name and
                // studio id.
                if (studio != null) {
                    MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                    PlaylistSearchFragment playlistSearchFragment = new PlaylistSearchFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_DARK", isDark);
                    bundle.putString("ARTWORK", studio.getArtwork());
                    bundle.putString("STUDIO_NAME", studio.getOrganization());
                    bundle.putLong("STUDIO_ID", studio.getStudioId());
                    playlistSearchFragment.setArguments(bundle);

                    getMainActivity().setCurrentFragment(playlistSearchFragment, true);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts with the light scheme; the real value comes from the artwork in
        // updateUI.
        isDark = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            studioId = bundle.getLong("STUDIO_ID");
            // The containers and adapters are made here, before any view exists, and survive view
            // re-creation; onCreateView only attaches the adapters to the new list views.
            playList = new PlayList();
            series = new PlayList();
            isSubscribed = SubscribeStudio.isSubscribed(studioId);

            playlistsAdapter = new PlaylistAdapter(getMainActivity(), playList);
            seriesAdapter = new PlaylistAdapter(getMainActivity(), series);
        } else {
            try {
                throw new Exception("Wrong studio id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_studio, container, false);
        // Without this reset, a view re-created while the fragment lives on would keep empty
        // widgets and no click listeners, because onPrepareOptionsMenu would skip it.
        viewLoaded = false;

        serieslist = view.findViewById(R.id.seriesLists);
        playlists = view.findViewById(R.id.playLists);
        playlistsBtn = view.findViewById(R.id.playlists_btn);
        progressBar = view.findViewById(R.id.progress);
        cont = view.findViewById(R.id.container);
        studioIcon = view.findViewById(R.id.itemIcon);
        studioTitle = view.findViewById(R.id.studioTitle);
        studioSpeaker = view.findViewById(R.id.studioSpeaker);
        studioDescription = view.findViewById(R.id.studioDescription);
        subscribe = view.findViewById(R.id.subscribeBtn);
        giving = view.findViewById(R.id.givingBtn);
        seriesBtn = view.findViewById(R.id.series_btn);
        liveBtn = view.findViewById(R.id.liveBtn);
        rssBtn = view.findViewById(R.id.rssBtn);

        playlists.setAdapter(playlistsAdapter);
        serieslist.setAdapter(seriesAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.studioGoogleMap);
        // getMapAsync delivers the map later on the main thread and googleMap stays null until
        // then. If updateUI runs first, no marker is placed for this view.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
            }
        });

        studioShortDescription = view.findViewById(R.id.studioShortDescription);
        studioAddress = view.findViewById(R.id.studioAddress);
        studioPhone = view.findViewById(R.id.studioPhone);
        studioMail = view.findViewById(R.id.studioMail);
        studioWebsite = view.findViewById(R.id.studioWebsite);
        expandableContainer = view.findViewById(R.id.expandableContainer);
        showHideMoreBtn = view.findViewById(R.id.showHideMoreBtn);
        scrollbar = view.findViewById(R.id.scrollbar);
        listTitle = view.findViewById(R.id.playlistsSeriesTitle);

        detailInfoContainer = view.findViewById(R.id.detail_info_container);

        // Enables the options-menu callbacks. Without it, onPrepareOptionsMenu never runs and the
        // page is never loaded or wired from the menu path.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Applies the scheme in isDark to every themed view. Dark means white text and icons with the
     * _for_dark separators and dark button shapes; light means black text with the _for_light
     * drawables. The giving and subscribe buttons are inverted: black text on a dark page, white
     * text on a light one. It reads cont and the views bound in onCreateView, and it is called
     * only from updateUI's bitmap callback.
     */
    private void updateColorScheme() {
        float dp = getContext().getResources().getDisplayMetrics().density;

        if (isDark) {
            if (cont != null) {
                ((ImageView) cont.findViewById(R.id.studioWebsiteIcon)).setImageResource(R.drawable.ic_computer_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioPhoneIcon)).setImageResource(R.drawable.ic_local_phone_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioAddressIcon)).setImageResource(R.drawable.ic_place_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioMailIcon)).setImageResource(R.drawable.ic_mail_outline_white_24dp);

                cont.findViewById(R.id.websiteSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.mailSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.addressSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.phoneSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.separatorTop).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.separatorMiddle).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.separatorBottom).setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                cont.findViewById(R.id.separatorPlaylists).setBackgroundResource(R.drawable.studio_button_separator_for_dark);

                if (playlistsBtn != null) {
                    playlistsBtn.setBackgroundResource(R.drawable.playlist_dark);
                    playlistsBtn.setTextColor(getResources().getColorStateList(R.color.color_light));
                }

                if (seriesBtn != null) {
                    seriesBtn.setBackgroundResource(R.drawable.series_dark);
                    seriesBtn.setTextColor(getResources().getColorStateList(R.color.color_light));
                }

                cont.findViewById(R.id.studioSeparatorIcon).setBackgroundColor(Color.WHITE);

                studioTitle.setTextColor(Color.WHITE);
                studioSpeaker.setTextColor(Color.WHITE);
                studioDescription.setTextColor(Color.WHITE);
                studioShortDescription.setTextColor(Color.WHITE);
                studioWebsite.setTextColor(Color.WHITE);
                studioMail.setTextColor(Color.WHITE);
                studioAddress.setTextColor(Color.WHITE);
                studioPhone.setTextColor(Color.WHITE);
                showHideMoreBtn.setTextColor(Color.WHITE);
                listTitle.setTextColor(Color.WHITE);

                giving.setTextColor(Color.BLACK);
                subscribe.setTextColor(Color.BLACK);
                giving.setBackgroundResource(R.drawable.button_for_dark);
                subscribe.setBackgroundResource(R.drawable.button_for_dark);
                liveBtn.setBackgroundResource(R.drawable.studio_button_dark);
                liveBtn.setTextColor(Color.WHITE);
                rssBtn.setBackgroundResource(R.drawable.studio_button_dark);
                rssBtn.setTextColor(Color.WHITE);

                serieslist.setDivider(getResources().getDrawable(R.drawable.studio_button_separator_for_dark));
                playlists.setDivider(getResources().getDrawable(R.drawable.studio_button_separator_for_dark));
                // The divider is half a density-independent pixel, rounded to whole pixels.
                // Density 2.0 gives 0.5 × 2.0 = 1 px, and density 1.5 gives 0.75, rounded to 1 px.
                // Density 0.75 gives 0.375, rounded to 0 px, so no divider is drawn on such
                // screens.
                serieslist.setDividerHeight(Math.round(1 * (0.5f * dp)));
                playlists.setDividerHeight(Math.round(1 * (0.5f * dp)));
            }
        } else {
            if (cont != null) {
                cont.findViewById(R.id.websiteSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.mailSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.addressSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.phoneSeparator).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.separatorTop).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.separatorMiddle).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.separatorBottom).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                cont.findViewById(R.id.separatorPlaylists).setBackgroundResource(R.drawable.studio_button_separator_for_light);

                if (playlistsBtn != null) {
                    playlistsBtn.setBackgroundResource(R.drawable.playlist_light);
                    playlistsBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
                }

                if (seriesBtn != null) {
                    seriesBtn.setBackgroundResource(R.drawable.series_light);
                    seriesBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
                }

                cont.findViewById(R.id.studioSeparatorIcon).setBackgroundColor(Color.BLACK);

                studioTitle.setTextColor(Color.BLACK);
                studioSpeaker.setTextColor(Color.BLACK);
                studioDescription.setTextColor(Color.BLACK);
                studioShortDescription.setTextColor(Color.BLACK);
                studioWebsite.setTextColor(Color.BLACK);
                studioMail.setTextColor(Color.BLACK);
                studioAddress.setTextColor(Color.BLACK);
                studioPhone.setTextColor(Color.BLACK);
                showHideMoreBtn.setTextColor(Color.BLACK);
                listTitle.setTextColor(Color.BLACK);

                giving.setTextColor(Color.WHITE);
                subscribe.setTextColor(Color.WHITE);
                giving.setBackgroundResource(R.drawable.button_for_light);
                subscribe.setBackgroundResource(R.drawable.button_for_light);
                liveBtn.setBackgroundResource(R.drawable.studio_button_light);
                liveBtn.setTextColor(Color.BLACK);
                rssBtn.setBackgroundResource(R.drawable.studio_button_light);
                rssBtn.setTextColor(Color.BLACK);

                serieslist.setDivider(getResources().getDrawable(R.drawable.studio_button_separator_for_light));
                playlists.setDivider(getResources().getDrawable(R.drawable.studio_button_separator_for_light));
                serieslist.setDividerHeight(Math.round(1 * (0.5f * dp)));
                playlists.setDividerHeight(Math.round(1 * (0.5f * dp)));
            }
        }

        // The row colors follow the same flag through the adapters.
        playlistsAdapter.setDark(isDark);
        seriesAdapter.setDark(isDark);
    }

    /**
     * Requires studio to be set. Only the action-bar title is set at once; everything else waits
     * for Glide to deliver the artwork as a centre-cropped bitmap. The scheme, the blurred
     * background and the button layout are all decided inside onResourceReady, so if the bitmap
     * never arrives, none of those steps run.
     */
    private void updateUI() {
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(studio.getOrganization());
        }

        // Passing the fragment to Glide.with ties the request to the fragment's lifecycle, so
        // Glide pauses and clears it along with the fragment.
        Glide.with(StudioFragment.this)
                .load(studio.getArtwork())
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(studioIcon) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The super call puts the bitmap into studioIcon before anything is
                        // derived from it.
                        super.onResourceReady(resource, glideAnimation);

                        // ColorSchemeManager.isDark judges the bitmap. The result drives
                        // updateColorScheme, the custom link rows and every child screen opened
                        // later.
                        isDark = ColorSchemeManager.isDark(resource);

                        // Custom studio remembers its color scheme in preferences
                        if (MainActivity.isCustomStudio()) {
                            getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("IS_DARK", isDark).apply();
                        }

                        // Each optional button has its own separator: separatorTop goes with the
                        // live button, separatorBottom with the RSS button, and separatorMiddle
                        // goes only when both are gone. For example, a studio with lives but no
                        // RSS link loses rssBtn and separatorBottom but keeps separatorMiddle.
                        if (!studio.hasLives()) {
                            liveBtn.setVisibility(View.GONE);
                            cont.findViewById(R.id.separatorTop).setVisibility(View.GONE);
                        }
                        if (studio.getRssLink() == null) {
                            rssBtn.setVisibility(View.GONE);
                            cont.findViewById(R.id.separatorBottom).setVisibility(View.GONE);
                        }
                        if (studio.getRssLink() == null && !studio.hasLives()) {
                            cont.findViewById(R.id.separatorMiddle).setVisibility(View.GONE);
                        }

                        if (cont != null) {
                            updateColorScheme();
                            // Exactly one of the four count cases applies. With 3 series and 0
                            // playlists, both toggles are hidden, the block is titled with the
                            // series string and the series list is shown at full height. With both
                            // counts non-zero, the toggles appear and the playlists list is shown
                            // first while the series list is hidden. With both at zero, the
                            // toggles and their separator are hidden and no list is made visible.
                            if (series.getCount() == 0 && playList.getCount() == 0) {
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                cont.findViewById(R.id.separatorPlaylists).setVisibility(View.GONE);
                            } else if (series.getCount() != 0 && playList.getCount() == 0) {
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                listTitle.setText(getString(R.string.series));
                                serieslist.setVisibility(View.VISIBLE);
                                // Sizes the list to the sum of its rows, so every row shows at
                                // once within the page rather than scrolling inside the list.
                                justifyListViewHeightBasedOnChildren(serieslist);
                                listTitle.setVisibility(View.VISIBLE);
                            } else if (series.getCount() == 0 && playList.getCount() != 0) {
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                listTitle.setText(getString(R.string.playlists));
                                playlists.setVisibility(View.VISIBLE);
                                justifyListViewHeightBasedOnChildren(playlists);
                                listTitle.setVisibility(View.VISIBLE);
                            } else if (series.getCount() != 0 && playList.getCount() != 0) {
                                seriesBtn.setVisibility(View.VISIBLE);
                                playlistsBtn.setVisibility(View.VISIBLE);
                                playlists.setVisibility(View.VISIBLE);
                                serieslist.setVisibility(View.GONE);
                                justifyListViewHeightBasedOnChildren(playlists);
                            }

                            // Undoes what loadInfo did before its requests: the spinner goes off
                            // and the content comes on.
                            progressBar.setVisibility(View.GONE);
                            cont.setVisibility(View.VISIBLE);
                            // The page background is a blurred copy of the same artwork;
                            // setBackgroundDrawable is the older name of setBackground.
                            scrollbar.setBackgroundDrawable(Blur.blur(resource, getContext()));

                            // The search action stays hidden (see onCreateOptionsMenu) until the
                            // studio is loaded, because the search click handler needs studio
                            // fields. Before the menu exists there is nothing to show yet.
                            if (searchItem != null)
                                searchItem.setVisible(true);
                        }

                        // Giving stays visible only for a non-custom studio that has donation
                        // data, which its click handler reads through getDonate().
                        if (studio.getDonate() == null || MainActivity.isCustomStudio()) {
                            giving.setVisibility(View.GONE);
                        }

                        studioTitle.setText(studio.getOrganization());

                        if (studio.getSpeaker() != null) {
                            studioSpeaker.setText(studio.getSpeaker());
                        } else {
                            studioSpeaker.setVisibility(View.GONE);
                        }

                        // Both the full and the short view get the same text. A null or empty
                        // description hides both, and the show-more handler then never brings the
                        // short one back.
                        if (studio.getDescription() != null && !studio.getDescription().equals("")) {
                            studioDescription.setText(studio.getDescription());
                            studioShortDescription.setText(studio.getDescription());
                        } else {
                            studioDescription.setVisibility(View.GONE);
                            studioShortDescription.setVisibility(View.GONE);
                        }

                        // Stays true only when none of the detail entries is present
                        boolean noDetailInfo = true;

                        // Each contact field follows the same pattern: a present value gets its
                        // text and a tap action and counts as detail info; an absent value hides
                        // its text, icon and separator.
                        if (studio.getAddress() != null) {
                            noDetailInfo = false;
                            studioAddress.setText(studio.getAddress());
                            studioAddress.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);

                                    // The geo URI puts the coordinates first and the address as
                                    // the query. For example, coordinates 52.5, 13.4 and the
                                    // address "Main St 1" give geo:52.5,13.4?q=Main%20St%201,
                                    // since Uri.encode turns the space into %20. Without
                                    // coordinates the prefix is geo:0,0, which leaves the map app
                                    // to search by the address text alone.
                                    String geoString = studio.getLatlng() != null
                                            ? "geo:" + studio.getLatlng().latitude + "," + studio.getLatlng().longitude
                                            : "geo:0,0";

                                    String address = geoString
                                            + "?q=" + Uri.encode(studio.getAddress());

                                    mapIntent.setData(Uri.parse(address));

                                    // Start only if some app can handle it
                                    if (mapIntent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(mapIntent);
                                    }
                                }
                            });
                        } else {
                            studioAddress.setVisibility(View.GONE);
                            cont.findViewById(R.id.addressSeparator).setVisibility(View.GONE);
                            cont.findViewById(R.id.studioAddressIcon).setVisibility(View.GONE);
                        }

                        if (studio.getPhone() != null) {
                            noDetailInfo = false;
                            studioPhone.setText(studio.getPhone());
                            studioPhone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still places the call, so no call permission is
                                    // needed.
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                                            Uri.parse("tel:" + studio.getPhone()));

                                    // Start only if some app can handle it
                                    if (dialIntent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(dialIntent);
                                    }
                                }
                            });
                        } else {
                            studioPhone.setVisibility(View.GONE);
                            cont.findViewById(R.id.phoneSeparator).setVisibility(View.GONE);
                            cont.findViewById(R.id.studioPhoneIcon).setVisibility(View.GONE);
                        }

                        if (studio.getEmail() != null) {
                            noDetailInfo = false;
                            studioMail.setText(studio.getEmail());
                            studioMail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A mailto URI with ACTION_VIEW hands the address to an app
                                    // that handles mail links.
                                    Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + studio.getEmail()));

                                    // Start only if some app can handle it
                                    if (mailIntent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(mailIntent);
                                    }
                                }
                            });
                        } else {
                            studioMail.setVisibility(View.GONE);
                            cont.findViewById(R.id.mailSeparator).setVisibility(View.GONE);
                            cont.findViewById(R.id.studioMailIcon).setVisibility(View.GONE);
                        }

                        if (studio.getWebsite() != null) {
                            noDetailInfo = false;
                            studioWebsite.setText(studio.getWebsite());
                            studioWebsite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The website opens inside the app in WebViewer, titled with
                                    // the organization name.
                                    WebViewer webViewer = new WebViewer();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("TITLE", studio.getOrganization());
                                    bundle.putString("LINK", studio.getWebsite());

                                    webViewer.setArguments(bundle);
                                    getMainActivity().setCurrentFragment(webViewer, true);
                                }
                            });
                        } else {
                            studioWebsite.setVisibility(View.GONE);
                            cont.findViewById(R.id.websiteSeparator).setVisibility(View.GONE);
                            cont.findViewById(R.id.studioWebsiteIcon).setVisibility(View.GONE);
                        }

                        if (studio.getLatlng() != null) {
                            if (googleMap != null) {
                                // The map is a fixed preview: buildings are on, panning is off,
                                // and the marker sits at the studio at zoom 17. Anchor (0, 1)
                                // places the bottom-left corner of the pin image on the
                                // coordinates.
                                googleMap.setBuildingsEnabled(true);
                                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                googleMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.sermon_map_pin))
                                        .position(studio.getLatlng())
                                        .anchor(0F, 1.0F));
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(studio.getLatlng(), 17f));
                            }
                            // A known location counts as detail info even when the map was not
                            // ready and no marker was placed.
                            noDetailInfo = false;
                        } else {
                            cont.findViewById(R.id.studioGoogleMap).setVisibility(View.GONE);
                        }

                        // With no address, phone, mail, website or location, the toggle is hidden.
                        if (noDetailInfo) {
                            showHideMoreBtn.setVisibility(View.GONE);
                        }

                        // Only the subscribed label is set here; the unsubscribed label is
                        // whatever the layout provides until the button is tapped.
                        if (isSubscribed) {
                            subscribe.setText(getString(R.string.unsubscribe));
                        }

                        // A custom studio shows a reduced page: no subscribe, live or RSS buttons,
                        // no separators between them and no detail block. The show-more toggle
                        // then stays only when AnimationUtils.howManyStringCanBePlaced returns
                        // more than 3 for the description in the short view.
                        if (MainActivity.isCustomStudio()) {
                            subscribe.setVisibility(View.GONE);
                            liveBtn.setVisibility(View.GONE);
                            rssBtn.setVisibility(View.GONE);
                            cont.findViewById(R.id.separatorTop).setVisibility(View.GONE);
                            cont.findViewById(R.id.separatorMiddle).setVisibility(View.GONE);
                            cont.findViewById(R.id.separatorBottom).setVisibility(View.GONE);
                            detailInfoContainer.setVisibility(View.GONE);

                            if (studio.getDescription() == null || AnimationUtils.howManyStringCanBePlaced(studioShortDescription, studio.getDescription()) <= 3) {
                                showHideMoreBtn.setVisibility(View.GONE);
                            }
                        } else {
                            // Custom links are added only for non-custom studios, and only after
                            // the scheme is known, because each row is colored from isDark when it
                            // is made.
                            setCustomLinks();
                        }
                    }
                });
    }

    /**
     * Appends one row per custom link to expandableContainer; each row is labelled with the map
     * key and opens the map value in WebViewer. Rows follow the map's iteration order. Each call
     * appends new rows and does not remove rows already in the container.
     */
    private void setCustomLinks() {
        if (studio.getCustomLinks() != null && studio.getCustomLinks().size() > 0) {
            for (final Map.Entry<String, String> entry : studio.getCustomLinks().entrySet()) {
                // inflate with a root attaches the new row to that root and returns the root
                // rather than the row, so the row is reached afterwards as the container's last
                // child.
                getLayoutInflater(null).inflate(R.layout.custom_link_text_view, expandableContainer);

                TextView linkText = expandableContainer.getChildAt(expandableContainer.getChildCount() - 1).findViewById(R.id.studioCustomLink);
                ImageView linkIcon = expandableContainer.getChildAt(expandableContainer.getChildCount() - 1).findViewById(R.id.studioCustomLinkIcon);
                View linkSeparator = expandableContainer.getChildAt(expandableContainer.getChildCount() - 1).findViewById(R.id.customLinkSeparator);

                linkText.setText(entry.getKey());
                if (isDark) {
                    linkText.setTextColor(Color.WHITE);
                    linkIcon.setImageResource(R.drawable.ic_link_white_24dp);
                    linkSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                } else {
                    linkText.setTextColor(Color.BLACK);
                    linkIcon.setImageResource(R.drawable.ic_link_black_24dp);
                    linkSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_light);
                }
                // The loop entry is final, so each row's click keeps its own link value.
                expandableContainer.getChildAt(expandableContainer.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewer webViewer = new WebViewer();

                        Bundle bundle = new Bundle();
                        bundle.putString("TITLE", studio.getOrganization());
                        bundle.putString("LINK", entry.getValue());

                        webViewer.setArguments(bundle);
                        getMainActivity().setCurrentFragment(webViewer, true);
                    }
                });
            }
        }
    }

    /**
     * Sets the list's height to fit every row. Each row is built from the adapter and measured
     * with measure(0, 0), where 0 is the UNSPECIFIED spec, so each row reports its natural height.
     * One divider is added between each pair of rows: 3 rows of 60 px with a 1 px divider give 180
     * + 1 × 2 = 182 px.
     */
    private void justifyListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View listItem = listView.getAdapter().getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (listView.getAdapter().getCount() - 1));
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    /**
     * Wires every tap on the page. It runs from onPrepareOptionsMenu right after the load starts,
     * so the handlers read studio, the lists and the flags at tap time rather than capturing them.
     */
    private void setOnClickListeners() {
        seriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggles act as tabs: the button for the shown list is disabled and the other
                // enabled. The list about to appear is measured first so that it opens at full
                // height.
                seriesBtn.setEnabled(false);
                playlistsBtn.setEnabled(true);
                justifyListViewHeightBasedOnChildren(serieslist);
                playlists.setVisibility(View.GONE);
                serieslist.setVisibility(View.VISIBLE);
            }
        });

        playlistsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistsBtn.setEnabled(false);
                seriesBtn.setEnabled(true);
                justifyListViewHeightBasedOnChildren(playlists);
                playlists.setVisibility(View.VISIBLE);
                serieslist.setVisibility(View.GONE);
            }
        });

        playlists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both list taps open EpisodeListFragment with the tapped item's id, artwork and
                // title plus the studio id; the series tap also passes the studio name read from
                // the title view.
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                PlayItem playItem = playlistsAdapter.getItem(position);

                EpisodeListFragment episodeListFragment = new EpisodeListFragment();

                Bundle bundle = new Bundle();
                bundle.putLong("PLAYLIST_ID", playItem.getPlayItemId());
                bundle.putString("PLAYLIST_ARTWORK", playItem.getArtwork());
                bundle.putString("PLAYLIST_NAME", playItem.getTitle());
                bundle.putLong("STUDIO_ID", studioId);
                episodeListFragment.setArguments(bundle);

                getMainActivity().setCurrentFragment(episodeListFragment, true);
            }
        });

        serieslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                PlayItem playItem = seriesAdapter.getItem(position);

                EpisodeListFragment episodeListFragment = new EpisodeListFragment();

                Bundle bundle = new Bundle();
                bundle.putString("PLAYLIST_ARTWORK", playItem.getArtwork());
                bundle.putLong("PLAYLIST_ID", playItem.getPlayItemId());
                bundle.putString("PLAYLIST_NAME", playItem.getTitle());
                bundle.putLong("STUDIO_ID", studioId);
                bundle.putString("STUDIO_NAME", studioTitle.getText().toString());
                episodeListFragment.setArguments(bundle);

                getMainActivity().setCurrentFragment(episodeListFragment, true);
            }
        });

        showHideMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses expand or collapse from expandableContainer's current visibility. The
                // short description is hidden while the container is expanded and comes back on
                // collapse only when the studio has a non-empty description. An analytics event is
                // sent on every tap, in both directions.
                if (expandableContainer.getVisibility() == View.GONE) {
                    AnimationUtils.expand(expandableContainer);
                    studioShortDescription.setVisibility(View.GONE);
                    showHideMoreBtn.setText(getString(R.string.hide_church_btn));
                } else {
                    AnimationUtils.collapse(expandableContainer);
                    if (studio != null && studio.getDescription() != null && !studio.getDescription().equals("")) {
                        studioShortDescription.setVisibility(View.VISIBLE);
                    }
                    showHideMoreBtn.setText(getString(R.string.show_church_btn));
                }

                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Studio")
                        .setAction("Read More")
                        .build());

            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                // The flag and label are flipped only when SubscribeStudio.subscribe returns true;
                // false leaves both as they were.
                if (SubscribeStudio.subscribe(studioId, getMainActivity())) {
                    isSubscribed = !isSubscribed;
                    if (isSubscribed) {
                        subscribe.setText(getString(R.string.unsubscribe));
                    } else {
                        subscribe.setText(R.string.subscribe);
                    }
                }
            }
        });

        rssBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // RSS, live and giving each check connectivity at tap time; when offline they show
                // the bad-internet toast instead of navigating.
                if (Utils.isInternetAvailable(getContext())) {
                    MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                    if (studio.getRssLink() != null) {
                        // The RSS screen receives the feed link, the scheme flag and the artwork
                        // under BACKGROUND.
                        Bundle bundle = new Bundle();
                        bundle.putString("RSS_LINK", studio.getRssLink());
                        bundle.putBoolean("IS_DARK", isDark);
                        bundle.putString("BACKGROUND", studio.getArtwork());

                        RSSViewer rssViewer = new RSSViewer();

                        rssViewer.setArguments(bundle);

                        getMainActivity().setCurrentFragment(rssViewer, true);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_LONG).show();
                }
            }
        });

        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isInternetAvailable(getContext())) {
                    MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                    Bundle bundle = new Bundle();
                    bundle.putLong("STUDIO_ID", studioId);
                    bundle.putString("BACKGROUND", studio.getArtwork());
                    bundle.putBoolean("IS_DARK", isDark);

                    LiveBroadcastsFragment liveBroadcastsFragment = new LiveBroadcastsFragment();

                    liveBroadcastsFragment.setArguments(bundle);

                    getMainActivity().setCurrentFragment(liveBroadcastsFragment, true);
                } else {
                    Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_LONG).show();
                }

                // The live analytics event is sent on every tap, even when the toast was shown
                // instead of navigating.
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Live Broadcasts")
                        .setAction("From Studio")
                        .build());
            }
        });

        giving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isInternetAvailable(getContext())) {
                    MainActivity.setCrashlyticsLoggingVariables(studioId, null);

                    WebViewer webViewer = new WebViewer();

                    // WebViewer receives a boolean flag set to true plus the donation title,
                    // message, email and currency from the studio's donation data.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("PAYPAL", true);
                    bundle.putString("paypal_title", studio.getDonate().getTitle());
                    bundle.putString("paypal_message", studio.getDonate().getMessage());
                    bundle.putString("paypal_email", studio.getDonate().getEmail());
                    bundle.putString("paypal_currency", studio.getDonate().getCurrency());

                    webViewer.setArguments(bundle);
                    getMainActivity().setCurrentFragment(webViewer, true);
                } else {
                    Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_LONG).show();
                }

                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Studio")
                        .setAction("Giving")
                        .build());
            }
        });
    }

    /**
     * Runs on loadInfo's worker thread and blocks on the request. The query parameters are a flat
     * name/value list, so for studio 42 they are studioId, 42, series, 1. On success the result
     * array is read first, then PlayList.removeStudioPlayItems(studioId, true) runs, and then each
     * object goes to series.addPlaylist with the series flag. Failures are only logged.
     */
    private void loadSeriesInfo(final long studioId) {
        List<String> params = new ArrayList<>();
        params.add("studioId");
        params.add(String.valueOf(studioId));
        params.add("series");
        params.add(String.valueOf(1));

        API.ServerResponse serverResponse = API.execute(
                API.HttpMethod.GET,
                API.Query.GET_PLAYLISTS.format(),
                params.toArray(new String[params.size()]));

        try {
            if (serverResponse.getError() == API.Error.NO_ERROR) {
                try {
                    JSONObject result = serverResponse.getJson();
                    JSONArray jsonArray = result.getJSONArray("result");

                    PlayList.removeStudioPlayItems(studioId, true);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        series.addPlaylist(studioId, true, (JSONObject) jsonArray.get(i));
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "Alert, studio search error!", e);
                }
            } else {
                Log.d("Sermon", "Error string: " + serverResponse.getError());
            }
        } catch (Exception e) {
            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
        }
    }

    /**
     * Works like loadSeriesInfo but with series set to 0 and the flag false. Here
     * removeStudioPlayItems runs before the result array is read, so a response without a result
     * array still reaches it. The request is skipped on the parse side when playList is null.
     */
    private void loadPlayListInfo(final long studioId) {
        List<String> params = new ArrayList<>();
        params.add("studioId");
        params.add(String.valueOf(studioId));
        params.add("series");
        params.add(String.valueOf(0));

        API.ServerResponse serverResponse = API.execute(
                API.HttpMethod.GET,
                API.Query.GET_PLAYLISTS.format(),
                params.toArray(new String[params.size()]));

        try {
            if (serverResponse.getError() == API.Error.NO_ERROR && playList != null) {
                try {
                    PlayList.removeStudioPlayItems(studioId, false);

                    JSONObject result = serverResponse.getJson();
                    JSONArray jsonArray = result.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        playList.addPlaylist(studioId, false, (JSONObject) jsonArray.get(i));
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "Alert, studio search error!", e);
                }
            } else {
                Log.d("Sermon", "Error string: " + serverResponse.getError());
            }
        } catch (Exception e) {
            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
        }
    }

    /**
     * Reads the studio and both lists through the static Studio.fromId and PlayList.getPlayItems,
     * with true for series and false for playlists, the same flags the online loaders pass.
     * Without a stored studio nothing is drawn and only the bad-internet toast appears.
     */
    private void loadInfoOffline() {
        studio = Studio.fromId(studioId);

        if (studio != null) {
            series.setPlayItems(PlayList.getPlayItems(studioId, true));
            playList.setPlayItems(PlayList.getPlayItems(studioId, false));

            playlistsAdapter.notifyDataSetChanged();
            seriesAdapter.notifyDataSetChanged();

            updateUI();
        } else {
            Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the content behind the spinner, then runs three requests one after another on a worker
     * thread: playlists, series and finally the studio record, whose response becomes the task's
     * result. Each list is cleared right before its request, so a failed request leaves that list
     * empty. onPostExecute runs on the main thread, where the views may be touched.
     */
    private void loadInfo() {
        progressBar.setVisibility(View.VISIBLE);
        cont.setVisibility(View.INVISIBLE);

        loadInfoTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... params) {
                playList.clearList();
                loadPlayListInfo(studioId);

                series.clearList();
                loadSeriesInfo(studioId);

                List<String> getParams = new ArrayList<>();
                getParams.add("studioId");
                getParams.add(String.valueOf(studioId));

                return API.execute(
                        API.HttpMethod.GET,
                        API.Query.STUDIO_INFO.format(),
                        getParams.toArray(new String[getParams.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);

                try {
                    if (serverResponse.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject result = serverResponse.getJson();

                            JSONObject json = result.getJSONObject("result");
                            // The list results were already written into the containers by the
                            // worker thread; only the studio object is built here.
                            studio = new Studio(json);

                            // The lists were filled in the background; the adapters learn of it here.
                            playlistsAdapter.notifyDataSetChanged();
                            seriesAdapter.notifyDataSetChanged();
                            updateUI();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                            Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // For a blocked studio, the activity is told to handle it as deleted, and
                        // this screen is not updated. Other errors are told and stop the spinner.
                        if (serverResponse.getError() == API.Error.STUDIO_BLOCKED) {
                            getMainActivity().deletedStudioAction(studioId);
                        } else {
                            Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                        Log.d("Sermon", "Error string: " + serverResponse.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Fetches one studio's record off the main thread and hands the result JSON to
     * Studio.fromJSON, discarding its return value. It touches no fragment state, so it runs
     * without an instance. The task is not kept anywhere, so nothing cancels it, and errors are
     * only logged.
     */
    public static void loadStudioInfo(final long studioId) {
        new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... params) {
                List<String> getParams = new ArrayList<>();
                getParams.add("studioId");
                getParams.add(String.valueOf(studioId));

                return API.execute(
                        API.HttpMethod.GET,
                        API.Query.STUDIO_INFO.format(),
                        getParams.toArray(new String[getParams.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);

                try {
                    if (serverResponse.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject result = serverResponse.getJson();

                            JSONObject json = result.getJSONObject("result");
                            Studio.fromJSON(json);
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                    } else {
                        Log.d("Sermon", "Error string: " + serverResponse.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void onDetach() {
        // cancel(true) interrupts the worker if it is still running, and a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so updateUI never runs for a detached
        // fragment.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
        }

        super.onDetach();
    }
}
