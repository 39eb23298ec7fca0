/*
 * Loads a user's profile from the server by id in the background. It then adds display fields to
 * the response before the parent ProfileFragment handles it, and hides the group header container.
 */
package com.sellaren.profile;

import android.text.SpannableString;
import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.group.GroupImage_Profile;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

public class UserFragment extends ProfileFragment{
    private Integer mUserID;
    
    public void getData(Integer userID) {
        mUserID = userID;
    }
    
    @Override
    public int defineLayout() {
        return R.layout.user__fragment;
    }

    @Override
    public Record doInBackground() throws Exception {
        // mUserID comes from getData, so it is null unless getData ran before loading.
        return Services.user_profile(getAppActivity(), mUserID);
    }

    @Override
    public void onSuccess(Record response) {
        Record group =  response.getRecord("fan_group");
        // Runs before super.onSuccess, so the response already carries "in_group" and
        // "group_image" when the parent handles it.
        prepareUser(getAppActivity(), response);
        super.onSuccess(response);
        
        View header = getView().findViewById(R.id.group_container);
        // The group header is hidden after the parent has handled the response.
        header.setVisibility(View.GONE);
    }
    
    /**
     * Static so that other screens can prepare a profile response the same way. The response must
     * contain a "fan_group" record; "in_group" becomes two lines, the Member_of_group text, then
     * the group name in a big span.
     */
    public static void prepareUser(AppActivity appActivity, Record response){
        Record group =  response.getRecord("fan_group");
        response.put("in_group", appActivity.createSpannBuilder(appActivity.getString(R.string.Member_of_group), "\n", appActivity.bigSpan(new SpannableString(group.get("name")))));
        response.put("group_image", new GroupImage_Profile(appActivity, group.get("image")));
    }
}
