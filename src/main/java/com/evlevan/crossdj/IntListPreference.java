/*
 * Stores a list preference's chosen entry value as an int rather than a string. Reads go through
 * getPersistedInt and come back as the entry-value string; writes parse that string into an int.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A choice list whose choice (an entry value, a number) is stored as an int, as its readers read it */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default reads as 0. A default that is not a whole number throws
        // NumberFormatException, and so does a non-numeric entry value in persistString.
        return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }
}
