/*
 * Collects a school and a real name for the user whose id arrives in the fragment arguments, then
 * saves them and finishes login. Tapping the view laid over the school input opens
 * SearchSchoolActivity for a result. onActivityResult copies the chosen name into the school input
 * and keeps its id in schoolId. startLogin checks both inputs, posts the profile update and, once
 * that succeeds, chains a request for the logged-in user's info, stores it through UserHelper,
 * records the login type and opens MainActivity. mDisposable blocks a second submission while one
 * is still running.
 */
package com.brasavia.college.login.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.coorchice.library.SuperTextView;
import com.brasavia.college.R;
import com.brasavia.college.login.LoginConstant;
import com.brasavia.college.login.view.InputView;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.BaseResponse;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.user.UserResponse;
import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

public class BindSchoolFragment extends BaseFragment implements InputView.IInputListener, View.OnClickListener {


    private InputView mIvSchool, mIvName;
    /**
     * Takes the taps meant for the school input, which InputView makes non-focusable in its SCHOOL
     * mode, so the school can only be chosen through the search screen.
     */
    private View mViewInterceptSchool;
    private SuperTextView mStvLogin;

    private Disposable mDisposable;

    /**
     * schoolId stays empty until a school is picked from the search result, and it is sent as it
     * is in the update request.
     */
    private String userId = "", schoolId = "";

    /**
     * The id is stored under KEY_USER_ID, and initView reads it back from the same key.
     */
    public static BindSchoolFragment newInstance(String userId) {

        Bundle args = new Bundle();
        args.putString(LoginConstant.KEY_USER_ID, userId);
        BindSchoolFragment fragment = new BindSchoolFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_school;
    }

    @Override
    protected void initView() {
        if (getArguments() == null) {
            return;
        }
        userId = getArguments().getString(LoginConstant.KEY_USER_ID);
        // An empty id pops this fragment off the stack.
        if (TextUtils.isEmpty(userId)) {
            pop();
        }
        mIvSchool = findViewById(R.id.iv_school_input);
        mIvName = findViewById(R.id.iv_name_input);
        mViewInterceptSchool = findViewById(R.id.view_intercept_school);
        mStvLogin = findViewById(R.id.tv_login);

        findViewById(R.id.iv_back).setOnClickListener(this);
        mStvLogin.setOnClickListener(this);
        mIvSchool.setInputListener(this);
        mIvName.setInputListener(this);
        mViewInterceptSchool.setOnClickListener(this);
        mStvLogin.setText("进入课堂3.0 →");
        // The avatar is loaded, cropped to a circle, only when UserHelper has one; otherwise the
        // layout's own image stays.
        if (!TextUtils.isEmpty(UserHelper.getAvatar())) {
            ImageLoader.circleLoad(findViewById(R.id.iv_avatar), UserHelper.getAvatar());
        }
    }


    /**
     * Required by InputView.IInputListener but left empty here; startLogin reads both inputs
     * directly when the button is tapped.
     */
    @Override
    public void onTextChange(String input, int showType) {

    }

    @Override
    public void onClick(InputView view, int showType) {

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_login) {

            startLogin();
        } else if (vId == R.id.view_intercept_school) {

            // The chosen school comes back through onActivityResult under REQUEST_CODE_SCHOOL.
            startActivityForResult(new Intent(getContext(), SearchSchoolActivity.class), LoginConstant.REQUEST_CODE_SCHOOL);
        } else if (vId == R.id.iv_back) {
            pop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result updates the fields. The search screen's cancel and back actions finish
        // without setResult, which yields RESULT_CANCELED, so the earlier school and id are kept.
        if (requestCode == LoginConstant.REQUEST_CODE_SCHOOL && resultCode == Activity.RESULT_OK) {
            mIvSchool.setText(data.getStringExtra(LoginConstant.KEY_SCHOOL_NAME));
            //保存schoolId
            schoolId = data.getStringExtra(LoginConstant.KEY_SCHOOL_ID);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Hides the soft keyboard whenever this fragment stops being visible.
        hideSoftInput();
    }


    public void startLogin() {

        // A live disposable means a submission is already in flight, so a repeated tap returns
        // here instead of posting a second update.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }

        String school = mIvSchool.getText();
        if (TextUtils.isEmpty(school)) {
            ToastUtil.showToast(R.string.input_school);
            return;
        }
        String name = mIvName.getText();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(R.string.input_name);
            return;
        }
        // The button is disabled and relabelled for the duration of the request; doFinally enables
        // it again.
        mStvLogin.setText("登录中...");
        mStvLogin.setEnabled(false);
        // The user-info request runs only after the update emits. If the update fails, the
        // user-info request never starts and the error reaches the toast. RxLife ties the chain to
        // this fragment's lifecycle.
        mDisposable = HttpOkGoHelper.post(HttpPath.modifyUserBasicsInfo())
                .addQueryParameter("userId", userId)
                .addQueryParameter("schoolName", school)
                .addQueryParameter("realName", name)
                .addQueryParameter("schoolId", schoolId)
                .start(BaseResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .flatMap(new Function<BaseResponse, Observable<UserBean>>() {
                    @Override
                    public Observable<UserBean> apply(BaseResponse o) {
                        // The update's response body is not inspected; reaching this point is what
                        // starts the user-info fetch, and only its data field is passed on.
                        return HttpOkGoHelper.post(HttpPath.getLoginUserInfo())
                                .addQueryParameter("userId", userId)
                                .start(UserResponse.class)
                                .compose(RxTransformer.switchSchedulers())
                                .map(userResponse -> userResponse.data);
                    }
                })
                .doFinally(() -> {
                    // doFinally runs on success, on error and on disposal, so the button never
                    // stays disabled after a request ends.
                    mStvLogin.setText("登录");
                    mStvLogin.setEnabled(true);

                })
                .as(RxLife.as(this))
                .subscribe(userBean -> {
                    UserHelper.setUserBean(userBean);
                    // The type is decided after the new user is stored: an empty
                    // UserHelper.getUnionid selects TYPE_PASSWORD, and any other value selects
                    // TYPE_WECHAT.
                    if (TextUtils.isEmpty(UserHelper.getUnionid())) {
                        ClassRoomGlobal.getInstance().setLoginType(ClassRoomGlobal.TYPE_PASSWORD);
                    } else {
                        ClassRoomGlobal.getInstance().setLoginType(ClassRoomGlobal.TYPE_WECHAT);
                    }
                    MainActivity.start(mContext);
                    // Finishing the host activity takes the login screens off the back stack, so
                    // Back from MainActivity does not return here.
                    _mActivity.finish();
                }, throwable -> ToastUtil.showToast(throwable.getMessage()));
    }

}
