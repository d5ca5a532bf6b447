// Stand-in (not the real service): the servers that the app talks to, on loopback; see the class comment.
package com.meldelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the servers that the app talks to, none of which can be had here. One HTTP server
 * on loopback, at a free port:
 * <ul>
 * <li>"/dapi/": the DAPI service, for the POST form (v, p, s) and the query form that
 * DAPIEncoder.encode builds; it checks the signature where one is sent and does the work of each
 * method that the app calls, on what it keeps.</li>
 * <li>"/crash_v200.php": the crash collector; it keeps the crashes of each report.</li>
 * <li>"/game/zoo_game.json": a plain stand-in for the game server, acknowledging each transaction
 * of a batch.</li>
 * <li>"/tracker": a plain stand-in for the ad download tracker, answering one line.</li>
 * </ul>
 */
public class StubServer {

    private final HttpServer mServer;

    /** app id to app secret, for checking signed DAPI calls */
    private final Map<String, String> mAppSecrets = new HashMap<String, String>();
    /** zid to the push contacts, each with its filter */
    private final Map<String, List<JSONObject>> mContacts = new HashMap<String, List<JSONObject>>();
    /** zid to its permissions: "user", "game" (by app id) and "message" */
    private final Map<String, JSONObject> mPermissions = new HashMap<String, JSONObject>();
    /** receiver zid to its messages by id */
    private final Map<String, Map<String, JSONObject>> mMessages = new HashMap<String, Map<String, JSONObject>>();
    private int mMessageCount = 0;
    /** game id to its promotions (sdt, edt, mdt) */
    private final Map<String, List<JSONObject>> mPromotions = new HashMap<String, List<JSONObject>>();
    /** user (sn user id or master zid) to the requests sent to it (gameId, time) */
    private final Map<String, List<JSONObject>> mRequests = new HashMap<String, List<JSONObject>>();
    /** udid to the user key that the game server gave it */
    private final Map<String, String> mUserKeys = new HashMap<String, String>();

    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<Map<String, String>> crashes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<JSONObject> batches = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<Map<String, String>> trackerQueries = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/dapi/", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> form) throws Exception {
                return dapi(form).toString();
            }
        });
        mServer.createContext("/crash_v200.php", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> form) throws Exception {
                String xml = form.get("xmlstring");
                if (xml == null) {
                    return null;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                return "<result>" + collect(xml) + "</result>";
            }
        });
        mServer.createContext("/game/zoo_game.json", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> form) throws Exception {
                return game(new JSONObject(form.get(""))).toString();
            }
        });
        mServer.createContext("/tracker", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> form) {
                trackerQueries.add(form);
                return "confirmed " + form.get("bundleId") + "\n";
            }
        });
        mServer.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address of path on this server, e.g. url("/dapi/"). */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public synchronized void setAppSecret(String appId, String secret) {
        mAppSecrets.put(appId, secret);
    }

    public synchronized void addPromotion(String gameId, String sdt, String edt, String mdt) throws Exception {
        list(mPromotions, gameId).add(new JSONObject().put("sdt", sdt).put("edt", edt).put("mdt", mdt));
    }

    public synchronized void addRequest(String user, String gameId, long time) throws Exception {
        list(mRequests, user).add(new JSONObject().put("gameId", gameId).put("time", time));
    }

    /** Reads the query and, for a form, the body into one map; another body goes under "". */
    private abstract static class Handler implements HttpHandler {
        abstract String answer(HttpExchange exchange, Map<String, String> form) throws Exception;

        public void handle(HttpExchange exchange) throws IOException {
            try {
                Map<String, String> form = new LinkedHashMap<String, String>();
                parse(exchange.getRequestURI().getRawQuery(), form);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parse(body, form);
                } else {
                    form.put("", body);
                }
                String answer = answer(exchange, form);
                if (answer == null) {
                    send(exchange, 400, "bad request");
                } else {
                    send(exchange, 200, answer);
                }
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        }

        private static void parse(String encoded, Map<String, String> into) throws IOException {
            if (encoded == null || encoded.length() == 0) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private static void send(HttpExchange exchange, int status, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(key, list);
        }
        return list;
    }

    // ---- DAPI service ----

    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("result", "success").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("result", "failure").put("msg", message);
    }

    private JSONObject dapi(Map<String, String> form) throws Exception {
        if (form.get("p") == null) {
            return failure("missing payload");
        }
        JSONObject p = new JSONObject(form.get("p"));
        String signature = form.get("s");
        try {
            if (signature != null && !signature.equals(expectedSignature(p))) {
                return failure("bad signature");
            }
            return response(p.getString("a"), p.getString("al"), p);
        } catch (Failure f) {
            return failure(f.getMessage());
        }
    }

    /** The signature that DAPIEncoder makes: with the session, or else with the app's secret. */
    private synchronized String expectedSignature(JSONObject p) throws Exception {
        StringBuilder signed = new StringBuilder();
        signed.append(p.getString("a")).append(':').append(p.getString("al")).append(':')
                .append(p.getString("id")).append(':').append(p.getString("ai")).append(':')
                .append(p.getString("sn")).append(':');
        if (!p.has("us")) {
            String secret = mAppSecrets.get(p.getString("ai"));
            if (secret == null) {
                throw new Failure("unknown app " + p.getString("ai"));
            }
            signed.append(secret).append(':');
        }
        signed.append("1.1");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(signed.toString().getBytes())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private JSONObject response(String method, String al, JSONObject p) throws Exception {
        try {
            return success(call(method, new JSONObject(al), p));
        } catch (Failure f) {
            return failure(f.getMessage());
        }
    }

    private synchronized Object call(String method, JSONObject args, JSONObject p) throws Exception {
        String zid = args.optString("zid", null);
        if (method.equals("batch.multiCall")) {
            JSONArray calls = args.getJSONArray("calls");
            JSONArray results = new JSONArray();
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                results.put(response(call.getString("a"), call.getString("al"), p));
            }
            return results;
        } else if (method.equals("casper.publish")) {
            events.add(args);
            return new JSONObject().put("status", true);
        } else if (method.equals("pushNotification.addToContactList")) {
            JSONObject contact = args.getJSONObject("contact");
            contact.put("filter", args.optString("filter", "primary"));
            List<JSONObject> contacts = list(mContacts, need(zid));
            removeContacts(contacts, contact.getString("token"), contact.getString("filter"));
            contacts.add(contact);
            return new JSONObject().put("status", true);
        } else if (method.equals("pushNotification.getContactList")) {
            JSONArray found = new JSONArray();
            String filter = args.optString("filter", "all");
            for (JSONObject contact : list(mContacts, need(zid))) {
                if (filter.equals("all") || filter.equals(contact.getString("filter"))) {
                    found.put(contact);
                }
            }
            return found.length() == 0 ? null : new JSONObject().put("contacts", found);
        } else if (method.equals("pushNotification.removeFromContactList")) {
            boolean removed = removeContacts(list(mContacts, need(zid)),
                    args.getJSONObject("contact").getString("token"), args.optString("filter", "all"));
            return new JSONObject().put("status", removed);
        } else if (method.equals("pushNotification.setUserLevelPermission")) {
            permissions(zid, "user").put(args.getString("group"), args.getString("permission"));
            return new JSONObject().put("group", args.getString("group")).put("permission", args.getString("permission"));
        } else if (method.equals("pushNotification.setGameLevelPermission")) {
            JSONObject games = permissions(zid, "game");
            JSONObject game = games.optJSONObject(p.getString("ai"));
            if (game == null) {
                game = new JSONObject();
                games.put(p.getString("ai"), game);
            }
            game.put(args.getString("group"), args.getString("permission"));
            return new JSONObject().put("group", args.getString("group")).put("permission", args.getString("permission"));
        } else if (method.equals("pushNotification.setMessageLevelPermission")) {
            permissions(zid, "message").put(args.getString("messageType"), args.getString("permission"));
            return new JSONObject().put("messageType", args.getString("messageType")).put("permission", args.getString("permission"));
        } else if (method.equals("pushNotification.getPermissionList")) {
            return mPermissions.get(need(zid));
        } else if (method.equals("pushNotification.send")) {
            String receiver = args.getJSONObject("receiver").getString("zid");
            String id = Integer.toString(++mMessageCount);
            JSONObject message = new JSONObject().put("messageId", id)
                    .put("messageType", args.getString("messageType")).put("messageBody", args.getString("messageBody"));
            messages(receiver).put(id, message);
            return id;
        } else if (method.equals("pushNotification.get")) {
            return messages(need(zid)).get(args.getString("messageId"));
        } else if (method.equals("pushNotification.remove")) {
            if (messages(need(zid)).remove(args.getString("messageId")) == null) {
                throw new Failure("no message " + args.getString("messageId"));
            }
            return null;
        } else if (method.equals("sgs.getBadgeCounter")) {
            return badgeCounter(list(mPromotions, args.getString("caller_gameId")));
        } else if (method.equals("sgs.getRequestCount")) {
            return requestCount(args);
        }
        throw new Failure("unknown method " + method);
    }

    private static String need(String zid) throws Failure {
        if (zid == null) {
            throw new Failure("missing zid");
        }
        return zid;
    }

    private static boolean removeContacts(List<JSONObject> contacts, String token, String filter) throws Exception {
        boolean removed = false;
        for (Iterator<JSONObject> i = contacts.iterator(); i.hasNext();) {
            JSONObject contact = i.next();
            if (contact.getString("token").equals(token)
                    && (filter.equals("all") || filter.equals(contact.getString("filter")))) {
                i.remove();
                removed = true;
            }
        }
        return removed;
    }

    private JSONObject permissions(String zid, String level) throws Exception {
        JSONObject all = mPermissions.get(need(zid));
        if (all == null) {
            all = new JSONObject();
            mPermissions.put(zid, all);
        }
        JSONObject permissions = all.optJSONObject(level);
        if (permissions == null) {
            permissions = new JSONObject();
            all.put(level, permissions);
        }
        return permissions;
    }

    private Map<String, JSONObject> messages(String zid) {
        Map<String, JSONObject> messages = mMessages.get(zid);
        if (messages == null) {
            messages = new LinkedHashMap<String, JSONObject>();
            mMessages.put(zid, messages);
        }
        return messages;
    }

    /**
     * val: the promotions held for the game; mdt: the latest modify time; sdt and edt: the earliest
     * start and the latest end, "default" where every promotion has the default.
     */
    private static JSONObject badgeCounter(List<JSONObject> promotions) throws Exception {
        Long sdt = null;
        Long edt = null;
        long mdt = 0;
        for (JSONObject promotion : promotions) {
            if (!promotion.getString("sdt").equals("default")) {
                long start = promotion.getLong("sdt");
                sdt = (sdt == null) ? start : Math.min(sdt, start);
            }
            if (!promotion.getString("edt").equals("default")) {
                long end = promotion.getLong("edt");
                edt = (edt == null) ? end : Math.max(edt, end);
            }
            mdt = Math.max(mdt, promotion.getLong("mdt"));
        }
        boolean any = !promotions.isEmpty();
        return new JSONObject().put("val", promotions.size()).put("mdt", Long.toString(mdt))
                .put("sdt", sdt != null ? sdt.toString() : (any ? "default" : "0"))
                .put("edt", edt != null ? edt.toString() : (any ? "default" : "0"));
    }

    /** res.t: the requests to the user in the given games, after filters.startTime if set. */
    private JSONObject requestCount(JSONObject args) throws Exception {
        String user = args.has("snuId") ? args.getString("snuId") : args.optString("masterZid", "");
        JSONArray games = args.getJSONArray("gameIDs");
        long after = args.getJSONObject("filters").optLong("startTime", Long.MIN_VALUE);
        int count = 0;
        for (JSONObject request : list(mRequests, user)) {
            for (int i = 0; i < games.length(); i++) {
                if (games.getString(i).equals(request.getString("gameId")) && request.getLong("time") > after) {
                    count++;
                }
            }
        }
        return new JSONObject().put("res", new JSONObject().put("t", count));
    }

    // ---- crash collector ----

    /** Keeps each crash of the report; the count taken, or -1 for XML that can't be read. */
    private int collect(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList list = root.getElementsByTagName("crash");
            for (int i = 0; i < list.getLength(); i++) {
                Map<String, String> crash = new HashMap<String, String>();
                for (Node field = list.item(i).getFirstChild(); field != null; field = field.getNextSibling()) {
                    crash.put(field.getNodeName(), field.getTextContent());
                }
                crashes.add(crash);
            }
            return list.getLength();
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- game server ----

    /** Acknowledges every transaction of the batch by its authHash and gives the user its key. */
    private synchronized JSONObject game(JSONObject batch) throws Exception {
        batches.add(batch);
        String udid = batch.getJSONObject("headers").getString("udid");
        String key = mUserKeys.get(udid);
        if (key == null) {
            key = UUID.randomUUID().toString();
            mUserKeys.put(udid, key);
        }
        JSONObject transactions = batch.getJSONObject("transactions");
        JSONArray responses = new JSONArray();
        for (Iterator<String> i = transactions.keys(); i.hasNext();) {
            responses.put(new JSONObject().put("Status", "OK")
                    .put("authHash", transactions.getJSONObject(i.next()).getString("authHash")));
        }
        return new JSONObject().put("responses", responses)
                .put("current_user_zid", Integer.toString(1000 + mUserKeys.size()))
                .put("current_user_key", key)
                .put("server_time", Long.toString(System.currentTimeMillis() / 1000));
    }
}
