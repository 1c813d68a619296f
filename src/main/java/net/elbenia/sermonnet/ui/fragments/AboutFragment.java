/*
 * Shows the About page: contact rows for phone, email, website and address, extra link rows and,
 * for a custom studio, a map and a blurred artwork background. onCreateView binds the views and
 * then takes one of two paths. For a custom studio it fills the contact fields from the Studio
 * found by BuildConfig.CUSTOM_STUDIO_ID and calls updateUI at once. Otherwise loadInfo fills the
 * same fields on a background thread from the about-info API call and calls updateUI from
 * onPostExecute. Those fields are the state shared between both producers and updateUI, which
 * shows a row only when its value is non-empty. onDestroyView removes the map child fragment and
 * onDetach cancels the load task.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.FontManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutFragment extends BaseFragment {


    /**
     * Contact values written by either load path and read by updateUI; a null or empty value hides
     * the matching row.
     */
    private String website;
    private String phone;
    private String email;
    private String address;
    private TextView aboutAddress;
    private TextView aboutPhone;
    private TextView aboutEmail;
    private TextView aboutWebsite;
    /**
     * Kept so that a rebuilt view reuses already loaded data instead of starting a second request,
     * and so that onDetach can cancel the request.
     */
    private AsyncTask loadInfoTask;
    private LinearLayout aboutContainer;
    /**
     * Blurred copy of the bundled about drawable, set only in loadInfo's onPostExecute; until then
     * it is null, and updateUI puts that null on the container.
     */
    private Drawable background;
    private LinearLayout addressContainer;
    private LinearLayout aboutEmailContainer;
    private LinearLayout aboutPhoneContainer;
    private LinearLayout aboutWebsiteContainer;

    /**
     * Maps link title to URL; insertion order becomes row order, and a repeated title keeps its
     * first position but takes the later URL.
     */
    private LinkedHashMap<String, String> links;
    /**
     * Only the custom-studio path reads the saved theme, so on the API path this stays true and
     * link rows use the dark style.
     */
    private boolean isDark = true;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    /**
     * Parent passed to onCreateView; updateUI paints the background on it rather than on this
     * fragment's own view.
     */
    private ViewGroup container;
    private GoogleMap googleMap;
    private ImageView aboutIcon;
    private ImageView aboutPhoneIcon;
    private ImageView aboutEmailIcon;
    private ImageView aboutWebsiteIcon;
    private ImageView aboutAddressIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is a child fragment from the layout; it is removed here so a later inflate of
        // the layout doesn't collide with the old instance, and commitAllowingStateLoss avoids the
        // exception commit() throws after state is saved.
        Fragment mapFragment = this.getChildFragmentManager().findFragmentById(R.id.studioGoogleMap);
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.remove(mapFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.setCrashlyticsLoggingVariables(null, null);
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Starts hidden; the custom-studio path reveals it with a one-second fade once the artwork
        // loads or fails, and the other path reveals it below.
        view.setVisibility(View.INVISIBLE);
        aboutIcon = (ImageView) view.findViewById(R.id.itemIcon);
        aboutPhoneIcon = (ImageView) view.findViewById(R.id.aboutPhoneIcon);
        aboutEmailIcon = (ImageView) view.findViewById(R.id.AboutEmailIcon);
        aboutWebsiteIcon = (ImageView) view.findViewById(R.id.aboutWebsiteIcon);
        aboutAddressIcon = (ImageView) view.findViewById(R.id.aboutAddressIcon);
        aboutAddress = (TextView) view.findViewById(R.id.aboutAddress);
        aboutPhone = (TextView) view.findViewById(R.id.aboutPhone);
        aboutEmail = (TextView) view.findViewById(R.id.aboutEmail);
        aboutWebsite = (TextView) view.findViewById(R.id.aboutWebsite);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        aboutContainer = (LinearLayout) view.findViewById(R.id.about_container);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        addressContainer = (LinearLayout) view.findViewById(R.id.addressContainer);
        aboutEmailContainer = (LinearLayout) view.findViewById(R.id.about_email_container);
        aboutPhoneContainer = (LinearLayout) view.findViewById(R.id.about_phone_container);
        aboutWebsiteContainer = (LinearLayout) view.findViewById(R.id.about_website_container);

        this.container = container;

        if (MainActivity.isCustomStudio()) {
            final Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
            if (studio != null) {
                // Inside the target below "view" names the target's own ImageView field.
                final View page = view;
                // Puts the artwork bitmap into the header icon, then uses a blurred copy of the
                // same bitmap as the page background.
                Glide.with(this)
                        .load(studio.getArtwork())
                        .asBitmap()
                        .into(new BitmapImageViewTarget(aboutIcon) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                page.setBackgroundDrawable(Blur.blur(resource, getContext()));
                                AnimationUtils.showViewWithDuration(page, 1000);
                            }

                            // Artwork that can't be had leaves the page without its background.
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                AnimationUtils.showViewWithDuration(page, 1000);
                            }
                        });

                website = studio.getWebsite();
                phone = studio.getPhone();
                email = studio.getEmail();
                address = studio.getAddress();

                // The map appears only when the studio has coordinates; setup waits for the
                // asynchronous map callback.
                if (studio.getLatlng() != null) {
                    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.studioGoogleMap);

                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            AboutFragment.this.googleMap = googleMap;
                            if (googleMap != null) {
                                googleMap.setBuildingsEnabled(true);
                                // Scrolling is turned off so drags over the map scroll the page
                                // instead of panning the map.
                                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                // anchor(0, 1) places the pin image's bottom-left corner on the
                                // coordinates.
                                googleMap.addMarker(new MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.sermon_map_pin))
                                                .position(studio.getLatlng())
                                                .anchor(0, 1));

                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(studio.getLatlng(), 17));

                                view.findViewById(R.id.studioGoogleMap).setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } else {
                    view.findViewById(R.id.studioGoogleMap).setVisibility(View.GONE);
                }

                if (studio.getAddress() != null) {
                    aboutAddress.setText(address);
                    aboutAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // With coordinates 48.1, 11.5 and address "Main St 1" this builds
                            // "geo:48.1,11.5?q=Main%20St%201"; without coordinates it uses
                            // "geo:0,0?q=...", so the map app searches by the address alone.
                            String destination = studio.getLatlng() != null ? "geo:" + studio.getLatlng().latitude + "," + studio.getLatlng().longitude : "geo:" + "0,0";
                            destination = destination + "?q=" + Uri.encode(studio.getAddress());
                            intent.setData(Uri.parse(destination));
                            // Starts the intent only if some app can handle it, which avoids
                            // ActivityNotFoundException on devices without a maps app.
                            if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                    addressContainer.setVisibility(View.VISIBLE);
                } else {
                    addressContainer.setVisibility(View.GONE);
                }

                // putAll copies the studio's entries, in the studio map's iteration order, into a
                // map owned by this fragment.
                links = new LinkedHashMap<>();
                links.putAll(studio.getCustomLinks());

                // Reads IS_DARK from the activity's private preferences, defaulting to dark;
                // changeColorTheme changes views only for the light theme.
                isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", true);
                changeColorTheme(view);

            } else {
                Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
            }
        } else {
            view.findViewById(R.id.studioGoogleMap).setVisibility(View.GONE);
            AnimationUtils.showViewWithDuration(view, 1000);
        }

        // Loads from the API only when no task exists yet; custom studios, and rebuilt views whose
        // task already ran, go straight to updateUI with the fields already set.
        if (loadInfoTask == null && !MainActivity.isCustomStudio()) {
            loadInfo();
        } else {
            updateUI();
        }

        return view;
    }

    private void loadInfo() {
        // Spinner shows and content stays hidden until onPostExecute swaps them back.
        progressBar.setVisibility(View.VISIBLE);
        coordinatorLayout.setVisibility(View.GONE);
        loadInfoTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Blocking network call; it is safe here only because doInBackground runs off the
                // main thread.
                API.ServerResponse response = API.execute(API.HttpMethod.GET, API.Query.ABOUT_INFO.format());

                if (response.getError() == API.Error.NO_ERROR) {
                    try {
                        JSONObject json = response.getJson().getJSONObject("result");
                        // Each field is overwritten only when its key is present and non-null, so
                        // a missing key keeps any earlier value.
                        if (json.has("phone") && !json.isNull("phone")) {
                            phone = json.getString("phone");
                        }
                        if (json.has("mail") && !json.isNull("mail")) {
                            email = json.getString("mail");
                        }
                        if (json.has("website") && !json.isNull("website")) {
                            website = json.getString("website");
                        }
                        if (json.has("links") && !json.isNull("links")) {
                            // The links map is replaced only when the response has a "links"
                            // array; entries without a usable "url" are skipped.
                            links = new LinkedHashMap<>();
                            JSONArray linksArray = json.getJSONArray("links");

                            for (int i = 0; i < linksArray.length(); i++) {
                                JSONObject linkObject = linksArray.getJSONObject(i);
                                if (linkObject.has("url") && !linkObject.isNull("url")) {
                                    // getString throws if "title" is absent, which ends parsing
                                    // through the catch below.
                                    links.put(linkObject.getString("title"), linkObject.getString("url"));
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Parsing stops at the first failure; fields already assigned keep their
                        // new values and onPostExecute still shows them.
                        Log.e("Sermon", "Alert, error during loading About info", e);
                    }

                } else {
                    if (response.getError() == API.Error.STUDIO_BLOCKED) {
                        // Toasts and navigation must run on the main thread
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                                getMainActivity().onBackPressed();
                            }
                        });
                    }
                    // Other errors are only logged; onPostExecute still runs, so rows whose values
                    // never loaded stay hidden.
                    Log.d("Sermon", "Error string: " + response.getError());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // getResources and getContext fail if the fragment was detached before the
                    // task finished; the catch keeps that from crashing the app.
                    background = Blur.blur(getResources().getDrawable(R.drawable.about), getContext());
                    updateUI();
                    progressBar.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    private void updateUI() {
        setHasOptionsMenu(true);
        // Custom studios and the shared app use different title strings for this screen.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            if(MainActivity.isCustomStudio()) {
                getMainActivity().getSupportActionBar().setTitle(R.string.custom_menu_about);
            } else {
                getMainActivity().getSupportActionBar().setTitle(R.string.menu_about);
            }
        }
        // The same check, null or empty, decides each of the three rows below.
        if (phone != null && !phone.equals("")) {
            aboutPhoneContainer.setVisibility(View.VISIBLE);
            aboutPhone.setText(phone);
            aboutPhone.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        } else {
            aboutPhoneContainer.setVisibility(View.GONE);
        }

        if (website != null && !website.equals("")) {
            aboutWebsiteContainer.setVisibility(View.VISIBLE);
            aboutWebsite.setText(website);
            aboutWebsite.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the site inside the app through WebViewer, passing the title and URL
                    // as TITLE and LINK arguments.
                    WebViewer webViewer = new WebViewer();
                    Bundle args = new Bundle();
                    args.putString("TITLE", getString(R.string.menu_about));
                    args.putString("LINK", website);
                    webViewer.setArguments(args);

                    getMainActivity().setCurrentFragment(webViewer, true);
                }
            });
        } else {
            aboutWebsiteContainer.setVisibility(View.GONE);
        }

        if (email != null && !email.equals("")) {
            aboutEmailContainer.setVisibility(View.VISIBLE);
            aboutEmail.setText(email);
            aboutEmail.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        } else {
            aboutEmailContainer.setVisibility(View.GONE);
        }

        setUpCustomLinks();

        // container can be null when the view is inflated without a parent, so the background is
        // skipped then.
        if (container != null) {
            container.setBackgroundDrawable(background);
        }
        aboutContainer.setVisibility(View.VISIBLE);
    }

    private void setUpCustomLinks() {
        if (links != null) {
            for (final Map.Entry<String, String> entry : links.entrySet()) {
                // Inflating into a root returns the root rather than the new row, so the row is
                // fetched below as the container's last child.
                getLayoutInflater(null).inflate(R.layout.custom_link_text_view, aboutContainer);
                TextView customLinkText = (TextView) aboutContainer.getChildAt(aboutContainer.getChildCount() - 1)
                        .findViewById(R.id.studioCustomLink);
                ImageView customLinkIcon = (ImageView) aboutContainer.getChildAt(aboutContainer.getChildCount() - 1)
                        .findViewById(R.id.studioCustomLinkIcon);
                View customLinkSeparator = aboutContainer.getChildAt(aboutContainer.getChildCount() - 1)
                        .findViewById(R.id.customLinkSeparator);
                customLinkText.setText(entry.getKey());
                customLinkText.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
                // Light theme gets black text and the light separator; otherwise white text and
                // the dark separator.
                if (isDark) {
                    customLinkText.setTextColor(Color.WHITE);
                    customLinkIcon.setImageResource(R.drawable.ic_link_white_24dp);
                    customLinkSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                } else {
                    customLinkText.setTextColor(Color.BLACK);
                    customLinkIcon.setImageResource(R.drawable.ic_link_black_24dp);
                    customLinkSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_light);
                }
                // Each row captures its own entry, so a tap opens that entry's URL in WebViewer.
                aboutContainer.getChildAt(aboutContainer.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewer webViewer = new WebViewer();
                        Bundle args = new Bundle();
                        args.putString("TITLE", getString(R.string.menu_about));
                        args.putString("LINK", entry.getValue());
                        webViewer.setArguments(args);

                        getMainActivity().setCurrentFragment(webViewer, true);
                    }
                });
            }
        }
    }

    private void changeColorTheme(View view) {
        // Only the light theme changes anything; with isDark the views keep the styling they were
        // inflated with.
        if (!isDark) {
                aboutEmail.setTextColor(Color.BLACK);
                aboutPhone.setTextColor(Color.BLACK);
                aboutWebsite.setTextColor(Color.BLACK);
                aboutAddress.setTextColor(Color.BLACK);

                aboutAddressIcon.setImageResource(R.drawable.show_more_map_pin);
                aboutEmailIcon.setImageResource(R.drawable.show_more_mail);
                aboutPhoneIcon.setImageResource(R.drawable.show_more_phone);
                aboutWebsiteIcon.setImageResource(R.drawable.show_more_website);

                view.findViewById(R.id.aboutSeparator0).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                view.findViewById(R.id.aboutSeparator1).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                view.findViewById(R.id.aboutSeparator2).setBackgroundResource(R.drawable.studio_button_separator_for_light);
                view.findViewById(R.id.aboutSeparator3).setBackgroundResource(R.drawable.studio_button_separator_for_light);
        }
    }

    @Override
    public void onDetach() {
        if (loadInfoTask != null) {
            // cancel(true) interrupts the background request, and a cancelled AsyncTask skips
            // onPostExecute, so no views are touched after detach.
            loadInfoTask.cancel(true);
        }
        super.onDetach();
    }
}
