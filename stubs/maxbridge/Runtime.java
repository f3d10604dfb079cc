package maxbridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for the embedded Python backend module "maxbridge.runtime" (a TLS-intercepting game
 * proxy with protocol decoding and the AI engine), reached through the com.chaquo.python stand-ins:
 * Backend.get(ctx).callAttr(name, args...). Each public instance method carries the Python name the
 * app calls; each answers a JSON string (remember_flclash_route a boolean) computed from what it
 * was given, and a refusal throws with the user-facing reason as its message. It moves no traffic:
 * the game's messages, the AI's advice and the traffic events are handed in by the Java test API
 * below, and the two providers' accounts exist only when a test registered them.
 *
 * Calls (arguments → answer fields):
 * - initialize(dataDir, aiLibrary) → data_dir, ca_certificate. Keeps the directory; when
 *   <dataDir>/ca/ca.crt is missing it makes a fresh self-signed CA there: ca/ca.crt (PEM X.509,
 *   RSA 2048, SHA256withRSA, CA:true, keyCertSign|cRLSign, ten years) and ca/ca.key (PEM PKCS#8).
 *   The app's data dir is <filesDir>/max, so the file is <filesDir>/max/ca/ca.crt.
 * - configure_platforms(enabled) → platforms.
 * - configure_cloud(bundleJson) → primary_provider, available_providers, model_epoch. Reads the
 *   bundle of CloudAiSettings.bundle: provider (selected id), akagi {enabled, base_url, key,
 *   model3, model4}, flyagent {enabled, session_token, device_id, model3, model4}. A cloud
 *   provider is available when enabled with a key (akagi) or session token (flyagent).
 * - configure_transport(browser, chained) → browser, chained.
 * - start(tls, ai, token) → running, token. Needs initialize; a new run replaces any run, forgets
 *   the game state and zeroes the traffic counters.
 * - stop() → running. stop_run(token) → stopped; cancel_run(token) → cancelled: true only when the
 *   token is the current run's; another token leaves the run alone.
 * - ai_status() → the handed game state's fields as given (phase, decision_id, candidates,
 *   hand_labels, action_labels, hand_layout, auto_plan, players, seat, timings, comparisons,
 *   source, model, latency_ms, message, cloud_notice, ...), or phase "waiting_game" while running
 *   and "stopped" otherwise; plus primary_provider (the selection if available, else local),
 *   pending_provider ("" or the id that takes over after the current action), available_providers
 *   [{id, name}] (local always; a provider enabled during a battle joins at the next battle),
 *   model_epoch, battle ("" when none), flya_session_refused (the state said so for the session the
 *   backend holds, or the 星弈 service doesn't know that session), effective_provider and
 *   fallback_active (unless the state gives them: local stands in for a refused 星弈 primary),
 *   configured_model (the primary's model for the state's players; local: mortal3p / mortal), and
 *   model_change_pending, pending_model while the primary's model change waits.
 * - ai_select(provider, epochToken) → primary_provider, pending (id or ""), model_epoch.
 * - ai_set_models(provider, model3, model4, epochToken) → pending (boolean), model_epoch.
 * - cloud_update(bundleJson, epochToken) → pending_game, pending (id or ""), models_pending,
 *   model_epoch, primary_provider.
 *   For these three the token is the decision whose action is under way (AutoPlayService's
 *   beginModelSwitch; -1 none): when it is the handed state's decision_id the change waits until a
 *   state with another decision arrives; otherwise it applies now. Each applied change raises
 *   model_epoch. An unavailable provider is refused. pending_game: the bundle enables a provider
 *   that joins only at the next battle.
 * - cloud_manage(action, url, key, activation, contact) (云策): "status" → ok, plan, expires_at,
 *   usage_today, rpd; "models" → ok, models [{id, name, game}]; "redeem" (activation = card; empty
 *   key makes a new key, a registered key is extended) → ok, key, plan, expires_at, usage_today,
 *   rpd. Unregistered keys and cards, and used cards → ok false, message.
 * - flya_manage(operation, requestJson) (星弈; request: key, device_id, session_token, ...):
 *   "login" → ok, session_token, device_id (a key's older sessions end: one device per key);
 *   "status" → ok, plan, expires_at, quota_remaining, quota_total; "models" → ok, models
 *   [{id, desc, game}]. Unregistered keys and unknown or expired sessions → ok false, message.
 * - flclash_config(yaml, target, browser, universal, restored) → the user's YAML with the
 *   compatible entries added: proxy ULTRA-local (socks5 127.0.0.1:23410), select group ULTRA-出口
 *   (the real nodes, groups and proxy-providers), a socks listener on 127.0.0.1:23412 through
 *   ULTRA-出口, and leading rules sending the clients' packages (universal: both; else the target)
 *   and the game's domains (universal or browser) to ULTRA-local; restored: the remembered
 *   controller secret where the YAML has none. Refuses (throws) YAML that isn't a mapping, has no
 *   real node, already names ULTRA-local / ULTRA-出口, uses port 23410 / 23412, or points a node
 *   at those local ports (a loop).
 * - remember_flclash_route(yaml, secret) → boolean: the YAML's external-controller is on
 *   loopback and answered GET /version with 200 to "Authorization: Bearer <secret>" (the typed
 *   secret, else the YAML's); false when unreachable. An accepted route is remembered.
 * - traffic_counters() → startup, game, decoded, major, identity, plain_relay, handshake,
 *   server_failure, raw, payload, abort, hud_reports (and any other name handed): what was handed
 *   during the current run.
 *
 * Java-only test API (static): game(state), traffic(counter), registerAkagi(key, account),
 * registerCard(card, grant), registerFlya(key, account), expireFlyaSession(), calls(name),
 * reset(). A game state handed while running counts identity, game, decoded and hud_reports.
 */
public final class Runtime {
    private static final Runtime MODULE = new Runtime();
    private static final String[] CLOUD = {"akagi", "flyagent"};
    private static final String[] COUNTERS = {"startup", "game", "decoded", "major", "identity",
            "plain_relay", "handshake", "server_failure", "raw", "payload", "abort", "hud_reports"};
    private static final String LOCAL_NAME = "ULTRA-local", EXIT_NAME = "ULTRA-出口";
    private static final int LOCAL_PORT = 23410, EXIT_PORT = 23412;
    private static final String[] CLIENTS = {"com.soulgamechst.majsoul", "com.YoStarJP.MajSoul"};
    private static final String[] DOMAINS = {"maj-soul.com", "maj-soul.net", "majsoul.com",
            "majsoul.net", "mahjongsoul.com", "mahjongsoul.net"};

    private static File dataDir;
    private static boolean platforms, browser, chained;
    /** The current run's token; null when no run is going. */
    private static String token;
    private static final Map<String, Long> counters = new LinkedHashMap<>();

    private static JSONObject bundle = new JSONObject();
    private static String primary = "local";
    private static final Map<String, String[]> models = new HashMap<>();
    private static String pendingPrimary;
    private static final Map<String, String[]> pendingModels = new HashMap<>();
    private static long pendingDecision = -1;
    private static long epoch;

    private static JSONObject state;
    private static String battle = "";
    /** Cloud providers available when the current battle began. */
    private static final Set<String> battleProviders = new HashSet<>();
    /** The 星弈 session the backend held when a state reported it refused. */
    private static String refusedSession;

    private static final Map<String, JSONObject> akagiKeys = new HashMap<>();
    private static final Map<String, JSONObject> cards = new HashMap<>();
    private static final Map<String, JSONObject> flyaKeys = new HashMap<>();
    /** Session token → {key, device id}. */
    private static final Map<String, String[]> flyaSessions = new HashMap<>();
    private static String routeSecret = "";

    private static final Map<String, List<JSONArray>> calls = new HashMap<>();

    private Runtime() {}

    /** The module object that Python.getModule("maxbridge.runtime") wraps. */
    public static Runtime module() {
        return MODULE;
    }

    // ---- Python-named calls ----

    public synchronized String initialize(String dataDir, String aiLibrary) throws Exception {
        record("initialize", dataDir, aiLibrary);
        File dir = new File(dataDir);
        File ca = new File(dir, "ca/ca.crt");
        if (!ca.isFile()) makeAuthority(ca.getParentFile());
        Runtime.dataDir = dir;
        return new JSONObject().put("data_dir", dir.getAbsolutePath())
                .put("ca_certificate", ca.getAbsolutePath()).toString();
    }

    public synchronized String configure_platforms(boolean enabled) throws JSONException {
        record("configure_platforms", enabled);
        platforms = enabled;
        return new JSONObject().put("platforms", platforms).toString();
    }

    public synchronized String configure_cloud(String bundleJson) throws JSONException {
        record("configure_cloud", bundleJson);
        bundle = new JSONObject(bundleJson);
        primary = bundle.optString("provider", "local");
        models.clear();
        for (String id : CLOUD) models.put(id, bundleModels(id));
        pendingPrimary = null;
        pendingModels.clear();
        epoch++;
        return new JSONObject().put("primary_provider", primaryNow())
                .put("available_providers", providers()).put("model_epoch", epoch).toString();
    }

    public synchronized String configure_transport(boolean browser, boolean chained) throws JSONException {
        record("configure_transport", browser, chained);
        Runtime.browser = browser;
        Runtime.chained = chained;
        return new JSONObject().put("browser", browser).put("chained", chained).toString();
    }

    public synchronized String start(boolean tls, boolean ai, String token) throws JSONException {
        record("start", tls, ai, token);
        if (dataDir == null) throw new IllegalStateException("后端尚未初始化");
        Runtime.token = token;
        counters.clear();
        game(null);
        return new JSONObject().put("running", true).put("token", token).toString();
    }

    public synchronized String stop() throws JSONException {
        record("stop");
        end();
        return new JSONObject().put("running", false).toString();
    }

    public synchronized String stop_run(String token) throws JSONException {
        record("stop_run", token);
        boolean current = token != null && token.equals(Runtime.token);
        if (current) end();
        return new JSONObject().put("stopped", current).toString();
    }

    public synchronized String cancel_run(String token) throws JSONException {
        record("cancel_run", token);
        boolean current = token != null && token.equals(Runtime.token);
        if (current) end();
        return new JSONObject().put("cancelled", current).toString();
    }

    public synchronized String ai_status() throws JSONException {
        record("ai_status");
        JSONObject out = state != null ? new JSONObject(state.toString())
                : new JSONObject().put("phase", token != null ? "waiting_game" : "stopped");
        String main = primaryNow();
        boolean refused = refused();
        out.put("primary_provider", main)
                .put("pending_provider", pendingPrimary == null ? "" : pendingPrimary)
                .put("available_providers", providers()).put("model_epoch", epoch)
                .put("battle", battle).put("flya_session_refused", refused);
        if (!out.has("effective_provider")) {
            out.put("effective_provider", refused && main.equals("flyagent") ? "local" : main);
        }
        if (!out.has("fallback_active")) {
            out.put("fallback_active", !out.optString("effective_provider").equals(main));
        }
        int players = out.optInt("players");
        if (!out.has("configured_model")) out.put("configured_model", model(main, players));
        String[] waiting = pendingModels.get(main);
        if (waiting != null) {
            out.put("model_change_pending", true).put("pending_model", pick(waiting, players));
        }
        return out.toString();
    }

    public synchronized String ai_select(String provider, long epochToken) throws JSONException {
        record("ai_select", provider, epochToken);
        if (!usable().contains(provider)) {
            throw new IllegalStateException(display(provider) + " 未接入，无法设为主控");
        }
        if (provider.equals(primaryNow())) {
            // Choosing the current primary again withdraws a switch that was waiting.
            primary = provider;
            pendingPrimary = null;
        } else if (inProgress(epochToken)) {
            pendingPrimary = provider;
            pendingDecision = epochToken;
        } else {
            primary = provider;
            pendingPrimary = null;
            epoch++;
        }
        return new JSONObject().put("primary_provider", primaryNow())
                .put("pending", pendingPrimary == null ? "" : pendingPrimary)
                .put("model_epoch", epoch).toString();
    }

    public synchronized String ai_set_models(String provider, String model3, String model4,
            long epochToken) throws JSONException {
        record("ai_set_models", provider, model3, model4, epochToken);
        if ("local".equals(provider) || !usable().contains(provider)) {
            throw new IllegalStateException(display(provider) + " 未接入，无法切换模型");
        }
        String[] chosen = {model3 == null ? "" : model3, model4 == null ? "" : model4};
        boolean waits = inProgress(epochToken);
        if (waits) {
            pendingModels.put(provider, chosen);
            pendingDecision = epochToken;
        } else {
            models.put(provider, chosen);
            pendingModels.remove(provider);
            epoch++;
        }
        return new JSONObject().put("pending", waits).put("model_epoch", epoch).toString();
    }

    public synchronized String cloud_update(String bundleJson, long epochToken) throws JSONException {
        record("cloud_update", bundleJson, epochToken);
        String before = primaryNow();
        bundle = new JSONObject(bundleJson);
        boolean waits = inProgress(epochToken);
        boolean changed = false;
        boolean joinsLater = false;
        for (String id : CLOUD) {
            if (!battle.isEmpty() && configured(id) && !battleProviders.contains(id)) joinsLater = true;
            String[] next = bundleModels(id);
            if (Arrays.equals(next, models.get(id))) {
                pendingModels.remove(id);
            } else if (waits) {
                pendingModels.put(id, next);
            } else {
                models.put(id, next);
                changed = true;
            }
        }
        String selected = bundle.optString("provider", "local");
        if (selected.equals(primary)) {
            pendingPrimary = null;
        } else if (waits) {
            pendingPrimary = selected;
        } else {
            primary = selected;
            pendingPrimary = null;
        }
        if (waits) pendingDecision = epochToken;
        // A provider that was turned off leaves at once, even mid-action.
        if (changed || !primaryNow().equals(before)) epoch++;
        return new JSONObject().put("pending_game", joinsLater)
                .put("pending", pendingPrimary == null ? "" : pendingPrimary)
                .put("models_pending", !pendingModels.isEmpty()).put("model_epoch", epoch)
                .put("primary_provider", primaryNow()).toString();
    }

    public synchronized String cloud_manage(String action, String url, String key,
            String activation, String contact) throws JSONException {
        record("cloud_manage", action, url, key, activation, contact);
        String used = key == null ? "" : key;
        JSONObject account = akagiKeys.get(used);
        switch (action) {
            case "status":
                if (account == null) return refusal("云策 Key 无效或已停用，请检查后重试");
                return akagiStatus(account).toString();
            case "models":
                if (account == null) return refusal("云策 Key 无效或已停用，请检查后重试");
                return new JSONObject().put("ok", true)
                        .put("models", listOf(account.optJSONArray("models"))).toString();
            case "redeem": {
                if (!used.isEmpty() && account == null) return refusal("云策 Key 无效或已停用，无法续期");
                JSONObject grant = cards.remove(activation == null ? "" : activation);
                if (grant == null) return refusal("卡密无效或已被使用");
                String issued = used.isEmpty() ? "akg-" + UUID.randomUUID().toString().replace("-", "") : used;
                JSONObject target = account == null ? new JSONObject() : account;
                for (Iterator<String> names = grant.keys(); names.hasNext(); ) {
                    String name = names.next();
                    target.put(name, grant.get(name));
                }
                if (contact != null && !contact.isEmpty()) target.put("contact", contact);
                akagiKeys.put(issued, target);
                return akagiStatus(target).put("key", issued).toString();
            }
            default:
                return refusal("不支持的操作：" + action);
        }
    }

    public synchronized String flya_manage(String operation, String requestJson) throws JSONException {
        record("flya_manage", operation, requestJson);
        JSONObject request = new JSONObject(requestJson);
        String key = request.optString("key");
        if ("login".equals(operation)) {
            if (!flyaKeys.containsKey(key)) return refusal("星弈 Key 无效或已过期");
            String device = request.optString("device_id");
            if (device.isEmpty()) device = "device-" + UUID.randomUUID();
            // One device per key: a new login ends the key's other sessions.
            flyaSessions.values().removeIf(session -> session[0].equals(key));
            String session = UUID.randomUUID().toString();
            flyaSessions.put(session, new String[]{key, device});
            return new JSONObject().put("ok", true).put("session_token", session)
                    .put("device_id", device).toString();
        }
        if (!"status".equals(operation) && !"models".equals(operation)) {
            return refusal("不支持的操作：" + operation);
        }
        String[] session = flyaSessions.get(request.optString("session_token"));
        if (session == null || !flyaKeys.containsKey(session[0])
                || (!key.isEmpty() && !key.equals(session[0]))) {
            return refusal("星弈 登录已失效，请重新登录");
        }
        JSONObject account = flyaKeys.get(session[0]);
        JSONObject out = new JSONObject().put("ok", true);
        if ("models".equals(operation)) return out.put("models", listOf(account.optJSONArray("models"))).toString();
        for (String field : new String[]{"plan", "expires_at", "quota_remaining", "quota_total"}) {
            if (account.has(field)) out.put(field, account.get(field));
        }
        return out.toString();
    }

    public synchronized String flclash_config(String yaml, String target, boolean browser,
            boolean universal, boolean restored) {
        record("flclash_config", yaml, target, browser, universal, restored);
        Map<Object, Object> root = load(yaml);
        List<Object> proxies = list(root, "proxies");
        List<Object> groups = list(root, "proxy-groups");
        List<Object> listeners = list(root, "listeners");
        List<Object> rules = list(root, "rules");
        Object providers = root.get("proxy-providers");
        if (providers != null && !(providers instanceof Map)) throw new IllegalArgumentException("proxy-providers 格式不正确");
        Set<String> names = new HashSet<>();
        List<Object> exits = new ArrayList<>();
        for (Object item : proxies) {
            Map<?, ?> proxy = entry(item, "proxies");
            String name = text(proxy.get("name"));
            names.add(name);
            String server = text(proxy.get("server"));
            int port = number(proxy.get("port"));
            if (loopback(server) && (port == LOCAL_PORT || port == EXIT_PORT)) {
                throw new IllegalArgumentException("节点 " + name + " 指向本机 " + port + " 端口，会形成循环分流");
            }
            if (!server.isEmpty()) exits.add(name);
        }
        boolean realNodes = !exits.isEmpty() || providers != null && !((Map<?, ?>) providers).isEmpty();
        for (Object item : groups) {
            String name = text(entry(item, "proxy-groups").get("name"));
            names.add(name);
            if (!name.equals("GLOBAL")) exits.add(name);
        }
        if (providers != null) for (Object name : ((Map<?, ?>) providers).keySet()) names.add(text(name));
        for (Object item : listeners) {
            Map<?, ?> listener = entry(item, "listeners");
            names.add(text(listener.get("name")));
            takenPort(number(listener.get("port")));
        }
        for (String field : new String[]{"port", "socks-port", "mixed-port", "redir-port", "tproxy-port"}) {
            takenPort(number(root.get(field)));
        }
        if (!realNodes) throw new IllegalArgumentException("配置中没有真实节点，请导出正在使用的完整配置");
        if (names.contains(LOCAL_NAME) || names.contains(EXIT_NAME)) {
            throw new IllegalArgumentException("配置中已有同名 " + LOCAL_NAME + " / " + EXIT_NAME);
        }
        List<String> packages = universal ? Arrays.asList(CLIENTS)
                : !browser && target != null && !target.isEmpty() ? List.of(target) : List.of();
        List<String> domains = universal || browser ? Arrays.asList(DOMAINS) : List.of();
        if (packages.isEmpty() && domains.isEmpty()) throw new IllegalArgumentException("请先选择雀魂客户端");

        Map<String, Object> local = new LinkedHashMap<>();
        local.put("name", LOCAL_NAME);
        local.put("type", "socks5");
        local.put("server", "127.0.0.1");
        local.put("port", LOCAL_PORT);
        local.put("udp", true);
        proxies.add(local);
        Map<String, Object> exit = new LinkedHashMap<>();
        exit.put("name", EXIT_NAME);
        exit.put("type", "select");
        if (!exits.isEmpty()) exit.put("proxies", exits);
        if (providers != null && !((Map<?, ?>) providers).isEmpty()) {
            exit.put("use", new ArrayList<Object>(((Map<?, ?>) providers).keySet()));
        }
        groups.add(0, exit);
        Map<String, Object> listener = new LinkedHashMap<>();
        listener.put("name", EXIT_NAME + "-in");
        listener.put("type", "socks");
        listener.put("listen", "127.0.0.1");
        listener.put("port", EXIT_PORT);
        listener.put("udp", true);
        listener.put("proxy", EXIT_NAME);
        listeners.add(listener);
        List<Object> leading = new ArrayList<>();
        for (String name : packages) leading.add("PROCESS-NAME," + name + "," + LOCAL_NAME);
        for (String domain : domains) leading.add("DOMAIN-SUFFIX," + domain + "," + LOCAL_NAME);
        rules.addAll(0, leading);
        root.put("proxies", proxies);
        root.put("proxy-groups", groups);
        root.put("listeners", listeners);
        root.put("rules", rules);
        // The copy keeps the controller reachable with the secret that was paired.
        if (restored && !routeSecret.isEmpty() && text(root.get("secret")).isEmpty()) {
            root.put("secret", routeSecret);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        return new Yaml(options).dump(root);
    }

    public boolean remember_flclash_route(String yaml, String secret) {
        Map<Object, Object> root;
        synchronized (this) {
            record("remember_flclash_route", yaml, secret);
            root = load(yaml);
        }
        String controller = text(root.get("external-controller")).trim();
        int colon = controller.lastIndexOf(':');
        if (colon < 0) return false;
        String host = controller.substring(0, colon).replace("[", "").replace("]", "");
        int port;
        try {
            port = Integer.parseInt(controller.substring(colon + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        // Listening on every address includes loopback; named hosts other than localhost are
        // never looked up.
        if (host.isEmpty() || host.equals("0.0.0.0")) host = "127.0.0.1";
        if (host.equals("::")) host = "::1";
        if (!host.equals("localhost") && !host.matches("[0-9.]+|[0-9a-fA-F:]+")) return false;
        String used = secret == null || secret.isEmpty() ? text(root.get("secret")) : secret;
        HttpURLConnection connection = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress()) return false;
            String literal = address instanceof Inet6Address
                    ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
            connection = (HttpURLConnection) new URL("http://" + literal + ":" + port + "/version").openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            if (!used.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + used);
            if (connection.getResponseCode() != 200) return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
        synchronized (this) {
            routeSecret = used;
        }
        return true;
    }

    public synchronized String traffic_counters() throws JSONException {
        record("traffic_counters");
        JSONObject out = new JSONObject();
        for (String name : COUNTERS) out.put(name, 0L);
        for (Map.Entry<String, Long> entry : counters.entrySet()) out.put(entry.getKey(), entry.getValue());
        return out.toString();
    }

    // ---- Java-only test API ----

    /** Hands a game state (standing in for the game's messages and the AI's advice); null clears it. */
    public static void game(JSONObject next) {
        synchronized (MODULE) {
            try {
                state = next == null ? null : new JSONObject(next.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            if (state != null && token != null) {
                for (String name : new String[]{"identity", "game", "decoded", "hud_reports"}) count(name);
            }
            String nextBattle = state == null ? "" : state.optString("battle");
            if (!nextBattle.equals(battle)) {
                battle = nextBattle;
                battleProviders.clear();
                for (String id : CLOUD) if (configured(id)) battleProviders.add(id);
            }
            if (state != null && state.optBoolean("flya_session_refused")) refusedSession = heldSession();
            boolean waiting = pendingPrimary != null || !pendingModels.isEmpty();
            if (waiting && (state == null || state.optLong("decision_id", -1) != pendingDecision)) {
                if (pendingPrimary != null) primary = pendingPrimary;
                models.putAll(pendingModels);
                pendingPrimary = null;
                pendingModels.clear();
                epoch++;
            }
        }
    }

    /** Hands one traffic event of the current run, counted under its name. */
    public static void traffic(String counter) {
        synchronized (MODULE) {
            if (token != null) count(counter);
        }
    }

    /** A 云策 key the provider accepts: plan, expires_at, usage_today, rpd, models [{id, name, game}]. */
    public static void registerAkagi(String key, JSONObject account) {
        synchronized (MODULE) {
            akagiKeys.put(key, copy(account));
        }
    }

    /** A 云策 redeem card, usable once: what redeeming it grants (plan, expires_at, models, ...). */
    public static void registerCard(String card, JSONObject grant) {
        synchronized (MODULE) {
            cards.put(card, copy(grant));
        }
    }

    /** A 星弈 key the provider accepts: plan, expires_at, quota_remaining, quota_total, models. */
    public static void registerFlya(String key, JSONObject account) {
        synchronized (MODULE) {
            flyaKeys.put(key, copy(account));
        }
    }

    /** The 星弈 service forgets every session it issued. */
    public static void expireFlyaSession() {
        synchronized (MODULE) {
            flyaSessions.clear();
        }
    }

    /** The argument lists of every call of that Python name since reset, oldest first. */
    public static List<JSONArray> calls(String name) {
        synchronized (MODULE) {
            return new ArrayList<>(calls.getOrDefault(name, List.of()));
        }
    }

    /**
     * Forgets the run, game state, cloud settings, accounts, cards, sessions, the remembered
     * FlClash route and the recorded calls. The data directory stays, since the app initializes
     * the backend once per process.
     */
    public static void reset() {
        synchronized (MODULE) {
            token = null;
            browser = chained = false;
            counters.clear();
            bundle = new JSONObject();
            primary = "local";
            models.clear();
            pendingPrimary = null;
            pendingModels.clear();
            pendingDecision = -1;
            epoch = 0;
            state = null;
            battle = "";
            battleProviders.clear();
            refusedSession = null;
            akagiKeys.clear();
            cards.clear();
            flyaKeys.clear();
            flyaSessions.clear();
            routeSecret = "";
            calls.clear();
        }
    }

    // ---- helpers (callers hold the lock) ----

    private static void record(String name, Object... args) {
        JSONArray list = new JSONArray();
        for (Object arg : args) list.put(arg);
        calls.computeIfAbsent(name, ignored -> new ArrayList<>()).add(list);
    }

    private static void count(String name) {
        counters.merge(name, 1L, Long::sum);
    }

    private static void end() {
        token = null;
        game(null);
    }

    private static boolean configured(String id) {
        JSONObject provider = bundle.optJSONObject(id);
        return provider != null && provider.optBoolean("enabled")
                && !provider.optString(id.equals("akagi") ? "key" : "session_token").isEmpty();
    }

    /** Local first, then the configured cloud providers; mid-battle only those the battle began with. */
    private static List<String> usable() {
        List<String> out = new ArrayList<>();
        out.add("local");
        for (String id : CLOUD) {
            if (configured(id) && (battle.isEmpty() || battleProviders.contains(id))) out.add(id);
        }
        return out;
    }

    private static String primaryNow() {
        return usable().contains(primary) ? primary : "local";
    }

    private static JSONArray providers() throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : usable()) out.put(new JSONObject().put("id", id).put("name", display(id)));
        return out;
    }

    private static String display(String id) {
        return "akagi".equals(id) ? "云策" : "flyagent".equals(id) ? "星弈" : "local".equals(id) ? "本机" : String.valueOf(id);
    }

    /** The action on this decision is under way, so a switch waits for the next decision. */
    private static boolean inProgress(long decision) {
        return decision >= 0 && state != null && state.optLong("decision_id", -1) == decision;
    }

    private static String[] bundleModels(String id) {
        JSONObject provider = bundle.optJSONObject(id);
        return provider == null ? new String[]{"", ""}
                : new String[]{provider.optString("model3"), provider.optString("model4")};
    }

    private static String model(String provider, int players) {
        if ("local".equals(provider)) return players == 3 ? "mortal3p" : players == 4 ? "mortal" : "";
        String[] chosen = models.get(provider);
        return chosen == null ? "" : pick(chosen, players);
    }

    private static String pick(String[] chosen, int players) {
        return players == 3 ? chosen[0] : players == 4 ? chosen[1] : "";
    }

    private static String heldSession() {
        JSONObject flya = bundle.optJSONObject("flyagent");
        return flya == null ? "" : flya.optString("session_token");
    }

    private static boolean refused() {
        if (state == null || !configured("flyagent")) return false;
        String held = heldSession();
        return state.optBoolean("flya_session_refused") && held.equals(refusedSession)
                || !flyaSessions.containsKey(held);
    }

    private static String refusal(String message) throws JSONException {
        return new JSONObject().put("ok", false).put("message", message).toString();
    }

    private static JSONObject akagiStatus(JSONObject account) throws JSONException {
        JSONObject out = new JSONObject().put("ok", true);
        for (String field : new String[]{"plan", "expires_at", "usage_today", "rpd"}) {
            if (account.has(field)) out.put(field, account.get(field));
        }
        return out;
    }

    private static JSONArray listOf(JSONArray models) {
        return models == null ? new JSONArray() : models;
    }

    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> load(String yaml) {
        LoaderOptions options = new LoaderOptions();
        // The screen reads up to 5 MiB; anchors are common in shared subscriptions.
        options.setCodePointLimit(8 * 1024 * 1024);
        options.setMaxAliasesForCollections(500);
        Object root;
        try {
            root = new Yaml(new SafeConstructor(options)).load(yaml);
        } catch (YAMLException e) {
            throw new IllegalArgumentException("YAML 无法解析：" + e.getMessage());
        }
        if (!(root instanceof Map)) throw new IllegalArgumentException("不是 FlClash 的 YAML 配置");
        return (Map<Object, Object>) root;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<Object, Object> root, String field) {
        Object value = root.get(field);
        if (value == null) return new ArrayList<>();
        if (!(value instanceof List)) throw new IllegalArgumentException(field + " 格式不正确");
        return (List<Object>) value;
    }

    private static Map<?, ?> entry(Object item, String field) {
        if (!(item instanceof Map)) throw new IllegalArgumentException(field + " 格式不正确");
        return (Map<?, ?>) item;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static int number(Object value) {
        try {
            return value == null ? 0 : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void takenPort(int port) {
        if (port == LOCAL_PORT || port == EXIT_PORT) {
            throw new IllegalArgumentException("端口 " + port + " 已被配置占用，会与本机服务冲突");
        }
    }

    private static boolean loopback(String host) {
        return host.equals("localhost") || host.startsWith("127.") || host.equals("::1")
                || host.equals("[::1]");
    }

    private static void makeAuthority(File dir) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建证书目录");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Local TLS CA, O=Backend stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(63, new SecureRandom()), new Date(now - 86_400_000L),
                new Date(now + 3650L * 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()));
        byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(pair.getPrivate())).getEncoded();
        // The certificate is written last: its presence means the pair is complete.
        pem(new File(dir, "ca.key"), "PRIVATE KEY", pair.getPrivate().getEncoded());
        pem(new File(dir, "ca.crt"), "CERTIFICATE", certificate);
    }

    private static void pem(File file, String label, byte[] der) throws IOException {
        String body = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
