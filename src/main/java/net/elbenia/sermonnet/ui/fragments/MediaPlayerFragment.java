/*
 * Plays one video, audio or live item described by the fragment arguments, on either a local
 * ExoPlayer owned by a bound player service or a Chromecast session. onCreate parses the
 * MEDIA_CONTENT JSON into a Video or Audio model and binds PlayerManager. onCreateView wires the
 * views, picks a default quality and schedules checkServiceConnection, which polls until the
 * service is bound, attaches its ExoPlayer to the views and starts playback. changeQuality turns
 * currentQuality into currentMediaUrl, then either reloads the cast player or restarts local
 * playback at the saved position. Orientation, fullscreen system UI and the fading control panels
 * are kept in step through mIsFullscreen, isShowing and two Handlers.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.analytics.HitBuilders;

import io.fabric.sdk.android.Fabric;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.exo_service.impl.PlayerManager;
import net.elbenia.sermonnet.exo_service.impl.PlayerNotificationManager;
import net.elbenia.sermonnet.exo_service.interfaces.IPlayerService;
import net.elbenia.sermonnet.exo_service.interfaces.SimplePlayerStateCallback;
import net.elbenia.sermonnet.exo_service.utils.ExoUtils;
import net.elbenia.sermonnet.model.Audio;
import net.elbenia.sermonnet.model.Media;
import net.elbenia.sermonnet.model.Video;
import net.elbenia.sermonnet.utils.Utils;
import net.elbenia.sermonnet.utils.chromecast.CastInfo;
import net.elbenia.sermonnet.utils.chromecast.CastInfoProvider;
import net.elbenia.sermonnet.utils.chromecast.ChromeCastPlayer;
import net.elbenia.sermonnet.utils.chromecast.ChromeCastPlayerCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerFragment extends Fragment implements AdapterView.OnItemSelectedListener, SimplePlayerStateCallback, CastInfoProvider {

    //region Private fields

    public static final String TAG = "MediaPlayerFragment";
    /**
     * Message shown by showErrorDialog whenever the player reports a playback error.
     */
    private static String errorMessage = "Can't play media!";
    private static String apiErrorMessage = "Sorry, you have android version lower then 4.1";
    /**
     * Milliseconds, 9 seconds, between showing the panels in hideShowAnimationToolbars and
     * starting their fade-out.
     */
    public static final int HIDE_TIMEOUT = 9000;
    /**
     * animationHandler only ever holds the pending fade-out, so removeCallbacks on it cancels
     * exactly that task; mCheckHandler carries the service and load polling and is cleared in
     * onDestroy.
     */
    private Handler animationHandler = new Handler();
    private Handler mCheckHandler = new Handler();
    private View rootView;
    private PlayerView baseVideoView;
    private ProgressBar progressBar;
    DefaultTimeBar seekbar;
    /**
     * Pending fade-out task, replaced each time the panels are shown.
     */
    Runnable animationRunnable;
    /**
     * True from the moment the panels are shown until the fade-out animation ends; the tap
     * handlers use it to decide whether a tap toggles play/pause or only reveals the panels.
     */
    private boolean isShowing;
    private ImageButton arrowBtn;
    private ImageButton shareBtn;
    private ImageButton fullsize;
    private TextView mediaTitle;
    private LinearLayout topPanel;
    /**
     * Set only in onConfigurationChanged, so it tracks the orientation actually applied, not the
     * one last requested.
     */
    private boolean mIsFullscreen = false;
    private boolean mIsAudioOnly;
    private ImageView artworkImg;
    private TextView chromecastMsg;
    private Spinner mediaQualityMenu;
    private ArrayAdapter<String> qualityMenuAdapter;
    private View decorView;
    private ChromeCastPlayer chromeCastPlayer;
    /**
     * When true and the service already plays this URL, checkServiceConnection reveals the video
     * instead of restarting playback.
     */
    boolean isFromNotification;
    private OrientationEventListener mOrientationListener;
    private PlayerControlView mPlayerControlView;

    private String episodeName;
    private String artWork;
    private long episodeId;
    private String campusUrl;
    private String currentMediaUrl;
    /**
     * Read from the JSON for non-live media and passed to every play call; for live media they
     * stay 0.
     */
    private int startTime;
    private int endTime;
    /**
     * Millisecond position local playback seeks to after a restart; updated from the player before
     * a quality change and from the cast seek bar.
     */
    private long startPosition;
    private MediaType mediaType;
    private String mediaContent;

    private Media media;

    /**
     * Chosen by setDefaultQuality and changed from the spinner; selects which URL of the media
     * model changeQuality uses.
     */
    private VideoQuality currentQuality;

    /**
     * Copied from the Video model; they stay false for audio, which makes setDefaultQuality fall
     * through to COMMON.
     */
    private boolean hasAuto;
    private boolean hasHigh;
    private boolean hasMed;
    private boolean hasLow;

    private PlayerManager mPlayerManager;

    //endregion

    @Override
    public void onPlayerStateChanged(String state) {
        // Only the LOADING state shows the spinner; any other state string hides it.
        if (state.equals(ExoUtils.LOADING)) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(ExoPlaybackException error) {
        // Crashlytics gets the exception only when Fabric is initialized; the dialog is shown
        // either way.
        if (Fabric.isInitialized()) {
            Crashlytics.logException(error);
        }
        showErrorDialog(errorMessage);
    }

    /**
     * COMMON maps to the single generic URL of the media model; the other values map to HLS
     * variants and apply only to Video.
     */
    public enum VideoQuality {
        AUTO,
        HIGH,
        MED,
        LOW,
        COMMON
    }

    public enum MediaType {
        VIDEO,
        AUDIO,
        LIVE
    }

    public MediaPlayerFragment() {
    }

    @Override
    public CastInfo getCurrentCastInfo() {
        // Live streams report position 0; other types pass the local player's position in
        // milliseconds, cast to int, which requires a player attached to baseVideoView.
        return new CastInfo(episodeName, currentMediaUrl, artWork, mediaType, mediaType == MediaType.LIVE ? 0 : (int) baseVideoView.getPlayer().getCurrentPosition());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sensor orientation lets the screen rotate freely until the fullscreen button locks it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity activity = (MainActivity) getActivity();
        activity.hideToolbar();

        Bundle args = getArguments();
        // MEDIA_TYPE must name a constant of MediaType; any other string makes valueOf throw.
        mediaType = MediaType.valueOf(args.getString("MEDIA_TYPE"));
        mediaContent = args.getString("MEDIA_CONTENT");
        artWork = args.getString("ARTWORK");
        episodeName = args.getString("MEDIA_NAME");
        campusUrl = args.getString("CAMPUS_LINK");
        isFromNotification = args.getBoolean(PlayerNotificationManager.EXTRA_FROM_MEDIA_NOTIFICATION, false);

        try {
            JSONObject mediaContentJSON = new JSONObject(mediaContent);
            // Both VIDEO and LIVE are parsed as Video, so live items also get quality flags and
            // the isAudioOnly check later.
            if (mediaType != MediaType.AUDIO) {
                media = new Video(mediaContentJSON);
                hasAuto = ((Video) media).hasAuto();
                hasHigh = ((Video) media).hasHigh();
                hasMed = ((Video) media).hasMed();
                hasLow = ((Video) media).hasLow();
            } else {
                media = new Audio(mediaContentJSON);
            }
            // Live content skips these keys; for other types a missing key throws, the exception
            // is only logged, and fields set before it keep their values.
            if(!mediaType.equals(MediaType.LIVE)) {
                startTime = mediaContentJSON.getInt("startTime");
                endTime = mediaContentJSON.getInt("stopTime");
            }
        } catch (JSONException ex) {
            Log.d(TAG, "JSON exception while parse mediaContent in onCreateView | " + ex.getMessage());
        }

        // Binding is not assumed to finish here; checkServiceConnection later polls for it before
        // anything touches the service player.
        mPlayerManager = PlayerManager.with(getContext().getApplicationContext());
        // The manager receives a shallow copy of the arguments rather than the fragment's own
        // Bundle.
        mPlayerManager.bind((Bundle) args.clone());
        // The listener is created here but enabled only in onConfigurationChanged.
        initOrientationListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media, container, false);
        baseVideoView = (PlayerView) rootView.findViewById(R.id.video_view);
        seekbar =  rootView.findViewById(R.id.exo_progress);
        super.onCreateView(inflater, container, savedInstanceState);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        topPanel = (LinearLayout) rootView.findViewById(R.id.titleBar);
        arrowBtn = (ImageButton) rootView.findViewById(R.id.arrow);
        shareBtn = (ImageButton) rootView.findViewById(R.id.shareBtn);
        mediaTitle = (TextView) rootView.findViewById(R.id.mediaName);
        artworkImg = (ImageView) rootView.findViewById(R.id.artwork);
        chromecastMsg = rootView.findViewById(R.id.chromecastPlayingMsg);
        mediaQualityMenu = (Spinner) rootView.findViewById(R.id.mediaQuality);
        fullsize = (ImageButton) rootView.findViewById(R.id.full_screen_btn);
        mPlayerControlView = rootView.findViewById(R.id.chromecast_controll_view);

        Bundle args = getArguments();

        // Defaults to -1 when absent; only non-negative ids update the media stats below.
        episodeId = args.getLong("EPISODE_ID", -1);
        mediaType = MediaType.valueOf(args.getString("MEDIA_TYPE"));
        mediaContent = args.getString("MEDIA_CONTENT");
        artWork = args.getString("ARTWORK");
        episodeName = args.getString("MEDIA_NAME");
        campusUrl = args.getString("CAMPUS_LINK");
        // Cached for the system UI flags set by hideTimeBar and showTimeBar.
        decorView = getActivity().getWindow().getDecorView();

        mediaTitle.setText(episodeName);
        Glide.with(this).load(artWork).into(artworkImg);

        // setDefaultQuality must run before customizeQualityMenu and changeQuality, because
        // changeQuality switches on currentQuality and would fail on null.
        setupElementVisibility();
        setListeners();
        setDefaultQuality();
        customizeQualityMenu();
        // First service check 500 ms after the view is built; the runnable reschedules itself
        // until the service is bound.
        mCheckHandler.postDelayed(checkServiceConnection, 500);

        if (episodeId >= 0) {
            Utils.incrementMediaStats(mediaType.toString(), episodeId);
        }
        // Local playback starts at the model's start time, or 0 when the model has none.
        startPosition = media.getStartTime() != null ? media.getStartTime() : 0;
        // Any cast player from a previous view is released first, so only one ever drives
        // mPlayerControlView.
        if (chromeCastPlayer != null) chromeCastPlayer.release();
        chromeCastPlayer = new ChromeCastPlayer(getActivity(), mPlayerControlView, this);
        chromeCastPlayer.setChromeCastPlayerCallbacks(new ChromeCastPlayerCallbacks() {
            @Override
            public void onSeekBarChangeChromeCast(long progressToSeek) {
                // Cast seeks are remembered so local playback can resume there once casting stops.
                startPosition = progressToSeek;
            }

            @Override
            public void onRouteSelected(String name) {
                Log.d(TAG, "onRouteSelected");
                // While casting, local playback pauses, the video view is hidden behind the
                // artwork and message, and the shared control view is switched to the cast player.
                mPlayerManager.pause();

                chromecastMsg.setText("Now playing on " + name);
                chromecastMsg.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                artworkImg.setVisibility(View.VISIBLE);
                baseVideoView.setVisibility(View.GONE);
                mPlayerControlView.setPlayer(chromeCastPlayer.getPlayer());
            }

            @Override
            public void onCastStop() {
                Log.d(TAG, "onRouteSelected");
                // On stop, the control view goes back to the local player, which seeks to the last
                // position reported by cast seeking, or to the earlier startPosition.
                mPlayerManager.pause();

                chromecastMsg.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                artworkImg.setVisibility(View.GONE);
                baseVideoView.setVisibility(View.VISIBLE);
                mPlayerControlView.setPlayer(baseVideoView.getPlayer());
                baseVideoView.getPlayer().seekTo(startPosition);
            }
        });

        // If the service is not bound yet, changeQuality only sets currentMediaUrl, and
        // checkServiceConnection starts playback with it later.
        changeQuality();
        return rootView;
    }

    private void setupElementVisibility() {
        // Live streams hide the duration, position and progress bar; other types hide the live
        // duration label and the indeterminate progress.
        if (mediaType == MediaType.LIVE) {
            mPlayerControlView.findViewById(R.id.exo_duration).setVisibility(View.GONE);
            mPlayerControlView.findViewById(R.id.exo_position).setVisibility(View.GONE);
            mPlayerControlView.findViewById(R.id.exo_progress).setVisibility(View.GONE);
        } else {
            mPlayerControlView.findViewById(R.id.live_duration).setVisibility(View.GONE);
            mPlayerControlView.findViewById(R.id.indeterminate_progress).setVisibility(View.GONE);
        }
    }

    private void customizeQualityMenu() {
        // Labels are added in the fixed order auto, high, medium, low, and only for variants the
        // model reports.
        qualityMenuAdapter = new ArrayAdapter<String>(getContext(), R.layout.quality_button);
        qualityMenuAdapter.setDropDownViewResource(R.layout.quality_button);

        if (hasAuto) qualityMenuAdapter.add(getString(R.string.media_quality_auto));
        if (hasHigh) qualityMenuAdapter.add(getString(R.string.media_quality_hi));
        if (hasMed) qualityMenuAdapter.add(getString(R.string.media_quality_med));
        if (hasLow) qualityMenuAdapter.add(getString(R.string.media_quality_low));

        mediaQualityMenu.setAdapter(qualityMenuAdapter);
        // A Spinner reports its initial selection through onItemSelected after layout, which runs
        // changeQuality once more.
        mediaQualityMenu.setOnItemSelectedListener(this);

        // Because && binds tighter than ||, the menu hides with one choice, or with two when one
        // is auto; auto plus high gives 2 with hasAuto and hides, high plus low gives 2 without
        // auto and stays visible.
        if (qualityMenuAdapter.getCount() == 1 || qualityMenuAdapter.getCount() == 2 && hasAuto) {
            mediaQualityMenu.setVisibility(View.GONE);
        }

    }

    private void changeQuality() {
        // The local position is saved before the URL changes so the new stream resumes there; if
        // the service is bound but the view has no player, nothing changes.
        if (mPlayerManager.isServiceBound()) {
            if (baseVideoView.getPlayer() == null) {
                if (Fabric.isInitialized()) {
                    Crashlytics.log(Log.ERROR, TAG, "[changeQuality] baseVideoView.getPlayer return Null!");
                }
                return;
            }
            startPosition = baseVideoView.getPlayer().getCurrentPosition();
        }

        // Only COMMON is valid for Audio; the other cases cast media to Video.
        switch (currentQuality) {
            case COMMON:
                currentMediaUrl = media.getCommon();
                break;
            case AUTO:
                currentMediaUrl = ((Video) media).getHlsAuto();
                break;
            case LOW:
                currentMediaUrl = ((Video) media).getHlsLow();
                break;
            case MED:
                currentMediaUrl = ((Video) media).getHlsMedium();
                break;
            case HIGH:
                currentMediaUrl = ((Video) media).getHlsHigh();
                break;
        }

        // Casting is detected by which player the shared control view currently holds.
        if (mPlayerControlView.getPlayer() == chromeCastPlayer.getPlayer()) {
            chromeCastPlayer.reloadVideo();
        } else {
            if (mPlayerManager.isServiceBound()) {
                // Restarts the service with the new URL and then seeks; switching from high to low
                // at 65000 ms plays the low URL and seeks to 65000.
                mPlayerManager.play(currentMediaUrl, episodeName, startTime, endTime);
                baseVideoView.getPlayer().seekTo(startPosition);
            }
        }
    }

    private void setDefaultQuality() {
        // Below Jelly Bean (API 16) COMMON is always used; otherwise the first available variant
        // wins, in the order auto, high, medium, low, then common.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (hasAuto) {
                currentQuality = VideoQuality.AUTO;
            } else if (hasHigh) {
                currentQuality = VideoQuality.HIGH;
            } else if (hasMed) {
                currentQuality = VideoQuality.MED;
            } else if (hasLow) {
                currentQuality = VideoQuality.LOW;
            } else {
                currentQuality = VideoQuality.COMMON;
            }
        } else {
            currentQuality = VideoQuality.COMMON;
        }
    }

    private void setListeners() {
        // Routes the manager's state and error callbacks to this fragment.
        mPlayerManager.setPlayerStateListener(this);

        //region Player View Listener
        baseVideoView.getOverlayFrameLayout().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap toggles playback only while the panels are visible and the player is
                // ready, so the first tap merely reveals the panels; the view must already hold
                // the service player.
                if (isShowing && baseVideoView.getPlayer().getPlaybackState() == Player.STATE_READY) {
                    mPlayerManager.playOrPause(currentMediaUrl, episodeName, startTime, endTime);
                }
                hideShowAnimationToolbars();
            }
        });

        artworkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the control view's player, which may be the cast player, so the tap toggles
                // whichever player is active.
                Player player = mPlayerControlView.getPlayer();
                if (isShowing && player.getPlaybackState() == Player.STATE_READY) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                // When the local player is active but the video view is still hidden behind the
                // artwork, the panels are not toggled.
                if (mPlayerManager.isServiceBound() && player == PlayerManager.getService().getExoPlayer()
                        && View.GONE == baseVideoView.getVisibility()) {
                    return;
                }
                hideShowAnimationToolbars();
            }
        });
        //endregion

        //region Arrow Listener
        arrowBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        //endregion

        //region Share Listener
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message text depends on MainActivity.isCustomStudio(); both forms carry the
                // episode name and campus link.
                String ownMessage = !MainActivity.isCustomStudio() ?
                        "I'm listening to \"" + episodeName + "\" " + campusUrl + "\nusing streamapp.example app\n"
                                + "Android: https://links.example/android\niOS: https://links.example/ios\nROKU: https://links.example/roku" :
                        "I'm listening to \"" + episodeName + "\" " + campusUrl + "\nusing " + getString(R.string.app_name) + " app";

                sendIntent.putExtra(Intent.EXTRA_TEXT, ownMessage);
                startActivity(Intent.createChooser(sendIntent, ""));

                // Each media type ends up with exactly one analytics label through the three
                // assignments.
                String category = mediaType == MediaType.AUDIO ? "Audio" : "";
                category = mediaType == MediaType.VIDEO ? "Video" : category;
                category = mediaType == MediaType.LIVE ? "Live" : category;

                MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sharing")
                        .setAction(category)
                        .build());
            }
        });
        //endregion

        //region Fullscreen listeners

        fullsize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a rotation is requested here; mIsFullscreen and the icon change in
                // onConfigurationChanged once it takes effect.
                if (!mIsFullscreen) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        //endregion
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The label is matched against the same string resources that filled the adapter; no match
        // leaves currentQuality as it was, yet changeQuality still runs.
        String qualityType = qualityMenuAdapter.getItem(pos);

        if (qualityType.equals(getString(R.string.media_quality_auto))) {
            currentQuality = VideoQuality.AUTO;
        }
        if (qualityType.equals(getString(R.string.media_quality_hi))) {
            currentQuality = VideoQuality.HIGH;
        }
        if (qualityType.equals(getString(R.string.media_quality_med))) {
            currentQuality = VideoQuality.MED;
        }
        if (qualityType.equals(getString(R.string.media_quality_low))) {
            currentQuality = VideoQuality.LOW;
        }

        changeQuality();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        Log.d(TAG, "NOTHING!!!");
    }

    private void showErrorDialog(String text) {
        // Skipped when the fragment is no longer attached to an activity.
        if (getActivity() == null) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Error!")
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Closing the dialog also leaves the player screen through back
                        // navigation.
                        getActivity().onBackPressed();
                    }
                });

        AlertDialog alertDialog;
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        // The service binding and the cast player are released when the fragment leaves its
        // activity.
        mPlayerManager.unbind();
        chromeCastPlayer.release();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pending service and load polls are dropped so they cannot touch views after destruction.
        mCheckHandler.removeCallbacksAndMessages(null);
        mOrientationListener.disable();
        mPlayerManager.unbind();
        super.onDestroy();
    }

    private void hideShowAnimationToolbars() {
        // Calls made while the panels are showing do nothing, so they do not extend the hide
        // timer.
        if (isShowing == false) {
            isShowing = true;

            // Drops any earlier fade-out before a new one is scheduled.
            animationHandler.removeCallbacks(animationRunnable);

            final AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
            animationFadeIn.setInterpolator(new DecelerateInterpolator());
            animationFadeIn.setDuration(1000);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(animationFadeIn);

            // Both views share one AnimationSet that fades in over one second.
            topPanel.setAnimation(animation);
            topPanel.setVisibility(View.VISIBLE);

            mPlayerControlView.setAnimation(animation);
            mPlayerControlView.show();

            animationRunnable = new Runnable() {
                public void run() {
                    final AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
                    animationFadeOut.setInterpolator(new AccelerateInterpolator());
                    animationFadeOut.setDuration(1000);

                    AnimationSet animation = new AnimationSet(false);
                    animation.addAnimation(animationFadeOut);

                    topPanel.setAnimation(animation);
                    // The top panel turns invisible at once with the fade applied, while the
                    // control view is hidden only when the fade ends, which also clears isShowing.
                    topPanel.setVisibility(View.INVISIBLE);

                    mPlayerControlView.setAnimation(animation);

                    animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            isShowing = false;
                            mPlayerControlView.hide();
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            };
            // The fade-out starts 9 seconds after the panels appear and lasts one second.
            animationHandler.postDelayed(animationRunnable, HIDE_TIMEOUT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape counts as fullscreen: the icon flips and the system bars are hidden.
        mIsFullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        fullsize.setImageResource(mIsFullscreen ?
                R.drawable.ic_fullscreen_exit_white_24dp
                : R.drawable.ic_fullscreen_white_24dp);

        if (mIsFullscreen) {
            hideTimeBar();
        } else {
            showTimeBar();
        }
        // Enabled after each rotation so that a rotation forced by the button is released back to
        // the sensor once the device is physically turned to match.
        mOrientationListener.enable();
    }

    private void initOrientationListener() {
        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // After a fullscreen tap in portrait, mIsFullscreen turns true; when the sensor
                // then reports a landscape angle, free rotation returns and the listener stops
                // until the next configuration change.
                if ((!mIsFullscreen && Utils.isPortrait(orientation)) ||
                        (mIsFullscreen && Utils.isLandscape(orientation))) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mOrientationListener.disable();
                }
            }
        };
    }

    private void hideTimeBar() {
        // Lays content out under the system bars and hides both status and navigation bars.
        int newVis = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The immersive flags exist from KitKat (API 19); sticky mode hides the bars again
            // after a swipe reveals them.
            newVis = newVis | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(newVis);
    }

    private void showTimeBar() {
        // Clears every flag set by hideTimeBar, bringing the system bars back.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    Runnable checkServiceConnection = new Runnable() {
        @Override
        public void run() {
            // Polls every 500 ms until the manager reports a bound service.
            if(mPlayerManager.isServiceBound()) {
                IPlayerService service = PlayerManager.getService();
                if (service != null) {
                    // The video view and the control view share the service's ExoPlayer, so both
                    // drive the same playback.
                    baseVideoView.setPlayer(service.getExoPlayer());
                    mPlayerControlView.setPlayer(baseVideoView.getPlayer());
                    // Returning from the notification with this URL already playing only reveals
                    // the video; otherwise playback starts and checkVideoLoaded runs after one
                    // second.
                    if (isFromNotification && mPlayerManager.isVideoPlaying(currentMediaUrl)) {
                        updateUiVisibility();
                    } else {
                        mPlayerManager.play(currentMediaUrl, episodeName, startTime, endTime);
                        mCheckHandler.postDelayed(checkVideoLoaded, 1000);
                    }
                }
            }
            else mCheckHandler.postDelayed(this, 500);
        }
    };

    /**
     * Keeps the loading UI until the service reports it is playing, polling every 500 ms with no
     * upper limit until the fragment is destroyed.
     */
    Runnable checkVideoLoaded = new Runnable() {
        @Override
        public void run() {
            if (mPlayerManager.isServiceBound() && mPlayerManager.isPlaying()) {
                updateUiVisibility();
            } else {
                mCheckHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Runs once playback is confirmed: VIDEO always gets the fullscreen button, LIVE only when it
     * isn't audio-only; then the video is shown, the spinner hidden, and the panels shown so they
     * fade out later.
     */
    private void updateUiVisibility() {
        // Audio-only content keeps the artwork and gets no fullscreen button
        if (mediaType != MediaType.AUDIO && (mediaType != MediaType.LIVE || !((Video)media).isAudioOnly())) {
            fullsize.setVisibility(View.VISIBLE);
            artworkImg.setVisibility(View.GONE);
        }
        baseVideoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        hideShowAnimationToolbars();
    }

}
