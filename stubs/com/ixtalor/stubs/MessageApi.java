package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's messages and customer service, not the real service: notices, activities and the
 * FAQ come from seed-msg.json; which of them each user has read, and the feedback that users send
 * (with the replies a test adds), are kept in memory. Answers getMessageList, getMessageDet,
 * getSysActivity, getSysActivityDet, getFeedBack, getFeedBackDet, getQuestionType, getQuestion,
 * getQuestionContent, basicConfig and subOpinion.
 *
 * <p>A detail's content is the address of a page that the SDK loads in a WebView; the seed gives
 * addresses on the reserved sdk.example domain, which nothing fetches under Robolectric. The
 * contact icons are left empty, so the dialog shows its placeholder.
 */
public final class MessageApi {

    /** Rows of one page of a list. */
    static final int PAGE_SIZE = 10;

    /** One feedback a user sent, and the reply to it (null before a test adds one). */
    public static final class Opinion {
        public int id;
        public String message;
        public String createtime;
        public String reply;
        public String replyTime;
        /** The user opened the reply. */
        public boolean read;
    }


    private final JSONObject seed;
    /** Per user id: the notices ("notice:<id>") and activities ("activity:<id>") read. */
    private final Map<Integer, Set<String>> read = new HashMap<>();
    private final Map<Integer, List<Opinion>> opinions = new HashMap<>();
    private int nextOpinionId = 1;

    MessageApi(StubServer server) {
        seed = StubServer.seed("seed-msg.json");
        server.onUser("getMessageList", (user, params) -> articles(user, "notices", "notice", params));
        server.onUser("getMessageDet", (user, params) -> article(user, "notices", "notice", params.get("article_id")));
        server.onUser("getSysActivity", (user, params) -> articles(user, "activities", "activity", params));
        server.onUser("getSysActivityDet", (user, params) -> article(user, "activities", "activity", params.get("article_id")));
        server.onUser("getFeedBack", this::feedbackList);
        server.onUser("getFeedBackDet", this::feedbackDetail);
        server.onUser("subOpinion", (user, params) -> {
            addOpinion(user, params.getOrDefault("message", ""));
            return StubServer.ok("提交成功", null);
        });
        server.onUser("getQuestionType", (user, params) ->
                StubServer.ok(new JSONObject().put("list", seed.getJSONArray("questionTypes"))));
        server.onUser("getQuestion", this::questions);
        server.onUser("getQuestionContent", (user, params) -> {
            JSONObject question = find(seed.getJSONArray("questions"), params.get("question_id"));
            return question == null ? StubServer.fail(0, "问题不存在") : StubServer.ok(detail(question));
        });
        server.onUser("basicConfig", (user, params) -> StubServer.ok(seed.getJSONObject("contact")));
    }

    /** This area of the given server, for a test. */
    public static MessageApi of(StubServer server) {
        return server.area(MessageApi.class);
    }

    /** The feedback this user sent, oldest first. */
    public synchronized List<Opinion> opinions(AccountApi.User user) {
        return new ArrayList<>(opinions.computeIfAbsent(user.id, id -> new ArrayList<>()));
    }

    /** What the message tab's three dots count for this user: unread notices, activities and replies. */
    public synchronized int unread(AccountApi.User user) throws Exception {
        int unread = 0;
        for (String[] list : new String[][]{{"notices", "notice"}, {"activities", "activity"}}) {
            JSONArray all = seed.getJSONArray(list[0]);
            for (int i = 0; i < all.length(); i++) {
                unread += isRead(user, list[1], all.getJSONObject(i).getInt("id")) ? 0 : 1;
            }
        }
        for (Opinion opinion : opinions(user)) {
            unread += opinion.reply != null && !opinion.read ? 1 : 0;
        }
        return unread;
    }

    /** Customer service answers a feedback; the reply is unread until the user opens it. */
    public synchronized void reply(Opinion opinion, String text) {
        opinion.reply = text;
        opinion.replyTime = now();
        opinion.read = false;
    }

    // ---- notices and activities ----

    /** data.list of one page, with total and readTotal of the whole list (the tab's dot). */
    private synchronized String articles(AccountApi.User user, String list, String kind, Map<String, String> params) throws Exception {
        JSONArray all = seed.getJSONArray(list);
        JSONArray rows = new JSONArray();
        int readTotal = 0;
        int first = (page(params) - 1) * PAGE_SIZE;
        for (int i = 0; i < all.length(); i++) {
            JSONObject article = all.getJSONObject(i);
            boolean isRead = isRead(user, kind, article.getInt("id"));
            readTotal += isRead ? 1 : 0;
            if (i >= first && i < first + PAGE_SIZE) {
                rows.put(new JSONObject()
                        .put("id", article.getInt("id"))
                        .put("title", article.getString("title"))
                        .put("createtime", article.getString("createtime"))
                        .put("is_read", isRead ? 1 : 0));
            }
        }
        return StubServer.ok(new JSONObject().put("list", rows).put("total", all.length()).put("readTotal", readTotal));
    }

    /** The detail of one notice or activity; reading it marks it read for the user. */
    private synchronized String article(AccountApi.User user, String list, String kind, String id) throws Exception {
        JSONObject article = find(seed.getJSONArray(list), id);
        if (article == null) {
            return StubServer.fail(0, "内容不存在");
        }
        read.computeIfAbsent(user.id, key -> new HashSet<>()).add(kind + ":" + article.getInt("id"));
        return StubServer.ok(detail(article));
    }

    private boolean isRead(AccountApi.User user, String kind, int id) {
        Set<String> done = read.get(user.id);
        return done != null && done.contains(kind + ":" + id);
    }

    // ---- feedback ----

    /** Stores a feedback of this user, as subOpinion does; a test may add one the same way. */
    public synchronized Opinion addOpinion(AccountApi.User user, String message) {
        Opinion opinion = new Opinion();
        opinion.id = nextOpinionId++;
        opinion.message = message;
        opinion.createtime = now();
        opinions.computeIfAbsent(user.id, id -> new ArrayList<>()).add(opinion);
        return opinion;
    }

    /** data.opinionList, newest first; total and readTotal count the replies and those read. */
    private synchronized String feedbackList(AccountApi.User user, Map<String, String> params) throws Exception {
        List<Opinion> all = opinions(user);
        JSONArray rows = new JSONArray();
        int total = 0;
        int readTotal = 0;
        int first = (page(params) - 1) * PAGE_SIZE;
        for (int i = 0; i < all.size(); i++) {
            Opinion opinion = all.get(all.size() - 1 - i);
            boolean replied = opinion.reply != null;
            total += replied ? 1 : 0;
            readTotal += replied && opinion.read ? 1 : 0;
            if (i >= first && i < first + PAGE_SIZE) {
                rows.put(new JSONObject()
                        .put("id", opinion.id)
                        .put("message", opinion.message)
                        .put("status", replied ? 1 : 0)
                        .put("createtime", opinion.createtime)
                        .put("is_read", opinion.read ? 1 : 0));
            }
        }
        return StubServer.ok(new JSONObject().put("opinionList", rows).put("total", total).put("readTotal", readTotal));
    }

    /** The feedback and its reply; opening it marks the reply read. */
    private synchronized String feedbackDetail(AccountApi.User user, Map<String, String> params) throws Exception {
        for (Opinion opinion : opinions(user)) {
            if (String.valueOf(opinion.id).equals(params.get("opinion_id"))) {
                if (opinion.reply != null) {
                    opinion.read = true;
                }
                return StubServer.ok(new JSONObject()
                        .put("message", opinion.message)
                        .put("createtime", opinion.createtime)
                        .put("reply_message", opinion.reply == null ? "" : opinion.reply)
                        .put("reply_createtime", opinion.replyTime == null ? "" : opinion.replyTime));
            }
        }
        return StubServer.fail(0, "反馈不存在");
    }

    // ---- FAQ ----

    private String questions(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONArray all = seed.getJSONArray("questions");
        JSONArray rows = new JSONArray();
        int first = (page(params) - 1) * PAGE_SIZE;
        int index = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject question = all.getJSONObject(i);
            if (String.valueOf(question.getInt("type_id")).equals(params.get("type_id"))) {
                if (index >= first && index < first + PAGE_SIZE) {
                    rows.put(new JSONObject().put("id", question.getInt("id")).put("title", question.getString("title")));
                }
                index++;
            }
        }
        return StubServer.ok(new JSONObject().put("list", rows));
    }

    // ---- helpers ----

    private static JSONObject detail(JSONObject item) throws Exception {
        return new JSONObject()
                .put("title", item.getString("title"))
                .put("createtime", item.getString("createtime"))
                .put("content", item.getString("content"));
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static int page(Map<String, String> params) {
        try {
            return Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

}
