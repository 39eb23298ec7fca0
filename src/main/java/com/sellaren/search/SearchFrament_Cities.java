/*
 * Cities tab of the search: it queries cities for the term. Each item shows a round image and two
 * lines, the city name and a small club count. Tapping an item opens the city's wall with its name
 * and id.
 */
package com.sellaren.search;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.sellaren.R;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFrament_Cities extends SearchFragment_Main{
    @Override
    public RecordSet background(String term) throws Exception {
        return Services.search_cities(getAppActivity(), term, 0);
    }

    @Override
    public void click(Record item) {
        // Passes the name and id in the order CityWallActivity.getData takes them.
        triggerActivity(CityWallActivity.class, item.get("name"), item.getInt("id"));
    }
    
    @Override
    public void prepareItem(Record item) {
        // Fills "user_image" and "user_data", the same keys every search fragment fills for the
        // shared search__item row layout.
        item.put("user_image", new RoundProfileImageRecord(getAppActivity(), item.get("image"), 70));
        SpannableStringBuilder record_data = new SpannableStringBuilder();
        record_data.append(item.get("name"));
        record_data.append("\n");
        // A team_count of 12 gives "12 " followed by the Clubs string, shown in a small span under
        // the name.
        SpannableString teams_count = new SpannableString(item.get("team_count") + " " + getString(R.string.Clubs));
        getAppActivity().smallSpan(teams_count);
        record_data.append(teams_count);
        item.put("user_data", record_data);
    }
}
