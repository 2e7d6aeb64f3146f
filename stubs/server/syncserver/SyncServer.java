// Stand-in for the app's sync server (sync.php, currencies.php, proxycheck.php), which can't be had: a small
// working replacement on the JDK's HttpServer, kept in memory. It keeps users (registration needs activation
// through the link it serves at /activate.php, as an e-mailed link would; its "e-mails" go to an outbox and
// stdout), checks e-mail and password, gives sync client ids, stores each user's accounts, categories, items
// and currency slots with global ids and a revision, serves exchange rates from its rates table and records
// feedback and activity-log lines. Start: java stubs/server/syncserver/SyncServer.java 8080
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SyncServer {

    /** One stored record (category, account or item) of a user. */
    static class Record {
        long globalId;
        long revision;
        Map<String, Object> fields = new LinkedHashMap<>();
        /** The id each client knows it by locally (sync client id to local id). */
        Map<Long, Long> localIds = new HashMap<>();
    }

    static class User {
        String email;
        String password;
        boolean activated;
        String activationKey;
        String language;
        long revision;
        final List<Long> clients = new ArrayList<>();
        final Map<Long, Record> categories = new LinkedHashMap<>();
        final Map<Long, Record> accounts = new LinkedHashMap<>();
        final Map<Long, Record> items = new LinkedHashMap<>();
        /** Currency slots 1..4 and the budget switch, each with the revision it last changed in. */
        final Map<Integer, Record> currencySlots = new LinkedHashMap<>();
        Record budget;
        Map<String, Object> balance;
    }

    final HttpServer http;
    final Map<String, User> users = new HashMap<>();
    /** Exchange rates per currency id, units per US dollar (id 143). */
    final Map<Integer, Double> rates = new LinkedHashMap<>();
    final Map<Integer, String> rateDates = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    final List<String> feedback = new ArrayList<>();
    final List<String> activityLog = new ArrayList<>();
    long nextGlobalId = 1;
    long nextClientId = 1;

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync server: http://127.0.0.1:" + server.getPort() + "/sync.php");
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public static SyncServer start(int port) throws IOException {
        return new SyncServer(port);
    }

    SyncServer(int port) throws IOException {
        String today = now();
        putRate(43, 0.92, today);
        putRate(46, 0.79, today);
        putRate(28, 0.88, today);
        putRate(66, 149.5, today);
        putRate(112, 92.0, today);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sync-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Full URL of sync.php, the value of spender.sync.url. */
    public String getSyncUrl() {
        return "http://127.0.0.1:" + getPort() + "/sync.php";
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets a rate of the table (units of the currency per US dollar), dated now. */
    public synchronized void putRate(int currencyId, double rate) {
        putRate(currencyId, rate, now());
    }

    synchronized void putRate(int currencyId, double rate, String date) {
        rates.put(currencyId, rate);
        rateDates.put(currencyId, date);
    }

    /** The mails sent so far, oldest first; each is "To: address" then the text. */
    public synchronized List<String> getOutbox() {
        return new ArrayList<>(outbox);
    }

    /** The last mail sent to the address, or null. */
    public synchronized String lastMailTo(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (outbox.get(i).startsWith("To: " + email + "\n"))
                return outbox.get(i);
        return null;
    }

    public synchronized List<String> getActivityLog() {
        return new ArrayList<>(activityLog);
    }

    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String answer;
        int status = 200;
        try {
            if (path.endsWith("/proxycheck.php")) {
                answer = "OK";
            } else if (path.endsWith("/activate.php")) {
                answer = activate(query.get("e"), query.get("k"));
            } else if (path.endsWith("/currencies.php") || path.endsWith("/sync.php")) {
                Map<String, Object> request = asObject(new JsonReader(formField(new String(body, StandardCharsets.UTF_8))).read());
                synchronized (this) {
                    answer = Json.write(dispatch(String.valueOf(query.get("a")), request));
                }
            } else {
                status = 404;
                answer = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null)
            return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The value of the multipart field "j" (the client writes LF line ends), or the body itself. */
    static String formField(String body) {
        int name = body.indexOf("name=\"j\"");
        if (name < 0)
            return body;
        int start = body.indexOf("\n\n", name);
        int skip = 2;
        int crlf = body.indexOf("\r\n\r\n", name);
        if (crlf >= 0 && (start < 0 || crlf < start)) {
            start = crlf;
            skip = 4;
        }
        start += skip;
        int end = body.indexOf("\n--", start);
        String value = end < 0 ? body.substring(start) : body.substring(start, end);
        return value.endsWith("\r") ? value.substring(0, value.length() - 1) : value;
    }

    // ---------------------------------------------------------------- requests

    Map<String, Object> dispatch(String action, Map<String, Object> request) {
        switch (action) {
            case "registerUser": return registerUser(request);
            case "checkUserActivation": return checkUserActivation(request);
            case "resendUserActivation": return resendUserActivation(request);
            case "restorePassword": return restorePassword(request);
            case "changePassword": return changePassword(request);
            case "registerSyncClient": return registerSyncClient(request);
            case "getUserData": return getUserData(request);
            case "syncData": return syncData(request);
            case "getRates": return getRates();
            case "sendFeedback":
                feedback.add(request.get("email") + " | " + request.get("subject") + " | " + request.get("message"));
                return success();
            case "activityLog":
                activityLog.add(request.get("action") + " client=" + request.get("client") + " device=" + request.get("device"));
                return success();
            default: return failure(100);
        }
    }

    static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("r", "s");
        return answer;
    }

    static Map<String, Object> failure(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("r", "f");
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("c", code);
        answer.put("e", error);
        return answer;
    }

    /** Thrown with the protocol's error code. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    static String key(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    static String emailOf(Map<String, Object> request) {
        Object user = request.get("u");
        return user instanceof Map ? (String) ((Map<?, ?>) user).get("e") : null;
    }

    static String passwordOf(Map<String, Object> request, String field) {
        Object user = request.get("u");
        return user instanceof Map ? (String) ((Map<?, ?>) user).get(field) : null;
    }

    /** The user named by "u", with the password checked: 201 unknown, 205 wrong password. */
    User authenticate(Map<String, Object> request) {
        User user = users.get(key(emailOf(request)));
        if (user == null)
            throw new Failure(201);
        if (!user.password.equals(passwordOf(request, "p")))
            throw new Failure(205);
        return user;
    }

    /** As authenticate, and the user must be activated (202) and know the sync client "c" (401). */
    User authenticateClient(Map<String, Object> request) {
        User user = authenticate(request);
        if (!user.activated)
            throw new Failure(202);
        if (!user.clients.contains(longOf(request.get("c"))))
            throw new Failure(401);
        return user;
    }

    Map<String, Object> registerUser(Map<String, Object> request) {
        String email = emailOf(request);
        String password = passwordOf(request, "p");
        if (email == null || !email.contains("@") || password == null || password.isEmpty())
            return failure(104);
        if (users.containsKey(key(email)))
            return failure(103);
        User user = new User();
        user.email = email.trim();
        user.password = password;
        user.language = (String) request.get("l");
        user.activationKey = UUID.randomUUID().toString().replace("-", "");
        users.put(key(email), user);
        mailActivation(user);
        return success();
    }

    void mailActivation(User user) {
        mail(user.email, "Open this link to activate your Spender cloud sync account:\n"
                + "http://127.0.0.1:" + getPort() + "/activate.php?e="
                + URLEncoder.encode(user.email, StandardCharsets.UTF_8) + "&k=" + user.activationKey);
    }

    void mail(String email, String text) {
        String mail = "To: " + email + "\n" + text;
        outbox.add(mail);
        System.out.println("[sync server mail] " + mail.replace("\n", " | "));
    }

    synchronized String activate(String email, String activationKey) {
        User user = users.get(key(email));
        if (user == null || activationKey == null || !activationKey.equals(user.activationKey))
            return "Unknown activation link.";
        user.activated = true;
        return "Your account " + user.email + " is activated.";
    }

    Map<String, Object> checkUserActivation(Map<String, Object> request) {
        try {
            User user = authenticate(request);
            Map<String, Object> answer = success();
            answer.put("a", user.activated);
            return answer;
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    Map<String, Object> resendUserActivation(Map<String, Object> request) {
        try {
            User user = authenticate(request);
            if (!user.activated)
                mailActivation(user);
            return success();
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    Map<String, Object> restorePassword(Map<String, Object> request) {
        User user = users.get(key(emailOf(request)));
        if (user == null)
            return failure(201);
        if (!user.activated)
            return failure(202);
        user.password = UUID.randomUUID().toString().substring(0, 8);
        mail(user.email, "Your new Spender cloud sync password: " + user.password);
        return success();
    }

    Map<String, Object> changePassword(Map<String, Object> request) {
        try {
            User user = authenticate(request);
            if (!user.activated)
                return failure(202);
            String newPassword = passwordOf(request, "n");
            if (newPassword == null || newPassword.isEmpty() || newPassword.equals(user.password))
                return failure(206);
            user.password = newPassword;
            return success();
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    Map<String, Object> registerSyncClient(Map<String, Object> request) {
        try {
            User user = authenticate(request);
            if (!user.activated)
                return failure(202);
            long clientId = nextClientId++;
            user.clients.add(clientId);
            Map<String, Object> answer = success();
            answer.put("c", clientId);
            return answer;
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    /** Everything changed after the client's revision "v"; the uploader also gets its local ids back as "i". */
    Map<String, Object> getUserData(Map<String, Object> request) {
        try {
            User user = authenticateClient(request);
            long clientId = longOf(request.get("c"));
            long since = longOf(request.get("v"));
            Map<String, Object> answer = success();
            answer.put("v", user.revision);
            Record mainSlot = user.currencySlots.get(1);
            if (mainSlot != null)
                answer.put("ac", mainSlot.fields.get("c"));
            if (user.budget != null && user.budget.revision > since)
                answer.put("d", user.budget.fields);
            boolean slotChanged = false;
            for (Record slot : user.currencySlots.values())
                slotChanged |= slot.revision > since;
            if (slotChanged) {
                // New slots are taken by the client only as the whole set, so all of them go.
                List<Object> slots = new ArrayList<>();
                for (Record slot : user.currencySlots.values())
                    slots.add(slot.fields);
                answer.put("uc", slots);
            }
            putChanged(answer, "cs", user.categories, clientId, since);
            putChanged(answer, "as", user.accounts, clientId, since);
            putChanged(answer, "is", user.items, clientId, since);
            return answer;
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    static void putChanged(Map<String, Object> answer, String section, Map<Long, Record> records, long clientId, long since) {
        List<Object> list = new ArrayList<>();
        for (Record record : records.values()) {
            if (record.revision <= since)
                continue;
            Map<String, Object> fields = new LinkedHashMap<>(record.fields);
            fields.put("g", record.globalId);
            Long localId = record.localIds.get(clientId);
            if (localId != null)
                fields.put("i", localId);
            list.add(fields);
        }
        if (!list.isEmpty())
            answer.put(section, list);
    }

    /** Stores the uploaded sections in one new revision; new records get global ids. */
    Map<String, Object> syncData(Map<String, Object> request) {
        try {
            User user = authenticateClient(request);
            long clientId = longOf(request.get("c"));
            long revision = user.revision + 1;
            if (request.get("b") instanceof Map)
                user.balance = asObject(request.get("b"));
            if (request.get("d") instanceof Map) {
                Map<String, Object> budget = asObject(request.get("d"));
                if (user.budget == null || newerOrSame(budget, user.budget.fields)) {
                    if (user.budget == null)
                        user.budget = new Record();
                    user.budget.fields = new LinkedHashMap<>(budget);
                    user.budget.revision = revision;
                }
            }
            for (Object o : listOf(request.get("uc"))) {
                Map<String, Object> slot = asObject(o);
                int index = (int) longOf(slot.get("i"));
                Record stored = user.currencySlots.get(index);
                if (stored == null || newerOrSame(slot, stored.fields)) {
                    if (stored == null)
                        user.currencySlots.put(index, stored = new Record());
                    stored.fields = new LinkedHashMap<>(slot);
                    stored.revision = revision;
                }
            }
            for (Object o : listOf(request.get("cs")))
                store(user.categories, asObject(o), clientId, revision);
            for (Object o : listOf(request.get("as")))
                store(user.accounts, asObject(o), clientId, revision);
            // Items: ids first (a transfer may name its counterpart in the same batch), then links.
            List<Record> itemRecords = new ArrayList<>();
            List<Map<String, Object>> itemFields = new ArrayList<>();
            for (Object o : listOf(request.get("is"))) {
                Map<String, Object> fields = asObject(o);
                Record record = store(user.items, fields, clientId, revision);
                if (record != null) {
                    itemRecords.add(record);
                    itemFields.add(fields);
                }
            }
            for (int i = 0; i < itemRecords.size(); i++) {
                Record record = itemRecords.get(i);
                Map<String, Object> fields = itemFields.get(i);
                link(record, fields, "l", "b", user.accounts, clientId);
                link(record, fields, "c", "o", user.categories, clientId);
                link(record, fields, "f", "q", user.items, clientId);
                boolean linked = record.fields.containsKey("b")
                        && (record.fields.containsKey("o") || !fields.containsKey("c"));
                if (!linked && !fields.containsKey("g")) {
                    // The account or category is not known here yet: keep nothing, the client sends it again.
                    user.items.remove(record.globalId);
                }
            }
            user.revision = revision;
            return success();
        } catch (Failure f) {
            return failure(f.code);
        }
    }

    static boolean newerOrSame(Map<String, Object> incoming, Map<String, Object> stored) {
        Object in = incoming.get("m");
        Object have = stored.get("m");
        return have == null || in == null || String.valueOf(in).compareTo(String.valueOf(have)) >= 0;
    }

    /** Inserts (by the client's local id "i") or updates (by global id "g") one record; null for an unknown "g". */
    Record store(Map<Long, Record> records, Map<String, Object> fields, long clientId, long revision) {
        Record record;
        if (fields.containsKey("g")) {
            record = records.get(longOf(fields.get("g")));
            if (record == null)
                return null; // not (or no longer) known here: nothing to update
            if (!newerOrSame(fields, record.fields)) {
                // Older than what is stored: the stored one goes out again.
                record.revision = revision;
                return record;
            }
        } else {
            long localId = longOf(fields.get("i"));
            record = null;
            for (Record r : records.values())
                if (Long.valueOf(localId).equals(r.localIds.get(clientId)))
                    record = r;
            if (record == null) {
                record = new Record();
                record.globalId = nextGlobalId++;
                record.localIds.put(clientId, localId);
                records.put(record.globalId, record);
            }
        }
        Map<String, Object> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet())
            if (!field.getKey().equals("g") && !field.getKey().equals("i"))
                kept.put(field.getKey(), field.getValue());
        // References by global id stay when the update does not name them again.
        for (String reference : new String[] { "b", "o", "q" })
            if (record.fields.containsKey(reference) && !kept.containsKey(reference))
                kept.put(reference, record.fields.get(reference));
        record.fields = kept;
        record.revision = revision;
        return record;
    }

    /** Turns a reference by the client's local id (localKey) into one by global id (globalKey). */
    static void link(Record record, Map<String, Object> fields, String localKey, String globalKey,
                     Map<Long, Record> targets, long clientId) {
        record.fields.remove(localKey);
        if (!fields.containsKey(localKey))
            return;
        long localId = longOf(fields.get(localKey));
        for (Record target : targets.values())
            if (Long.valueOf(localId).equals(target.localIds.get(clientId)))
                record.fields.put(globalKey, target.globalId);
    }

    Map<String, Object> getRates() {
        Map<String, Object> answer = success();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Double> rate : rates.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("i", rate.getKey());
            entry.put("r", rate.getValue());
            entry.put("d", rateDates.get(rate.getKey()));
            list.add(entry);
        }
        answer.put("a", list);
        return answer;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---------------------------------------------------------------- JSON

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        if (!(value instanceof Map))
            throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static long longOf(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String)
            return Long.parseLong((String) value);
        return 0;
    }

    /** Reads JSON text into Map (objects), List (arrays), String, Long, Double, Boolean and null. */
    static class JsonReader {
        final String text;
        int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (pos != text.length())
                throw new IllegalArgumentException("text after JSON at " + pos);
            return value;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        char next() {
            skipSpace();
            if (pos >= text.length())
                throw new IllegalArgumentException("JSON ends early");
            return text.charAt(pos);
        }

        void expect(char c) {
            if (next() != c)
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            pos++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                pos++;
                Map<String, Object> object = new LinkedHashMap<>();
                if (next() == '}') {
                    pos++;
                    return object;
                }
                while (true) {
                    String name = string();
                    expect(':');
                    object.put(name, value());
                    if (next() == ',') {
                        pos++;
                        continue;
                    }
                    expect('}');
                    return object;
                }
            }
            if (c == '[') {
                pos++;
                List<Object> array = new ArrayList<>();
                if (next() == ']') {
                    pos++;
                    return array;
                }
                while (true) {
                    array.add(value());
                    if (next() == ',') {
                        pos++;
                        continue;
                    }
                    expect(']');
                    return array;
                }
            }
            if (c == '"')
                return string();
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
                pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty())
                throw new IllegalArgumentException("JSON value expected at " + start);
            if (number.contains(".") || number.contains("e") || number.contains("E"))
                return Double.parseDouble(number);
            return Long.parseLong(number);
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"')
                    return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            }
        }
    }

    /** Writes the values JsonReader reads. */
    static class Json {
        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first)
                        out.append(',');
                    first = false;
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object element : (List<?>) value) {
                    if (!first)
                        out.append(',');
                    first = false;
                    write(element, out);
                }
                out.append(']');
            } else if (value instanceof String) {
                writeString((String) value, out);
            } else {
                out.append(value);
            }
        }

        static void writeString(String s, StringBuilder out) {
            out.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        }
    }
}
