/*
 * Shows a PDF in a WebView by appending its link to a hosted document viewer URL, and offers a
 * share action for the episode. onCreate copies the link, share link, name and ID from the
 * arguments. onCreateView loads the page, or pops back when there is no link. A loading frame
 * covers the WebView until the page finishes. onCreateOptionsMenu fetches the share provider and
 * only then calls setShareIntent, which uses the values from onCreate.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Utils;

public class PDFViewer extends BaseFragment {

    /**
     * pdfLink is concatenated onto this prefix exactly as received.
     */
    private final String GOOGLE_PDF = "https://docs.google.com/gview?embedded=true&url=";
    private String pdfLink;
    private String campusLink;
    private String episodeName;
    /**
     * A Long is used, but getLong returns 0 for a missing key. So once an arguments bundle exists,
     * episodeId is never null; it stays null only without arguments.
     */
    private Long episodeId;
    private WebView pdfView;
    private FrameLayout frame;
    private ShareActionProvider shareActionProvider;

    public PDFViewer() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_widget, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // setShareIntent calls methods on this provider, so it must run after this assignment.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        setShareIntent();
        View view = shareItem.getActionView();
        // Assumes the share action view contains a child with id image, which gets the share icon.
        View button = view.findViewById(R.id.image);
        button.setBackgroundResource(R.drawable.ic_share_black_24dp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            pdfLink = bundle.getString("PDF_LINK");
            campusLink = bundle.getString("CAMPUS_LINK");
            episodeName = bundle.getString("MEDIA_NAME");
            episodeId = bundle.getLong("EPISODE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        pdfView = (WebView) rootView.findViewById(R.id.pdfView);
        frame = (FrameLayout)rootView.findViewById(R.id.frame);

        setHasOptionsMenu(true);

        if(pdfLink != null) {
            // The frame acts as a loading cover; onPageFinished hides it.
            frame.setVisibility(View.VISIBLE);
            pdfView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    frame.setVisibility(View.GONE);
                }
            });
            // JavaScript is turned on for the viewer page before the URL is loaded.
            pdfView.getSettings().setJavaScriptEnabled(true);
            pdfView.loadUrl(GOOGLE_PDF + pdfLink);

            if(episodeId != null){
                // Runs on every view creation, so returning to this fragment records another "pdf"
                // stat for the episode.
                Utils.incrementMediaStats("pdf", episodeId);
            }
        }else{
            Toast.makeText(getActivity(), "URL link to PDF das not valid.",
                    Toast.LENGTH_SHORT).show();
            // With no link, a toast is shown and the back stack is popped, but the inflated view
            // is still returned.
            getMainActivity().getSupportFragmentManager().popBackStack();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setShareIntent(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Without an episode name, the intent carries only its MIME type and no text.
        // isCustomStudio picks the message. The default message lists the app store links. The
        // custom one names the app from the app_name string.
        if(episodeName != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, !MainActivity.isCustomStudio() ? "I'm listening to " + "\"" + episodeName + "\" " + campusLink
                    + "\nusing mediahub.example app" + "\nAndroid: https://android-app.example" +
                    "\niOS: https://ios-app.example" +
                    "\nROKU: https://roku-app.example" : "I'm listening to " + "\"" + episodeName + "\" " + campusLink + "\nusing " +  getString(R.string.app_name) + " app");
        }
        shareIntent.setType("text/plain");
        shareActionProvider.setShareIntent(shareIntent);

        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                // Each chosen share target only logs a Sharing/Pdf analytics event here.
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sharing")
                        .setAction("Pdf").build());
                return false;
            }
        });
    }
}
