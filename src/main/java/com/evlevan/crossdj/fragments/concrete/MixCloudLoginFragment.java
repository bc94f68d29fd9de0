/*
 * Sets up the shared web login for Mixcloud: it names the service whose login page is loaded and
 * the redirect URI that the web view intercepts and hands to onRedirect.
 */
package com.evlevan.crossdj.fragments.concrete;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.fragments.generic.WebLoginFragment;

/**
 * Mixcloud's login for publishing a mix; its redirect returns to ShareActivity.
 */
public class MixCloudLoginFragment extends WebLoginFragment {

    @Override
    protected DjMixRemoteMedia.RemoteServices getRemoteService() {
        return DjMixRemoteMedia.RemoteServices.MIXCLOUD;
    }

    @Override
    protected String getRedirectUri() {
        return "crossdj://share/mixcloud";
    }
}
