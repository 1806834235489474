/*
 * Drives the password and WeChat login screen: it restores saved credentials, keeps the login
 * button enabled only while both fields hold text, and requires the agreement box to be ticked
 * before submitting. A password login goes through toLogin, whose result opens school binding when
 * the user has no school name, opens MainActivity otherwise, or falls back to offline entry when
 * the network fails and the typed credentials match the cached ones. WeChat login has two steps:
 * sendOauthRequest asks WeChat for authorization, and a code delivered later in a WeiXinEvent on
 * EventBus is passed to weiXinLogin. The fragment is registered with EventBus from initView until
 * onDestroyView, so events posted outside that window are not received.
 */
package com.brasavia.college.login;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.coorchice.library.SuperTextView;
import com.brasavia.college.CollegeApplication;
import com.brasavia.college.R;
import com.brasavia.college.browser.AgreementHelper;
import com.brasavia.college.login.register.RegisterFragment;
import com.brasavia.college.login.school.BindSchoolFragment;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.wxapi.WeiXinEvent;
import com.brasavia.lib_common.config.environment.EnvironmentSwitcher;
import com.brasavia.lib_common.http.NetWorkThrowable;
import com.brasavia.lib_common.user.LoginUserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.AppUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.SpanUtils;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.rxjava.rxlife.RxLife;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.reactivex.disposables.Disposable;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag used for the login outcome messages below.
     */
    public static final String TAG = "LoginFragment";
    private TextView mTvNamePrompt;
    private TextView mTvPwdPrompt;
    private TextView mTvNameHint;
    private TextView mTvPwdHint;
    private TextView mTvpwd;
    private ImageView mIvNameClean;
    private ImageView mIvPswClean;
    private SuperTextView mStvRememberPwd;
    private EditText mEtName;
    private View mNameLine;
    private View mPswLine;
    private EditText mEtPwd;
    private TextView mTvUserAgree;
    private ImageView mIvBox;
    private SuperTextView tv_Login;
    /**
     * Subscription of the password login in flight; toLogin checks it to drop a second request
     * while one is running, and onStop disposes it.
     */
    private Disposable disposable;
    /**
     * Same in-flight guard for the WeChat login; onStop does not dispose this one, so it is left
     * to the RxLife binding.
     */
    private Disposable mDisposableWeiXinLogin;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initView() {
        // Guarded so that a repeated call on the same instance does not register twice, which
        // EventBus rejects with an exception; onDestroyView undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mEtName = findViewById(R.id.et_nameInput);
        mEtPwd = findViewById(R.id.et_pwdInput);
        mIvNameClean = findViewById(R.id.iv_clean_name);
        mIvPswClean = findViewById(R.id.iv_clean_pwd);
        mNameLine = findViewById(R.id.view_line_name);
        mPswLine = findViewById(R.id.view_line_pwd);
        mTvpwd = findViewById(R.id.tv_pwd);
        mTvNamePrompt = findViewById(R.id.tv_phone_prompt);
        mTvPwdPrompt = findViewById(R.id.tv_psd_prompt);
        mTvNameHint = findViewById(R.id.tv_phone_hint);
        mTvPwdHint = findViewById(R.id.tv_pwd_hint);
        tv_Login = mRootView.findViewById(R.id.tv_Login);
        TextView tv_register = mRootView.findViewById(R.id.tv_register);
        mStvRememberPwd = findViewById(R.id.tv_remember_pwd);
        TextView tv_LoginByWeiXin = findViewById(R.id.tv_weixin_login);
        mIvBox = findViewById(R.id.iv_box);
        mTvUserAgree = findViewById(R.id.tv_user_agree);
        // Every clickable view shares onClick, which dispatches on the view id.
        mStvRememberPwd.setOnClickListener(this);
        tv_Login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_LoginByWeiXin.setOnClickListener(this);
        mTvpwd.setOnClickListener(this);
        mIvPswClean.setOnClickListener(this);
        mIvNameClean.setOnClickListener(this);
        mIvBox.setOnClickListener(this);
        // Order matters: initState fills the fields before its text watchers exist, so
        // checkLoginButtonState must run last to set the button for any restored text.
        initUserAgreen();
        initState();
        checkLoginButtonState();
    }

    // 登陆协议显示效果
    private void initUserAgreen() {
        // Both spans ignore rapid repeat taps via TimeUtils.isFastClick and open the online page
        // with the activity's current requested orientation; getActivity is required non-null, so
        // a tap while detached throws.
        ClickableSpan userAgreen = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (TimeUtils.isFastClick()) {
                    return;
                }
                AgreementHelper.startOnlineUserAgreement(mContext, Objects.requireNonNull(getActivity()).getRequestedOrientation());
            }
        };
        ClickableSpan privacyPlicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (TimeUtils.isFastClick()) {
                    return;
                }
                AgreementHelper.startOnlinePrivacyPolicy(mContext, Objects.requireNonNull(getActivity()).getRequestedOrientation());
            }
        };
        // A transparent highlight stops the text view from tinting a span when it is tapped.
        mTvUserAgree.setHighlightColor(getResources().getColor(R.color.transparent));
        // Builds the agreement sentence with the two document names in the link color, each bound
        // to its span above, joined by plain-colored text.
        SpanUtils.with(mTvUserAgree)
                .append("登录即代表你同意")
                .setForegroundColor(Color.parseColor("#636375"))
                .append("用户服务协议")
                .setForegroundColor(Color.parseColor("#0299FF"))
                .setClickSpan(userAgreen)
                .append("、")
                .setForegroundColor(Color.parseColor("#636375"))
                .append("隐私政策")
                .setForegroundColor(Color.parseColor("#0299FF"))
                .setClickSpan(privacyPlicy).create();
        // Restores the agreement checkbox from preferences; onClick writes it back on every
        // toggle.
        setUserAgreenSelect(SPManager.getUserAgreen());
    }


    /**
     * Sets the default field state, restores the saved account, and attaches the watchers and
     * focus listeners that keep hints, icons and the login button in step with the text.
     */
    private void initState() {
        // Remember password starts checked, so the password is saved on the next successful login
        // unless the user unchecks it.
        mStvRememberPwd.setSelected(true);
        mStvRememberPwd.setDrawable(R.mipmap.icon_select);
        mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mTvpwd.setText(R.string.forget_password);
        mTvpwd.setVisibility(View.VISIBLE);
        // These IME flags keep the keyboard from switching to the full-screen extract editor, for
        // example in landscape, so the login layout stays visible while typing.
        mEtName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mEtPwd.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Restored before the watchers below are attached, so this setText does not toggle the
        // icons; initView updates the button afterwards.
        LoginUserBean userInfoBean = SPManager.getLoginUserBean();
        if (userInfoBean != null) {
            setEditTextState(userInfoBean.getUsername(), userInfoBean.getPassword());
        }
        mEtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every edit; clearing the name to length 0 hides its clear icon and
                // disables login.
                checkLoginButtonState();
                if (s.toString().length() == 0) {
                    mIvNameClean.setVisibility(View.GONE);
                } else {
                    mIvNameClean.setVisibility(View.VISIBLE);
                }
            }
        });
        mEtPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password icon and the forget-password link take turns: an empty field shows
                // the link, any text shows the icon instead.
                checkLoginButtonState();
                if (s.toString().length() == 0) {
                    mIvPswClean.setVisibility(View.GONE);
                    mTvpwd.setVisibility(View.VISIBLE);
                } else {
                    mIvPswClean.setVisibility(View.VISIBLE);
                    mTvpwd.setVisibility(View.GONE);
                }
            }
        });
        // A focused field gets the focus line color and its prompt; the placeholder hint shows
        // only when the field is unfocused and empty, so leaving an empty name field brings the
        // hint back.
        mEtName.setOnFocusChangeListener((v, hasFocus) -> {
            mNameLine.setBackgroundColor(Color.parseColor(hasFocus ? "#0299FF" : "#D3DFEF"));
            mTvNamePrompt.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            mTvNameHint.setVisibility(hasFocus || mEtName.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
        });
        mEtPwd.setOnFocusChangeListener((v, hasFocus) -> {
            mPswLine.setBackgroundColor(Color.parseColor(hasFocus ? "#0299FF" : "#D3DFEF"));
            mTvPwdPrompt.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            mTvPwdHint.setVisibility(hasFocus || mEtPwd.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
        });
        // Long-pressing the title opens the environment configuration screen; returning true
        // consumes the press so no click follows it.
        findViewById(R.id.tv_login_title).setOnLongClickListener(v -> {
            EnvironmentSwitcher.startConfigActivity(mContext);
            return true;
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in initView so WeiXinEvent posts stop reaching this
        // fragment once its view is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Both the register and reset-password screens are started with REQUEST_CODE_REGISTER, so
        // an OK result from either puts the returned phone number into the account field; data is
        // read without a null check, so an OK result must carry a bundle.
        if (requestCode == LoginConstant.REQUEST_CODE_REGISTER && resultCode == Activity.RESULT_OK) {
            mEtName.setText(data.getString(LoginConstant.KEY_PHONE));
        }
    }

    /**
     * Called only from initState. The name hint is hidden whenever a saved user exists; the
     * remember box and password hint change only when a password was stored, which toLogin does
     * only if remember was checked.
     */
    private void setEditTextState(String username, String password) {
        mEtName.setText(username);
        mEtPwd.setText(password);
        mTvNameHint.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(password)) {
            mStvRememberPwd.setSelected(true);
            mStvRememberPwd.setDrawable(R.mipmap.icon_select);
            mTvPwdHint.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the raw text, not the trimmed one: a name of only spaces enables the button, and
     * checkError then rejects it after trimming on submit.
     */
    private void checkLoginButtonState() {
        boolean enabled = !TextUtils.isEmpty(mEtName.getText()) &&
                !TextUtils.isEmpty(mEtPwd.getText());
        tv_Login.setEnabled(enabled);
        tv_Login.setSolid(Color.parseColor(enabled ? "#0199FF" : "#D5D5D5"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing the name also clears the password; the watchers then hide both icons, show
            // the forget link and disable login.
            case R.id.iv_clean_name:
                mEtName.setText("");
                mEtPwd.setText("");
                mEtName.requestFocus();
                mTvPwdHint.setVisibility(View.VISIBLE);
                break;
            // This icon toggles password visibility rather than clearing: selected means plain
            // text is showing, so a tap masks the text again, and vice versa.
            case R.id.iv_clean_pwd:
                mEtPwd.requestFocus();
                boolean select1 = mIvPswClean.isSelected();
                if (select1) {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the transformation change.
                mEtPwd.setSelection(mEtPwd.length());
                mIvPswClean.setSelected(!select1);
                break;
            case R.id.tv_pwd:
                // Reset password reuses REQUEST_CODE_REGISTER, so onFragmentResult handles its
                // result the same way as a registration.
                startForResult(ResetPassFragment.newInstance(), LoginConstant.REQUEST_CODE_REGISTER);
                break;
            case R.id.tv_remember_pwd:
                // Only toggles the UI; toLogin reads this selection on success to decide whether
                // the password is saved.
                boolean select = !mStvRememberPwd.isSelected();
                mStvRememberPwd.setSelected(select);
                mStvRememberPwd.setDrawable(select ? R.mipmap.icon_select : R.mipmap.icon_unselected);
                break;
            case R.id.iv_box:
                // Saved at once, so the choice survives a restart even without a login.
                boolean boxselect = !mIvBox.isSelected();
                setUserAgreenSelect(boxselect);
                SPManager.saveUserAgreen(boxselect);
                break;
            case R.id.tv_Login:
                // Login is refused until the agreement box is ticked; the toast asks the user to
                // read and tick the service agreement and privacy policy.
                if (!mIvBox.isSelected()) {
                    ToastUtil.showToast("请阅读用户服务协议，隐私政策并勾选");
                    return;
                }
                // 获取账户，密码
                String account = mEtName.getText().toString().trim();
                String password = mEtPwd.getText().toString().trim();
                // checkError returns true when there is a problem, so login proceeds only on
                // false; the button text changes before the request starts, and resetView restores
                // it.
                if (!checkError(account, password)) {
                    disableView();
                    toLogin(account, password);
                }
                break;
            case R.id.tv_register:
                startForResult(RegisterFragment.newInstance(), LoginConstant.REQUEST_CODE_REGISTER);
                break;
            case R.id.tv_weixin_login:
                // 微信登陆
                if (AppUtils.isAppInstalled("com.tencent.mm")) {
                    sendOauthRequest();
                } else {
                    ToastUtil.showToast("请先安装微信");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Keeps the checkbox's selected state and icon together; the selected state is what the login
     * click checks.
     */
    private void setUserAgreenSelect(boolean boxselect) {
        mIvBox.setSelected(boxselect);
        mIvBox.setImageResource(boxselect ? R.mipmap.icon_select : R.mipmap.icon_unselected);
    }

    private void toLogin(String account, String password) {
        // Drops the call while an earlier login is still running, so repeated taps send a single
        // request.
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        // showDialog is false because this screen shows progress through the button text.
        // doFinally restores the button after success, error or disposal, and RxLife ties the
        // subscription to this fragment's lifecycle.
        disposable = LoginRequest.toLogin(account, password, false)
                .doFinally(this::resetView)
                .as(RxLife.as(this))
                .subscribe(userBean -> {
                            // An empty school name sends the user to school binding: only the
                            // token and the time it was saved are stored, and BindSchoolFragment
                            // opens with the user id instead of the main screen.
                            if (TextUtils.isEmpty(userBean.getSchool_name())) {
                                UserHelper.setToken(userBean.getToken());
                                SPManager.saveTokenTime(System.currentTimeMillis());
                                start(BindSchoolFragment.newInstance(userBean.getId()));
                            } else {
                                UserHelper.setUserBean(userBean);
                                // The account is always saved, but the password only when remember
                                // is checked; for example, unchecked saves the account with an
                                // empty password, which later makes checkCanOffline fail for any
                                // typed password.
                                LoginUserBean userInfoBean = new LoginUserBean(account, mStvRememberPwd.isSelected() ? password : "");
                                SPManager.saveLoginUserBean(userInfoBean);
                                // The login type is recorded before MainActivity starts, and the
                                // login activity is finished so the back key does not return here.
                                ClassRoomGlobal.getInstance().setLoginType(ClassRoomGlobal.TYPE_PASSWORD);
                                MainActivity.start(mContext);
                                _mActivity.finish();
                                LogUtils.iTag(TAG, "在线登录成功");
                            }
                        }
                        , throwable -> {
                            // Offline entry needs the typed account and password to equal the
                            // saved ones and a cached user with a school id; even then only a
                            // network failure lets the user in, and any other error is reported
                            // like an ordinary failure.
                            if (checkCanOffline(password, account)) {
                                // 如果无网络 而且本地有缓存 可以离线登录
                                if (throwable instanceof NetWorkThrowable) {
                                    ClassRoomGlobal.getInstance().setLoginType(ClassRoomGlobal.TYPE_PASSWORD);
                                    MainActivity.start(mContext);
                                    _mActivity.finish();
                                    LogUtils.iTag(TAG, "离线登录成功");
                                } else {
                                    // Clears the login status and the in-memory user, then shows
                                    // the server or network error message.
                                    SPManager.saveUserLoginStatus(false);
                                    UserHelper.setUserBean(null);
                                    ToastUtil.showToast(throwable.getMessage());
                                    LogUtils.iTag(TAG, "登录失败:" + throwable.getMessage());
                                }
                            } else {
                                SPManager.saveUserLoginStatus(false);
                                UserHelper.setUserBean(null);
                                ToastUtil.showToast(throwable.getMessage());
                                LogUtils.iTag(TAG, "登录失败:" + throwable.getMessage());
                            }
                        }
                );


    }

    /**
     * Compares against the last saved LoginUserBean; because a password is stored only when
     * remember was checked, offline entry works only for remembered passwords. The cached
     * UserHelper user and its school id must also be present.
     */
    private boolean checkCanOffline(String password, String account) {
        LoginUserBean loginUserInfoBean = SPManager.getLoginUserBean();
        return loginUserInfoBean != null
                && loginUserInfoBean.getPassword().equals(password)
                && loginUserInfoBean.getUsername().equals(account)
                && UserHelper.getUserBean() != null
                && !TextUtils.isEmpty(UserHelper.getSchoolId());
    }

    /**
     * Returns true when a field is empty; the account is checked first so at most one toast
     * appears, for example when both are empty only the account message shows.
     */
    private boolean checkError(String account, String password) {
        boolean cancel = false;
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(R.string.login_null_account);
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(R.string.login_null_password);
            cancel = true;
        }
        return cancel;
    }

    /**
     * Marks the root view disabled and shows a progress label on the button; resetView undoes both
     * from doFinally.
     */
    private void disableView() {
        mRootView.setEnabled(false);
        tv_Login.setText("登录中...");
    }

    private void resetView() {
        mRootView.setEnabled(true);
        tv_Login.setText("登录");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment cancels a running password login; doFinally still restores the
        // button text.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Subscribe
    public void subscribeWeiXinEvent(WeiXinEvent weiXinEvent) {
        weiXinLogin(weiXinEvent.code);
    }

    private void sendOauthRequest() {
        // Asks WeChat for user-info scope authorization; this screen logs in with the code from a
        // WeiXinEvent, not with anything returned by this call.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        CollegeApplication.api.sendReq(req);
    }

    private void weiXinLogin(String code) {
        // Same in-flight guard as toLogin, so a duplicate event does not start a second request.
        if (mDisposableWeiXinLogin != null && !mDisposableWeiXinLogin.isDisposed()) {
            return;
        }
        // Unlike the password login, no button state is changed or reset here, and the success
        // branch saves no credentials for checkCanOffline to match later.
        mDisposableWeiXinLogin = LoginRequest.wxLogin(code)
                .as(RxLife.as(this))
                .subscribe(userBean -> {
                    if (TextUtils.isEmpty(userBean.getSchool_name())) {
                        UserHelper.setToken(userBean.getToken());
                        SPManager.saveTokenTime(System.currentTimeMillis());
                        start(BindSchoolFragment.newInstance(userBean.getId()));
                    } else {
                        UserHelper.setUserBean(userBean);
                        // Records the WeChat login type; on error this flow only shows a toast and
                        // leaves the saved login status untouched.
                        ClassRoomGlobal.getInstance().setLoginType(ClassRoomGlobal.TYPE_WECHAT);
                        MainActivity.start(mContext);
                        _mActivity.finish();
                    }
                }, throwable -> ToastUtil.showToast(throwable.getMessage()));
    }
}
