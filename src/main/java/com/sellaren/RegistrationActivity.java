/*
 * Runs a three-step sign-up screen: email and password, then profile image, nickname and birth
 * date, then city and club. Each step is a container, and whichever container is visible marks the
 * current step. onClick_Next validates the visible step, checks the email or nickname with a
 * background service call, writes accepted values into mRegistrationData and cross-fades to the
 * next container, while onBackPressed fades back one step. Cities load when the screen is created
 * and clubs load after a city is picked; the last step passes the accumulated record to
 * ChooseGroupActivity. Invitations from the email check can instead be accepted in a dialog, which
 * fills in the team and group ids and calls register directly.
 */
package com.sellaren;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaren.group.ChooseGroupActivity;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.view.dialogs.DialogChoose;
import com.sellaren.view.dialogs.DialogInvitationProfile;
import com.sellaren.view.dialogs.DialogInvitations;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.fonted.CustomTypefaceSpan;
import com.sellaren.view.fonted.TextViewTSemibold;
import com.sellaren.view.jersey.JerseyView;
import com.sellaren.web.LoadingText;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.SoftKeyboardStateListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.DalmeriaPicker;

import java.io.File;

/**
 * Every step writes into the one mRegistrationData record, so values from earlier steps are still
 * in it when the last step starts the next activity or when an invitation triggers register.
 */
public class RegistrationActivity extends AppActivity
{
    /**
     * Data
     */
    private RecordSet mCities;
    /**
     * Comes from the email-check response under data.invitations and stays null until that check
     * succeeds; the invitation dialog and the header button both do nothing while it is null or
     * empty.
     */
    private RecordSet mInvitations;
    /**
     * Holds the record passed to getData if that ran before onCreate; otherwise onCreate replaces
     * it with an empty Record.
     */
    private Record mRegistrationData;
    /**
     * Only the city dialog sets this. loadClubs reads its "id", so clubs can only be loaded after
     * a city has been chosen.
     */
    private Record mSelectedCity;
    /**
     * Reset to null on every new city pick, so a club from a previously chosen city cannot carry
     * over; the last step will not proceed while it is null.
     */
    private Record mSelectedClub;
    
    /**
     * Views
     */
    private View mEmailContainer;
    /**
     * The three step containers; getStep and onClick_Next decide the current step purely from
     * their visibility.
     */
    private View mImageNickContainer;
    private View mCityClubContainer;
    /**
     * City and club pickers; their click listeners are replaced as each load finishes, so what a
     * tap does depends on how far loading has got.
     */
    private LoadingText mEditCity;
    private LoadingText mEditClub;
    /**
     * Filled by loadStatistics with two statistic tiles per row once the email check succeeds.
     */
    private LinearLayout mStatisticsContainer;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditPasswordConfirm;
    private EditText mEditNickname;
    /**
     * Shows the birth date that the date picker writes in dd.MM.yyyy form, or placeholder text
     * until then.
     */
    private TextView mTxtBirth;
    
    /**
     * Flags
     */
    private Boolean mAnimationRunning = false;
    /**
     * Makes the invitation dialog open on its own at most once per activity instance; after that
     * it opens only from the header button.
     */
    private Boolean mInvitationsShown = false;
    
    /**
     * onCreate checks this record only when it runs; if the record is already set by then,
     * onCreate builds a round profile image from its "image" value instead of starting empty.
     */
    public void getData(Record userData)
    {
        mRegistrationData = userData;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        requestExitConfirmation(R.string.are_you_sure);
        super.onCreate(savedInstanceState);
        
        getContentResolver();
        
        layout = R.layout.zz__default_main;
        
        // With no prefilled data, registration starts from an empty record; otherwise the supplied
        // "image" is wrapped in a 137-size round profile image stored under "profile_image".
        if (mRegistrationData == null)
        {
            mRegistrationData = new Record();
        } else
        {
            RoundProfileImageRecord profile_image = new RoundProfileImageRecord(this, mRegistrationData.get("image"), 137);
            profile_image.mUseDensity = false;
            profile_image.mUseManicure = false;
            profile_image.setMode(ImageRecord.MODE_NONE);
            profile_image.setFormat(Bitmap.CompressFormat.JPEG);
            mRegistrationData.put("profile_image", profile_image);
            
            // Once the bitmap is saved, its file path becomes the activity's image path and is
            // shown in the view tagged "+profile_image"; step two refuses to continue while
            // getImagePath() is null.
            profile_image.setOnAfterSaveBitmapListener(new ImageRecord.AfterSaveBitmapListener()
            {
                @Override
                public void AfterBitmapSaving(Bitmap bitmap, String absolutePath)
                {
                    RegistrationActivity.this.setImagePath(absolutePath);
                    applyImagePath((ImageView) mImageNickContainer.findViewWithTag("+profile_image"));
                }
            });
        }
        
        // The views looked up below exist only once this content has been set, so every
        // findViewById call must come after it.
        setContentView(R.string.Register, mRegistrationData, R.layout.register__index);
        
        mEmailContainer = findViewById(R.id.email_container);
        mImageNickContainer = findViewById(R.id.image_nick_container);
        
        /**
         * Email container
         */
        mEditEmail = (EditText) mEmailContainer.findViewById(R.id.edit_email);
        mEditPassword = (EditText) mEmailContainer.findViewById(R.id.edit_password);
        mEditPasswordConfirm = (EditText) mEmailContainer.findViewById(R.id.edit_password_confirm);
        
        // Email rules run in order: not empty, then email format.
        prepareField(mEditEmail, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Email_address__empty)), new Rule(Rule.EMAIL, getString(R.string.Email_address__bad_format))});
        
        // When the record has an fb_id key, the password rows are hidden and the email is locked
        // in gray; onClick_Next later stores fb_id as the password.
        if (isFromFB())
        {
            mEmailContainer.findViewById(R.id.edit_password_container).setVisibility(View.GONE);
            mEmailContainer.findViewById(R.id.edit_password_confirm_container).setVisibility(View.GONE);
            mEditEmail.setEnabled(false);
            mEditEmail.setTextColor(getResources().getColor(R.color.txt_light_gray));
            ((TextView) mEmailContainer.findViewById(R.id.txt_email_sign)).setTextColor(getResources().getColor(
                    R.color.txt_light_gray));
            
            mEditPassword.setText("");
            
            // With the "fake" flag set, the email step is skipped: its container is hidden, the
            // nickname step is shown at once and the password is taken from fb_id. The record's
            // own email value is kept as supplied.
            if (isFakeFBEmail())
            {
                mEmailContainer.setVisibility(View.GONE);
                mImageNickContainer.setVisibility(View.VISIBLE);
                mRegistrationData.put("password", mRegistrationData.get("fb_id"));
            }
        } else
        {
            // The password must be non-empty and at least 6 characters; "abc12" (5 characters)
            // fails with the minimum-length message.
            prepareField(mEditPassword, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Password_empty)), new Rule(new Rule
                                                                                                                                      .OnValidationListener()
            {
                @Override
                public String onValidate()
                {
                    if (mEditPassword.getText().toString().length() < 6)
                    {
                        return getString(R.string.Password_min_char_toast);
                    }
                    
                    return null;
                }
            })});
            
            // The confirmation is compared with String.equals, so it must match exactly, including
            // case.
            prepareField(mEditPasswordConfirm, false, new Rule[]{new Rule(new Rule.OnValidationListener()
            {
                @Override
                public String onValidate()
                {
                    if (!(mEditPassword.getText().toString().equals(mEditPasswordConfirm.getText().toString())))
                    {
                        return getString(R.string.Confirm_password_error);
                    }
                    
                    return null;
                }
            })});
        }
        
        /**
         * Image-nick container
         */
        mEditNickname = (EditText) mImageNickContainer.findViewById(R.id.edit_nickname);
        mTxtBirth = (TextView) mImageNickContainer.findViewById(R.id.edit_date_of_birth);
        
        // The nickname must be non-empty and at least 5 characters; "fan1" (4 characters) is
        // rejected.
        prepareField(mEditNickname, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Your_Nickname_empty)), new Rule(new Rule.OnValidationListener()
        {
            @Override
            public String onValidate()
            {
                if (mEditNickname.getText().toString().length() < 5)
                {
                    return getString(R.string.Your_Nickname_toast);
                }
                
                return null;
            }
        })});
        prepareField(mTxtBirth, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Date_of_birth_empty))});
        // Tapping the birth field opens a date picker that writes the chosen date into mTxtBirth
        // as dd.MM.yyyy.
        mTxtBirth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new DalmeriaPicker(RegistrationActivity.this, mTxtBirth).setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                                                                        .showDatePicker("dd.MM.yyyy");
            }
        });
        
        /**
         * City-club container
         */
        mCityClubContainer = findViewById(R.id.city_club_container);
        mEditCity = (LoadingText) mCityClubContainer.findViewById(R.id.edit_city);
        mEditCity.setHintPart(R.string.Cities);
        
        mEditClub = (LoadingText) mCityClubContainer.findViewById(R.id.edit_club);
        mEditClub.setHintPart(R.string.Clubs);
        // Until clubs have loaded, tapping the club field only warns when no city is chosen. A
        // city pick clears this listener and loadClubs installs the list dialog on success.
        mEditClub.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedCity == null)
                {
                    showToast(R.string.Choose_City_empty);
                }
            }
        });
        
        // The final step does not validate these two fields; it checks mSelectedCity and
        // mSelectedClub instead.
        prepareField(mEditCity, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Choose_City_empty))});
        prepareField(mEditClub, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Choose_Team_Club_empty))});
        
        // Starts loading cities right away so the list is ready by the third step.
        setCityClubFieldsBehavior();
        
        mStatisticsContainer = (LinearLayout) mCityClubContainer.findViewById(R.id.statistics_container);
        
        handleSoftKeyboardState();
    }
    
    /**
     * True whenever the "fb_id" key is present, whatever its value.
     */
    private Boolean isFromFB()
    {
        return mRegistrationData.containsKey("fb_id");
    }
    
    /**
     * Returns false when the "fake" key is absent; otherwise returns its stored boolean.
     */
    private Boolean isFakeFBEmail()
    {
        return mRegistrationData.containsKey("fake") ? mRegistrationData.getBool("fake") : false;
    }
    
    /**
     * Cities are fetched in the background by the city field. The click listener that opens the
     * chooser is attached only on success, so before that, or after an error, tapping the city
     * field opens no chooser.
     */
    public void setCityClubFieldsBehavior()
    {
        mEditCity.load(new LoadingText.LoadingInterface()
        {
            @Override
            public RecordSet doInBackground() throws Exception
            {
                return Services.getCities(RegistrationActivity.this);
            }
            
            @Override
            public void onSuccess(RecordSet result)
            {
                mCities = result;
                
                mEditCity.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The chooser shows "full_name" as each row's label and "team_count" as
                        // its count, and receives the current selection.
                        new DialogChoose(RegistrationActivity.this, mCities.clone(), mSelectedCity, "full_name", "team_count", R.string.Club, R.string.Clubs, new DialogMain.OnActionListener()
                        {
                            @Override
                            public void onSuccess(Object... data)
                            {
                                // A new city shows its name, reveals the club field, removes the
                                // old club listener, clears the previous club and starts loading
                                // that city's clubs.
                                mSelectedCity = (Record) data[0];
                                mEditCity.setText(mSelectedCity.get("full_name"));
                                mEditClub.setVisibility(View.VISIBLE);
                                mEditClub.setOnClickListener(null);
                                mSelectedClub = null;
                                
                                loadClubs();
                            }
                            
                            @Override
                            public void onError()
                            {
                            }
                        });
                    }
                });
            }
            
            @Override
            public void onError()
            {
                // On failure the city field shows an error text and no chooser listener is ever
                // attached.
                mEditCity.setText(R.string.Choose_City_error);
            }
        });
    }
    
    /**
     * Runs on every city pick. The club field's earlier loading is cancelled through
     * cancelPreviouseLoading, then clubs for mSelectedCity's id are fetched.
     */
    public void loadClubs()
    {
        mEditClub.cancelPreviouseLoading();
        
        mEditClub.load(new LoadingText.LoadingInterface()
        {
            @Override
            public RecordSet doInBackground() throws Exception
            {
                return Services.getClubs(RegistrationActivity.this, mSelectedCity.get("id"));
            }
            
            @Override
            public void onSuccess(RecordSet result)
            {
                // Each successful load installs a new listener bound to this result, so the dialog
                // always lists clubs for the latest city whose load succeeded.
                final RecordSet clubs = result;
                
                mEditClub.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Rows use "name" as the label and "group_count" as the count; the chosen
                        // club is shown by name in the field.
                        new DialogChoose(RegistrationActivity.this, clubs, mSelectedClub, "name", "group_count", R.string.Fan_Group, R.string.Fan_Groups, new DialogMain.OnActionListener()
                        {
                            @Override
                            public void onSuccess(Object... data)
                            {
                                mSelectedClub = (Record) data[0];
                                mEditClub.setText(mSelectedClub.get("name"));
                            }
                            
                            @Override
                            public void onError()
                            {
                            }
                        }, new CustomPrepareListener()
                        {
                            @Override
                            public void prepareItem(Record item)
                            {
                            }
                            
                            // Each club row draws its jersey from the item's "colors" set and
                            // "uniform_type", scaled by the jersey proportion dimension.
                            @Override
                            public void eachItemView(Record item, View view)
                            {
                                ViewHolder vh = ViewHolder.getViewHolder(view);
                                ((JerseyView) vh.get(R.id.img_jersey)).setProportion(getFloat(R.dimen._jersey_proportion))
                                                                      .load(item.getRecordSet("colors"), item.getInt("uniform_type"));
                            }
                        });
                    }
                });
            }
            
            @Override
            public void onError()
            {
                mEditClub.setText(R.string.Choose_Team_Club_error);
            }
        });
    }
    
    /**
     * Taps are ignored while a transition is running. Otherwise the step is found from the first
     * visible container, in the order email, nickname, city.
     */
    public void onClick_Next(View view)
    {
        if (!mAnimationRunning)
        {
            if (mEmailContainer.getVisibility() == View.VISIBLE)
            {
                getHeaderControllor().hideInvitationsButton();
                
                // A failed local validation stops here, before any network call.
                if (validatePreparedInputFields(mEditEmail, mEditPassword, mEditPasswordConfirm))
                {
                    // doInBackground asks the server whether the email is acceptable, and
                    // onSuccess acts on the reply.
                    new PleaseWait<Record>(this)
                    {
                        @Override
                        public Record doInBackground() throws Exception
                        {
                            return Services.check_email(RegistrationActivity.this, mEditEmail.getText().toString());
                        }
                        
                        @Override
                        public void onSuccess(Record result)
                        {
                            // On success the email and password (fb_id for fb_id users) are stored
                            // and the screen fades to step two; otherwise the server's message is
                            // shown and the step stays.
                            if (result.getBool("success"))
                            {
                                mRegistrationData.put("email", mEditEmail.getText().toString());
                                mRegistrationData.put("password", isFromFB() ? mRegistrationData.get("fb_id") : mEditPassword.getText().toString());
                                
                                hideKeyboard();
                                
                                startAnimation();
                                animateOut(mEmailContainer, R.anim.fade_out);
                                animateIn(mImageNickContainer, R.anim.fade_in);
                                
                                // The reply's data record is expected to hold "stats" for the
                                // tiles and "invitations", which is kept for step two.
                                Record data = result.getRecord("data");
                                loadStatistics(data.getRecordSet("stats"));
                                mInvitations = data.getRecordSet("invitations");
                            } else
                            {
                                showToast(result.get("message"));
                            }
                        }
                    };
                }
            } else if (mImageNickContainer.getVisibility() == View.VISIBLE)
            {
                getHeaderControllor().hideInvitationsButton();
                
                if (validatePreparedInputFields(mEditNickname, mTxtBirth))
                {
                    // A profile image is required before the nickname is checked with the server.
                    if (getImagePath() == null)
                    {
                        showToast(R.string.Select_profile_image);
                        hideKeyboard();
                    } else
                    {
                        // The birth field can still show the Date_of_birth placeholder text, which
                        // would pass the not-empty rule, so both the placeholder and an empty
                        // string are rejected here.
                        if (mTxtBirth.getText().toString().equals(getString(R.string.Date_of_birth)) || mTxtBirth.getText().toString().equals(""))
                        {
                            showToast(R.string.Enter_date_of_birth);
                            hideKeyboard();
                        } else
                        {
                            new PleaseWait<Record>(this)
                            {
                                @Override
                                public Record doInBackground() throws Exception
                                {
                                    return Services.check_nickname(RegistrationActivity.this, mEditNickname.getText().toString());
                                }
                                
                                @Override
                                public void onSuccess(Record result)
                                {
                                    if (result.getBool("success"))
                                    {
                                        // "image" is replaced by a File for the saved path, and
                                        // birth_date stores the field's CharSequence as shown, in
                                        // dd.MM.yyyy.
                                        mRegistrationData.put("image", new File(getImagePath()));
                                        mRegistrationData.put("nickname", mEditNickname.getText().toString());
                                        mRegistrationData.put("birth_date", mTxtBirth.getText());
                                        
                                        hideKeyboard();
                                        
                                        startAnimation();
                                        animateOut(mImageNickContainer, R.anim.fade_out);
                                        Animation animation = animateIn(mCityClubContainer, R.anim.fade_in);
                                        
                                        // The first time this step is reached, invitations open
                                        // once the fade-in ends plus 200 ms; for example, a 300 ms
                                        // fade-in gives a 500 ms delay.
                                        if (!mInvitationsShown)
                                        {
                                            prepareAndShowInvitations(animation.getDuration() + 200);
                                            mInvitationsShown = true;
                                        }
                                        
                                        // With pending invitations, the header button shows their
                                        // count and reopens the dialog after 100 ms.
                                        if (mInvitations != null && !mInvitations.isEmpty())
                                        {
                                            getHeaderControllor().getInvitationsButton().setNumber(mInvitations.size());
                                            getHeaderControllor().getInvitationsButton()
                                                                 .setOnClickListener(new View.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(View view)
                                                                     {
                                                                         prepareAndShowInvitations(100);
                                                                     }
                                                                 });
                                            getHeaderControllor().showInvitationsButton();
                                        }
                                    } else
                                    {
                                        showToast(result.get("message"));
                                    }
                                }
                            };
                        }
                    }
                }
            } else if (mCityClubContainer.getVisibility() == View.VISIBLE)
            {
                getHeaderControllor().hideInvitationsButton();
                
                // Nothing happens until both a city and a club are chosen. The country id comes
                // from the club record, and the whole club record is also passed on as "team".
                if (mSelectedCity != null && mSelectedClub != null)
                {
                    hideKeyboard();
                    
                    mRegistrationData.put("country_id", mSelectedClub.get("country_id"));
                    mRegistrationData.put("city_id", mSelectedCity.get("id"));
                    mRegistrationData.put("team_id", mSelectedClub.get("id"));
                    mRegistrationData.put("team", mSelectedClub);
                    
                    triggerActivity(ChooseGroupActivity.class, mRegistrationData);
                }
            }
        }
    }
    
    /**
     * Each invitation record is modified in place with a "user_image" and a "user_data" entry
     * before the dialog is shown, so calling this again rebuilds them. Each item needs a "user"
     * holding "fan_group" and "team" records.
     */
    private void prepareAndShowInvitations(long delay)
    {
        if (mInvitations != null && !mInvitations.isEmpty())
        {
            for (Record item : mInvitations)
            {
                Record user = item.getRecord("user");
                item.put("user_image", new RoundProfileImageRecord(this, user.get("image"), 70));
                
                // Builds two lines: the nickname at normal size, then in small text "group, team,
                // city, country", for example "Nick\nGroupName, TeamName, City, Country".
                SpannableStringBuilder ssb = new SpannableStringBuilder(user.get("nickname"));
                ssb.append("\n");
                
                Record group = user.getRecord("fan_group");
                ssb.append(smallSpan(new SpannableString(group.get("name"))));
                ssb.append(smallSpan(new SpannableString(", ")));
                
                Record team = user.getRecord("team");
                ssb.append(smallSpan(new SpannableString(team.get("name"))));
                ssb.append(smallSpan(new SpannableString(", ")));
                ssb.append(smallSpan(new SpannableString(team.get("city"))));
                ssb.append(smallSpan(new SpannableString(", ")));
                ssb.append(smallSpan(new SpannableString(team.get("country"))));
                
                item.put("user_data", ssb);
            }
            
            // The dialog is created after the delay and kept in a field so the profile callback
            // can dismiss it.
            new Handler().postDelayed(new Runnable()
            {
                DialogInvitations dialog;
                
                @Override
                public void run()
                {
                    dialog = new DialogInvitations(RegistrationActivity.this, mInvitations, new DialogMain.OnActionListener()
                    {
                        @Override
                        public void onSuccess(Object... data)
                        {
                            // Show profile
                            new DialogInvitationProfile(RegistrationActivity.this, (Record) data[0], new DialogMain.OnActionListener()
                            {
                                @Override
                                public void onSuccess(Object... data)
                                {
                                    // Accepting an invitation closes the list and copies the
                                    // inviter's country, city, team and fan group ids, with empty
                                    // group name and image. register is then called with the team,
                                    // bypassing the city-club step and ChooseGroupActivity.
                                    dialog.dismiss();
                                    
                                    Record invitation = (Record) data[0];
                                    Record user = invitation.getRecord("user");
                                    Record team = user.getRecord("team");
                                    Record group = user.getRecord("fan_group");
                                    
                                    mRegistrationData.put("invitation_id", invitation.get("id"));
                                    mRegistrationData.put("country_id", team.get("country_id"));
                                    mRegistrationData.put("city_id", team.get("city_id"));
                                    mRegistrationData.put("team_id", team.get("id"));
                                    mRegistrationData.put("fan_group_id", group.get("id"));
                                    mRegistrationData.put("fan_group_name", "");
                                    mRegistrationData.put("fan_group_image", "");
                                    
                                    register(mRegistrationData, team);
                                }
                                
                                @Override
                                public void onError()
                                {
                                }
                            });
                        }
                        
                        @Override
                        public void onError()
                        {
                        }
                    });
                }
            }, delay);
        }
    }
    
    /**
     * Ignored during a transition. Back moves from nickname to email, unless the fake-email flag
     * is set (then the email step was never shown and the default back handling runs), and from
     * city to nickname; otherwise the default handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if (!mAnimationRunning)
        {
            if (mImageNickContainer.getVisibility() == View.VISIBLE && !isFakeFBEmail())
            {
                getHeaderControllor().hideInvitationsButton();
                startAnimation();
                animateOut(mImageNickContainer, R.anim.fade_out);
                animateIn(mEmailContainer, R.anim.fade_in);
            } else if (mCityClubContainer.getVisibility() == View.VISIBLE)
            {
                getHeaderControllor().hideInvitationsButton();
                startAnimation();
                animateOut(mCityClubContainer, R.anim.fade_out);
                animateIn(mImageNickContainer, R.anim.fade_in);
            } else
            {
                super.onBackPressed();
            }
        }
    }
    
    /**
     * Locks Next and Back for 400 ms; callers set it just before starting the fade-out and fade-in
     * pair.
     */
    private void startAnimation()
    {
        mAnimationRunning = true;
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mAnimationRunning = false;
            }
        }, 400);
    }
    
    /**
     * Rebuilds the tiles from scratch. A new row is inflated at every even index and item i goes
     * into child i % 2. With 3 items, row one gets items 0 and 1, and row two gets item 2 in child
     * 0 while its second child keeps its inflated content. Each "color" string goes through
     * Color.parseColor, which throws IllegalArgumentException on an unparseable value.
     */
    private void loadStatistics(RecordSet items)
    {
        mStatisticsContainer.removeAllViews();
        LinearLayout line = null;
        
        for (int i = 0; i < items.size(); i++)
        {
            Record item = items.get(i);
            
            // Two statistics per line
            if (i % 2 == 0)
            {
                line = (LinearLayout) inflate(R.layout.register__index_statistics_line, mStatisticsContainer);
            }
            
            TextView txt = (TextView) line.getChildAt(i % 2);
            setBackgroundParsedColorWithPadding(txt, Color.parseColor(item.get("color")));
            txt.setText(prepareText(item));
        }
    }
    
    /**
     * The spans start at the title's length and run to the end, so the newline and the text are
     * enlarged 1.5 times and set semibold while the title stays plain. For title "12" and text
     * "fans", "12\nfans" gets spans from index 2 to 7.
     */
    private SpannableString prepareText(Record item)
    {
        SpannableString ss = new SpannableString(item.get("title") + "\n" + item.get("text"));
        ss.setSpan(new RelativeSizeSpan(1.5f), item.get("title").length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan(TextViewTSemibold.getTypefaceCustom(this)), item.get("title").length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return ss;
    }
    
    /**
     * While the keyboard is open, the image and birth field are hidden on the nickname step and
     * the logo on the email step; they return when it closes. The city step is left unchanged.
     */
    private void handleSoftKeyboardState()
    {
        setSoftKeyboardStateListener(new SoftKeyboardStateListener()
        {
            @Override
            public void onShow()
            {
                switch (getStep())
                {
                    case NICKNAME:
                        hideView(R.id.image_container);
                        hideView(R.id.edit_date_of_birth);
                        break;
                        
                    case EMAIL:
                        hideView(R.id.logo_text);
                        break;
                }
            }
            
            @Override
            public void onHide()
            {
                switch (getStep())
                {
                    case NICKNAME:
                        showView(R.id.image_container);
                        showView(R.id.edit_date_of_birth);
                        break;
                        
                    case EMAIL:
                        showView(R.id.logo_text);
                        break;
                }
            }
        });
    }
    
    /**
     * Nickname is tested first, then city-club, and EMAIL is the fallback when neither container
     * is visible.
     */
    private Step getStep()
    {
        return mImageNickContainer.getVisibility() == View.VISIBLE ? Step.NICKNAME :
               mCityClubContainer.getVisibility() == View.VISIBLE ? Step.FANGROUP  : Step.EMAIL;
    }
    
    private enum Step
    {
        EMAIL,
        NICKNAME,
        FANGROUP
    }
}
