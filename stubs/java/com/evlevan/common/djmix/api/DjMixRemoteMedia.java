/*
 * Stand-in for the native engine's remote media services (SoundCloud, Mixcloud, Rdio), whose
 * servers and sign-in are not rebuilt here. It answers from a local catalogue folder, named by
 * the "catalogue" entry of the engine configuration (relative to the app's files): one sub-folder
 * per service, whose sub-folders are the service's paths and whose WAV files are its tracks, each
 * with optional properties in "<file>.properties"; "user.properties" holds the account's
 * properties. The service's login page is a local page that sends the token to the app's
 * redirect URI; logging in stores the token that the redirect carries. What is published lands in
 * the service's "uploads" folder, as a track with its details.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class DjMixRemoteMedia {

    public enum RemoteServices {
        SOUNDCLOUD("SoundCloud"), MIXCLOUD("Mixcloud"), RDIO("Rdio");

        /** The service's name in its paths and in the catalogue */
        public final String folderName;

        RemoteServices(String folderName) {
            this.folderName = folderName;
        }
    }

    public enum ListenableParam {
        REMOTE_ITEM
    }

    private static final String SCHEME = "remote-track://";

    private final DjMixListeners listeners = new DjMixListeners();
    private final SharedPreferences auth;
    private final File catalogue;
    private Map<String, String> currentItem = new HashMap<String, String>();

    public DjMixRemoteMedia(Context context, String[][] configuration, String appId) {
        auth = context.getSharedPreferences("remote_media_auth", Context.MODE_PRIVATE);
        File catalogueDir = null;
        for (String[] entry : configuration) {
            if (entry.length == 2 && entry[0].equals("catalogue"))
                catalogueDir = entry[1].startsWith("/") ? new File(entry[1]) : new File(context.getFilesDir(), entry[1]);
        }
        catalogue = catalogueDir;
    }

    /** The service's folder of the catalogue, or null without a catalogue */
    public File getServiceFolder(RemoteServices service) {
        return catalogue != null ? new File(catalogue, service.folderName) : null;
    }

    public boolean registerListener(ListenableParam param, String tag, Object listener) {
        return listeners.add(param.ordinal(), tag, listener, 1);
    }

    public boolean unRegisterListener(Object token) {
        return listeners.remove(token);
    }

    /**
     * Calls REMOTE_ITEM back with the tag for each item of the path, or for each track matching
     * the search, from offset on, before it returns.
     */
    public void query(RemoteServices service, String path, String search, int offset, int limit, int tag) {
        File root = getServiceFolder(service);
        if (root == null)
            return;
        String prefix = SCHEME + service.folderName + "/";
        String relative = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
        List<File> items = new ArrayList<File>();
        if (search != null && search.length() > 0)
            findTracks(root, search.toLowerCase(Locale.US), items);
        else
            listItems(new File(root, relative), items);
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            currentItem = describe(root, items.get(i), prefix);
            listeners.fireNow(ListenableParam.REMOTE_ITEM.ordinal(), tag);
        }
    }

    private static boolean isTrack(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".wav");
    }

    private static void listItems(File folder, List<File> items) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files)
            if (file.isDirectory())
                items.add(file);
        for (File file : files)
            if (isTrack(file))
                items.add(file);
    }

    private static void findTracks(File folder, String search, List<File> found) {
        List<File> items = new ArrayList<File>();
        listItems(folder, items);
        for (File item : items) {
            if (item.isDirectory()) {
                findTracks(item, search, found);
            } else {
                Properties properties = properties(item);
                if (properties.getProperty("title", trackName(item)).toLowerCase(Locale.US).contains(search)
                        || properties.getProperty("artist", "").toLowerCase(Locale.US).contains(search))
                    found.add(item);
            }
        }
    }

    private static String trackName(File track) {
        return track.getName().substring(0, track.getName().length() - 4);
    }

    private static Properties properties(File file) {
        Properties properties = new Properties();
        File propertiesFile = new File(file.getPath() + ".properties");
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        } catch (IOException e) {
            // no properties
        }
        return properties;
    }

    private static Map<String, String> describe(File root, File item, String prefix) {
        String relative = item.getPath().substring(root.getPath().length() + 1);
        Map<String, String> description = new HashMap<String, String>();
        for (Map.Entry<Object, Object> property : properties(item).entrySet())
            description.put((String) property.getKey(), (String) property.getValue());
        if (item.isDirectory()) {
            description.put("name", item.getName());
            description.put("fullpath", prefix + relative);
            description.put("mightContainSubItems", "true");
            File[] files = item.listFiles();
            boolean subFolders = false;
            for (File file : files != null ? files : new File[0])
                subFolders |= file.isDirectory();
            description.put("mightContainSubFolders", String.valueOf(subFolders));
        } else {
            if (!description.containsKey("title"))
                description.put("title", trackName(item));
            if (!description.containsKey("duration"))
                description.put("duration", String.valueOf(com.evlevan.common.djmix.DjMixDroidDecoder.getTrackSize(item.getPath())));
            description.put("name", description.get("title"));
            description.put("downloadID", relative);
            description.put("trackUniqueID", prefix + relative);
            description.put("fullpath", prefix + relative);
        }
        return description;
    }

    /** A property of the item being called back */
    public String getQueryResultProperty(String key) {
        String value = currentItem.get(key);
        return value != null ? value : "";
    }

    /** A property of the logged-in account */
    public String getRemoteMediaUserProperty(RemoteServices service, String key) {
        File root = getServiceFolder(service);
        if (!hasAuthInfo(service) || root == null)
            return "";
        return properties(new File(root, "user")).getProperty(key, "");
    }

    /** The file of a track, which the deck loads */
    public String getUrl(RemoteServices service, String downloadId) {
        File root = getServiceFolder(service);
        File track = root != null ? new File(root, downloadId) : null;
        return track != null && track.isFile() ? track.getPath() : null;
    }

    public String getUrlHttpHeaders(RemoteServices service) {
        return "";
    }

    /**
     * The service's login page for the redirect URI: a form that connects the catalogue's account
     * and sends a new token to the redirect URI (as its "code"). Null without a catalogue.
     */
    public String getLoginPage(RemoteServices service, String redirectUri) {
        File root = getServiceFolder(service);
        if (root == null || !(root.isDirectory() || root.mkdirs()))
            return null;
        File page = new File(root, "login.html");
        String user = properties(new File(root, "user")).getProperty("UserName", "");
        try (PrintWriter out = new PrintWriter(page, "UTF-8")) {
            out.println("<html><body><h3>" + service.folderName + "</h3>");
            out.println("<form method=\"get\" action=\"" + redirectUri + "\">");
            out.println("<input type=\"hidden\" name=\"code\" value=\"" + UUID.randomUUID() + "\"/>");
            out.println("<input type=\"submit\" value=\"Connect " + user + "\"/></form></body></html>");
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(page).toString();
    }

    /**
     * Publishes a mix for the logged-in account: the mix file, its details as its properties and
     * its cover (when there is one, named by the "artworkUrl" property) in the "uploads" folder.
     * False when logged out or when a file cannot be copied.
     */
    public boolean upload(RemoteServices service, String mixPath, String coverPath, Map<String, String> details) {
        File root = getServiceFolder(service);
        if (root == null || !hasAuthInfo(service))
            return false;
        File uploads = new File(root, "uploads");
        File mix = new File(mixPath);
        if (!(uploads.isDirectory() || uploads.mkdirs()))
            return false;
        File track = new File(uploads, mix.getName());
        Properties properties = new Properties();
        properties.putAll(details);
        try {
            copy(mix, track);
            if (coverPath != null && new File(coverPath).isFile()) {
                String name = new File(coverPath).getName();
                File cover = new File(uploads, mix.getName() + name.substring(Math.max(0, name.lastIndexOf('.'))));
                copy(new File(coverPath), cover);
                properties.setProperty("artworkUrl", Uri.fromFile(cover).toString());
            }
            // The details appear at once, complete, as the last part of the upload
            File published = new File(track.getPath() + ".properties");
            File writing = new File(track.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(writing)) {
                properties.store(out, null);
            }
            return writing.renameTo(published);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    public boolean hasAuthInfo(RemoteServices service) {
        return getAuthToken(service).length() > 0;
    }

    public String getAuthToken(RemoteServices service) {
        return auth.getString(service.name(), "");
    }

    public void setRemoteMediaLogout(RemoteServices service) {
        auth.edit().remove(service.name()).commit();
    }

    /**
     * The login redirect of a service (a URI naming the service, with its token in "code" or
     * "access_token"); true when it logged the service in.
     */
    public boolean anotherInstanceStarted(String redirectUri) {
        Uri uri = Uri.parse(redirectUri.replace('#', '?'));
        String token = uri.getQueryParameter("access_token");
        if (token == null)
            token = uri.getQueryParameter("code");
        for (RemoteServices service : RemoteServices.values()) {
            if (token != null && token.length() > 0 && redirectUri.toLowerCase(Locale.US).contains(service.folderName.toLowerCase(Locale.US))) {
                auth.edit().putString(service.name(), token).commit();
                return true;
            }
        }
        return false;
    }
}
