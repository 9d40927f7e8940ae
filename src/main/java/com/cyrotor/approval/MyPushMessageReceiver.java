/*
 * Receives the push service callbacks. Each callback builds a descriptive string, logs it with TAG
 * and then passes it to updateContent, which logs it again; the exception is
 * onNotificationArrived, which does nothing. A successful bind marks the app bound through
 * Utils.setBind and then asks for tags built from the userId. The first tag that was set
 * successfully is stored through ShareUtils.savePushInfo, and a successful unbind clears the bound
 * flag.
 */
package com.cyrotor.approval;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.cyrotor.approval.utils.LogUtils;
import com.cyrotor.approval.utils.ShareUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class
            .getSimpleName() + " ";


    /**
     * 绑定请求的结果通过onBind返回。
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode
                + " appid=" + appid + " userId=" + userId + " channelId="
                + channelId + " requestId=" + requestId;
        LogUtils.print(TAG + responseString);

        
        // Only a zero errorCode marks the app as bound. The tag request below runs on every bind
        // callback whatever the error code, and its outcome arrives in onSetTags.
        if (errorCode == 0) {
           
        	Utils.setBind(context, true);
        }
        
        //设置标签，标签为userId
        PushManager.setTags(context, Utils.getTagsList(userId));
        // 更新内容
        updateContent(context, responseString);
    }

    /**
     * 接收透传消息的函数
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        LogUtils.print(TAG + messageString);

        // 自定义内容获取方式，mykey和myvalue对应透传消息推送时自定义内容中设置的键和值
        if (customContentString != null & !TextUtils.isEmpty(customContentString)) {
            // The custom content is parsed as JSON and the value under "mykey" is read when
            // present. A malformed string only prints a stack trace, and the message is still
            // passed to updateContent.
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateContent(context, messageString);
    }

    /**
     * 接收通知点击的函数。
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        LogUtils.print(TAG + notifyString);

        // 自定义内容获取方式，mykey和myvalue对应通知推送时自定义内容中设置的键和值
        if (customContentString != null & !TextUtils.isEmpty(customContentString)) {
            // Same parsing as in onMessage; a JSONException is printed and the click is still
            // logged.
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                	myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateContent(context, notifyString);
    }

    /**
     * setTags() 的回调函数。
     * 
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtils.print(TAG + responseString);

        // Only the first successful tag is saved; a null or empty list leaves the saved push info
        // untouched.
        if(sucessTags != null && sucessTags.size() > 0){
        	ShareUtils.savePushInfo(context, sucessTags.get(0));
        }
        
        updateContent(context, responseString);
    }

    /**
     * delTags() 的回调函数。
     * 
     */
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        // Deleting tags only logs; the push info saved in onSetTags is not changed here.
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtils.print(TAG + responseString);

        updateContent(context, responseString);
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
        // requestId is received but left out of the logged string.
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        LogUtils.print(TAG + responseString);

        updateContent(context, responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        LogUtils.print(TAG + responseString);

        // Only a zero errorCode, which the Javadoc defines as successful unbinding, clears the
        // bound flag; any failure leaves it set.
        if (errorCode == 0) {
            // 解绑定成功
        	Utils.setBind(context, false);
        	
        }
        updateContent(context, responseString);
    }

    /**
     * 接收通知到达的函数。
     * 
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {
    }

    /**
     * Final step of every callback except onNotificationArrived; it only writes the content to the
     * log.
     */
    private void updateContent(Context context, String content) {
        LogUtils.print("Content : " + content);
    }

}
