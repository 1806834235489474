/*
 * Shows a web page inside a fragment under a title bar, taking the URL and title from the
 * arguments that newInstance stores. initView wires the back icon to the activity's back handling,
 * sets up the WebView, and starts loading. A WebChromeClient moves the progress bar and, when no
 * title was passed in, copies each page's title into the bar. onBackPressedSupport steps back
 * through the page history before leaving. onDestroyView destroys the WebView and clears the
 * field, so later back presses go straight to the base class.
 */
package com.brasavia.college.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.lib_design.base.BaseFragment;

/**
 * 网页页面: 标题栏加 WebView, 返回键先在网页内后退
 */
public class BrowserFragment extends BaseFragment {

    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_TITLE = "KEY_TITLE";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTvTitle;

    public static BrowserFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString(KEY_TITLE, title);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    protected void initView() {
        // The empty defaults leave the page blank and let the page's own title show when no
        // arguments were set.
        String url = "";
        String title = "";
        if (getArguments() != null) {
            url = getArguments().getString(KEY_URL);
            title = getArguments().getString(KEY_TITLE);
        }
        mTvTitle = findViewById(R.id.tv_title);
        mTvTitle.setText(title);
        mProgressBar = findViewById(R.id.pb_browser);
        findViewById(R.id.iv_back).setOnClickListener(v -> _mActivity.onBackPressed());
        mWebView = findViewById(R.id.web_view);
        // Links open inside this page rather than in another browser.
        mWebView.setWebViewClient(new WebViewClient());
        // This is read once here. A null or empty title, as from newInstance(url, null), lets a
        // page titled "News" put "News" in the bar.
        final boolean fixedTitle = !TextUtils.isEmpty(title);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The bar hides once loading reports 100 and reappears when a new load reports
                // less.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Without a given title the page's own title is shown.
                if (!fixedTitle) {
                    mTvTitle.setText(pageTitle);
                }
            }
        });
        // With no URL the WebView stays blank instead of loading an empty address.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Once onDestroyView has cleared the field, back goes straight to the base class.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            // Clearing the field keeps onBackPressedSupport from touching the destroyed view.
            mWebView = null;
        }
        super.onDestroyView();
    }
}
