/*
 * Runs the reset-password screen, reusing the registration layout with a new title and button
 * text. The three input views report each change through onTextChange, which keeps copies of the
 * text only to recolour the confirm button. Tapping the code button in the code input fetches a
 * safe id and then asks the server to send a verification code. That safe id is kept in safeId.
 * The confirm button sends it with the phone and code to be checked, and then sends the new
 * password. On success the phone number goes back as the fragment result.
 */
package com.brasavia.college.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.coorchice.library.SuperTextView;
import com.brasavia.college.R;
import com.brasavia.college.login.register.SafeCodeResponse;
import com.brasavia.college.login.view.InputView;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.BaseResponse;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.utils.Md5Util;
import com.brasavia.lib_common.utils.RegexUtils;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.rxjava.rxlife.RxLife;

import io.reactivex.disposables.Disposable;

import java.util.Objects;

/**
 * Acts as the click listener for the back and confirm views and as the listener for text changes
 * and code-button taps in the three input views.
 */
public class ResetPassFragment extends BaseFragment implements View.OnClickListener, InputView.IInputListener {

    private InputView mIvPhone, mIvCode, mIvPsw;
    private SuperTextView mTvRegister;
    /**
     * Latest text from each input view, used only by checkBtnState; the submit path reads the
     * views directly instead.
     */
    private String mPhone, mCode, mPsw;

    public static ResetPassFragment newInstance() {
        Bundle args = new Bundle();
        ResetPassFragment fragment = new ResetPassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        mTvRegister = findViewById(R.id.tv_register);

        mIvPhone = findViewById(R.id.iv_phone_input);
        mIvCode = findViewById(R.id.iv_code_input);
        mIvPsw = findViewById(R.id.iv_psd_input);

        ((TextView) findViewById(R.id.tv_register_title)).setText("重设密码");
        // The title and button text are set here because the layout is shared with the
        // registration screen.
        mTvRegister.setText("确定");

        mTvRegister.setOnClickListener(this);
        mIvPhone.setInputListener(this);
        mIvCode.setInputListener(this);
        mIvPsw.setInputListener(this);

        // All three cached strings are still null at this point, so the button starts with the
        // incomplete colour.
        checkBtnState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                pop();
                break;
            }
            case R.id.tv_register: {
                beginResetPassword();
                break;
            }
        }
    }

    @Override
    public void onTextChange(String input, int type) {
        // The type tells which input view changed, so each field only updates its own cached
        // string.
        if (type == InputView.REGISTER_CODE) {
            mCode = input;
        } else if (type == InputView.REGISTER_PHONE) {
            mPhone = input;
            // The code button in the code input is highlighted only while the phone text is a full
            // mobile number.
            mIvCode.toggleFuncCodeTextColor(RegexUtils.isMobileExact(input));
        } else if (type == InputView.REGISTER_PSW) {
            mPsw = input;
        }
        checkBtnState();
    }

    private void checkBtnState() {
        // For example, if the phone and code are filled in but the password is empty, the button
        // gets the incomplete colour; it only changes colour and does not block clicks.
        boolean canCheck = !TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mCode) && !TextUtils.isEmpty(mPsw);
        if (canCheck) {
            mTvRegister.setSolid(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.text_check));
        } else {
            mTvRegister.setSolid(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.line_un_complete));
        }
    }

    @Override
    public void onClick(InputView view, int type) {
        // Only the code input's button starts a request; taps of other types are ignored.
        if (type == InputView.REGISTER_CODE) {
            getCheckCode();
        }
    }

    /**
     * Holds the running reset request so that a second tap cannot start another one.
     */
    private Disposable mDisposableReset;

    private void beginResetPassword() {
        // A disposable that exists but is not disposed means a request is in flight, so the tap is
        // dropped.
        if (mDisposableReset != null && !mDisposableReset.isDisposed()) {
            return;
        }
        // Text is read and trimmed here rather than taken from the cached fields, so leading or
        // trailing spaces never reach the server.
        String phone = mIvPhone.getText().trim();
        String code = mIvCode.getText().trim();
        String psw = mIvPsw.getText().trim();
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtil.showToast("请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast("请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(psw)) {
            ToastUtil.showToast("请输入密码");
            return;
        }
        // Disables the root view while the request runs, and doFinally enables it again after
        // success, error or disposal.
        mRootView.setEnabled(false);
        // Checks the phone and code against the safe id from getCheckCode, then flat-maps into the
        // password reset, which sends the same password twice. RxLife binds the chain to this
        // fragment's lifecycle.
        mDisposableReset = HttpOkGoHelper.get(HttpPath.checkMobileCode())
                .setShowLoading(true)
                .addQueryParameter("guid", safeId)
                .addQueryParameter("mobile", phone)
                .addQueryParameter("mobilecode", code)
                .start(BaseResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .flatMap(baseResponse ->
                        HttpOkGoHelper.get(HttpPath.resetPassWordByMobile())
                                .addQueryParameter("mobile", phone)
                                .addQueryParameter("guid", safeId)
                                .addQueryParameter("password", psw)
                                .addQueryParameter("repassword", psw)
                                .addQueryParameter("userType", "2")
                                .start(BaseResponse.class))
                .doFinally(() -> mRootView.setEnabled(true))
                .as(RxLife.as(this))
                .subscribe(response -> {
                    // Only reached after both requests succeed; any failure in either one shows
                    // its message in a toast instead.
                    ToastUtil.showToast("密码重置成功!");
                    Bundle result = new Bundle();
                    result.putString(LoginConstant.KEY_PHONE, phone);
                    setFragmentResult(Activity.RESULT_OK, result);
                    pop();
                }, throwable -> ToastUtil.showToast(throwable.getMessage()));
    }

    private Disposable mDisposableCode;
    /**
     * Safe id from the last code request, shared between getCheckCode and the reset request; it
     * stays empty until a code has been requested.
     */
    private String safeId = "";

    private void getCheckCode() {
        if (mDisposableCode != null && !mDisposableCode.isDisposed()) {
            return;
        }
        // Clears the previous id first, so a failed fetch does not leave an old id behind for the
        // reset request.
        safeId = "";
        mIvCode.setEnabled(false);
        // Two chained requests without the token parameter: the first returns the safe id, the
        // second sends the code to the phone typed at that moment.
        mDisposableCode = HttpOkGoHelper.get(HttpPath.getSafeId())
                .setShowLoading(true)
                .removeQueryParameter("token")
                .start(SafeCodeResponse.class)
                .flatMap(safeCodeResponse -> {
                    // Stores the id on the field so that beginResetPassword can send it later.
                    safeId = safeCodeResponse.data;
                    // the server checks the safe id against its salted MD5
                    String guidEncrypted = Md5Util.getContentMD5(safeId + "GUID_SALT_PLACEHOLDER");
                    // isRegister is 0 here, while the registration screen sends 1 to the same
                    // endpoint.
                    return HttpOkGoHelper.get(HttpPath.getCheckCode())
                            .addQueryParameter("mobile", mIvPhone.getText().trim())
                            .addQueryParameter("guid", safeId)
                            .addQueryParameter("isRegister", "0")
                            .addQueryParameter("guidEncrypted", guidEncrypted)
                            .removeQueryParameter("token")
                            .start(BaseResponse.class);
                })
                .compose(RxTransformer.switchSchedulers())
                .doFinally(() -> mIvCode.setEnabled(true))
                .as(RxLife.as(this))
                .subscribe(commonResponse -> {
                    ToastUtil.showToast("验证码已发送");
                    // Starts the countdown on the code button only after the server reports the
                    // code as sent.
                    mIvCode.beginCountDown();
                }, throwable -> ToastUtil.showToast(throwable.getMessage()));
    }

}
