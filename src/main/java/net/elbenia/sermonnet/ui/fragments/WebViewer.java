package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseFragment;

/**
 * In-app browser. LINK is loaded in the WebView, which keeps every navigation inside so that back
 * walks the page history (MainActivity.onBackPressed). With PAYPAL the page is built here from
 * the paypal_* arguments: it only hands the donation on to PayPal's own site.
 */
public class WebViewer extends BaseFragment {

    private WebView webView;

    /**
     * This is null until onCreateView has run.
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        webView = (WebView) rootView.findViewById(R.id.pdfView);
        final FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frame);

        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            // TITLE falls back to paypal_title, and with neither set the title is null.
            getMainActivity().getSupportActionBar().setTitle(bundle.getString("TITLE", bundle.getString("paypal_title")));
        }

        // The loading frame stays until a page has finished, as in PDFViewer.
        frame.setVisibility(View.VISIBLE);
        // Setting any WebViewClient keeps link navigation inside this WebView. The frame is also
        // hidden again after each later page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                frame.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The Bible site is a web app that keeps its state in DOM storage.
        webView.getSettings().setDomStorageEnabled(bundle.getBoolean("BIBLE"));

        if (bundle.getBoolean("PAYPAL")) {
            // Every argument is HTML-escaped before it goes into element text or a quoted
            // attribute, so a quote or angle bracket cannot end the value. The title is escaped
            // once and used twice.
            String title = TextUtils.htmlEncode(bundle.getString("paypal_title", ""));
            String page = "<html><body><h2>" + title + "</h2>"
                    + "<p>" + TextUtils.htmlEncode(bundle.getString("paypal_message", "")) + "</p>"
                    + "<form action=\"https://www.paypal.com/cgi-bin/webscr\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"cmd\" value=\"_donations\">"
                    + "<input type=\"hidden\" name=\"business\" value=\"" + TextUtils.htmlEncode(bundle.getString("paypal_email", "")) + "\">"
                    + "<input type=\"hidden\" name=\"item_name\" value=\"" + title + "\">"
                    + "<input type=\"hidden\" name=\"currency_code\" value=\"" + TextUtils.htmlEncode(bundle.getString("paypal_currency", "")) + "\">"
                    + "<input type=\"submit\" value=\"" + TextUtils.htmlEncode(getString(R.string.paypal_donate)) + "\">"
                    + "</form></body></html>";
            // The page gets PayPal's origin as its base URL, and the form action is absolute
            // either way.
            webView.loadDataWithBaseURL("https://www.paypal.com", page, "text/html", "UTF-8", null);
        } else if (bundle.getString("LINK") != null) {
            webView.loadUrl(bundle.getString("LINK"));
        }

        return rootView;
    }
}
