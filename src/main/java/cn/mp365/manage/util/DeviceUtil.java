/*
 * Derives a device identifier by trying sources in order: the Android ID, then the IMEI, then the
 * phone line number, then the MAC address. getUniqueId starts from the Android ID, calls
 * getUniqueIdFromIMEIOrPhoneNumber only when that is empty, and falls back to the MAC address
 * last.
 */
package cn.mp365.manage.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.Utils;

/**
 * 设备相关工具类
 */

public final class DeviceUtil {

    /**
     * 获取设备唯一编码
     */
    @Nullable
    public static String getUniqueId(@NonNull Application application) {
        String uniqueId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (com.blankj.utilcode.util.StringUtils.isEmpty(uniqueId)) {
            uniqueId = getUniqueIdFromIMEIOrPhoneNumber(application);
        }
        // The MAC address is used only when both the Android ID and the phone lookup gave null or
        // an empty string.
        return com.blankj.utilcode.util.StringUtils.isEmpty(uniqueId) ? DeviceUtils.getMacAddress() : uniqueId;
    }

    /**
     * 从IMEI或手机号码中，获取设备id
     */
    public static String getUniqueIdFromIMEIOrPhoneNumber(@NonNull Application application) {
        String uniqueId = null;
        int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE granted, neither the IMEI nor the line number is read and null
        // is returned, which sends the caller on to the MAC fallback.
        if (hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {

            uniqueId = PhoneUtils.getIMEI();
            if (com.blankj.utilcode.util.StringUtils.isEmpty(uniqueId)) {
                final TelephonyManager telephonyManager = (TelephonyManager) Utils.getApp().getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    uniqueId = telephonyManager.getLine1Number();
                }
            }
        }

        return uniqueId;
    }


}
