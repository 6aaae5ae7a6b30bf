/*
 * Reports whether a package whose name matches ALIPAY_PLUGIN is installed, by scanning the names
 * of all installed packages.
 */
package com.evdavan.pay.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PayUtil {
    private static final String ALIPAY_PLUGIN = "com.alipay.android.app";

    /**
     * 判断是否安装支付宝客户端
     */
    public static boolean isAlipayClientInstalled(Context context) {
        boolean installed = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo packageInfo = pkgList.get(i);
            // The match ignores case and the loop stops at the first hit; an empty package list
            // leaves the result false.
            if (packageInfo.packageName.equalsIgnoreCase(ALIPAY_PLUGIN)) {
                installed = true;
                break;
            }

        }

        return installed;
    }
}
