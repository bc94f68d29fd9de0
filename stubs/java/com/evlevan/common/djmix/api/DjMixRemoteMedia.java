/*
 * Stand-in for the native engine's remote media services (SoundCloud, Mixcloud, Rdio): those
 * servers and their sign-in are not rebuilt. Without a local catalogue a query finds nothing
 * and no account is logged in.
 */
package com.evlevan.common.djmix.api;

import java.util.HashMap;
import java.util.Map;

public class DjMixRemoteMedia {

    public enum RemoteServices {
        SOUNDCLOUD, MIXCLOUD, RDIO
    }

    public enum ListenableParam {
        REMOTE_ITEM
    }

    private final DjMixListeners listeners = new DjMixListeners();
    private Map<String, String> currentItem = new HashMap<String, String>();

    public DjMixRemoteMedia(String[][] configuration, String appId) {
    }

    public boolean registerListener(ListenableParam param, String tag, Object listener) {
        return listeners.add(param.ordinal(), tag, listener, 1);
    }

    public boolean unRegisterListener(Object token) {
        return listeners.remove(token);
    }

    /** Calls REMOTE_ITEM back with the tag for each item found, before it returns */
    public void query(RemoteServices service, String path, String search, int offset, int limit, int tag) {
    }

    /** A property of the item being called back */
    public String getQueryResultProperty(String key) {
        String value = currentItem.get(key);
        return value != null ? value : "";
    }

    public String getRemoteMediaUserProperty(RemoteServices service, String key) {
        return "";
    }

    public String getUrl(RemoteServices service, String id) {
        return null;
    }

    public String getUrlHttpHeaders(RemoteServices service) {
        return "";
    }

    /** No account is logged in */
    public boolean hasAuthInfo(RemoteServices service) {
        return false;
    }

    public String getAuthToken(RemoteServices service) {
        return "";
    }

    public void setRemoteMediaLogout(RemoteServices service) {
    }
}
