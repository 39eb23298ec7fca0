/*
 * Users tab of the search: it queries users for the term. Each item shows a round image, the
 * nickname and a small "fan of" line naming the user's team. Tapping an item opens that user's
 * profile.
 */
package com.sellaren.search;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.sellaren.R;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.profile.UserActivity;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFrament_Users extends SearchFragment_Main{
    @Override
    public RecordSet background(String term) throws Exception {
        return Services.search_user(getAppActivity(), term, 0);
    }

    @Override
    public void click(Record item) {
        // Passes the nickname and id in the order UserActivity.getData takes them.
        triggerActivity(UserActivity.class, item.get("nickname"), item.getInt("id"));
    }
    
    @Override
    public void prepareItem(Record item) {
        // Fills the same "user_image" and "user_data" keys as the other search fragments.
        item.put("user_image", new RoundProfileImageRecord(getAppActivity(), item.get("image"), 70));
        SpannableStringBuilder record_data = new SpannableStringBuilder();
        record_data.append(item.get("nickname"));
        record_data.append("\n");
        // The team name is read from a nested "team" record, so each user item must carry one.
        SpannableString fanOfSpan = new SpannableString(getString(R.string.fan_of) + " " + item.getRecord("team").get("name"));
        getAppActivity().smallSpan(fanOfSpan);
        record_data.append(fanOfSpan);
        item.put("user_data", record_data);
    }
}
