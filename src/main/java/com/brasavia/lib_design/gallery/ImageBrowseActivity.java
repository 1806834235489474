/*
 * Full-screen pager for the images sent by Gallery. It opens on the passed position and draws a
 * dot indicator bound to the pager. The adapter is told the selected page on every selection. Once
 * scrolling settles, the adapter's previous position is passed to its updatePhotoView if it
 * differs from the current page.
 */
package com.brasavia.lib_design.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.DimenRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.lib_design.R;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

public class ImageBrowseActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private final static String TAG = ImageBrowseActivity.class.getName();
    private ViewPageAdapter adapter;
    private ViewPager vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browse);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
    }

    private void initView() {
        vp = findViewById(R.id.viewPager);
        List<MultiImage> images = getIntent().getParcelableArrayListExtra(Gallery.KEY_IMAGES);
        int position = getIntent().getIntExtra(Gallery.KEY_POSITION, 0);
        // With no list, or an empty one, the screen stays blank: no adapter is set, no page
        // listener is added, and adapter stays null.
        if (images == null || images.isEmpty()) {
            return;
        }
        adapter = new ViewPageAdapter(this, images);
        vp.setAdapter(adapter);
        // The adapter is set first so the requested page exists; the position is not range-checked
        // here.
        vp.setCurrentItem(position);
        vp.addOnPageChangeListener(this);
        // Told directly, because the page listener is added only after setCurrentItem and would
        // not report this first page.
        adapter.setPosition(position);

        MagicIndicator magicIndicator = findViewById(R.id.magic_indicator);
        DummyCircleNavigator navigator = new DummyCircleNavigator(this, true);
        // One dot per image, for example five dots for five images.
        navigator.setCircleCount(images.size());
        navigator.setCircleSpacing(dp2px(R.dimen.dp_10));
        navigator.setRadius(dp2px(R.dimen.dp_3_5));
        navigator.setNormalColor(Color.parseColor("#A6A6A6"));
        navigator.setCircleColor(Color.WHITE);
        magicIndicator.setNavigator(navigator);
        // Forwards pager scroll and selection events to the indicator so the dots follow swipes.
        ViewPagerHelper.bind(magicIndicator, vp);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        adapter.setPosition(position);
    }

    private float mCurrentIndexX;

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only once scrolling stops, so the page left behind is updated after the swipe ends
        // rather than mid-drag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (adapter.getPrePosition() != vp.getCurrentItem()) {
                adapter.updatePhotoView(adapter.getPrePosition());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a dimension resource id, not a dp value, and returns its size in whole pixels.
     */
    public int dp2px(@DimenRes int id) {
        return getResources().getDimensionPixelSize(id);
    }
}
