/*
 * Keeps a process-wide static registry of changes, grouped by type, and one snapshot of that
 * registry per activity, keyed by the activity's hash code. put records a new change, or reopens a
 * matching one. It then calls compareChanges, which hands the activity every change that is new or
 * updated since its last snapshot. After that it stores a fresh deep copy as the new snapshot.
 * Both maps are shared by all activities; only clear resets them.
 */
package com.sellaren.change;

import android.app.Activity;

import com.sellaren.AppActivity;
import com.sellaren.change.ChangeObject.HANDLE;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangesHandler {
    private static HashMap<CHANGE, ArrayList<ChangeObject>> CHANGES = new HashMap<CHANGE, ArrayList<ChangeObject>>();
    private static HashMap<Integer, HashMap<CHANGE, ArrayList<ChangeObject>>> Activity_CHANGES = new HashMap<Integer, HashMap<CHANGE, ArrayList<ChangeObject>>>(); // which changes have been handled by which activity

    public enum CHANGE {
        CHANGE_POST_LIKED, CHANGE_POST_DISLIKED, CHANGE_POST_VIEWED, CHANGE_POST_COMMENTED, CHANGE_USER_LOGOUT, CHANGE_USER_PROFILE_IMAGE_CHANGE
    }

    /**
     * A matching entry is reopened instead of duplicated. It is set back to NOT_HANDLED and its
     * revision goes up by one, so every activity whose snapshot holds the old revision is told
     * again. Only the passed activity is notified here; others catch up on their own
     * compareChanges call.
     */
    public static void put(AppActivity activity, CHANGE type, Object... objectsToAdd) {
        if (CHANGES.containsKey(type)) {
            ArrayList<ChangeObject> objsMain = CHANGES.get(type);
            ChangeObject has = null;
            for (ChangeObject objMain : objsMain) {
                if (objMain.equals(objectsToAdd)) {
                    has = objMain;
                    break;
                }
            }
            if (has != null) {
                has.put(HANDLE.NOT_HANDLED);
                has.incrementRevision();
            } else objsMain.add(new ChangeObject(objectsToAdd));
        } else {
            ArrayList<ChangeObject> objs = new ArrayList<ChangeObject>();
            objs.add(new ChangeObject(objectsToAdd));
            CHANGES.put(type, objs);
        }
        compareChanges(activity);
    }

    /**
     * Returns a deep copy: new map, new lists and cloned entries, so the statuses and revisions in
     * a stored snapshot stay fixed. An entry whose clone throws is printed and left out of the
     * copy.
     */
    public static HashMap<CHANGE, ArrayList<ChangeObject>> getChanges() {
        HashMap<CHANGE, ArrayList<ChangeObject>> changesNew = new HashMap<CHANGE, ArrayList<ChangeObject>>();
        for (CHANGE change : CHANGES.keySet()) {
            ArrayList<ChangeObject> objsNew = new ArrayList<ChangeObject>();
            for (ChangeObject obj : CHANGES.get(change)) {
                try {
                    objsNew.add((ChangeObject) obj.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            changesNew.put(change, objsNew);
        }
        return changesNew;
    }

    public static void compareChanges(AppActivity activity) {
        // The activity must be notified before its snapshot is replaced. Storing the snapshot
        // first would make the comparison find everything unchanged.
        compareChanges(activity, getOnChangeListener(activity));
        Activity_CHANGES.put(getUniqueID(activity), getChanges());
    }

    /**
     * This never refreshes the activity's snapshot; its callers store one afterwards.
     */
    private static void compareChanges(AppActivity activity, OnChangeListener listener) {

        // An activity seen for the first time gets an empty snapshot. Every registered type then
        // takes the else branch below and is reported in full.
        if (!Activity_CHANGES.containsKey(getUniqueID(activity))) {
            Activity_CHANGES.put(getUniqueID(activity), new HashMap<ChangesHandler.CHANGE, ArrayList<ChangeObject>>());
        }

        HashMap<CHANGE, ArrayList<ChangeObject>> currentActivityChanges = Activity_CHANGES.get(getUniqueID(activity));
        for (CHANGE change : CHANGES.keySet()) {
            if (currentActivityChanges.containsKey(change)) {
                ArrayList<ChangeObject> myObjects = currentActivityChanges.get(change);
                ArrayList<ChangeObject> objects = CHANGES.get(change);
                for (ChangeObject obj : objects) {
                    ChangeObject objChangeToNotify = null;
                    for (ChangeObject objMy : myObjects) {
                        // Snapshot and registry entries are paired with the varargs equals, so
                        // every object of the snapshot entry must be found in the registry entry.
                        if (obj.equals(objMy.getObjects())) {
                            objChangeToNotify = objMy;
                            break;
                        }
                    }

                    // Reported when the snapshot has no matching entry, when either side is still
                    // NOT_HANDLED, or when revisions differ. Example: a snapshot entry holds
                    // revision 0 and HANDLED, then put runs again for the same objects. The
                    // registry entry becomes revision 1 and NOT_HANDLED, so the activity is told.
                    if (objChangeToNotify == null || objChangeToNotify.getHandledStatus() == HANDLE.NOT_HANDLED || obj.getHandledStatus() == HANDLE.NOT_HANDLED || objChangeToNotify.getRevision() != obj.getRevision()) {
                        listener.change(change, obj.getObjects());
                        // The status is set on the registry entry after the listener has run. The
                        // snapshot stored next then holds it as HANDLED.
                        obj.put(HANDLE.HANDLED);
                    }
                }
            } else {
                // The snapshot has no list for this type, so every entry of the type is reported.
                ArrayList<ChangeObject> objects = CHANGES.get(change);
                for (ChangeObject objectChange : objects) {
                    listener.change(change, objectChange.getObjects());
                    objectChange.put(HANDLE.HANDLED);
                }
            }
        }
    }

    /**
     * Replaces both maps. All snapshots are dropped along with the changes, so the next
     * compareChanges reports nothing until put runs again.
     */
    public static void clear() {
        CHANGES = new HashMap<ChangesHandler.CHANGE, ArrayList<ChangeObject>>();
        Activity_CHANGES = new HashMap<Integer, HashMap<CHANGE, ArrayList<ChangeObject>>>();
    }

    private static OnChangeListener getOnChangeListener(final AppActivity activity) {
        return new OnChangeListener() {

            @Override
            public void change(CHANGE change, Object... arr) {
                activity.updateChanges(change, arr);
            }
        };
    }

    private static int getUniqueID(Activity activity) {
        // Snapshots are keyed by this hash code. Entries are removed only by clear.
        return activity.hashCode();
    }

    public interface OnChangeListener {
        void change(CHANGE change, Object... objects);
    }

}
