/*
 * Part of the backend stand-in: the in-memory state (seeded from seed.json) and the operations both apps' routes share.
 * Entities are JSON objects; the views add what is computed from the state (counts, follow and favourite flags, the
 * server's own media URLs). A view carries the keys of both apps' beans, which Gson's readers pick from.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.server.BackendServer.ApiError;

final class Store {
    private final BackendServer server;
    final JsonObject seed;
    final List<JsonObject> users = new ArrayList<>(), categories = new ArrayList<>(), videos = new ArrayList<>(),
            comments = new ArrayList<>(), messages = new ArrayList<>(), favorites = new ArrayList<>(), plays = new ArrayList<>(),
            drafts = new ArrayList<>(), materials = new ArrayList<>(), groups = new ArrayList<>(), voiceFavorites = new ArrayList<>();
    /** "fan>idol" pairs with the time the follow was made. */
    final Map<String, Long> follows = new LinkedHashMap<>();
    final Set<String> subscribes = new LinkedHashSet<>();
    /** Every report that arrived, by kind, with its parameters. */
    final Map<String, List<Map<String, String>>> reports = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    /** Ids go on across the servers of one process, as a database's sequence would: a client left from an earlier server never names a later one's object. */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong(20000);
    static final String OSS_HOST = "oss.stand-in.invalid";

    Store(BackendServer server) {
        this.server = server;
        seed = JsonParser.parseReader(new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Map<String, List<JsonObject>> lists = Map.of("users", users, "categories", categories, "videos", videos, "comments", comments,
                "messages", messages, "groups", groups, "plays", plays);
        lists.forEach((k, into) -> seed.getAsJsonArray(k).forEach(e -> into.add(e.getAsJsonObject().deepCopy())));
        for (JsonElement e : seed.getAsJsonArray("follows")) follow(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt());
        comments.forEach(this::commented);
    }

    long id() { return NEXT_ID.incrementAndGet(); }

    static long now() { return System.currentTimeMillis(); }

    String media(String kind, String name) { return server.url() + "/media/" + kind + "/" + name; }

    // ---- users ----

    JsonObject byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        return users.stream().filter(u -> token.equals(s(u, "token"))).findFirst().orElse(null);
    }

    JsonObject user(int uid) {
        return users.stream().filter(u -> u.get("uid").getAsInt() == uid).findFirst().orElseThrow(() -> new ApiError(404, "no such user " + uid));
    }

    int fans(int uid) { return (int) follows.keySet().stream().filter(k -> k.endsWith(">" + uid)).count(); }

    int idols(int uid) { return (int) follows.keySet().stream().filter(k -> k.startsWith(uid + ">")).count(); }

    boolean follows(int fan, int idol) { return follows.containsKey(fan + ">" + idol); }

    List<JsonObject> videosOf(int uid) { return sorted(videos, v -> i(v, "uid") == uid); }

    /** The videos of a user that a viewer sees: all to the user, the open ones to others. */
    List<JsonObject> videosOf(int uid, int viewer) { return sorted(videos, v -> i(v, "uid") == uid && (uid == viewer || open(v))); }

    String avatar(JsonObject u) { return u.has("avatarUrl") ? s(u, "avatarUrl") : media("avatar", "u" + i(u, "uid") + ".png"); }

    /** A user as another (viewer, 0 = nobody) sees it. */
    JsonObject userView(JsonObject u, int viewer) {
        int uid = i(u, "uid");
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("id", uid);
        o.addProperty("nickName", s(u, "nickName"));
        o.addProperty("avatarUrl", avatar(u));
        o.addProperty("gender", i(u, "sex"));
        o.addProperty("sex", i(u, "sex"));
        o.addProperty("ageRegionCode", i(u, "ageRegionCode"));
        o.addProperty("tagNames", s(u, "tagNames"));
        o.addProperty("introduction", s(u, "introduction"));
        o.addProperty("fans", fans(uid));
        o.addProperty("idols", idols(uid));
        o.addProperty("videos", videosOf(uid, viewer).size());
        o.addProperty("playCountTotal", videosOf(uid).stream().mapToInt(v -> i(v, "playCount")).sum());
        boolean followed = follows(viewer, uid), both = followed && follows(uid, viewer);
        o.addProperty("followed", followed);
        o.addProperty("isFollowed", followed);
        o.addProperty("bothFollow", both);
        o.addProperty("isBothFollow", both);
        o.addProperty("subscribeStatus", subscribes.contains(viewer + ">" + uid) ? 1 : 0);
        o.addProperty("gmtCreateTimestamp", l(u, "gmtCreateTimestamp"));
        o.addProperty("status", 0);
        return o;
    }

    /** The logged-in user's own record: the view plus its token and WeChat ids. */
    JsonObject account(JsonObject u) {
        JsonObject o = userView(u, i(u, "uid"));
        o.addProperty("accessToken", s(u, "token"));
        o.addProperty("token", s(u, "token"));
        o.addProperty("openId", s(u, "openId"));
        o.addProperty("unionId", s(u, "unionid"));
        o.addProperty("unionid", s(u, "unionid"));
        o.addProperty("lastLoginTimestamp", l(u, "lastLoginTimestamp"));
        o.addProperty("phoneNumber", s(u, "phoneNumber"));
        return o;
    }

    /** WeChat: the code ("code-" and the account) is traded for an access token of an openid derived from the code, or of the
     *  account itself when it is a user's openId (so a seed user, e.g. o-seed-1001, can sign in). */
    JsonObject wxAccessToken(String code) {
        JsonObject o = new JsonObject();
        if (code == null) { o.addProperty("errcode", 41008); o.addProperty("errmsg", "missing code"); return o; }
        String account = code.replaceFirst("^code-", "");
        String openid = users.stream().anyMatch(u -> account.equals(s(u, "openId"))) ? account : "o" + Integer.toHexString(code.hashCode()), token = "wxat-" + id();
        wxTokens.put(token, openid);
        o.addProperty("access_token", token);
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", "wxrt-" + id());
        o.addProperty("openid", openid);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", "u" + openid);
        return o;
    }

    JsonObject wxUserInfo(String token, String openid) {
        JsonObject o = new JsonObject();
        if (openid == null || !openid.equals(wxTokens.get(token))) { o.addProperty("errcode", 40001); o.addProperty("errmsg", "invalid credential"); return o; }
        o.addProperty("openid", openid);
        o.addProperty("nickname", "微信用户" + openid.substring(1, Math.min(5, openid.length())));
        o.addProperty("sex", 1);
        o.addProperty("province", "Guangdong");
        o.addProperty("city", "Shenzhen");
        o.addProperty("country", "CN");
        o.addProperty("headimgurl", media("avatar", openid + ".png"));
        o.addProperty("unionid", "u" + openid);
        return o;
    }

    /** The app's login: finds or creates the user of the WeChat ids (a new one takes WeChat's name and avatar; an existing one keeps its
     *  profile) and hands out a fresh token. */
    JsonObject login(String unionid, String openId, String nickName, String avatarUrl) {
        JsonObject u = users.stream().filter(x -> unionid.equals(s(x, "unionid")) || openId.equals(s(x, "openId"))).findFirst().orElse(null);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("uid", (int) id());
            u.addProperty("unionid", unionid);
            u.addProperty("openId", openId);
            u.addProperty("sex", 0);
            u.addProperty("gmtCreateTimestamp", now());
            users.add(u);
            if (nickName != null) u.addProperty("nickName", nickName);
            if (avatarUrl != null) u.addProperty("avatarUrl", avatarUrl);
        }
        u.addProperty("token", "tk-" + i(u, "uid") + "-" + id());
        u.addProperty("lastLoginTimestamp", now());
        return account(u);
    }

    void logout(JsonObject u) { u.remove("token"); }

    void follow(int fan, int idol) {
        if (fan == idol) throw new ApiError(1, "cannot follow oneself");
        // the fans message shows (and opens) the idol's newest video, as every message of that list does
        if (follows.putIfAbsent(fan + ">" + idol, now()) == null)
            message(idol, 1, 101, fan, videosOf(idol).stream().mapToLong(v -> l(v, "id")).findFirst().orElse(0));
    }

    void unfollow(int fan, int idol) { follows.remove(fan + ">" + idol); }

    /** The users a user follows (idols=true) or who follow it, newest follow first. */
    List<JsonObject> relations(int uid, boolean idols, int viewer) {
        return follows.entrySet().stream().filter(e -> idols ? e.getKey().startsWith(uid + ">") : e.getKey().endsWith(">" + uid))
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(e -> {
                    String[] p = e.getKey().split(">");
                    JsonObject o = userView(user(Integer.parseInt(idols ? p[1] : p[0])), viewer);
                    o.addProperty("lastTimestamp", e.getValue());
                    o.addProperty("followedTimestamp", e.getValue());
                    return o;
                }).collect(Collectors.toList());
    }

    // ---- videos ----

    JsonObject video(long id) {
        return videos.stream().filter(v -> l(v, "id") == id).findFirst().orElseThrow(() -> new ApiError(404, "no such video " + id));
    }

    /** Matching entities, newest first. */
    static List<JsonObject> sorted(List<JsonObject> all, Predicate<JsonObject> which) {
        return all.stream().filter(which).sorted(Comparator.comparingLong((JsonObject o) -> l(o, "ts")).reversed()).collect(Collectors.toList());
    }

    /** The part of a newest-first list older than lastTimestamp (0 = from the start). */
    static List<JsonObject> before(List<JsonObject> list, long lastTimestamp, int pageSize) {
        return list.stream().filter(o -> lastTimestamp <= 0 || l(o, "lastTimestamp", "ts") < lastTimestamp).limit(Math.max(pageSize, 0))
                .collect(Collectors.toList());
    }

    String objectUrl(String key) { return server.url() + "/" + Media.BUCKET + "/" + key; }

    String coverUrl(JsonObject v) {
        String key = s(v, "coverImgPath");
        return key.isEmpty() ? media("cover", "v" + l(v, "id") + ".png") : key.startsWith("http") ? key : objectUrl(key);
    }

    String videoUrl(JsonObject v) {
        String key = s(v, "videoPath");
        return key.isEmpty() ? media("video", "v" + l(v, "id") + ".mp4") : key.startsWith("http") ? key : objectUrl(key);
    }

    boolean favorited(int uid, long videoId) { return favorites.stream().anyMatch(f -> i(f, "uid") == uid && l(f, "videoId") == videoId); }

    JsonObject videoView(JsonObject v, int viewer) {
        long id = l(v, "id"), ts = l(v, "ts");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("videoId", id);
        o.addProperty("uid", i(v, "uid"));
        o.addProperty("title", s(v, "title"));
        o.addProperty("descr", s(v, "descr"));
        o.addProperty("categoryId", i(v, "categoryId"));
        o.addProperty("width", i(v, "width"));
        o.addProperty("height", i(v, "height"));
        o.addProperty("totalTime", i(v, "totalTime"));
        o.addProperty("rotate", "0");
        o.addProperty("fileExtensions", "mp4");
        String cover = coverUrl(v);
        JsonObject c = new JsonObject();
        c.addProperty("coverImgPath", cover);
        c.addProperty("thumbnailImagePath", cover);
        c.addProperty("width", v.has("coverImgWidth") ? i(v, "coverImgWidth") : 320);
        c.addProperty("height", v.has("coverImgHeight") ? i(v, "coverImgHeight") : 180);
        o.add("coverImg", c);
        o.addProperty("coverImgPath", cover);
        o.addProperty("thumbnailImagePath", cover);
        o.addProperty("shareImgPath", cover);
        o.addProperty("videoCoverSnapshotPath", cover);
        o.addProperty("videoPath", videoUrl(v));
        o.addProperty("gmtCreateTimestamp", ts);
        o.addProperty("gmtModifiedTimestamp", ts);
        o.addProperty("gmtCreate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts)));
        int days = (int) Math.max(0, (now() - ts) / 86_400_000L);
        o.addProperty("sendBeforeDay", days);
        o.addProperty("playBeforeDay", days); // a play record's video carries the time it was played as its ts
        o.addProperty("gmtCreateDescr", days == 0 ? "今天" : days + "天前");
        o.addProperty("lastTimestamp", ts);
        o.addProperty("playCount", i(v, "playCount"));
        o.addProperty("shareCount", i(v, "shareCount"));
        o.addProperty("shareCountFriend", i(v, "shareCountFriend"));
        o.addProperty("favoriteds", (int) favorites.stream().filter(f -> l(f, "videoId") == id).count());
        o.addProperty("favorited", favorited(viewer, id));
        o.addProperty("commentCount", (int) comments.stream().filter(x -> l(x, "videoId") == id).count());
        o.addProperty("status", 1);
        o.addProperty("transcodeStatus", 3);
        o.addProperty("auditStatus", 0);
        o.addProperty("viewStatus", v.has("viewStatus") ? i(v, "viewStatus") : 1);
        if (v.has("projectId")) {
            JsonObject p = new JsonObject();
            p.addProperty("projectId", s(v, "projectId"));
            p.addProperty("canReproduce", 1);
            p.addProperty("reProduceVideoFlag", 1);
            p.addProperty("reProduceCount", (int) videos.stream().filter(x -> s(v, "projectId").equals(s(x, "parentProjectId"))).count());
            o.add("produceProjectDataV2", p);
        }
        o.add("user", userView(user(i(v, "uid")), viewer));
        return o;
    }

    List<JsonObject> videoViews(List<JsonObject> list, int viewer) { return list.stream().map(v -> videoView(v, viewer)).collect(Collectors.toList()); }

    /** Videos of a category and of its child categories, newest first. */
    List<JsonObject> categoryVideos(int categoryId) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(categoryId);
        for (JsonObject c : categories) if (i(c, "categoryId") == categoryId || ids.contains(i(c, "parentId"))) ids.add(i(c, "categoryId"));
        return sorted(videos, v -> (ids.contains(i(v, "categoryId")) || categoryId <= 0) && open(v));
    }

    /** A video everyone may see: not 分享可见 (viewStatus 4) or 私密 (5), as the app's visibility choice has it. */
    static boolean open(JsonObject v) { return i(v, "viewStatus") != 4 && i(v, "viewStatus") != 5; }

    /** Videos like the given one: same category first, then the others, most played first; never the video itself. */
    List<JsonObject> recommend(long videoId) {
        int cat = videos.stream().filter(v -> l(v, "id") == videoId).mapToInt(v -> i(v, "categoryId")).findFirst().orElse(-1);
        return videos.stream().filter(v -> l(v, "id") != videoId)
                .sorted(Comparator.comparing((JsonObject v) -> i(v, "categoryId") != cat).thenComparing(v -> -i(v, "playCount")))
                .collect(Collectors.toList());
    }

    List<JsonObject> search(List<JsonObject> all, String keyword, String... keys) {
        String k = keyword.toLowerCase();
        return all.stream().filter(o -> { for (String key : keys) if (s(o, key).toLowerCase().contains(k)) return true; return false; })
                .collect(Collectors.toList());
    }

    /** Videos of the users a user follows, newest first. */
    List<JsonObject> followedVideos(int uid) { return sorted(videos, v -> follows(uid, i(v, "uid"))); }

    /** A posted video: the object keys the app uploaded to OSS, or the server's placeholders. */
    JsonObject addVideo(int uid, Map<String, String> p) {
        JsonObject v = new JsonObject();
        v.addProperty("id", (int) id());
        v.addProperty("uid", uid);
        v.addProperty("ts", now());
        for (String k : new String[]{"title", "descr", "videoPath", "coverImgPath", "projectId"}) if (p.get(k) != null) v.addProperty(k, p.get(k));
        for (String k : new String[]{"totalTime", "width", "height", "coverImgWidth", "coverImgHeight", "viewStatus", "videoCollectionId", "categoryId"})
            if (p.get(k) != null && !p.get(k).isEmpty()) {
                try { v.addProperty(k, (int) Double.parseDouble(p.get(k))); } catch (NumberFormatException e) { throw new ApiError(1, "bad parameter " + k); }
            }
        videos.add(v);
        return v;
    }

    void favorite(int uid, long videoId, long groupId) {
        JsonObject v = video(videoId);
        if (!favorites.removeIf(f -> i(f, "uid") == uid && l(f, "videoId") == videoId)) message(i(v, "uid"), 2, 201, uid, videoId);
        JsonObject f = new JsonObject();
        f.addProperty("uid", uid);
        f.addProperty("videoId", videoId);
        f.addProperty("favoriteId", groupId);
        f.addProperty("ts", now());
        favorites.add(f);
    }

    void unfavorite(int uid, long videoId) { favorites.removeIf(f -> i(f, "uid") == uid && l(f, "videoId") == videoId); }

    /** A user's favourite videos (of one group, or all with groupId <= 0), newest favourite first, as videos stamped with that time. */
    List<JsonObject> favoriteVideos(int uid, long groupId) {
        return stamped(sorted(favorites, f -> i(f, "uid") == uid && (groupId <= 0 || l(f, "favoriteId") == groupId)));
    }

    void played(int uid, long videoId) {
        video(videoId);
        plays.removeIf(x -> i(x, "uid") == uid && l(x, "videoId") == videoId);
        JsonObject x = new JsonObject();
        x.addProperty("uid", uid);
        x.addProperty("videoId", videoId);
        x.addProperty("ts", now());
        plays.add(x);
        JsonObject v = video(videoId);
        v.addProperty("playCount", i(v, "playCount") + 1);
    }

    List<JsonObject> playedVideos(int uid) { return stamped(sorted(plays, x -> i(x, "uid") == uid)); }

    /** The videos of (uid, videoId, ts) records, each carrying the record's time as its own ts. */
    private List<JsonObject> stamped(List<JsonObject> records) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records) {
            JsonObject v = videos.stream().filter(x -> l(x, "id") == l(r, "videoId")).findFirst().orElse(null);
            if (v == null) continue;
            v = v.deepCopy();
            v.addProperty("ts", l(r, "ts"));
            out.add(v);
        }
        return out;
    }

    /** An OSS upload token: STS fields, the server itself as endpoint, and a fresh object key under the user. */
    JsonObject stsToken(int uid, int type, int fileType) {
        String ext = new String[]{"bin", "png", "mp4", "mp3", "bin", "gif"}[fileType >= 1 && fileType <= 5 ? fileType : 0];
        String key = (type == 1 ? "video/" : "user/") + uid + "/" + id() + "." + ext;
        JsonObject o = new JsonObject();
        o.addProperty("accessKeyId", "STS.stand-in");
        o.addProperty("accessKeySecret", "stand-in-secret");
        o.addProperty("securityToken", "stand-in-token");
        o.addProperty("expiration", java.time.Instant.ofEpochMilli(now() + 3_600_000L).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        // a host name that resolves nowhere: the OSS SDK takes every host that resolves for an IP under Robolectric and
        // then wants a configured Host header; it puts the object at /<key> of that host (as for a bound domain), and
        // reaches it through the HTTP proxy setting (http.proxyHost/http.proxyPort = this server's OssFront)
        String endPoint = "http://" + OSS_HOST;
        o.addProperty("endPoint", endPoint);
        o.addProperty("endpoint", endPoint);
        o.addProperty("bucket", Media.BUCKET);
        o.addProperty("bucketName", Media.BUCKET);
        o.addProperty("fileName", key);
        o.addProperty("objectKey", key);
        o.addProperty("fileUrl", objectUrl(key));
        o.addProperty("cdnHost", server.url() + "/" + Media.BUCKET + "/");
        o.addProperty("uploadDomain", objectUrl("")); // melrevo's OssToken: uploadDomain + objectKey
        return o;
    }

    // ---- comments, messages, reports ----

    JsonObject comment(JsonObject c, int viewer) {
        JsonObject o = c.deepCopy();
        JsonObject u = user(i(c, "uid"));
        o.addProperty("id", s(c, "commentId"));
        o.addProperty("nickName", s(u, "nickName"));
        o.addProperty("avatarUrl", avatar(u));
        o.addProperty("commentTime", l(c, "ts"));
        o.addProperty("praiseCount", c.has("praised") ? c.getAsJsonArray("praised").size() : 0);
        o.addProperty("praised", c.has("praised") && c.getAsJsonArray("praised").contains(new com.google.gson.JsonPrimitive(viewer)));
        o.addProperty("replyCount", (int) comments.stream().filter(x -> s(c, "commentId").equals(s(x, "topCommentId"))).count());
        return o;
    }

    JsonObject addComment(int uid, long videoId, String content, String topCommentId, String repliedCommentId) {
        video(videoId);
        JsonObject c = new JsonObject();
        c.addProperty("commentId", "c" + id());
        c.addProperty("videoId", videoId);
        c.addProperty("uid", uid);
        c.addProperty("content", content);
        c.addProperty("ts", now());
        if (topCommentId != null) {
            JsonObject replied = comments.stream().filter(x -> s(x, "commentId").equals(repliedCommentId)).findFirst().orElse(null);
            c.addProperty("topCommentId", topCommentId);
            if (replied != null) {
                c.addProperty("repliedUid", i(replied, "uid"));
                c.addProperty("repliedNickName", s(user(i(replied, "uid")), "nickName"));
            }
        }
        comments.add(c);
        commented(c);
        return comment(c, uid);
    }

    JsonObject commentById(String id) {
        return comments.stream().filter(x -> s(x, "commentId").equals(id)).findFirst().orElseThrow(() -> new ApiError(404, "no such comment"));
    }

    // Messages, made by what users do: type 1 fans (101 a follow), 2 likes (201 of a video, 202 of a comment), 3 shares
    // (301), 4 comments (401 on a video, 402 a reply), 5 notices (5xx, from the seed).

    /** A message to a user about what another did on a video (0 = none); none about one's own doing. */
    void message(int to, int type, int subType, int from, long videoId) {
        if (to == from) return;
        JsonObject m = new JsonObject();
        m.addProperty("msgId", id());
        m.addProperty("uid", to);
        m.addProperty("msgType", type);
        m.addProperty("msgSubType", subType);
        m.addProperty("fromUid", from);
        if (videoId != 0) m.addProperty("relVideoId", videoId);
        m.addProperty("readStatus", 0);
        m.addProperty("ts", now());
        messages.add(m);
    }

    /** A comment tells the video's owner, a reply also the one replied to. */
    void commented(JsonObject c) {
        long videoId = l(c, "videoId");
        int owner = i(video(videoId), "uid"), uid = i(c, "uid");
        message(owner, 4, c.has("topCommentId") ? 402 : 401, uid, videoId);
        if (c.has("repliedUid") && i(c, "repliedUid") != owner) message(i(c, "repliedUid"), 4, 402, uid, videoId);
    }

    String report(String kind, Map<String, String> params) {
        reports.computeIfAbsent(kind, k -> new ArrayList<>()).add(new HashMap<>(params));
        return "";
    }

    // ---- helpers ----

    static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static int i(JsonObject o, String k) { return (int) l(o, k); }

    static long l(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0; }

    static long l(JsonObject o, String k, String alt) { return o.has(k) ? l(o, k) : l(o, alt); }

    static JsonArray array(List<? extends JsonElement> list) { JsonArray a = new JsonArray(); list.forEach(a::add); return a; }
}
