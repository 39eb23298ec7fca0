/*
 * Home wall for the world level: doInBackground fetches the response through loadAPI, keeps its
 * "world" record for the header and returns its posts. prepareList, reached from onSuccess after
 * that load, sizes the record's image to screen width by wall image height, builds the header text
 * and inflates the header from the record; refreshImageHeader rebuilds the text and reapplies the
 * record on later loads.
 */
package com.sellaren.home;

import android.view.View;
import android.widget.ListView;

import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class HomeFragment_World extends HomeFragment_Wall{

    Record mWorld;

    @Override
    public RecordSet doInBackground() throws Exception {
        Record response = loadAPI();
        mWorld = response.getRecord("world");
        return response.getRecordSet("posts");
    }

    @Override
    public void prepareList(ListView list) {
        super.prepareList(list);

        // The image URL is replaced by an ImageRecord so the header layout loads it at full screen
        // width.
        mWorld.put("image", new ImageRecord(mWorld.get("image"), ImageRecord.getScreenWidth(getAppActivity()),
                getAppActivity().getWallImageHeight(), false, "match"));

        prepareHeaderText();

        View header = getAppActivity().inflate(mWorld, R.layout.home__header_image_txt, null);
        header.setOnClickListener(null);
        setImageHeader(header);
    }

    @Override
    public HomeWall getWallType() {
        return HomeWall.WORLD;
    }

    @Override
    public void prepareHeaderText() {
        prepareHeaderText(mWorld, "name", "team_count", "group_count");
    }

    @Override
    public void refreshImageHeader(View imageHeader) {
        prepareHeaderText();
        getAppActivity().applyRecordOnLayout(mWorld, imageHeader);
    }
}
