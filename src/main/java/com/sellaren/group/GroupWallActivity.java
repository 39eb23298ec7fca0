/*
 * Shows a group's wall. getData stores the group name and id; onCreate passes the name to
 * setContentView and hands the id to the wall fragment layout before starting it.
 */
package com.sellaren.group;

import android.os.Bundle;
import android.util.Log;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.view.FragmentLayout;

public class GroupWallActivity extends AppActivity {

    private String mName;
    private Integer mID;

    public void getData(String name, Integer id) {
        mName = name;
        mID = id;
        Log.d("", "mName: " + mName + " ,mID: " + mID);
    }


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(mName, R.layout.wall__group);
        FragmentLayout fragLayout = (FragmentLayout) findViewById(R.id.frag_wall_group);
        fragLayout.setData(mID).onReady();
    }

}
