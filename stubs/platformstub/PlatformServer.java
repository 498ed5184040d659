/*
 * Stand-in for the platform's servers (the member, SDK, push and tool-list APIs that the SDK's
 * clients call), which can't be had here. One JDK HttpServer on 127.0.0.1: runs and
 * tests reach it through the JVM's proxy setting (http.proxyHost/http.proxyPort, set by start) with
 * NPPlayGameSDK.sslStatus = false, so no address in the code changes. Every answer is computed from
 * the request: the AppID and, where the client signs, the sign are checked with the AppKey the
 * server was started with.
 */
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {

    /** where the tool list's images and pages are served */
    private static final String TOOL_HOST = "http://api-sdk.toolhost.example";
    /** the key the tool-list client encrypts QRCodeLogin's Data with */
    private static final String QRCODE_AES_KEY = "YOUR_AES_KEY";

    private final HttpServer server;
    private final String appId;
    private final String appKey;
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, Object[]> fixedAnswers = new ConcurrentHashMap<>();
    private final Set<String> pushRegistrations = ConcurrentHashMap.newKeySet();
    private final Set<String> vipPlayers = ConcurrentHashMap.newKeySet();
    private volatile String toolListFunction = "Toollist";
    /** the account each OpenID signs in (Google accounts and transferred accounts) */
    private final Map<String, String> openIDOwners = new ConcurrentHashMap<>();
    /** the guest Account and Password that each account was made with */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** the account each unused transfer code hands over */
    private final Map<String, String> transferCodes = new ConcurrentHashMap<>();
    /** the date of the newest board post, as the tool list compares it */
    private final String boardLogdate = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());

    private PlatformServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and points the JVM's http proxy at it. */
    public static PlatformServer start(String appId, String appKey) throws IOException {
        PlatformServer platform = new PlatformServer(appId, appKey);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(platform.server.getAddress().getPort()));
        return platform;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The parameters of the last request on path (query and form body), or null. */
    public Map<String, String> request(String path) {
        return lastRequests.get(path.toLowerCase(Locale.ROOT));
    }

    /** From now on path answers this HTTP status and body (an error, an empty or a broken body). */
    public void answer(String path, int httpStatus, String body) {
        fixedAnswers.put(path.toLowerCase(Locale.ROOT), new Object[] {httpStatus, body});
    }

    /** What the game's tool-list icon opens: "Toollist" (the default) or "Chatroom". */
    public void setToolListFunction(String function) {
        toolListFunction = function;
    }

    /** The platform grants gameUid a VIP membership. */
    public void makeVIP(String gameUid) {
        vipPlayers.add(gameUid);
    }

    /** Whether the push server holds regId for this game's devices. */
    public boolean isPushRegistered(String regId) {
        return pushRegistrations.contains(regId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), true);
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), true));
        lastRequests.put(path, params);
        int httpStatus = 200;
        byte[] body;
        Object[] fixed = fixedAnswers.get(path);
        try {
            if (fixed != null) {
                httpStatus = (Integer) fixed[0];
                body = ((String) fixed[1]).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/img/")) {
                body = image(path);
            } else if (path.startsWith("/page/")) {
                body = ("<html><body><h1>" + path.substring(6) + "</h1><p>" + params + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                body = answerOf(path, params).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            httpStatus = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(httpStatus, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answerOf(String path, Map<String, String> params) throws Exception {
        if (path.equals("/api/memberv3/qrcodelogin")) {
            params.putAll(parse(decrypt(value(params, "Data")), false));
        }
        boolean codeField = path.equals("/api/open/getmaintainstatusv3") || path.endsWith("vipmemberqualifications");
        String expectedSign = signOf(path, params);
        String sign = params.containsKey("sign") ? params.get("sign") : value(params, "Sign");
        boolean ok = appId.equals(value(params, "AppID")) && (expectedSign == null || expectedSign.equals(sign));

        JSONObject answer = new JSONObject();
        answer.put(codeField ? "code" : "Status", ok ? 1 : -1);
        answer.put("Message", ok ? "OK" : "AppID or sign error");
        if (ok) {
            content(path, params, answer);
        }
        return answer;
    }

    /** What a granted request on path answers besides its status. */
    private void content(String path, Map<String, String> params, JSONObject answer) throws Exception {
        switch (path) {
            case "/api/gcm/register":
                pushRegistrations.add(value(params, "regId"));
                break;
            case "/api/gcm/unregister":
                pushRegistrations.remove(value(params, "regId"));
                break;
            case "/api/memberv3/makelogin":
                String guest = uidOf("Account:" + value(params, "Account"));
                credentials.putIfAbsent(guest, new String[] {value(params, "Account"), value(params, "Password")});
                signIn(guest, answer);
                break;
            case "/api/memberv3/openid":
                // with NPUID: bind the OpenID to that account; without: sign in its account, made on first use
                String openID = value(params, "OpenID");
                String owner = openIDOwners.get(openID);
                String npUid = value(params, "NPUID");
                if (npUid.isEmpty()) {
                    npUid = owner != null ? owner : uidOf("OpenID:" + openID);
                } else if (owner != null && !owner.equals(npUid)) {
                    answer.put("Status", -2).put("Message", "OpenID already bound to another account");
                    break;
                }
                openIDOwners.put(openID, npUid);
                signIn(npUid, answer);
                break;
            case "/api/memberv3/openidquery":
                answer.put("IsBinding", openIDOwners.containsKey(value(params, "OpenID")));
                break;
            case "/api/memberv3/getaccountmigrate":
                if (value(params, "NPUID").isEmpty()) {
                    answer.put("Status", -3).put("Message", "No account to transfer");
                    break;
                }
                String code = md5(UUID.randomUUID().toString()).substring(0, 8).toUpperCase(Locale.ROOT);
                transferCodes.put(code, value(params, "NPUID"));
                answer.put("AccountTransferToken", code);
                break;
            case "/api/memberv3/queryaccountmigrate":
            case "/api/memberv3/useaccountmigrate":
                String codeOwner = transferCodes.get(value(params, "AccountTransferToken"));
                if (codeOwner == null || (path.endsWith("useaccountmigrate") && !("G" + codeOwner).equals(value(params, "GameUID")))) {
                    answer.put("Status", -3).put("Message", "Unknown transfer code");
                } else if (path.endsWith("queryaccountmigrate")) {
                    answer.put("NPUID", codeOwner).put("GameUID", "G" + codeOwner);
                } else {
                    // the code is used up; the account signs in on its new device with an id of its own
                    transferCodes.remove(value(params, "AccountTransferToken"));
                    String migrateID = "migrate-" + UUID.randomUUID();
                    openIDOwners.put(migrateID, codeOwner);
                    answer.put("OpenID", migrateID).put("OpenIDChannel", "AccountMigrate");
                }
                break;
            case "/api/payment/googleplayv3":
                answer.put("TradeID", "T" + md5(value(params, "PurchaseData")).substring(0, 12));
                break;
            case "/api/toollist/gettoolliststate":
                JSONArray channels = new JSONArray();
                for (String channel : new String[] {"world", "server", "guild"}) {
                    channels.put(new JSONObject().put("Name", channel).put("BranchName", channel + " of " + appId)
                            .put("BranchTag", channel.substring(0, 1).toUpperCase(Locale.ROOT) + appId)
                            .put("Icon", "np_chat_" + channel).put("IconPress", "np_chat_" + channel + "_press"));
                }
                answer.put("ToolListState", 1).put("FunctionList", new JSONArray().put(toolListFunction))
                        .put("ChatRoom", new JSONObject().put("ChatBarTitle", "Chat").put("ShowChatBarInfo", true)
                                .put("DisplayMessageCount", 20).put("Channels", channels));
                break;
            case "/api/toollist/gettoollistbookmark":
                JSONArray bookmarks = new JSONArray();
                String[][] marks = {{"Banner", "News"}, {"9sGroup", "Board"}, {"Account", "Account"},
                        {"9sCs", "Support"}, {"VIP", "VIP"}};
                for (String[] mark : marks) {
                    bookmarks.put(new JSONObject().put("Type", mark[0]).put("Title", mark[1])
                            .put("Pressed", TOOL_HOST + "/img/" + mark[0] + "_pressed.png")
                            .put("Release", TOOL_HOST + "/img/" + mark[0] + "_release.png"));
                }
                answer.put("IconUrl", TOOL_HOST + "/img/icon.png").put("BoardLogdate", boardLogdate).put("Bookmarks", bookmarks);
                break;
            case "/api/toollist/banner":
            case "/api/toollist/customerservicepage":
            case "/api/toollist/announcementlistsecondpage":
                answer.put("Url", TOOL_HOST + "/page/" + path.substring(path.lastIndexOf('/') + 1)
                        + "?AppID=" + appId + "&Index=" + value(params, "Index") + "&Uid=" + value(params, "Uid")
                        + "&Serverid=" + value(params, "Serverid") + "&Role=" + value(params, "Role"));
                break;
            case "/api/toollist/announcementlistmainpage":
                answer.put("List", new JSONArray().put(new JSONObject().put("Index", 1).put("Title", "Maintenance notice"))
                        .put(new JSONObject().put("Index", 2).put("Title", "New event")));
                break;
            case "/api/toollist/gettoollistaccount":
                answer.put("AccountTitle", "Account").put("UIDTitle", "Player ID").put("QRCodeTitle", "Scan QR code");
                break;
            case "/api/memberv3/qrcodelogin":
                answer.put("Message", "Web login confirmed for " + value(params, "Account"));
                break;
            case "/api/vipmember/getvipmemberqualifications":
            case "/api/phonememberbind/vipmemberqualifications":
                boolean vip = vipPlayers.contains(value(params, "GameUID"));
                answer.put("code", vip ? 1 : -1).put("Message", vip ? "VIP member" : "Not a VIP member");
                break;
            case "/api/toollist/gametoolsvvipmaintitle":
                answer.put("Message", "VIP service");
                break;
            case "/api/toollist/gametoolsvvipnewdiscountinfo":
                answer.put("Message", "10% off this week");
                break;
            case "/api/memberv3/getlist":
                answer.put("Message", "Gifts for " + value(params, "UID"));
                break;
            default:
                break;
        }
    }

    /** A 48-pixel square PNG, its colour taken from its name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The sign the client must send on path, or null where it sends none. */
    private String signOf(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/memberv3/makelogin":
                return md5(appKey + value(p, "PackageName") + value(p, "Account") + appId + value(p, "Password"));
            case "/api/memberv3/openid":
            case "/api/memberv3/openidquery":
                return md5(appKey + value(p, "OpenIDChannel") + value(p, "OpenID") + appId + appKey);
            case "/api/memberv3/getaccountmigrate":
                return md5(value(p, "NPUID") + appKey + value(p, "PackageName") + appId + appKey);
            case "/api/memberv3/queryaccountmigrate":
                return md5(value(p, "OpenIDChannel") + value(p, "OSType") + appId + value(p, "AccountTransferToken") + appKey);
            case "/api/memberv3/useaccountmigrate":
            case "/api/memberv3/cancel":
                return md5(appKey + value(p, "GameUID") + appId + value(p, "AccountTransferToken") + appKey);
            case "/api/memberv3/fbconnection":
            case "/api/memberv3/queryfbconnection":
                return md5(appId + value(p, "FBAppID") + "1" + value(p, "FBUserID") + appKey);
            case "/api/memberv3/getlist":
                return md5(appId + value(p, "OpenIDChannel") + value(p, "OpenID") + value(p, "DBVersion") + value(p, "UID") + appKey);
            case "/api/payment/googleplayv3":
                return md5(appId + value(p, "UID") + new JSONObject(value(p, "PurchaseData")).getString("orderId") + appKey);
            case "/api/memberv3/qrcodelogin":
                return md5(appId + value(p, "Account") + value(p, "UID") + value(p, "QRToken") + appKey);
            default:
                return null;
        }
    }

    private void signIn(String npUid, JSONObject answer) throws Exception {
        answer.put("NPUID", npUid).put("GameUID", "G" + npUid).put("Token", UUID.randomUUID().toString());
        if (credentials.containsKey(npUid)) {
            answer.put("Account", credentials.get(npUid)[0]).put("Password", credentials.get(npUid)[1]);
        }
    }

    private String uidOf(String owner) {
        return md5(appId + owner).substring(0, 12);
    }

    /** The parameter whose name matches ignoring case ("AppID", "appid", "Appid"), or "". */
    private static String value(Map<String, String> params, String name) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return "";
    }

    private static Map<String, String> parse(String form, boolean urlEncoded) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(urlEncoded ? URLDecoder.decode(key, StandardCharsets.UTF_8) : key,
                    urlEncoded ? URLDecoder.decode(val, StandardCharsets.UTF_8) : val);
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** QRCodeLogin's Data: AES/ECB of the form, the key's bytes padded to 16; its values are not URL-encoded. */
    private static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = Arrays.copyOf(QRCODE_AES_KEY.getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
