/*
 * Reads the sample banks from the file system on every call, so nothing is cached and changes made
 * on disk show up at once. Banks are found by folder name, searching the sample folders in order.
 * Pads map to engine player slots that come after the two decks. Renames and deletes touch only
 * the first folder, and registered listeners are told about them.
 */
package com.evlevan.common.djmix;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sample banks of the samplers, kept as folders under the sample folders; a bank's pads are
 * its WAV files in name order. The banks of the first folder are the user's, which can be renamed
 * and deleted; those of the other folders are fixed.
 */
public class DjMixSamplesManager {

    /** Told of the banks renamed or deleted, to follow them in the bank lists */
    public interface BanksListener {
        void onBankRenamed(String oldName, String newName);

        void onBankDeleted(String name);
    }

    /** Pads in one bank */
    public static final int PADS_PER_BANK = 8;
    /** Player slots 0 and 1 are the decks; the pads come after them */
    private static final int FIRST_SAMPLE_SLOT = 2;

    private final File[] sampleDirs;
    /**
     * Copy-on-write, so a listener may register or unregister while a rename or delete is
     * notifying the others.
     */
    private final List<BanksListener> banksListeners = new CopyOnWriteArrayList<BanksListener>();

    public DjMixSamplesManager(File[] sampleDirs) {
        this.sampleDirs = sampleDirs;
    }

    /** The engine's player slot of a pad */
    public static int getSampleIndex(int padBank, int padIndex) {
        // Example: bank 1, pad 3 is slot 2 + 1 * 8 + 3 = 13; bank 0, pad 0 is slot 2.
        return FIRST_SAMPLE_SLOT + padBank * PADS_PER_BANK + padIndex;
    }

    public void registerBanksListener(BanksListener listener) {
        banksListeners.add(listener);
    }

    public void unRegisterBanksListener(BanksListener listener) {
        banksListeners.remove(listener);
    }

    /** The banks by folder, each in name order, with true for the fixed ones */
    public List<Pair<String, Boolean>> getBanks() {
        List<Pair<String, Boolean>> banks = new ArrayList<Pair<String, Boolean>>();
        for (int i = 0; i < sampleDirs.length; i++) {
            // listFiles returns null for a missing or unreadable folder, and that folder is
            // skipped.
            File[] folders = sampleDirs[i].listFiles();
            if (folders == null)
                continue;
            // Sorted by File order, which compares the paths; all entries share one parent, so the
            // result is name order.
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory())
                    banks.add(new Pair<String, Boolean>(folder.getName(), i > 0));
            }
        }
        return banks;
    }

    /** The bank's folder, or null */
    private File findBank(String name) {
        for (File dir : sampleDirs) {
            // The first folder wins when two folders hold a bank of the same name.
            File folder = new File(dir, name);
            if (folder.isDirectory())
                return folder;
        }
        return null;
    }

    /** A bank's pads: its WAV files in name order, null where a pad has none */
    public File[] getPads(String bankName) {
        File[] pads = new File[PADS_PER_BANK];
        File folder = findBank(bankName);
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            int pad = 0;
            for (File file : files) {
                // Only the first eight WAV files in name order are kept; the extension check
                // ignores case, and other files are skipped.
                if (pad < PADS_PER_BANK && file.getName().toLowerCase().endsWith(".wav"))
                    pads[pad++] = file;
            }
        }
        return pads;
    }

    /** False when a bank has the new name already, or the user has no such bank */
    public boolean renameBank(String oldName, String newName) {
        // findBank searches every folder, so the new name may not clash with a fixed bank either.
        if (sampleDirs.length == 0 || findBank(newName) != null)
            return false;
        // Only the user folder is renamed; a bank that exists only in a fixed folder has no source
        // here, so renameTo returns false.
        if (!new File(sampleDirs[0], oldName).renameTo(new File(sampleDirs[0], newName)))
            return false;
        for (BanksListener listener : banksListeners)
            listener.onBankRenamed(oldName, newName);
        return true;
    }

    /** Deletes a user's bank with its samples; the listeners are told when notify is true */
    public boolean deleteBank(String name, boolean notify) {
        if (sampleDirs.length == 0)
            return false;
        File folder = new File(sampleDirs[0], name);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
        if (!folder.delete())
            return false;
        // With notify false the bank is deleted without the bank lists hearing of it.
        if (notify) {
            for (BanksListener listener : banksListeners)
                listener.onBankDeleted(name);
        }
        return true;
    }
}
