// Replacement for the app's backend, written from the app's callers, for tests and local runs.
// In-memory data: reference data (loaded from reference-data.json) and the entities the endpoints create.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Store {

    static final String DATE = "yyyy-MM-dd HH:mm:ss";

    static class User {
        int id;
        String user;        // user name as registered
        String name;        // full name
        String email;
        String password;    // md5 hex as sent by the app
        String image = "";  // path relative to imagesDomain, "" = none
        String country;
        String userType;
        String token;
        Set<String> blocked = new HashSet<String>(); // keys of followers this user blocked
    }

    /** "follower follows followed"; its id is the app's id_friend. */
    static class Follow {
        int id;
        String follower;
        String followed;
    }

    static class Group {
        int id;
        String owner;       // user key, null for the fixed groups shared by everybody
        String description;
        Set<Integer> members = new HashSet<Integer>(); // Follow ids
    }

    static class Answer {
        int id;
        String text;
        Answer(int id, String text) { this.id = id; this.text = text; }
    }

    static class Vote {
        int id;
        int answerId;
        long seq;
    }

    static class Comment {
        int id;
        int pollId;
        String user;        // user key
        String text;
        String date;
        long seq;
        Set<String> reporters = new HashSet<String>();
    }

    static class Poll {
        int id;
        int questionId;
        String owner;       // user key
        String name;
        String question;
        int categoryId;
        String country;
        String expiry;      // yyyy-MM-dd HH:mm:ss, null = no expiry
        String privateResults = "0";
        String image;       // path relative to imagesDomain or null
        String video;       // YouTube URL or null
        boolean published;
        String publishId;
        String publishedDate;
        long publishSeq;
        boolean stopped;
        long seq;
        List<Answer> answers = new ArrayList<Answer>();
        Map<String, Vote> votes = new LinkedHashMap<String, Vote>();
        Map<String, Long> recipients = new LinkedHashMap<String, Long>();
        Set<String> removedPending = new HashSet<String>();
        Set<String> hiddenResponses = new HashSet<String>();
        Set<String> reporters = new HashSet<String>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    // reference data
    JsonArray languages;
    JsonArray categories;
    JsonArray reportCategories;
    JsonArray countries;
    String defaultCountry;
    String defaultUserType;
    int minVersion;

    // entities
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<Integer, Follow> follows = new LinkedHashMap<Integer, Follow>();
    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final Map<Integer, Poll> polls = new LinkedHashMap<Integer, Poll>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private int nextId = 1;
    private long seq = 1;
    private final Random random = new Random(42);

    Store() {
        InputStream in = BackendServer.class.getResourceAsStream("reference-data.json");
        if (in == null) {
            throw new IllegalStateException("reference-data.json not found next to backend.BackendServer");
        }
        JsonObject ref = JsonParser.parseReader(new InputStreamReader(in, Charset.forName("UTF-8"))).getAsJsonObject();
        languages = ref.getAsJsonArray("languages");
        categories = ref.getAsJsonArray("categories");
        reportCategories = ref.getAsJsonArray("reportCategories");
        countries = ref.getAsJsonArray("countries");
        defaultCountry = ref.get("defaultCountry").getAsString();
        defaultUserType = ref.get("defaultUserType").getAsString();
        minVersion = ref.get("minVersion").getAsInt();
        int maxGroup = 0;
        for (JsonElement e : ref.getAsJsonArray("fixedGroups")) {
            Group g = new Group();
            g.id = e.getAsJsonObject().get("id_group").getAsInt();
            g.description = e.getAsJsonObject().get("description").getAsString();
            groups.put(g.id, g);
            maxGroup = Math.max(maxGroup, g.id);
        }
        nextId = maxGroup + 1;
    }

    int newId() { return nextId++; }
    long nextSeq() { return seq++; }

    static String key(String user) {
        return user == null ? "" : user.trim().toLowerCase();
    }

    User user(String name) {
        return users.get(key(name));
    }

    User userById(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id == null ? null : id.trim())) return u;
        }
        return null;
    }

    User userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    User addUser(String user, String name, String email, String password) {
        User u = new User();
        u.id = newId();
        u.user = user.trim();
        u.name = name;
        u.email = email;
        u.password = password;
        u.country = defaultCountry;
        u.userType = defaultUserType;
        users.put(key(user), u);
        return u;
    }

    Follow follow(String followerKey, String followedKey) {
        for (Follow f : follows.values()) {
            if (f.follower.equals(followerKey) && f.followed.equals(followedKey)) return f;
        }
        return null;
    }

    Follow followById(String id) {
        try {
            return follows.get(Integer.valueOf(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Poll poll(String id) {
        try {
            return polls.get(Integer.valueOf(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Poll pollByQuestion(String id) {
        if (id == null) return null;
        for (Poll p : polls.values()) {
            if (String.valueOf(p.questionId).equals(id.trim())) return p;
        }
        return null;
    }

    Poll pollByPublishId(String id) {
        if (id == null) return null;
        for (Poll p : polls.values()) {
            if (p.published && id.trim().equals(p.publishId)) return p;
        }
        return null;
    }

    Group group(String id) {
        try {
            return groups.get(Integer.valueOf(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Members of a group as seen by its owner (fixed groups are shared, so filter by owner). */
    List<Follow> members(Group g, String ownerKey) {
        List<Follow> out = new ArrayList<Follow>();
        for (Follow f : follows.values()) {
            if (g.members.contains(f.id) && f.followed.equals(ownerKey)) out.add(f);
        }
        return out;
    }

    String newPublishId() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
            if (pollByPublishId(sb.toString()) == null) return sb.toString();
        }
    }

    // ---- reference data helpers

    String locale(String idLang) {
        for (JsonElement e : languages) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("id").getAsString().equals(idLang == null ? "" : idLang.trim())) {
                return l.get("locale").getAsString();
            }
        }
        return "en";
    }

    JsonArray localized(JsonArray source, String idLang) {
        String loc = locale(idLang);
        JsonArray out = new JsonArray();
        for (JsonElement e : source) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", c.get("id").getAsInt());
            JsonObject names = c.getAsJsonObject("names");
            o.addProperty("name", names.has(loc) ? names.get(loc).getAsString() : names.get("en").getAsString());
            out.add(o);
        }
        return out;
    }

    boolean isCategory(int id) {
        for (JsonElement e : categories) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return true;
        }
        return false;
    }

    JsonObject category(int id, String idLang) {
        for (JsonElement e : localized(categories, idLang)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", "");
        return o;
    }

    JsonObject country(String code) {
        for (JsonElement e : countries) {
            if (e.getAsJsonObject().get("id").getAsString().equalsIgnoreCase(code == null ? "" : code.trim())) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    // ---- dates

    static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    static Date parse(String s) {
        if (s == null) return null;
        try {
            return new SimpleDateFormat(DATE).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The expiry from the form fields: date (yyyy-MM-dd ...) plus time (H:m) when given. */
    static String expiry(String expired, String date, String time) {
        if (!"0".equals(expired == null ? null : expired.trim()) || date == null || date.trim().length() < 10) {
            return null;
        }
        String day = date.trim().substring(0, 10);
        String hm = null;
        if (time != null && time.trim().matches("\\d{1,2}:\\d{1,2}")) {
            String[] p = time.trim().split(":");
            hm = String.format("%02d:%02d:00", Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        }
        String full = hm != null ? day + " " + hm : date.trim();
        if (full.length() == 16) full = full + ":00";
        Date d = parse(full);
        return d == null ? null : new SimpleDateFormat(DATE).format(d);
    }

    static boolean isExpired(Poll p, Date clientNow) {
        Date e = parse(p.expiry);
        return e != null && !e.after(clientNow);
    }

    /** "NO", "EXPIRED", "<n>-D" or "<hh>:<mm>-T", relative to the client's time. */
    static String expiredText(Poll p, Date clientNow) {
        Date e = parse(p.expiry);
        if (e == null) return "NO";
        long left = e.getTime() - clientNow.getTime();
        if (left <= 0) return "EXPIRED";
        long days = left / 86400000L;
        if (days >= 1) return days + "-D";
        return String.format("%02d:%02d-T", left / 3600000L, (left / 60000L) % 60);
    }
}
