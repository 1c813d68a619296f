/*
 * Shows one sermon episode. It loads the posting from the server when a connection exists, or from
 * local data otherwise, then fills the title, date, description, speaker, series, scripture and
 * category views and reveals a button for each kind of media the episode has (audio, video, PDF,
 * live). Loading starts in onCreateView and again on every connectivity broadcast while the
 * fragment is started; both paths end in updateUI, which reads the shared episode field. Once
 * Glide delivers the artwork, it picks a light or dark colour scheme and a blurred page
 * background, and only then is the content shown in place of the progress bar. A countdown to the
 * live start time runs on the main looper and, when it ends, asks the server whether the stream is
 * on air. Button taps pass the episode's media JSON and metadata to player or PDF fragments
 * through argument bundles, and most taps also send an analytics event.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONObject;

/**
 * getMainActivity is not declared here, so it comes from BaseFragment or above; every title,
 * navigation and analytics call below goes through it.
 */
public class EpisodeFragment extends BaseFragment {

    private TextView titleText;
    private TextView dateText;
    private TextView liveText;
    /**
     * Countdown to the live start. It is created in calculateTimeToLive only when the start time
     * lies in the future, cancelled in onStop, and stays null otherwise.
     */
    private CountDownTimer liveTimer;
    private TextView scriptureText;
    private TextView scriptureTv;
    private TextView seriesText;
    private TextView descriptionText;
    private TextView shortDescriptionText;
    private TextView speakerText;
    private TextView seriesTv;
    private TextView speakerTv;
    private TextView videoBtn;
    private TextView audioBtn;
    private TextView pdfBtn;
    private TextView liveBtn;
    private TextView subscribe;
    private TextView ministry;
    private TextView readMoreBtn;
    private TextView categoriesLabelTv;
    private TextView categoriesContentTv;
    private ImageView episodeIcon;
    private ShareActionProvider shareActionProvider;

    /**
     * Current episode. Each completed load, from the network or from local data, replaces it, and
     * it stays null until one succeeds. The audio, video, PDF and live handlers check it for null
     * before use.
     */
    private Episode episode;
    /**
     * Read from the fragment arguments in onCreate. Bundle.getLong gives 0 when a key is absent.
     * Both ids are sent as query parameters on every posting request.
     */
    private long episodeId;
    private long playlistId;
    /**
     * Mirrors the subscription state of the episode's studio. updateUI sets it from
     * SubscribeStudio, and the subscribe button flips it only when SubscribeStudio.subscribe
     * returns true.
     */
    private boolean isSubscribed;

    /**
     * Parent view passed to onCreateView. The artwork callback paints the blurred image onto it,
     * and that same callback reveals the content only when this is non-null.
     */
    private ViewGroup container;
    /**
     * Set from ColorSchemeManager once the artwork bitmap arrives; it picks the palette in
     * updateColorScheme. It is reset to false in onCreate, so light colours apply until then.
     */
    private boolean isDark;

    private ProgressBar progressBar;
    private CoordinatorLayout cont;

    /**
     * Holds only the main posting load, so onDetach can cancel it.
     */
    private AsyncTask loadInfoTask;

    /**
     * Built in setListeners and attached to the live label, so a tap on the label runs the live
     * button's handler.
     */
    private View.OnClickListener onAirClickListener;

    /**
     * Called for each connectivity broadcast while registered. It picks network or local data
     * again each time, so regaining a connection refreshes from the server.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadInfoOnlineOrOffline();
        }
    };

    private IntentFilter connectivityChangeFilter;

    @Override
    public void onStart() {
        super.onStart();
        // CONNECTIVITY_ACTION is sticky. Registering returns the last such intent and also
        // delivers it to the receiver, which then loads. A null return means no sticky intent
        // exists, so the load is started directly here instead.
        if (getActivity().registerReceiver(connectionReceiver, connectivityChangeFilter) == null)
            loadInfoOnlineOrOffline();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the receiver is only active while the
        // fragment is started. The countdown stops too; the load that onStart starts sets it up
        // again.
        getActivity().unregisterReceiver(connectionReceiver);
        if (liveTimer != null) {
            liveTimer.cancel();
        }
    }

    // Load episode info from the server, or from local data when offline
    private void loadInfoOnlineOrOffline() {
        // Records only the episode id for crash-report logging. The studio id is not known until
        // the episode loads, so null is passed; the click handlers later pass both.
        MainActivity.setCrashlyticsLoggingVariables(null, episodeId);
        // The offline path runs synchronously on this thread. The online path runs on an AsyncTask
        // and reaches updateUI from onPostExecute.
        if (!Utils.isInternetAvailable(getActivity())) {
            loadInfoOffline();
        } else {
            loadInfo();
        }
    }

    /**
     * Returns the id read from the arguments; this is 0 when no arguments were given.
     */
    public long getEpisodeId() {
        return episodeId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The artwork callback overwrites this once a bitmap is ready; until then the light
        // palette is assumed.
        isDark = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            playlistId = bundle.getLong("PLAYLIST_ID");
            episodeId = bundle.getLong("EPISODE_ID");

            // Check if we should change title
            if (bundle.containsKey("MEDIA_NAME") && getMainActivity().getSupportActionBar() != null) {
                getMainActivity().getSupportActionBar().setTitle(bundle.getString("MEDIA_NAME"));
            }
        } else {
            // With no arguments, both ids stay 0. The exception is created and caught on the spot
            // only so its stack trace is printed; creation carries on normally.
            try {
                throw new Exception("Wrong playlist id or episode id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Used by onStart each time the receiver is registered.
        connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    // Load from DB
    private void loadInfoOffline() {
        // Episode.fromId is given both ids. When it returns null, updateUI is skipped and the
        // screen keeps whatever it already shows.
        episode = Episode.fromId(episodeId, playlistId);
        if (episode != null)
            updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the host call onCreateOptionsMenu, which creates the share provider that
        // setShareIntent later fills.
        setHasOptionsMenu(true);
        // Kept so the artwork callback can paint the blurred background onto the parent view.
        this.container = container;
        View rootView = inflater.inflate(R.layout.fragment_episode, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        episodeIcon = (ImageView) rootView.findViewById(R.id.episodeIcon);
        cont = (CoordinatorLayout) rootView.findViewById(R.id.container);

        titleText = (TextView) rootView.findViewById(R.id.episodeTitle);
        dateText = (TextView) rootView.findViewById(R.id.episodeDate);
        liveText = (TextView) rootView.findViewById(R.id.episodeLive);
        descriptionText = (TextView) rootView.findViewById(R.id.episodeDescription);
        speakerText = (TextView) rootView.findViewById(R.id.episodeSpeaker);
        seriesText = (TextView) rootView.findViewById(R.id.episodeSeries);
        scriptureText = (TextView) rootView.findViewById(R.id.episodeScripture);

        videoBtn = (TextView) rootView.findViewById(R.id.videoBtn);
        audioBtn = (TextView) rootView.findViewById(R.id.audioBtn);
        pdfBtn = (TextView) rootView.findViewById(R.id.pdfBtn);
        liveBtn = (TextView) rootView.findViewById(R.id.liveBtn);

        ministry = (TextView) rootView.findViewById(R.id.ministry);
        subscribe = (TextView) rootView.findViewById(R.id.subscribe);

        speakerTv = (TextView) rootView.findViewById(R.id.speakTv);
        seriesTv = (TextView) rootView.findViewById(R.id.seriesTv);
        scriptureTv = (TextView) rootView.findViewById(R.id.scriptureTv);

        readMoreBtn = (TextView) rootView.findViewById(R.id.readMoreBtn);
        shortDescriptionText = (TextView) rootView.findViewById(R.id.episodeShortDescription);

        categoriesContentTv = (TextView) rootView.findViewById(R.id.categoriesContentTv);
        categoriesLabelTv = (TextView) rootView.findViewById(R.id.episodeCategoriesLabelTv);

        // Order matters here. On the offline path, updateUI runs right now, before setListeners
        // has built onAirClickListener. On the online path, updateUI runs later from
        // onPostExecute.
        loadInfoOnlineOrOffline();

        setListeners();

        return rootView;
    }

    /**
     * Each handler reads the episode field when it is tapped, so it acts on whichever load
     * finished last, not on the data present when the listener was attached.
     */
    private void setListeners() {
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The audio player opens only when the episode has an audio object with JSON. The
                // analytics event below is sent either way.
                if (episode != null && episode.getAudio() != null && episode.getAudio().getJson() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                    MediaPlayerFragment fragment = new MediaPlayerFragment();

                    // Copies the fragment's own arguments, so PLAYLIST_ID, EPISODE_ID and any
                    // MEDIA_NAME pass through. The puts below then override or add the player
                    // keys.
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putString("MEDIA_TYPE", "AUDIO");
                    bundle.putString("MEDIA_CONTENT", episode.getAudio().getJson().toString());
                    bundle.putString("ARTWORK", episode.getArtwork());
                    bundle.putString("MEDIA_NAME", episode.getTitle());
                    bundle.putString("CAMPUS_LINK", episode.getCampusUrl());
                    fragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(fragment, true);
                }

                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Episode")
                                .setAction("Play Audio")
                                .build());
            }
        });

        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (episode != null && episode.getVideo() != null && episode.getVideo().getJson() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                    MediaPlayerFragment fragment = new MediaPlayerFragment();
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putString("MEDIA_TYPE", "VIDEO");
                    bundle.putString("MEDIA_CONTENT", episode.getVideo().getJson().toString());
                    bundle.putString("ARTWORK", episode.getArtwork());
                    bundle.putString("MEDIA_NAME", episode.getTitle());
                    bundle.putString("CAMPUS_LINK", episode.getCampusUrl());
                    // Unlike the audio handler, this puts EPISODE_ID explicitly, so the video
                    // player gets the id even when the copied arguments lack it.
                    bundle.putLong("EPISODE_ID", episodeId);
                    fragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(fragment, true);
                }

                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Episode")
                                .setAction("Play Video")
                                .build());
            }
        });

        pdfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (episode != null && episode.getPdf() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                    PDFViewer fragment = new PDFViewer();
                    // Starts from a fresh bundle, so only the four keys below reach PDFViewer; the
                    // playlist id is not passed on.
                    Bundle bundle = new Bundle();
                    bundle.putString("PDF_LINK", episode.getPdf());
                    bundle.putString("MEDIA_NAME", episode.getTitle());
                    bundle.putString("CAMPUS_LINK", episode.getCampusUrl());
                    bundle.putLong("EPISODE_ID", episodeId);
                    fragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(fragment, true);
                }

                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Episode")
                                .setAction("Play PDF")
                                .build());
            }
        });

        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Jelly Bean, live playback is refused with a toast, but the analytics event
                // is still sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The check runs in the background, so the condition below still sees the
                    // on-air state held before it. Its result takes effect for the label and for
                    // later taps.
                    checkAndUpdateLive();
                    // The player opens only when the episode is on air and has live JSON; in every
                    // other case the not-on-air toast is shown.
                    if (episode != null && episode.isOnAir()
                            && episode.getLive() != null && episode.getLive().getJson() != null) {
                        MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                        MediaPlayerFragment fragment = new MediaPlayerFragment();
                        Bundle bundle = new Bundle(getArguments());
                        bundle.putString("MEDIA_TYPE", "LIVE");
                        bundle.putLong("EPISODE_ID", episodeId);
                        bundle.putString("MEDIA_CONTENT", episode.getLive().getJson().toString());
                        bundle.putString("MEDIA_NAME", episode.getTitle());
                        bundle.putString("ARTWORK", episode.getArtwork());
                        bundle.putString("CAMPUS_LINK", episode.getCampusUrl());
                        fragment.setArguments(bundle);
                        getMainActivity().setCurrentFragment(fragment, true);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.live_not_on_air), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.old_android_error), Toast.LENGTH_LONG).show();
                }

                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Episode")
                                .setAction("Play Live")
                                .build());
            }
        });

        ministry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                // The studio page opens only when Studio.fromId returns a studio. Otherwise the
                // tap does nothing and sends no event.
                if (Studio.fromId(episode.getStudioId()) != null) {
                    Bundle bundle = new Bundle();
                    StudioFragment studioFragment = new StudioFragment();
                    bundle.putLong("STUDIO_ID", episode.getStudioId());
                    // Tells StudioFragment how it was reached; the flag is always true from this
                    // screen.
                    bundle.putBoolean("FROM_SUBSCRIBE", true);
                    studioFragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(studioFragment, true);
                    getMainActivity().getAnalyticsTracker()
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("Studio")
                                    .setAction("To Studio From Episode")
                                    .build());
                }
            }
        });

        readMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the short text doubles as the collapsed/expanded state. If it
                // is visible, the view is collapsed, so a tap hides it, expands the full
                // description and shows the hide label. The next tap reverses all three.
                if (shortDescriptionText.getVisibility() == View.VISIBLE) {
                    shortDescriptionText.setVisibility(View.GONE);
                    AnimationUtils.expand(descriptionText);
                    readMoreBtn.setText(getString(R.string.hide_more_btn));
                } else {
                    AnimationUtils.collapse(descriptionText);
                    shortDescriptionText.setVisibility(View.VISIBLE);
                    readMoreBtn.setText(getString(R.string.read_more_btn));
                }

                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Episode")
                                .setAction("Read More")
                                .build());
            }
        });


        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);

                // The label and the local flag change only when SubscribeStudio.subscribe reports
                // success. On failure the button keeps its current text.
                if (SubscribeStudio.subscribe(episode.getStudioId(), getMainActivity())) {
                    // The toggled value decides both the new label and which analytics event is
                    // sent.
                    isSubscribed = !isSubscribed;
                    if (isSubscribed) {
                        subscribe.setText(getString(R.string.unsubscribe));

                        getMainActivity().getAnalyticsTracker()
                                .send(new HitBuilders.EventBuilder()
                                        .setCategory("Subscribed")
                                        .setAction("Subscribed From Episode")
                                        .build());
                    } else {
                        subscribe.setText(getString(R.string.subscribe));

                        getMainActivity().getAnalyticsTracker()
                                .send(new HitBuilders.EventBuilder()
                                        .setCategory("Unsubscribed")
                                        .setAction("Unsubscribed From Episode")
                                        .build());
                    }
                }
            }
        });

        onAirClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the live button, so tapping the label also triggers the live check,
                // the on-air rules and the analytics event.
                liveBtn.performClick();
            }
        };
    }

    /**
     * Fetches the posting on an AsyncTask. On success it rebuilds the episode from the result,
     * loads its studio and refreshes the share intent and the UI. The task is stored so onDetach
     * can cancel it.
     */
    private void loadInfo() {
        loadInfoTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The content stays hidden until the artwork callback in updateUI reveals it;
                // onPostExecute itself never makes it visible.
                progressBar.setVisibility(View.VISIBLE);
                cont.setVisibility(View.INVISIBLE);
            }

            protected API.ServerResponse doInBackground(Void... urls) {
                // API.execute takes query parameters as one flat array of alternating names and
                // values. For playlist 7 and episode 42 this becomes {"playlistId", "7",
                // "postingId", "42"}.
                List<String> params = new ArrayList<>();
                params.add("playlistId");
                params.add(String.valueOf(playlistId));
                params.add("postingId");
                params.add(String.valueOf(episodeId));

                return API.execute(API.HttpMethod.GET, API.Query.GET_POSTING_INFO.format(), params.toArray(new String[params.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    // STUDIO_BLOCKED closes the screen with a toast; any other error is only
                    // logged, and the screen keeps showing the progress bar.
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject episodeJSON = response.getJson().getJSONObject("result");
                            // The playlist id is written into the JSON before Episode parses it,
                            // so the built episode carries the id this screen was opened with.
                            episodeJSON.put("playlistId", playlistId);
                            episode = new Episode(episodeJSON);

                            // Loading specific episode studio
                            StudioFragment.loadStudioInfo(episode.getStudioId());

                            // These three steps share the one catch below, so an exception in any
                            // of them skips the ones after it.
                            setShareIntent();

                            updateUI();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                    } else {
                        if (response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Applies one of two fixed palettes. On dark artwork, page text is white and buttons get black
     * text over button_for_dark. On light artwork, page text is black and buttons get white text
     * over button_for_light. The live label is styled like a button in both cases.
     */
    private void updateColorScheme() {
        if (isDark) {
            titleText.setTextColor(Color.WHITE);
            dateText.setTextColor(Color.WHITE);
            liveText.setTextColor(Color.BLACK);
            descriptionText.setTextColor(Color.WHITE);
            shortDescriptionText.setTextColor(Color.WHITE);
            readMoreBtn.setTextColor(Color.WHITE);
            speakerText.setTextColor(Color.WHITE);
            seriesText.setTextColor(Color.WHITE);
            scriptureText.setTextColor(Color.WHITE);
            videoBtn.setTextColor(Color.BLACK);
            audioBtn.setTextColor(Color.BLACK);
            pdfBtn.setTextColor(Color.BLACK);
            liveBtn.setTextColor(Color.BLACK);
            speakerTv.setTextColor(Color.WHITE);
            seriesTv.setTextColor(Color.WHITE);
            scriptureTv.setTextColor(Color.WHITE);
            ministry.setTextColor(Color.BLACK);
            subscribe.setTextColor(Color.BLACK);
            categoriesLabelTv.setTextColor(Color.WHITE);
            categoriesContentTv.setTextColor(Color.WHITE);

            // The separator is looked up through cont on each call, because no field keeps it.
            cont.findViewById(R.id.episodeSeparatorIcon).setBackgroundColor(Color.WHITE);

            videoBtn.setBackgroundResource(R.drawable.button_for_dark);
            audioBtn.setBackgroundResource(R.drawable.button_for_dark);
            pdfBtn.setBackgroundResource(R.drawable.button_for_dark);
            liveBtn.setBackgroundResource(R.drawable.button_for_dark);
            ministry.setBackgroundResource(R.drawable.button_for_dark);
            subscribe.setBackgroundResource(R.drawable.button_for_dark);
            liveText.setBackgroundResource(R.drawable.button_for_dark);
        } else {
            titleText.setTextColor(Color.BLACK);
            dateText.setTextColor(Color.BLACK);
            liveText.setTextColor(Color.WHITE);
            descriptionText.setTextColor(Color.BLACK);
            shortDescriptionText.setTextColor(Color.BLACK);
            readMoreBtn.setTextColor(Color.BLACK);
            speakerText.setTextColor(Color.BLACK);
            seriesText.setTextColor(Color.BLACK);
            scriptureText.setTextColor(Color.BLACK);
            videoBtn.setTextColor(Color.WHITE);
            audioBtn.setTextColor(Color.WHITE);
            pdfBtn.setTextColor(Color.WHITE);
            liveBtn.setTextColor(Color.WHITE);
            categoriesLabelTv.setTextColor(Color.BLACK);
            categoriesContentTv.setTextColor(Color.BLACK);
            speakerTv.setTextColor(Color.BLACK);
            seriesTv.setTextColor(Color.BLACK);
            scriptureTv.setTextColor(Color.BLACK);
            ministry.setTextColor(Color.WHITE);
            subscribe.setTextColor(Color.WHITE);

            cont.findViewById(R.id.episodeSeparatorIcon).setBackgroundColor(Color.BLACK);

            videoBtn.setBackgroundResource(R.drawable.button_for_light);
            audioBtn.setBackgroundResource(R.drawable.button_for_light);
            pdfBtn.setBackgroundResource(R.drawable.button_for_light);
            liveBtn.setBackgroundResource(R.drawable.button_for_light);
            ministry.setBackgroundResource(R.drawable.button_for_light);
            subscribe.setBackgroundResource(R.drawable.button_for_light);
            liveText.setBackgroundResource(R.drawable.button_for_light);
        }
    }

    /**
     * Copies the loaded episode into the views. Nothing is filled unless the episode has a studio
     * id; if it has none and the device is offline, the screen closes with a toast. The
     * custom-shell step at the end runs in every case.
     */
    private void updateUI() {
        // This can run from an async callback, so the activity and its action bar are both checked
        // before the title is set.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(episode.getTitle());
        }

        if (episode.getStudioId() != null) {
            // Only the subscribed case changes the label; otherwise the button keeps the text it
            // already has.
            isSubscribed = SubscribeStudio.isSubscribed(episode.getStudioId());
            if (isSubscribed) {
                subscribe.setText(getString(R.string.unsubscribe));
            }

            // Loads the artwork as a bitmap. Colours and visibility are decided in the callback,
            // not here, so on the online path the page stays hidden until the image arrives.
            Glide.with(this)
                    .load(episode.getArtwork())
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(episodeIcon) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            super.onResourceReady(bitmap, anim);
                            // The same bitmap decides the palette and supplies the blurred
                            // background, so the text colours always match the image behind them.
                            isDark = ColorSchemeManager.isDark(bitmap);
                            if (container != null) {
                                container.setBackgroundDrawable(Blur.blur(bitmap, getContext()));
                                updateColorScheme();
                                cont.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

            // An on-air episode shows the tappable live label at once; otherwise a countdown is
            // started, or the label is hidden.
            if (episode.isOnAir()) {
                liveText.setText(getString(R.string.episode_live_indicator));
                liveText.setOnClickListener(onAirClickListener);
            } else {
                calculateTimeToLive();
            }

            titleText.setText(episode.getTitle());

            dateText.setText(episode.getPostedFormatted(getContext()));
            // An empty formatted date hides the date view instead of leaving a blank line.
            if (dateText.getText().equals(""))
                dateText.setVisibility(View.GONE);

            if (episode.getDescription() != null && !episode.getDescription().equals("")) {
                shortDescriptionText.setText(episode.getDescription());
                // The full text is copied into the expandable view only when
                // AnimationUtils.howManyStringCanBePlaced returns 3 or more for the short view.
                // Otherwise the Read More button is hidden and only the short view shows.
                if (AnimationUtils.howManyStringCanBePlaced(shortDescriptionText, episode.getDescription()) >= 3) {
                    descriptionText.setText(episode.getDescription());
                } else {
                    readMoreBtn.setVisibility(View.GONE);
                }
            } else {
                shortDescriptionText.setVisibility(View.GONE);
                readMoreBtn.setVisibility(View.GONE);
            }

            if (episode.getSpeaker() != null) {
                speakerText.setText(episode.getSpeaker());
            } else {
                speakerTv.setVisibility(View.GONE);
                speakerText.setVisibility(View.GONE);
            }
            // Both series fields must be present. Part 0 is omitted from the text: title "Sunday
            // Studies" with part 3 shows "Sunday Studies 3", and with part 0 shows "Sunday
            // Studies".
            if (episode.getSeriesPart() != null && episode.getSeriesTitle() != null) {
                if (episode.getSeriesPart() != 0) {
                    seriesText.setText(episode.getSeriesTitle() + " " + episode.getSeriesPart());
                } else {
                    seriesText.setText(episode.getSeriesTitle());
                }
            } else {
                seriesText.setVisibility(View.GONE);
                seriesTv.setVisibility(View.GONE);
            }

            // A null list leaves the scripture views as inflated; an empty list hides them. Each
            // entry becomes one line. Title John, chapter 3, verses 16 to 18 gives "John 3:16-18";
            // with no end verse it gives "John 3:16". The last line also ends with a newline.
            if (episode.getScripture() != null) {
                if (episode.getScripture().size() != 0) {
                    StringBuilder scripture = new StringBuilder();
                    for (int i = 0; i < episode.getScripture().size(); i++) {
                        scripture.append(episode.getScripture().get(i).getTitle())
                                .append(' ')
                                .append(episode.getScripture().get(i).getChapter())
                                .append(':')
                                .append(episode.getScripture().get(i).getVerseFrom());

                        if (episode.getScripture().get(i).getVerseTo() != null) {
                            scripture.append('-')
                                    .append(episode.getScripture().get(i).getVerseTo());
                        }

                        scripture.append("\n");
                    }

                    scriptureText.setText(scripture.toString());
                } else {
                    scriptureText.setVisibility(View.GONE);
                    scriptureTv.setVisibility(View.GONE);
                }
            }

            if (episode.getCategory() != null && episode.getCategory().size() > 0) {
                // Both views are cleared first because updateUI can run again on a reload. Keys,
                // followed by a colon, go to categoriesContentTv and values go to
                // categoriesLabelTv, one line per entry, so the two columns line up row by row.
                categoriesContentTv.setText("");
                categoriesLabelTv.setText("");
                for (Map.Entry<String, String> entry : episode.getCategory().entrySet()) {
                    // Caps each key at 11 characters. A 12-character key gives 12/11 = 1 > 0, so
                    // 11 characters are kept. A 5-character key gives 0, so 5 % 11 = 5 keeps all
                    // of it.
                    int charactersOnNewLine = entry.getKey().length() / 11 > 0 ? 11 : entry.getKey().length() % 11;
                    categoriesContentTv.append(entry.getKey().substring(0, charactersOnNewLine) + ":" + "\n");
                    categoriesLabelTv.append(entry.getValue() + "\n");
                }
            } else {
                categoriesContentTv.setVisibility(View.GONE);
                categoriesLabelTv.setVisibility(View.GONE);
            }

            // These steps only ever make buttons visible and never hide them, so a button the
            // episode lacks keeps its visibility from the layout.
            if (episode.getHasLive() || episode.isOnAir()) {
                liveBtn.setVisibility(View.VISIBLE);
            }
            if (episode.getAudio() != null && episode.getAudio().getJson() != null)
                audioBtn.setVisibility(View.VISIBLE);
            if (episode.getVideo() != null && episode.getVideo().getJson() != null)
                videoBtn.setVisibility(View.VISIBLE);
            if (episode.getPdf() != null)
                pdfBtn.setVisibility(View.VISIBLE);
        } else if (!Utils.isInternetAvailable(getActivity())) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "No internet connection, not enough data to show...", Toast.LENGTH_LONG).show();
            getMainActivity().onBackPressed();
        }

        // For custom shell apps
        if (MainActivity.isCustomStudio()) {
            subscribe.setVisibility(View.GONE);

            setupViewMinistryButton();
        }
    }

    /**
     * Starts a countdown to the episode's live start time, or hides the live label when there is
     * no start time or that time has already passed.
     */
    private void calculateTimeToLive() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        if (episode.getLiveStartTime() != null) {
            // The start time is multiplied by 1000 to get milliseconds, the unit Date.getTime
            // uses: 90 becomes 90000.
            final Long timeToLive = episode.getLiveStartTime() * 1000L;
            // Posted to the main looper, so the timer is created and ticks on the UI thread that
            // onTick's setText needs, and it starts after the current updateUI pass has finished.
            Runnable startCountdown = new Runnable() {
                @Override
                public void run() {
                    DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

                    try {
                        // Round current date to a second
                        long currentTime = dateFormat.parse(dateFormat.format(new Date())).getTime();

                        if (timeToLive > currentTime) {
                            // Ticks once a second for the time remaining; onTick receives the
                            // milliseconds still left.
                            liveTimer = new CountDownTimer(timeToLive - currentTime, 1000) {
                                @Override
                                public void onTick(long millis) {
                                    String days = "";
                                    String hours;
                                    String minutes;
                                    String seconds;

                                    // Splits the remaining milliseconds into units. For 90061000:
                                    // 1 day (86400000), then 3661000 gives 1 hour, 61000 gives 1
                                    // minute and 1000 gives 1 second, so the label reads "Live: 1d
                                    // 01:01:01".
                                    long daysLong = millis / (24 * 60 * 60 * 1000);
                                    long hoursLong = (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                                    long minutesLong = ((millis % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) / (60 * 1000);
                                    long secondsLong = (((millis % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

                                    // Prepare days
                                    if (daysLong != 0) {
                                        days = String.valueOf(daysLong) + "d ";
                                    }

                                    // Prepare hours
                                    if (hoursLong < 10) {
                                        hours = "0" + String.valueOf(hoursLong);
                                    } else {
                                        hours = String.valueOf(hoursLong);
                                    }

                                    // Prepare minutes
                                    if (minutesLong < 10) {
                                        minutes = "0" + String.valueOf(minutesLong);
                                    } else {
                                        minutes = String.valueOf(minutesLong);
                                    }

                                    // Prepare seconds
                                    if (secondsLong < 10) {
                                        seconds = "0" + String.valueOf(secondsLong);
                                    } else {
                                        seconds = String.valueOf(secondsLong);
                                    }

                                    liveText.setText("Live: " + days + hours + ":" + minutes + ":" + seconds);
                                }

                                @Override
                                public void onFinish() {
                                    // Asks the server whether the stream has actually started. The
                                    // request is asynchronous, so the isOnAir check below still
                                    // sees the state from before it returns; an on-air answer
                                    // shows the label again.
                                    checkAndUpdateLive();

                                    // The label is hidden but still gets the on-air listener, so
                                    // if the check later reports on air, the label it re-shows is
                                    // already tappable.
                                    if (!episode.isOnAir()) {
                                        liveText.setVisibility(View.GONE);
                                        liveText.setOnClickListener(onAirClickListener);
                                    }
                                }
                            }.start();
                        } else {
                            // The start time has already passed, so there is nothing to count down
                            // to.
                            liveText.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };
            mainHandler.post(startCountdown);
        } else {
            // With no start time, there is no countdown and no label.
            liveText.setVisibility(View.GONE);
        }
    }

    /**
     * Re-fetches the posting in the background and copies only its on-air flag and live object
     * into the current episode. When the server reports on air, it shows the tappable live label.
     */
    private void checkAndUpdateLive() {
        new AsyncTask<Void, Void, API.ServerResponse>() {
            protected API.ServerResponse doInBackground(Void... urls) {
                List<String> params = new ArrayList<>();
                params.add("playlistId");
                params.add(String.valueOf(playlistId));
                params.add("postingId");
                params.add(String.valueOf(episodeId));

                return API.execute(API.HttpMethod.GET, API.Query.GET_POSTING_INFO.format(), params.toArray(new String[params.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject episodeJSON = response.getJson().getJSONObject("result");
                            // A missing or null onAir field ends the update and leaves the episode
                            // untouched.
                            if (!episodeJSON.has("onAir") || episodeJSON.isNull("onAir"))
                                return;
                            // The flag is set before the live object is read. If the response has
                            // no live object, getJSONObject throws after the flag is already
                            // updated, and the catch below logs it.
                            episode.setIsOnAir(episodeJSON.getBoolean("onAir"));
                            episode.setLive(episodeJSON.getJSONObject("live"));
                            // Only the switch to on air changes the label; an off-air answer
                            // leaves the label as it was.
                            if (episode.isOnAir()) {
                                liveText.setText(getString(R.string.episode_live_indicator));
                                liveText.setOnClickListener(onAirClickListener);
                                liveText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, checkAndUpdateLive error!", e);
                        }
                    } else {
                        // As in loadInfo, a blocked studio closes the screen with a toast; other
                        // errors are only logged.
                        if (response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_widget, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        // The share item's action view holds an ImageView with id image; its drawable is what
        // Utils.setTintColor tints.
        ImageView imageView = (ImageView) shareItem.getActionView().findViewById(R.id.image);

        Utils.setTintColor(shareItem, imageView.getDrawable(), Color.BLACK);
    }

    @Override
    public void onDetach() {
        // Interrupts the main load if it is still running, so its callbacks do not touch views
        // after the fragment leaves its activity.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
        }

        super.onDetach();
    }

    /**
     * Builds a plain-text share message with the episode title and campus URL. Custom shell apps
     * name the app from R.string.app_name; the default build adds store links. With a null
     * episode, the intent carries no text.
     */
    private void setShareIntent() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (episode != null) {
            if (!MainActivity.isCustomStudio())
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "I'm listening to \"" + episode.getTitle() + "\" " + episode.getCampusUrl() + "\n" +
                        "using churchcast.example app\n" +
                        "Android: https://links.example/android\n" +
                        "iOS: https://links.example/ios\n" +
                        "ROKU: https://links.example/roku"
                );
            else
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "I'm listening to \"" + episode.getTitle() + "\" " + episode.getCampusUrl() + "\n" +
                        "using " + getString(R.string.app_name) + " app"
                );
        }
        sharingIntent.setType("text/plain");
        shareActionProvider.setShareIntent(sharingIntent);

        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Sharing is only counted here; returning false leaves the share itself to the
                // provider.
                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Sharing")
                                .setAction("Episode")
                                .build());
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, so the screen returns to portrait even if an earlier screen
        // allowed another orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getMainActivity().showToolbar();
    }

    private void setupViewMinistryButton() {
        // A null title hides the ministry button; any other value replaces the button's text.
        String titleForMinistryButton = MainActivity.getViewMinistryButtonTitle();

        if (titleForMinistryButton == null) {
            // Hide View Ministry button
            ministry.setVisibility(View.GONE);
        } else {
            // Change View Ministry button text
            ministry.setText(titleForMinistryButton);
        }
    }
}
