/*
 * Builds SOAP 1.2 requests for the approval workflow web service, posts them over HTTP and turns
 * the replies into WebResult objects. Each public call fills a WebParams, usually adds timestamp,
 * random, sign and token fields, wraps the params as CDATA inside a paramXML element, then passes
 * the body to callService. callService wraps the body in an envelope, posts it, and keeps the text
 * between the <method>Result tags as a SoapResult, which getResult parses with XMLHandler. A
 * static cookie links the calls: the captcha call stores it and the login call sends it back.
 */
package com.cyrotor.approval.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.utils.ShareUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WebClient {
    private static final String charset_default = "UTF-8";
    private static final String authorizeCode = "YOUR_AUTHORIZE_CODE";
    private static final String NameSpace = "http://tempuri.org/";
    private static final String Platform = "Android";
    // The workflow server's address; a run points it elsewhere with -Dapproval.server=http://host:port
    private static final String Server = System.getProperty("approval.server", "http://api.workflow.example");
    private static final String Url = Server + "/mobileaudit/mobileworkflowservice.asmx";
    /**
     * Same host as Url, but the path is written with a capital A; only the device-token call posts
     * here.
     */
    private static final String Url_WriteNSDeviceToken = Server + "/mobileAudit/mobileworkflowservice.asmx";
    /**
     * In milliseconds, and set only as the connection timeout, so a slow response after connecting
     * is not limited by it.
     */
    private static final int Timeout = 30000;

    private static final boolean __debug = Approval.debug();
    private static final boolean __test = false;
    /**
     * Maps SOAP method names to Chinese descriptions; callService puts the description before the
     * HTTP error text when a call gets a status other than 200.
     */
    private static final HashMap<String, String> __methodNameMap = new HashMap<String, String>() { {
            put("GetWorkflowList", "取分公司的流程应用类别列表");
            put("GetWorkListCount", "获得某类流程应用的总待办事项数");
            put("GetWorkListItems", "获得某类流程应用的明细待办事项列表");
            put("GetWorkListItemDetail", "获取待办事项的明细数据");
            put("GetDropDownListData", "获取下拉框的数据源");
            put("GetAccessoryData", "获取附件数据列表");
            put("SetApprovalResult", "设置审批结果");
            put("DeviceTrustVerify", "移动设备信任认证");
            put("CheckLogin", "用户登录验证");
            put("GetValidateCodeImage", "获取验证码");
            put("CheckNewVersion", "检查新版本");
            put("GetCompanyBranch", "获取分公司列表");
            put("WriteNSDeviceToken", "写回消息推送服务的设备令牌 ");
        } };

    private Context context;
    /**
     * Static, so one cookie is shared by every WebClient instance. A Read call stores it and a
     * later Writer call adds it to the request.
     */
    private static Cookie cookie;

    public enum CookieModel {
        None,
        Writer,
        Read
    }

    /**
     * Holds either the decoded payload of one SOAP call or an error code and message; getResult
     * turns either form into a WebResult.
     */
    public class SoapResult {

        public boolean error = false;
        public String methodName;
        public String errorInfo;
        public String errorCode;
        public String respData;

        /**
         * A null respData counts as a failed request. An empty string is not an error here, but
         * parsing it in getResult fails.
         */
        public SoapResult(String methodName, String respData) {
            this.methodName = methodName;
            this.respData = respData;
            if (respData == null) {
                this.error = true;
                this.errorCode = WebResult.FLAG_WEB_FAILD;
                this.errorInfo = "请求失败";
            }
        }

        /**
         * Always marks an error and leaves methodName null; callers use a null methodName to keep
         * this message instead of replacing it.
         */
        public SoapResult(String errorCode, String errorInfo, boolean error) {
            this.error = true;
            this.errorInfo = errorInfo;
            this.errorCode = errorCode;
        }

        public String getMethodName() {
            return methodName;
        }

        public boolean isError() {
            return error;
        }

        public String getErrorInfo() {
            return errorInfo;
        }

        /**
         * Error results become a WebResult directly. Otherwise the payload is parsed with a
         * namespace-aware SAX reader, and any parse failure, such as an empty payload, becomes
         * FLAG_ERROR_FOR_LOCAL.
         */
        public WebResult getResult() {
            WebResult result = null;
            if (error) {
                result = new WebResult();
                result.setFlag(errorCode);
                result.setDescription(errorInfo);
            } else {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp;
                    sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // External general and parameter entities are turned off, so the parser does
                    // not load outside resources named in the payload.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    XMLHandler xmlHandler = new XMLHandler();
                    xr.setContentHandler(xmlHandler);

                    xr.parse(new InputSource(new StringReader(respData)));

                    result = xmlHandler.getResult();
                } catch (Exception e) {
                    result = new WebResult();
                    result.setFlag(WebResult.FLAG_ERROR_FOR_LOCAL);
                    result.setDescription("解析XML数据时出错了");
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Shows the raw payload on success, or the error code and message when errorCode is
            // set.
            return errorCode == null ? respData : String.format("ERROR CODE: %s\n%s", errorCode, errorInfo);
        }
    }

    public WebClient(Context context) {
        this.context = context;
    }

    /**
     * Sends the stored company ID to the company's main URL, which is different from the
     * sub-server that the work-list calls use.
     */
    public WebResult getWorkflowList() {
        WebParams bodyParams = new WebParams();
        bodyParams.setField("CompanyID", ShareUtils.getCity_id(context));
        addSignAndToken(bodyParams);
        SoapResult soapResult = callService(ShareUtils.getCity_url(context), "GetWorkflowList",
            paramXMLToParams(bodyParams).toXML(""));
        return soapResult.getResult();
    }

    /**
     * Unlike the other list calls, the caller passes the endpoint URL here.
     */
    public WebResult getWorkListCount(String url, WebParams params) {
        addSignAndToken(params);
        SoapResult soapResult = callService(url, "GetWorkListCount",
            paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    public WebResult getWorkListItems(WebParams params) {
        addSignAndToken(params);
        SoapResult soapResult = callService(ShareUtils.getCity_subserverUrl(context), "GetWorkListItems",
            paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    public WebResult getWorkListItemDetail(WebParams params) {
        addSignAndToken(params);
        SoapResult soapResult = callService(ShareUtils.getCity_subserverUrl(context), "GetWorkListItemDetail",
            paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    /**
     * The only body-wrapped call that adds no sign or token; it gets only DeviceNo and
     * authorizeCode from paramXMLToParams.
     */
    public WebResult getDropDownListData(WebParams params) {
        SoapResult soapResult = callService(ShareUtils.getCity_subserverUrl(context), "GetDropDownListData", paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    public WebResult getAccessoryData(WebParams params) {
        params.setField("Platform", Platform);
        addSignAndToken(params);
        SoapResult soapResult = callService(ShareUtils.getCity_subserverUrl(context), "GetAccessoryData", paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    /**
     * params becomes paramXML as usual. updateData becomes a second, outer field, wrapped in <R>
     * and CDATA, not placed inside paramXML.
     */
    public WebResult setApprovalResult(WebParams params, WebParams updateData) {
        addSignAndToken(params);

        WebParams bodyParams = paramXMLToParams(params);

        // 无需回发数据时，该节点不写入值
        if (updateData.getFieldCount() == 0) {
            // surroundByCDATA would also give "" for empty input, but with no fields toXML still
            // writes <R></R>, so the empty case is handled here.
            bodyParams.setField("updateDataXML", "");
        } else {
            bodyParams.setField("updateDataXML", surroundByCDATA(updateData.toXML("R")));
        }

        SoapResult soapResult = callService(ShareUtils.getCity_subserverUrl(context), "SetApprovalResult", bodyParams.toXML(""));
        return soapResult.getResult();
    }

    /**
     * verifyType is sent as "1" or "0".
     */
    public WebResult getDeviceTrustVerify(String userID, String password, boolean verifyType) {
        WebParams params = new WebParams();
        params.setField("UserID", userID);
        params.setField("Password", password);
        params.setField("VerifyType", verifyType ? "1" : "0");
        params.setField("Platform", Platform);
        params.setField("CompanyID", ShareUtils.getCity_id(context));
        addSignAndToken(params);

        SoapResult soapResult = callService(ShareUtils.getCity_url(context), "DeviceTrustVerify", paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    /**
     * No sign or token is added, because the login happens before a token exists. Writer mode
     * sends the cookie stored by getValidateCodeImage.
     */
    public WebResult getCheckLogin(WebParams params) {
        params.setField("CompanyID", ShareUtils.getCity_id(context));
        params.setField("PhoneNumber", Approval.getPhoneNumber(context));
        params.setField("Platform", Platform);

        SoapResult soapResult = callService(ShareUtils.getCity_url(context), "CheckLogin", paramXMLToParams(params).toXML(""), CookieModel.Writer);
        return soapResult.getResult();
    }

    /**
     * Posts to the fixed Url with the fields written directly into the body, not wrapped in
     * paramXML.
     */
    public WebResult getCompanyBranch() {
        WebParams bodyParams = new WebParams();
        bodyParams.setField("authorizeCode", authorizeCode);
        bodyParams.setField("platform", Platform);
        bodyParams.setField("currentAppVersion", Approval.getVersionName(context));

        SoapResult soapResult = callService(Url, "GetCompanyBranch", bodyParams.toXML(""));
        WebResult result = soapResult.getResult();
        // Only a SoapResult from the first constructor has a methodName, so the generic text is
        // replaced only when the payload was null; network and exception errors keep their own
        // messages.
        if (soapResult.isError() && soapResult.getMethodName() != null) {
            result.setDescription("获取城市列表失败");
        }
        return result;
    }

    public WebResult getCheckNewVersion() {
        WebParams bodyParams = new WebParams();
        bodyParams.setField("authorizeCode", authorizeCode);
        bodyParams.setField("platform", Platform);
        bodyParams.setField("currentAppVersion", Approval.getVersionName(context));

        SoapResult soapResult = callService(Url, "CheckNewVersion", bodyParams.toXML(""));
        return soapResult.getResult();
    }

    /**
     * Adds sign fields but no user token, and uses the case-differing endpoint.
     */
    public WebResult getWriteNSDeviceToken(WebParams params) {
        addSign(params);
        params.setField("Platform", Platform);

        SoapResult soapResult = callService(Url_WriteNSDeviceToken, "WriteNSDeviceToken", paramXMLToParams(params).toXML(""));
        return soapResult.getResult();
    }

    /**
     * Read mode keeps the first cookie from a 200 response. The payload is returned as the result
     * text without XML parsing, so a successful response is never parsed.
     */
    public WebResult getValidateCodeImage() {
        WebResult result;
        SoapResult soapResult = callService(ShareUtils.getCity_url(context), "GetValidateCodeImage", null, CookieModel.Read);
        if (soapResult.isError()) {
            result = soapResult.getResult();
            if (soapResult.getMethodName() != null) {
                result.setDescription("获取验证码请失败");
            }
        } else {
            result = new WebResult();
            result.setFlag(WebResult.FLAG_SUCCESS);
            result.setResult(soapResult.respData);
        }
        return result;
    }

    private WebParams paramXMLToParams(WebParams params) {
        return paramXMLToParams(params, true);
    }

    /**
     * Adds DeviceNo to the caller's params, so the caller's object is changed. Example: {UserID=u}
     * becomes authorizeCode plus
     * paramXML=<![CDATA[<R><UserID>u</UserID><DeviceNo>d</DeviceNo></R>]]>, with fields in HashMap
     * order.
     */
    private WebParams paramXMLToParams(WebParams params, boolean checkAuthorizeCode) {
        params.setField("DeviceNo", Approval.getDeviceId(context));
        WebParams bodyParams = new WebParams();
        if (checkAuthorizeCode) {
            bodyParams.setField("authorizeCode", authorizeCode);
        }
        bodyParams.setField("paramXML", surroundByCDATA(params.toXML("R")));
        return bodyParams;
    }

    /**
     * Must run before paramXMLToParams so that the sign and token fields end up inside the wrapped
     * paramXML.
     */
    private void addSignAndToken(WebParams params) {
        addSign(params);
        addToken(params);
    }

    /**
     * Sign is the MD5 of the current millisecond time and a fresh UUID joined with fixed text
     * segments; TimeString and Random are sent too, so the server can check it.
     */
    private void addSign(WebParams params) {
        String timeString = "" + System.currentTimeMillis();
        String random = Approval.getUUID();
        params.setField("TimeString", timeString);
        params.setField("Random", random);
        params.setField("Sign", Approval.md5("SIGN_KEY_PREFIX" + timeString + "SIGN_KEY_MIDDLE" + random + "SIGN_KEY_SUFFIX"));
    }

    private void addToken(WebParams params) {
        params.setField("Token", ShareUtils.getUser_token(context));
    }

    private String getHostFromURL(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1) {
            return "";
        }
        int end = url.indexOf("/", doubleslash + 2);
        String host = url.substring(doubleslash + 2, end);
        int colon = host.indexOf(":");
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host;
    }

    // 调用WEBSERVICE
    private SoapResult callService(String url, String methodName, String soapBodyXML) {
        return callService(url, methodName, soapBodyXML, CookieModel.None);
    }

    /**
     * Creates a new DefaultHttpClient for each call and shuts its connection manager down in
     * finally. Every outcome becomes a SoapResult: a payload on HTTP 200, FLAG_WEB_FAILD with the
     * status code otherwise, and FLAG_ERROR_FOR_LOCAL with the exception text on any exception.
     */
    private SoapResult callService(String url, String methodName, String soapBodyXML, CookieModel cookieModel) {
        SoapResult result = null;
        HttpPost httpPost;
        HttpResponse httpResp;
        HttpEntity httpEntity;
        String s_methodName = "";
        DefaultHttpClient httpClient = null;

        try {
            httpClient = new DefaultHttpClient();
            // 设置连接超时
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, WebClient.Timeout);
            // 发出HTTP 请求
            httpPost = new HttpPost(url);

            // 设置请求头和报文内容编码
            httpPost.setHeader("Host", getHostFromURL(url));
            httpPost.setHeader("Content-Type", String.format("application/soap+xml; charset=%s", charset_default));
            // Writer mode sends the stored cookie; nothing is added while none has been captured.
            if (cookieModel == CookieModel.Writer && cookie != null) {
                httpClient.getCookieStore().addCookie(cookie);
            }
            // The empty root node puts soapBodyXML straight inside the method element.
            String requestXml = getRequestXml(methodName, "", soapBodyXML);
            HttpEntity reqEntity = new StringEntity(requestXml, charset_default);
            httpPost.setEntity(reqEntity);

            if (__debug) {
                System.out.println(methodName + ": " + url);
                System.out.println(methodName + " Request: " + requestXml);
            }

            // 取得HTTP response
            httpResp = httpClient.execute(httpPost);
            // 获得HTTP响应消息
            int statusCode;
            if ((statusCode = httpResp.getStatusLine().getStatusCode()) == HttpStatus.SC_OK) {
                // Cookies are read from the client's store only after a 200 response, and only the
                // first one is kept.
                if (cookieModel == CookieModel.Read) {
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    if (cookies != null && !cookies.isEmpty()) {
                        cookie = cookies.get(0);
                    }
                }
                httpEntity = httpResp.getEntity();
                String respData = EntityUtils.toString(httpEntity);
                String resultXML = getResponseData(respData, methodName);
                result = new SoapResult(methodName, resultXML);
                if (__debug) {
                    System.out.println(methodName + " --- 服务器正常响应.....");
                    System.out.println("" + result.respData);
                }
            } else {

                // Unknown method names get no prefix, so the message starts with the network-error
                // text.
                if (__methodNameMap.containsKey(methodName)) {
                    s_methodName = __methodNameMap.get(methodName) + "失败，";
                }
                result = new SoapResult(WebResult.FLAG_WEB_FAILD, s_methodName + "网络错误，错误码为：【" + statusCode + "】！", false);

                httpEntity = httpResp.getEntity();
                if (httpEntity != null) {
                    String webInfo = EntityUtils.toString(httpEntity);
                    System.out.println("【" + statusCode + "】：" + webInfo);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            result = new SoapResult(WebResult.FLAG_ERROR_FOR_LOCAL, ex.toString(), false);
        } finally {
            try {
                // Catching here also covers a client that was never created.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception ignore) {
            }
        }

        return result;
    }

    /**
     * A non-empty rootNode wraps content in its own element, "" inserts content directly, and null
     * leaves the method element empty. Null or empty content always gives an empty method element.
     */
    private static String getRequestXml(String funcationName, String rootNode, String content) {
        StringBuilder requestXML = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        requestXML.append("<soap12:Body>");
        requestXML.append("<").append(funcationName).append(" xmlns=\"").append(NameSpace).append("\">");
        if (rootNode != null) {
            if (rootNode.length() > 0) {
                requestXML.append("<").append(rootNode).append(">");
                if (content != null && content.length() > 0) {
                    requestXML.append(content);
                }
                requestXML.append("</").append(rootNode).append(">");
            } else {
                if (content != null && content.length() > 0) {
                    requestXML.append(content);
                }
            }
        }
        requestXML.append("</").append(funcationName).append(">");
        requestXML.append("</soap12:Body>").append("</soap12:Envelope>");

        return requestXML.toString();
    }

    /**
     * Takes the text from the first <methodResult> to the last </methodResult> and unescapes it.
     * If either tag is missing, or the end tag comes first, the result is "" and not null.
     */
    private static String getResponseData(String xml, String methodName) {
        final String nodeBegin = "<" + methodName + "Result>";
        final String nodeEnd = "</" + methodName + "Result>";
        String data = "";

        int startIndex = xml.indexOf(nodeBegin);
        int endIndex = xml.lastIndexOf(nodeEnd);
        if (startIndex >= endIndex) {
            return data;
        }
        if (startIndex >= 0) {
            data = xml.substring(startIndex + nodeBegin.length(), endIndex);
        }
        // !!!这里需要去转义
        data = decodeString(data);
        return data;
    }

    /**
     * Escapes "&" first, so "<" becomes "&lt;" and not "&amp;lt;". Null or empty input gives "".
     */
    public static final String encodeString(String source) {
        String result = source;
        if (result == null || result.equals("")) {
            return "";
        }
        result = result.replaceAll("&", "&amp;");
        result = result.replaceAll("\"", "&quot;");
        result = result.replaceAll("'", "&apos;");
        result = result.replaceAll(">", "&gt;");
        result = result.replaceAll("<", "&lt;");
        return result;
    }

    /**
     * Replaces "&amp;" last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time into
     * "<".
     */
    public static final String decodeString(String source) {
        String result = source;
        if (result == null || result.equals("")) {
            return "";
        }
        result = result.replaceAll("&lt;", "<");
        result = result.replaceAll("&gt;", ">");
        result = result.replaceAll("&apos;", "'");
        result = result.replaceAll("&quot;", "\"");
        result = result.replaceAll("&amp;", "&");
        return result;
    }

    /**
     * Null or empty input gives "" with no CDATA wrapper.
     */
    public static final String surroundByCDATA(String source) {
        if (source == null || source.equals("")) {
            return "";
        }
        return "<![CDATA[" + source + "]]>";
    }

    /*
     * 判断连接是否存在,true表示有网络连接,false表示没有网络连接
     */
    public static boolean checkNetwork(Context mContext) {
        // Stays false when the service is missing, no network is active, or any exception is
        // thrown.
        boolean netState = false;
        // 获得网络状态管理器
        ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                netState = false;
            } else {
                NetworkInfo net_info = connectivityManager.getActiveNetworkInfo();

                if (net_info != null) {
                    if (net_info.isConnected()) {
                        // All three checks must pass for the result to be true.
                        if (net_info.getState() == NetworkInfo.State.CONNECTED) {
                            netState = true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netState;
    }

    /**
     * Reports only the Wi-Fi network's connected state, taken straight from the connectivity
     * service.
     */
    public static boolean isWifiConnect(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
}
