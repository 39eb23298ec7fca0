/*
 * Builds the About screen, where a header shows the app name above a smaller, lighter version
 * line. Its button handlers open the terms, feedback and help screens, or this package's store
 * listing. Layout, title and header wiring go through the inherited setContentView.
 */
package com.sellaren;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.sellaren.help.HelpActivity;
import com.sellaren.terms.TermsActivityFloat;
import com.sellaren.web.Services;

public class AboutActivity extends AppActivity {

    /**
     * Sets the About layout and shows the application name with its version.
     * @param savedInstanceState state of savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.string.About, Services.getAbout(this), R.layout.about__index);

        TextView txtNameVersion = (TextView) findViewById(R.id.txt_name_version);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.app_name));
        builder.append("\n");

        try {
            // The version comes from the installed package info for this app's own package name.
            // If that lookup throws NameNotFoundException, the empty catch leaves the builder
            // holding only the name and a newline.
            SpannableString spann = new SpannableString(getString(R.string.version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            spann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_light_gray)), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Both spans cover the whole version line, so it renders in light gray at 70% of the
            // name line's size.
            spann.setSpan(new RelativeSizeSpan(0.7f), 0, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spann);

        } catch (PackageManager.NameNotFoundException e) {
        }

        txtNameVersion.setText(builder);

    }

    /**
     * Terms and Conditions button click handler.
     * @param bnt
     */
    public void onClick_Terms_and_Conditions(View bnt)
    {
        triggerActivity(TermsActivityFloat.class);
    }

    /**
     * FeedBack button click handler.
     * @param bnt
     */
    public void onClick_FeedBack(View bnt)
    {
        triggerActivity(FeedBackActivity.class);
    }

    /**
     * Help button click handler. go to HelpActivity
     * @param bnt
     */
    public void onClick_Help(View bnt)
    {
        triggerActivity(HelpActivity.class);
    }

    public void onClick_Rate_App(View bnt)
    {
        // Tries a market: URI first. If no installed activity handles it, the
        // ActivityNotFoundException branch opens the web store page for the same package id.
        try {
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));

        }
    }
}
