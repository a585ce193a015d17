/*
 * Stand-in for the game's back-end servers (login, profiles, gm, mail, moments, developer, maps, goods,
 * mini coins and beans, skins and avatars, business orders). It is not the game's server: one plain HTTP
 * server on this machine, seeded from a JSON file, that answers each endpoint the API classes call from the
 * request and its state, in the form they parse. Writes change that state and print one line of what arrived.
 *
 * java ... stubs.GameServerStub [port, default 18080] [data file, default stubs/seed.json]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServerStub {

    public static final int PORT = 18080;
    public static final String SEED = "stubs/seed.json";

    /** Requests answered so far, so that a test can tell whether a call went out. */
    public static final AtomicInteger REQUESTS = new AtomicInteger();

    private static GameServerStub shared;

    private final JSONObject players;
    private final JSONObject maps;
    private final JSONObject goods;
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final SecretKeySpec aesKey;
    private final IvParameterSpec aesIv;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? args[1] : SEED);
        System.out.println("[stand-in] game servers on 127.0.0.1:" + port);
    }

    /** The stand-in on the test environment's port, started once a JVM. */
    public static synchronized GameServerStub shared() throws IOException {
        if (shared == null) {
            shared = start(PORT, SEED);
        }
        return shared;
    }

    public static GameServerStub start(int port, String dataFile) throws IOException {
        GameServerStub stub = new GameServerStub(JSON.parseObject(Files.readString(Paths.get(dataFile))));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    private GameServerStub(JSONObject seed) throws IOException {
        players = seed.getJSONObject("players");
        maps = seed.getJSONObject("maps");
        goods = seed.getJSONObject("goods");
        // the business endpoint reads its body with the test environment's AES key and IV
        Properties props = new Properties();
        try (InputStream in = GameServerStub.class.getResourceAsStream("/configprops.properties")) {
            props.load(in);
        }
        aesKey = new SecretKeySpec(props.getProperty("gameapi.test.business.aes-secret").getBytes(), "AES");
        aesIv = new IvParameterSpec(props.getProperty("gameapi.test.business.aes-vi").getBytes());
    }

    private void handle(HttpExchange exchange) throws IOException {
        REQUESTS.incrementAndGet();
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            answer = switch (exchange.getRequestURI().getPath()) {
                case "/login/auth" -> login(q);
                case "/dalnorex/profile" -> "getProfileBatch2".equals(q.get("act")) ? profileBatch(q) : popularity(q);
                case "/gm/" -> gmQuery(q);
                case "/dalnorex/mail" -> mail(q);
                case "/dalnorex/posting" -> posting(q, parseQuery(body));
                case "/developer/info/" -> developer(q);
                case "/dalnorex/map" -> q.containsKey("act") ? ("search_user_maps".equals(q.get("act")) ? userMaps(q) : mapListInfo(q)) : mapSpecial(q);
                case "/dalnorex/cm" -> goods(q);
                case "/api/query_coin" -> balance(q, "minicoin");
                case "/api/huodong_rm_minicoin" -> spend(q, "minicoin");
                case "/api/huodong_minibean_rm" -> spend(q, "Account.MiniBean");
                case "/api/query_haveskin_list" -> owned(q, "skins", "skinidlist", "skinID");
                case "/api/query_have_avatar_skinlist" -> owned(q, "avatars", "itemidlist", "itemid");
                case "/business/api" -> business(q, JSON.parseObject(body).getString("data"));
                default -> null;
            };
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject of(Object... keyValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    private JSONObject login(Map<String, String> q) {
        if (q.get("passwd") == null || q.get("passwd").isEmpty()) {
            return of("error", "passwd is required");
        }
        JSONObject player = players.getJSONObject(q.get("uin"));
        if (player == null) {
            return of("code", "uin_not_exist");
        }
        if (!player.getString("passwd").equals(q.get("passwd"))) {
            return of("code", "passwd_error");
        }
        return of("code", "ok", "uin", Long.valueOf(q.get("uin")), "nickname", player.get("NickName"));
    }

    private JSONArray profileBatch(Map<String, String> q) {
        JSONArray profiles = new JSONArray();
        for (String uin : q.get("op_uin_list").split("-")) {
            JSONObject player = players.getJSONObject(uin);
            if (player != null) {
                profiles.add(of("uin", uin, "profile",
                        of("RoleInfo", of("NickName", player.get("NickName"), "head_id", player.get("head_id")))));
            }
        }
        return profiles;
    }

    private JSONObject popularity(Map<String, String> q) {
        JSONObject player = players.getJSONObject(q.get("op_uin"));
        return player == null ? of("ret", 2) : of("ret", 1, "popularity", player.get("popularity"));
    }

    private JSONObject gmQuery(Map<String, String> q) {
        JSONObject player = players.getJSONObject(q.get("uin"));
        if (player == null) {
            return of("return_code", "UIN_NOT_EXIST");
        }
        return of("return_code", "SUCCESS", "return_result", of(q.get("path"), player.get(q.get("path"))));
    }

    private JSONObject mail(Map<String, String> q) {
        if (!players.containsKey(q.get("uin"))) {
            return of("result", 1);
        }
        System.out.println("[stand-in] mail to " + q.get("uin") + ": title=" + q.get("title") + ", body=" + q.get("body")
                + ", loadstringId=" + q.get("loadstringId") + ", attach=" + q.get("attach")
                + ", jump_to=" + q.get("jump_to") + ", from=" + q.get("from"));
        return of("result", 0);
    }

    private JSONObject posting(Map<String, String> q, Map<String, String> form) {
        if (!players.containsKey(q.get("uin"))) {
            return of("ret", 1);
        }
        System.out.println("[stand-in] moment of " + q.get("uin") + ": action=" + q.get("action")
                + ", action_url=" + q.get("action_url") + ", content=" + form.get("content")
                + ", pictures=" + form.get("web_pic1") + " " + form.get("web_pic2") + " " + form.get("web_pic3"));
        return of("ret", 0);
    }

    private JSONObject developer(Map<String, String> q) {
        JSONObject player = players.getJSONObject(q.get("Uin"));
        if (player == null) {
            return of("code", 1002, "msg", "uin not exist");
        }
        if (player.get("Level") == null) {
            return of("code", 1001, "msg", "not a developer");
        }
        return of("code", 0, "data", of("Level", player.get("Level")));
    }

    private Object userMaps(Map<String, String> q) {
        JSONObject found = new JSONObject(true);
        long minT = Long.parseLong(q.get("min_t"));
        maps.forEach((id, value) -> {
            JSONObject map = (JSONObject) value;
            if (map.getString("uin").equals(q.get("op_uin")) && map.getLongValue("create_time") >= minT) {
                found.put(id, map);
            }
        });
        return found.isEmpty() ? new JSONArray() : of("map_info_list", found);
    }

    private JSONObject mapSpecial(Map<String, String> q) {
        JSONObject map = maps.getJSONObject(q.get("fn"));
        if (map == null) {
            return of("ret", 1003);
        }
        if (q.containsKey("cancel")) {
            map.remove("special");
        } else {
            map.put("special", Integer.valueOf(q.get("special")));
        }
        System.out.println("[stand-in] map " + q.get("fn") + " special=" + map.get("special"));
        return of("ret", 0);
    }

    private JSONObject mapListInfo(Map<String, String> q) {
        JSONObject found = new JSONObject(true);
        for (String id : q.get("fn_list").split("-")) {
            JSONObject map = maps.getJSONObject(id);
            if (map != null) {
                JSONObject select = (JSONObject) map.clone();
                select.put("uin_name", players.getJSONObject(map.getString("uin")).get("NickName"));
                found.put(id, of("select", select, "comment", of("download_count", map.get("download_count"))));
            }
        }
        return found;
    }

    private JSONObject goods(Map<String, String> q) {
        switch (q.get("cmd")) {
            case "getUinGoodsList": {
                JSONArray ids = new JSONArray();
                goods.forEach((id, value) -> {
                    if (((JSONObject) value).getString("uin").equals(q.get("uin"))) {
                        ids.add(id);
                    }
                });
                return of("ret", 0, "data", ids);
            }
            case "getGoodsInfoByList": {
                JSONArray found = new JSONArray();
                for (String uinGoodsId : q.get("list").split(",")) {
                    JSONObject one = uinGoods(uinGoodsId);
                    if (one != null) {
                        found.add(one);
                    }
                }
                return of("ret", 0, "data", found);
            }
            default: {
                JSONObject one = uinGoods(q.get("uin_goods_id"));
                if (one == null) {
                    return of("ret", 1);
                }
                if ("0".equals(q.get("special"))) {
                    one.remove("special");
                } else {
                    one.put("special", q.get("special"));
                }
                System.out.println("[stand-in] goods " + q.get("uin_goods_id") + " special=" + one.get("special"));
                return of("ret", 0);
            }
        }
    }

    /** The goods of an "uin_id" pair, null when that player has none of that id. */
    private JSONObject uinGoods(String uinGoodsId) {
        String[] parts = uinGoodsId.split("_");
        JSONObject one = goods.getJSONObject(parts[parts.length - 1]);
        return one != null && one.getString("uin").equals(parts[0]) ? one : null;
    }

    private JSONObject balance(Map<String, String> q, String key) {
        JSONObject player = players.getJSONObject(q.get("Uin"));
        return player == null ? of("code", "UIN_NOT_EXIST") : of("code", "SUCCESS", "result", player.get(key));
    }

    private JSONObject spend(Map<String, String> q, String key) {
        JSONObject player = players.getJSONObject(q.get("Uin"));
        if (player == null) {
            return of("code", "UIN_NOT_EXIST");
        }
        int num = Integer.parseInt(q.get("rmnum"));
        if (player.getIntValue(key) < num) {
            return of("code", "BALANCE_NOT_ENOUGH");
        }
        player.put(key, player.getIntValue(key) - num);
        System.out.println("[stand-in] " + key + " -" + num + " of " + q.get("Uin") + ": why=" + q.get("why")
                + ", exdata=" + q.get("exdata"));
        return of("code", "SUCCESS");
    }

    private JSONObject owned(Map<String, String> q, String key, String idsParam, String idField) {
        JSONObject player = players.getJSONObject(q.get("Uin"));
        if (player == null) {
            return of("code", "UIN_NOT_EXIST", "msg", "uin not exist");
        }
        JSONArray result = new JSONArray();
        for (String id : q.get(idsParam).split(",")) {
            result.add(of(idField, Integer.valueOf(id), "haveflag", player.getJSONArray(key).contains(Integer.valueOf(id))));
        }
        return of("code", "SUCCESS", "msg", "ok", "result", result);
    }

    private JSONObject business(Map<String, String> q, String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
        JSONObject data = JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
        JSONObject player = players.getJSONObject(q.get("uin"));
        if (player == null) {
            return of("result", 100013);
        }
        JSONObject order = orders.get(data.getString("orderId"));
        switch (q.get("cmd")) {
            case "check_activity_purchase_qualification": {
                JSONArray items = JSON.parseArray(data.getString("conditionList"));
                JSONArray status = new JSONArray();
                boolean anyOwned = false;
                for (int i = 0; i < items.size(); i++) {
                    Object itemId = items.getJSONObject(i).get("itemId");
                    boolean own = player.getJSONArray("items").contains(itemId);
                    anyOwned |= own;
                    status.add(of("itemId", itemId, "msg", own ? "已拥有" : "未拥有"));
                }
                if (data.getIntValue("conditionId") == 0) {
                    return of("result", anyOwned ? 100008 : 1);
                }
                return of("result", 1, "data", status);
            }
            case "create_activity_order": {
                String gameOrderId = "G" + (orders.size() + 1);
                orders.put(gameOrderId, data.fluentPut("uin", q.get("uin")).fluentPut("paid", false));
                System.out.println("[stand-in] order " + gameOrderId + " of " + q.get("uin") + ": payType=" + data.get("payType")
                        + ", payPrice=" + data.get("payPrice") + ", items=" + data.get("itemList"));
                return of("result", 1, "preOrderInfo",
                        of("orderId", data.get("orderId"), "gameOrderId", gameOrderId, "extData", "ext-" + gameOrderId));
            }
            case "fee_deduction": {
                if (order == null) {
                    return of("result", 100000);
                }
                if (order.getBooleanValue("paid")) {
                    return of("result", 100012);
                }
                JSONObject payer = players.getJSONObject(data.containsKey("feeUin") ? data.getString("feeUin") : q.get("uin"));
                // mini coins (10002) and mini beans (10000) are taken; real money is never taken as paid here
                String key = data.getIntValue("payType") == 10002 ? "minicoin" : data.getIntValue("payType") == 10000 ? "Account.MiniBean" : null;
                int price = data.getIntValue("payPrice");
                if (payer == null || key == null || payer.getIntValue(key) < price) {
                    return of("result", 100010);
                }
                payer.put(key, payer.getIntValue(key) - price);
                order.put("paid", true);
                System.out.println("[stand-in] order " + data.get("orderId") + " paid: " + key + " -" + price);
                return of("result", 1);
            }
            default: {
                if (order == null) {
                    return of("result", 100000);
                }
                if (!order.getBooleanValue("paid")) {
                    return of("result", 100011);
                }
                JSONArray items = JSON.parseArray(order.getString("itemList"));
                for (int i = 0; i < items.size(); i++) {
                    player.getJSONArray("items").add(items.getJSONObject(i).get("itemId"));
                }
                System.out.println("[stand-in] order " + data.get("orderId") + " delivered to " + q.get("uin") + ": " + items);
                return of("result", 1);
            }
        }
    }
}
