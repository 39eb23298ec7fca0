/*
 * Shows five fixed in-app products, each in its own container, and lets the user buy them.
 * onCreate binds the views and starts billing setup. On success, getPackages queries the store and
 * fills each container with title, description and price, then either marks it owned or attaches a
 * buy listener. animateEnter fades out the preloader, spreads the containers apart and animates
 * their contents in, no sooner than MINIMUM_TIME_OF_LOADING after setup began. A purchase goes
 * through mHelper, is consumed, and is reported to the server before the tag briefly shows as
 * owned.
 */
package com.sellaren.billing;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.billing.helpers.IabException;
import com.sellaren.billing.helpers.IabHelper;
import com.sellaren.billing.helpers.IabResult;
import com.sellaren.billing.helpers.Inventory;
import com.sellaren.billing.helpers.Purchase;
import com.sellaren.billing.helpers.SkuDetails;
import com.sellaren.profile.User;
import com.sellaren.view.fonted.TextViewTSemibold;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends AppActivity
{
    /**
     * Product ids queried from the store; getPackages maps the first four to containers 1 to 4,
     * and every other id falls through to container 5.
     */
    private final static String PACKAGE_ACTIVITY_20               = "com.sellaren.activity.20";
    private final static String PACKAGE_ACTIVITY_20_POOL_DOUBLE   = "com.sellaren.activity.20.bettingdouble";
    private final static String PACKAGE_ACTIVITY_50_POOL_DOUBLE   = "com.sellaren.activity.50.bettingdouble";
    private final static String PACKAGE_ACTIVITY_50_POOL_5        = "com.sellaren.activity.50.bettingfive";
    private final static String PACKAGE_20K_10K                   = "com.sellaren.20k10kpoints";

    /**
     * Each container's first child is the clickable card and its second child is the price tag;
     * getPriceTag, getPriceTagText and the click listener all rely on these child positions.
     */
    private ViewGroup mPackage1Container;
    private ViewGroup mPackage2Container;
    private ViewGroup mPackage3Container;
    private ViewGroup mPackage4Container;
    private ViewGroup mPackage5Container;

    private ViewGroup mPreloaderContainer;
    private ViewGroup mPackagesContainer;

    /**
     * The same five containers in display order; animateEnter walks this list, and index 0 keeps
     * its top margin while the rest are pushed down.
     */
    private ArrayList<ViewGroup> mPackages;

    /** IabHelper is used for billing. */
    private IabHelper mHelper;

    /**
     * Passed to launchPurchaseFlow; the purchase result comes back through onActivityResult, which
     * hands it to mHelper.
     */
    static final int RC_REQUEST = 10002; // arbitrary code for the purchase activity

    /**
     * Set when billing setup starts; getPackages subtracts it from the current time to decide how
     * much longer to keep the preloader shown.
     */
    long startTime;

    /**
     * Minimum milliseconds the preloader stays up. If the inventory arrives after 400 ms,
     * animateEnter is posted 600 ms later.
     */
    private final static long MINIMUM_TIME_OF_LOADING = 1000;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setContentView(R.string.Billing_packages, R.layout.billing__index);

        setBackgroundDrawableWithPadding(findViewById(R.id.preloader_progress), null);
        setBackgroundDrawableWithPadding(findViewById(R.id.preloader_error   ), null);

        mPreloaderContainer = (ViewGroup) findViewById(R.id.preloader_main_view);
        mPackagesContainer = (ViewGroup) findViewById(R.id.packages_container);

        mPackages = new ArrayList<ViewGroup>();

        mPackages.add(mPackage1Container = (ViewGroup) findViewById(R.id.package_1_container));
        mPackages.add(mPackage2Container = (ViewGroup) findViewById(R.id.package_2_container));
        mPackages.add(mPackage3Container = (ViewGroup) findViewById(R.id.package_3_container));
        mPackages.add(mPackage4Container = (ViewGroup) findViewById(R.id.package_4_container));
        mPackages.add(mPackage5Container = (ViewGroup) findViewById(R.id.package_5_container));

        // Sizes the preloader to span from the top of package 1 to the bottom of package 5 so it
        // covers the whole list, e.g. top 20 and bottom 620 give height 600. It runs before every
        // draw, and returning true lets each draw go ahead.
        mPreloaderContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                ViewGroup.LayoutParams lp = mPreloaderContainer.getLayoutParams();

                lp.height = mPackage5Container.getBottom() - mPackage1Container.getTop();

                mPreloaderContainer.setLayoutParams(lp);

                return true;
            }
        });

        // Billing starts only after all container fields are bound, because the inventory callback
        // writes into them.
        billing();
    }

    private void billing()
    {
        mHelper = new IabHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        mHelper.enableDebugLogging(true);

        startTime =  System.currentTimeMillis();

        // Setup is asynchronous. On failure only a log line is written, so getPackages and
        // animateEnter are never reached and the preloader stays shown.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    Log.e("", "Problem setting up In-app Billing: " + result);
                }
                else
                {
                    getPackages();
                }
            }
        });
    }

    /**
     * Green ribbon plus the OWN string. The buy listener compares the tag text with this same
     * string to refuse a repeat purchase.
     */
    private void setOwned(TextView btn_price)
    {
        setBackgroundToPriceTag(btn_price, R.drawable.ribbon_rotated_green);

        btn_price.setText(TextViewTSemibold.fontMe(BillingActivity.this, getString(R.string.OWN)));
    }

    /**
     * The ribbon image is the first child of the price text's parent, i.e. the price tag group.
     */
    private void setBackgroundToPriceTag(View btn_price, int resource)
    {
        ((ImageView)((ViewGroup)btn_price.getParent()).getChildAt(0)).setImageResource(resource);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // dispose runs only if a helper was created; the field is then cleared.
        if (mHelper != null)
            mHelper.dispose();

        mHelper = null;
    }

    /**
     * The helper gets the result first so its purchase listener can fire; results it does not
     * claim go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        else
            Log.i("", "onActivityResult handled by IABUtil.");
    }

    /**
     * Runs from the setup callback. The true argument asks for product details as well as
     * purchases, which the loop needs for titles and prices.
     */
    public void getPackages()
    {
        final ArrayList<String> additionalSkuList = new ArrayList<String>();

        additionalSkuList.add(PACKAGE_ACTIVITY_20);
        additionalSkuList.add(PACKAGE_ACTIVITY_20_POOL_DOUBLE);
        additionalSkuList.add(PACKAGE_ACTIVITY_50_POOL_DOUBLE);
        additionalSkuList.add(PACKAGE_ACTIVITY_50_POOL_5);
        additionalSkuList.add(PACKAGE_20K_10K);

        mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                if (result.isFailure())
                {
                    Log.e("", "onQueryInventoryFinished - Failure: " + result.getMessage());
                }
                else
                {
                    List<Purchase> allPurchases = inventory.getAllPurchases();

                    for (String id : additionalSkuList)
                    {
                        // Details are looked up by the same id that picks the container, so each
                        // product's store text lands in its own package views.
                        SkuDetails billingPackage = inventory.getSkuDetails(id);

                        final Record data = new Record();

                        // The literal "(SellaRen)" is removed from the store title before display.
                        data.put("package_title", billingPackage.getTitle().replace("(SellaRen)", ""));
                        data.put("package_desc" , billingPackage.getDescription());
                        data.put("price"        , billingPackage.getPrice());

                        ViewGroup container;

                        if (id.equals(PACKAGE_ACTIVITY_20))
                            container = mPackage1Container;
                        else if (id.equals(PACKAGE_ACTIVITY_20_POOL_DOUBLE))
                            container = mPackage2Container;
                        else if (id.equals(PACKAGE_ACTIVITY_50_POOL_DOUBLE))
                            container = mPackage3Container;
                        else if (id.equals(PACKAGE_ACTIVITY_50_POOL_5))
                            container = mPackage4Container;
                        else
                            container = mPackage5Container;

                        // The price is written into the tag first; if the product is owned,
                        // setOwned below overwrites it with the OWN text.
                        final TextView btn_price = getPriceTagText(data.get("price"), container);

                        applyRecordOnLayout(data, container);

                        // Linear search for a purchase of this id. The first match wins, and no
                        // match leaves the package buyable.
                        Purchase myPurchase = null;

                        for (Purchase purchase : allPurchases)
                        {
                            if (purchase.getSku().equals(id))
                            {
                                myPurchase = purchase;
                                break;
                            }
                        }

                        if (myPurchase != null)
                        {
                            // The purchase state is only logged; any purchase found marks the
                            // package as owned.
                            int state = myPurchase.getPurchaseState();

                            Log.d("", myPurchase.getSku() + " - " + IabHelper.getResponseDesc(state));

                            setOwned(btn_price);
                        }
                        else
                        {
                            // Only unowned packages get a listener. It goes on the card, whose
                            // parent is the container the listener reads the tag from.
                            container.getChildAt(0).setOnClickListener(getBuyActionListener(id));
                        }
                    }

                    // Elapsed time since setup. For example, 1300 ms passes the threshold and
                    // animates at once, while 250 ms posts animateEnter 750 ms later.
                    long time = System.currentTimeMillis() - startTime;

                    if (time > MINIMUM_TIME_OF_LOADING)
                    {
                        animateEnter();
                    }
                    else
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                animateEnter();
                            }
                        }, (MINIMUM_TIME_OF_LOADING - time));
                    }
                }
            }
        });
    }

    /**
     * Writes the price through TextViewTSemibold.fontMe into the tag's text view and returns that
     * view for later ownership changes.
     */
    private TextView getPriceTagText(String price, ViewGroup packageContainer)
    {
        TextView btn_price = getPriceTagText(packageContainer);

        btn_price.setText(TextViewTSemibold.fontMe(this, price));
        return btn_price;
    }

    /**
     * The price tag is found by position as the container's second child.
     */
    private View getPriceTag(ViewGroup item)
    {
        return item.getChildAt(1);
    }

    /**
     * The tag text is the tag group's second child; the first child is the ribbon image that
     * setBackgroundToPriceTag replaces.
     */
    private TextView getPriceTagText(ViewGroup item)
    {
        return (TextView)((ViewGroup)getPriceTag(item)).getChildAt(1);
    }

    /** Fades out the preloader, spreads the packages apart and then animates their contents in. */
    private void animateEnter()
    {
        // The spreading step waits for the returned animation's duration, so it starts only once
        // the preloader has faded.
        Animation animation = animateOut(mPreloaderContainer, R.anim.fade_out);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Final gap between packages. Each frame sets the margin to this value times
                // fraction, e.g. an 8 px gap at fraction 0.5 gives 4 px.
                final float top_margin = getResources().getDimension(R.dimen.padding_small);

                // The evaluator does the per-frame layout work. On each frame it updates every
                // package's margin and background, then returns the linear value between start and
                // end.
                TypeEvaluator<Number> typeEvaluator = new TypeEvaluator<Number>()
                {
                    @Override
                    public Number evaluate(float fraction, Number startValue, Number endValue)
                    {
                        for (int i = 0; i < mPackages.size(); i++)
                        {
                            ViewGroup item = mPackages.get(i);

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.getLayoutParams();

                            // The first package keeps its margin so the list stays anchored at the
                            // top.
                            if (i > 0 && i < mPackages.size())
                                lp.topMargin = (int) (top_margin * fraction);

                            item.setLayoutParams(lp);

                            // Past 20% of the run, the card background switches to btn_white, and
                            // it is set again on every later frame.
                            if (fraction > .2)
                            {
                                item.getChildAt(0).setBackgroundResource(R.drawable.btn_white);
                            }
                        }

                        return (startValue.floatValue() + fraction * (endValue.floatValue() - startValue.floatValue()));
                    }
                };

                // Runs 0 to 100 over 300 ms with a linear interpolator, so fraction grows evenly
                // with elapsed time.
                ValueAnimator animator = ValueAnimator.ofObject(typeEvaluator, 0, 100);

                animator.setDuration(300);
                animator.setInterpolator(new LinearInterpolator());

                animator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Once the margins are final, each card's image zooms in, its text fades
                        // in and the price tag zooms in from the top right.
                        for (int i = 0; i < mPackages.size(); i++)
                        {
                            ViewGroup item = mPackages.get(i);

                            ViewGroup container = (ViewGroup)item.getChildAt(0);

                            animateIn(container.getChildAt(0), R.anim.zoom_in);
                            animateIn(container.getChildAt(1), R.anim.fade_in);

                            animateIn(getPriceTag(item), R.anim.zoom_in_top_right);
                        }
                    }
                });

                animator.start();
            }
        }, animation.getDuration());
    }

    /**
     * Builds the buy action for one product id. The clicked view is the card, so its parent is the
     * package container that holds the price tag.
     */
    public View.OnClickListener getBuyActionListener(final String packageID)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View container_item)
            {
                final TextView btn_price = getPriceTagText((ViewGroup) container_item.getParent());

                String now = btn_price.getText().toString();

                // OWN means setOwned is showing for this package, e.g. during the 1500 ms after a
                // purchase, so no second purchase flow is started.
                if (now.equals(getString(R.string.OWN)))
                {
                    showToast(R.string.you_own_this_package);
                }
                else
                {
                    // The last argument sends the user id as the purchase's developer payload.
                    mHelper.launchPurchaseFlow(BillingActivity.this, packageID, RC_REQUEST
                            , new IabHelper.OnIabPurchaseFinishedListener()
                            {
                                public void onIabPurchaseFinished(IabResult iabResult, final Purchase purchase)
                                {
                                    // Failures end here; response -1005 gets no toast, and every
                                    // other failure shows the result text.
                                    if (iabResult.isFailure())
                                    {
                                        if (iabResult.getResponse() == -1005)
                                        {
                                            //the user canceled
                                        }
                                        else
                                            showToast("Error purchasing: " + iabResult);

                                        return;
                                    }
                                    else
                                    {
                                        // The purchase is consumed first and only then sent to the
                                        // server; onSuccess decides the message from the returned
                                        // record.
                                        new PleaseWait<Record>(BillingActivity.this)
                                        {
                                            public Record doInBackground() throws Exception
                                            {
                                                Record result = null;

                                                try
                                                {
                                                    //Consume package in google
                                                    mHelper.consume(purchase);
                                                }
                                                catch (IabException e)
                                                {
                                                    // A consume failure returns null, so the server is
                                                    // never called and onSuccess shows the consumption
                                                    // message.
                                                    return result;
                                                }

                                                //request our server
                                                result = Services.payment(BillingActivity.this, purchase.getOriginalJson(), purchase.getSignature());

                                                return result;
                                            }

                                            public void onSuccess(Record result)
                                            {
                                                if(result == null)
                                                {
                                                    showToast("Item consumption is unsuccessful.");
                                                }
                                                else
                                                {
                                                    // Only a record whose success flag is true marks the
                                                    // package as bought.
                                                    if(result.getBool("success"))
                                                    {
                                                        packageBouth(btn_price, packageID);
                                                    }
                                                    else
                                                    {
                                                        showToast("Payment want well but server response is not valid.");
                                                    }
                                                }
                                            }
                                        };
                                    }
                                }
                            }, User.getID(BillingActivity.this).toString());
                }
            }
        };
    }

    /**
     * Shows the tag as owned for 1500 ms, then restores the ribbon and price, reattaches a buy
     * listener and tells the user they can buy again.
     */
    private void packageBouth(final TextView btn_price, final String packageID)
    {
        // Saved before setOwned replaces it with OWN, so the original price can be put back later.
        final String text = btn_price.getText().toString();

        setOwned(btn_price);

        // The restore runs 1500 ms later; the card is found as the first child of the tag group's
        // parent, i.e. of the package container.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setBackgroundToPriceTag(btn_price, R.drawable.ribbon_rotated);
                btn_price.setText(TextViewTSemibold.fontMe(BillingActivity.this, text));
                ((ViewGroup) btn_price.getParent().getParent()).getChildAt(0).setOnClickListener(getBuyActionListener(packageID));
                showToast(R.string.buy_again);
            }
        }, 1500);
    }
}
