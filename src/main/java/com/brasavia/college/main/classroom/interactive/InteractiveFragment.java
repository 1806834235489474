/*
 * Lists classroom devices found by multicast on the current Wi-Fi and connects to the one tapped.
 * Discovery starts in onLazyInitView and again whenever the fragment becomes visible, and stops
 * when it is hidden or destroyed; each result reaches updateUI through mHandler. A tap passes the
 * fast-click guard and the overlay permission before NsConnectHelper connects and a loading view
 * appears, and the outcome returns as a ConnectEvent over EventBus. Wi-Fi change events and
 * becoming visible refresh the two network-name labels.
 */
package com.brasavia.college.main.classroom.interactive;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.main.classroom.interactive.adapter.InteractiveAdapter;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.event.ConnectEvent;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.permission.PermissionUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_common.utils.ToolUtils;
import com.brasavia.lib_common.utils.WifiUtils;
import com.brasavia.lib_design.base.BaseFragment;
import com.brasavia.lib_design.widget.CommonLoadView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InteractiveFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = "InteractiveFragment";

    private RecyclerView mRecyclerView;

    private TextView tv_netname1;
    private TextView tv_switch_wifi1;
    private TextView tv_netname2;
    private TextView tv_switch_wifi2;

    private InteractiveAdapter mInteractiveAdapter;
    /**
     * The adapter is built on this list, so both replaceData and clear in updateUI change what is
     * shown and what the emptiness check reads.
     */
    private List<DeviceFindModel> mModels = new ArrayList<>();
    private Group mGroupDevice;
    private View mEmptyView;
    /**
     * Set when a connection starts and dismissed on a ConnectEvent or a back press; it stays null
     * until the first connect.
     */
    private CommonLoadView mLoadView;

    public static InteractiveFragment newInstance() {
        Bundle args = new Bundle();
        InteractiveFragment fragment = new InteractiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_interactive;
    }


    @Override
    protected void initView() {
        // EventBus rejects registering the same subscriber twice, so registration is guarded, and
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mRecyclerView = findViewById(R.id.rv_deviceList);
        tv_netname1 = findViewById(R.id.stv_wifi_name);
        tv_switch_wifi1 = findViewById(R.id.stv_switch_wifi);
        tv_switch_wifi1.setOnClickListener(this);
        tv_netname2 = findViewById(R.id.stv_wifi_name2);
        tv_switch_wifi2 = findViewById(R.id.stv_switch_wifi2);
        tv_switch_wifi2.setOnClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mInteractiveAdapter = new InteractiveAdapter(mModels);
        mRecyclerView.setAdapter(mInteractiveAdapter);
        mInteractiveAdapter.setOnItemClickListener((adapter, view, position) -> onConnectBtnClick(position));

        mGroupDevice = findViewById(R.id.group_has_device);
        mEmptyView = findViewById(R.id.layout_connect_empty);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        PermissionUtils.request(this, null, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WifiUtils.init(getContext());
        WifiUtils.registerWifiReceiver(getContext());
        MultiCastHelper.getInstance().startMultiCast(mHandler);
        ImageView ivCenter = findViewById(R.id.iv_wifi_center);
        // The background of iv_wifi_center must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) ivCenter.getBackground();
        animationDrawable.start();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops discovery and unregisters the Wi-Fi receiver that onLazyInitView registered.
        MultiCastHelper.getInstance().stopMultiCast();
        WifiUtils.unRegisterWifiReceiver(getContext());
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeConnectEvent(ConnectEvent event) {
        // Delivered on the main thread. A null event or model counts as a failed connection. On
        // success the current time in milliseconds is stored against the device and the in-class
        // screen opens. In both cases the loading view is dismissed.
        if (event != null && event.model != null) {
            String ts = String.valueOf(System.currentTimeMillis());
            SPManager.saveDeviceTimeStamp(event.model.device, ts);
            LogUtils.iTag(TAG, "进入连接的设备信息:" + event.model.toString());
            InClassActivity.start(mContext);
        } else {
            ToastUtil.showToast("连接失败，请重新连接");
        }
        if (mLoadView != null) {
            mLoadView.dismiss();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        if (mLoadView != null) {
            mLoadView.dismiss();
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stv_switch_wifi:
            case R.id.stv_switch_wifi2:
                WifiUtils.gotoWifiSetting(mContext);
                break;
        }
    }

    /**
     * Called from mHandler with each multicast result. Without Wi-Fi the result is dropped and the
     * list is emptied, so the empty view appears even if devices were reported.
     */
    private void updateUI(List<DeviceFindModel> models) {
        if (WifiUtils.isWifiConnected()) {
            mInteractiveAdapter.replaceData(models);
        } else {
            mModels.clear();
        }
        mInteractiveAdapter.notifyDataSetChanged();
        if (mModels.isEmpty()) {
            mGroupDevice.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mGroupDevice.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        try {
            // Blocks the calling thread for 500 ms before the Wi-Fi name is read and discovery
            // restarts.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        refreshWifiName();
        // Discovery runs only while the fragment is visible: onSupportInvisible stops it and this
        // call restarts it.
        MultiCastHelper.getInstance().startMultiCast(mHandler);
    }

    @Override
    public void onSupportInvisible() {
        MultiCastHelper.getInstance().stopMultiCast();
        super.onSupportInvisible();
    }

    private void refreshWifiName() {
        LogUtils.vTag(InteractiveFragment.TAG, "refreshWifiName");

        if (WifiUtils.isWifiConnected()) {
            tv_netname1.setText(WifiUtils.getCurrWifiName());
            tv_switch_wifi1.setText("切换网络");
            tv_netname2.setText(WifiUtils.getCurrWifiName());
            tv_switch_wifi2.setText("切换网络");
        } else {
            tv_netname1.setText(getResources().getString(R.string.net_notconnnect));
            tv_switch_wifi1.setText("连接网络");
            tv_netname2.setText(getResources().getString(R.string.net_notconnnect));
            tv_switch_wifi2.setText("连接网络");
        }
    }

    @Subscribe
    public void subscribeNetStatusChange(WifiUtils.WifiMessageEvent event) {
        Log.i(TAG, "subscribeNetStatusChange");
        refreshWifiName();
    }

    // Receives the device list found by multicast
    private Handler mHandler = new Handler(msg -> {
        // Only MSG_OBJECT messages are handled, and returning false lets the Handler's own
        // handleMessage run as well.
        if (msg.what == MultiCastHelper.MSG_OBJECT) {
            updateUI(ToolUtils.cast(msg.obj));
        }
        return false;
    });

    private void onConnectBtnClick(int position) {
        // A tap that comes too soon after the last one is dropped before any permission check or
        // connection.
        if (TimeUtils.isFastClick()) {
            return;
        }
        // The connection runs only inside the callback given to PermissionUtils.overlay, and the
        // item is read at that point. A null item ends the callback without connecting or showing
        // the loading view.
        PermissionUtils.overlay(mContext, () -> {
            DeviceFindModel model = mInteractiveAdapter.getItem(position);
            if (model == null) {
                return;
            }
            LogUtils.iTag(TAG, "点击连接的设备信息:" + model.toString());
            NsConnectHelper.getInstance().connectLightClass(model);
            mLoadView = CommonLoadView.show(mContext, "连接中...");
        });
    }
}
