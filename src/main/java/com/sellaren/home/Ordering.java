/*
 * Post ordering choice, persisted as the constant's ordinal in SharedStorage; setting it
 * broadcasts BROADCAST_FILTER, which the wall fragments listen for to reload. toString gives the
 * key sent to the API as the "ordering" value.
 */
package com.sellaren.home;

import android.content.Context;
import android.content.Intent;

import com.dalmeria.studio.data.SharedStorage;

public enum Ordering {
    CREATED("created"),
    RATING("rating");

    private String mKey = "";
    private static final String ACTIVE_ORDERING = "Ordering ACTIVE_ORDERING";
    public static final String BROADCAST_FILTER = "Ordering BROADCAST_FILTER";

    Ordering(String key) {
        mKey = key;
    }

    public String toString() {
        return mKey;
    }

    public static Ordering getActiveOrdering(Context c) {
        Ordering ordering;
        try {
            // A stored 0, or the default of 0, gives CREATED; an ordinal outside the array throws
            // and is caught below, also falling back to CREATED.
            ordering = Ordering.values()[(SharedStorage.getInt(c, ACTIVE_ORDERING, 0))];
        } catch (Exception e) {
            ordering = Ordering.values()[0];
        }
        return ordering;
    }

    public static void setActiveOrdering(Context c, Ordering ordering) {
        // Stored before broadcasting so receivers that call getActiveOrdering see the new value.
        SharedStorage.put(c, ACTIVE_ORDERING, ordering.ordinal());
        c.sendBroadcast(new Intent(BROADCAST_FILTER));
    }

    public void setAsActive(Context c) {
        setActiveOrdering(c, this);
    }

}
