/*
 * Builds a web view that is the whole fragment view, titles the action bar with the service's
 * folder name, and loads the login page that the mix session's remote media gives for the service
 * and redirect URI. Every navigation is checked against the redirect URI: other URLs load in the
 * view, while the redirect goes to onRedirect instead. By default, onRedirect sends the redirect
 * out as a VIEW intent.
 */
package com.evlevan.crossdj.fragments.generic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

/**
 * A service's login page, shown in a web view. The page ends on the app's redirect URI with the
 * token, which is handed to the app the way a browser hands it on: the manifest routes it to the
 * activity that logs in (ShareActivity's onNewIntent). Subclasses may take it on themselves.
 */
public abstract class WebLoginFragment extends Fragment {

    protected abstract DjMixRemoteMedia.RemoteServices getRemoteService();

    /** The app's URI that the login page returns to */
    protected abstract String getRedirectUri();

    protected void onRedirect(String redirectUri) {
        // The whole redirect URL, token included, becomes the intent's data.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getRemoteService().folderName);
            actionBar.setSubtitle(null);
        }

        WebView webView = new WebView(getActivity());
        // The login page is a local file
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix test, so the redirect still matches with a query string or fragment
                // added.
                if (!url.startsWith(getRedirectUri()))
                    return false;
                onRedirect(url);
                // Returning true stops the web view from loading the app's URI itself.
                return true;
            }
        });
        // Without a mix session, or when it gives no login page, nothing is loaded and the view
        // stays blank.
        if (MixSession.getDjMixInstance() != null) {
            String loginPage = MixSession.getDjMixInstance().remoteMedia().getLoginPage(getRemoteService(), getRedirectUri());
            if (loginPage != null)
                webView.loadUrl(loginPage);
        }
        return webView;
    }
}
