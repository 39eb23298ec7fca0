/*
 * Loads the current user's profile in the background and binds it to the profile layout.
 * doInBackground fetches user info. onSuccess adds display-ready span fields to the record, then
 * hands it to prepareProfile, which fills the image, flag, jersey, coin ring and texts and wires
 * team and group links when the host is a profile or user screen. For the own-profile layout it
 * also binds the activities ring and buy button, and makes the photo open the change dialog in
 * ProfileActivity. It schedules the instruction overlay and shows a finish button after
 * registration.
 */
package com.sellaren.profile;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.billing.BillingActivity;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.search.TeamWallActivity;
import com.sellaren.view.FlagView;
import com.sellaren.view.LoadingFragment;
import com.sellaren.view.ProfileImage;
import com.sellaren.view.RingProgressView;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.view.jersey.JerseyView;
import com.sellaren.web.Services;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class ProfileFragment extends LoadingFragment<Record, AppActivity> {

    private Boolean mFromRegistration = false;

    /**
     * The derived keys are put into the record before applyRecordOnLayout so the layout picks them
     * up. The group link is set afterwards because it targets the tagged view that call has
     * filled.
     */
    public static void prepareProfile(final AppActivity activity, View parent, final Record user) {

        /*Profile image*/
        loadProfileImage(parent, user.get("image"));

        activity.setFlagHeight(parent.findViewById(R.id.frame_flag));

        final Record team = user.getRecord("team");
        final Record group = user.getRecord("fan_group");

        FlagView flag = (FlagView) parent.findViewById(R.id.frame_flag);
        // The same team colors feed both the flag and the jersey.
        flag.load(team.getRecordSet("colors"));

        JerseyView jersey = (JerseyView) parent.findViewById(R.id.img_jersey);
        jersey.load(team.getRecordSet("colors"), team.getInt("uniform_type"));

        if (activity instanceof ProfileActivity || activity instanceof UserActivity) {
            ((View) jersey.getParent()).setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.triggerActivity(TeamWallActivity.class, team.get("name"), team.getInt("id"));
                }
            });
        }

        user.put("member_of_group", activity.createSpannBuilder(activity.getString(R.string.Member_of_group),
                ": ", group.get("name")));

        user.put("fan_of", activity.createSpannBuilder(activity.getString(R.string.Fan_of), "\n",
                activity.bigSpan(new SpannableString(team.get("name")))));

        // Coins read as earned / needed, such as 40 / 100, and the ring below gets the same two
        // numbers.
        user.put("coins", activity.createSpannBuilder(activity.getString(R.string.Current_number_of_coins), "\n",
                activity.bigSpan(new SpannableString(user.getInt("points_earned") + " / " + user.getInt("points_needed")))));

        user.put("current_rank", SellarenSigns.appendSignToText(activity, SellarenSigns.SIGN_RANK, " ", user.get("current_rank")));

        RingProgressView viewCoins = (RingProgressView) parent.findViewById(R.id.img_coins);
        viewCoins.loadProgress(user.getInt("points_earned"), user.getInt("points_needed"));
        makeItemsSquare(viewCoins);

        activity.applyRecordOnLayout(user, parent.findViewById(R.id.profile_container));

        if (activity instanceof ProfileActivity || activity instanceof UserActivity) {
            activity.link(parent.findViewWithTag(DalmeriaActivity.TAG_PREFIX + "member_of_group"), group.get("name"), R.color.white, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.triggerActivity(GroupWallActivity.class, group.get("name"), group.getInt("id"));
                        }
                    });
        }
    }

    public static void loadProfileImage(View parent, String image) {
        ((ProfileImage) parent.findViewById(R.id.img)).loadProfileImage (parent.getContext (), image);
    }

    /**
     * Runs once, on the next pre-draw, when the view's parent has been measured, and sets that
     * parent's height to its measured width. A parent 300 px wide becomes 300 px tall. Returning
     * false cancels that frame so it is redrawn at the new size.
     */
    private static void makeItemsSquare(final View view) {
        //make the parent of this view square
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                squareParent(view);
                return false;
            }

            private void squareParent(View parent) {
                parent = (View) parent.getParent();
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                lp.height = parent.getMeasuredWidth();
                parent.setLayoutParams(lp);
            }
        });
    }

    @Override
    public int defineLayout() {
        return R.layout.profile__fragment;
    }

    @Override
    public Record doInBackground() throws Exception {
        return Services.userInfo(getAppActivity());
    }

    /**
     * Stored for onSuccess, which shows the finish button when it is true.
     */
    public void getData(Boolean fromRegistration) {
        mFromRegistration = fromRegistration;
    }

    @Override
    public void onSuccess(Record user) {
        // Added before prepareProfile so that applyRecordOnLayout binds it; it reads used /
        // needed, for example 3 / 10.
        user.put("activities", getAppActivity().createSpannBuilder(getString(R.string.Activities_left),
                "\n", getAppActivity().bigSpan(new SpannableString(user.get("activities_used") + " / " + user.get("activities_needed")))));

        prepareProfile(getAppActivity(), getView(), user);

        // Null on layouts without the activities ring; in that case the ring and the buy button
        // are skipped.
        View viewActivities = getView().findViewById(R.id.img_activities);

        //profile fragment (my profile)
        if(viewActivities != null) {

            ((RingProgressView) viewActivities).loadProgress(user.getInt("activities_used"), user.getInt("activities_needed"));
            makeItemsSquare(viewActivities);
            TextView btn_buy_more = (TextView) getView().findViewById(R.id.btn_buy_more);
            btn_buy_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    triggerActivity(BillingActivity.class);
                }
            });
            // Screens wider than 500 by getScreenWidth get the long label, and narrower ones get
            // the short label.
            btn_buy_more.setText(ImageRecord.getScreenWidth(getAppActivity()) > 500 ?
                R.string.BUY_MORE : R.string.BUY);
        }

        if (getAppActivity() instanceof ProfileActivity) {
            // The current bitmap is read from the image's drawable at tap time, and the cast
            // requires that drawable to be a BitmapDrawable.
            getView().findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProfileActivity) getAppActivity()).setChangeProfilePhotoListener(
                            (ImageView) getView().findViewById(R.id.img),
                            ((BitmapDrawable) ((ImageView) getView().findViewById(R.id.img)).
                            getDrawable()).getBitmap());
                }
            });
        }

        // The instructions wait one second after binding. The null check covers the fragment
        // having lost its activity by then.
        new Handler().postDelayed (new Runnable() {
            @Override
            public void run() {
                if (getAppActivity() != null) {
                    getAppActivity().loadInstructions();
                }
            }
        }, 1000);

        // After registration, the finish button is shown and opens the home screen.
        if (mFromRegistration) {
            View btnFinish = getView().findViewById(R.id.btn_finish);
            btnFinish.setVisibility(View.VISIBLE);
            btnFinish.setOnClickListener(triggerActivityOnClick(HomeActivity.class));
        }
    }
}
