/*
 * Receives WeChat SDK callbacks. Each intent, whether from creation or onNewIntent, is handed to
 * the app's shared IWXAPI, which calls back onReq or onResp on this activity. A successful login
 * authorization posts its code on the default EventBus. The page closes after every request or
 * response.
 */
package com.brasavia.college.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brasavia.college.CollegeApplication;
import com.brasavia.college.R;
import com.brasavia.lib_common.utils.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页: 授权成功时把 code 以 WeiXinEvent 发给登录页, 随即关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the latest launch rather than the first.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Nothing for this handler (or no API yet): close instead of showing an empty page.
        if (CollegeApplication.api == null || !CollegeApplication.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not acted on; the page just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            // Only a successful SendAuth response posts the code. A user cancel closes silently,
            // any other error shows wx_login_failed, and non-auth responses are ignored.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                EventBus.getDefault().post(new WeiXinEvent(((SendAuth.Resp) baseResp).code));
            } else if (baseResp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                ToastUtil.showToast(R.string.wx_login_failed);
            }
        }
        finish();
    }
}
