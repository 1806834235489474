/*
 * Handles classroom check-in. The user types a six-character invitation code while the fragment
 * takes a one-shot location. Only when both are present does the button take its active colour and
 * a tap post the code with the coordinates and place name. On success the returned id is stored in
 * ClassRoomGlobal as the interactive id, which the barrage screen reads, together with the code,
 * and the parent ClassRoomFragment may then scroll. The location client is built in initView and
 * destroyed in onDestroy, and every location callback updates the fields and re-checks readiness.
 */
package com.brasavia.college.main.classroom.checkin;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.coorchice.library.SuperTextView;
import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.ClassRoomFragment;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.keyboard.SoftKeyBroadManager;
import com.brasavia.lib_common.permission.PermissionUtils;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.rxjava.rxlife.RxLife;

import java.util.Objects;

import org.json.JSONObject;

public class CheckInFragment extends BaseFragment implements View.OnClickListener, SoftKeyBroadManager.SoftKeyboardStateListener {

    public static String TAG = "CheckInFragment";
    private EditText etInvitateCode;
    private TextView tvLocate;
    private TextView tvResumeLocate;
    private SuperTextView tvCheckin;
    private TextView tvShow;
    private ImageView ivShow;
    private View mViewLine;
    private TextView tvHintCode;
    private ImageView ivClean;
    /**
     * position, longitude and latitude are filled by a successful location callback and reset to
     * empty strings on failure. They start as null, which TextUtils.isEmpty also treats as empty,
     * and checkIn needs all three.
     */
    private String position;
    private String longitude;
    private String latitude;
    private View mEdtParent;
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Any result other than LOCATION_SUCCESS, or a null location, counts as a failure and
            // clears the stored position.
            if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) { //可在其中解析amapLocation获取相应内容。
                LogUtils.iTag(TAG, "location msg is " + location.toString());

                tvResumeLocate.setText("重新定位");
                position = location.getPoiName();
                longitude = String.valueOf(location.getLongitude());
                latitude = String.valueOf(location.getLatitude());
                // checkInCheck reads this label, so showing the place name is what marks the
                // location as ready.
                tvLocate.setText(String.format("%s", position));
            } else {
                tvResumeLocate.setText("打开定位");
                // An empty label makes checkInCheck fail until a later fix succeeds.
                tvLocate.setText("");
                position = "";
                longitude = "";
                latitude = "";
            }
            // Re-evaluates the button colour after either outcome.
            checkStateChange();

        }
    };
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;


    public static CheckInFragment newInstance() {
        Bundle args = new Bundle();
        CheckInFragment fragment = new CheckInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_checkin;
    }

    @Override
    protected void initView() {
        mEdtParent = findViewById(R.id.cl_parent);
        // Lets the parent layout take focus when the keyboard hides, which pulls focus out of the
        // code field (see onKeyboardShowing).
        mEdtParent.setFocusable(true);
        mEdtParent.setFocusableInTouchMode(true);
        etInvitateCode = findViewById(R.id.et_invitate_code);
        tvLocate = findViewById(R.id.tv_locate);
        tvResumeLocate = findViewById(R.id.tv_resume_locate);
        tvCheckin = findViewById(R.id.tv_checkin);
        tvShow = findViewById(R.id.tv_show);
        ivShow = findViewById(R.id.iv_show);
        mViewLine = findViewById(R.id.view_invitate_code_line);
        tvHintCode = findViewById(R.id.tv_hint_code);
        ivClean = findViewById(R.id.iv_clean);
        ivClean.setOnClickListener(this);
        tvResumeLocate.setOnClickListener(this);
        tvCheckin.setOnClickListener(this);
        tvCheckin.setShaderEnable(false);
        tvResumeLocate.setText("打开定位");
        // The client must exist before registerLocationListener, because startLocation uses
        // locationClient.
        initLocation();
        registerLocationListener();
        etInvitateCode.setOnFocusChangeListener((v, hasFocus) -> {
            LogUtils.dTag(TAG, String.format("hasFocus is %s", hasFocus));
            if (_mActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity) _mActivity;
                // The tab bar is hidden while the code field has focus and shown again when it
                // loses focus.
                activity.toggleTabBar(!hasFocus);
            }
            mViewLine.setBackgroundColor(Color.parseColor(hasFocus ? "#0299FF" : "#34C7C6C6"));
        });
        //禁止长按
        etInvitateCode.setLongClickable(false);
        // Restores an earlier check-in. The text watcher is added only further down, so this
        // setText does not run it; that is why the hint is hidden by hand here. If an interactive
        // id is also stored, the success state and its toast are shown again.
        String lastid = ClassRoomGlobal.getInstance().getLastCheckInId();
        if (!TextUtils.isEmpty(lastid)) {
            tvHintCode.setVisibility(View.GONE);
            etInvitateCode.setText(lastid);
            checkStateChange();
            String id = ClassRoomGlobal.getInstance().getInteractiveId();
            if (!TextUtils.isEmpty(id)) {
                checkInResult(true, "签到成功");
            }
        }
        etInvitateCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty and also wipes the last result text and
                // icon.
                if (s.toString().trim().length() == 0) {
                    tvHintCode.setVisibility(View.VISIBLE);
                    ivClean.setVisibility(View.GONE);
                    tvShow.setText("");
                    ivShow.setImageDrawable(null);
                    checkStateChange();
                } else {
                    tvHintCode.setVisibility(View.GONE);
                    ivClean.setVisibility(View.VISIBLE);
                    checkStateChange();
                }
            }
        });
    }


    private void checkStateChange() {
        // The button only changes colour here. The tap itself is gated separately by checkInCheck
        // in checkIn.
        if (checkInCheck()) {
            tvCheckin.setSolid(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.text_check));
        } else {
            tvCheckin.setShaderEnable(false);
            tvCheckin.setSolid(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.line_un_complete));
        }
    }

    private boolean checkInCheck() {
        String code = etInvitateCode.getText().toString().trim();
        // The code must be exactly six characters after trimming. For example, " 123456 " passes
        // and "12345" fails.
        if (code.length() != 6) {
            return false;
        }
        String local = tvLocate.getText().toString();
        // Location counts as ready when the label holds text other than the in-progress label that
        // startLocation sets.
        return !TextUtils.isEmpty(local) && !"定位中...".equals(local);
    }

    private void registerLocationListener() {
        // Clearing the label first keeps the button inactive until a new fix arrives.
        // startLocation runs as the callback handed to PermissionUtils.request for coarse
        // location.
        tvLocate.setText("");
        PermissionUtils.request(_mActivity, () -> startLocation(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is stopped before it is destroyed; destroyLocation then drops the references.
        stopLocation();
        destroyLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clean:
                // Clearing the text runs the watcher, which resets the hint, the clear icon and
                // the result display.
                etInvitateCode.setText("");
                break;
            case R.id.tv_resume_locate:
                // Asks for a fresh location; a one-shot client needs startLocation called again.
                registerLocationListener();
                break;
            case R.id.tv_checkin:
                checkIn();
                break;
            default:
                break;
        }
    }

    private void checkIn() {
        // Applies the same readiness test as the button colour, so tapping an inactive button does
        // nothing.
        if (!checkInCheck()) {
            return;
        }
        String code = etInvitateCode.getText().toString().trim();
        final UserBean ub = UserHelper.getUserBean();
        // Checks the stored fields directly, since checkInCheck only inspects the on-screen label.
        if (!TextUtils.isEmpty(position)
                && !TextUtils.isEmpty(longitude)
                && !TextUtils.isEmpty(latitude)
                && !TextUtils.isEmpty(code)) {
            HttpOkGoHelper.post(HttpPath.signIn())
                    .addQueryParameter("userId", ub.getId())
                    .addQueryParameter("realname", ub.getRealname())
                    .addQueryParameter("schoolId", ub.getSchoolid())
                    .addQueryParameter("code", code)
                    .addQueryParameter("longitude", longitude)
                    .addQueryParameter("latitude", latitude)
                    .addQueryParameter("position", position)
                    .setLoadTip("正在签到")
                    .start(ResponseModel.class)
                    .compose(RxTransformer.switchSchedulers())
                    .doFinally(
                            () -> {
                            }
                    )
                    .as(RxLife.as(this))
                    .subscribe(responseModel -> {
                        LogUtils.iTag(TAG, "responseModel is " + responseModel.toString());
                        // The response data must serialise to a JSON object with an id field;
                        // getString throws if that field is absent.
                        String id = new JSONObject(responseModel.getData().toString()).getString("id");
                        LogUtils.eTag(TAG, "id is " + id);
                        // The interactive id enables the barrage screen, and the saved code is
                        // what initView restores the next time it runs.
                        ClassRoomGlobal.getInstance().setInteractiveId(id);
                        ClassRoomGlobal.getInstance().setLastCheckInId(code);
                        Fragment parent = getParentFragment();
                        // Scrolling in the parent opens up only after a successful check-in.
                        if (parent instanceof ClassRoomFragment) {
                            ((ClassRoomFragment) parent).setCanScroll(true);
                        }
                        checkInResult(true, responseModel.getMsg());
                        tvCheckin.setShaderEnable(true);
                    }, throwable -> {
                        LogUtils.eTag(TAG, "throwable is " + throwable.toString());
                        checkInResult(false, throwable.getMessage());
                    });

        } else {
            checkInResult(false, "位置获取失败或者邀请码为空");
            ToastUtil.showToast("位置获取失败或者邀请码为空");

        }
    }

    /**
     * Always toasts msg, then shows success or failure. On success the button is relabelled for
     * checking in again and its shader is turned on; on failure the shader is turned off.
     */
    private void checkInResult(boolean isSuccess, String msg) {
        ToastUtil.showToast(msg);
        if (isSuccess) {
            tvShow.setText("签到成功");
            ivShow.setImageResource(R.mipmap.icon_success);
            tvCheckin.setShaderEnable(true);
            tvCheckin.setText("重新签到");
        } else {
            tvShow.setText("签到失败");
            ivShow.setImageResource(R.mipmap.icon_fail);
            tvCheckin.setShaderEnable(false);
        }
    }

    @Override
    public void onKeyboardShowing(boolean isKeyboardShowing, int keyboardHeightInPx) {
        LogUtils.dTag(TAG, String.format("Keyboard is %s", isKeyboardShowing ? "showing" : "hiding"));
        // Moving focus to the parent fires the code field's focus listener with hasFocus false,
        // which brings back the tab bar and the idle line colour.
        if (!isKeyboardShowing) {
            etInvitateCode.clearFocus();
            mEdtParent.requestFocus();
        }
    }


    /**
     * 初始化定位sdk
     */
    private void initLocation() {
        // Wires the listener in at creation, so every result from startLocation arrives in
        // locationListener.
        locationClient = new AMapLocationClient(getContext());
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
    }


    /**
     * Configures a single high-accuracy fix with address data. In once mode each startLocation
     * call gives one result, which is why relocating starts the client again.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        // 设置网络请求超时时间
        mOption.setHttpTimeOut(30000);
        // 设置定位间隔,单位毫秒
        mOption.setInterval(2000);
        // 设置是否返回地址信息
        mOption.setNeedAddress(true);
        // 设置是否只定位一次
        mOption.setOnceLocation(true);
        mOption.setOnceLocationLatest(true);
        // 设置定位协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        // 设置是否使用传感器
        mOption.setSensorEnable(false);
        // 设置是否扫描WIFI
        mOption.setWifiScan(true);

        // 设置是否开启定位缓存机制
        mOption.setLocationCacheEnable(true);
        // 设置语言
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return mOption;
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // checkInCheck treats this exact label as not ready, so the button stays inactive until
        // the callback replaces it.
        tvLocate.setText("定位中...");
        locationClient.startLocation();
    }


    /**
     * 停止定位
     */
    private void stopLocation() {
        locationClient.stopLocation();
    }


    /**
     * 销毁定位
     */
    private void destroyLocation() {
        // The null check and reset make repeated calls harmless for this method.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }


}
