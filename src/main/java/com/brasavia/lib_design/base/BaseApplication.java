package com.brasavia.lib_design.base;

import android.app.Application;

/**
 * 应用基类: the app's Application extends it and does its own set-up in onCreate.
 */
public class BaseApplication extends Application {
}
