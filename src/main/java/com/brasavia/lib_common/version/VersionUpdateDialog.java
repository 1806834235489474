/*
 * Centered popup that shows a version's release notes, its version name, and either a
 * ready-to-install note or the download size, with update, cancel and close buttons. The helper
 * builds it once and calls customShow for each version to display. The update button dismisses it
 * and hands the stored VersionModel back to helper.appUpdate. The size comes from
 * FileUtils.getFileLength on a background scheduler and is appended to the info text when it
 * arrives; mDisposable keeps at most one such lookup running.
 */
package com.brasavia.lib_common.version;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.lib_common.R;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.RxTransformer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;

import razerdp.basepopup.BasePopupWindow;

public class VersionUpdateDialog extends BasePopupWindow implements View.OnClickListener {
    private TextView mTextViewMessage;
    private TextView mBtnUpdate;
    private TextView mTvCancel;
    private TextView mTvVersionCode;
    private VersionUpdateHelper helper;
    private VersionModel mVersion;
    private Disposable mDisposable;

    public VersionUpdateDialog(Context context, VersionUpdateHelper helper) {
        super(context);
        this.helper = helper;
        setPopupGravity(Gravity.CENTER);
        // ARGB colour: alpha 0x66 (about 40%) over black dims the screen behind the popup.
        setBackgroundColor(Color.parseColor("#66000000"));
        mBtnUpdate = findViewById(R.id.btn_update);
        mTvCancel = findViewById(R.id.btn_cancel);
        mTextViewMessage = findViewById(R.id.tv_version_message);
        mTvVersionInfo = findViewById(R.id.tv_version_info);
        mIvClose = findViewById(R.id.iv_version_close);
        mTvVersionCode = findViewById(R.id.tv_version_code);
        // Lets long release notes scroll inside the text view.
        mTextViewMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        mBtnUpdate.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            dismiss();
            // The button stays disabled so repeated taps can't start more downloads; customShow
            // enables it again.
            mBtnUpdate.setEnabled(false);
            helper.appUpdate(mVersion);

        } else if (id == R.id.btn_cancel || id == R.id.iv_version_close) {
            dismiss();
        }
    }

    private TextView mTvVersionInfo;
    private ImageView mIvClose;

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_version_update);
    }

    public void customShow(VersionModel mVersion) {
        this.mVersion = mVersion;
        // Re-enables the button an earlier update click disabled.
        mBtnUpdate.setEnabled(true);
        mTextViewMessage.setText(getDisplayMessage(mVersion.getDisplaymessage()));
        mTvVersionCode.setText(String.format("V%s", mVersion.getVersionname()));
        // The local file check picks both the button label and whether the size lookup runs.
        if (mVersion.isApkDownload()) {
            mTvVersionInfo.setText("已在WIFI环境为您下载好安装包");
            mBtnUpdate.setText("直接更新");
        } else {
            mBtnUpdate.setText("下载安装");
            mTvVersionInfo.setText("安装包大小为:");
            // getDownloadurl already applies addAliYunUrlIfNeed.
            getApkSize(mVersion.getDownloadurl());
        }
        showPopupWindow();
    }

    private String getDisplayMessage(String data) {
        // Splits on "##" and puts each non-empty piece on its own line, e.g. "A##B####C" gives
        // "A", "B", "", "C" and returns "A\nB\nC\n".
        String[] versionInfo = data.split("##");
        StringBuilder updateInfo = new StringBuilder();
        for (String str : versionInfo) {
            if (!str.isEmpty()) {
                updateInfo.append(str).append("\n");
            }
        }
        return updateInfo.toString();
    }

    private void getApkSize(String url) {
        // While an earlier lookup is still running, no new one starts.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        mDisposable = Observable.just(url)
                .map(FileUtils::getFileLength)
                .compose(RxTransformer.switchSchedulers())
                .subscribe(aLong -> {
                    // A length of zero or less appends nothing, leaving only the label. Example:
                    // 5242880 bytes is 5.0 MB and prints "(5.00MB)"; with the ".00" pattern a
                    // value under 1 prints without a leading zero, e.g. 0.5 gives ".50".
                    if (aLong > 0) {
                        float value = (float) (aLong * 1.0 / (1024 * 1024));
                        DecimalFormat format = new DecimalFormat(".00");
                        String fileLength = format.format(value);
                        // Appends because customShow has just set the base label text.
                        mTvVersionInfo.append(String.format("(%sMB)", fileLength));
                    }
                }, throwable -> {
                });
    }
}
