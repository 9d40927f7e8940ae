/*
 * Stand-in for the workflow server (mobileworkflowservice.asmx, SOAP 1.2) that the app talks to.
 * The real server can't be had here; this one answers the app's 13 methods from the data in
 * stubs/server/data.xml, kept in memory, and does the real work: sessions and captcha codes,
 * logins and tokens, pending items per user, approvals, trusted devices and push tokens.
 * Plain JDK: com.sun.net.httpserver on 127.0.0.1.
 *
 * Start: java stubs/server/java/stub/workflow/WorkflowServer.java [port] [data.xml] [--latest VERSION] [--must]
 */
package stub.workflow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class WorkflowServer {

    static class User {
        String company, name, password, realName;
        List<String> categories;
        Set<String> trustedDevices = new LinkedHashSet<>();
        String deviceToken;
    }

    static class Category {
        String name, label, color;
    }

    static class Attachment {
        String name, type;
        byte[] content;
    }

    static class Application {
        String name, category;
        Element template;
        String attachmentsLabel = "附件资料";
        Map<String, List<Attachment>> attachments = new LinkedHashMap<>();
    }

    static class Item {
        String sn, procInstID, workListID, user, application, folio, startDate, activity;
        boolean pending = true;
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> keys = new HashMap<>();
        String result, comment;
    }

    static class Option {
        String application, field, key, value, searchKey, parent;
    }

    private final Map<String, String> companies = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final List<Option> options = new ArrayList<>();
    private final List<Attachment> files = new ArrayList<>();

    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final int port;
    private HttpServer server;
    private volatile String latestVersion;
    private volatile boolean mustUpdate;
    private volatile String lastCode;

    public WorkflowServer(File data, int port) throws Exception {
        this.port = port;
        load(data);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 && !args[1].startsWith("--") ? args[1] : "stubs/server/data.xml");
        WorkflowServer server = new WorkflowServer(data, port);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--latest") && i + 1 < args.length) {
                server.latestVersion = args[++i];
            } else if (args[i].equals("--must")) {
                server.mustUpdate = true;
            }
        }
        server.start();
        System.out.println("Workflow server stand-in on " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Stops and starts again on the same port: the data stays, every token and session is gone. */
    public synchronized void restart() throws IOException {
        stop();
        tokens.clear();
        sessions.clear();
        start();
    }

    /** The newest version the server offers; null offers none. */
    public void setLatestVersion(String version, boolean must) {
        this.latestVersion = version;
        this.mustUpdate = must;
    }

    public String lastCode() {
        return lastCode;
    }

    public String deviceToken(String user) {
        User u = findUser(null, user);
        return u == null ? null : u.deviceToken;
    }

    public boolean isPending(String sn) {
        Item item = findItem(sn);
        return item != null && item.pending;
    }

    public Map<String, String> values(String sn) {
        Item item = findItem(sn);
        return item == null ? null : Collections.unmodifiableMap(item.values);
    }

    public boolean isTrusted(String user, String deviceNo) {
        User u = findUser(null, user);
        return u != null && u.trustedDevices.contains(deviceNo);
    }

    // ---------------------------------------------------------------- data

    private void load(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(file);
        for (Element e : children(doc.getDocumentElement(), "company")) {
            companies.put(e.getAttribute("id"), e.getAttribute("name"));
        }
        for (Element e : children(doc.getDocumentElement(), "category")) {
            Category c = new Category();
            c.name = e.getAttribute("name");
            c.label = e.getAttribute("label");
            c.color = e.getAttribute("color");
            categories.add(c);
        }
        for (Element e : children(doc.getDocumentElement(), "user")) {
            User u = new User();
            u.company = e.getAttribute("company");
            u.name = e.getAttribute("name");
            u.password = e.getAttribute("password");
            u.realName = e.getAttribute("realName");
            u.categories = new ArrayList<>();
            for (Category c : categories) {
                if (e.getAttribute("categories").isEmpty() || ("," + e.getAttribute("categories") + ",").contains("," + c.name + ",")) {
                    u.categories.add(c.name);
                }
            }
            users.add(u);
        }
        for (Element e : children(doc.getDocumentElement(), "application")) {
            Application a = new Application();
            a.name = e.getAttribute("name");
            a.category = e.getAttribute("category");
            a.template = e;
            for (Element att : children(e, "attachments")) {
                a.attachmentsLabel = att.getAttribute("label");
                for (Element g : children(att, "group")) {
                    List<Attachment> list = new ArrayList<>();
                    for (Element fe : children(g, "file")) {
                        Attachment at = new Attachment();
                        at.name = fe.getAttribute("name");
                        at.type = fe.getAttribute("type");
                        String text = fe.getTextContent().trim();
                        at.content = "base64".equals(fe.getAttribute("encoding"))
                                ? Base64.getMimeDecoder().decode(text) : text.getBytes(StandardCharsets.UTF_8);
                        list.add(at);
                        files.add(at);
                    }
                    a.attachments.put(g.getAttribute("label"), list);
                }
            }
            applications.put(a.name, a);
        }
        int id = 1;
        for (Element e : children(doc.getDocumentElement(), "item")) {
            Item it = new Item();
            it.sn = e.getAttribute("sn");
            it.procInstID = e.getAttribute("procInstID");
            it.workListID = String.valueOf(id++);
            it.user = e.getAttribute("user");
            it.application = e.getAttribute("application");
            it.folio = e.getAttribute("folio");
            it.startDate = e.getAttribute("startDate");
            it.activity = e.getAttribute("activity");
            for (Element v : children(e, "value")) {
                it.values.put(v.getAttribute("name"), v.getTextContent());
                if (v.hasAttribute("key")) {
                    it.keys.put(v.getAttribute("name"), v.getAttribute("key"));
                }
            }
            items.add(it);
        }
        for (Element e : children(doc.getDocumentElement(), "option")) {
            Option o = new Option();
            o.application = e.getAttribute("application");
            o.field = e.getAttribute("field");
            o.key = e.getAttribute("key");
            o.value = e.getTextContent().trim();
            o.searchKey = e.getAttribute("searchKey");
            o.parent = e.getAttribute("parent");
            options.add(o);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private User findUser(String company, String name) {
        for (User u : users) {
            if (u.name.equals(name) && (company == null || u.company.equals(company))) {
                return u;
            }
        }
        return null;
    }

    private Item findItem(String sn) {
        for (Item it : items) {
            if (it.sn.equals(sn)) {
                return it;
            }
        }
        return null;
    }

    private Category findCategory(String name) {
        for (Category c : categories) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<soap12:Body>\\s*<(\\w+)").matcher(body);
            if (!m.find()) {
                send(ex, 400, "text/plain", "no SOAP method".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = m.group(1);
            Map<String, String> params = params(body, "paramXML");
            Map<String, String> plain = plainParams(body);
            String result = call(ex, method, params, plain, params(body, "updateDataXML"));
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                    + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + esc(result)
                    + "</" + method + "Result></" + method + "Response></soap12:Body></soap12:Envelope>";
            send(ex, 200, "application/soap+xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/files/")) {
            int index = Integer.parseInt(path.substring("/files/".length()));
            if (index >= 0 && index < files.size()) {
                send(ex, 200, "application/octet-stream", files.get(index).content);
                return;
            }
        } else if (path.startsWith("/app/") && path.endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", packageBytes(path.substring(5, path.length() - 4)));
            return;
        } else if (path.equals("/agreement.html") || path.equals("/privacy.html")) {
            String title = path.equals("/agreement.html") ? "用户协议" : "隐私政策";
            // Unlike a real agreement or privacy page, both addresses give a fixed page that holds
            // only the title.
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of the package offered for a version. */
    public static byte[] packageBytes(String name) {
        // Serves a short fixed text under the Android package content type. A real .apk is a zip
        // archive, so these bytes cannot be installed.
        return ("PK stand-in package " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The children of the R element inside the CDATA of the named request element. */
    private static Map<String, String> params(String body, String element) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("<" + element + "><!\\[CDATA\\[<R>(.*?)</R>\\]\\]></" + element + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) {
            Matcher p = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(m.group(1));
            while (p.find()) {
                map.put(p.group(1), unesc(p.group(2)));
            }
        }
        return map;
    }

    private static Map<String, String> plainParams(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher p = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (p.find()) {
            map.put(p.group(1), unesc(p.group(2)));
        }
        return map;
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- methods

    private String call(HttpExchange ex, String method, Map<String, String> p, Map<String, String> plain,
            Map<String, String> update) throws IOException {
        switch (method) {
            case "GetCompanyBranch":
                return companyBranch();
            case "CheckNewVersion":
                return checkNewVersion(plain.get("currentAppVersion"));
            case "GetValidateCodeImage":
                return validateCodeImage(ex);
            case "CheckLogin":
                return checkLogin(ex, p);
            case "GetDropDownListData":
                return dropDownListData(p);
            case "WriteNSDeviceToken":
                return writeDeviceToken(p);
            default:
                break;
        }
        User user = tokens.get(p.getOrDefault("Token", ""));
        if (user == null) {
            return new Answer("1", "登录已过期，请重新登录！").tag("FlagLogin", "1").toString();
        }
        switch (method) {
            case "GetWorkflowList":
                return workflowList(user, new Answer("0", ""));
            case "GetWorkListCount":
                return new Answer("0", "").tag("Result", String.valueOf(pending(user, p.get("WorkflowFolder")).size())).toString();
            case "GetWorkListItems":
                return workListItems(user, p.get("WorkflowFolder"));
            case "GetWorkListItemDetail":
                return workListItemDetail(user, p);
            case "GetAccessoryData":
                return accessoryData(p.get("ApplicationName"));
            case "SetApprovalResult":
                return approvalResult(user, p, update);
            case "DeviceTrustVerify":
                return deviceTrustVerify(user, p);
            default:
                return new Answer("-2", "未知的方法：" + method).toString();
        }
    }

    /** The inner document of an answer. */
    static class Answer {
        private final StringBuilder sb = new StringBuilder();

        Answer(String flag, String description) {
            tag("ErrorFlag", flag).tag("ErrorDescription", description);
        }

        Answer tag(String name, String value) {
            sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
            return this;
        }

        Answer raw(String xml) {
            sb.append(xml);
            return this;
        }

        @Override
        public String toString() {
            return "<Root>" + sb + "</Root>";
        }
    }

    private static String field(String attrs, String value) {
        return "<Field " + attrs + ">" + esc(value) + "</Field>";
    }

    private static String attr(String name, String value) {
        return name + "=\"" + esc(value) + "\" ";
    }

    private String companyBranch() {
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, String> c : companies.entrySet()) {
            rows.append("<Fields>")
                    .append(field(attr("Label", "CompanyID"), c.getKey()))
                    .append(field(attr("Label", "CompanyName"), c.getValue()))
                    .append(field(attr("Label", "WebServiceURL"), base() + "/" + c.getKey() + "/mobileworkflowservice.asmx"))
                    .append("</Fields>");
        }
        return new Answer("0", "").raw("<GroupData Label=\"分公司\"><GroupRows>" + rows + "</GroupRows></GroupData>").toString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? parseInt(x[i]) : 0, yi = i < y.length ? parseInt(y[i]) : 0;
            if (xi != yi) {
                return Integer.compare(xi, yi);
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String checkNewVersion(String current) {
        Answer a = new Answer("0", "");
        String latest = latestVersion;
        if (latest != null && compareVersions(latest, current == null ? "" : current) > 0) {
            a.tag("HaveNewVersion", "1")
                    .tag("UpdatePrompt", "发现新版本 " + latest + "，请更新后使用。")
                    .tag("AppDownloadURL", base() + "/app/approval-" + latest + ".apk")
                    .tag("ErrorMustShow", mustUpdate ? "1" : "0");
        } else {
            a.tag("HaveNewVersion", "0").tag("UpdatePrompt", "当前已是最新版本。");
        }
        return a.tag("UserAgreementURL", base() + "/agreement.html")
                .tag("PrivacyPolicyURL", base() + "/privacy.html").toString();
    }

    private String validateCodeImage(HttpExchange ex) throws IOException {
        String session = UUID.randomUUID().toString().replace("-", "");
        String code = String.format("%04d", random.nextInt(10000));
        sessions.put(session, code);
        lastCode = code;
        // Each captcha code is printed to standard output and kept in lastCode, so tests and a
        // person at the console can read it.
        System.out.println("Captcha code: " + code);
        ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/");
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(code, 14, 23);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private String session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            Matcher m = Pattern.compile("ASP\\.NET_SessionId=(\\w+)").matcher(cookies);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    private String trustList(User user) {
        StringBuilder sb = new StringBuilder();
        for (String d : user.trustedDevices) {
            sb.append(d).append(';');
        }
        return sb.toString();
    }

    private String checkLogin(HttpExchange ex, Map<String, String> p) {
        String company = p.getOrDefault("CompanyID", "");
        if (!companies.containsKey(company)) {
            return new Answer("2", "请选择正确的分公司！").toString();
        }
        User user = findUser(company, p.getOrDefault("UserName", ""));
        if (user == null) {
            return new Answer("3", "用户不存在！").toString();
        }
        if (!user.password.equals(p.get("Password"))) {
            return new Answer("4", "密码错误！").toString();
        }
        String code = sessions.remove(session(ex));
        if (code == null || !code.equalsIgnoreCase(p.getOrDefault("ValidCode", ""))) {
            return new Answer("5", "验证码错误！").toString();
        }
        if ("1".equals(p.get("TrustDevice")) && !p.getOrDefault("DeviceNo", "").isEmpty()) {
            user.trustedDevices.add(p.get("DeviceNo"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return workflowList(user, new Answer("0", "登录成功！").tag("Result", token).tag("LoginUserName", user.realName));
    }

    private String workflowList(User user, Answer a) {
        a.tag("TrustDeviceNo", trustList(user));
        for (String name : user.categories) {
            Category c = findCategory(name);
            a.raw("<GroupData " + attr("Label", c.label) + attr("FieldName", c.name) + attr("BackgroundColor", c.color)
                    + attr("WebServiceURL", base() + "/workflow/" + c.name + "/mobileworkflowservice.asmx") + "/>");
        }
        return a.toString();
    }

    private List<Item> pending(User user, String category) {
        List<Item> list = new ArrayList<>();
        for (Item it : items) {
            Application app = applications.get(it.application);
            if (it.pending && it.user.equals(user.name) && app != null && app.category.equals(category)) {
                list.add(it);
            }
        }
        return list;
    }

    private String workListItems(User user, String category) {
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (Item it : pending(user, category)) {
            StringBuilder rows = groups.computeIfAbsent(it.application, k -> new StringBuilder());
            rows.append("<Fields>")
                    .append(field(attr("FieldName", "Folio"), it.folio))
                    .append(field(attr("FieldName", "StartDate"), it.startDate))
                    .append(field(attr("FieldName", "CurrentActivityName"), it.activity))
                    .append(field(attr("FieldName", "ProcInstID"), it.procInstID))
                    .append(field(attr("FieldName", "SN"), it.sn))
                    .append(field(attr("FieldName", "WorkListID"), it.workListID))
                    .append(field(attr("FieldName", "ManagedUser"), user.name))
                    .append(field(attr("FieldName", "SharedUser"), ""))
                    .append("</Fields>");
        }
        Answer a = new Answer("0", "");
        for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
            a.raw("<GroupData " + attr("Label", g.getKey()) + "><GroupRows>" + g.getValue() + "</GroupRows></GroupData>");
        }
        return a.toString();
    }

    private Item pendingItem(User user, String sn) {
        Item it = findItem(sn);
        return it != null && it.pending && it.user.equals(user.name) ? it : null;
    }

    private String workListItemDetail(User user, Map<String, String> p) {
        Item it = pendingItem(user, p.get("SN"));
        if (it == null) {
            return new Answer("6", "该待办事项不存在或已处理！").toString();
        }
        Application app = applications.get(it.application);
        Answer a = new Answer("0", "");
        for (Element g : children(app.template, "fields")) {
            StringBuilder sb = new StringBuilder();
            for (Element f : children(g, "field")) {
                String name = f.getAttribute("name");
                sb.append(field(attr("Label", f.getAttribute("label")) + attr("FieldName", name)
                        + attr("Edit", f.getAttribute("edit")) + attr("EditStyle", f.getAttribute("style"))
                        + attr("Necessary", f.getAttribute("necessary")) + attr("ParentFieldName", f.getAttribute("parent"))
                        + attr("KeyValue", it.keys.getOrDefault(name, "")), it.values.getOrDefault(name, "")));
            }
            a.raw("<GroupData " + attr("Label", g.getAttribute("label")) + "><GroupFields>" + sb + "</GroupFields></GroupData>");
        }
        for (Element g : children(app.template, "rows")) {
            StringBuilder sb = new StringBuilder();
            for (Element r : children(g, "row")) {
                sb.append("<Fields>");
                for (Element c : children(r, "cell")) {
                    sb.append(field(attr("Label", c.getAttribute("label")), c.getTextContent()));
                }
                sb.append("</Fields>");
            }
            a.raw("<GroupData " + attr("Label", g.getAttribute("label")) + "><GroupRows>" + sb + "</GroupRows></GroupData>");
        }
        StringBuilder buttons = new StringBuilder();
        for (Element b : children(app.template, "button")) {
            buttons.append(field(attr("Label", b.getAttribute("label")) + attr("BackgroundColor", b.getAttribute("color"))
                    + attr("CommentNecessary", b.getAttribute("comment")), b.getAttribute("value")));
        }
        a.raw("<GroupData Label=\"审批\" DataType=\"Approval\"><GroupFields>" + buttons + "</GroupFields></GroupData>");
        return a.toString();
    }

    private String accessoryData(String application) {
        Application app = applications.get(application);
        if (app == null) {
            return new Answer("6", "应用不存在！").toString();
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Attachment>> g : app.attachments.entrySet()) {
            sb.append("<Fields ").append(attr("Label", g.getKey())).append(">");
            for (Attachment at : g.getValue()) {
                sb.append(field(attr("Label", at.name) + attr("FileType", at.type) + attr("FileSize", String.valueOf(at.content.length)),
                        base() + "/files/" + files.indexOf(at)));
            }
            sb.append("</Fields>");
        }
        return new Answer("0", "").raw("<GroupData " + attr("Label", app.attachmentsLabel) + "><GroupRows>" + sb
                + "</GroupRows></GroupData>").toString();
    }

    private synchronized String approvalResult(User user, Map<String, String> p, Map<String, String> update) {
        Item it = pendingItem(user, p.get("SN"));
        if (it == null) {
            return new Answer("6", "该待办事项不存在或已处理！").toString();
        }
        Application app = applications.get(it.application);
        Element button = null;
        for (Element b : children(app.template, "button")) {
            if (b.getAttribute("value").equals(p.get("ResultValue"))) {
                button = b;
            }
        }
        if (button == null) {
            return new Answer("7", "无效的审批结果！").toString();
        }
        String comment = p.getOrDefault("ApprovalCommentText", "").trim();
        if ("1".equals(button.getAttribute("comment")) && comment.isEmpty()) {
            return new Answer("8", "【" + button.getAttribute("label") + "】需要填写审批意见！").toString();
        }
        for (Element g : children(app.template, "fields")) {
            for (Element f : children(g, "field")) {
                if ("1".equals(f.getAttribute("edit")) && "1".equals(f.getAttribute("necessary"))
                        && update.getOrDefault(f.getAttribute("name"), "").trim().isEmpty()) {
                    return new Answer("9", "【" + f.getAttribute("label") + "】不能为空！").toString();
                }
            }
        }
        it.values.putAll(update);
        it.result = button.getAttribute("value");
        it.comment = comment;
        it.pending = false;
        return new Answer("0", "审批成功！").toString();
    }

    private String dropDownListData(Map<String, String> p) {
        String parent = p.getOrDefault("ParentFieldValue", "");
        String search = p.getOrDefault("SearchValue", "").toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (Option o : options) {
            if (o.application.equals(p.get("ApplicationName")) && o.field.equals(p.get("FieldName"))
                    && (parent.isEmpty() || o.parent.equals(parent))
                    && (o.value.toLowerCase().contains(search) || o.searchKey.toLowerCase().contains(search))) {
                sb.append(field(attr("KeyValue", o.key) + attr("SearchKey", o.searchKey), o.value));
            }
        }
        return new Answer("0", "").raw("<GroupData><GroupFields>" + sb + "</GroupFields></GroupData>").toString();
    }

    private String deviceTrustVerify(User user, Map<String, String> p) {
        if (!user.name.equals(p.get("UserID")) || !user.password.equals(p.get("Password"))) {
            return new Answer("4", "用户名或密码错误！").toString();
        }
        String device = p.getOrDefault("DeviceNo", "");
        if ("1".equals(p.get("VerifyType"))) {
            user.trustedDevices.add(device);
            return new Answer("0", "已信任此设备！").toString();
        }
        user.trustedDevices.remove(device);
        return new Answer("0", "已取消信任此设备！").toString();
    }

    private String writeDeviceToken(Map<String, String> p) {
        User user = findUser(null, p.getOrDefault("UserID", ""));
        if (user == null) {
            return new Answer("3", "用户不存在！").toString();
        }
        user.deviceToken = p.get("DeviceToken");
        return new Answer("0", "").toString();
    }
}
