/*
 * Sets up the shared web login for SoundCloud uploads, with a share redirect separate from the
 * collection login's, so each login is recognised by its own URI.
 */
package com.evlevan.crossdj.fragments.concrete;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.fragments.generic.WebLoginFragment;

/**
 * SoundCloud's login for publishing a mix; its redirect returns to ShareActivity.
 */
public class SoundCloudUploadLoginFragment extends WebLoginFragment {

    @Override
    protected DjMixRemoteMedia.RemoteServices getRemoteService() {
        return DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
    }

    @Override
    protected String getRedirectUri() {
        return "crossdj://share/soundcloud";
    }
}
