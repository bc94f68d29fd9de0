package com.evlevan.crossdj;

import android.support.v7.app.ActionBar;

/**
 * What CollectionActivity hands to the fragment it shows: the back key, the controller's
 * commands and the action bar's titles.
 */
public interface CrossFragmentInterface {

    /** False when the fragment has no way back of its own */
    boolean performBackOperation();

    void performNavigation(int value);

    void performLoadInDeck(int value);

    void performSelection(int value);

    int getFirstVisibleIndex();

    void generateTitleAndSubtitle(ActionBar actionBar);
}
