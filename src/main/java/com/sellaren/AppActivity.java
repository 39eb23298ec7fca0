/*
 * Base activity for the app's screens, layered over DalmeriaActivity: it installs a shared default
 * layout, binds the header title and header controller, and formats list rows into styled two-line
 * text stored under each row's "data" key. Each resume reinitializes the Facebook SDK, finds the
 * menu, applies any pending profile image, reacts to locale changes, reconciles ChangesHandler
 * changes and registers a logout receiver that onPause unregisters. Gallery or camera picks flow
 * through onActivityResult into mImagePath, which the next onResume decodes and crops round off
 * the main thread. Back presses go to the header, instructions and menu in turn before the default
 * handling.
 */
package com.sellaren;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.sellaren.change.ChangesHandler;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.profile.User;
import com.sellaren.view.CoinView;
import com.sellaren.view.MenuView;
import com.sellaren.view.dialogs.DialogCongratulations;
import com.sellaren.view.fonted.CustomTypefaceSpan;
import com.sellaren.view.fonted.TextViewRCLight;
import com.sellaren.view.header.HeaderControllor;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.web.GCMReceiver;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.FragmentLayout;

import java.io.File;

@SuppressLint("Registered")
public class AppActivity extends DalmeriaActivity {

    /**
     * Intent action the logout receiver is registered for; a broadcast carrying it logs the user
     * out through the resumed activity.
     */
    public static final String RECEIVER_REGISTERED_LOGOUT_ACTIION = "_logout_user_";
    /**
     * Request code used by both the gallery and the camera intents; onActivityResult accepts only
     * results with it and tells the two sources apart by mCapturedImageURI instead.
     */
    private static int SUCCESS = 1;
    /**
     * Static, so shared by every AppActivity instance; set true in onResume after registering and
     * false in onPause after unregistering.
     */
    public static Boolean RECEIVER_REGISTERED_LOGOUT = false;
    private BroadcastReceiver mLogoutBroadcastListener;
    private MenuView mMenu;
    public HeaderControllor mHeaderControllor;
    /**
     * File path of a picked or captured image, or null when none is pending; onResume loads it
     * into the image view.
     */
    private String mImagePath = null;
    private InstructionsHelper mInstructionsHelper = null;
    /**
     * MediaStore row created for a camera capture; null for a gallery pick, which is how
     * onActivityResult chooses where the URI comes from.
     */
    private Uri mCapturedImageURI;
    /**
     * Locale seen at the last resume; null until the first onResume, then used to detect a
     * language switch made while this activity was in the background.
     */
    private String mLocale = null;

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String path) {
        mImagePath = path;
    }


    public void clearImagePath() {
        mImagePath = null;
    }

    /**
     * Sets the default layout and the logout receiver.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.zz_default, R.id.content);
        RecordSetAdapter.setEmpty(R.id.empty);

        // Created here but only registered in onResume, so a logout broadcast reaches this
        // activity just while it is resumed.
        mLogoutBroadcastListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                User.logout(AppActivity.this);
                showToast(R.string.Logged_out_from_all_devices);
            }
        };


    }

    public HeaderControllor getHeaderControllor() {
        return mHeaderControllor;
    }

    /**
     * Sets the view with a title from resources.
     *
     * @param titleResId
     * @param layoutResId
     */
    public void setContentView(int titleResId, int layoutResId) {
        setContentView(getString(titleResId), null, layoutResId);
    }

    /**
     * Sets the view with the given title.
     *
     * @param titleString
     * @param layoutResId
     */
    public void setContentView(String titleString, int layoutResId) {
        setContentView(titleString, null, layoutResId);
    }

    /**
     * Sets the view with a title from resources and the given data.
     *
     * @param titleResId
     * @param data
     * @param layoutResId
     */
    public void setContentView(int titleResId, Record data, int layoutResId) {
        setContentView(getString(titleResId), data, layoutResId);
    }

    /**
     * Sets the view for the specified activity
     *
     * @param titleString
     * @param data
     * @param layoutResId
     */
    public void setContentView(String titleString, Record data, int layoutResId) {
        // All four overloads end here. The data-bound layout is set first so that txt_header and
        // header_container exist before lookup; the layout must contain txt_header, because header
        // is used without a null check.
        setContentView(data, layoutResId);
        TextView header = (TextView) findViewById(R.id.txt_header);
        header.setText(titleString);
        // Stays null when the layout has no header_container; onBackPressed and orderingChanged
        // check for that.
        mHeaderControllor = (HeaderControllor) findViewById(R.id.header_container);
    }

    /**
     * Sets English as the default locale, registers for push messages, then opens the splash
     * screen. The registration id is only logged, and onError does nothing.
     */
    @Override
    public void startApplication() {
        // Configure application language
        Polyglot.setDefaultLocale("en");

        GCMReceiver receiver = new GCMReceiver();
        receiver.register(this, new TaskListener<String>() {
            @Override
            public void onSuccess(String gcmId) {
                Log.d("", "result: " + gcmId);

            }

            @Override
            public void onError(int errorResId) {
            }
        });

        // Launch the splash screen
        triggerActivity(SplashActivity.class);
    }

    /**
     * For each row without "data", builds a header line from row[title], a thin gap and a count
     * line. The unit word is singular only when the count is exactly 1, so count 3 with a plural
     * resource of "items" gives "3 items". Rows that already hold "data" are skipped, so repeated
     * calls on the same set do not rebuild them. The listener's prepareItem runs only for freshly
     * built rows.
     */
    public void prepareItems(RecordSet items, String title, String countKey, int singular, int plural, CustomPrepareListener customePrepareListener) {
        for (Record row : items) {
            if (!row.containsKey("data")) {

                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString headerSpan = new SpannableString(row.get(title));
                int count = row.getInt(countKey);
                SpannableString countSpan = new SpannableString(count + " " + getString((count == 1) ? singular : plural));

                createSpan(headerSpan, countSpan);

                builder.append(headerSpan);
                //space
                SpannableString spacing = new SpannableString("\n \n");
                spacing.setSpan(new RelativeSizeSpan(0.2f), 0, spacing.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spacing);

                builder.append(countSpan);
                row.put("data", builder);

                if (customePrepareListener != null) {
                    customePrepareListener.prepareItem(row);
                }


            }
        }
    }

    public boolean canOpenMenu() {
        return true;
    }


    /**
     * Single-row variant of prepareItems. Both lines come straight from the given keys, joined by
     * a plain newline, and "data" is overwritten even if already set.
     */
    public void prepareSimpleItem(Record row, String firstKey, String secondKey, CustomPrepareListener customePrepareListener) {

        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString headerSpan = new SpannableString(row.get(firstKey));
        SpannableString countSpan = new SpannableString(row.get(secondKey));

        createSpan(headerSpan, countSpan);

        builder.append(headerSpan);
        builder.append("\n");
        builder.append(countSpan);

        row.put("data", builder);

        if (customePrepareListener != null) {
            customePrepareListener.prepareItem(row);
        }

    }

    /**
     * The header gets dark gray at 1.3× size; the second line gets light gray at normal size. Each
     * span covers its whole string.
     */
    public void createSpan(SpannableString headerSpan, SpannableString countSpan) {
        headerSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_dark_gray)), 0, headerSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerSpan.setSpan(new RelativeSizeSpan(1.3f), 0, headerSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        countSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_light_gray)), 0, countSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Per-row hook. prepareItem is called by the two prepare methods after "data" is set;
     * eachItemView is not called anywhere in this class.
     */
    public interface CustomPrepareListener {
        void prepareItem(Record row);

        void eachItemView(Record row, View viewListItem);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume of every AppActivity, before the menu and image setup below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // initialize menu
        mMenu = (MenuView) findViewById(R.id.main_container);

        // A path set in onActivityResult is applied here, because Android delivers the result
        // before onResume. The path is not cleared, so later resumes load it again.
        if (getImagePath() != null) {
            mImgProfile = getImageView();
            if (mImgProfile != null) {
                applyImagePath(mImgProfile);
            }
        }

        // Polyglot
        if (mLocale == null) {
            mLocale = Polyglot.getLocale(this);
            Polyglot.setLocale(this, mLocale);
        } else if (!mLocale.equals(Polyglot.getLocale(this))) {
            mLocale = Polyglot.getLocale(this);
            refresh();
        }

        // Pending changes are compared on every resume, and ChangesHandler is cleared only when
        // this is the first activity.
        ChangesHandler.compareChanges(this);
        if (isFirstActivity()) {
            ChangesHandler.clear();
        }

        // Pairs with unregisterReceiver in onPause. Android's unregisterReceiver throws for a
        // receiver that is not registered, so both calls must stay in this lifecycle pair.
        registerReceiver(mLogoutBroadcastListener, new IntentFilter(RECEIVER_REGISTERED_LOGOUT_ACTIION));
        RECEIVER_REGISTERED_LOGOUT = true;
        DialogCongratulations.Keeper.check(this);
    }


    /**
     * Only layouts with instructions_container get a helper, and that view must be an
     * InstructionsHelper because of the cast. Once set, it also takes part in onBackPressed.
     */
    public void loadInstructions() {
        View instructionsContainer = findViewById(R.id.instructions_container);
        if (instructionsContainer != null) {
            mInstructionsHelper = (InstructionsHelper) instructionsContainer;
            mInstructionsHelper.load(this);
        }
    }

    public void showInstructions(InstructionsHelper instHelper) {

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mLogoutBroadcastListener);
        RECEIVER_REGISTERED_LOGOUT = false;
    }


    /**
     * A logout change reopens LoginActivity as the first activity and finishes this one. Any other
     * change is passed, with its args, to the fragment of each entry in mFragmentLayouts.
     */
    public void updateChanges(ChangesHandler.CHANGE change, Object... args) {
        if (change == ChangesHandler.CHANGE.CHANGE_USER_LOGOUT) {
            triggerActivityAsFirst(LoginActivity.class);
            finish();
        } else {
            for (FragmentLayout framLayout : mFragmentLayouts) {
                framLayout.getFragment().updateChanges(change, args);
            }
        }
    }

    public ImageView getImgProfile() {
        return mImgProfile;
    }

    private ImageView mImgProfile;

    public ImageView getImageView() {
        return (ImageView) findViewById(R.id.img);

    }

    /**
     * Decodes the file at getImagePath on a background thread and crops it round through
     * RoundProfileImageRecord. The bitmap is then set on the main thread in onPostExecute. The
     * path is read when the task runs, not when it is started.
     */
    public void applyImagePath(final ImageView img) {
         new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Drawable dr = BitmapDrawable.createFromPath(getImagePath());
                return RoundProfileImageRecord.cropRound(dr);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                img.setImageBitmap(bitmap);
            }
        }.execute();
    }

    public Bitmap getSquareImage(Drawable drawable) {
        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();

        int dim = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Bitmap squareBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

        return squareBitmap;
    }

    public void onClick_FromGallery(View bnt) {
        // drop a camera URI left over from a cancelled capture
        mCapturedImageURI = null;
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, SUCCESS);
    }

    public void onClick_FromCamera(View btn) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ContentValues values = new ContentValues();
        // An empty MediaStore image row is inserted first and passed as EXTRA_OUTPUT, so the
        // camera writes into it. The same URI is kept for onActivityResult to read back.
        mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        startActivityForResult(intent, SUCCESS);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // For a gallery pick, mCapturedImageURI is null and the URI comes from the returned
        // intent; for the camera, the pre-inserted row is used. The URI is reset only when an
        // image view is present.
        if (resultCode == RESULT_OK && requestCode == SUCCESS) {
            if (mCapturedImageURI == null) {
                mCapturedImageURI = getImageFromResult(imageReturnedIntent);
            }

            mImgProfile = getImageView();

            if (mImgProfile != null) {
                setImagePath(getImagePathFromURI(mCapturedImageURI));
                mCapturedImageURI = null;
            }
        }

    }

    /**
     * The target size is the screen width by width × _flag_proportion; for example, 1080 with
     * proportion 0.5 gives 1080×540. Returns null and shows a toast when getFileFromURI produces
     * no file.
     */
    public String getImagePathFromURI(Uri uri) {
        String filePath = null;

        int width = ImageRecord.getScreenWidth(this);
        int height = (int) (ImageRecord.getScreenWidth(this) * getFloat(R.dimen._flag_proportion));
        File file = getFileFromURI(uri, width, height);

        if (file != null) {
            filePath = file.getAbsolutePath();
        } else {
            showToast(R.string.image_is_not_loaded_from);
        }

        return filePath;
    }

    public void onBackPressed() {

        // Each handler returns true when it consumed the press, and the first to do so ends the
        // chain. The order is ordering dialog, then instructions, then menu, and the activity is
        // left only when none of them acted.
        if (mHeaderControllor != null && mHeaderControllor.closeOrderingDialog(this)) {
        } else if (mInstructionsHelper != null && mInstructionsHelper.close()) {
        } else if (mMenu != null && mMenu.onBackPressed()) {
        } else {
            super.onBackPressed();
        }

    }

    public String getApplicationPlayStoreUrl(){
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    /**
     * Both helpers restyle the passed SpannableString in place and return that same object.
     * smallSpan uses light gray at 0.8× with the light custom typeface; bigSpan uses brown at
     * 1.3×.
     */
    public SpannableString smallSpan(SpannableString spann) {
        spann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_light_gray)), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new RelativeSizeSpan(0.8f), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new CustomTypefaceSpan(TextViewRCLight.getTypefaceCustom(this)), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    public SpannableString bigSpan(SpannableString spann) {
        spann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_brown)), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new RelativeSizeSpan(1.3f), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    public void setFlagHeight(View flagContainter) {
        ViewGroup.LayoutParams layoutParams = flagContainter.getLayoutParams();
        layoutParams.height = getFlagHeight();
        flagContainter.setLayoutParams(layoutParams);
    }

    /**
     * The height is screen width × proportion, truncated toward zero, and ProfileActivity uses its
     * own proportion. For example, 720 × 0.45 = 324.
     */
    public int getFlagHeight()
    {
        int width = ImageRecord.getScreenWidth(this);

        float proportion;

        if(this instanceof ProfileActivity)
            proportion = getFloat(R.dimen._flag_proportion_profile);
        else
            proportion = getFloat(R.dimen._flag_proportion);

        float height = width * proportion;
        return (int) height;
    }


    public int getWallImageHeight()
    {
        // Wall images share the flag height, so both follow the same per-activity proportion.
        return getFlagHeight();
    }

    /**
     * Appends the arguments in order; with no arguments it returns an empty builder.
     */
    public SpannableStringBuilder createSpannBuilder(CharSequence... args)
    {
        SpannableStringBuilder spannBuilder = new SpannableStringBuilder();

        for(CharSequence spann : args){
            spannBuilder.append(spann);
        }

        return spannBuilder;
    }

    public void prepareList(ListView listView)
    {

        View footerView = new View(this);
        View headerView = new View(this);

        // Empty views are added as header and footer, which shifts the list's item positions by
        // one because of the header.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
    }


    public void coin(View view, String type, Runnable runnable)
    {
        // The current layout must contain a CoinView with id coin, since it is used without a null
        // check.
        CoinView coin = (CoinView)findViewById(R.id.coin);

        coin.load(view, type, runnable);
    }

    public void setListDivider(ListView listView) {
        listView.setDivider(getResources().getDrawable(R.drawable.divider_list_margins));
        // Converts 2 dp to pixels; density 3 gives 6 px.
        listView.setDividerHeight((int)(2 * Global.getDensity()));
    }

    public void buttonAnimate(final View button, final boolean show)
    {
        // Returns early when the button is already in the target state. Showing makes it VISIBLE
        // at the start of a 250 ms fade to alpha 1, and hiding sets GONE only when the fade to 0
        // ends.
        if((show && button.getVisibility() == View.VISIBLE) || (!show && button.getVisibility() == View.GONE))
            return;

        button.animate().alpha(show ? 1 : 0).setDuration(250).setListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                if (show) {
                    button.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }


    /**
     * Checks if there is network connection <br>
     * If not shows a toast message
     *
     * @return
     */
    public Boolean checkNetworkConnection() {
        if (!Global.hasNetworkConnection(this)) {
            showToast(R.string.network_connection_is_not_available);
            return false;
        }

        return true;
    }

    /**
     * Registers through Services in a PleaseWait task. On success, the "data" record logs the user
     * in and InviteActivity opens as the first activity with team. The server's message is toasted
     * in either case.
     */
    public void register(final Record registrationData, final Record team ) {

        new PleaseWait<Record>(this) {
            @Override
            public Record doInBackground() throws Exception {
                return Services.register(AppActivity.this, registrationData);
            }

            @Override
            public void onSuccess(Record result) {
                if (result.getBool("success")) {
                    Record rUser = result.getRecord("data");
                    User.login(AppActivity.this, rUser);
                    Record user = result.getRecord("data");
                    AppActivity.this.triggerActivityAsFirst(InviteActivity.class, team, true);
                }
                AppActivity.this.showToast(result.get("message"));
            }
        };
    }

    public void getAnimationData(View v, Record listItemRow, Boolean dateSelected)
    {
        // Stores the view's on-screen x and y, its measured size and dateSelected (under
        // "fromFour") as an "animationData" record in the row.
        Record animationDataRecord = new Record();
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        animationDataRecord.put("y", location[1]);
        animationDataRecord.put("x", location[0]);
        animationDataRecord.put("height", v.getMeasuredHeight());
        animationDataRecord.put("width", v.getMeasuredWidth());
        animationDataRecord.put("fromFour", dateSelected);
        listItemRow.put("animationData", animationDataRecord);
    }

    public void orderingChanged() {
        // Forwards only when a header controller was found in the layout.
        if (getHeaderControllor() != null) {
            getHeaderControllor().orderingChanged();
        }
    }

}
