/*
 * Popup shown above a pen button that offers three stroke sizes in a colour the caller picks.
 * customShow stores the colour and size, loads that colour's drawables into the three images,
 * marks the chosen size as selected and then shows the popup. A tap picks a size, refreshes the
 * images, reports colour and size to the listener and dismisses the popup. The colour is never
 * changed here; it is only sent back.
 */
package com.brasavia.lib_design.graffiti;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.brasavia.lib_design.R;

import razerdp.basepopup.BasePopupWindow;

public class PenColorDialog extends BasePopupWindow implements View.OnClickListener {
    /**
     * These defaults hold only until customShow overwrites them.
     */
    private String colorMode = PenConstant.RED;
    private int sizeMode = PenConstant.MIDDLE;
    private ImageView smallImageView;
    private ImageView middleImageView;
    private ImageView largeImageVIew;
    private PenColorSelectorListener penColorSelectorListener;

    /**
     * The size views are looked up right after super, so the layout from onCreateContentView must
     * already exist once super returns.
     */
    public PenColorDialog(Context context) {
        super(context);
        setPopupGravity(Gravity.TOP);
        // A negative Y offset moves the popup up by 10 from where the gravity places it.
        setOffsetY(-10);
        setBackgroundColor(Color.TRANSPARENT);
        smallImageView = findViewById(R.id.small);
        middleImageView = findViewById(R.id.middle);
        largeImageVIew = findViewById(R.id.large);
        largeImageVIew.setOnClickListener(this);
        middleImageView.setOnClickListener(this);
        smallImageView.setOnClickListener(this);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_pen_color_selector);
    }

    public void customShow(String key, int sizeMode, View view) {
        this.colorMode = key;
        this.sizeMode = sizeMode;
        updateView();
        showPopupWindow(view);
    }

    private void updateView() {
        // A colour other than the three constants matches no case and leaves the previous images
        // in place; a null colour would throw when switched on.
        switch (colorMode) {
            case PenConstant.RED:
                smallImageView.setImageResource(R.drawable.selector_small_red);
                middleImageView.setImageResource(R.drawable.selector_middle_red);
                largeImageVIew.setImageResource(R.drawable.selector_large_red);
                break;
            case PenConstant.BLUE:
                smallImageView.setImageResource(R.drawable.selectorsmall_blue);
                middleImageView.setImageResource(R.drawable.selector_middle_blue);
                largeImageVIew.setImageResource(R.drawable.selector_large_blue);
                break;
            case PenConstant.YELLOW:
                smallImageView.setImageResource(R.drawable.selector_small_yellow);
                middleImageView.setImageResource(R.drawable.selector_middle_yellow);
                largeImageVIew.setImageResource(R.drawable.selector_large_yellow);
                break;
        }

        // Exactly one size image ends up selected, for example MIDDLE (8) selects only the middle
        // image; a value outside the three sizes leaves the selection unchanged.
        switch (sizeMode) {
            case PenConstant.LARGE:
                largeImageVIew.setSelected(true);
                middleImageView.setSelected(false);
                smallImageView.setSelected(false);
                break;
            case PenConstant.MIDDLE:
                largeImageVIew.setSelected(false);
                middleImageView.setSelected(true);
                smallImageView.setSelected(false);
                break;
            case PenConstant.SMALL:
                largeImageVIew.setSelected(false);
                middleImageView.setSelected(false);
                smallImageView.setSelected(true);
                break;
            default:
        }
    }

    @Override
    public void onClick(View view) {
        // An unrecognised id keeps the current size, but the listener is still called and the
        // popup still closes.
        int resId = view.getId();
        if (resId == R.id.large) {
            sizeMode = PenConstant.LARGE;
        } else if (resId == R.id.middle) {
            sizeMode = PenConstant.MIDDLE;
        } else if (resId == R.id.small) {
            sizeMode = PenConstant.SMALL;
        }
        updateView();
        if (penColorSelectorListener != null) {
            penColorSelectorListener.onPenColorSelectorClick(colorMode, sizeMode);
        }
        // Dismissed after the listener runs, so the owner has the new size before the popup goes
        // away.
        dismiss();
    }


    /**
     * Receives the unchanged colour string and the chosen size value.
     */
    public interface PenColorSelectorListener {
        void onPenColorSelectorClick(String key, int sizeMode);
    }

    public void setPenColorSelectorListener(PenColorSelectorListener penColorSelectorListener) {
        this.penColorSelectorListener = penColorSelectorListener;
    }
}
