/*
 * Shows a user's profile: onCreate uses the name given to getData as the screen title and passes
 * the id to the profile fragment in frag_user. Both fields are null unless getData runs first.
 */
package com.sellaren.profile;

import android.os.Bundle;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.view.FragmentLayout;

public class UserActivity extends AppActivity{
    
    private String mUserName;
    private Integer mUserID;
    
    public void getData(String userName, Integer userID) {
        mUserName = userName;
        mUserID = userID;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mUserName, R.layout.user__index);
        FragmentLayout frag = ((FragmentLayout) findViewById(R.id.frag_user));
        frag.setData(mUserID).onReady();
    }
}
