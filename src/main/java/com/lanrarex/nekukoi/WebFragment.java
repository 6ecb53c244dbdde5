/*
 * Shows the page at a URL in a full-fragment WebView with JavaScript enabled.
 */
package com.lanrarex.nekukoi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebFragment extends Fragment {

    private String mUrl;

    public WebFragment() {
    }

    /**
     * The URL is stored in the arguments bundle, which the framework restores when it recreates
     * the fragment through the no-argument constructor.
     */
    public WebFragment(String url) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL is read back from the arguments on every view creation, not kept from the
        // constructor.
        mUrl = getArguments().getString("url");
        WebView webView = new WebView(getActivity());
        webView.setBackgroundColor(0x611F8C);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // A WebChromeClient is set so the WebView can route browser UI events, such as JavaScript
        // dialogs and progress, to a handler.
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(mUrl);

        return webView;
    }
}
