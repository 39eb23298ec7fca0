/*
 * Shows the settings screen: a language radio group and three notification switches. At creation
 * it checks the radio button for the current locale and sets each switch from its User getter.
 * Each later change is acted on at once: a language pick stores the new locale through Polyglot
 * and calls refresh(), and a switch writes its boolean to SharedStorage under its own key. Each
 * time the activity pauses, a background task calls Services.settings with this activity, and any
 * exception is only printed.
 */
package com.sellaren;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sellaren.profile.User;
import com.sellaren.view.DalmeriaSwitch;
import com.sellaren.view.fonted.TextViewRCRegular;
import com.sellaren.web.Services;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.data.SharedStorage;

public class SettingsActivity extends AppActivity {

	private DalmeriaSwitch mSwitchPost, mSwitchUser, mSwitchPostComment;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(
			R.string.Settings,
			R.layout.settings__index
		);
		
		//                                                              [Language]
		
		String locale = Polyglot.getLocale(this);
		// Only these six locale codes map to a button; for any other locale no button is checked
		// and the group starts empty.
		if(locale.equals("sr"))         ((RadioButton)findViewById(R.id.radio_lang_sr)).setChecked(true);
        else if(locale.equals("en"))    ((RadioButton)findViewById(R.id.radio_lang_en)).setChecked(true);
        else if(locale.equals("es"))    ((RadioButton)findViewById(R.id.radio_lang_es)).setChecked(true);
        else if(locale.equals("fr"))    ((RadioButton)findViewById(R.id.radio_lang_fr)).setChecked(true);
        else if(locale.equals("de"))    ((RadioButton)findViewById(R.id.radio_lang_de)).setChecked(true);
        else if(locale.equals("it"))    ((RadioButton)findViewById(R.id.radio_lang_it)).setChecked(true);
        
        // The listener is attached only after the initial button is checked, so setting the
        // current locale above does not call setNewLocale and trigger a refresh.
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_lang_container);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case passes the same two-letter code that the checks above compare against,
				// so a stored locale always finds its button again; any other id, such as -1 when
				// the group is cleared, is ignored.
				switch (checkedId) {
                case R.id.radio_lang_sr:       setNewLocale("sr");    break;
                case R.id.radio_lang_en:       setNewLocale("en");    break;
                case R.id.radio_lang_es:       setNewLocale("es");    break;
                case R.id.radio_lang_fr:       setNewLocale("fr");    break;
                case R.id.radio_lang_de:       setNewLocale("de");    break;
                case R.id.radio_lang_it:       setNewLocale("it");    break;
				default:
					break;
				}
			
			}
		});
			
		//										                [Notifications]
		
		mSwitchPost = (DalmeriaSwitch)findViewById(R.id.switch_hoti_post);
		// Each switch gets its stored state before its listener is registered, so this initial
		// setActive cannot reach the listener below and rewrite the same value.
		mSwitchPost.setActive(User.isActiveNotificationPost(this));
		mSwitchPost.setOnSwitchChangeListener(new DalmeriaSwitch.OnSwitchChangeListener() {

			@Override
			public void onChange(boolean active) {
				// Each switch writes only its own key, one write per change, with the new state
				// passed in as active.
				SharedStorage.put(SettingsActivity.this, "notification_on_new_post", active);
			}
		});
		
		mSwitchUser = (DalmeriaSwitch)findViewById(R.id.switch_hoti_user);
		mSwitchUser.setActive(User.isActiveNotificationUser(this));
		mSwitchUser.setOnSwitchChangeListener(new DalmeriaSwitch.OnSwitchChangeListener() {
			
			@Override
			public void onChange(boolean active) {
				SharedStorage.put(SettingsActivity.this, "notification_on_new_user", active);
			}
		});
		
		mSwitchPostComment = (DalmeriaSwitch)findViewById(R.id.switch_hoti_post_comment);
		mSwitchPostComment.setActive(User.isActiveNotificationPostComments(this));
		mSwitchPostComment.setOnSwitchChangeListener(new DalmeriaSwitch.OnSwitchChangeListener() {
			
			@Override
			public void onChange(boolean active) {
				SharedStorage.put(SettingsActivity.this, "notification_on_new_comment", active);
			}
		});
		// The three switches share the custom typeface from TextViewRCRegular, applied after their
		// listeners are in place.
		mSwitchPost.setTextTypeface(TextViewRCRegular.getTypefaceCustom(this));
		mSwitchUser.setTextTypeface(TextViewRCRegular.getTypefaceCustom(this));
		mSwitchPostComment.setTextTypeface(TextViewRCRegular.getTypefaceCustom(this));
        
    }
	
	/*                                                                    [Helpers]
	 ****************************************************************************************************************************************************************************/

	private void setNewLocale(String locale) {
		// The locale is stored first, so the refresh() that follows already runs with the new
		// language.
		Polyglot.setLocale(this, locale);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onPause runs whenever the screen is left or covered, so Services.settings is called
		// every time, not only after a change; the call happens off the main thread and never
		// reports failure to the user.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				try {
					Services.settings(SettingsActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
