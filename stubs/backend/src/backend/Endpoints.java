// Replacement for the app's backend, written from the app's callers, for tests and local runs.
// The 45 "<name>.php" endpoints: parameters, result codes and JSON keys as the app's callers use them.
package backend;

import backend.BackendServer.Request;
import backend.Store.Answer;
import backend.Store.Comment;
import backend.Store.Follow;
import backend.Store.Group;
import backend.Store.Poll;
import backend.Store.User;
import backend.Store.Vote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Endpoints {

    static final int PAGE = 10;

    private final Store db;
    private final BackendServer server;

    Endpoints(Store db, BackendServer server) {
        this.db = db;
        this.server = server;
    }

    byte[] image(String path) {
        return db.images.get(path);
    }

    /** Dispatches one endpoint by name (without ".php"); null = unknown endpoint. */
    JsonObject call(String name, Request r) {
        switch (name) {
            case "checkLogin": return checkLogin(r);
            case "loginApp": return loginApp(r);
            case "loginSocial": return loginSocial(r);
            case "newUser": return newUser(r);
            case "saveDevice": return saveDevice(r);
            case "countUserPendings": return countUserPendings(r);
            case "pollFromPublishId": return pollFromPublishId(r);
            case "pollFromId": return pollFromId(r);
            case "contactProfile": return contactProfile(r);
            case "followContact": return followContact(r);
            case "unfollowContact": return unfollowContact(r);
            case "listCategories": return list("categories", db.localized(db.categories, lang(r)));
            case "listCountries": return listCountries(r);
            case "listLanguages": return list("languages", db.languages.deepCopy());
            case "listReportCategories": return list("categories", db.localized(db.reportCategories, lang(r)));
            case "userPolls": return userPolls(r);
            case "userPendings": return userPendings(r);
            case "userResponses": return userResponses(r);
            case "userTop": return userTop(r);
            case "searchPoll": return searchPoll(r);
            case "searchUsers": return searchUsers(r);
            case "userFollowers": return userFollowers(r);
            case "userFollowing": return userFollowing(r);
            case "userFollowersByGroup": return userFollowersByGroup(r);
            case "userGroups": return userGroups(r);
            case "userSaveGroup": return userSaveGroup(r);
            case "userDeleteGroups": return userDeleteGroups(r);
            case "addFollowersByGroups": return addFollowersByGroups(r);
            case "deleteFollowersByGroups": return deleteFollowersByGroups(r);
            case "blockFollowers": return blockFollowers(r);
            case "unblockFollowers": return unblockFollowers(r);
            case "vote": return vote(r);
            case "resultsPoll": return resultsPoll(r);
            case "pollComments": return pollComments(r);
            case "saveReportPoll": return saveReportPoll(r);
            case "saveReportComment": return saveReportComment(r);
            case "addressedPoll": return addressedPoll(r);
            case "savePoll": return savePoll(r);
            case "publishPoll": return publishPoll(r);
            case "deletePoll": return deletePoll(r);
            case "stopPoll": return stopPoll(r);
            case "deletePollFromPendings": return deletePollFromPendings(r);
            case "deletePollFromResponses": return deletePollFromResponses(r);
            case "downloadUserImage": return downloadUserImage(r);
            case "validateYoutubeUrl": return validateYoutubeUrl(r);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject result(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        return o;
    }

    private static JsonObject list(String key, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(key, items);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The request is signed as the app signs it: key = createKey(user) = md5("KEY_SALT_PLACEHOLDER" + user). */
    private static boolean signed(Request r) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("MD5")
                    .digest(("KEY_SALT_PLACEHOLDER" + r.get("user")).getBytes("UTF-8"));
            return String.format("%032x", new java.math.BigInteger(1, hash)).equalsIgnoreCase(String.valueOf(r.get("key")).trim());
        } catch (Exception e) {
            return false;
        }
    }

    private User me(Request r) {
        return db.user(r.get("user"));
    }

    private static String lang(Request r) {
        String[] names = {"id_language", "lang", "language"};
        for (String n : names) {
            if (!empty(r.get(n))) return r.get(n).trim();
        }
        return "1";
    }

    /** The client's clock (clientDate / client_date; the time of day from clientTime when sent), used for expiry texts; server time if absent. */
    private static Date clientNow(Request r) {
        Date d = Store.parse(r.get("clientDate"));
        if (d != null && r.get("clientTime") != null && r.get("clientDate").trim().length() >= 10) {
            Date t = Store.parse(r.get("clientDate").trim().substring(0, 10) + " " + r.get("clientTime").trim());
            if (t != null) d = t;
        }
        if (d == null) d = Store.parse(r.get("client_date"));
        return d != null ? d : new Date();
    }

    /** Page of 10 (page is 1-based); no page parameter = everything (the search requests send none). */
    private static <T> List<T> page(List<T> all, String page) {
        int p;
        try {
            p = Integer.parseInt(page.trim());
        } catch (RuntimeException e) {
            return all;
        }
        int from = Math.max(0, (Math.max(1, p) - 1) * PAGE);
        if (from >= all.size()) return new ArrayList<T>();
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    private static boolean contains(String hay, String text) {
        return hay != null && hay.toLowerCase().contains(text.trim().toLowerCase());
    }

    private boolean matches(Poll p, Request r) {
        String text = r.get("text");
        if (!empty(text) && !contains(p.name, text) && !contains(p.question, text)) return false;
        String cat = r.get("id_category");
        if (!empty(cat) && !"999".equals(cat.trim())) {
            try {
                if (p.categoryId != Integer.parseInt(cat.trim())) return false;
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return true;
    }

    private String shareUrl(Poll p) {
        return p.publishId == null ? null : server.domain() + "poll/" + p.publishId;
    }

    private static JsonArray strings(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }

    private static List<String> answerTexts(Poll p) {
        List<String> l = new ArrayList<String>();
        for (Answer a : p.answers) l.add(a.text);
        return l;
    }

    private static List<String> answerIds(Poll p) {
        List<String> l = new ArrayList<String>();
        for (Answer a : p.answers) l.add(String.valueOf(a.id));
        return l;
    }

    private static List<String> answerVotes(Poll p) {
        List<String> l = new ArrayList<String>();
        for (Answer a : p.answers) {
            int n = 0;
            for (Vote v : p.votes.values()) if (v.answerId == a.id) n++;
            l.add(String.valueOf(n));
        }
        return l;
    }

    private boolean blockedBy(String ownerKey, String viewerKey) {
        User owner = db.users.get(ownerKey);
        return owner != null && owner.blocked.contains(viewerKey);
    }

    private String followId(String followerKey, String followedKey) {
        Follow f = db.follow(followerKey, followedKey);
        return f == null ? null : String.valueOf(f.id);
    }

    private JsonObject country(String code) {
        JsonObject c = db.country(code);
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", code);
            c.addProperty("name", code);
        }
        return c;
    }

    /** A poll as the app's Gson Poll model reads it, seen by viewerKey. */
    private JsonObject pollJson(Poll p, String viewerKey, String lang, Date now) {
        User owner = db.users.get(p.owner);
        Vote vote = p.votes.get(viewerKey);
        JsonObject o = new JsonObject();
        o.addProperty("id_poll", String.valueOf(p.id));
        o.addProperty("poll", p.name);
        o.addProperty("name", p.name);
        o.addProperty("question", p.question);
        o.addProperty("id_question", String.valueOf(p.questionId));
        o.addProperty("owner", owner == null ? p.owner : owner.user);
        o.addProperty("owner_name", owner == null ? "" : owner.name);
        o.addProperty("owner_image", owner == null ? "" : owner.image);
        o.addProperty("published_date", p.publishedDate);
        o.addProperty("date_published", p.publishedDate);
        o.addProperty("expired_date", p.expiry == null ? "" : p.expiry);
        o.addProperty("expired", p.expiry == null ? "1" : "0");
        o.addProperty("expiredText", Store.expiredText(p, now));
        o.addProperty("voted", vote != null ? "1" : "0");
        o.addProperty("published", p.published ? "1" : "0");
        o.addProperty("publish_id", p.publishId);
        o.addProperty("publishId", p.publishId);
        o.addProperty("private_results", p.privateResults);
        o.addProperty("reported", p.reporters.contains(viewerKey) ? "1" : "0");
        o.addProperty("block", blockedBy(p.owner, viewerKey) ? "1" : "0");
        o.addProperty("url", shareUrl(p));
        o.addProperty("image", p.image);
        o.addProperty("stop", p.stopped ? "1" : "0");
        o.addProperty("id_results", vote == null ? null : String.valueOf(vote.id));
        o.addProperty("totalVotes", String.valueOf(p.votes.size()));
        o.addProperty("urlvideo", p.video);
        o.add("answers", strings(answerTexts(p)));
        o.add("answersId", strings(answerIds(p)));
        if (!"1".equals(p.privateResults) || p.owner.equals(viewerKey)) {
            o.add("answersVotes", strings(answerVotes(p)));
        }
        o.add("category", db.category(p.categoryId, lang));
        o.add("country", country(p.country));
        return o;
    }

    private JsonObject polls(List<Poll> all, Request r, String viewerKey) {
        JsonArray a = new JsonArray();
        Date now = clientNow(r);
        for (Poll p : page(all, r.get("page"))) a.add(pollJson(p, viewerKey, lang(r), now));
        return list("polls", a);
    }

    /** The flat poll of pollFromPublishId / pollFromId: every key present, JSON null where there is no value. */
    private JsonObject flatPoll(Poll p, String viewerKey, String lang, boolean postedKeys) {
        JsonObject o = result(p == null ? "0" : "1");
        User owner = p == null ? null : db.users.get(p.owner);
        Vote vote = p == null ? null : p.votes.get(viewerKey);
        Date now = new Date();
        o.addProperty("id_poll", p == null ? null : String.valueOf(p.id));
        o.addProperty("poll", p == null ? null : p.name);
        o.addProperty("id_question", p == null ? null : String.valueOf(p.questionId));
        o.addProperty("question", p == null ? null : p.question);
        o.addProperty("dateToday", Store.now());
        o.addProperty(postedKeys ? "posted" : "owner", owner == null ? null : owner.user);
        o.addProperty(postedKeys ? "postedName" : "owner_name", owner == null ? null : owner.name);
        o.addProperty("owner_image", owner == null ? null : owner.image);
        o.add("answers", strings(p == null ? new ArrayList<String>() : answerTexts(p)));
        o.add("answersids", strings(p == null ? new ArrayList<String>() : answerIds(p)));
        o.addProperty("expired", p == null || p.expiry == null ? "1" : "0");
        o.addProperty("expiredText", p == null ? "NO" : Store.expiredText(p, now));
        o.addProperty("voted", vote != null ? "1" : "0");
        o.addProperty("block", p != null && blockedBy(p.owner, viewerKey) ? "1" : "0");
        o.addProperty("image", p == null ? null : p.image);
        o.addProperty("urlvideo", p == null ? null : p.video);
        o.addProperty("category", p == null ? null : db.category(p.categoryId, lang).get("name").getAsString());
        o.addProperty("reported", p != null && p.reporters.contains(viewerKey) ? "1" : "0");
        o.addProperty("totalVotes", p == null ? "0" : String.valueOf(p.votes.size()));
        o.addProperty("private_results", p == null ? "0" : p.privateResults);
        o.addProperty("stop", p != null && p.stopped ? "1" : "0");
        o.addProperty("url", p == null ? null : shareUrl(p));
        return o;
    }

    /** A user as the app's Gson User model reads it (the password is never sent back). */
    private static JsonObject userJson(User u, String idFriend, boolean block) {
        JsonObject o = new JsonObject();
        o.addProperty("user", u.user);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("image", u.image);
        o.addProperty("id_friend", idFriend);
        o.addProperty("block", block ? "1" : "0");
        return o;
    }

    private static boolean userMatches(User u, String text) {
        return empty(text) || contains(u.user, text) || contains(u.name, text);
    }

    private JsonObject users(List<JsonObject> all, Request r) {
        JsonArray a = new JsonArray();
        for (JsonObject o : page(all, r.get("page"))) a.add(o);
        return list("users", a);
    }

    private JsonObject commentJson(Comment c, String viewerKey) {
        User u = db.users.get(c.user);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user", u == null ? c.user : u.user);
        o.addProperty("name", u == null ? "" : u.name);
        o.addProperty("comment", c.text);
        o.addProperty("date", c.date);
        o.addProperty("image", u == null ? "" : u.image);
        o.addProperty("reported", c.reporters.contains(viewerKey) ? "1" : null);
        return o;
    }

    private JsonArray comments(Poll p, String viewerKey, String page) {
        List<Comment> all = new ArrayList<Comment>(p.comments);
        Collections.reverse(all); // newest first
        if (empty(page)) page = "1";
        JsonArray a = new JsonArray();
        for (Comment c : page(all, page)) a.add(commentJson(c, viewerKey));
        return a;
    }

    private void addComment(Poll p, String userKey, String text) {
        Comment c = new Comment();
        c.id = db.newId();
        c.pollId = p.id;
        c.user = userKey;
        c.text = text;
        c.date = Store.now();
        c.seq = db.nextSeq();
        p.comments.add(c);
    }

    private Poll pollOf(Request r) {
        Poll p = db.poll(r.get("id_poll"));
        return p != null ? p : db.pollByQuestion(r.get("id_question"));
    }

    private boolean pending(Poll p, String key) {
        return p.published && p.recipients.containsKey(key) && !p.votes.containsKey(key)
                && !p.removedPending.contains(key);
    }

    // ------------------------------------------------------------------ accounts

    private JsonObject checkLogin(Request r) {
        String name = r.get("user");
        User u = db.user(name);
        boolean loggedOut = empty(name) || "empty".equals(name.trim());
        if (u != null && !empty(r.get("token"))) u.token = r.get("token");
        String version = r.get("version");
        JsonObject o = new JsonObject();
        o.addProperty("changed", !loggedOut && u == null ? "1" : "0");
        o.addProperty("version", version != null && version.trim().matches("\\d+") ? version.trim() : "1");
        // a build below the reference data's minVersion must update (mandatory)
        boolean old = version != null && version.trim().matches("\\d{1,9}") && Integer.parseInt(version.trim()) < db.minVersion;
        o.addProperty("update", old ? "1" : "0");
        return o;
    }

    private JsonObject loginApp(Request r) {
        User u = me(r);
        String pw = r.get("password");
        boolean ok = u != null && u.password != null && pw != null && u.password.equalsIgnoreCase(pw.trim());
        if (ok && !empty(r.get("token"))) u.token = r.get("token");
        return result(ok ? "1" : "0");
    }

    private JsonObject loginSocial(Request r) {
        User u = db.userByEmail(r.get("email"));
        String code;
        if (u != null) {
            code = "1"; // existing account
        } else if (!empty(r.get("user")) && db.user(r.get("user")) == null) {
            u = db.addUser(r.get("user"), r.get("name"), r.get("email"), null);
            code = "0"; // account created
        } else {
            code = "2"; // the user must pick a user name (newUser.php)
        }
        JsonObject o = result(code);
        o.addProperty("username", u != null ? u.user : (r.get("user") == null ? "" : r.get("user")));
        return o;
    }

    private JsonObject newUser(Request r) {
        String user = r.get("user");
        if (empty(user)) return result("3");
        if (db.user(user) != null) return result("0");
        if (db.userByEmail(r.get("email")) != null) return result("2");
        String email = empty(r.get("email")) ? null : r.get("email").trim();
        db.addUser(user, r.get("name"), email, r.get("password") == null ? null : r.get("password").trim());
        return result("1");
    }

    private JsonObject saveDevice(Request r) {
        User u = me(r);
        if (u == null) return result("0");
        u.token = r.get("device_token");
        return result("1");
    }

    private JsonObject countUserPendings(Request r) {
        User u = me(r);
        int n = 0;
        if (u != null) {
            for (Poll p : db.polls.values()) if (pending(p, Store.key(u.user))) n++;
        }
        JsonObject o = result(u == null ? "0" : "1");
        o.addProperty("count", String.valueOf(n));
        return o;
    }

    private JsonObject downloadUserImage(Request r) {
        User u = me(r);
        JsonObject o = result(u == null ? "0" : empty(u.image) ? "2" : "1");
        o.addProperty("user_image", u == null ? "" : u.image);
        return o;
    }

    // ------------------------------------------------------------------ reference lists

    private JsonObject listCountries(Request r) {
        User u = me(r);
        JsonObject o = list("countries", db.countries.deepCopy());
        o.add("country", country(u == null ? db.defaultCountry : u.country));
        o.addProperty("userType", u == null ? db.defaultUserType : u.userType);
        return o;
    }

    private JsonObject validateYoutubeUrl(Request r) {
        String id = r.get("youtube_video_id");
        JsonObject o = new JsonObject();
        o.addProperty("is_valid", id != null && id.trim().matches("[A-Za-z0-9_-]{11}") ? 1 : 0);
        return o;
    }

    // ------------------------------------------------------------------ single polls

    private JsonObject pollFromPublishId(Request r) {
        return flatPoll(db.pollByPublishId(r.get("id")), Store.key(r.get("user")), lang(r), false);
    }

    private JsonObject pollFromId(Request r) {
        return flatPoll(db.poll(r.get("id_poll")), Store.key(r.get("user")), lang(r), true);
    }

    // ------------------------------------------------------------------ poll lists

    private static final Comparator<Poll> NEWEST = new Comparator<Poll>() {
        @Override
        public int compare(Poll a, Poll b) {
            return Long.compare(b.seq, a.seq);
        }
    };

    private static final Comparator<Poll> NEWEST_PUBLISHED = new Comparator<Poll>() {
        @Override
        public int compare(Poll a, Poll b) {
            return Long.compare(b.publishSeq, a.publishSeq);
        }
    };

    private JsonObject userPolls(Request r) {
        User u = me(r);
        List<Poll> l = new ArrayList<Poll>();
        if (u != null) {
            for (Poll p : db.polls.values()) {
                if (p.owner.equals(Store.key(u.user)) && matches(p, r)) l.add(p);
            }
        }
        Collections.sort(l, NEWEST);
        return polls(l, r, Store.key(r.get("user")));
    }

    private JsonObject userPendings(Request r) {
        final String key = Store.key(r.get("user"));
        List<Poll> l = new ArrayList<Poll>();
        for (Poll p : db.polls.values()) {
            if (pending(p, key) && matches(p, r)) l.add(p);
        }
        Collections.sort(l, new Comparator<Poll>() {
            @Override
            public int compare(Poll a, Poll b) {
                return Long.compare(b.recipients.get(key), a.recipients.get(key));
            }
        });
        return polls(l, r, key);
    }

    private JsonObject userResponses(Request r) {
        final String key = Store.key(r.get("user"));
        List<Poll> l = new ArrayList<Poll>();
        for (Poll p : db.polls.values()) {
            if (p.votes.containsKey(key) && !p.hiddenResponses.contains(key) && matches(p, r)) l.add(p);
        }
        Collections.sort(l, new Comparator<Poll>() {
            @Override
            public int compare(Poll a, Poll b) {
                return Long.compare(b.votes.get(key).seq, a.votes.get(key).seq);
            }
        });
        return polls(l, r, key);
    }

    private JsonObject userTop(Request r) {
        User u = me(r);
        String country = r.get("code_country");
        List<Poll> l = new ArrayList<Poll>();
        for (Poll p : db.polls.values()) {
            if (!p.published || !matches(p, r)) continue;
            if (!empty(country) && !country.trim().equalsIgnoreCase(p.country)) continue;
            l.add(p);
        }
        Collections.sort(l, new Comparator<Poll>() {
            @Override
            public int compare(Poll a, Poll b) {
                int c = Integer.compare(b.votes.size(), a.votes.size());
                return c != 0 ? c : Long.compare(b.publishSeq, a.publishSeq);
            }
        });
        JsonObject o = polls(l, r, Store.key(r.get("user")));
        o.addProperty("country", u == null ? db.defaultCountry : u.country);
        return o;
    }

    private JsonObject searchPoll(Request r) {
        List<Poll> l = new ArrayList<Poll>();
        for (Poll p : db.polls.values()) {
            if (p.published && matches(p, r)) l.add(p);
        }
        Collections.sort(l, NEWEST_PUBLISHED);
        return polls(l, r, Store.key(r.get("user")));
    }

    private JsonObject contactProfile(Request r) {
        String viewer = Store.key(r.get("user"));
        User c = db.user(r.get("contact"));
        if (c == null) {
            JsonObject o = result("0");
            o.add("polls", new JsonArray());
            return o;
        }
        String ck = Store.key(c.user);
        int following = 0;
        int followers = 0;
        for (Follow f : db.follows.values()) {
            if (f.follower.equals(ck)) following++;
            if (f.followed.equals(ck)) followers++;
        }
        List<Poll> l = new ArrayList<Poll>();
        for (Poll p : db.polls.values()) {
            if (p.published && p.owner.equals(ck)) l.add(p);
        }
        Collections.sort(l, NEWEST_PUBLISHED);
        JsonObject o = polls(l, r, viewer);
        o.addProperty("result", "1");
        JsonObject u = new JsonObject();
        u.addProperty("user", c.user);
        u.addProperty("name", c.name);
        u.addProperty("image", c.image);
        u.addProperty("numberOfFollowing", String.valueOf(following));
        u.addProperty("numberOfFollowers", String.valueOf(followers));
        u.addProperty("id_friend", followId(viewer, ck));
        u.addProperty("block", c.blocked.contains(viewer) ? "1" : "0");
        o.add("user", u);
        return o;
    }

    // ------------------------------------------------------------------ authoring

    private static List<String> answersOf(Request r) {
        List<String> l = new ArrayList<String>();
        for (String a : r.all("answer")) if (!empty(a)) l.add(a.trim());
        return l;
    }

    private static void setAnswers(Store db, Poll p, List<String> texts) {
        List<Answer> l = new ArrayList<Answer>();
        for (int i = 0; i < texts.size(); i++) {
            Answer old = i < p.answers.size() ? p.answers.get(i) : null;
            l.add(old != null && old.text.equals(texts.get(i)) ? old : new Answer(db.newId(), texts.get(i)));
        }
        p.answers = l;
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Answer a : l) ids.add(a.id);
        for (Iterator<Vote> it = p.votes.values().iterator(); it.hasNext();) {
            if (!ids.contains(it.next().answerId)) it.remove();
        }
    }

    private int categoryOf(Request r, int current) {
        try {
            int c = Integer.parseInt(r.get("id_category").trim());
            if (db.isCategory(c)) return c;
        } catch (RuntimeException e) {
            // keep the current one
        }
        return current;
    }

    /** A new poll (not yet stored) or the user's existing poll with that id; null if not theirs. */
    private Poll editable(String id, User u) {
        if (empty(id) || "0".equals(id.trim())) {
            Poll p = new Poll();
            p.id = db.newId();
            p.questionId = db.newId();
            p.owner = Store.key(u.user);
            p.seq = db.nextSeq();
            p.country = u.country;
            p.categoryId = db.categories.get(0).getAsJsonObject().get("id").getAsInt();
            return p;
        }
        Poll p = db.poll(id);
        return p != null && p.owner.equals(Store.key(u.user)) ? p : null;
    }

    private JsonObject savePoll(Request r) {
        User u = me(r);
        Poll p = u == null ? null : editable(r.get("id_poll"), u);
        List<String> answers = answersOf(r);
        JsonObject o = result("0");
        if (p == null || answers.size() < 2 || empty(r.get("poll")) || empty(r.get("question"))) {
            o.add("id", null);
            o.add("id_question", null);
            o.add("expiredText", null);
            o.add("image", null);
            o.add("video", null);
            return o;
        }
        p.name = r.get("poll").trim();
        p.question = r.get("question").trim();
        p.categoryId = categoryOf(r, p.categoryId);
        if (db.country(r.get("code_country")) != null) p.country = db.country(r.get("code_country")).get("id").getAsString();
        p.privateResults = "1".equals(r.get("private_results")) ? "1" : "0";
        p.expiry = Store.expiry(r.get("expired"), r.get("date"), r.get("time"));
        p.video = empty(r.get("url_youtube")) ? null : r.get("url_youtube").trim();
        byte[] upload = r.files.get("uploaded_file");
        String oldImage = p.image;
        if (upload != null && upload.length > 0) {
            String fn = r.fileNames.get("uploaded_file").toLowerCase();
            String ext = fn.endsWith(".jpg") || fn.endsWith(".jpeg") ? "jpg" : fn.endsWith(".gif") ? "gif" : "png";
            p.image = "polls/" + p.id + "-" + db.newId() + "." + ext;
            db.images.put(p.image, upload);
        } else if (!empty(r.get("url")) && db.images.containsKey(r.get("url").trim())) {
            p.image = r.get("url").trim();
        } else {
            p.image = null;
        }
        if (oldImage != null && !oldImage.equals(p.image)) db.images.remove(oldImage);
        setAnswers(db, p, answers);
        db.polls.put(p.id, p);
        o.addProperty("result", "1");
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("id_question", String.valueOf(p.questionId));
        o.addProperty("expiredText", Store.expiredText(p, clientNow(r)));
        o.addProperty("image", p.image);
        o.addProperty("video", p.video);
        return o;
    }

    private JsonObject publishPoll(Request r) {
        User u = me(r);
        Poll p;
        if (r.params.containsKey("poll_id")) {
            // NewPollActivity: create or update from the form, then publish
            p = u == null ? null : editable(r.get("poll_id"), u);
            List<String> answers = answersOf(r);
            if (p != null && answers.size() >= 2 && !empty(r.get("poll")) && !empty(r.get("question"))) {
                p.name = r.get("poll").trim();
                p.question = r.get("question").trim();
                p.categoryId = categoryOf(r, p.categoryId);
                p.expiry = Store.expiry(r.get("expired"), r.get("date"), r.get("time"));
                setAnswers(db, p, answers);
                db.polls.put(p.id, p);
            } else {
                p = null;
            }
        } else {
            // My Polls "Post": publish a saved draft
            p = db.poll(r.get("id_poll"));
            if (p != null && u != null && !p.owner.equals(Store.key(u.user))) p = null;
        }
        JsonObject o = result(p == null ? "0" : "1");
        if (p != null) {
            if (!p.published) {
                p.published = true;
                p.stopped = false;
                p.publishId = db.newPublishId();
                p.publishedDate = Store.now();
                p.publishSeq = db.nextSeq();
                p.recipients.put(p.owner, db.nextSeq()); // the owner sees it in pendings
            }
        }
        o.addProperty("url", p == null ? null : shareUrl(p));
        o.addProperty("id", p == null ? null : String.valueOf(p.id));
        o.addProperty("id_question", p == null ? null : String.valueOf(p.questionId));
        o.addProperty("expiredText", p == null ? null : Store.expiredText(p, clientNow(r)));
        return o;
    }

    /** Adds recipients: all the owner's followers (no groups) or the followers in the given groups; blocked ones skipped. */
    private void address(Poll p, List<String> groupIds) {
        User owner = db.users.get(p.owner);
        List<Follow> targets = new ArrayList<Follow>();
        if (groupIds.isEmpty()) {
            for (Follow f : db.follows.values()) if (f.followed.equals(p.owner)) targets.add(f);
        } else {
            for (String id : groupIds) {
                Group g = db.group(id);
                if (g != null && (g.owner == null || g.owner.equals(p.owner))) targets.addAll(db.members(g, p.owner));
            }
        }
        for (Follow f : targets) {
            if (owner != null && owner.blocked.contains(f.follower)) continue;
            p.recipients.put(f.follower, db.nextSeq());
            p.removedPending.remove(f.follower);
        }
    }

    private JsonObject addressedPoll(Request r) {
        User u = me(r);
        Poll p = db.pollByQuestion(r.get("id_question"));
        if (u == null || p == null || !p.published || !p.owner.equals(Store.key(u.user))) return result("2");
        address(p, r.all("id_groups"));
        return result("1");
    }

    private JsonObject deletePoll(Request r) {
        Poll p = db.poll(r.get("id_poll"));
        if (p == null) return result("0");
        db.polls.remove(p.id);
        if (p.image != null) db.images.remove(p.image);
        return result("1");
    }

    /** stop=1 pauses ("1"), stop=0 resumes ("2", or "3" when the poll has expired). */
    private JsonObject stopPoll(Request r) {
        Poll p = db.poll(r.get("id_poll"));
        String stop = r.get("stop") == null ? "" : r.get("stop").trim();
        if (p == null || !p.published) return result("0");
        if ("1".equals(stop)) {
            p.stopped = true;
            return result("1");
        }
        if ("0".equals(stop)) {
            if (Store.isExpired(p, clientNow(r))) return result("3");
            p.stopped = false;
            return result("2");
        }
        return result("0");
    }

    private JsonObject deletePollFromPendings(Request r) {
        User u = me(r);
        Poll p = pollOf(r);
        if (u == null || p == null) return result("0");
        p.removedPending.add(Store.key(u.user));
        return result("1");
    }

    private JsonObject deletePollFromResponses(Request r) {
        User u = me(r);
        Poll p = db.pollByQuestion(r.get("id_question"));
        if (u == null || p == null) return result("0");
        p.hiddenResponses.add(Store.key(u.user));
        return result("1");
    }

    // ------------------------------------------------------------------ taking part

    private JsonObject vote(Request r) {
        User u = me(r);
        Poll p = db.pollByQuestion(r.get("id_question"));
        JsonObject o = result("0");
        o.addProperty("voted", "0");
        o.add("idFriend", null);
        if (u == null || p == null || !p.published || !signed(r)) return o;
        String key = Store.key(u.user);
        o.addProperty("idFriend", followId(key, p.owner));
        if (blockedBy(p.owner, key)) {
            o.addProperty("result", "2");
            return o;
        }
        if (p.votes.containsKey(key)) {
            o.addProperty("result", "1");
            o.addProperty("voted", "1");
            return o;
        }
        if (p.stopped || Store.isExpired(p, new Date())) return o;
        Answer chosen = null;
        for (Answer a : p.answers) {
            if (String.valueOf(a.id).equals(r.get("id_answer") == null ? null : r.get("id_answer").trim())) chosen = a;
        }
        for (Answer a : p.answers) {
            if (chosen == null && a.text.equals(r.get("answer"))) chosen = a;
        }
        if (chosen == null) return o;
        Vote v = new Vote();
        v.id = db.newId();
        v.answerId = chosen.id;
        v.seq = db.nextSeq();
        p.votes.put(key, v);
        if (!empty(r.get("comment"))) addComment(p, key, r.get("comment").trim());
        o.addProperty("result", "1");
        return o;
    }

    private JsonObject resultsPoll(Request r) {
        Poll p = pollOf(r);
        String viewer = Store.key(r.get("user"));
        JsonObject o = result("0");
        if (p == null) {
            o.add("answers", new JsonArray());
            o.add("values", new JsonArray());
            o.addProperty("totalVotes", "0");
            o.add("comments", new JsonArray());
            return o;
        }
        boolean hidden = "1".equals(p.privateResults) && !p.owner.equals(viewer);
        List<String> values = answerVotes(p);
        if (hidden) {
            for (int i = 0; i < values.size(); i++) values.set(i, "0");
        }
        int total = hidden ? 0 : p.votes.size();
        o.addProperty("result", total > 0 ? "1" : "2");
        o.add("answers", strings(answerTexts(p)));
        o.add("values", strings(values));
        o.addProperty("totalVotes", String.valueOf(total));
        o.add("comments", comments(p, viewer, r.get("page")));
        return o;
    }

    private JsonObject pollComments(Request r) {
        User u = me(r);
        Poll p = pollOf(r);
        if (u == null || p == null || empty(r.get("comment"))) return result("0");
        addComment(p, Store.key(u.user), r.get("comment").trim());
        JsonObject o = result("1");
        o.add("comments", comments(p, Store.key(u.user), r.get("page")));
        return o;
    }

    private JsonObject saveReportPoll(Request r) {
        User u = me(r);
        Poll p = pollOf(r);
        if (u == null || p == null) return result("0");
        p.reporters.add(Store.key(u.user));
        return result("1");
    }

    private JsonObject saveReportComment(Request r) {
        User u = me(r);
        if (u == null) return result("0");
        String id = r.get("id_comment") == null ? "" : r.get("id_comment").trim();
        for (Poll p : db.polls.values()) {
            for (Comment c : p.comments) {
                if (String.valueOf(c.id).equals(id)) {
                    return result(c.reporters.add(Store.key(u.user)) ? "1" : "2");
                }
            }
        }
        return result("0");
    }

    // ------------------------------------------------------------------ people

    private JsonObject followContact(Request r) {
        User u = me(r);
        User f = db.user(r.get("user_friend"));
        JsonObject o = result("0");
        o.add("id_friend", null);
        if (u == null || f == null || u == f) return o;
        Follow rel = db.follow(Store.key(u.user), Store.key(f.user));
        if (rel == null) {
            rel = new Follow();
            rel.id = db.newId();
            rel.follower = Store.key(u.user);
            rel.followed = Store.key(f.user);
            db.follows.put(rel.id, rel);
        }
        o.addProperty("result", "1");
        o.addProperty("id_friend", String.valueOf(rel.id));
        return o;
    }

    private JsonObject unfollowContact(Request r) {
        Follow f = db.followById(r.get("id_friend") == null ? "" : r.get("id_friend"));
        if (f == null) return result("0");
        if (!empty(r.get("user")) && !f.follower.equals(Store.key(r.get("user")))) return result("0");
        db.follows.remove(f.id);
        for (Group g : db.groups.values()) g.members.remove(f.id);
        return result("1");
    }

    private JsonObject searchUsers(Request r) {
        String me = Store.key(r.get("user"));
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (User u : db.users.values()) {
            String k = Store.key(u.user);
            if (k.equals(me) || !userMatches(u, r.get("text"))) continue;
            l.add(userJson(u, followId(me, k), u.blocked.contains(me)));
        }
        return users(l, r);
    }

    private JsonObject userFollowers(Request r) {
        User me = me(r);
        List<JsonObject> l = new ArrayList<JsonObject>();
        if (me != null) {
            String key = Store.key(me.user);
            for (Follow f : db.follows.values()) {
                User u = db.users.get(f.follower);
                if (f.followed.equals(key) && u != null && userMatches(u, r.get("text"))) {
                    l.add(0, userJson(u, String.valueOf(f.id), me.blocked.contains(f.follower)));
                }
            }
        }
        return users(l, r);
    }

    private JsonObject userFollowing(Request r) {
        String key = Store.key(r.get("user"));
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (Follow f : db.follows.values()) {
            User u = db.users.get(f.followed);
            if (f.follower.equals(key) && u != null && userMatches(u, r.get("text"))) {
                l.add(0, userJson(u, String.valueOf(f.id), u.blocked.contains(key)));
            }
        }
        return users(l, r);
    }

    private JsonObject blockFollowers(Request r) {
        User me = me(r);
        if (me == null) return result("0");
        for (String id : r.all("id_friends")) {
            Follow f = db.followById(id);
            if (f != null && f.followed.equals(Store.key(me.user))) me.blocked.add(f.follower);
        }
        return result("1");
    }

    private JsonObject unblockFollowers(Request r) {
        User me = me(r);
        Follow f = db.followById(r.get("id_friend") == null ? "" : r.get("id_friend"));
        if (me == null || f == null || !f.followed.equals(Store.key(me.user))) return result("0");
        me.blocked.remove(f.follower);
        return result("1");
    }

    // ------------------------------------------------------------------ groups

    private JsonObject userGroups(Request r) {
        User u = me(r);
        JsonArray a = new JsonArray();
        if (u != null) {
            String key = Store.key(u.user);
            List<Group> l = new ArrayList<Group>();
            for (Group g : db.groups.values()) {
                if ((g.owner == null || g.owner.equals(key)) && (empty(r.get("text")) || contains(g.description, r.get("text")))) {
                    l.add(g);
                }
            }
            for (Group g : page(l, r.get("page"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id_group", g.id);
                o.addProperty("description", g.description);
                o.addProperty("contacts", db.members(g, key).size());
                a.add(o);
            }
        }
        JsonObject o = list("groups", a);
        o.addProperty("id_owner", u == null ? "0" : String.valueOf(u.id));
        o.addProperty("id_user", u == null ? "0" : String.valueOf(u.id));
        return o;
    }

    private JsonObject userSaveGroup(Request r) {
        User u = db.userById(r.get("id_user"));
        String name = r.get("name") == null ? "" : r.get("name").trim();
        if (u == null || name.isEmpty()) return result("2");
        String key = Store.key(u.user);
        String id = r.get("id_group");
        for (Group g : db.groups.values()) {
            boolean same = !empty(id) && String.valueOf(g.id).equals(id.trim());
            if ((g.owner == null || g.owner.equals(key)) && !same && g.description.equalsIgnoreCase(name)) return result("2");
        }
        if (empty(id) || "0".equals(id.trim())) {
            Group g = new Group();
            g.id = db.newId();
            g.owner = key;
            g.description = name;
            db.groups.put(g.id, g);
            return result("1");
        }
        Group g = db.group(id);
        if (g == null || !key.equals(g.owner)) return result("2");
        g.description = name;
        return result("1");
    }

    private JsonObject userDeleteGroups(Request r) {
        User u = me(r);
        if (u == null) return result("0");
        for (String id : r.all("id_groups")) {
            Group g = db.group(id);
            if (g != null && Store.key(u.user).equals(g.owner)) db.groups.remove(g.id);
        }
        return result("1");
    }

    private JsonObject addFollowersByGroups(Request r) {
        Group g = db.group(r.get("id_group") == null ? "" : r.get("id_group"));
        if (g == null) return result("0");
        for (String id : r.all("id_friends")) {
            Follow f = db.followById(id);
            if (f != null && (g.owner == null || g.owner.equals(f.followed))) g.members.add(f.id);
        }
        return result("1");
    }

    private JsonObject deleteFollowersByGroups(Request r) {
        Group g = db.group(r.get("id_group") == null ? "" : r.get("id_group"));
        if (g == null) return result("0");
        for (String id : r.all("id_friends")) {
            Follow f = db.followById(id);
            if (f != null) g.members.remove(f.id);
        }
        return result("1");
    }

    private JsonObject userFollowersByGroup(Request r) {
        Group g = db.group(r.get("id_group") == null ? "" : r.get("id_group"));
        User owner = db.userById(r.get("id_owner"));
        List<JsonObject> l = new ArrayList<JsonObject>();
        if (g != null && owner != null) {
            for (Follow f : db.members(g, Store.key(owner.user))) {
                User u = db.users.get(f.follower);
                if (u != null && userMatches(u, r.get("text"))) {
                    l.add(userJson(u, String.valueOf(f.id), owner.blocked.contains(f.follower)));
                }
            }
        }
        return users(l, r);
    }
}
