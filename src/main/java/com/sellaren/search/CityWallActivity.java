/*
 * Opens a city's wall: onCreate uses the name given to getData as the title and passes the id to
 * the fragment in frag_wall_city. getData must run before onCreate.
 */
package com.sellaren.search;

import android.os.Bundle;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.view.FragmentLayout;

public class CityWallActivity extends AppActivity{
    
    private String mName;
    private Integer mID;
    private FragmentLayout mFragLayout;    
    
    public void getData(String name, Integer id) {
        mName = name;
        mID = id;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mName, R.layout.wall__city);
        mFragLayout = (FragmentLayout) findViewById(R.id.frag_wall_city);
        mFragLayout.setData(mID).onReady();
    }
}
