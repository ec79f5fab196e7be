// Replacement server for the app's backend (a stand-in, computed from what was posted): the /v1
// endpoints. Every answer is computed from the state that earlier requests built.
package com.taltalor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class Api extends Store {

    /** One request: query params (GET) or JSON body fields (POST), looked up by name. */
    static class Req {
        final String host;
        final Map<String, String> query;
        final JsonObject body;

        Req(String host, Map<String, String> query, JsonObject body) {
            this.host = host;
            this.query = query;
            this.body = body;
        }

        String raw(String k) {
            if (body.has(k)) {
                JsonElement e = body.get(k);
                return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query.get(k);
        }

        /** An id-like value: missing, "" and "null" all mean none. */
        String id(String k) {
            String v = raw(k);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        String str(String k) {
            String v = raw(k);
            return v == null ? "" : v;
        }

        boolean bool(String k) {
            return "true".equals(raw(k));
        }

        int num(String k, int def) {
            try {
                return (int) Double.parseDouble(raw(k));
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** A JSON array, or a string holding one (answererIds). */
        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            JsonElement e = body.get(k);
            String v = raw(k);
            if ((e == null || !e.isJsonArray()) && v != null && v.trim().startsWith("[")) {
                try {
                    e = new JsonParser().parse(v);
                } catch (RuntimeException ignored) {
                    e = null;
                }
            }
            if (e != null && e.isJsonArray()) {
                for (JsonElement x : (JsonArray) e) if (!x.isJsonNull()) out.add(x.getAsString());
            }
            return out;
        }
    }

    final Map<String, Function<Req, Object>> routes = new HashMap<>();

    Api() {
        get("/v1/init", this::init);
        post("/v1/login", this::login);
        post("/v1/login/qq", this::loginQq);
        post("/v1/signup/code", r -> sendCode(r, "signup"));
        post("/v1/signup", this::signup);
        post("/v1/reset_password/code", r -> sendCode(r, "reset"));
        post("/v1/reset_password/code/verify", r -> {
            checkCode(r, "reset");
            return obj();
        });
        post("/v1/reset_password", this::resetPassword);
        get("/v1/qiniu/token", r -> {
            me(r);
            return obj("qiniuUploadToken", Server.uploadToken(this, r.host));
        });
        post("/v1/user/info/avatarid", this::avatarId);
        post("/v1/user/info/description", this::description);
        post("/v1/user/info/nickname", this::nickname);
        get("/v1/user/info", this::userInfo);
        get("/v1/user/unread", this::unread);
        post("/v1/ask/create", this::create);
        get("/v1/ask/random", this::random);
        post("/v1/ask/answer", this::answer);
        post("/v1/ask/answer/delete", this::deleteAnswer);
        post("/v1/ask/delete", r -> {
            me(r).hidden.addAll(r.list("askIds"));
            return obj();
        });
        get("/v1/ask/info", r -> askJson(ask(r.id("_id")), viewer(r), r.num("max_like", 10)));
        get("/v1/ask/question/info", this::questionInfo);
        get("/v1/ask/original/answers", this::originalAnswers);
        post("/v1/ask/like", this::like);
        post("/v1/ask/dislike", this::dislike);
        get("/v1/ask/like", this::likers);
        post("/v1/ask/comment", this::comment);
        get("/v1/ask/comment", this::commentList);
        post("/v1/ask/report", this::report);
        post("/v1/ask/category", this::category);
        get("/v1/ask/square", this::square);
        get("/v1/ask/square/hot", this::hot);
        get("/v1/ask/square/friend", this::friendSquare);
        get("/v1/ask/set", this::askSet);
        get("/v1/ask/daily", this::daily);
        get("/v1/timeline/home", this::home);
        get("/v1/timeline/hot", r -> page(r, "statuses", newestFirst(select(Store::isAnswer).stream()
                .map(a -> statusRow(a, viewer(r), r.num("max_like", 10))).collect(Collectors.toList())), false, -1));
        get("/v1/user/asks/todo", this::todo);
        get("/v1/user/asks/done", this::done);
        get("/v1/user/asks_asked", this::asked);
        get("/v1/user/asks_done_between", this::between);
        get("/v1/user/relationships", this::relationships);
        post("/v1/relationship/delete", r -> {
            me(r).weights.remove(r.id("targetId"));
            return obj();
        });
        get("/v1/user/love", this::lovers);
        post("/v1/user/love", this::love);
        get("/v1/user/message/like", r -> messages(r, "like"));
        get("/v1/user/message/answer", r -> messages(r, "answer"));
        get("/v1/user/message/comment", r -> messages(r, "comment"));
        get("/v1/search/user", this::search);
        post("/v1/follow/create", r -> follow(r, true));
        post("/v1/follow/delete", r -> follow(r, false));
        post("/v1/upload/info/weibo", r -> bindSns(r, "weibo"));
        post("/v1/upload/info/renren", r -> bindSns(r, "renren"));
    }

    private void get(String path, Function<Req, Object> f) {
        routes.put("GET " + path, f);
    }

    private void post(String path, Function<Req, Object> f) {
        routes.put("POST " + path, f);
    }

    // ---- session

    /** The caller, or null for a guest (no token, "" or "null"); an unknown token is stale. */
    User viewer(Req r) {
        String t = r.id("token");
        if (t == null) return null;
        String id = tokens.get(t);
        if (id == null || !users.containsKey(id)) throw err(20008, "登录已过期，请重新登录");
        return users.get(id);
    }

    User me(Req r) {
        User u = viewer(r);
        if (u == null) throw err(20007, "请先登录");
        return u;
    }

    Object init(Req r) {
        User u = me(r);
        List<Object> following = new ArrayList<>();
        for (String id : u.following) following.add(userJson(users.get(id)));
        return obj("imageHost", "http://" + r.host + "/img/", "user", userJson(u), "following", following);
    }

    Object login(Req r) {
        String name = r.str("username").trim();
        User found = null;
        for (User u : users.values()) if (name.equals(u.username) || name.equals(u.phone)) found = u;
        if (found == null || name.isEmpty()) throw err(20104, "用户不存在");
        if (!r.str("password").equals(found.password)) throw err(20105, "密码错误");
        return obj("token", newToken(found));
    }

    Object loginQq(Req r) {
        String uid = r.id("uid");
        if (uid == null) throw err(20001, "QQ登录失败，请重试");
        User found = null;
        for (User u : users.values()) if (uid.equals(u.qqUid)) found = u;
        if (found == null) {
            found = newUser();
            found.qqUid = uid;
            String nickname = r.id("nickname");
            found.nickname = nickname == null ? "QQ喵" : nickname;
        }
        return obj("token", newToken(found));
    }

    Object sendCode(Req r, String purpose) {
        String phone = r.str("phone").trim();
        if (!phone.matches("^1\\d{10}$")) throw err(20006, "手机号格式不对");
        boolean registered = byPhone(phone) != null;
        if (purpose.equals("signup") && registered) throw err(20010, "手机号已注册");
        if (purpose.equals("reset") && !registered) throw err(20003, "手机号未注册");
        Code c = codes.get(purpose + ":" + phone);
        int expired = 0;
        if (c == null || expired(c)) {
            expired = c == null ? 0 : 1;
            c = new Code();
            c.code = String.format("%06d", random.nextInt(1000000));
            codes.put(purpose + ":" + phone, c);
        }
        c.time = now();
        String text = "你的验证码是" + c.code + "，20分钟内有效。";
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
        return purpose.equals("reset") ? obj("expired", expired) : obj();
    }

    void checkCode(Req r, String purpose) {
        Code c = codes.get(purpose + ":" + r.str("phone").trim());
        if (c == null || expired(c)) throw err(20004, "验证码已过期，请重新获取");
        if (!c.code.equals(r.str("code").trim())) throw err(20005, "验证码错误");
    }

    boolean expired(Code c) {
        return now() - c.time > 20 * 60 * 1000;
    }

    static String password(Req r) {
        String p = r.str("password");
        if (p.length() < 6 || p.length() > 20) throw err(20001, "密码需为6-20位");
        return p;
    }

    Object signup(Req r) {
        checkCode(r, "signup");
        String phone = r.str("phone").trim();
        if (byPhone(phone) != null) throw err(20010, "手机号已注册");
        String password = password(r);
        User u = newUser();
        u.password = password;
        u.phone = phone;
        u.username = phone;
        u.nickname = "喵" + phone.substring(7);
        codes.remove("signup:" + phone);
        return obj("token", newToken(u));
    }

    Object resetPassword(Req r) {
        checkCode(r, "reset");
        String phone = r.str("phone").trim();
        User u = byPhone(phone);
        if (u == null) throw err(20003, "手机号未注册");
        u.password = password(r);
        codes.remove("reset:" + phone);
        tokens.values().removeIf(u.id::equals);
        return obj("token", newToken(u));
    }

    // ---- profile

    Object avatarId(Req r) {
        User u = me(r);
        String id = r.id("avatarId");
        if (id == null) throw err(20001, "头像参数错误");
        u.avatarId = id;
        return obj("avatarId", id);
    }

    Object description(Req r) {
        User u = me(r);
        String d = r.str("description");
        if (d.length() > 140) throw err(20001, "签名不能超过140字");
        u.description = d;
        return obj("description", d);
    }

    Object nickname(Req r) {
        User u = me(r);
        String n = r.str("nickname").trim();
        if (n.isEmpty() || n.length() > 20) throw err(20001, "昵称需为1-20字");
        u.nickname = n;
        return obj("nickname", n);
    }

    Object userInfo(Req r) {
        User viewer = viewer(r);
        String id = r.id("userId");
        User u = user(id == null && viewer != null ? viewer.id : id);
        int maxLike = r.num("max_like", 10);
        List<Ask> answers = select(a -> isAnswer(a) && u.id.equals(a.answererId));
        answers.sort((a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.answerSeq, a.answerSeq));
        List<Object> featured = new ArrayList<>();
        for (Ask a : answers.subList(0, Math.min(PAGE, answers.size()))) featured.add(askJson(a, viewer, maxLike));
        Map<String, Object> out = userJson(u);
        out.put("featuredAsks", featured);
        return out;
    }

    Object unread(Req r) {
        User u = viewer(r);
        if (u == null) return obj("like", 0, "answer", 0, "comment", 0, "beLoved", false, "hasLovePoint", false);
        boolean beLoved = !visibleLovers(u).isEmpty() && u.loveSeen < lastTurn(now());
        return obj("like", unread(u, "like"), "answer", unread(u, "answer"), "comment", unread(u, "comment"),
                "beLoved", beLoved, "hasLovePoint", hasLovePoint(u));
    }

    // ---- asking and answering

    Object create(Req r) {
        User u = me(r);
        String title = r.str("title").trim();
        if (title.isEmpty() || title.length() > 200) throw err(20001, "问题需为1-200字");
        List<String> answerers = r.list("answererIds");
        for (String id : answerers) user(id);
        int category = r.num("category", answerers.isEmpty() ? 0 : -1);
        if (category < -1 || category >= CATEGORIES.length) throw err(20001, "分类不存在");
        List<Ask> created = new ArrayList<>();
        for (int i = 0; i < Math.max(1, answerers.size()); i++) {
            Ask a = new Ask();
            a.id = newId();
            a.seq = nextSeq();
            a.askTime = now();
            a.title = title;
            a.titleImageKey = r.id("titleImageKey");
            a.category = category;
            a.anonymous = r.bool("anonymous");
            a.askerId = u.id;
            if (!answerers.isEmpty()) {
                a.hasAnswerer = true;
                a.answererId = answerers.get(i);
                if (!a.anonymous) raise(u.id, a.answererId, 2);
            }
            asks.put(a.id, a);
            created.add(a);
        }
        return askJson(created.get(0), u, 10);
    }

    Object random(Req r) {
        List<String> titles = select(Store::isOpenRoot).stream().map(a -> a.title).distinct().collect(Collectors.toList());
        if (titles.isEmpty()) throw err(20405, "还没有问题，先来提一个吧");
        return obj("title", titles.get(random.nextInt(titles.size())));
    }

    Object answer(Req r) {
        User u = me(r);
        String text = r.str("answer");
        String image = r.id("answerImageKey");
        if (text.trim().isEmpty() && image == null || text.length() > 800) throw err(20001, "回答需为1-800字");
        Ask root;
        if (r.id("askId") != null) {
            root = ask(r.id("askId"));
        } else if (r.id("originalAskId") != null) {
            root = ask(r.id("realOriginalAskId") != null ? r.id("realOriginalAskId") : r.id("originalAskId"));
        } else if (!r.str("title").trim().isEmpty()) {
            String title = r.str("title").trim();
            Ask daily = daily();
            root = daily != null && daily.title.equals(title) ? daily : null;
            for (Ask a : asks.values()) if (root == null && isOpenRoot(a) && a.title.equals(title)) root = a;
            if (root == null) root = created(create(r));
        } else {
            throw err(20001, "参数错误");
        }
        root = root(root);
        Ask a = root;
        if (!(root.hasAnswerer && !root.answered && u.id.equals(root.answererId))) {
            long mine = answersOf(root).stream().filter(x -> u.id.equals(x.answererId)).count();
            if (mine >= 2) throw err(20201, "每题只有两次回答机会");
            a = new Ask();
            a.id = newId();
            a.seq = nextSeq();
            a.originalAskId = root.id;
            a.answererId = u.id;
            asks.put(a.id, a);
        }
        a.answered = true;
        a.answer = text;
        a.answerImageKey = image;
        a.answerTime = now();
        a.answerSeq = nextSeq();
        message("answer", root.askerId, u.id, a, null);
        if (!root.anonymous) raise(u.id, root.askerId, 2);
        return askJson(a, u, 10);
    }

    private Ask created(Object json) {
        return asks.get((String) ((Map<?, ?>) json).get("_id"));
    }

    Object deleteAnswer(Req r) {
        User u = me(r);
        Ask a = ask(r.id("askId"));
        if (!a.answered || !u.id.equals(a.answererId)) throw err(20202, "只能删除自己的回答");
        a.deleted = true;
        return obj();
    }

    Object questionInfo(Req r) {
        String id = r.id("_id");
        Ask a = id == null ? daily() : ask(id);
        if (a == null) throw err(20404, "问题不存在");
        return askJson(root(a), viewer(r), r.num("max_like", 10));
    }

    Object originalAnswers(Req r) {
        User viewer = viewer(r);
        String id = r.id("originalAskId");
        Ask root = id == null ? daily() : ask(id);
        List<Ask> answers = root == null ? new ArrayList<>() : answersOf(root(root));
        List<Row> rows = new ArrayList<>();
        for (Ask a : answers) rows.add(statusRow(a, viewer, r.num("max_like", 10)));
        Map<String, Object> out = page(r, "statuses", rows, false, -1);
        out.put("relayCount", answers.size());
        return out;
    }

    Object like(Req r) {
        User u = me(r);
        Ask a = ask(r.id("askId"));
        if (!a.likes.containsKey(u.id)) {
            a.likes.put(u.id, nextSeq());
            message("like", a.answererId, u.id, a, null);
            raise(u.id, a.answererId, 1);
        }
        return obj();
    }

    Object dislike(Req r) {
        User u = me(r);
        Ask a = ask(r.id("askId"));
        a.likes.remove(u.id);
        msgs.removeIf(m -> m.type.equals("like") && m.askId.equals(a.id) && u.id.equals(m.fromId));
        return obj();
    }

    Object likers(Req r) {
        Ask a = ask(r.id("askId"));
        List<Row> rows = new ArrayList<>();
        a.likes.forEach((id, seq) -> rows.add(new Row(seq, id, () -> userJson(users.get(id)))));
        return page(r, "likers", newestFirst(rows), false, -1);
    }

    Object comment(Req r) {
        User u = me(r);
        Ask a = ask(r.id("askId"));
        String content = r.str("content").trim();
        if (content.isEmpty() || content.length() > 140) throw err(20001, "评论需为1-140字");
        Comment reply = null;
        if (r.id("replyCommentId") != null) {
            reply = comments.get(r.id("replyCommentId"));
            if (reply == null || !reply.askId.equals(a.id)) throw err(20404, "评论不存在");
        }
        Comment c = new Comment();
        c.id = newId();
        c.seq = nextSeq();
        c.time = now();
        c.askId = a.id;
        c.userId = u.id;
        c.content = content;
        c.replyId = reply == null ? null : reply.id;
        comments.put(c.id, c);
        a.comments.add(c);
        message("comment", a.answererId, u.id, a, c);
        raise(u.id, a.answererId, 1);
        if (reply != null && !reply.userId.equals(a.answererId)) {
            message("comment", reply.userId, u.id, a, c);
            raise(u.id, reply.userId, 1);
        }
        return commentJson(c);
    }

    Object commentList(Req r) {
        Ask a = ask(r.id("askId"));
        List<Row> rows = new ArrayList<>();
        for (Comment c : a.comments) rows.add(new Row(c.seq, c.id, () -> commentJson(c)));
        return page(r, "comments", rows, true, -1);
    }

    Object report(Req r) {
        User u = me(r);
        Ask a = ask(r.id("askId"));
        reports.add(obj("askId", a.id, "isTitle", r.bool("isTitle"), "reason", r.str("reason"), "userId", u.id,
                "time", date(now())));
        return obj();
    }

    Object category(Req r) {
        User u = me(r);
        if (!u.admin) throw err(20203, "没有权限");
        int c = r.num("category", -2);
        if (c < 0 || c >= CATEGORIES.length) throw err(20001, "分类不存在");
        root(ask(r.id("askId"))).category = c;
        return obj();
    }

    // ---- browsing

    List<Row> askRows(List<Ask> list, User viewer, Req r) {
        List<Row> rows = new ArrayList<>();
        for (Ask a : list) rows.add(askRow(a, a.seq, viewer, r.num("max_like", 10)));
        return newestFirst(rows);
    }

    Object square(Req r) {
        int c = r.num("category", -2);
        return page(r, "asks", askRows(select(a -> isOpenRoot(a) && (c == -2 ? a.category != 1 : a.category == c)),
                viewer(r), r), false, -1);
    }

    Object hot(Req r) {
        User viewer = viewer(r);
        List<Ask> open = select(Store::isOpenRoot);
        Map<Ask, Integer> count = new HashMap<>();
        for (Ask a : open) count.put(a, answersOf(a).size());
        open.sort((a, b) -> !count.get(a).equals(count.get(b)) ? count.get(b) - count.get(a) : Long.compare(b.seq, a.seq));
        List<Object> hot = new ArrayList<>();
        for (Ask a : open.subList(0, Math.min(6, open.size()))) hot.add(askJson(a, viewer, 10));
        return obj("ask_sets", askSets(), "asks", hot);
    }

    Set<String> friends(User u) {
        Set<String> ids = new LinkedHashSet<>();
        u.weights.forEach((id, w) -> {
            if (w > 0) ids.add(id);
        });
        return ids;
    }

    Object friendSquare(Req r) {
        User u = viewer(r);
        Set<String> friends = u == null ? new LinkedHashSet<>() : friends(u);
        return page(r, "asks", askRows(select(a -> isOpenRoot(a) && !a.anonymous && friends.contains(a.askerId)), u, r), false, -1);
    }

    Object askSet(Req r) {
        String id = r.id("askSetId");
        int n = -1;
        if (id != null && id.length() == 24 && id.startsWith(setId(0).substring(0, 8))) {
            n = (int) Long.parseLong(id.substring(8), 16);
        }
        if (n < 0 || n > CATEGORIES.length) throw err(20404, "问题集不存在");
        return page(r, "asks", askRows(setAsks(n), viewer(r), r), false, -1);
    }

    Object daily(Req r) {
        Ask d = daily();
        if (d == null) return obj("countdown", -1);
        Map<String, Object> out = askJson(d, viewer(r), 10);
        out.put("countdown", secondsToMidnight());
        return out;
    }

    Object home(Req r) {
        User u = viewer(r);
        List<Row> rows = new ArrayList<>();
        if (u != null) {
            Set<String> who = friends(u);
            who.add(u.id);
            int maxLike = r.num("max_like", 10);
            for (Ask a : asks.values()) {
                if (isAnswer(a) && who.contains(a.answererId)) rows.add(statusRow(a, u, maxLike));
            }
        }
        return page(r, "statuses", newestFirst(rows), false, -1);
    }

    Object todo(Req r) {
        User u = viewer(r);
        List<Ask> list = u == null ? new ArrayList<>() : select(a -> a.hasAnswerer && !a.answered && !a.deleted
                && u.id.equals(a.answererId) && !u.hidden.contains(a.id));
        return page(r, "asks", askRows(list, u, r), false, -1);
    }

    /** The time-machine lists: rows at or before now - back_seconds, with the total. */
    Map<String, Object> machine(Req r, List<Ask> list, boolean byAnswer) {
        User viewer = viewer(r);
        long cutoff = now() - r.num("back_seconds", 0) * 1000L;
        List<Row> rows = new ArrayList<>();
        for (Ask a : list) {
            if ((byAnswer ? a.answerTime : a.askTime) <= cutoff) {
                rows.add(askRow(a, byAnswer ? a.answerSeq : a.seq, viewer, r.num("max_like", 10)));
            }
        }
        Map<String, Object> out = page(r, "asks", newestFirst(rows), false, -1);
        out.put("total", rows.size());
        return out;
    }

    Object done(Req r) {
        User u = user(r.id("userId") != null ? r.id("userId") : me(r).id);
        return machine(r, select(a -> isAnswer(a) && u.id.equals(a.answererId)), true);
    }

    Object asked(Req r) {
        User u = user(r.id("userId") != null ? r.id("userId") : me(r).id);
        return machine(r, select(a -> a.originalAskId == null && !a.anonymous && u.id.equals(a.askerId)
                && (!a.hasAnswerer || isAnswer(a))), false);
    }

    Object between(Req r) {
        User me = viewer(r);
        String other = r.id("userId");
        return machine(r, me == null ? new ArrayList<>() : select(a -> {
            Ask q = root(a);
            return isAnswer(a) && !q.anonymous && (me.id.equals(q.askerId) && a.answererId.equals(other)
                    || q.askerId.equals(other) && me.id.equals(a.answererId));
        }), true);
    }

    Object relationships(Req r) {
        User u = viewer(r);
        List<Object> list = new ArrayList<>();
        if (u != null) {
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(u.weights.entrySet());
            entries.sort((a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> e : entries) {
                if (e.getValue() <= 0) continue;
                Map<String, Object> json = userJson(users.get(e.getKey()));
                json.put("weight", e.getValue());
                list.add(json);
            }
        }
        return obj("relationships", list);
    }

    // ---- love

    Object lovers(Req r) {
        User u = me(r);
        List<Object> lovers = new ArrayList<>();
        for (Love l : visibleLovers(u)) lovers.add(userJson(users.get(l.from)));
        long total = loves.stream().filter(l -> l.to.equals(u.id) && l.time < lastTurn(now())).count();
        u.loveSeen = now();
        boolean isToday = day(lastTurn(now())).equals(day(now()));
        return obj("lovers", lovers, "achievement", "累计被示爱 " + total + " 次", "isToday", isToday);
    }

    Object love(Req r) {
        User u = me(r);
        User target = user(r.id("userId"));
        if (target == u) throw err(20302, "不能向自己示爱");
        if (!hasLovePoint(u)) throw err(20301, "今天已经示过爱了，22:00重新获得示爱机会");
        Love l = new Love();
        l.from = u.id;
        l.to = target.id;
        l.time = now();
        loves.add(l);
        raise(u.id, target.id, 3);
        return obj();
    }

    // ---- messages: the first page marks the list read; the page stops where unread ends

    Object messages(Req r, String type) {
        User u = viewer(r);
        if (u == null) return obj("messages", new ArrayList<>());
        boolean first = r.id("cursor") == null;
        if (first) u.boundary.put(type, u.readMark.getOrDefault(type, 0L));
        List<Row> rows = new ArrayList<>();
        for (Msg m : messagesOf(u, type)) {
            Ask a = asks.get(m.askId);
            rows.add(new Row(m.seq, m.id, () -> type.equals("comment")
                    ? obj("_id", m.id, "ask", askJson(a, u, r.num("max_like", 10)), "comment", commentJson(comments.get(m.commentId)))
                    : obj("_id", m.id, "ask", askJson(a, u, r.num("max_like", 10)), "liker", type.equals("like") ? userJson(users.get(m.fromId)) : null)));
        }
        Map<String, Object> out = page(r, "messages", rows, false, u.boundary.getOrDefault(type, 0L));
        if (first || r.bool("is_up")) u.readMark.put(type, seq);
        out.putIfAbsent("needShowMore", false);
        return out;
    }

    // ---- people

    Object search(Req r) {
        User viewer = viewer(r);
        String q = r.id("query");
        List<Row> rows = new ArrayList<>();
        for (User u : users.values()) {
            if (q != null && (u.nickname.toLowerCase().contains(q.toLowerCase())
                    || u.username != null && u.username.toLowerCase().contains(q.toLowerCase()))) {
                rows.add(new Row(u.seq, u.id, () -> userJson(u)));
            }
        }
        return page(r, "users", newestFirst(rows), false, -1);
    }

    Object follow(Req r, boolean follow) {
        User u = me(r);
        List<String> ids = r.list("userIds");
        for (String id : ids) {
            if (follow) u.following.add(user(id).id);
            else u.following.remove(id);
        }
        return obj("userIds", ids);
    }

    Object bindSns(Req r, String sns) {
        User u = me(r);
        String token = r.id(sns + "Token");
        if (sns.equals("weibo")) u.weiboToken = token;
        else u.renrenToken = token;
        if (token == null) return obj();
        List<Object> following = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && (sns.equals("weibo") ? o.weiboToken : o.renrenToken) != null) following.add(userJson(o));
        }
        return obj(sns, obj("nickname", u.nickname), "following", following);
    }
}
