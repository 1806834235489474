/*
 * Edits the two addresses that HttpPath keeps. onCreate fills the fields with the current server
 * URL and the saved OSS endpoint. save checks both entries before writing either, so one bad entry
 * saves nothing. A successful save shows a toast and closes the screen.
 */
package com.brasavia.lib_common.config.environment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.brasavia.lib_common.R;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.ToastUtil;

import okhttp3.HttpUrl;

/**
 * 输入并保存服务器地址和 OSS 地址; 之后的请求都发往保存的地址.
 */
public class EnvironmentConfigActivity extends Activity {
    private EditText mEtBaseUrl;
    private EditText mEtOssEndpoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_config);
        mEtBaseUrl = findViewById(R.id.et_base_url);
        mEtOssEndpoint = findViewById(R.id.et_oss_endpoint);
        // getUrl falls back to DEFAULT_URL, so the field shows that when nothing is saved, and
        // saving it unchanged stores it explicitly.
        mEtBaseUrl.setText(HttpPath.getUrl());
        // shows the saved endpoint; empty means the code's own OSS endpoint
        mEtOssEndpoint.setText(HttpPath.getOssEndpoint(""));
        findViewById(R.id.btn_env_save).setOnClickListener(v -> save());
    }

    private void save() {
        String baseUrl = mEtBaseUrl.getText().toString().trim();
        String oss = mEtOssEndpoint.getText().toString().trim();
        // an empty base URL goes back to the default
        if (!TextUtils.isEmpty(baseUrl) && HttpUrl.parse(baseUrl) == null) {
            mEtBaseUrl.setError(getString(R.string.env_url_invalid));
            return;
        }
        if (!TextUtils.isEmpty(oss) && HttpUrl.parse(oss) == null) {
            mEtOssEndpoint.setError(getString(R.string.env_url_invalid));
            return;
        }
        HttpPath.setUrl(baseUrl);
        HttpPath.setOssEndpoint(oss);
        ToastUtil.showToast(getString(R.string.env_saved));
        finish();
    }
}
