/*
 * The six home wall levels, ordered from group to world; the declaration order doubles as the
 * pager's page order, and each key equals its constant's name.
 */
package com.sellaren.home;

public enum HomeWall {
    GROUP("GROUP"),
    TEAM("TEAM"),
    CITY("CITY"),
    COUNTRY("COUNTRY"),
    CONTINENT("CONTINENT"),
    WORLD("WORLD");

    String key = "";

    HomeWall(String key) {
        this.key = key;
    }

    public String toString() {
        return key;
    }

    public static HomeWall fromPosition(int position){
        // Positions matching no ordinal, e.g. 6 or -1, fall back to WORLD.
        HomeWall output = WORLD;
        for(HomeWall curr : values())
        {
            if(curr.ordinal() == position)
            {
                output = curr;
                break;
            }
        }
        return output;
    }

}
