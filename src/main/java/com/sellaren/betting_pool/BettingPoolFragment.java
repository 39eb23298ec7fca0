/*
 * Loads the active betting pool in the background and lists its matches. The user taps a row to
 * cycle that match's pick, and submit sends all the picks at once. onSuccess either shows an empty
 * message or stores the pool and its matches, then loadPool tags each match and builds the
 * adapter. Each match record carries a local pick under RESULT_KEY that starts at VS. submit
 * refuses to send while any pick is still VS. After the server reports success, the pool flags are
 * changed locally so that the rows and header update without a reload.
 */
package com.sellaren.betting_pool;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.R;
import com.sellaren.view.LoadingFragment;
import com.sellaren.view.jersey.JerseyView;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("rawtypes")
public class BettingPoolFragment extends LoadingFragment<Record, BettingPoolActivity> {

		private Record mPool;
		private RecordSet mMatches;
		private ListView mList;
		private View mBtnSubmit, mFooterSpacer;
		private RecordSetAdapter mAdapter;
		private TextView mTxtHeader;
		/**
		 * Local key in each match record that holds a RESULT value; submit sends only its toString
		 * form.
		 */
		private final String RESULT_KEY = "user_bet";
		@Override
		public int defineLayout() {
			return R.layout.betting_pool__index_frag;
		}
		
		@Override
		public Record doInBackground() throws Exception {
			return Services.betting_pools(getAppActivity()).getRecord("data");
		}
		
		@Override
		public void onSuccess(Record data) {
			mBtnSubmit = findViewById(R.id.btn);
			// Without a "pool" key the screen shows an empty message and hides the submit button,
			// so submit cannot be reached while mMatches and mList are still unset.
			if(!data.containsKey("pool")){
				TextView txtEmpty = (TextView) getView().findViewById(R.id.empty);
				txtEmpty.setText(R.string.There_is_no_active_pool);
				txtEmpty.setVisibility(View.VISIBLE);
				txtEmpty.setTextColor(getResources().getColor(R.color.white));
				mBtnSubmit.setVisibility(View.GONE);
				return;
			}
			mPool = data.getRecord("pool");
			mMatches = mPool.getRecordSet("matches");
			mList = (ListView)getView().findViewById(R.id.list);
			loadPool();
			
			if(!mPool.getBool("allowed_to_bet")) mBtnSubmit.setVisibility(View.GONE);
			else{
				// The spacer is as tall as the button plus its bottom margin, so the last row can
				// scroll above the button. For example, a 48 px button with a 16 px margin gives a
				// 64 px footer.
				mFooterSpacer = new View(getAppActivity());
				mFooterSpacer.setLayoutParams(
					new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 
						mBtnSubmit.getMeasuredHeight() +
						((RelativeLayout.LayoutParams)mBtnSubmit.getLayoutParams()).bottomMargin
					)
				);
				mList.addFooterView(mFooterSpacer);
			}
		}
		
		/**
		 * VS is the "not picked yet" value. The toString of each value is the label shown in the
		 * row and the "result" string that submit sends.
		 */
		public enum RESULT{
			VS("VS"), ONE("1"), TWO("2"), X("X");
			String mKey;
			RESULT(String key){
				mKey = key;
			}
			
			@Override
			public String toString() {
				return mKey;
			}
		}

		
		private void loadPool(){
			
			//loop through matches and set result property for each match
			for(Record match : mMatches){
				// Every match starts at VS on each load. Rows with an existing bet show the
				// server's "my_bet" instead, so this reset is never displayed for them.
				match.put(RESULT_KEY, RESULT.VS);
				// "datetime" is parsed as an ISO-style timestamp and formatted in the app's
				// locale, giving a "date" such as "05. March" and a "time" such as "at 18:30".
				match.put("date", match.formatDateCustom("datetime", "yyyy-MM-dd'T'HH:mm:ssZ", "dd. MMMM", new Locale(Polyglot.getLocale(getAppActivity())), false));
				match.put("time", match.formatDateCustom("datetime", "yyyy-MM-dd'T'HH:mm:ssZ", "'at' HH:mm", new Locale(Polyglot.getLocale(getAppActivity())), false));
			}
			mList.addHeaderView(getHeaderViewText());
			mList.setDividerHeight(0);
			mAdapter = new RecordSetAdapter(getAppActivity(), mMatches, R.layout.betting_pool__index_item, mList) {

				@Override
				public ArrayList<Integer> customItemViews() {
					// These are the view ids that each() and onClick() later fetch through
					// holder.get.
					ArrayList<Integer> list = new ArrayList<Integer>();
					list
						.add(R.id.img_jersey_one);
					list
						.add(R.id.img_jersey_two);
					list
						.add(R.id.txt_name_one);
					list
						.add(R.id.txt_name_two);
					list
						.add(R.id.txt_pool_result);
					list
						.add(R.id.match_container);
					list
						.add(R.id.result_icon);
					return list;
				}

				@Override
				public View each(Record match, Integer i, View item, View parent) {
					ViewHolder holder = ViewHolder.getViewHolder(item);

					((JerseyView)holder.get(R.id.img_jersey_one))
						.load(match.getRecord("first_team").getRecordSet("colors"), match.getRecord("first_team").getInt("uniform_type"));
					((JerseyView)holder.get(R.id.img_jersey_two))
						.load(match.getRecord("second_team").getRecordSet("colors"), match.getRecord("second_team").getInt("uniform_type"));
					
					((TextView)holder.get(R.id.txt_name_one))
						.setText(
								match.getRecord("first_team").get("name"));
					
					((TextView)holder.get(R.id.txt_name_two))
						.setText(
								match.getRecord("second_team").get("name"));
					
					// A bet the server already has is shown from "my_bet"; otherwise the row shows
					// the current local pick.
					if(match.getBool("placed_bet")){
						TextView txtResult = ((TextView)holder.get(R.id.txt_pool_result));
						txtResult.setText(match.get("my_bet"));
					}else{
						((TextView)holder.get(R.id.txt_pool_result))
						.setText(match.getObject(RESULT_KEY).toString());
					}
					
					// "won" is present only once a result exists. Without it the row gets its
					// default background and the icon is hidden, as a recycled row may show them.
					if(match.getObject("won") != null){
						getAppActivity().setBackgroundResourceWithPadding(holder.get(R.id.match_container), match.getBool("won")? R.drawable.profile_bg_item_won : R.drawable.profile_bg_item_lost);
						TextView resultIcon = (TextView)holder.get(R.id.result_icon); 
						resultIcon.setVisibility(View.VISIBLE);
						resultIcon.setText(match.getBool("won") ? SellarenSigns.SIGN_BET_WON : SellarenSigns.SIGN_BET_LOST);
						getAppActivity().setBackgroundResourceWithPadding(resultIcon, match.getBool("won") ? R.drawable.oval_green_small : R.drawable.oval_red_small);
					}else{
						getAppActivity().setBackgroundResourceWithPadding(holder.get(R.id.match_container), R.drawable.profile_bg_item);
						holder.get(R.id.result_icon).setVisibility(View.GONE);
					}
					
					// Rows are disabled once betting is not allowed, which also happens after a
					// successful submit flips the flag and notifyDataSetChanged redraws the rows.
					if(!mPool.getBool("allowed_to_bet"))
						item.setEnabled(false);
					
					return item;
				}

				@Override
				public void onClick(Record match, Integer i, View item, View parent) {
					ViewHolder holder = ViewHolder.getViewHolder(item);
					final TextView result = (TextView)holder.get(R.id.txt_pool_result);
					// Taps cycle the pick VS → 1 → X → 2 → 1. A closed pool ignores taps, and
					// every RESULT value is covered by a case.
					if(mPool.getBool("allowed_to_bet"))
						switch ((RESULT)match.getObject(RESULT_KEY)) {
							case ONE:
								result.setText(RESULT.X.toString());
								match.put(RESULT_KEY, RESULT.X);
								break;
								
							case X:
								result.setText(RESULT.TWO.toString());
								match.put(RESULT_KEY, RESULT.TWO);
								break;
								
							case VS: 
							case TWO: 
								result.setText(RESULT.ONE.toString());
								match.put(RESULT_KEY, RESULT.ONE);
								break;
								
							default:
								break;
						}
				}
				
			};
		}
		
		private View getHeaderViewText(){
			mTxtHeader = (TextView)getAppActivity().inflate(R.layout.betting_pool__index_header, null);
			// to remove clickable effect
			mTxtHeader.setOnClickListener(null);
			setTextToHeader();
			return mTxtHeader;
		}
		
		private void setTextToHeader(){
			SpannableStringBuilder message = new SpannableStringBuilder();
			// A finished pool gets a larger blue title. If the user placed bets, a summary
			// follows: for example, 5 of 7 matches won gives "You have 5/7 hits and you won N
			// points", with "??" when "points" is missing. An unfinished pool shows either the
			// "waiting for result" text, a closed notice, or tapping instructions.
			if(mPool.get("status").equals("finished")){
				SpannableString span = new SpannableString(getString(R.string.MATCHES_ARE_FINISHED));
				span.setSpan(new ForegroundColorSpan(
						getResources().getColor(R.color.blue)), 0, span.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new RelativeSizeSpan(1.3f), 0, span.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				message.append(span);
				
				if(mPool.getBool("placed_bets")){
					message.append("\n");
					message.append(getString(R.string.You_have));
					message.append(" ");
					Integer hits = 0;
					for(Record m : mMatches){
						// A hit is one match whose "won" flag is true, so the denominator counts
						// every match in the pool.
						hits += m.getBool("won") ? 1 : 0;
					}
					
					message.append(hits.toString());
					message.append("/");
					message.append(new Integer(mMatches.size()).toString());
					message.append(" ");
					message.append(getString(R.string.hits));
					message.append(" ");
					message.append(getString(R.string.and_you_won));
					message.append(" ");
					message.append(mPool.containsKey("points") ? mPool.get("points") : "??");
					message.append(" ");
					message.append(getString(R.string._points));
				}
				
			}else{
				if(mPool.getBool("placed_bets")){
					SpannableString span = new SpannableString(getString(R.string.result_submitted_wait_result));
					span.setSpan(
							new RelativeSizeSpan(1.3f), 0, 
							span.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					message.append(span);
				}else{
					if(!mPool.getBool("allowed_to_bet")) message.append(getString(R.string.Pool_is_closed));
					else message.append(getString(R.string.Tap_ont_twice_thrice));
				}
			}
			mTxtHeader.setText(message);
		}
		
		/*                                                              [Helpers]
		 ****************************************************************************************************************************************************************************/

		public void submit(){
			// The loop stops at the first match still at VS, shows a toast and scrolls the list
			// there with a 20 px top offset, so nothing is sent until every match has a pick.
			final RecordSet results =new RecordSet();
			for (int i = 0; i < mMatches.size(); i++) {
				Record m = mMatches.get(i);
				RESULT pick = (RESULT)m.getObject(RESULT_KEY);
				if(pick == RESULT.VS){
					getAppActivity().showToast(R.string.Must_bet_for_all_matches);
					mList.setSmoothScrollbarEnabled(true);
					mList.smoothScrollToPositionFromTop(i, 20);
					return;
				}
				// Each entry pairs the server's match id with the pick label "1", "X" or "2".
				results.add(new Record("match_id", m.get("id"), "result", pick.toString()));
			}
			
			new PleaseWait<Record>(getAppActivity()){
				@Override
				public Record doInBackground() throws Exception {
					return Services.betting_pools_place(getAppActivity(), results);
				}
				
				@Override
				public void onSuccess(Record result) {
					getAppActivity().showToast(result.get("message"));
					// The server's message is shown whether or not it succeeded. Only on success
					// are the button and spacer removed and the pool flags flipped locally, so the
					// rows disable and the header switches to the waiting text.
					if(result.getBool("success")){
						getAppActivity().animateOut(mBtnSubmit, R.anim.fade_out);
						if(mFooterSpacer != null)
							mList.removeFooterView(mFooterSpacer);
						mPool.put("allowed_to_bet", false);
						mPool.put("placed_bets", true);
						mAdapter.notifyDataSetChanged();
						setTextToHeader();
					}
				}
			};
		}
	}
