/*
 * Stand-in for the app's own server, which can't be had here. It keeps the devices, readings,
 * alerts, notifications and device communications (messages, agenda events, notes, commands) of
 * each family in step, written from what the client code in src/main/java sends and reads.
 * Run it without a build (JDK 17):  java stubs/server/FamilyServer.java [port] [stateFile]
 * (or FAMILY_SERVER_PORT / FAMILY_SERVER_STATE). It binds 127.0.0.1, port 8088 by default, logs
 * to stdout and keeps its state in memory, written to the state file after each change when one
 * is given. No SMS or mail leaves this machine: what would be sent is written to the log.
 *
 * Protocol (from r.ApiRequestImpl and r.ResponseHandler): form POST, gzip when asked for. Every
 * app request carries token, deviceId, deviceKey, package, zmPlatform, sysPropLocale, version.
 * Replies are {"status":{"code","message"},"data":...,"token":{"key","timestamp"}}; 200 is OK.
 * deviceId + deviceKey are a device's credentials (wrong or unknown: 421). The token is its
 * session: a missing, stale or expired one gives 401 with the current token block (a new one
 * past half its lifetime), which the client saves, so its next call passes. Every reply to a
 * known device carries that block.
 *
 * Endpoints; sync.StringKeys.getEndpoint(key) gives "<base>/api/<key>". The client code names
 * only "deviceComm" and the two .php paths; the other names and fields are this server's own:
 *  /attendants/phoneValidator.php  cmd=POST data={act:checkPhone|forceThirdPartyValidation,
 *      phoneNumber,key[,message]} -> {phoneNumber,method:"SMS"|"FIREBASE"}; the code goes to the
 *      log. act:validateToken (+token|code) [deviceId deviceKey: that device gets the phone]
 *      -> {tokenStatus,phoneNumberValidationHash, deviceInfo:{deviceId,installationKey} (a device
 *      that has this phone),invites:[invite]}.
 *      key = md5(package+version+phoneNumber), checked when package and version are posted.
 *  /attendants/addPhoneInvite.php  (auth) cmd=POST data={act:add,phoneNumber,fromName,profile
 *      [,message]} -> {validationHash,familyCode}; invite = {validationHash,familyCode,fromName,
 *      profile,message,phoneNumber,cTime,senderDeviceId,senderDeviceName} (the inviting device).
 *  /api/register   data=<device JSON> [familyCode | inviteHash] [validationHash (of the phone)]
 *      [email] -> {deviceId,deviceKey,familyCode,account,device,devices} and a token. The
 *      invite's or the validated phone becomes the device's phone (cfg phoneLineNumber), the
 *      e-mail its cfg deviceEmail; its cfg also gets the location engine's settings
 *      (locationAcquireInterval, locationTimeout, ...), which the device keeps as its settings.
 *      A new family's code is built from its account id, as the app shows it (settings, side
 *      menu), so that code joins the family.
 *  /api/signIn     (deviceId+deviceKey) -> a new token, data {account,device,devices,familyCode}.
 *      The account block's userType is "o" for the family's owner (its first device), else "m".
 *  /api/account    cmd=GET -> {account,devices,familyCode}; cmd=POST data=<device JSON>
 *      [targetDeviceId] -> {device}; cmd=DELETE targetDeviceId; cmd=STATUS targetDeviceId status;
 *      cmd=AVATAR avatar=<base64> -> {avatarId} (GET /api/avatar?avatarId= serves it);
 *      cmd=CODE -> {familyCode} (a new family code).
 *  /api/deviceComm cmd=POST data=[item..] -> {count}; cmd=GET -> {"data":"<JSON array text>"}.
 *  /api/notifications  cmd=POST data=[item..] -> {count}; cmd=GET -> {items:[..]}.
 *      An item goes to the family devices it names in devices, deviceIdTo, participantsIds or
 *      to (in the item or in its "data" object), else to all but its sender; each device gets
 *      it once. The server adds senderDeviceId and syncTime where absent, and to a notification
 *      its foreignId (the app stores one row per foreignId).
 *  /api/alerts     cmd=POST data=[alert..] -> {items} (alertId given where missing; status "d"
 *      marks it deleted); cmd=GET [since] -> {items,syncTime}: the family's alerts changed since.
 *  /api/readings   cmd=POST data=[reading..] -> {count}; cmd=GET [targetDeviceId from to]
 *      -> {items}: that device's readings (by timestamp, else syncTime), or the newest of each.
 *      A posted reading that enters or leaves a place alert's circle, or passes a speed alert's
 *      limit, notifies the other members (eventType the alert's type; checkAlerts).
 *  /api/realTime   act=request targetDeviceId [requestId] -> {requestId} (the target is notified,
 *      cTime = requestId); act=position requestId data=<JSON>;
 *      act=fetch|refresh|cancel|decline requestId -> {session}; act=openPublic start duration
 *      [token] -> {token,start_time,duration}. GET /api/realTime/public?token= -> {deviceId,
 *      deviceName,start_time,duration,expired,positions}.
 *  /api/campaigns  cmd=GET -> {campaigns}: the "campaigns" list of the state file (none by default).
 *  /api/faq        languageCode -> {"questions":[{title,answer,platforms}]} at the top level.
 *  /api/events     data=<JSON> -> {count}: the event report is kept in the family's log. An
 *      eventType "activation" with orderStatus purchased or approved makes the account paid (its
 *      accountTypeId, freeAccount false in the account block).
 *  /api/remoteAction  act=recoverPassword email -> 200 when a device has that deviceEmail
 *      (the mail is written to the log), else 404.
 *  /api/geocode   address -> {"results":[{formatted_address,geometry:{location:{lat,lng}}}]} at
 *      the top level: the places (address, lat, lng) of the state file's "places" list, or the
 *      few built in, whose address holds every word asked for. No credentials, as the app's
 *      address search (setting geocodeURL = <base>/api/geocode) sends none.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public final class FamilyServer {
    static final int TOKEN_LIFETIME = 24 * 3600;
    static final int CODE_LIFETIME = 600;
    static final int MAX_CODE_TRIES = 5;
    static final int MAX_MEMBERS = 8;
    static final int MAX_READINGS = 500;
    static final int MAX_EVENTS = 1000;
    static final int REALTIME_LIFETIME = 300;

    final SecureRandom random = new SecureRandom();
    final Path stateFile;
    /** The whole state is one JSON tree, so it can be written to and read from the state file. */
    Map<String, Object> state;

    FamilyServer(Path stateFile) throws IOException {
        this.stateFile = stateFile;
        state = stateFile != null && Files.exists(stateFile)
                ? Json.object(Json.parse(Files.readString(stateFile))) : new LinkedHashMap<>();
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("FAMILY_SERVER_PORT", "8088");
        String file = args.length > 1 ? args[1] : System.getenv("FAMILY_SERVER_STATE");
        FamilyServer server = new FamilyServer(file == null || file.isEmpty() ? null : Path.of(file));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        http.createContext("/", server::handle);
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            log("stopped");
        }));
        log("family server stand-in listening on http://127.0.0.1:" + port
                + (server.stateFile == null ? "" : ", state in " + server.stateFile));
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    /** A request's form fields, its device (once authenticated) and the reply being built. */
    static final class Call {
        final Map<String, String> form;
        Map<String, Object> device;
        Map<String, Object> family;
        int code = 200;
        String message = "OK";
        Object data;
        Map<String, Object> token;
        Map<String, Object> topLevel;

        Call(Map<String, String> form) {
            this.form = form;
        }

        String get(String key) {
            String value = form.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        Call fail(int failCode, String failMessage) {
            code = failCode;
            message = failMessage;
            return this;
        }
    }

    static final class Reply extends RuntimeException {
        final int code;

        Reply(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        Call call = new Call(form);
        byte[] raw = null;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                try {
                    if (path.equals("/api/avatar")) {
                        raw = avatar(call);
                        type = "image/png";
                    } else {
                        route(path, call);
                    }
                } finally {
                    save();
                }
            }
        } catch (Reply reply) {
            call.fail(reply.code, reply.getMessage());
        } catch (IllegalArgumentException | ClassCastException e) {
            call.fail(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            call.fail(500, "server error: " + e);
            e.printStackTrace(System.out);
        }
        log(exchange.getRequestMethod() + " " + path + " " + describe(form) + " -> " + call.code
                + (call.code == 200 ? "" : " " + call.message));
        if (raw == null) {
            Map<String, Object> body = call.topLevel != null ? call.topLevel : new LinkedHashMap<>();
            body.put("status", Json.obj("code", call.code, "message", call.message));
            if (call.data != null) {
                body.put("data", call.data);
            }
            if (call.token != null) {
                body.put("token", call.token);
            }
            raw = Json.write(body).getBytes(StandardCharsets.UTF_8);
        }
        int httpStatus = raw.length == 0 ? 404 : 200;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (httpStatus == 200 && accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(raw);
            }
            raw = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(httpStatus, raw.length == 0 ? -1 : raw.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw);
        }
    }

    void route(String path, Call call) {
        switch (path) {
            case "/attendants/phoneValidator.php" -> phoneValidator(call);
            case "/attendants/addPhoneInvite.php" -> addPhoneInvite(authenticate(call));
            case "/api/register" -> register(call);
            case "/api/signIn" -> signIn(call);
            case "/api/account" -> account(authenticate(call));
            case "/api/deviceComm" -> mailbox(authenticate(call), "deviceComm");
            case "/api/notifications" -> mailbox(authenticate(call), "notifications");
            case "/api/alerts" -> alerts(authenticate(call));
            case "/api/readings" -> readings(authenticate(call));
            case "/api/realTime" -> realTime(authenticate(call));
            case "/api/realTime/public" -> publicRealTime(call);
            case "/api/campaigns" -> campaigns(authenticate(call));
            case "/api/faq" -> faq(call);
            case "/api/events" -> events(authenticate(call));
            case "/api/remoteAction" -> remoteAction(call);
            case "/api/geocode" -> geocode(call);
            default -> throw new Reply(404, "no such endpoint: " + path);
        }
    }

    static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The form for the log, with secrets left out and long values cut. */
    static String describe(Map<String, String> form) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (List.of("deviceKey", "token", "package", "zmPlatform", "sysPropLocale", "version").contains(field.getKey())) {
                continue;
            }
            String value = field.getValue();
            text.append(field.getKey()).append('=').append(value.length() > 120 ? value.substring(0, 120) + "…" : value).append(' ');
        }
        return text.toString().trim();
    }

    static void log(String line) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + line);
    }

    void save() {
        if (stateFile == null) {
            return;
        }
        try {
            Files.writeString(stateFile, Json.write(state));
        } catch (IOException e) {
            log("could not write " + stateFile + ": " + e.getMessage());
        }
    }

    // ---- State helpers ---------------------------------------------------------------------------

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return java.util.HexFormat.of().formatHex(value);
    }

    /** A number with the given count of digits, the first not zero. */
    String randomDigits(int count) {
        return String.valueOf((long) Math.pow(10, count - 1) + random.nextInt((int) (9 * Math.pow(10, count - 1))));
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Map<String, Object> table(String name) {
        return Json.child(state, name);
    }

    long nextNumber(String counter, long first) {
        Map<String, Object> counters = table("counters");
        long next = Math.max(first, Json.number(counters.get(counter)) + 1);
        counters.put(counter, next);
        return next;
    }

    static String phone(String number) {
        if (number == null) {
            throw new Reply(400, "phoneNumber is missing");
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() < 6 || digits.length() > 15) {
            throw new Reply(400, "not a phone number: " + number);
        }
        return "+" + digits;
    }

    Map<String, Object> family(Object id) {
        return Json.object(table("families").get(String.valueOf(id)));
    }

    Map<String, Object> familyByCode(String code) {
        for (Object family : table("families").values()) {
            if (code.equalsIgnoreCase(String.valueOf(Json.object(family).get("familyCode")))) {
                return Json.object(family);
            }
        }
        throw new Reply(404, "no family has the code " + code);
    }

    static Map<String, Object> devices(Map<String, Object> family) {
        return Json.child(family, "devices");
    }

    /** The device of the caller's family with the given id. */
    static Map<String, Object> member(Call call, String deviceId) {
        Object device = deviceId == null ? call.device : devices(call.family).get(deviceId);
        if (device == null) {
            throw new Reply(404, "no device " + deviceId + " in this family");
        }
        return Json.object(device);
    }

    /** The device as other devices see it: its JSON plus id, status and change time. */
    static Map<String, Object> publicDevice(Map<String, Object> device) {
        Map<String, Object> view = new LinkedHashMap<>(Json.child(device, "info"));
        view.put("deviceId", device.get("deviceId"));
        view.put("status", device.get("status"));
        view.put("mTime", device.get("mTime"));
        return view;
    }

    static List<Object> publicDevices(Map<String, Object> family) {
        List<Object> list = new ArrayList<>();
        for (Object device : devices(family).values()) {
            list.add(publicDevice(Json.object(device)));
        }
        return list;
    }

    /**
     * The account block that AccountAccessRules.saveAccountInfo reads: free until an activation is
     * paid. Its userType is the caller's part in the account, which the app keeps as its setting
     * userType: "o" for the account's owner (the device that started the family), which alone gets
     * the family's join requests and may remove members, "m" for the other members.
     */
    static Map<String, Object> account(Map<String, Object> family, Map<String, Object> device) {
        Object paidType = family.get("accountTypeId");
        return Json.obj("accountId", family.get("accountId"), "accountCtime", family.get("cTime"),
                "freeAccount", paidType == null, "accountTrialDays", 0, "accountDeviceSlots", MAX_MEMBERS,
                "accountInstalledDevices", devices(family).size(), "accountTypeId", paidType == null ? 0 : paidType,
                "accountTypeName", paidType == null ? "free" : "paid", "accessRules", Json.child(family, "accessRules"),
                "userType", String.valueOf(device.get("deviceId")).equals(owner(family)) ? "o" : "m");
    }

    /** The owner's deviceId: the device that started the family (else its first device). */
    static String owner(Map<String, Object> family) {
        Object owner = family.get("ownerDeviceId");
        if (owner == null && !devices(family).isEmpty()) {
            owner = devices(family).keySet().iterator().next();
        }
        return owner == null ? null : String.valueOf(owner);
    }

    Map<String, Object> newToken(Map<String, Object> device) {
        device.put("token", randomHex(16));
        device.put("tokenTime", now());
        return Json.obj("key", device.get("token"), "timestamp", device.get("tokenTime"));
    }

    // ---- Authentication --------------------------------------------------------------------------

    /** Checks deviceId + deviceKey (421) and the token (401, with a fresh one); fills call.device. */
    Call authenticate(Call call) {
        Object familyId = table("deviceFamilies").get(String.valueOf(call.get("deviceId")));
        Map<String, Object> device = familyId == null ? null
                : Json.object(devices(family(familyId)).get(call.get("deviceId")));
        if (device == null || !String.valueOf(device.get("deviceKey")).equals(call.get("deviceKey"))) {
            throw new Reply(421, "unknown device or wrong device key");
        }
        call.device = device;
        call.family = family(familyId);
        int age = now() - (int) Json.number(device.get("tokenTime"));
        boolean valid = String.valueOf(device.get("token")).equals(call.get("token")) && age <= TOKEN_LIFETIME;
        call.token = age > TOKEN_LIFETIME / 2 ? newToken(device)
                : Json.obj("key", device.get("token"), "timestamp", device.get("tokenTime"));
        if (!valid) {
            throw new Reply(401, "token missing, stale or expired; the current one is in this reply");
        }
        device.put("lastSeen", now());
        if (call.get("version") != null) {
            // The app version each request carries is the device's cfg version, which the family compares.
            Json.child(Json.child(device, "info"), "cfg").put("version", call.get("version"));
        }
        return call;
    }

    Map<String, Object> accountData(Call call) {
        return Json.obj("account", account(call.family, call.device), "device", publicDevice(call.device),
                "devices", publicDevices(call.family), "familyCode", call.family.get("familyCode"));
    }

    // ---- Phone check and SMS code (PhoneValidator) -----------------------------------------------

    void phoneValidator(Call call) {
        Map<String, Object> data = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
        String sent = data.get("phoneNumber") == null ? null : String.valueOf(data.get("phoneNumber"));
        String phone = phone(sent);
        if (call.get("package") != null && call.get("version") != null
                && !md5(call.get("package") + call.get("version") + sent).equals(data.get("key"))) {
            throw new Reply(403, "bad request signature");
        }
        String act = String.valueOf(data.get("act"));
        Map<String, Object> pending = table("phoneCodes");
        switch (act) {
            case "checkPhone", "forceThirdPartyValidation" -> {
                String code = randomDigits(6);
                pending.put(phone, Json.obj("code", code, "expires", now() + CODE_LIFETIME, "tries", 0));
                log("SMS to " + phone + ": your validation code is " + code
                        + (data.get("message") == null ? "" : " (" + data.get("message") + ")"));
                call.data = Json.obj("phoneNumber", sent, "method", act.equals("checkPhone") ? "SMS" : "FIREBASE");
            }
            case "validateToken" -> {
                Map<String, Object> entry = Json.object(pending.get(phone));
                if (entry == null || Json.number(entry.get("expires")) < now()) {
                    throw new Reply(410, "no code is pending for " + phone);
                }
                Object given = data.get("code") != null ? data.get("code") : data.get("token");
                if (!entry.get("code").equals(String.valueOf(given))) {
                    entry.put("tries", Json.number(entry.get("tries")) + 1);
                    if (Json.number(entry.get("tries")) >= MAX_CODE_TRIES) {
                        pending.remove(phone);
                    }
                    throw new Reply(403, "wrong code");
                }
                pending.remove(phone);
                String ownId = String.valueOf(data.get("deviceId"));
                Object ownFamily = table("deviceFamilies").get(ownId);
                Map<String, Object> own = ownFamily == null ? null : Json.object(devices(family(ownFamily)).get(ownId));
                if (own != null && String.valueOf(own.get("deviceKey")).equals(String.valueOf(data.get("deviceKey")))) {
                    // A signed-up device validating its own phone: the phone becomes its own.
                    own.put("phone", phone);
                    Json.child(Json.child(own, "info"), "cfg").put("phoneLineNumber", phone);
                    own.put("mTime", now());
                }
                String hash = randomHex(16);
                table("validatedPhones").put(hash, phone);
                Map<String, Object> reply = Json.obj("tokenStatus", "valid", "phoneNumberValidationHash", hash,
                        "invites", invitesFor(phone));
                Map<String, Object> device = deviceWithPhone(phone);
                if (device != null) {
                    reply.put("deviceInfo", Json.obj("deviceId", device.get("deviceId"),
                            "installationKey", device.get("deviceKey")));
                }
                call.data = reply;
            }
            default -> throw new Reply(400, "unknown act: " + act);
        }
    }

    Map<String, Object> deviceWithPhone(String phone) {
        for (Object family : table("families").values()) {
            for (Object device : devices(Json.object(family)).values()) {
                if (phone.equals(Json.object(device).get("phone"))) {
                    return Json.object(device);
                }
            }
        }
        return null;
    }

    List<Object> invitesFor(String phone) {
        List<Object> list = new ArrayList<>();
        for (Object invite : table("invites").values()) {
            if (phone.equals(Json.object(invite).get("phoneNumber"))) {
                list.add(invite);
            }
        }
        return list;
    }

    // ---- Invites, registration and sign-in -------------------------------------------------------

    void addPhoneInvite(Call call) {
        Map<String, Object> data = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
        if (!"add".equals(data.get("act"))) {
            throw new Reply(400, "unknown act: " + data.get("act"));
        }
        String phone = phone(data.get("phoneNumber") == null ? null : String.valueOf(data.get("phoneNumber")));
        if (devices(call.family).size() >= MAX_MEMBERS) {
            throw new Reply(409, "the family is full");
        }
        String hash = randomHex(16);
        Object profile = data.get("profile") == null ? "child17" : data.get("profile");
        Object senderName = Json.child(call.device, "info").get("deviceName");
        table("invites").put(hash, Json.obj("validationHash", hash, "familyCode", call.family.get("familyCode"),
                "fromName", data.get("fromName"), "profile", profile, "message", data.get("message"),
                "phoneNumber", phone, "cTime", now(), "senderDeviceId", call.device.get("deviceId"),
                "senderDeviceName", senderName == null ? "" : senderName));
        log("SMS to " + phone + ": " + data.get("fromName") + " invites you to the family (code "
                + call.family.get("familyCode") + ")" + (data.get("message") == null ? "" : ": " + data.get("message")));
        call.data = Json.obj("validationHash", hash, "familyCode", call.family.get("familyCode"));
    }

    String newFamilyCode() {
        String code;
        do {
            code = randomHex(3).toUpperCase();
        } while (Json.number(table("familyCodes").get(code)) != 0);
        table("familyCodes").put(code, 1);
        return code;
    }

    private static final int[][] CODE_TABLES = { {3, 9, 5, 6, 2, 0, 1, 7, 4, 8}, {4, 0, 8, 9, 5, 2, 7, 1, 6, 3},
            {8, 5, 1, 6, 9, 0, 3, 2, 7, 4}, {5, 7, 2, 6, 3, 9, 1, 4, 0, 8}, {1, 2, 5, 3, 8, 7, 9, 6, 0, 4},
            {2, 4, 1, 0, 8, 5, 9, 7, 3, 6}, {8, 1, 2, 5, 4, 6, 7, 9, 3, 0}, {5, 6, 0, 4, 1, 3, 2, 7, 8, 9},
            {8, 9, 5, 0, 4, 6, 7, 2, 1, 3}, {6, 3, 0, 1, 2, 7, 5, 8, 9, 4} };

    /**
     * A family's code, by the rule the app shows it from the account id (AppUtils.buildCode): the
     * digits of accountId + 1025170 after the first go through the table that the last one picks,
     * that last one stays, and a check digit follows. So the code the app shows is the one that joins.
     */
    static String familyCode(long accountId) {
        String[] digits = String.valueOf(accountId + 1025170).split("");
        int table = Integer.parseInt(digits[digits.length - 1]);
        StringBuilder code = new StringBuilder();
        for (int i = 1; i < digits.length - 1; i++) {
            code.append(CODE_TABLES[table][Integer.parseInt(digits[i])]);
        }
        code.append(table);
        int total = 0;
        for (int i = 1; i < code.length(); i++) {
            int digit = code.charAt(i) - '0';
            double value = Math.abs(digit % 2 == 0 ? Math.sin(digit) : Math.cos(digit));
            total += String.valueOf(value == 0 ? 0.732156206639D : value).charAt(3) - '0';
        }
        return code.append(String.valueOf((total == 0 ? 13 : total) * 73).charAt(1)).toString();
    }

    /** Joins the family of familyCode or of the invite inviteHash, or starts a new family. */
    void register(Call call) {
        Map<String, Object> info = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
        Map<String, Object> invite = Json.object(table("invites").get(String.valueOf(call.get("inviteHash"))));
        if (call.get("inviteHash") != null && invite == null) {
            throw new Reply(404, "no such invite");
        }
        String phone = call.get("validationHash") != null ? (String) table("validatedPhones").get(call.get("validationHash"))
                : invite == null ? null : (String) invite.get("phoneNumber");
        if (call.get("validationHash") != null && phone == null) {
            throw new Reply(403, "the phone validation hash is unknown or used");
        }
        String code = invite != null ? (String) invite.get("familyCode") : call.get("familyCode");
        Map<String, Object> family;
        if (code != null) {
            family = familyByCode(code);
            if (devices(family).size() >= MAX_MEMBERS) {
                throw new Reply(409, "the family is full");
            }
        } else {
            String id = String.valueOf(nextNumber("family", 1));
            long accountId = nextNumber("account", 5001);
            family = Json.obj("familyId", id, "familyCode", familyCode(accountId), "accountId", accountId, "cTime", now());
            table("families").put(id, family);
        }
        table("invites").remove(String.valueOf(call.get("inviteHash")));
        table("validatedPhones").remove(String.valueOf(call.get("validationHash")));
        Map<String, Object> cfg = Json.child(info, "cfg");
        if (invite != null) {
            cfg.put("deviceUserType", invite.get("profile"));
        } else if (!cfg.containsKey("deviceUserType") && devices(family).isEmpty()) {
            cfg.put("deviceUserType", "admin");
        }
        if (phone != null) {
            cfg.put("phoneLineNumber", phone);
        }
        if (call.get("email") != null) {
            cfg.put("deviceEmail", call.get("email"));
        }
        // The location engine's settings (seconds, metres, percent), which the device takes as its own.
        for (String[] setting : new String[][] { { "locationAcquireInterval", "600" }, { "locationTimeout", "30" },
                { "locationAccuracyMaxRetries", "3" }, { "locationAccuracyThreshold", "100" },
                { "minBatteryLevelForFineLocation", "15" } }) {
            cfg.putIfAbsent(setting[0], setting[1]);
        }
        // Ids go on from the clock (tenths of a second, kept under 2^31 as the app reads them as
        // int), so a fresh run does not hand out the ids, and so the chat accounts, of an earlier one.
        String deviceId = String.valueOf(nextNumber("device", 1001 + System.currentTimeMillis() / 100 % 2_000_000_000L));
        if (devices(family).isEmpty()) {
            family.put("ownerDeviceId", deviceId);
        }
        info.remove("deviceId");
        Map<String, Object> device = Json.obj("deviceId", deviceId, "deviceKey", randomHex(16), "status", "a",
                "mTime", now(), "phone", phone, "info", info);
        devices(family).put(deviceId, device);
        table("deviceFamilies").put(deviceId, family.get("familyId"));
        call.device = device;
        call.family = family;
        call.token = newToken(device);
        Map<String, Object> data = accountData(call);
        data.put("deviceId", deviceId);
        data.put("deviceKey", device.get("deviceKey"));
        call.data = data;
        log("device " + deviceId + " joined family " + family.get("familyId") + " (" + family.get("familyCode") + ")");
    }

    void signIn(Call call) {
        try {
            authenticate(call);
        } catch (Reply reply) {
            if (reply.code != 401) {
                throw reply;
            }
        }
        call.token = newToken(call.device);
        call.data = accountData(call);
    }

    // ---- Account and device sync -----------------------------------------------------------------

    void account(Call call) {
        String cmd = String.valueOf(call.get("cmd"));
        switch (cmd) {
            case "GET" -> call.data = accountData(call);
            case "POST" -> {
                Map<String, Object> device = member(call, call.get("targetDeviceId"));
                Map<String, Object> info = Json.child(device, "info");
                Map<String, Object> update = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
                Json.child(info, "cfg").putAll(Json.child(update, "cfg"));
                update.remove("cfg");
                update.remove("deviceId");
                info.putAll(update);
                device.put("mTime", now());
                call.data = Json.obj("device", publicDevice(device));
            }
            case "DELETE" -> {
                Map<String, Object> device = member(call, call.get("targetDeviceId"));
                devices(call.family).remove(String.valueOf(device.get("deviceId")));
                table("deviceFamilies").remove(String.valueOf(device.get("deviceId")));
                call.data = Json.obj("devices", publicDevices(call.family));
            }
            case "STATUS" -> {
                Map<String, Object> device = member(call, call.get("targetDeviceId"));
                device.put("status", call.get("status"));
                device.put("mTime", now());
                call.data = Json.obj("device", publicDevice(device));
            }
            case "AVATAR" -> {
                if (call.get("avatar") == null) {
                    throw new Reply(400, "avatar is missing");
                }
                byte[] image = Base64.getMimeDecoder().decode(String.valueOf(call.get("avatar")));
                String avatarId = call.device.get("deviceId") + "-" + randomHex(4);
                table("avatars").put(avatarId, Base64.getEncoder().encodeToString(image));
                Json.child(call.device, "info").put("avatarId", avatarId);
                call.device.put("mTime", now());
                call.data = Json.obj("avatarId", avatarId);
            }
            case "CODE" -> {
                table("familyCodes").remove(String.valueOf(call.family.get("familyCode")));
                call.family.put("familyCode", newFamilyCode());
                call.data = Json.obj("familyCode", call.family.get("familyCode"));
            }
            default -> throw new Reply(400, "unknown cmd: " + cmd);
        }
    }

    byte[] avatar(Call call) {
        Object image = table("avatars").get(String.valueOf(call.get("avatarId")));
        return image == null ? new byte[0] : Base64.getDecoder().decode((String) image);
    }

    // ---- Device communications and notifications: one mailbox per family and channel ------------

    /** The family devices an item names, or all but the sender when it names none. */
    static Set<String> recipients(Call call, Map<String, Object> item) {
        Set<String> named = new HashSet<>();
        Object data = jsonText(item.get("data"));
        for (Object source : List.of(item, data instanceof Map ? data : Map.of())) {
            for (String field : List.of("devices", "deviceIdTo", "participantsIds", "to")) {
                Object value = jsonText(((Map<?, ?>) source).get(field));
                for (Object id : value instanceof List<?> list ? list : value == null ? List.of() : List.of(value)) {
                    Object plain = id instanceof Map<?, ?> device ? device.get("deviceId") : id;
                    named.add(plain instanceof Number number ? String.valueOf(number.longValue()) : String.valueOf(plain));
                }
            }
        }
        Set<String> members = new HashSet<>(devices(call.family).keySet());
        members.remove(String.valueOf(call.device.get("deviceId")));
        if (!named.isEmpty()) {
            members.retainAll(named);
        }
        return members;
    }

    /** A value that may hold JSON text (as agenda participantsIds do), parsed where it does. */
    static Object jsonText(Object value) {
        if (value instanceof String text && (text.startsWith("{") || text.startsWith("["))) {
            try {
                return Json.parse(text);
            } catch (Reply notJson) {
                return value;
            }
        }
        return value;
    }

    void mailbox(Call call, String channel) {
        String cmd = String.valueOf(call.get("cmd"));
        List<Object> box = Json.list(Json.child(call.family, "mailboxes"), channel);
        String self = String.valueOf(call.device.get("deviceId"));
        if (cmd.equals("POST")) {
            List<Object> items = Json.list(Json.parse(call.get("data") == null ? "[]" : call.get("data")));
            for (Object entry : items) {
                Map<String, Object> item = Json.object(entry);
                List<Object> to = new ArrayList<>(recipients(call, item));
                item.putIfAbsent("senderDeviceId", self);
                item.putIfAbsent("syncTime", now());
                long seq = nextNumber("mail", 1);
                if (channel.equals("notifications")) {
                    // The app keeps one row per foreignId, so each notification gets one.
                    item.putIfAbsent("foreignId", "notification-" + seq);
                }
                box.add(Json.obj("seq", seq, "to", to, "item", item));
            }
            call.data = Json.obj("count", items.size());
        } else if (cmd.equals("GET")) {
            Map<String, Object> cursors = Json.child(call.device, "cursors");
            long seen = Json.number(cursors.get(channel));
            List<Object> out = new ArrayList<>();
            for (Object entry : box) {
                Map<String, Object> mail = Json.object(entry);
                if (Json.number(mail.get("seq")) > seen && Json.list(mail.get("to")).contains(self)) {
                    out.add(mail.get("item"));
                }
                seen = Math.max(seen, Json.number(mail.get("seq")));
            }
            cursors.put(channel, seen);
            box.removeIf(entry -> everyoneHas(call.family, channel, Json.object(entry)));
            if (channel.equals("deviceComm")) {
                call.data = Json.write(out);
            } else {
                call.data = Json.obj("items", out);
            }
        } else {
            throw new Reply(400, "unknown cmd: " + cmd);
        }
    }

    /** Whether every device the mail is for has fetched it, so it can be dropped. */
    static boolean everyoneHas(Map<String, Object> family, String channel, Map<String, Object> mail) {
        for (Object id : Json.list(mail.get("to"))) {
            Object device = devices(family).get(String.valueOf(id));
            if (device != null && Json.number(Json.child(Json.object(device), "cursors").get(channel))
                    < Json.number(mail.get("seq"))) {
                return false;
            }
        }
        return true;
    }

    // ---- Alerts, readings, real time -------------------------------------------------------------

    void alerts(Call call) {
        Map<String, Object> alerts = Json.child(call.family, "alerts");
        String cmd = String.valueOf(call.get("cmd"));
        List<Object> out = new ArrayList<>();
        if (cmd.equals("POST")) {
            for (Object entry : Json.list(Json.parse(call.get("data") == null ? "[]" : call.get("data")))) {
                Map<String, Object> alert = Json.object(entry);
                if (Json.number(alert.get("alertId")) <= 0) {
                    alert.put("alertId", nextNumber("alert", 1));
                }
                alert.put("syncTime", now());
                alerts.put(String.valueOf(Json.number(alert.get("alertId"))), alert);
                out.add(alert);
            }
            call.data = Json.obj("items", out);
        } else if (cmd.equals("GET")) {
            long since = Json.number(call.get("since"));
            for (Object alert : alerts.values()) {
                if (Json.number(Json.object(alert).get("syncTime")) > since) {
                    out.add(alert);
                }
            }
            call.data = Json.obj("items", out, "syncTime", now());
        } else {
            throw new Reply(400, "unknown cmd: " + cmd);
        }
    }

    static long readingTime(Object reading) {
        Map<String, Object> map = Json.object(reading);
        return Json.number(map.get(map.containsKey("timestamp") ? "timestamp" : "syncTime"));
    }

    void readings(Call call) {
        Map<String, Object> all = Json.child(call.family, "readings");
        String cmd = String.valueOf(call.get("cmd"));
        if (cmd.equals("POST")) {
            List<Object> mine = Json.list(all, String.valueOf(call.device.get("deviceId")));
            List<Object> items = Json.list(Json.parse(call.get("data") == null ? "[]" : call.get("data")));
            for (Object entry : items) {
                Map<String, Object> reading = Json.object(entry);
                reading.put("deviceId", call.device.get("deviceId"));
                reading.put("syncTime", now());
                mine.add(reading);
                checkAlerts(call, reading);
            }
            mine.sort((a, b) -> Long.compare(readingTime(a), readingTime(b)));
            while (mine.size() > MAX_READINGS) {
                mine.remove(0);
            }
            call.data = Json.obj("count", items.size());
        } else if (cmd.equals("GET")) {
            List<Object> out = new ArrayList<>();
            if (call.get("targetDeviceId") == null) {
                for (String id : devices(call.family).keySet()) {
                    List<Object> list = Json.list(all, id);
                    if (!list.isEmpty()) {
                        out.add(list.get(list.size() - 1));
                    }
                }
            } else {
                long from = Json.number(call.get("from"));
                long to = call.get("to") == null ? Long.MAX_VALUE : Json.number(call.get("to"));
                for (Object reading : Json.list(all, member(call, call.get("targetDeviceId")).get("deviceId").toString())) {
                    if (readingTime(reading) >= from && readingTime(reading) <= to) {
                        out.add(reading);
                    }
                }
            }
            call.data = Json.obj("items", out);
        } else {
            throw new Reply(400, "unknown cmd: " + cmd);
        }
    }

    /**
     * Checks a device's reading against the family's alerts that watch that device on the
     * reading's day: a place alert fires when the device comes into its circle (getClose,
     * getCloseAway) or leaves it (getAway, getCloseAway), a speed alert (overSpeed) when the speed
     * goes over its limit; each crossing once. The other members get the notification that the
     * timeline's cards (AlertEvent) read: the alert, and the readings before and after.
     */
    void checkAlerts(Call call, Map<String, Object> reading) {
        String self = String.valueOf(call.device.get("deviceId"));
        Object data = jsonText(reading.get("data"));
        Map<String, Object> pos = data instanceof Map<?, ?> ? Json.object(Json.object(data).get("pos")) : null;
        if (pos == null || !(pos.get("loc") instanceof Map)) {
            return;
        }
        Map<String, Object> loc = Json.object(pos.get("loc"));
        Map<String, Object> now = Json.obj("lat", decimal(loc.get("lat")), "lon", decimal(loc.get("lon")),
                "hSpeed", decimal(pos.get("hSpeed")), "timestamp", readingTime(reading));
        String day = java.time.Instant.ofEpochSecond(readingTime(reading)).atZone(java.time.ZoneId.systemDefault())
                .getDayOfWeek().name().substring(0, 3).toLowerCase();
        Map<String, Object> states = Json.child(call.family, "alertStates");
        for (Object entry : Json.child(call.family, "alerts").values()) {
            Map<String, Object> alert = Json.object(entry);
            Map<String, Object> config = Json.object(jsonText(alert.get("data")));
            String type = String.valueOf(alert.get("type"));
            if ("d".equals(alert.get("status")) || config == null || !(config.get("devices") instanceof List<?> devices)
                    || !devices.stream().anyMatch(id -> self.equals(String.valueOf(Json.number(id))))) {
                continue;
            }
            Map<String, Object> parameters = Json.child(config, "parameters");
            boolean on;
            if (type.equals("overSpeed")) {
                on = decimal(now.get("hSpeed")) > decimal(parameters.get("speed"));
            } else if (List.of("getClose", "getAway", "getCloseAway").contains(type) && config.get("points") instanceof List<?> points
                    && !points.isEmpty()) {
                Map<String, Object> centre = Json.object(points.get(0));
                on = metres(decimal(centre.get("lat")), decimal(centre.get("lon")), decimal(now.get("lat")), decimal(now.get("lon")))
                        <= decimal(parameters.get("distanceThreshold"));
            } else {
                continue;
            }
            String key = alert.get("alertId") + ":" + self;
            Map<String, Object> before = Json.object(states.get(key));
            states.put(key, Json.obj("on", on, "reading", now));
            boolean was = before != null && Boolean.TRUE.equals(before.get("on"));
            boolean fires = type.equals("getAway") ? was && !on : type.equals("getCloseAway") ? was != on : !was && on;
            if (!fires || !"1".equals(String.valueOf(parameters.getOrDefault(day, "1")))) {
                continue;
            }
            // Coming in (or speeding) starts an occurrence; leaving ends the one its last reading started.
            Map<String, Object> occurrence = Json.obj("alertId", alert.get("alertId"), "payload", on
                    ? Json.obj("startReading", now) : Json.obj("startReading", before.get("reading"), "endReading", now));
            Map<String, Object> event = Json.obj("eventType", type, "place", "device-timeline", "senderDeviceId", self,
                    "cTime", readingTime(reading), "eventTime", readingTime(reading),
                    "payload", Json.obj("occurency", occurrence, "alertLoaded", config,
                            "parameters", Json.obj(String.valueOf(alert.get("alertId")), parameters)));
            for (String member : devices(call.family).keySet()) {
                if (!member.equals(self)) {
                    notify(call, member, Json.obj("eventType", type, "cTime", now(),
                            "foreignId", "alert-" + alert.get("alertId") + "-" + self + "-" + readingTime(reading), "data", event));
                }
            }
        }
    }

    static double decimal(Object value) {
        return value instanceof Number number ? number.doubleValue() : value == null ? 0 : Double.parseDouble(String.valueOf(value));
    }

    /** The distance in metres between two points on the earth. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    void notify(Call call, Object deviceId, Map<String, Object> item) {
        item.put("senderDeviceId", call.device.get("deviceId"));
        item.put("syncTime", now());
        Json.list(Json.child(call.family, "mailboxes"), "notifications").add(
                Json.obj("seq", nextNumber("mail", 1), "to", List.of(String.valueOf(deviceId)), "item", item));
    }

    void realTime(Call call) {
        Map<String, Object> sessions = Json.child(call.family, "realTime");
        String act = String.valueOf(call.get("act"));
        String self = String.valueOf(call.device.get("deviceId"));
        if (act.equals("request")) {
            String target = String.valueOf(member(call, call.get("targetDeviceId")).get("deviceId"));
            long requestId = call.get("requestId") == null ? nextNumber("realTime", 1) : Json.number(call.get("requestId"));
            sessions.put(String.valueOf(requestId), Json.obj("requestId", requestId, "from", self, "target", target,
                    "status", "requested", "expires", now() + REALTIME_LIFETIME, "positions", new ArrayList<>()));
            notify(call, target, Json.obj("eventType", "realTimeRequest", "requestId", requestId, "cTime", requestId));
            call.data = Json.obj("requestId", requestId);
            return;
        }
        if (act.equals("openPublic")) {
            openPublic(call);
            return;
        }
        Map<String, Object> session = Json.object(sessions.get(String.valueOf(Json.number(call.get("requestId")))));
        if (session == null || !(self.equals(session.get("from")) || self.equals(session.get("target")))) {
            throw new Reply(404, "no real-time session " + call.get("requestId") + " for this device");
        }
        boolean live = Json.number(session.get("expires")) >= now();
        String other = self.equals(session.get("from")) ? (String) session.get("target") : (String) session.get("from");
        switch (act) {
            case "position" -> {
                if (!self.equals(session.get("target")) || !live || !List.of("requested", "active").contains(session.get("status"))) {
                    throw new Reply(410, "the session is not open");
                }
                Map<String, Object> position = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
                position.put("syncTime", now());
                List<Object> positions = Json.list(session, "positions");
                positions.add(position);
                positions.subList(0, Math.max(0, positions.size() - 50)).clear();
                session.put("status", "active");
            }
            case "fetch" -> {
                if (!live && List.of("requested", "active").contains(session.get("status"))) {
                    session.put("status", "expired");
                }
            }
            case "refresh" -> session.put("expires", now() + REALTIME_LIFETIME);
            case "cancel", "decline" -> {
                session.put("status", act.equals("cancel") ? "cancelled" : "declined");
                notify(call, other, Json.obj("eventType", act.equals("cancel") ? "realTimeCancel" : "realTimeDecline",
                        "requestId", session.get("requestId")));
            }
            default -> throw new Reply(400, "unknown act: " + act);
        }
        call.data = Json.obj("session", session);
    }

    void openPublic(Call call) {
        Map<String, Object> shares = table("publicShares");
        String token = call.get("token");
        Map<String, Object> share = token == null ? null : Json.object(shares.get(token));
        if (share == null || !share.get("deviceId").equals(call.device.get("deviceId"))) {
            token = randomHex(12);
            share = Json.obj("deviceId", call.device.get("deviceId"), "familyId", call.family.get("familyId"));
            shares.put(token, share);
        }
        share.put("start_time", Json.number(call.get("start")));
        share.put("duration", Json.number(call.get("duration")));
        call.data = Json.obj("token", token, "start_time", share.get("start_time"), "duration", share.get("duration"));
    }

    void publicRealTime(Call call) {
        Map<String, Object> share = Json.object(table("publicShares").get(String.valueOf(call.get("token"))));
        if (share == null) {
            throw new Reply(404, "no such shared location");
        }
        Map<String, Object> family = family(share.get("familyId"));
        Object device = devices(family).get(String.valueOf(share.get("deviceId")));
        if (device == null) {
            throw new Reply(404, "the device has left its family");
        }
        long start = Json.number(share.get("start_time"));
        long duration = Json.number(share.get("duration"));
        List<Object> positions = new ArrayList<>();
        for (Object reading : Json.list(Json.child(family, "readings"), String.valueOf(share.get("deviceId")))) {
            if (readingTime(reading) >= start && (duration == 0 || readingTime(reading) <= start + duration)) {
                positions.add(reading);
            }
        }
        call.data = Json.obj("deviceId", share.get("deviceId"), "deviceName",
                Json.child(Json.object(device), "info").get("deviceName"), "start_time", start, "duration", duration,
                "expired", duration != 0 && now() > start + duration, "positions", positions);
    }

    // ---- Campaigns, FAQ, event reports, password recovery ----------------------------------------

    void campaigns(Call call) {
        call.data = Json.obj("campaigns", state.getOrDefault("campaigns", new ArrayList<>()));
    }

    void geocode(Call call) {
        String asked = call.get("address");
        if (asked == null) {
            throw new Reply(400, "address is missing");
        }
        Object places = state.getOrDefault("places", List.of(
                Json.obj("address", "Central Park, New York, NY, USA", "lat", 40.7829, "lng", -73.9654),
                Json.obj("address", "Times Square, Manhattan, New York, NY 10036, USA", "lat", 40.758, "lng", -73.9855),
                Json.obj("address", "Golden Gate Park, San Francisco, CA, USA", "lat", 37.7694, "lng", -122.4862)));
        List<Object> results = new ArrayList<>();
        for (Object item : Json.list(places)) {
            Map<String, Object> place = Json.object(item);
            String address = String.valueOf(place.get("address"));
            boolean matches = true;
            for (String word : asked.toLowerCase().split("[\\s,]+")) {
                matches &= address.toLowerCase().contains(word);
            }
            if (matches) {
                results.add(Json.obj("formatted_address", address, "geometry",
                        Json.obj("location", Json.obj("lat", place.get("lat"), "lng", place.get("lng")))));
            }
        }
        call.topLevel = Json.obj("results", results);
    }

    /** SupportFaq reads "questions" at the top level of the reply; the state file can set them. */
    void faq(Call call) {
        Map<String, Object> faq = Json.child(state, "faq");
        Object questions = faq.get(String.valueOf(call.get("languageCode")));
        if (questions == null) {
            questions = faq.getOrDefault("en", List.of(
                    Json.obj("title", "How do I add a family member?", "answer",
                            "Open the menu, choose Invite and enter their phone number, or give them the family code.",
                            "platforms", List.of("android")),
                    Json.obj("title", "Why is a position old?", "answer",
                            "The device sends its position when it has a network and location is on.",
                            "platforms", List.of("android"))));
        }
        call.topLevel = Json.obj("questions", questions);
    }

    void events(Call call) {
        List<Object> log = Json.list(call.family, "events");
        Map<String, Object> event = Json.object(Json.parse(call.get("data") == null ? "{}" : call.get("data")));
        event.put("deviceId", call.device.get("deviceId"));
        event.put("syncTime", now());
        if ("activation".equals(event.get("eventType"))
                && List.of("purchased", "approved").contains(String.valueOf(event.get("orderStatus")))) {
            call.family.put("accountTypeId", Json.number(event.get("accountTypeId")));
            log("family " + call.family.get("familyId") + " paid, account type " + call.family.get("accountTypeId"));
        }
        log.add(event);
        log.subList(0, Math.max(0, log.size() - MAX_EVENTS)).clear();
        call.data = Json.obj("count", log.size());
    }

    void remoteAction(Call call) {
        if (!"recoverPassword".equals(call.get("act")) || call.get("email") == null) {
            throw new Reply(400, "act=recoverPassword and email are needed");
        }
        for (Object family : table("families").values()) {
            for (Object device : devices(Json.object(family)).values()) {
                Map<String, Object> info = Json.child(Json.object(device), "info");
                if (call.get("email").equalsIgnoreCase(String.valueOf(Json.child(info, "cfg").get("deviceEmail")))) {
                    log("mail to " + call.get("email") + ": password reset for device "
                            + Json.object(device).get("deviceId") + ", code " + randomDigits(6));
                    return;
                }
            }
        }
        throw new Reply(404, "no device has the e-mail " + call.get("email"));
    }

    // ---- A small JSON reader and writer ----------------------------------------------------------

    /** JSON as Map (objects, insertion order), List, String, Long, Double, Boolean and null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json reader = new Json(text);
            Object value = reader.value();
            reader.space();
            if (reader.at != text.length()) {
                throw new Reply(400, "bad JSON at " + reader.at);
            }
            return value;
        }

        static Map<String, Object> obj(Object... pairs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
            return map;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            if (value != null && !(value instanceof Map)) {
                throw new Reply(400, "a JSON object was expected");
            }
            return (Map<String, Object>) value;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object value) {
            if (!(value instanceof List)) {
                throw new Reply(400, "a JSON array was expected");
            }
            return (List<Object>) value;
        }

        /** The object under key, made (and stored) when absent. */
        static Map<String, Object> child(Map<String, Object> parent, String key) {
            Object value = parent.get(key);
            if (!(value instanceof Map)) {
                value = new LinkedHashMap<String, Object>();
                parent.put(key, value);
            }
            return object(value);
        }

        /** The array under key, made (and stored) when absent. */
        static List<Object> list(Map<String, Object> parent, String key) {
            Object value = parent.get(key);
            if (!(value instanceof List)) {
                value = new ArrayList<Object>();
                parent.put(key, value);
            }
            return list(value);
        }

        /** A number from a JSON number or a numeric string; 0 when absent or not a number. */
        static long number(Object value) {
            if (value instanceof Number number) {
                return number.longValue();
            }
            try {
                return value == null ? 0 : Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private char next() {
            space();
            if (at >= text.length()) {
                throw new Reply(400, "JSON ends too early");
            }
            return text.charAt(at++);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (at < text.length() && text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    if (next() != '"') {
                        throw new Reply(400, "bad JSON key at " + at);
                    }
                    String key = string();
                    if (next() != ':') {
                        throw new Reply(400, "':' expected at " + at);
                    }
                    map.put(key, value());
                } while (next() == ',' || close(text.charAt(at - 1), '}'));
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                space();
                if (at < text.length() && text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',' || close(text.charAt(at - 1), ']'));
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, at - 1)) {
                    at += word.length() - 1;
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at - 1;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw new Reply(400, "bad JSON value at " + start);
            }
        }

        /** Ends a loop at the closing bracket; anything else is an error. */
        private boolean close(char found, char expected) {
            if (found != expected) {
                throw new Reply(400, "'" + expected + "' expected at " + at);
            }
            return false;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) {
                    throw new Reply(400, "unterminated JSON string");
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else {
                    out.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map<?, ?> map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List<?> list) {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    out.append(i == 0 ? "" : ",");
                    write(list.get(i), out);
                }
                out.append(']');
            } else if (value instanceof String text) {
                out.append('"');
                for (char c : text.toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
                out.append(number.longValue());
            } else {
                out.append(value);
            }
        }
    }
}
