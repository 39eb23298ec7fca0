/*
 * Shows a group's wall and lets members of that group invite friends. doInBackground loads posts
 * with the id from getData, and onSuccess tells HomeActivity the group wall is ready so it can
 * forward pending share data. While resumed, a receiver for HomeActivity's "new_post" broadcast
 * adds the uploaded post to the list; it is registered in onResume and removed in onPause. The
 * header shows a flag-proportioned image, the fan count behind a person sign, name with points,
 * and an invite button when the group is the user's own.
 */
package com.sellaren.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellaren.InviteActivity;
import com.sellaren.R;
import com.sellaren.profile.User;
import com.sellaren.view.fonted.CustomTypefaceSpan;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.view.fonted.TextViewRCLight;
import com.sellaren.view.fonted.TextViewTSemibold;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.HashMap;

public class HomeFragment_Group extends HomeFragment_Wall {
	/**
	 * Stays 0 if getData is never called before loading.
	 */
	private Integer mID=0;
	public void getData(Integer id) {
		mID=id;
	}
	
	@Override
	public RecordSet doInBackground() throws Exception {
		Record r=getApiData();
		r.put("group_id", mID);
		r=loadAPI(r);
		
		mGroup=r.getRecord("group");
		return r.getRecordSet("posts");
	}
	
	private Record mGroup;
	private BroadcastReceiver mNewPostReceiver=null;
	@Override
	public void onResume() {
		super.onResume();
		
		// A new receiver is created on every resume and kept in the field so onPause unregisters
		// that same instance.
		getActivity().registerReceiver(mNewPostReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "data" extra must be readable as a HashMap; it is wrapped back into a Record
				// before being added.
				addPost(new Record((HashMap<String, Object>)(intent.getExtras().get("data"))));
			}
		}, new IntentFilter("new_post"));
	}
	
	@Override
	public void onSuccess(RecordSet posts) {
		super.onSuccess(posts);
		
		// Only a HomeActivity host is told; other hosts skip this step.
		if (getAppActivity() instanceof HomeActivity)
			((HomeActivity)(getAppActivity())).groupWallLoaded();
	}
	
	@Override
	public void prepareList(ListView list) {
		prepareHeaderText();
		
		// Height is the _flag_proportion dimension times screen width, e.g. a proportion of 0.5 on
		// a 1080 px wide screen gives 540 px.
		mGroup.put("image", new ImageRecord(mGroup.get("image"), ImageRecord.getScreenWidth(getAppActivity()),
				(int)(getAppActivity().getFloat(R.dimen._flag_proportion) * (float)ImageRecord.getScreenWidth(getAppActivity())), false, "match"));
		
		// fan_count_ holds a styled copy of fan_count with a person sign and a space in front,
		// while the raw fan_count stays in the record.
		mGroup.put("fan_count_", SellarenSigns.appendSignToText(
				getAppActivity(), SellarenSigns.SIGN_PERSON, " ", (TextViewTSemibold.fontMe(getAppActivity(), mGroup.get("fan_count")))));
		
		ViewGroup header=(ViewGroup)getAppActivity().inflate(mGroup, R.layout.home__groups_header, null);
		header.setOnClickListener(null);
		// intValue avoids comparing Integer references; only the user's own group gets the invite
		// block, inflated into the header.
		if (mGroup.getInt("id").intValue()==User.getGroupID(getAppActivity()).intValue()) {
			getAppActivity().inflate(mGroup, R.layout.home__groups_header_invite, header);
			
			ViewGroup btnInvite=(ViewGroup)(header.findViewById(R.id.btn_invite));
			SpannableString signInvite=SellarenSigns.getSign(getAppActivity(), SellarenSigns.SIGN_INVITE);
			// The invite sign is enlarged to 1.2 times across its whole length before it is joined
			// to the label.
			signInvite.setSpan(new RelativeSizeSpan(1.2f), 0, signInvite.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			((TextView)(btnInvite.getChildAt(0)))
				.setText(SellarenSigns.appendSignToText(getAppActivity(), 
						signInvite,
						" ", 
						TextViewTSemibold.fontMe(getAppActivity(), getString(R.string.Invite_Friends))));
			
			btnInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The invite screen opens only when checkNetworkConnection returns true.
					if (getAppActivity().checkNetworkConnection())
						triggerActivity(InviteActivity.class, new Record(), false);
				}
			});
		}
		setImageHeader(header);
	}
	
	/**
	 * Stores header_name as two lines: the name in the semibold typeface, then "<points> " plus
	 * the Points string at 70% size in the light typeface; e.g. 40 points gives a second line of
	 * 40 and the word. groupCount is not used.
	 */
	@Override
	public void prepareHeaderText(Record data, String name, String points, String groupCount) {
		// place header_name in the data
		SpannableStringBuilder name_points=new SpannableStringBuilder();
		
		SpannableString s=new SpannableString(data.get(name));
		s.setSpan(new CustomTypefaceSpan(TextViewTSemibold.getTypefaceCustom(getAppActivity())), 
				0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		name_points.append(s);
		
		name_points.append("\n");
		
		s=new SpannableString(data.get(points) + " " + getString(R.string.Points));
		s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new CustomTypefaceSpan(TextViewRCLight.getTypefaceCustom(getAppActivity())), 
				0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		name_points.append(s);
		
		data.put("header_name", name_points);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so a receiver is never left registered while
		// paused.
		getActivity().unregisterReceiver(mNewPostReceiver);
	}
	
	@Override
	public HomeWall getWallType() {
		return HomeWall.GROUP;
	}
	
	@Override
	public void prepareHeaderText() {
		prepareHeaderText(mGroup, "name", "points", null);
	}
	
	@Override
	public void refreshImageHeader(View header) {
		prepareHeaderText();
		getAppActivity().applyRecordOnLayout(mGroup, header);
	}
}
