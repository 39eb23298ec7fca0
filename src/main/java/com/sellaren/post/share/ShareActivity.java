/*
 * Presents a sheet of share buttons over a tap-to-dismiss overlay and shares one post record
 * through Facebook, Gmail or any other send target. Every button builds its content from the same
 * helpers: a title filled from a template, and a body with the post text, an optional source url
 * and a linked footer. Posts without a url also carry the post image, either as a preview or as an
 * attached local file. Launching a share sets a flag, so that coming back to this screen ends it
 * with RESULT_OK. Finishing plays an exit animation before the real finish.
 */
package com.sellaren.post.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.profile.User;
import com.dalmeria.studio.data.Record;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppActivity {

    private View mButtonsContainer, mOverlay;
    private Record mPost;
    private CharSequence shareBody;
    /**
     * Set once a share target has been launched; onResume reads it to close this screen when the
     * user returns from that target.
     */
    private Boolean mFromShare = false;
    /**
     * Guards finish so further calls while the exit animation runs are ignored; it is cleared when
     * the animation ends.
     */
    boolean running = false;

    /**
     * Supplies the post to share. Every share path reads mPost, so it must be set before any
     * button is tapped.
     */
    public void getData(Record post) {
        mPost = post;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        layout = null;

        // Zero window transitions leave all visible motion to the view animations started below.
        overridePendingTransition(0, 0);
        setContentView(R.layout.post__share_main);

        mButtonsContainer = findViewById(R.id.buttons_container);
        mOverlay = findViewById(R.id.view_overlay);
        // Tapping outside the buttons dismisses the sheet through the animated finish.
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        animateIn(mButtonsContainer, R.anim.up);
        animateIn(mOverlay, R.anim.fade_in);

        prepareFacebook();
        prepareGMail();
        prepareOther();
    }

    @Override
    public void onResume() {
        Log.d("", "onResume");
        super.onResume();

        // This also runs on first display, when the flag is still false; after a share it reports
        // success and closes.
        if (mFromShare) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void prepareFacebook() {
        View btn = findViewById(R.id.btn_share_facebook);

        // The SDK is initialized before the ShareDialog is built.
        FacebookSdk.sdkInitialize(getApplicationContext());
        final ShareDialog shareDialog = new ShareDialog(this);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // When the dialog cannot show link content, nothing happens and the flag stays
                // false. The link always points at the store page, and the post image is sent as a
                // preview only when the post has no url.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder();
                    linkContent.setContentTitle(getShareTitle());

                    if (mPost.isEmpty("url")) { //no url
                        linkContent.setImageUrl(Uri.parse(mPost.get("image")));
                    }

                    linkContent.setContentDescription(getShareBody().toString());
                    linkContent.setContentUrl(Uri.parse(getApplicationPlayStoreUrl()));

                    shareDialog.show(linkContent.build());
                    mFromShare = true;
                }
            }

        });
    }

    private void prepareGMail() {
        View btn = findViewById(R.id.btn_share_gmail);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first attempt targets the Gmail package. If starting it throws, for example
                // because no activity matches, the same mail is sent without a package so any send
                // handler can take it. The flag is set after whichever attempt returns.
                try {
                    shareEmail(true);
                }
                catch(Exception e) {
                    shareEmail(false);
                }
                mFromShare = true;
            }

            private void shareEmail(Boolean userGmail) {

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("application/image");
                if(userGmail)
                    intent.setPackage("com.google.android.gm");
                intent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle());
                intent.putExtra(Intent.EXTRA_TEXT, getShareBody());

                // Without a url, the post's local image is attached as a file URI built from
                // image_locale.
                if (mPost.isEmpty("url")) { //no url
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPost.get("image_locale")));
                }

                startActivity(intent);
            }

        });
    }

    private void prepareOther() {
        View btn = findViewById(R.id.btn_share_other);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Set before the chooser is built, so even a cancelled chooser closes this screen
                // on return.
                mFromShare = true;

                Intent sendIntent = getShareIntent();

                PackageManager pm = getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        // A fresh intent per target is needed because setPackage changes the
                        // intent it is called on; reusing one instance would pin every entry to
                        // the last package.
                        Intent targetedShare = getShareIntent();

                        // Targets are dropped by substring match on the package name: this app's
                        // own package and the names tested for the services that have their own
                        // buttons above.
                        if (!info.activityInfo.packageName.contains(getPackageName()) && //don't send to this app
                            !info.activityInfo.packageName.contains("facebook") && //don't send to facebook
                            !info.activityInfo.packageName.contains("gm")) //don't send to gmail
                            targetedShareIntents.add(targetedShare.setPackage(info.activityInfo.packageName));
                    }
                    // The first kept target becomes the chooser's main intent and the rest are
                    // added as initial intents. When no target is kept, the plain send intent is
                    // started directly.
                    if (!targetedShareIntents.isEmpty()) {
                        sendIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                        sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    }
                }

                startActivity(sendIntent);
            }

        });
    }

    /**
     * Builds a text/plain ACTION_SEND with title and body, and attaches the local image only when
     * the post has no url. Each call returns a new instance.
     */
    public Intent getShareIntent() {

        Intent sendIntent = new Intent ();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareBody());

        if (mPost.isEmpty("url")) { //no url
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPost.get("image_locale")));
        }

        sendIntent.setType("text/plain");

        return sendIntent;
    }

    /**
     * Fills the share_title template: every occurrence of the share_title__link_1 token becomes
     * the user's nickname, and every occurrence of the share_title__link_2 token becomes the post
     * text.
     */
    private String getShareTitle() {
        return getString(R.string.share_title).
                replace(getString(R.string.share_title__link_1), User.getNickName(this)).
                replace(getString(R.string.share_title__link_2), mPost.get("text"));
    }

    @SuppressWarnings("SameParameterValue")
    private void createLinkSpan(SpannableString span, String where, int from, int to) {
        span.setSpan(new URLSpan(where), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Lays out the post text first. If the post has a url, a blank line, the video_source label, a
     * newline and the url follow. A blank line and the linked footer always close the body. For
     * text T and url U this gives T, blank line, label, U, blank line, footer.
     */
    public CharSequence getShareBody() {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(mPost.get("text"));

        if(!mPost.isEmpty("url")) {
            builder.append("\n\n");
            builder.append(getString(R.string.video_source));
            builder.append("\n");
            builder.append(mPost.get("url"));
        }

        builder.append("\n\n");
        builder.append(getShareFotter());

        return builder;
    }

    /**
     * Puts a URLSpan to the store page over the last occurrence of the share_body__link text
     * inside share_body. If share_body is 30 characters and ends in a 6-character link text, the
     * span covers 24 to 30.
     */
    public CharSequence getShareFotter() {

        String textWithLink = getString(R.string.share_body);
        String textLink = getString(R.string.share_body__link);
        SpannableString spanLinkText = new SpannableString(textWithLink);
        createLinkSpan(spanLinkText, getApplicationPlayStoreUrl(),
                textWithLink.lastIndexOf(textLink), textWithLink.lastIndexOf(textLink) + textLink.length());
        return spanLinkText;
    }

    /**
     * The overlay fade and the container slide-down start together. Only the end of the slide-down
     * hides the container, runs the real finish and zeroes the closing transition.
     */
    @Override
    public void finish() {
        if (!running) {
            running = true;
            animateOut(mOverlay, R.anim.fade_out);
            animateOut(mButtonsContainer, R.anim.down).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    running = false;
                    mButtonsContainer.setVisibility(View.GONE);
                    ShareActivity.super.finish();
                    overridePendingTransition(0, 0);
                }
            });
        }
    }
}
