/*
 * Groups tab of the search: it queries groups for the term. Each item shows a round image and
 * three lines: the group name, its team and its points. Tapping an item opens the group's wall
 * with its name and id.
 */
package com.sellaren.search;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.sellaren.R;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFrament_Groups extends SearchFragment_Main{
    @Override
    public RecordSet background(String term) throws Exception {
        return Services.search_group(getAppActivity(), term, 0);
    }

    @Override
    public void click(Record item) {
        // Passes the name and id in the order the wall activity's data hook is given them.
        triggerActivity(GroupWallActivity.class, item.get("name"), item.getInt("id"));
    }
    
    @Override
    public void prepareItem(Record item) {
        // Fills the same "user_image" and "user_data" keys as the other search fragments.
        item.put("user_image", new RoundProfileImageRecord(getAppActivity(), item.get("image"), 70));
        SpannableStringBuilder record_data = new SpannableStringBuilder();
        record_data.append(item.get("name"));
        record_data.append("\n");
        // The team and points lines each follow a "\n" and each get their own small span; points
        // of 40 read as the Points string, a space, then 40.
        SpannableString team = new SpannableString(getString(R.string.team) + " " + item.get("team"));
        getAppActivity().smallSpan(team);
        record_data.append(team);
        record_data.append("\n");
        SpannableString pointsSpan = new SpannableString(getString(R.string.Points) + " " + item.get("points"));
        getAppActivity().smallSpan(pointsSpan);
        record_data.append(pointsSpan);
        item.put("user_data", record_data);
    }
}
