/*
 * Abstract base for the home post walls: a subclass's doInBackground supplies the posts, onSuccess
 * decorates each one through preparePost, groups them with formatIntoCells into four-post and
 * single-post rows, and binds them into a ParallaxListView through a paging RecordSetAdapter.
 * mPostCount counts individual posts loaded so far and is sent as the request offset by
 * getApiData, so every reload path resets it to zero first. The static HomeCache is shared by all
 * wall instances. Broadcast receivers registered in onResume and removed in onPause reload the
 * wall when the ordering changes and patch counts in place when a post or the user's profile image
 * changes.
 */
package com.sellaren.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.change.ChangesHandler;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.post.PostDetailsActivityAnim;
import com.sellaren.profile.User;
import com.sellaren.search.TeamWallActivity;
import com.sellaren.view.FourPostItem;
import com.sellaren.view.LoadingFragment;
import com.sellaren.view.ParallaxListView;
import com.sellaren.view.PostImageView;
import com.sellaren.view.fonted.CustomTypefaceSpan;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.view.fonted.TextViewRCLight;
import com.sellaren.view.fonted.TextViewTSemibold;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.dalmeria.studio.data.ViewHolder;

import java.util.ArrayList;

public abstract class HomeFragment_Wall extends LoadingFragment<RecordSet, AppActivity> {

    /**
     * Row layout codes, stored under the "layout" key of each row record and used as keys of the
     * layout map built in onSuccess.
     */
    private static final int POST_TYPE_SINGLE = 0;
    private static final int POST_TYPE_FOUR = 1;

    /**
     * Static, so every wall fragment reads the same cache, and an ordering change handled in one
     * wall clears it for all of them.
     */
    private static final HomeCache mCache = new HomeCache();

    /**
     * Number of individual posts loaded, not rows; a four-post row adds four. Used as the API
     * offset and to decide whether the empty footer and pull-to-refresh apply.
     */
    private int mPostCount = 0;

    private RecordSetAdapter mAdapter;
    /**
     * Empty-state footer, present only while the wall has no posts.
     */
    private View mFooterSpacer;
    private TextView mTextOrdering;

    private ParallaxListView mList = null;
    private View mImageHeader;

    private BroadcastReceiver mOrderingChangeReceiver = null;
    private BroadcastReceiver mChangeRecordDataReceiver = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Stamped by pullToRefresh; onSuccess measures how long the refresh indicator has been visible
     * from it.
     */
    private long mSwipeStartTime;


    public HomeFragment_Wall(){
    }

    @Override
    public int defineLayout() {
        return R.layout.home__wall;
    }

    @Override
    public void onSuccess(RecordSet posts) {
        // Must run first: it binds mSwipeRefreshLayout, which the indicator check below and the
        // scroll listener both use.
        pullToRefresh();
        // keep the refresh indicator visible for at least one second
        if (mSwipeRefreshLayout.isRefreshing()) {
            long elapsed = System.currentTimeMillis() - mSwipeStartTime;
            // Delays hiding so the indicator stays up for a full second, e.g. with 300 ms elapsed
            // the hide runs after 700 ms; elapsed counts from the stamp pullToRefresh has just
            // set.
            if (elapsed < 1000) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000 - elapsed);
            } else mSwipeRefreshLayout.setRefreshing(false);
        }
        // Counted before formatIntoCells, so a first page of 10 posts sets 10 even though it
        // becomes four rows.
        mPostCount = posts.size();
        mList = (ParallaxListView) getView().findViewById(R.id.list);
        RecordSetAdapter.clearOldAdapter(mList);

        // Decorated before grouping so the posts inside four-post rows also carry the derived text
        // fields.
        for (Record post : posts)
            preparePost(post);

        posts = formatIntoCells(posts);

        SparseIntArray layouts = new SparseIntArray();

        layouts.append(POST_TYPE_SINGLE, R.layout.post__item_single);
        layouts.append(POST_TYPE_FOUR, R.layout.post__item_four);

        // Headers are added only once per list view: on a fresh view addHeaders runs, including
        // the subclass's image header; on later loads only the existing image header is refreshed.
        if (mList.getHeaderViewsCount() == 0) addHeaders();
        else if (mImageHeader != null) refreshImageHeader(mImageHeader);

        // With no posts an empty-state footer is shown; the adapter's notifyDataSetChanged removes
        // it once mPostCount becomes nonzero.
        if(mFooterSpacer == null && mPostCount == 0)
            addFooterView();

        mList.setAdapter(null);

        mAdapter = new RecordSetAdapter(getAppActivity(), posts, layouts, mList) {

            @Override
            protected int getItemLayoutType(Record record, View item) {
                // Each row record carries its layout code under "layout", set by formatIntoCells.
                return record.getInt("layout");
            }

            @Override
            public ArrayList<Integer> customItemViews() {
                ArrayList<Integer> items = new ArrayList<>();
                items.add(R.id.item_type);
                items.add(R.id.image);
                items.add(R.id.item_one);
                items.add(R.id.item_two);
                items.add(R.id.item_three);
                items.add(R.id.item_four);
                return items;
            }

            @Override
            public View each(Record record, Integer i, View item, View view) {
                ViewHolder holder = ViewHolder.getViewHolder(item);

                // A single row loads only its image here; a four-post row hands the whole row
                // record, with its "posts" set, to FourPostItem.
                switch (record.getInt("layout")) {
                    case POST_TYPE_SINGLE:
                        ((PostImageView) holder.get(R.id.image)).loadImage(record.get("image"));
                        break;

                    case POST_TYPE_FOUR:
                        ((FourPostItem) item).loadData(record);
                        break;
                }

                return item;
            }

            @Override
            public void onClick(Record record, Integer i, View item, View view) {
                // Taken from the tapped item view before the details screen is launched with this
                // record.
                getAppActivity().getAnimationData(item, record, false);
                triggerActivity(PostDetailsActivityAnim.class, record);
            }

            @Override
            public RecordSetPaginator definePaginator() {
                return new RecordSetPaginator() {
                    @Override
                    public View getFooterPreloader(Context context) {
                        return View.inflate(getActivity(), R.layout.z__preloader_footer, null);
                    }

                    @Override
                    protected void onPreExecute(RecordSetAdapter adapter, View preloader) {
                        preloader.setVisibility(View.VISIBLE);
                        ((TextView) preloader.findViewById(R.id.txt_message)).setText(R.string.Loading);
                        preloader.findViewById(R.id.bar).setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception {
                        // getPaginatorData does not use the offset argument; the next request's
                        // offset comes from mPostCount through getApiData.
                        return getPaginatorData(adapter, offset);
                    }

                    @Override
                    protected void onPostExecute(RecordSetAdapter adapter, View preloader) {
                        try {
                            preloader.setVisibility(View.GONE);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    protected void onFinished(RecordSetAdapter adapter, View preloader) {
                        try {
                            // Once paging has finished, the preloader footer is removed from the
                            // list rather than just hidden.
                            mList.removeFooterView(preloader);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    protected void onError_NoActiveNetwork(RecordSetAdapter adapter, View preloader) {
                        try {
                            ((TextView) preloader.findViewById(R.id.txt_message)).setText(R.string.network_connection_is_not_available);
                            preloader.findViewById(R.id.bar).setVisibility(View.GONE);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    protected void onError_NetworkError(RecordSetAdapter adapter, View preloader) {
                        try {
                            ((TextView) preloader.findViewById(R.id.txt_message)).setText(R.string.network_error_occurred);
                            preloader.findViewById(R.id.bar).setVisibility(View.GONE);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    protected boolean onTryAgain(RecordSetAdapter adapter, View preloader) {
                        try {
                            // A retry is refused only when the network check reports no
                            // connection, after telling the user; if the check itself throws, the
                            // retry goes ahead.
                            if (!Global.hasNetworkConnection(preloader.getContext())) {
                                getAppActivity().showToast(R.string.network_connection_is_not_available);
                                return false;
                            }
                        } catch (Exception ignore) {
                        }

                        return true;
                    }
                };
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                // Drops the empty-state footer the first time data changes with posts present,
                // e.g. after addPost on an empty wall.
                if(mFooterSpacer != null && mPostCount != 0) {
                    mList.removeFooterView(mFooterSpacer);
                    mFooterSpacer = null;
                }
            }
        };

        Ordering activeOrdering = Ordering.getActiveOrdering(getActivity());
        int orderingText;
        switch (activeOrdering) {
            case RATING:
                // On the group wall the rating ordering is labelled as popular; CREATED and any
                // other value show the newest label.
                orderingText = getWallType() == HomeWall.GROUP ? R.string.Ordering_by_popular : R.string.Ordering_by_rating;
                break;
            case CREATED:
            default:
                orderingText = R.string.Ordering_by_new;
        }
        // mTextOrdering was bound in addHeaders, which runs earlier in this method on the first
        // load.
        mTextOrdering.setText(orderingText);

        mAdapter.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the group wall hosted in HomeActivity reacts, animating the add-post button
                // with a flag telling whether the list has come to rest.
                if (HomeFragment_Wall.this instanceof HomeFragment_Group && getAppActivity() instanceof HomeActivity)
                    getAppActivity().buttonAnimate(((HomeActivity) getAppActivity()).getBtnAddPost(), scrollState == SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is allowed only when the wall is empty or the image header's top
                // is at 0, so pulling down in the middle of the list scrolls instead of
                // refreshing.
                if(mPostCount != 0 && mImageHeader.getTop() != 0 ) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
                else {
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // New receivers are created on each resume and unregistered in onPause, so broadcasts are
        // handled only between resume and pause.
        getActivity().registerReceiver(mOrderingChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getAppActivity().orderingChanged();

                // Resets the offset and clears the shared cache before reloading, so the new
                // ordering is requested again from the first post.
                mPostCount = 0;
                mCache.clear();
                refresh();
            }
        }, new IntentFilter(Ordering.BROADCAST_FILTER));


        getActivity().registerReceiver(mChangeRecordDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender supplies the change kind under "change" and its arguments under
                // "objects"; updateChanges reads them by position for each kind.
                ChangesHandler.CHANGE change = (ChangesHandler.CHANGE) intent.getSerializableExtra("change");
                Object[] objects = (Object[]) intent.getSerializableExtra("objects");

                updateChanges(change, objects);
            }
        }, new IntentFilter("change"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are swallowed so a pause without a matching registration does not fail.
        try {
            getActivity().unregisterReceiver(mOrderingChangeReceiver);
            getActivity().unregisterReceiver(mChangeRecordDataReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Called from a subclass's prepareList while addHeaders runs, so the image header is added
     * before the ordering header and sits above it; it also becomes the list's parallax view.
     */
    public void setImageHeader(View imageHeader) {
        mImageHeader = imageHeader;
        mList.addHeaderView(mImageHeader);
        mList.setParallaxView(mImageHeader);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references; the next view brings a new list with no headers, so onSuccess
        // adds them again.
        mList = null;
        mImageHeader = null;
        mFooterSpacer = null;
        super.onDestroyView();
    }

    public abstract HomeWall getWallType();

    public abstract void refreshImageHeader(View imageHeader);

    public abstract void prepareHeaderText();

    private void addFooterView() {
        mList.addFooterView(mFooterSpacer = getAppActivity().inflate(R.layout.wall__empty_footer, null));
        mFooterSpacer.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the next page through the subclass's doInBackground, advances mPostCount by the
     * individual post count, then decorates and groups the posts the same way onSuccess does.
     * Errors are logged and rethrown so the paginator sees the failure.
     */
    public RecordSet getPaginatorData(RecordSetAdapter adapter, int offset) throws Exception {
        RecordSet output = null;
        try {
            output = doInBackground();
            // Added right after loading, so the following page request starts after these posts.
            mPostCount += output.size();

            for (Record post : output)
                preparePost(post);

            output = formatIntoCells(output);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return output;
    }

    private void addHeaders() {
        // Subclass hook first, so its image header becomes the first header and the ordering bar
        // follows it.
        prepareList(mList);

        View ordering = getAppActivity().inflate(R.layout.home__ordering, null);
        mTextOrdering = (TextView) ordering.findViewById(R.id.txt_ordering);
        mList.addHeaderView(ordering);
    }

    public void prepareList(ListView list) {
    }

    public Record getApiData() {
        // E.g. with rating ordering and 25 posts loaded, this sends ordering "rating" and offset
        // 25.
        return new Record("ordering", Ordering.getActiveOrdering(getActivity()).toString(), "offset", mPostCount);
    }

    public Record loadAPI() throws Exception {
        return loadAPI(getApiData());
    }

    public Record loadAPI(Record post) throws Exception {
        HomeWall wall = getWallType();

        // Inside team or group wall screens the cache entry for this wall and request is marked
        // invalid before it is read.
        if(getAppActivity() instanceof TeamWallActivity || getAppActivity() instanceof GroupWallActivity)
            mCache.setInvalid(wall, post);

        return mCache.get(getActivity(), wall, post);
    }

    public void preparePost(Record post) {

        // Builds the info line as the "Posted by" text, a space and the nickname.
        SpannableStringBuilder info = new SpannableStringBuilder();
        info.append(getString(R.string.Posted_by));
        info.append(" ");
        info.append(post.get("user_nickname"));
        post.put("info", info);
        // Derived fields end in an underscore and are rebuilt from the raw counts; updateChanges
        // changes a raw value and calls this again.
        post.put("views_", SellarenSigns.appendSignToText(getAppActivity(), SellarenSigns.SIGN_VIEWS, " ", post.get("views")));
        post.put("comment_count_", SellarenSigns.appendSignToText(getAppActivity(), SellarenSigns.SIGN_COMMENTS, " ", post.get("comment_count")));
        post.put("likes_", SellarenSigns.appendSignToText(getAppActivity(), SellarenSigns.SIGN_LIKES, " ", post.get("likes")));
        post.put("dislikes_", SellarenSigns.appendSignToText(getAppActivity(), SellarenSigns.SIGN_DISLIKES, " ", post.get("dislikes")));
        post.put("item_type", SellarenSigns.appendSignToText(getAppActivity(), getTypeIcon(post)));
    }

    public String getTypeIcon(Record post) {
        String type = post.get("type");
        // Image and video types get their sign; text and any other type get an empty icon.
        return (type.equals("text") ? "" : type.equals("image") ? SellarenSigns.SIGN_TYPE_IMAGE : type.equals("video") ? SellarenSigns.SIGN_TYPE_VIDEO : "");
    }

    public void addPost(Record post) {
        preparePost(post);
        mPostCount++;
        // Inserted as the first row and counted in mPostCount, so the next page's offset shifts by
        // one; it does not pass through formatIntoCells.
        mAdapter.getRecords().add(0, post);
        mAdapter.notifyDataSetChanged();
    }

    // groups posts into a four-post cell followed by a single post, while more than four posts remain
    public RecordSet formatIntoCells(RecordSet posts) {
        RecordSet output;

        // Trace for 10 posts: index 0 has 10 remaining, so posts 0-3 form a four row and post 4 a
        // single; index 5 has 5 remaining, so 5-8 form a four row and 9 a single. For 7 posts: 0-3
        // form a four row, then 4, 5 and 6 are singles, since index 5 has only 2 remaining. With
        // four or fewer posts the set is returned unchanged.
        if (posts.size() > 4) {
            output = new RecordSet();
            RecordSet fourPosts = null;
            for (Record post : posts) {
                Boolean enoughItems = true;
                // The remaining count is checked only when a new four row would start; a row begun
                // with more than four posts left always fills and is then followed by one single.
                if (fourPosts == null) enoughItems = (posts.size() - posts.getIndexOf(post)) > 4;

                if (enoughItems) {
                    if (fourPosts == null) {
                        fourPosts = new RecordSet();
                        fourPosts.add(post);
                        // Four-post rows are wrapper records holding a "posts" set; updateChanges
                        // searches inside that set.
                        Record postFourRecord = new Record("layout", POST_TYPE_FOUR, "posts", fourPosts);
                        output.add(postFourRecord);
                    } else {
                        // The post after the fourth becomes a single row and closes the group, so
                        // the next post starts a fresh check.
                        if (fourPosts.size() == 4) {
                            fourPosts = null;
                            post.put("layout", POST_TYPE_SINGLE);
                            output.add(post);
                        } else fourPosts.add(post);
                    }
                } else {
                    post.put("layout", POST_TYPE_SINGLE);
                    output.add(post);
                }
            }
        } else output = posts;

        return output;
    }

    private void pullToRefresh() {
        if(getView() != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
            // Enabled here only for an empty wall; the scroll listener enables it again whenever
            // the list is at its top.
            mSwipeRefreshLayout.setEnabled(mPostCount == 0);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reset so the reload starts from offset zero.
                    mPostCount = 0;
                    refresh(false);
                }
            });
            mSwipeStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void updateChanges(ChangesHandler.CHANGE change, Object... objects) {

        // Nothing to update before the first successful load has created the adapter.
        if (mAdapter != null) {

            switch (change) {
                case CHANGE_POST_LIKED: {

                    // objects holds the post id and then the new count, both as Integer.
                    int objectId = (Integer) objects[0];
                    int likes = (Integer) objects[1];

                    // Walks every row; a four-post row is searched through its "posts" set, a
                    // single row is compared directly. Each match gets its raw value updated and
                    // its derived text rebuilt by preparePost before the list is redrawn.
                    for (Record post : mAdapter.getRecords()) {
                        if (post.getInt("layout") == POST_TYPE_FOUR) {

                            for (Record postItem : post.getRecordSet("posts")) {
                                if (postItem.getInt("id") == objectId) {
                                    postItem.put("likes", likes);
                                    postItem.put("liked", true);
                                    preparePost(postItem);
                                }
                            }

                        } else if (post.getInt("id") == objectId) {
                            post.put("likes", likes);
                            post.put("liked", true);
                            preparePost(post);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                }
                break;
                case CHANGE_POST_COMMENTED: {

                    // Same walk as the liked case, updating comment_count only.
                    int objectId = (Integer) objects[0];
                    int commentCount = (Integer) objects[1];

                    for (Record post : mAdapter.getRecords()) {
                        if (post.getInt("layout") == POST_TYPE_FOUR) {

                            for (Record postItem : post.getRecordSet("posts")) {
                                if (postItem.getInt("id") == objectId) {
                                    postItem.put("comment_count", commentCount);
                                    preparePost(postItem);
                                }
                            }

                        } else if (post.getInt("id") == objectId) {
                            post.put("comment_count", commentCount);
                            preparePost(post);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                }
                break;
                case CHANGE_POST_DISLIKED: {

                    // Same walk as the liked case, updating dislikes and the disliked flag.
                    int objectId = (Integer) objects[0];
                    int dislikes = (Integer) objects[1];

                    for (Record post : mAdapter.getRecords()) {
                        if (post.getInt("layout") == POST_TYPE_FOUR) {

                            for (Record postItem : post.getRecordSet("posts")) {
                                if (postItem.getInt("id") == objectId) {
                                    postItem.put("dislikes", dislikes);
                                    postItem.put("disliked", true);
                                    preparePost(postItem);
                                }
                            }

                        } else if (post.getInt("id") == objectId) {
                            post.put("dislikes", dislikes);
                            post.put("disliked", true);
                            preparePost(post);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                }
                break;
                case CHANGE_POST_VIEWED: {

                    // Same walk as the liked case, updating views only.
                    int objectId = (Integer) objects[0];
                    int views = (Integer) objects[1];

                    for (Record post : mAdapter.getRecords()) {
                        if (post.getInt("layout") == POST_TYPE_FOUR) {

                            for (Record postItem : post.getRecordSet("posts")) {
                                if (postItem.getInt("id") == objectId) {
                                    postItem.put("views", views);
                                    preparePost(postItem);
                                }
                            }

                        } else if (post.getInt("id") == objectId) {
                            post.put("views", views);
                            preparePost(post);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                }
                break;
                case CHANGE_USER_PROFILE_IMAGE_CHANGE: {

                    // Gives the signed-in user's new image to every post whose user_id equals that
                    // user's id, inside four-post rows as well.
                    for (Record post : mAdapter.getRecords()) {
                        if (post.getInt("layout") == POST_TYPE_FOUR) {

                            for (Record postItem : post.getRecordSet("posts")) {
                                if (postItem.getInt("user_id").intValue() == User.getID(getAppActivity()).intValue())
                                    postItem.put("user_image", User.getImage(getAppActivity()));
                            }

                        } else if (post.getInt("user_id").intValue() == User.getID(getAppActivity()).intValue())
                            post.put("user_image", User.getImage(getAppActivity()));
                    }

                    mAdapter.notifyDataSetChanged();

                }
                break;
            }
        }
    }

    public void prepareHeaderText(Record data, String headerName, String teamCount, String groupCount){
        SpannableStringBuilder header_name = new SpannableStringBuilder();

        // Field names come from the caller, e.g. the world wall passes "name", "team_count" and
        // "group_count".
        SpannableString name = new SpannableString(data.get(headerName));
        name.setSpan(new CustomTypefaceSpan(TextViewTSemibold.getTypefaceCustom(getAppActivity())), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        header_name.append(name);
        header_name.append("\n");

        // The second line reads the team count, the Clubs text, the group count and the Groups
        // text, shown at 70% size in the light typeface below the semibold name.
        SpannableString desc = new SpannableString(data.get(teamCount) + " " + getString(R.string.Clubs) + ", " + data.get(groupCount) + " " + getString(R.string.Groups));
        desc.setSpan(new RelativeSizeSpan(0.7f), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        desc.setSpan(new CustomTypefaceSpan(TextViewRCLight.getTypefaceCustom(getAppActivity())), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        header_name.append(desc);

        // Stored under "header_name" for the header layout bound to this record.
        data.put("header_name", header_name);
    }

}
