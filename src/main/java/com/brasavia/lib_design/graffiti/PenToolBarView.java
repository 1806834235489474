/*
 * Drawing tool bar that keeps the current pen mode, colour and size and reports user choices
 * through PenToolBarListener. Tapping a colour switches to pen mode, highlights that button, opens
 * a PenColorDialog anchored to it and reports the pen at once. Picking a size in the dialog
 * reports the pen again with the new size. The eraser, undo, long-press clear and screenshot
 * actions only notify the listener. The indicator row folds the function area away behind a
 * rotating arrow.
 */
package com.brasavia.lib_design.graffiti;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brasavia.lib_design.R;

import java.util.ArrayList;
import java.util.List;

public class PenToolBarView extends LinearLayout implements View.OnClickListener {

    /**
     * Holds PEN, ERASER or NONE; updateView highlights no button for NONE.
     */
    private String mCurrentPenMode;
    private String mCurrentColorMode;
    private int mCurrentSizeMode;
    /**
     * Created on the first colour tap and reused after that.
     */
    private PenColorDialog popupWindow;
    private View undoView;
    private View eraserView;
    private View mPenRed;
    private View mPenBlue;
    private View mPenYellow;
    /**
     * Only these four buttons can show a selection, so updateView never touches undo, screenshot
     * or the indicator.
     */
    private List<View> views;
    private RelativeLayout mRlPenFunction;
    private LinearLayout ll_indicator;
    private ImageView mImgIndicator;
    private View mScreenShot;
    private PenToolBarListener penToolBarListener;

    /**
     * Converts dp to pixels using the display density and truncates the result: 3.5 dp at density
     * 3 gives 10.5, returned as 10.
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
    /**
     * Set only through setMark or setValidate and read only through isMark.
     */
    private boolean isMark = false;



    public PenToolBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as the root attaches the layout's children here, so the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_pen_tool_bar, this);

        mImgIndicator = findViewById(R.id.indicator);
        ll_indicator = findViewById(R.id.ll_indicator);
        mRlPenFunction = findViewById(R.id.rl_pen_function);
        ll_indicator.setOnClickListener(this);

        undoView = findViewById(R.id.undo);
        eraserView = findViewById(R.id.eraser);
        mPenRed = findViewById(R.id.pen_red);
        mPenBlue = findViewById(R.id.pen_blue);
        mPenYellow = findViewById(R.id.pen_yellow);

        views = new ArrayList<>();
        views.add(eraserView);
        views.add(mPenRed);
        views.add(mPenBlue);
        views.add(mPenYellow);

        for (View view : views) {
            view.setOnClickListener(this);
        }

        mScreenShot = findViewById(R.id.screenshot);
        mScreenShot.setOnClickListener(this);

        undoView.setOnClickListener(this);
        // A long press clears everything. Returning true consumes it, so no undo click follows the
        // clear.
        undoView.setOnLongClickListener(v -> {
            if (penToolBarListener != null) {
                penToolBarListener.onClearClick();
            }
            return true;
        });
        // A double tap on undo shows a hint that a long press clears the strokes.
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Toast.makeText(getContext(), "长按撤销键可以清除笔迹哦~", Toast.LENGTH_SHORT).show();
                return super.onDoubleTap(e);
            }
        });
        // Returns false so the touch still reaches the click and long-click handlers; the detector
        // only watches the events.
        undoView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
        // Starts as a red pen at middle size, so updateView highlights the red button.
        mCurrentColorMode = PenConstant.RED;
        mCurrentSizeMode = PenConstant.MIDDLE;
        mCurrentPenMode = PenConstant.PEN;
        updateView();
    }

    public void hideScreenShotBtn() {
        mScreenShot.setVisibility(INVISIBLE);
    }

    public int getCurrentSizeMode() {
        return mCurrentSizeMode;
    }

    /**
     * Unlike the colour and mode setters, this does not call updateView, because size is not shown
     * on the bar; the value is used the next time the dialog opens or a pen is reported.
     */
    public void setCurrentSizeMode(int mCurrentSizeMode) {
        this.mCurrentSizeMode = mCurrentSizeMode;
    }

    public String getCurrentColorMode() {
        return mCurrentColorMode;
    }

    public void setCurrentColorMode(String mCurrentColorMode) {
        this.mCurrentColorMode = mCurrentColorMode;
        updateView();
    }

    public String getCurrentPenMode() {
        return mCurrentPenMode;
    }

    public void setCurrentPenMode(String mCurrentPenMode) {
        this.mCurrentPenMode = mCurrentPenMode;
        updateView();
    }


    public boolean isMark() {
        return isMark;
    }

    public void setMark(boolean mark) {
        isMark = mark;
    }

    public void toggleIndicator() {
        // Angles come from the current visibility: a visible area rotates the arrow from 0 to 180
        // and becomes GONE, and a hidden one rotates it from 180 to 0 and becomes VISIBLE.
        float fromDegrees = mRlPenFunction.getVisibility() == VISIBLE ? 0 : 180;
        float toDegrees = mRlPenFunction.getVisibility() == VISIBLE ? 180 : 0;
        ObjectAnimator ivAnimator = ObjectAnimator.ofFloat(mImgIndicator, "rotation", fromDegrees, toDegrees);
        ivAnimator.setDuration(200);
        ivAnimator.start();
        mRlPenFunction.setVisibility(mRlPenFunction.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }



    /**
     * Enables or disables the colour, undo and eraser controls together and stores the flag
     * through setMark. Disabled controls fade to 0.3 alpha, and undo and eraser switch to their
     * alternate icons. Screenshot and the indicator are left active.
     */
    public void setValidate(boolean validate) {
        setMark(validate);
        ImageView ivPenRed = findViewById(R.id.pen_red);
        ivPenRed.setEnabled(validate);
        ivPenRed.setAlpha(validate ? 1f : 0.3f);

        ImageView ivPenBlue = findViewById(R.id.pen_blue);
        ivPenBlue.setEnabled(validate);
        ivPenBlue.setAlpha(validate ? 1f : 0.3f);

        ImageView ivPenYellow = findViewById(R.id.pen_yellow);
        ivPenYellow.setEnabled(validate);
        ivPenYellow.setAlpha(validate ? 1f : 0.3f);
        if (undoView != null) {
            undoView.setEnabled(validate);
        }
        ImageView ivRevoke = findViewById(R.id.undoImg);
        ivRevoke.setImageResource(validate ? R.mipmap.icon_revoke : R.mipmap.icon_revoke_n);
        undoView.setAlpha(validate ? 1f : 0.3f);


        ImageView ivErasure = findViewById(R.id.eraserImg);
        findViewById(R.id.eraser).setEnabled(validate);
        ivErasure.setImageResource(validate ? R.mipmap.icon_erasure : R.mipmap.icon_erasure_n);
        findViewById(R.id.eraser).setAlpha(validate ? 1f : 0.3f);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        // Each colour tap sets pen mode before updateView, so the colour button is highlighted
        // instead of the eraser; the listener gets the current size right away, before any choice
        // in the dialog.
        if (resId == R.id.pen_red) {
            mCurrentColorMode = PenConstant.RED;
            mCurrentPenMode = PenConstant.PEN;
            updateView();
            showPopupWindow(v);
            if (penToolBarListener != null) {
                penToolBarListener.onPenClick(mCurrentColorMode, mCurrentSizeMode);
            }
        } else if (resId == R.id.pen_blue) {
            mCurrentColorMode = PenConstant.BLUE;
            mCurrentPenMode = PenConstant.PEN;
            updateView();
            showPopupWindow(v);
            if (penToolBarListener != null) {
                penToolBarListener.onPenClick(mCurrentColorMode, mCurrentSizeMode);
            }
        } else if (resId == R.id.pen_yellow) {
            mCurrentColorMode = PenConstant.YELLOW;
            mCurrentPenMode = PenConstant.PEN;
            updateView();
            showPopupWindow(v);
            if (penToolBarListener != null) {
                penToolBarListener.onPenClick(mCurrentColorMode, mCurrentSizeMode);
            }
        } else if (resId == R.id.eraser) {
            // Colour and size are kept, so the dialog opens with them when a colour is tapped
            // again.
            mCurrentPenMode = PenConstant.ERASER;
            updateView();
            if (penToolBarListener != null) {
                penToolBarListener.onEraserClick();
            }
        } else if (resId == R.id.undo) {
            // A long press is consumed by the long-click listener, so no undo click follows a
            // clear.
            if (penToolBarListener != null) {
                penToolBarListener.onUndoClick();
            }
        } else if (resId == R.id.ll_indicator) {
            toggleIndicator();
        } else if (resId == R.id.screenshot) {
            if (penToolBarListener != null) {
                penToolBarListener.onScreenShotClick();
            }
        }
    }

    private void showPopupWindow(View v) {
        // The listener writes the picked colour and size back here and reports them, so a size
        // pick leads to a second onPenClick after the one sent by the tap.
        if (popupWindow == null) {
            popupWindow = new PenColorDialog(getContext());
            popupWindow.setPenColorSelectorListener((key, size) -> {
                mCurrentColorMode = key;
                mCurrentSizeMode = size;
                if (penToolBarListener != null) {
                    penToolBarListener.onPenClick(mCurrentColorMode, mCurrentSizeMode);
                }
            });
        }
        // The dialog opens with the current colour and size, anchored to the tapped button.
        popupWindow.customShow(mCurrentColorMode, mCurrentSizeMode, v);
    }

    private void updateView() {
        for (View view : views) {
            view.setSelected(false);
        }
        // The mode must not be null here; NONE or any unknown mode leaves every button unselected.
        if (mCurrentPenMode.equals(PenConstant.PEN)) {
            switch (mCurrentColorMode) {
                case PenConstant.RED:
                    mPenRed.setSelected(true);
                    break;
                case PenConstant.BLUE:
                    mPenBlue.setSelected(true);
                    break;
                case PenConstant.YELLOW:
                    mPenYellow.setSelected(true);
                    break;
                default:
            }
        } else if (mCurrentPenMode.equals(PenConstant.ERASER)) {
            eraserView.setSelected(true);
        }
    }

    /**
     * The bar keeps no strokes, so the implementor carries out pen changes, erase, undo, clear and
     * screenshot.
     */
    public interface PenToolBarListener {
        void onPenClick(String key, int size);

        void onEraserClick();

        void onUndoClick();

        void onClearClick();

        void onScreenShotClick();
    }

    public void setPenToolBarListener(PenToolBarListener penToolBarListener) {
        this.penToolBarListener = penToolBarListener;
    }
}
