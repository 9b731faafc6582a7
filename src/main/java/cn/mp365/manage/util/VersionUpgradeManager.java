/*
 * Downloads an APK from a URL into a folder on external storage and then opens the system
 * installer, asking for storage and install permissions along the way. upgradeApp stores the
 * activity, folder name and URL in fields, checks storage access, and then starts downloadApk on a
 * background thread. That thread writes the shared progress field and posts messages to a Handler.
 * The Handler shows a progress dialog and calls installAPK when it gets the finish message. When
 * the user is sent to a settings page, a lifecycle callback is registered. On the next activity
 * start it reruns upgradeApp or installAPK, depending on which flag is set, and then unregisters
 * itself.
 */
package cn.mp365.manage.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.mp365.manage.widget.AppDialog;
import cn.mp365.manage.widget.ProgressDialog;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * app版本升级
 */

public class VersionUpgradeManager {

    /**
     * Message codes sent from the download thread to the handler: PROGRESS updates the dialog, and
     * FINISH closes it and starts installation.
     */
    private static final int MESSAGE_WHAT_PROGRESS = 0;
    private static final int MESSAGE_WHAT_FINISH = 1;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler; it is not
     * carried in the message, so the dialog shows whatever value is current when the message is
     * handled.
     */
    private int progress;
    /**
     * Built by downloadApk from the folder and the last URL segment, and read by installAPK; it
     * stays null until a download gets that far.
     */
    private String apkFilePath;
    private Activity activity;
    private String localDirName;
    private String apkUrl;
    /**
     * Tell the lifecycle callback which settings page the user was sent to; upgradeApp clears both
     * at the start of each call.
     */
    private boolean openedStoragePermissionPage = false;
    private boolean openedInstallPermissionPage = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating this manager,
     * so the manager must be built on the main thread for the dialog work here.
     */
    private Handler mUpdateProgressHandler = new Handler() {

        // Created lazily on the first message and then reused, bound to whichever activity is set
        // at that moment.
        private ProgressDialog progressDialog;

        @Override
        public void handleMessage(Message msg) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
            }
            switch (msg.what) {
                case MESSAGE_WHAT_PROGRESS:
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // For example, after 512 KB of a 1024 KB file the dialog shows 50.
                    progressDialog.setProgress(progress);
                    break;

                case MESSAGE_WHAT_FINISH:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    //下载完毕后,安装apk
                    installAPK();
                    break;

            }
        }
    };
    /**
     * Registered only just before the user is sent to a settings page, so the next activity start
     * is treated as the return from that page.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            LogUtils.e("------onActivityStarted----------");
            // Unregistering comes first because upgradeApp may register this callback again if
            // permission is still missing; upgradeApp also resets both flags.
            if (openedStoragePermissionPage) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                upgradeApp(activity, localDirName, apkUrl);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && openedInstallPermissionPage) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                //从安装权限页面返回后,重新安装apk
                installAPK();
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * 升级应用(下载服务器apk,并安装)
     *
     * @param act          Activity对象
     * @param localDirName 需要创建保存apk文件目录
     * @param url          服务器apk地址
     */
    public void upgradeApp(Activity act, String localDirName, String url) {
        // Kept in fields because the download thread, the handler and the lifecycle callback read
        // them later.
        activity = act;
        this.localDirName = localDirName;
        apkUrl = url;
        progress = 0;
        openedStoragePermissionPage = false;
        openedInstallPermissionPage = false;
        //地址不为空才能容许升级
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(localDirName)) {
            // On Android 11 and later, storage access is checked as all-files access, which is
            // granted on a settings page rather than through a runtime prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    downloadApk();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    // The callback fires in onActivityStarted when the user returns, which happens
                    // after this method has already returned.
                    openedStoragePermissionPage = true;
                    activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                }
            } else {
                // 权限判断,申请权限成功之后,才去下载apk文件
                PermissionUtils.permission(PermissionConstants.STORAGE)
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted) {
                                //下载文件
                                downloadApk();
                            }

                            @Override
                            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                // On denial the user can open the app details settings; returning
                                // from that page reruns upgradeApp through the callback.
                                new AppDialog(activity)
                                        .title("温馨提示")
                                        .message("升级应用需要使用手机存储空间\n请到权限界面打开存储权限")
                                        .positiveBtn("打开", new AppDialog.OnClickListener() {
                                            @Override
                                            public void onClick(AppDialog dialog) {
                                                dialog.dismiss();
                                                try {
                                                    AppUtils.launchAppDetailsSettings();
                                                    // Both lines sit inside the try, so if
                                                    // launchAppDetailsSettings throws, neither the
                                                    // callback nor the flag is set.
                                                    activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                                                    openedStoragePermissionPage = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .negativeBtn("取消", new AppDialog.OnClickListener() {
                                            @Override
                                            public void onClick(AppDialog dialog) {
                                                dialog.dismiss();

                                            }
                                        })
                                        .show();
                            }
                        })
                        .request();
            }
        }
    }

    /**
     * 下载文件
     */
    private void downloadApk() {
        // 启动子线程
        new Thread(new Runnable() {
            public void run() {
                FileOutputStream fileOutputStream = null;// 文件输出流
                InputStream is = null;// 输入流
                try {
                    // If storage isn't mounted, the thread ends without sending any message, so no
                    // dialog appears and nothing is installed.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        final String apkFileDir = Environment.getExternalStorageDirectory() + "/" + localDirName;
                        boolean createOrExists = FileUtils.createOrExistsDir(apkFileDir);
                        // A failure is only logged; creating or writing the file below then throws
                        // and lands in the catch.
                        if (!createOrExists) {
                            LogUtils.e("文件夹 " + apkFileDir + "创建失败！");
                        }
                        // The file name is the last path segment: "a/b/app.apk" gives "app.apk".
                        String[] filesName = apkUrl.split("/");
                        String apkName = filesName[filesName.length - 1];
                        apkFilePath = apkFileDir + "/" + apkName;
                        File apkFile = new File(apkFilePath);
                        LogUtils.e("apkFile exists=" + apkFile.exists() + " apkFilePath=" + apkFilePath);
                        // Any earlier file with the same name is replaced by a fresh, empty one.
                        if (apkFile.exists()) {
                            FileUtils.delete(apkFile);
                        }
                        FileUtils.createOrExistsFile(apkFile);
                        URL url = new URL(apkUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        is = conn.getInputStream();
                        // getContentLength returns -1 when the server sends no length, and then
                        // progress stays 0 for the whole download.
                        int total = conn.getContentLength();// 获取文件大小
                        fileOutputStream = new FileOutputStream(apkFile);
                        int count = 0;
                        byte[] buf = new byte[1024];
                        int len;
                        while (-1 != (len = is.read(buf))) {
                            fileOutputStream.write(buf, 0, len);
                            count += len;
                            // The float cast avoids integer division, which would show 0 until the
                            // end: count 3072 and total 10240 give 0.3 × 100 = 30.
                            progress = total > 0 ? (int) (((float) count / total) * 100) : 0;
                            // One message is sent per read of up to 1024 bytes, so the handler can
                            // receive many messages; each one shows the latest progress.
                            mUpdateProgressHandler.sendEmptyMessage(MESSAGE_WHAT_PROGRESS);
                        }
                        fileOutputStream.flush();
                        // 下载完毕后,安装apk
                        mUpdateProgressHandler.sendEmptyMessage(MESSAGE_WHAT_FINISH);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 下载失败:删除不完整的apk,关闭进度框(installAPK找不到文件即返回)并提示
                    FileUtils.delete(apkFilePath);
                    mUpdateProgressHandler.sendEmptyMessage(MESSAGE_WHAT_FINISH);
                    ToastUtils.showLong("应用升级下载失败了~");
                } finally {
                    // Each stream is closed in its own try, so a failure closing one doesn't skip
                    // the other.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 安装apk
     */
    private void installAPK() {
        // Cleared first so that a later activity start won't trigger installation again unless the
        // settings page is opened anew.
        openedInstallPermissionPage = false;
        File apkFile = new File(apkFilePath);
        // Returns silently when there is no file, which is also the case after a failed download.
        if (!apkFile.exists()) return;
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //判断是否有安装未知应用的权限
                    boolean installPermission = checkInstallPermission();
                    // Stops here; if the user opens settings from the dialog, the lifecycle
                    // callback calls installAPK again on return.
                    if (!installPermission) {
                        return;
                    }
                }

                // setFlags replaces all flags, so unlike the older branch no NEW_TASK flag is
                // added.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name; getUriForFile throws if no provider with that
                // authority covers this file, and the catch below then shows the failure toast.
                Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName(), apkFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Confirms that some activity can handle the intent before starting it; otherwise the
            // failure toast is shown.
            if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) activity.startActivity(intent);
            else ToastUtils.showLong("应用升级安装失败了~");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong("应用升级安装失败了~");
        }
    }


    /**
     * 检查是否有安装应用权限
     */
    private boolean checkInstallPermission() {
        // canRequestPackageInstalls exists only from Android 8.0, and this method is called only
        // in that branch.
        boolean installResult = activity.getPackageManager().canRequestPackageInstalls();
        //先判断手机是否有权限安装应用
        if (!installResult) {
            //弹窗说明提示用户
            new AppDialog(activity)
                    .title("温馨提示")
                    .message("升级应用需要安装权限\n请打开\"允许来自此来源的应用\"")
                    .positiveBtn("打开", new AppDialog.OnClickListener() {
                        @Override
                        public void onClick(AppDialog dialog) {
                            dialog.dismiss();
                            // 打开安装权限页面
                            startInstallPermissionSettingActivity();
                        }
                    })
                    .negativeBtn("取消", new AppDialog.OnClickListener() {
                        @Override
                        public void onClick(AppDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // Returns the value read before the dialog, so a false result always makes installAPK
        // stop, whatever the user chooses.
        return installResult;
    }

    /**
     * Sets the flag and registers the callback so that returning from the unknown-sources page
     * calls installAPK again.
     */
    private void startInstallPermissionSettingActivity() {
        openedInstallPermissionPage = true;
        //注意这个是8.0新API
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        activity.startActivity(intent);
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

    }
}
