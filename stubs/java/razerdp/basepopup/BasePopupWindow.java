/* Stand-in for BasePopup 2.x (razerdp.basepopup), which no registry serves: a full-window
 * android.widget.PopupWindow with a coloured mask and the subclass's content placed by gravity. */
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * The content comes from onCreateContentView, called in the constructor, so subclasses can look
 * up its views right after super(context). The popup covers the window with a mask; the content
 * sits in it by the popup gravity, either in the window or next to an anchor view.
 */
public abstract class BasePopupWindow {
    private final Context mContext;
    private final View mContentView;
    private final FrameLayout mMaskView;
    private final MaskPopup mPopup;
    private int mPopupGravity = Gravity.CENTER;
    private int mOffsetY;
    private boolean mOutSideDismiss = true;
    private boolean mBackPressEnable = true;
    private View mAnchor;

    public BasePopupWindow(Context context) {
        mContext = context;
        mMaskView = new FrameLayout(context);
        mMaskView.setBackgroundColor(0x8F000000);
        mContentView = onCreateContentView();
        // Taps on the content stay there; taps on the mask around it close the popup.
        mContentView.setClickable(true);
        mMaskView.addView(mContentView);
        mMaskView.setOnClickListener(v -> {
            if (mOutSideDismiss) {
                dismiss();
            }
        });
        mMaskView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeNextToAnchor());
        mPopup = new MaskPopup(mMaskView);
    }

    /** The content view: usually createPopupById(layout). */
    public abstract View onCreateContentView();

    /** Inflates the layout, keeping its layout_width/layout_height. */
    public View createPopupById(int layoutId) {
        return LayoutInflater.from(mContext).inflate(layoutId, new FrameLayout(mContext), false);
    }

    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return (T) mContentView.findViewById(id);
    }

    /** Where the content goes: in the window, or around the anchor (TOP = above it). */
    public void setPopupGravity(int popupGravity) {
        mPopupGravity = popupGravity;
    }

    /** Vertical shift of the content in pixels. */
    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }

    /** Colour of the mask behind the content. */
    public void setBackgroundColor(int color) {
        mMaskView.setBackgroundColor(color);
    }

    /** Whether a tap on the mask closes the popup. */
    public void setOutSideDismiss(boolean outSideDismiss) {
        mOutSideDismiss = outSideDismiss;
    }

    /** Whether back closes the popup; when not, back is swallowed while it shows. */
    public void setBackPressEnable(boolean backPressEnable) {
        mBackPressEnable = backPressEnable;
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    /** Shows the content in the window, placed by the popup gravity. */
    public void showPopupWindow() {
        mAnchor = null;
        FrameLayout.LayoutParams params = contentParams();
        params.gravity = mPopupGravity;
        mContentView.setLayoutParams(params);
        mContentView.setTranslationX(0);
        mContentView.setTranslationY(mOffsetY);
        show();
    }

    /** Shows the content next to the anchor, on the side the popup gravity names. */
    public void showPopupWindow(View anchorView) {
        mAnchor = anchorView;
        FrameLayout.LayoutParams params = contentParams();
        params.gravity = Gravity.TOP | Gravity.START;
        mContentView.setLayoutParams(params);
        show();
    }

    public void dismiss() {
        // Closes at once, with no animation; BasePopup first plays the dismiss animation the
        // subclass gives it.
        mPopup.dismissNow();
    }

    private FrameLayout.LayoutParams contentParams() {
        ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
        return lp == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) : new FrameLayout.LayoutParams(lp.width, lp.height);
    }

    private void show() {
        if (mPopup.isShowing()) {
            mMaskView.requestLayout();
            return;
        }
        Activity activity = findActivity(mContext);
        View parent = activity != null ? activity.getWindow().getDecorView() : mAnchor;
        if (parent == null) {
            return;
        }
        mPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /** Once laid out, moves the content beside the anchor, kept inside the mask. */
    private void placeNextToAnchor() {
        if (mAnchor == null) {
            return;
        }
        int[] anchor = new int[2];
        int[] mask = new int[2];
        mAnchor.getLocationOnScreen(anchor);
        mMaskView.getLocationOnScreen(mask);
        int ax = anchor[0] - mask[0];
        int ay = anchor[1] - mask[1];
        int w = mContentView.getWidth();
        int h = mContentView.getHeight();
        int x;
        int y;
        int horizontal = mPopupGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = mPopupGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            x = ax - w;
        } else if (horizontal == Gravity.RIGHT) {
            x = ax + mAnchor.getWidth();
        } else {
            x = ax + (mAnchor.getWidth() - w) / 2;
        }
        if (vertical == Gravity.TOP) {
            y = ay - h;
        } else if (vertical == Gravity.BOTTOM) {
            y = ay + mAnchor.getHeight();
        } else {
            y = ay + (mAnchor.getHeight() - h) / 2;
        }
        y += mOffsetY;
        x = Math.max(0, Math.min(x, mMaskView.getWidth() - w));
        y = Math.max(0, Math.min(y, mMaskView.getHeight() - h));
        mContentView.setTranslationX(x);
        mContentView.setTranslationY(y);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The window: full size, focusable so it gets back; back closes it only when enabled. */
    private class MaskPopup extends PopupWindow {
        MaskPopup(View mask) {
            super(mask, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setClippingEnabled(false);
        }

        /** Called by the popup window itself on back. */
        @Override
        public void dismiss() {
            if (mBackPressEnable) {
                super.dismiss();
            }
        }

        void dismissNow() {
            super.dismiss();
        }
    }
}
