/*
 * Keeps a process-wide ordered list of MediaInfo with a cursor, currentIndex, marking the next
 * track to hand to the decks. getInstance(Context) must run first, because it creates both the
 * queue and the static currentMedia, whose playing position getPrev and
 * changeQueueToNextPositionAndStart read. State changes happen under the queue's monitor, and
 * listeners are told after the lock is released. The mode decides what follows a position:
 * wrap-around by default, the same position for REPEAT_ONETRACK, and a reshuffled tail for
 * SHUFFELIZE_QUEUE.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The queue of tracks that the auto mix plays. A cursor points at the next media to hand out;
 * listeners are told of every change of the queue.
 */
public class MediaQueue {

    public enum QueueMode {
        LOOPED, SHUFFELIZE_QUEUE, REPEAT_ONETRACK
    }

    public interface QueueListener {
        void mediaAdded(MediaQueue mediaQueue, int position, int numTracks);

        /** removedRanges: inclusive first..second ranges, in ascending order */
        void mediaRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> removedRanges);

        void queueReset(MediaQueue mediaQueue);

        void positionHasChanged(MediaQueue mediaQueue);

        void mediaMoved(MediaQueue mediaQueue, int oldPosition, int newPosition);

        void queueModeHasChanged(MediaQueue mediaQueue, QueueMode newMode);
    }

    /** The current deck and track, created with the queue */
    public static CurrentMedia currentMedia;
    private static MediaQueue instance;

    private final List<MediaInfo> medias = new ArrayList<MediaInfo>();
    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop walks it,
     * and ignores a listener added twice.
     */
    private final CopyOnWriteArraySet<QueueListener> listeners = new CopyOnWriteArraySet<QueueListener>();
    private QueueMode mode = QueueMode.LOOPED;
    /**
     * -1 means there is nothing to hand out; any other value is an index into medias.
     */
    private int currentIndex = -1;

    /**
     * Later calls ignore their context; only the first call's application context is passed to
     * CurrentMedia.
     */
    public static synchronized MediaQueue getInstance(Context context) {
        if (instance == null) {
            instance = new MediaQueue();
            currentMedia = new CurrentMedia(context.getApplicationContext());
        }
        return instance;
    }

    /** Null until the queue has been created with a context */
    public static MediaQueue getInstance() {
        return instance;
    }

    public void addQueueListener(QueueListener listener) {
        listeners.add(listener);
    }

    public void removeQueueListener(QueueListener listener) {
        listeners.remove(listener);
    }

    public QueueMode getMode() {
        return mode;
    }

    /** Shuffling reorders the tracks that have not been handed out yet */
    public void setMode(QueueMode newMode) {
        synchronized (this) {
            mode = newMode;
            // The shuffle covers currentIndex to the end, so tracks already handed out keep their
            // places. With 6 tracks and the cursor at 2, only positions 2 to 5 move.
            if (newMode == QueueMode.SHUFFELIZE_QUEUE && currentIndex >= 0)
                Collections.shuffle(medias.subList(currentIndex, medias.size()));
        }
        for (QueueListener listener : listeners)
            listener.queueModeHasChanged(this, newMode);
    }

    /**
     * Appends tracks. The first track of an empty queue goes straight to the current deck, so the
     * cursor then points after it.
     */
    public void add(List<MediaInfo> newMedias) {
        int position;
        synchronized (this) {
            // The new tracks start at the old size, and that value is the position passed to
            // mediaAdded.
            position = medias.size();
            medias.addAll(newMedias);
            // Only the appended tracks get their indices set; earlier tracks keep theirs.
            for (int i = position; i < medias.size(); i++)
                medias.get(i).tmpQueueIndex = i;
            // From an empty queue, the cursor becomes getIndexAfter(0). That is 1 for several
            // tracks, and 0 for a single track (1 % 1) or in REPEAT_ONETRACK. Adding an empty list
            // to an empty queue leaves it at -1.
            if (currentIndex < 0)
                currentIndex = getIndexAfter(0);
        }
        for (QueueListener listener : listeners)
            listener.mediaAdded(this, position, newMedias.size());
    }

    /** Empties the queue */
    public void clear() {
        synchronized (this) {
            medias.clear();
            // Resetting the cursor lets the next add set it again.
            currentIndex = -1;
        }
        for (QueueListener listener : listeners)
            listener.queueReset(this);
    }

    public synchronized int getCount() {
        return medias.size();
    }

    public synchronized MediaInfo getMediaInfo(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        return position >= 0 && position < medias.size() ? medias.get(position) : null;
    }

    public synchronized void setCurrentIndex(int position) {
        // No range check is done here; an out-of-range cursor makes the next getNext return null.
        currentIndex = position;
    }

    /** The position that plays after the given one; -1 for an empty queue */
    public synchronized int getIndexAfter(int position) {
        if (medias.isEmpty())
            return -1;
        // A negative position falls through to the modulo, so in REPEAT_ONETRACK -1 still yields
        // 0.
        if (mode == QueueMode.REPEAT_ONETRACK && position >= 0)
            return position;
        // Wraps past the end: with 4 tracks, 3 gives 0.
        return (position + 1) % medias.size();
    }

    /** The media at the cursor, which then moves to the one after it */
    public synchronized MediaInfo getNext() {
        MediaInfo media = getMediaInfo(currentIndex);
        if (media != null) {
            // Records where the handed-out media sits before the cursor moves on.
            media.tmpQueueIndex = currentIndex;
            // In REPEAT_ONETRACK the cursor stays put, so every call returns the same media.
            currentIndex = getIndexAfter(currentIndex);
        }
        return media;
    }

    /** The media before the current one; the cursor then points after it */
    public synchronized MediaInfo getPrev() {
        if (medias.isEmpty())
            return null;
        // Without currentMedia the position counts as -1, so the last track is taken.
        int current = currentMedia != null ? currentMedia.getCurrentQueueIndex() : -1;
        // Position 0, or nothing playing, wraps to the last track. For example, playing 3 gives 2,
        // and playing 0 in 5 tracks gives 4.
        int position = current > 0 ? current - 1 : medias.size() - 1;
        MediaInfo media = medias.get(position);
        media.tmpQueueIndex = position;
        currentIndex = getIndexAfter(position);
        return media;
    }

    public synchronized boolean isPlayableInCurrentMode(int position) {
        MediaInfo media = getMediaInfo(position);
        // Playable here means a media exists at that position and has a non-empty filePath; the
        // mode is not consulted.
        return media != null && !TextUtils.isEmpty(media.filePath);
    }

    /** The first playable media after the given position, or null */
    public synchronized MediaInfo getNextPlayableMedia(int position) {
        int next = position;
        // Goes at most one lap, each step following getIndexAfter. With 4 tracks starting from 2,
        // it tries 3, 0, 1, 2, so the start position is checked last. In REPEAT_ONETRACK it checks
        // the same position every time.
        for (int i = 0; i < medias.size(); i++) {
            next = getIndexAfter(next);
            if (isPlayableInCurrentMode(next))
                return medias.get(next);
        }
        return null;
    }

    /** Moves the play position to the track after the current one and restarts there */
    public void changeQueueToNextPositionAndStart() {
        synchronized (this) {
            // The step ignores the mode, so even REPEAT_ONETRACK moves on. With 5 tracks and 4
            // playing, the cursor wraps to 0; with nothing playing (-1), it is set to 0.
            int current = currentMedia != null ? currentMedia.getCurrentQueueIndex() : -1;
            if (medias.isEmpty())
                return;
            currentIndex = (current + 1) % medias.size();
        }
        for (QueueListener listener : listeners)
            listener.positionHasChanged(this);
    }
}
