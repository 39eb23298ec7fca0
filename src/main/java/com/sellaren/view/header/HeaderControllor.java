/*
 * Builds the header bar's buttons once the view is attached to a window, choosing them by the type
 * of activity it is hosted in. It finds the left and right button containers and inflates back,
 * menu, ordering or invitation buttons into them. The ordering button opens a DialogWallOrdering,
 * which is looked up in the activity or inflated into its content view on first use, then cached
 * in mDialogOrdering. The menu button forwards taps to the listener given through setMenuAction,
 * and only when the activity's canOpenMenu allows it. orderingChanged refreshes the ordering
 * button's sign after the active ordering changes elsewhere.
 */
package com.sellaren.view.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.AboutActivity;
import com.sellaren.AppActivity;
import com.sellaren.FeedBackActivity;
import com.sellaren.InviteActivity;
import com.sellaren.R;
import com.sellaren.RegistrationActivity;
import com.sellaren.SettingsActivity;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.billing.BillingActivity;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.help.HelpActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.home.Ordering;
import com.sellaren.post.NewPostActivity;
import com.sellaren.post.PostDetailsActivity;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.UserActivity;
import com.sellaren.search.CityWallActivity;
import com.sellaren.search.SearchActivity;
import com.sellaren.search.TeamWallActivity;
import com.sellaren.terms.TermsActivityFloat;
import com.sellaren.view.DialogWallOrdering;
import com.sellaren.view.MenuButton;
import com.sellaren.view.fonted.SellarenSigns;

/**
 * Expects its inflated children to include right_header_btns_container and
 * left_header_btns_container, with txt_header inside the left container.
 */
public class HeaderControllor extends RelativeLayout {

    /**
     * Set only when add_MENU ran, so getMenuButton returns null for hosts that get no menu button.
     */
    private MenuButton mMenuButton;

    private ViewGroup mHeaderRightBtnsContainer;

    private ViewGroup mHeaderLeftBtnsContainer;

    /**
     * Set only for a RegistrationActivity host; showInvitationsButton and hideInvitationsButton
     * need it to be non-null.
     */
    private InvitationButton mInvitationButton;

    /**
     * Cached on the first successful lookup or creation, so later calls keep returning this same
     * dialog.
     */
    private DialogWallOrdering mDialogOrdering;

    /**
     * Null unless add_ORDERING ran, which is why orderingChanged checks it.
     */
    private TextView mBtnOrdering;

    private View mTxtHeaderTitle;

    /**
     * Must be set through setMenuAction before the menu button is tapped, because the click
     * handler calls it without a null check.
     */
    private OnClickListener mMenuAction;


    public HeaderControllor(Context context) {
        this(context, null);
    }

    public HeaderControllor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderControllor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mHeaderRightBtnsContainer = (ViewGroup) findViewById(R.id.right_header_btns_container);
        mHeaderLeftBtnsContainer = (ViewGroup) findViewById(R.id.left_header_btns_container);
        // Looked up in the left container, because add_BACK changes this title's left padding.
        mTxtHeaderTitle = mHeaderLeftBtnsContainer.findViewById(R.id.txt_header);

        // The first matching instanceof wins, so a subclass of a listed activity gets that entry's
        // buttons. A context that matches none gets no buttons at all.
        if (getContext() instanceof HomeActivity) {
            add_ORDERING();
            add_MENU();
        } else if (getContext() instanceof ProfileActivity) {
            add_MENU();
        } else if (getContext() instanceof BettingPoolActivity) {
            add_MENU();
        } else if (getContext() instanceof BillingActivity) {
            add_MENU();
        } else if (getContext() instanceof SettingsActivity) {
            add_MENU();
        } else if (getContext() instanceof AboutActivity) {
            add_MENU();
        } else if (getContext() instanceof InviteActivity) {
            add_BACK();
        } else if (getContext() instanceof TeamWallActivity) {
            add_BACK();
            add_ORDERING();
        } else if (getContext() instanceof CityWallActivity) {
            add_BACK();
            add_ORDERING();
        } else if (getContext() instanceof GroupWallActivity) {
            add_BACK();
            add_ORDERING();
        } else if (getContext() instanceof UserActivity) {
            add_BACK();
        }
        else if (getContext() instanceof FeedBackActivity) {
            add_BACK();
        }
        else if (getContext() instanceof HelpActivity) {
            add_BACK();
        }
        else if (getContext() instanceof TermsActivityFloat) {
            add_BACK();
        }
        else if (getContext() instanceof PostDetailsActivity) {
            add_BACK();
        }
        else if (getContext() instanceof SearchActivity) {
            add_BACK();
        }
        else if (getContext() instanceof NewPostActivity) {
            add_BACK_right();
        }
        else if (getContext() instanceof RegistrationActivity){
            add_INVITATIONS();
        }
    }

    private void add_INVITATIONS() {
        // The button starts fully transparent; showInvitationsButton fades it in.
        mInvitationButton = (InvitationButton) inflate(this.getContext(), R.layout.z__header_btn_invitations, null);
        mInvitationButton.setAlpha(0);
        mHeaderRightBtnsContainer.addView(mInvitationButton);
    }

    private void add_BACK() {
        ((AppActivity) getContext()).inflate(null, R.layout.z__header_btn_back, mHeaderLeftBtnsContainer, 0);
        // Zeroes only the left padding, presumably so the title sits against the back button; top,
        // right and bottom padding are kept.
        mTxtHeaderTitle.setPadding(0, mTxtHeaderTitle.getPaddingTop(), mTxtHeaderTitle.getPaddingRight(), mTxtHeaderTitle.getPaddingBottom());
        // The listener is set on the whole left container, not just the arrow, so tapping the
        // title also goes back.
        mHeaderLeftBtnsContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    private void add_BACK_right() {
        // Inflating with the container as root attaches the layout's views to it, which is why the
        // button is then found inside the container.
        inflate(this.getContext(), R.layout.z__header_btn_back_right, mHeaderRightBtnsContainer);
        View btn = mHeaderRightBtnsContainer.findViewById(R.id.btn_header_back);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    private void add_ORDERING() {
        inflate(this.getContext(), R.layout.z__header_btn_filter, mHeaderRightBtnsContainer);
        mBtnOrdering = (TextView) mHeaderRightBtnsContainer.findViewById(R.id.btn_header_ordering);
        // Shows the time sign when the active ordering is CREATED, and the popularity sign for any
        // other value.
        mBtnOrdering.setText(Ordering.getActiveOrdering(getContext()) == Ordering.CREATED ? SellarenSigns.SIGN_ORDERING_TIME : SellarenSigns.SIGN_ORDERING_POPULARITY);
        mBtnOrdering.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getContext() instanceof Activity) {
                    Activity a = (Activity) getContext();
                    // Passing true makes the first tap create the dialog if the activity has none
                    // yet.
                    DialogWallOrdering dialog = getDialogWallOrderingView(a, true);
                    if (dialog.getVisibility() != View.VISIBLE) {
                        dialog.show(mBtnOrdering);
                    } else {
                        // A tap while the dialog is shown goes through the activity's back
                        // handling instead of hiding the dialog directly.
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).onBackPressed();
                        }
                    }
                }
            }
        });
    }

    private void add_MENU() {
        inflate(this.getContext(), R.layout.z__header_btn_menu, mHeaderRightBtnsContainer);
        mMenuButton = (MenuButton) mHeaderRightBtnsContainer.findViewById(R.id.btn_header_menu);
        mMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host activity can veto the menu; when canOpenMenu is false the tap is
                // ignored.
                boolean canClick = ((AppActivity) getContext()).canOpenMenu();
                if (canClick) {
                    mMenuAction.onClick(v);
                }
            }
        });
    }

    public void setMenuAction(OnClickListener l) {
        mMenuAction = l;
    }

    public MenuButton getMenuButton() {
        return mMenuButton;
    }

    public InvitationButton getInvitationsButton() {
        return mInvitationButton;
    }

    public void showInvitationsButton() {
        // Only the alpha is animated. A listener cleared by hideInvitationsButton is not restored
        // here.
        mInvitationButton.animate().alpha(1).start();
    }
    public void hideInvitationsButton() {
        mInvitationButton.animate().alpha(0).start();
        mInvitationButton.setOnClickListener(null);
    }


    /**
     * First looks for an ordering_dialog already in the activity. If none is found and create is
     * true, it inflates dialog__ordering into the activity's R.id.content and wires the overlay
     * view. It returns null when create is false and no dialog exists. Because the result is
     * cached, a later call with another Activity still returns the first dialog.
     */
    public DialogWallOrdering getDialogWallOrderingView(Activity a, boolean create) {
        if (mDialogOrdering == null) {
            mDialogOrdering = (DialogWallOrdering) a.findViewById(R.id.ordering_dialog);
        }

        if (create && mDialogOrdering == null) {
            inflate(this.getContext(), R.layout.dialog__ordering, (ViewGroup) a.findViewById(R.id.content));
            mDialogOrdering = (DialogWallOrdering) a.findViewById(R.id.ordering_dialog);
            mDialogOrdering.setOverlayView(a.findViewById(R.id.view_overlay));
        }

        return mDialogOrdering;
    }

    /**
     * Never creates the dialog. Returns true only if a visible dialog was hidden, and false when
     * there is no dialog or it is already hidden.
     */
    public boolean closeOrderingDialog(Activity a) {
        DialogWallOrdering d = getDialogWallOrderingView(a, false);
        if (d != null) {
            if (d.getVisibility() == View.VISIBLE) {
                d.hide();
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the dialog if needed, so the texts can be set before the dialog is first shown.
     */
    public void setOrderingTexts(Activity a, String... texts) {
        DialogWallOrdering d = getDialogWallOrderingView(a, true);
        if (d != null) {
            d.setTexts(texts);
        }
    }

    public void orderingChanged() {
        if (mBtnOrdering != null) {
            mBtnOrdering.setText(Ordering.getActiveOrdering(getContext()) == Ordering.CREATED ? SellarenSigns.SIGN_ORDERING_TIME : SellarenSigns.SIGN_ORDERING_POPULARITY);
        }
    }
}
