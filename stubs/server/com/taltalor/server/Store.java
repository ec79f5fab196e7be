// Replacement server for the app's backend (a stand-in, computed from what was posted): the
// in-memory state, the JSON shapes the client reads, paging, the love day and the daily question.
package com.taltalor.server;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

class Store {
    static final int PAGE = 10;
    static final String[] CATEGORIES = {"问所有人", "灌水", "问学生", "问上班族", "问爱生活的人", "问爱玩的人", "问懂男女的人"};
    static final ZoneId ZONE = ZoneId.of("GMT+8");

    static class User {
        String id, username, phone, password, nickname = "", avatarId = "", description = "";
        String qqUid, weiboToken, renrenToken;
        long seq, born, loveSeen;
        boolean admin;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> hidden = new LinkedHashSet<>();          // asks dropped from my todo
        final Map<String, Integer> weights = new LinkedHashMap<>();     // relationship weight as I see it
        final Map<String, Long> readMark = new HashMap<>();       // message type -> last seq read
        final Map<String, Long> boundary = new HashMap<>();       // message type -> mark at last first page
    }

    /** A question (root: originalAskId null) or an answer; a directed ask is both. */
    static class Ask {
        String id, title, titleImageKey, askerId, originalAskId, answererId, answer, answerImageKey;
        int category;
        boolean anonymous, hasAnswerer, answered, deleted;
        long seq, askTime, answerTime, answerSeq;
        final LinkedHashMap<String, Long> likes = new LinkedHashMap<>();  // userId -> seq, oldest first
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        String id, askId, userId, content, replyId;
        long seq, time;
    }

    static class Msg {
        String id, type, to, askId, fromId, commentId;
        long seq;
    }

    static class Love {
        String from, to;
        long time;
    }

    static class Code {
        String code;
        long time;
    }

    static class Row {
        final long key;
        final String id;
        final Supplier<Map<String, Object>> json;

        Row(long key, String id, Supplier<Map<String, Object>> json) {
            this.key = key;
            this.id = id;
            this.json = json;
        }
    }

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Ask> asks = new LinkedHashMap<>();
    final Map<String, Comment> comments = new HashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Love> loves = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Random random = new Random();
    final int machine = random.nextInt();
    final long started = System.currentTimeMillis();
    long clockOffset, seq;
    int counter;

    static ApiError err(int code, String message) {
        return new ApiError(code, message);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    long nextSeq() {
        return ++seq;
    }

    String newId() {
        return String.format("%08x%08x%08x", now() / 1000, machine, ++counter);
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- users and tokens

    User newUser() {
        User u = new User();
        u.id = newId();
        u.seq = nextSeq();
        u.born = now();
        users.put(u.id, u);
        return u;
    }

    String newToken(User u) {
        String t = String.format("%016x%016x", random.nextLong(), random.nextLong());
        tokens.put(t, u.id);
        return t;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw err(20404, "用户不存在");
        return u;
    }

    void raise(String a, String b, int n) {
        if (a == null || b == null || a.equals(b) || !users.containsKey(a) || !users.containsKey(b)) return;
        users.get(a).weights.merge(b, n, Integer::sum);
        users.get(b).weights.merge(a, n, Integer::sum);
    }

    Map<String, Object> userJson(User u) {
        int asked = 0, answered = 0, liked = 0, followers = 0;
        for (Ask a : asks.values()) {
            if (a.originalAskId == null && u.id.equals(a.askerId)) asked++;
            if (isAnswer(a) && u.id.equals(a.answererId)) {
                answered++;
                liked += a.likes.size();
            }
        }
        for (User o : users.values()) if (o.following.contains(u.id)) followers++;
        return obj("_id", u.id, "userId", u.id, "nickname", u.nickname,
                "username", u.username, "avatarId", u.avatarId, "description", u.description,
                "stats_ask", asked, "stats_answer", answered, "stats_beliked", liked,
                "stats_follower", followers, "stats_following", u.following.size(),
                "isAdmin", u.admin, "bornSeconds", (now() - u.born) / 1000.0);
    }

    // ---- asks

    static boolean isAnswer(Ask a) {
        return a.answered && !a.deleted;
    }

    static boolean isOpenRoot(Ask a) {
        return a.originalAskId == null && !a.hasAnswerer;
    }

    Ask ask(String id) {
        Ask a = id == null ? null : asks.get(id);
        if (a == null || a.deleted) throw err(20404, "问题不存在");
        return a;
    }

    Ask root(Ask a) {
        Ask r = a.originalAskId == null ? null : asks.get(a.originalAskId);
        return r == null ? a : r;
    }

    List<Ask> answersOf(Ask root) {
        return asks.values().stream().filter(a -> isAnswer(a) && (a == root || root.id.equals(a.originalAskId)))
                .sorted(Comparator.comparingLong((Ask a) -> a.answerSeq).reversed()).collect(Collectors.toList());
    }

    List<Ask> select(Predicate<Ask> p) {
        return asks.values().stream().filter(p).collect(Collectors.toList());
    }

    Map<String, Object> askJson(Ask a, User viewer, int maxLike) {
        Ask q = root(a);
        Map<String, Object> m = obj("_id", a.id, "title", q.title,
                "titleImageKey", q.titleImageKey, "category", q.category, "anonymous", q.anonymous,
                "askDate", date(q.askTime), "originalAskId", a.originalAskId, "hasAnswerer", a.hasAnswerer,
                "answered", a.answered, "relayCount", answersOf(q).size(), "likeCount", a.likes.size(),
                "liked", viewer != null && a.likes.containsKey(viewer.id), "commentCount", a.comments.size());
        if (!q.anonymous || viewer != null && viewer.id.equals(q.askerId)) {
            User asker = users.get(q.askerId);
            m.putAll(obj("askerId", asker.id, "askerAvatarId", asker.avatarId, "askerUsername", asker.username,
                    "askerNickname", asker.nickname));
        }
        if (a.answererId != null) {
            User ans = users.get(a.answererId);
            m.putAll(obj("answererId", ans.id, "answererAvatarId", ans.avatarId, "answererUsername", ans.username,
                    "answererNickname", ans.nickname));
        }
        if (a.answered) {
            m.putAll(obj("answer", a.answer, "answerImageKey", a.answerImageKey, "answerDate", date(a.answerTime)));
        }
        List<Object> preview = new ArrayList<>();
        for (Comment c : a.comments.subList(0, Math.min(2, a.comments.size()))) preview.add(commentJson(c));
        m.put("comment", preview);
        List<String> likers = new ArrayList<>(a.likes.keySet());
        List<Object> like = new ArrayList<>();
        for (int i = likers.size() - 1; i >= 0 && like.size() < maxLike; i--) like.add(userJson(users.get(likers.get(i))));
        m.put("like", like);
        return m;
    }

    Map<String, Object> commentJson(Comment c) {
        Map<String, Object> m = obj("_id", c.id, "cursor", c.seq + "_" + c.id, "askId", c.askId,
                "user", userJson(users.get(c.userId)), "createTime", date(c.time), "content", c.content);
        Comment r = c.replyId == null ? null : comments.get(c.replyId);
        if (r != null) m.put("replyComment", obj("_id", r.id, "nickname", users.get(r.userId).nickname, "content", r.content));
        return m;
    }

    Row askRow(Ask a, long key, User viewer, int maxLike) {
        return new Row(key, a.id, () -> askJson(a, viewer, maxLike));
    }

    Row statusRow(Ask a, User viewer, int maxLike) {
        return new Row(a.answerSeq, a.id, () -> obj("_id", a.id, "statusType", 1, "ask", askJson(a, viewer, maxLike)));
    }

    static List<Row> newestFirst(List<Row> rows) {
        rows.sort(Comparator.comparingLong((Row r) -> r.key).reversed());
        return rows;
    }

    // ---- daily question and ask sets

    static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate();
    }

    /** The daily question of each day = the first open question asked that day; in the order asked. */
    List<Ask> dailies() {
        Map<LocalDate, Ask> first = new LinkedHashMap<>();
        for (Ask a : asks.values()) if (isOpenRoot(a)) first.putIfAbsent(day(a.askTime), a);
        return new ArrayList<>(first.values());
    }

    Ask daily() {
        List<Ask> d = dailies();
        Ask last = d.isEmpty() ? null : d.get(d.size() - 1);
        return last == null || !day(last.askTime).equals(day(now())) ? null : last;
    }

    long secondsToMidnight() {
        ZonedDateTime next = day(now()).plusDays(1).atStartOfDay(ZONE);
        return Math.max(0, (next.toInstant().toEpochMilli() - now()) / 1000);
    }

    /** Set 0 is the daily set, set c+1 holds the open questions of category c; in the order asked. */
    String setId(int n) {
        return String.format("%08x%016x", started / 1000, n);
    }

    List<Ask> setAsks(int n) {
        return n == 0 ? dailies() : select(a -> isOpenRoot(a) && a.category == n - 1);
    }

    List<Object> askSets() {
        List<Object> sets = new ArrayList<>();
        for (int n = 0; n <= CATEGORIES.length; n++) {
            List<Ask> list = setAsks(n);
            if (list.isEmpty()) continue;
            String image = null;
            for (Ask a : list) if (a.titleImageKey != null) image = a.titleImageKey;  // the newest picture
            sets.add(obj("_id", setId(n), "cursor", setId(n), "title", n == 0 ? "每日一问" : CATEGORIES[n - 1],
                    "titleImageKey", image, "isDaily", n == 0));
        }
        return sets;
    }

    // ---- love day: it turns at 22:00 GMT+8; loves sent in a love day are seen when it ends

    long lastTurn(long t) {
        ZonedDateTime turn = day(t).atTime(22, 0).atZone(ZONE);
        if (turn.toInstant().toEpochMilli() > t) turn = turn.minusDays(1);
        return turn.toInstant().toEpochMilli();
    }

    List<Love> visibleLovers(User u) {
        long end = lastTurn(now()), start = lastTurn(end - 1);
        return loves.stream().filter(l -> l.to.equals(u.id) && l.time >= start && l.time < end).collect(Collectors.toList());
    }

    boolean hasLovePoint(User u) {
        long start = lastTurn(now());
        return loves.stream().noneMatch(l -> l.from.equals(u.id) && l.time >= start);
    }

    // ---- messages

    void message(String type, String to, String from, Ask a, Comment c) {
        if (to == null || to.equals(from)) return;
        Msg m = new Msg();
        m.id = newId();
        m.seq = nextSeq();
        m.type = type;
        m.to = to;
        m.fromId = from;
        m.askId = a.id;
        m.commentId = c == null ? null : c.id;
        msgs.add(m);
    }

    List<Msg> messagesOf(User u, String type) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : msgs) {
            Ask a = asks.get(m.askId);
            if (m.to.equals(u.id) && m.type.equals(type) && a != null && !a.deleted) list.add(m);
        }
        list.sort(Comparator.comparingLong((Msg m) -> m.seq).reversed());
        return list;
    }

    int unread(User u, String type) {
        long mark = u.readMark.getOrDefault(type, 0L);
        return (int) messagesOf(u, type).stream().filter(m -> m.seq > mark).count();
    }

    // ---- paging (AbsEndlessRecyclerFragment): cursor = "<key>_<id>", rows given in list order

    Map<String, Object> page(Api.Req r, String listKey, List<Row> rows, boolean asc, long showMoreBoundary) {
        Map<String, Object> out = new LinkedHashMap<>();
        String cursor = r.id("cursor");
        long ck = 0;
        String cid = null;
        if (cursor != null) {
            try {
                int i = cursor.indexOf('_');
                ck = Long.parseLong(cursor.substring(0, i));
                cid = cursor.substring(i + 1);
            } catch (RuntimeException e) {
                cursor = null;
            }
        }
        int start = 0, end;
        if (cursor != null && r.bool("is_up")) {
            int idx = -1;
            for (int i = 0; i < rows.size() && idx < 0; i++) if (rows.get(i).id.equals(cid)) idx = i;
            if (idx < 0 || idx > PAGE) {
                out.put("needReset", true);
                end = Math.min(PAGE, rows.size());
            } else {
                end = idx;
            }
        } else {
            if (cursor != null) {
                while (start < rows.size() && (asc ? rows.get(start).key <= ck : rows.get(start).key >= ck)) start++;
            }
            end = Math.min(rows.size(), start + PAGE);
            if (showMoreBoundary >= 0 && start < end && rows.get(start).key > showMoreBoundary) {
                for (int i = start; i < end; i++) if (rows.get(i).key <= showMoreBoundary) { end = i; break; }
                if (end < rows.size() && rows.get(end).key <= showMoreBoundary) out.put("needShowMore", true);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Row row : rows.subList(start, end)) {
            Map<String, Object> json = row.json.get();
            json.put("cursor", row.key + "_" + row.id);
            list.add(json);
        }
        out.put(listKey, list);
        return out;
    }
}
