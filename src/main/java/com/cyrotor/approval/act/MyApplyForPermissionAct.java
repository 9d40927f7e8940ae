/*
 * Runs runtime permission requests through a helper activity. Each static toApply_* check runs the
 * caller's Runnable at once and returns false when the system version needs no check or the
 * permission is already held. Otherwise toApply stores the Runnable in a static field and starts
 * this activity for result with code 9999. onCreate asks the system for one permission or, in
 * Multi mode, a list; onRequestPermissionsResult and onActivityResult then finish with RESULT_OK
 * or show a dialog that opens a settings screen or cancels. A cancel result clears the stored
 * Runnable, so runApplyRunnable runs it only when no denial has cleared it.
 */
package com.cyrotor.approval.act;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.FileUtils;
import com.cyrotor.approval.utils.MyUtils;
import com.cyrotor.approval.utils.ShareUtils;

import java.io.File;
import java.util.UUID;

/**
 * 申请权限 Act
 */
public class MyApplyForPermissionAct extends Activity
{
    /**
     * Holds whichever dialog showDialog or showDialogForMulti built last, so the button handlers
     * can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Read from the launching intent in onCreate in single mode; mSettingString is the settings
     * action that the denial dialog's positive button opens.
     */
    private String mPermissionString;
    private String mSettingString;
    private String mApplyMessageString;

    /** 需要同时申请的多个权限 */
    private String[] mPermissionList;

    /**
     * Shared between the static entry points and the activity instance: each toApply sets it,
     * runApplyRunnable runs and clears it, and setPermissionResult(false) clears it. Only one
     * request can be pending, because a second toApply overwrites the first Runnable.
     */
    private static Runnable applyCompleted_Runnable;
    /**
     * _REQUEST_CODE separates the single request from the Multi one in onRequestPermissionsResult,
     * and it is also the code used when returning from a settings screen in onActivityResult.
     */
    private static final int _REQUEST_CODE = 1;
    private static final int _REQUEST_CODE_Multi = 2;

    /**
     * The code under which the caller's own onActivityResult receives this activity's RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int requestCode_applyPermission = 9999;
    private static final String applyType_Multi = "Multi";

    /**
     * 申请类型（Multi：申请多个权限）
     */
    private String mApplyType;

    /**
     * Runs the pending Runnable at most once, because it is nulled after running; after a denial
     * it is already null, so nothing runs.
     */
    public static void runApplyRunnable()
    {
        if (applyCompleted_Runnable != null)
        {
            applyCompleted_Runnable.run();
            applyCompleted_Runnable = null;
        }
    }

    /**
     * True when the application info carries the debuggable flag.
     */
    public static boolean isDebugMode(Context context)
    {
        return ((context.getApplicationInfo() != null) && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
    }

    public static boolean hasPermissionForReadPhoneState()
    {
    	// The result depends only on whether ActivityUtils reports a system version greater than
    	// 29: false in that case and true otherwise. No grant state is checked.
    	if (ActivityUtils.isSystemVersionGreaterThan(29/*android.os.Build.VERSION_CODES.Q*/)) return false;

    	return true;
	}

    /**
     * 判断是否需要检测
     */
    public static boolean needToDetect()
    {
        // Runtime permissions are checked only from API 23 upward; below that, every check here
        // treats the permission as granted.
        return ActivityUtils.isSystemVersionGreaterThanOrEqualTo(23); // == Build.VERSION_CODES.M(23);
    }

    /**
     * 是否需要检查“安装未知来源”权限
     */
    public static boolean needToDetect_InstallPackages()
    {
        // From API 26 on, installing packages depends on a per-app unknown-sources setting, so it
        // is checked only from that level.
        return ActivityUtils.isSystemVersionGreaterThanOrEqualTo(26); // == Build.VERSION_CODES.O(26);
    }

    /**
     * 判断是否需要申请“安装未知来源”权限
     * boolean: true:需要权限申请; false:不需要权限申请
     */
    public static boolean toApply_InstallPackages(Activity act, Runnable applyCompleted_Runnable)
    {
        // Each early exit runs the Runnable synchronously and returns false. Only the final path
        // defers it until the helper activity reports its result.
        if (!needToDetect_InstallPackages())
        {
            applyCompleted_Runnable.run();
            return false;
        }

        // canRequestPackageInstalls reflects the user's unknown-sources switch for this app, so
        // true means no prompt is needed.
        if (act.getPackageManager().canRequestPackageInstalls())
        {
            applyCompleted_Runnable.run();
            return false;
        }

        if (selfPermissionGranted(act, Manifest.permission.REQUEST_INSTALL_PACKAGES))
        {
            applyCompleted_Runnable.run();
            return false;
        }

        String applyMessageString = "为了正常升级 App，请点击设置按钮，允许安装未知来源应用，本功能只限用于 APP版本升级";
        // Passes ACTION_MANAGE_UNKNOWN_APP_SOURCES, so the denial dialog opens the unknown-sources
        // screen instead of the app details page.
        toApply(act, Manifest.permission.REQUEST_INSTALL_PACKAGES, applyMessageString, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, applyCompleted_Runnable);

        return true;
    }

    /**
     * 判断是否需要申请“照相机”权限
     * boolean: true:需要权限申请; false:不需要权限申请
     */
    public static boolean toApply_TakePhotos(Activity act, Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return false;
        }

        if (selfPermissionGranted(act, Manifest.permission.CAMERA))
        {
            runnable.run();
            return false;
        }

        String applyMessageString = "为了正常使用 App，请开启 相机 权限";
        // The three-argument overload makes the denial dialog open the app details settings page.
        toApply(act, Manifest.permission.CAMERA, applyMessageString, runnable);

        return true;
    }

    /**
     * Only reports whether a request would be needed: true when the version checks runtime
     * permissions and RECORD_AUDIO is not held. It never starts a request.
     */
    public static boolean needToDetect_RecordAudio(Context context)
    {
        if (needToDetect())
            return !selfPermissionGranted(context, Manifest.permission.RECORD_AUDIO);
        else
            return false;
    }

    /**
     * 判断是否需要申请“录音”权限
     * boolean: true:需要权限申请; false:不需要权限申请
     */
    public static boolean toApply_RecordAudio(Activity act, Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return false;
        }

        if (selfPermissionGranted(act, Manifest.permission.RECORD_AUDIO))
        {
            runnable.run();
            return false;
        }

        String applyMessageString = "为了正常使用 App，请开启 录音 权限";
        toApply(act, Manifest.permission.RECORD_AUDIO, applyMessageString, runnable);

        return true;
    }

    /**
     * Runs the Runnable when no check is needed or when both read and write storage are held. When
     * either one is missing, it returns without running it and without requesting anything.
     */
    public static void toCheck_Storage(Activity act,Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return;
        }

        if (selfPermissionGranted(act, Manifest.permission.READ_EXTERNAL_STORAGE)
                &&selfPermissionGranted(act, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            runnable.run();
        }
    }

    /**
     * 判断是否需要申请“存储”权限
     *
     * 存储：即是 “读取外部存储”，也是 “写入外部存储”
     *
     * boolean: true:需要权限申请; false:不需要权限申请
     */
    public static boolean toApply_Storage(Activity act, Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return false;
        }

        // Both storage permissions must be held for the request to be skipped.
        if (selfPermissionGranted(act, Manifest.permission.READ_EXTERNAL_STORAGE)
                &&selfPermissionGranted(act, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            runnable.run();
            return false;
        }

        String applyMessageString = "为了正常使用 App，请开启 存储 权限";
        // Only WRITE_EXTERNAL_STORAGE is passed to the helper, and only that one is rechecked when
        // the result comes back.
        toApply(act, Manifest.permission.WRITE_EXTERNAL_STORAGE, applyMessageString, runnable);

        return true;
    }

    public static boolean toApply_CallPhone(Activity act, Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return false;
        }

        if (selfPermissionGranted(act, Manifest.permission.CALL_PHONE))
        {
            runnable.run();
            return false;
        }

        String applyMessageString = "为了正常使用 App，请开启 拨打电话 权限";
        toApply(act, Manifest.permission.CALL_PHONE, applyMessageString, runnable);

        return true;
    }

    public static boolean toApply_ReadPhoneState(Activity act, Runnable runnable)
    {
        if (!needToDetect())
        {
            runnable.run();
            return false;
        }

        if (selfPermissionGranted(act, Manifest.permission.READ_PHONE_STATE))
        {
            runnable.run();
            return false;
        }

        String applyMessageString = "为了正常使用 App，请开启 读取设备信息 权限";
        toApply(act, Manifest.permission.READ_PHONE_STATE, applyMessageString, runnable);

        return true;
    }

    public static void toApply(Activity act, String permissionString, String applyMessageString, Runnable applyCompleted_Runnable)
    {
        // ACTION_APPLICATION_DETAILS_SETTINGS:设置应用程序的详细信息界面{该界面包括权限设置}
        toApply(act, permissionString, applyMessageString, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, applyCompleted_Runnable);
    }

    /**
     * 申请权限
     */
    public static void toApply(Activity act, String permissionString, String applyMessageString, String settingString, Runnable applyCompleted_Runnable)
    {
        // The Runnable is stored before the activity starts, so it can be run later through
        // runApplyRunnable; any earlier pending Runnable is replaced.
        MyApplyForPermissionAct.applyCompleted_Runnable = applyCompleted_Runnable;

        Intent intent = new Intent();
        intent.setClass(act, MyApplyForPermissionAct.class);
        intent.putExtra("PermissionString", permissionString);
        intent.putExtra("SettingString", settingString);
        intent.putExtra("ApplyMessageString", applyMessageString);

        // onCreate reads these extras back under the same keys. ApplyType is not sent here, so the
        // activity takes the single-permission path.
        act.startActivityForResult(intent, requestCode_applyPermission);
    }

    //需要申请多个权限
    public static void toApply(Activity act, String[] permissionList, String applyMessageString,  Runnable applyCompleted_Runnable)
    {
        MyApplyForPermissionAct.applyCompleted_Runnable = applyCompleted_Runnable;

        Intent intent = new Intent();
        intent.setClass(act, MyApplyForPermissionAct.class);
        // No SettingString extra is sent in Multi mode; the Multi settings dialog passes
        // ACTION_APPLICATION_DETAILS_SETTINGS itself.
        intent.putExtra("PermissionList", permissionList);
        intent.putExtra("ApplyMessageString", applyMessageString);
        intent.putExtra("ApplyType",applyType_Multi);

        act.startActivityForResult(intent, requestCode_applyPermission);
    }

    /**
     * Calling equals on the constant gives false when the ApplyType extra is absent (null), which
     * selects single mode.
     */
    private boolean isMulti()
    {
        return applyType_Multi.equals(mApplyType);
    }

    /**
     * The request is sent as soon as the activity is created, and the activity shows nothing until
     * a result arrives. savedInstanceState is not consulted, so a recreated instance sends the
     * request again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //按权限的类型
        mApplyType = getIntent().getStringExtra("ApplyType");

        if (isMulti())
        {
            mPermissionList = getIntent().getStringArrayExtra("PermissionList");
            mApplyMessageString = getIntent().getStringExtra("ApplyMessageString");
            ActivityCompat.requestPermissions(this,mPermissionList,_REQUEST_CODE_Multi);
        }
        else
        {
            mPermissionString = getIntent().getStringExtra("PermissionString");
            mSettingString = getIntent().getStringExtra("SettingString");
            mApplyMessageString = getIntent().getStringExtra("ApplyMessageString");
            ActivityCompat.requestPermissions(this,new String[]{mPermissionString},_REQUEST_CODE);
        }
    }

    /**
     * Stops at the first listed permission that is still not granted. If the system will no longer
     * show its prompt (shouldShowRequestPermissionRationale is false), it shows a settings dialog
     * that names the denied permissions and gets a null cancel label. Otherwise it shows the
     * rationale dialog, which can request again. Only when every permission is held does it set
     * RESULT_OK and finish.
     */
    private void checkPermissions(final String[] permissionList, final String grantPermissions)
    {
        for (String permissionString : permissionList)
        {
            // 权限已授予
            if (selfPermissionGranted(this, permissionString))
                continue;

            // 是否拒绝再次申请
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString))
            {
                String applyMessageString = "请允许 app获取以下权限";
                // grantPermissions holds each denied name prefixed by a newline; for example, a
                // single CAMERA denial appends "\nandroid.permission.CAMERA".
                String deniedMessage = "某些权限被 禁止后不再提示，需要到设置页面手动授权：" + grantPermissions;
                showDialog(applyMessageString, deniedMessage, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "去授权", null);
            }
            else
                showDialogForMulti();

            return;
        }

        setPermissionResult(true);
        finish();
    }

    /**
     * 判断是否已授予全部权限
     */
    public static boolean selfPermissionGranted(Context context, String[] permissionList)
    {
        // 系统版本低于23时视为已授权
        if (!needToDetect())
            return true;

        // An empty list returns true. Otherwise the loop returns false at the first permission
        // that is not held.
        for (String permissionString : permissionList)
        {
            if (selfPermissionGranted(context, permissionString))
                continue;

            return false;
        }

        return true;
    }

    /**
     * 判断是否已授予权限
     */
    public static boolean selfPermissionGranted(Context context, String permissionString)
    {
        // 系统版本低于23时视为已授权
        if (!ActivityUtils.isSystemVersionGreaterThanOrEqualTo(Build.VERSION_CODES.M))
            return true;

        // For installing packages the user's unknown-sources switch is what counts.
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permissionString))
            return context.getPackageManager().canRequestPackageInstalls();

        // Apps targeting 23 or higher use Context.checkSelfPermission. Older targets go through
        // PermissionChecker, which also takes app-op state into account, where revocations show
        // for those apps. Both compare against PERMISSION_GRANTED.
        int resultInt;

        //getApplicationInfo().targetSdkVersion 当前app的目标SDK ==>"android:targetSdkVersion="xx"
        if (context.getApplicationInfo().targetSdkVersion >= 23/*M*/)
            resultInt = context.checkSelfPermission(permissionString); // 0:PackageManager.PERMISSION_GRANTED
        else
            resultInt = PermissionChecker.checkSelfPermission(context, permissionString);

        return resultInt == PackageManager.PERMISSION_GRANTED; //0
    }

    /**
     * Single mode rechecks the permission itself instead of reading grantResults, and on denial
     * shows the settings dialog, which has a cancel button. Multi mode gathers the names whose
     * result is not granted and passes them to checkPermissions, which rechecks each permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case _REQUEST_CODE:
                if (selfPermissionGranted(this, mPermissionString))
                {
                    setPermissionResult(true);
                    finish();
                }
                else
                    showDialog(mApplyMessageString, mSettingString);

                break;
            case _REQUEST_CODE_Multi:
                StringBuilder grantPermissions = new StringBuilder();
                // If the request is interrupted and the arrays come back empty, the string stays
                // empty, and checkPermissions still decides from the live grant state.
                int count = permissions.length;
                for(int i=0;i<count;i++)
                {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        grantPermissions.append("\n");
                        grantPermissions.append(permissions[i]);
                    }
                }
                checkPermissions(mPermissionList,grantPermissions.toString());
                break;
        }
    }

    /**
     * Uses a fixed title and fixed settings and cancel labels; the cancel button reports
     * RESULT_CANCELED.
     */
    private void showDialog(String applyMessageString, String settingString)
    {
        String title = "提示";
        String cancel = "取消";
        String ok = "设置";
        showDialog(title, applyMessageString, settingString, ok, cancel);
    }

    /**
     * A button is added only when its label is non-empty. The positive button opens settingString
     * for this package and waits for the user to return under _REQUEST_CODE; the negative button
     * cancels and finishes.
     */
    private void showDialog(String title, String applyMessageString, final String settingString, String ok, String cancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(applyMessageString);

        if (!MyUtils.isEmpty(ok))
        {
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    MyApplyForPermissionAct.this.mAlertDialog.dismiss();
                    // The "package:" + package name URI is the data that both the app-details and
                    // the unknown-sources settings actions target.
                    Uri packageURI = Uri.parse("package:" + MyApplyForPermissionAct.this.getPackageName());
                    Intent intent = new Intent(settingString, packageURI);

                    // In this task the result arrives when the user comes back. Its code is
                    // ignored; onActivityResult rechecks the permission state.
                    MyApplyForPermissionAct.this.startActivityForResult(intent, _REQUEST_CODE);
                }
            });
        }

        if (!MyUtils.isEmpty(cancel))
        {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MyApplyForPermissionAct.this.mAlertDialog.dismiss();
                    MyApplyForPermissionAct.this.setPermissionResult(false);
                    MyApplyForPermissionAct.this.finish();
                }
            });
        }

        // Kept in the field so the button handlers can dismiss it; building another dialog
        // replaces the reference.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * The positive button sends the same list again under the Multi code, which loops back through
     * onRequestPermissionsResult; the negative button reports RESULT_CANCELED and finishes.
     */
    private void showDialogForMulti()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(mApplyMessageString);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplyForPermissionAct.this.mAlertDialog.dismiss();
                ActivityCompat.requestPermissions(MyApplyForPermissionAct.this,mPermissionList,_REQUEST_CODE_Multi);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplyForPermissionAct.this.mAlertDialog.dismiss();
                MyApplyForPermissionAct.this.setPermissionResult(false);
                MyApplyForPermissionAct.this.finish();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Only the return from a settings screen (_REQUEST_CODE) is judged: Multi mode needs every
     * listed permission, and single mode needs its one permission. The activity finishes for any
     * request code; other codes leave the result unset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case _REQUEST_CODE:
                if (isMulti())
                    setPermissionResult(selfPermissionGranted(this, mPermissionList));
                else if (selfPermissionGranted(this, mPermissionString))
                    setPermissionResult(true);
                else
                    setPermissionResult(false);

                break;

            default:
                break;
        }

        finish();
    }

    /**
     * A denial also drops the pending Runnable, so runApplyRunnable has nothing to run; a grant
     * keeps it.
     */
    private void setPermissionResult(boolean hasPermission)
    {
        if (hasPermission)
            setResult(RESULT_OK);
        else
        {
            applyCompleted_Runnable = null;
            setResult(RESULT_CANCELED);
        }
    }

    public static String permissionForReadPhoneState() {
        return Manifest.permission.READ_PHONE_STATE;
	}

    /**
     * Resolved once per process, on the first getDeviceId call.
     */
    private static File _mFileForDeviceId = null;

	/**
	 * Sources are tried in order: the preferences value, then a hidden file under external
	 * storage, then a new random UUID. On the first call in a process, a missing file is created
	 * holding whatever the preferences value was, which can be empty.
	 */
	public static String getDeviceId(Context context)
	{
        // 优先级一：SharePreferences
		String deviceId = ShareUtils.getString(context, "DeviceID");

		// 优先级二：外部存储内的一个隐藏文件
		if (_mFileForDeviceId == null)
        {
            _mFileForDeviceId = FileUtils.changeToFile(Environment.getExternalStorageDirectory(), "cyrotor/.deviceid");

            if (!_mFileForDeviceId.exists())
                FileUtils.saveStringToFile(_mFileForDeviceId, deviceId);
        }

        // The file is read only when preferences hold nothing. A value found there is returned
        // without being copied back into preferences.
        if (MyUtils.isEmpty(deviceId))
        {
            deviceId = FileUtils.getStringFromFile(_mFileForDeviceId);
            if (MyUtils.isEmpty(deviceId))
            {
                // A new UUID is written to both the file and preferences, so later calls return
                // the same id.
                deviceId = UUID.randomUUID().toString();
                FileUtils.saveStringToFile(_mFileForDeviceId, deviceId);
                ShareUtils.saveString(context, "DeviceID", deviceId);
            }
        }

		return deviceId;
	}
}
