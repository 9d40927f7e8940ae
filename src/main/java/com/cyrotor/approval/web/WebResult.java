/*
 * Holds one parsed server reply: status flags kept as strings, a description, several text fields,
 * and a list of GroupData groups that is filled one group at a time through add. Status checks
 * call equals on the constant, so a null field never throws and reads as not set. The
 * handleOtherCase methods turn a reply that is not a success into UI, checking in this order: the
 * update screen, the relogin activity, then a dialog showing the description.
 */
package com.cyrotor.approval.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.act.ReloginAct;
import com.cyrotor.approval.act.UpdateDialog;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class WebResult {
    public static final String FLAG_SUCCESS = "0";
    /**
     * Flags arrive as text, so every check is a string comparison. FLAG_HaveNewVersion, MUST_SHOW
     * and FLAG_RELOGIN share the value "1", but each is compared against a different field.
     */
    public static final String FLAG_HaveNewVersion = "1";
    /**
     * 默认-1时说明本地其他错误
     */
    public static final String FLAG_ERROR_FOR_LOCAL = "-1";
    public static final String FLAG_ERROR_FOR_WEB = "-2";
    public static final String FLAG_WEB_FAILD = "-3";
    /**
     * 没数据
     */
    public static final String FLAG_NO_DATA = "-4";
    public static final String MUST_SHOW = "1";
    /**
     * relogin为1时需要重新登录
     */
    public static final String FLAG_RELOGIN = "1";

    /**
     * Builds a result without any request. Its flag makes isError true, and its description
     * becomes the text of the dialog.
     */
    public static WebResult getNetworkCannotAccessInstance() {
        return new WebResult(FLAG_ERROR_FOR_LOCAL, "网络不可用");
    }

    /**
     * Stays null until add is first called. getListSize reports that as 0, and copyList() returns
     * null.
     */
    private ArrayList<GroupData> list;
    private String flag;
    private String description;
    private String mustShow;
    private String haveNewVersion;
    private String appDownloadURL;
    private String loginUserName;
    private String updatePrompt;
    private String result;
    private String relogin;
    private String trustDeviceNo;
    /**用户协议链接*/
    private String userAgreementURL;
    /**隐私政策链接*/
    private String privacyPolicyURL;

    public WebResult() {
    }

    public WebResult(String flag, String description) {
        this.flag = flag;
        this.description = description;
    }

    /**
     * Only flag is checked, so any value other than "0", including null, counts as an error.
     */
    public boolean isError() {
        return !FLAG_SUCCESS.equals(flag);
    }

    /**
     * Stricter than !isError: with flag "0" and haveNewVersion "1", both isError and isSuccess are
     * false, and handleOtherCase sends that reply to the update screen.
     */
    public boolean isSuccess() {
        return FLAG_SUCCESS.equals(flag) && !haveNewVersion();
    }

    public boolean isMustShow() {
        return MUST_SHOW.equals(mustShow);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMustShow(String mustShow) {
        this.mustShow = mustShow;
    }

    public boolean haveNewVersion() {
        return FLAG_HaveNewVersion.equals(this.haveNewVersion);
    }

    public void setHaveNewVersion(String haveNewVersion) {
        this.haveNewVersion = haveNewVersion;
    }

    public String getAppDownloadURL() {
        return appDownloadURL;
    }

    public void setAppDownloadURL(String appDownloadURL) {
        this.appDownloadURL = appDownloadURL;
    }

    public String getLoginUserName() {
        return loginUserName == null ? "" : loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getUpdatePrompt() {
        return updatePrompt;
    }

    public void setUpdatePrompt(String updatePrompt) {
        this.updatePrompt = updatePrompt;
    }

    public String getResult() {
        return result;
    }

    public boolean mustRelogin() {
        return FLAG_RELOGIN.equals(relogin);
    }

    public void setRelogin(String relogin) {
        this.relogin = relogin;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTrustDeviceNo(String trustDeviceNo) {
        this.trustDeviceNo = trustDeviceNo;
    }

    public String getUserAgreementURL() {
        return userAgreementURL;
    }

    public void setUserAgreementURL(String userAgreementURL) {
        this.userAgreementURL = userAgreementURL;
    }

    public String getPrivacyPolicyURL() {
        return privacyPolicyURL;
    }

    public void setPrivacyPolicyURL(String privacyPolicyURL) {
        this.privacyPolicyURL = privacyPolicyURL;
    }

    public boolean isInTrustDeviceNo(Context context) {
        // Example: with trustDeviceNo "A1;B2;" and device id "B2", the search is for "B2;", which
        // is found. An id with no semicolon after it is never matched.
        return trustDeviceNo != null && trustDeviceNo.length() != 0 &&
                trustDeviceNo.contains(Approval.getDeviceId(context) + ";");
    }

    public ArrayList<GroupData> getList() {
        return this.list;
    }

    /**
     * Shallow copy: the new list holds the same GroupData objects, so changing an element shows in
     * both lists.
     */
    public ArrayList<GroupData> copyList() {
        ArrayList<GroupData> copy = null;
        if (this.list != null) {
            copy = new ArrayList<GroupData>();
            for (int i = 0, len = this.list.size(); i < len; i++) {
                copy.add(this.list.get(i));
            }
        }
        return copy;
    }

    public List<GroupData> copyList(List<GroupData> list) {
        List<GroupData> copy = null;
        if (list != null) {
            copy = new ArrayList<GroupData>();
            for (int i = 0, len = list.size(); i < len; i++) {
                copy.add(list.get(i));
            }
        }
        return copy;
    }

    public int getListSize() {
        return this.list == null ? 0 : this.list.size();
    }

    public void add(GroupData target) {
        if (this.list == null) {
            this.list = new ArrayList<GroupData>();
        }
        this.list.add(target);
    }

    public void handleUpdateVersion(Context context) {
        UpdateDialog.startMyself(context, this);
    }

    /**
     * A new version wins over relogin, and the description dialog appears only when neither flag
     * is set, so a reply that carries both flags never opens the relogin screen.
     */
    public void handleOtherCase(Context context) {
        if (haveNewVersion()) {
            handleUpdateVersion(context);
        } else if (mustRelogin()) {
            ActivityUtils.to(context, ReloginAct.class);
        } else {
            DialogUtils.showDialog(context, "提示", getDescription(), null);
        }
    }

    /**
     * Uses the same decision order as handleOtherCase, but clicking the dialog finishes the
     * activity. The update and relogin branches leave the activity open.
     */
    public void handleOtherCaseCanExit(final Activity activity) {
        if (haveNewVersion()) {
            handleUpdateVersion(activity);
        } else if (mustRelogin()) {
            ActivityUtils.to(activity, ReloginAct.class);
        } else {
            DialogUtils.showDialog(activity, "提示", getDescription(), new DialogUtils.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    activity.finish();
                }
            });
        }
    }
}
