/*
 * Holds one recorded change: the objects that describe it, a handled flag and a revision counter.
 * ChangesHandler keeps these in per-type lists and takes cloned snapshots of them. The varargs
 * equals decides whether two changes concern the same objects.
 */
package com.sellaren.change;

import java.util.HashMap;

public class ChangeObject {
    private Object[] mObjects;
    private HANDLE mHandled = HANDLE.NOT_HANDLED;
    private int mRevision = 0;


    public ChangeObject(Object... arr) {
        mObjects = arr;
    }
    public ChangeObject add(Object... objects){
        return new ChangeObject(objects);
    }

    /**
     * Each argument must match at least one stored object, in any order, and extra stored objects
     * are allowed. A stored HashMap that has an "id" key is compared with a HashMap argument only
     * by that id, so {id=5, likes=2} matches {id=5, likes=3}; any other pair uses Object.equals.
     * With no arguments the loop is skipped and the result is true.
     */
    public boolean equals(Object... objects) {
        for(Object obj : objects){
            Boolean found = false;
            for (Object stored : mObjects) {
                if (stored instanceof HashMap && obj instanceof HashMap && stored != null && ((HashMap) stored).containsKey("id")) {
                    found = ((HashMap) stored).get("id").equals(((HashMap) obj).get("id"));
                } else found = stored.equals(obj);
                if (found) break;
            }
            if(!found) return false;
        }
        return true;
    }

    public ChangeObject put(HANDLE handled) {
        mHandled = handled;
        return this;
    }

    public Object[] getObjects() {
        return mObjects;
    }

    public HANDLE getHandledStatus() {
        return mHandled;
    }

    public int getRevision() {
        return mRevision;
    }
    public ChangeObject setRevisiton(int revisiton) {
        mRevision = revisiton;
        return this;
    }
    /**
     * ChangesHandler.put calls this when the same change is recorded again, so that each snapshot
     * taken earlier now differs in revision.
     */
    public void incrementRevision() {
        mRevision++;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The status and revision are copied, but the same array is passed on, so a clone shares
        // its objects with the source. Later changes to the source's status and revision do not
        // reach the clone.
        return new ChangeObject(getObjects()).put(getHandledStatus()).setRevisiton(getRevision());
    }

    @Override
    public String toString() {
        return "Change: "+mHandled+ " -> size = "+mObjects.length+" revision: "+getRevision();
    }

    public enum HANDLE {
        HANDLED, NOT_HANDLED
    }
}
