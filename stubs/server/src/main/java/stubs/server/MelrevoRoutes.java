/*
 * Part of the backend stand-in: the paths of melrevo's RequestApi and UserApi (under /appvideo/ and /longvideoapi/).
 * The UserApi paths that cytelix's UserApi/RequestApi share (login, collections, favourite groups, video/send, push,
 * logout) are served from here for both apps.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Route;

import static stubs.server.BackendServer.page;
import static stubs.server.Store.before;
import static stubs.server.Store.i;
import static stubs.server.Store.l;
import static stubs.server.Store.s;

/**
 * Maps request path names to handlers that read parameters from a Req, using defaults where a
 * parameter is absent, then read or change the lists held in the shared Store and return JSON
 * views. Because a later put replaces an earlier one, the second followUser and unFollowUser
 * handlers are the ones served, and they throw codes 2001 and 2002. Collections and favourite
 * folders share one list, told apart by a kind field, and groupView writes each name, count and
 * cover under two field names. On paths under /appvideo/, groups puts a fixed group first.
 */
final class MelrevoRoutes {
    private final Store st;

    MelrevoRoutes(Store st) { this.st = st; }

    void register(Map<String, Route> m) {
        // ---- UserApi (also cytelix's) ----
        m.put("login/wx/app", r -> st.login(r.need("unionid"), r.need("openId"), r.str("nickName", null), r.str("avatarUrl", null)));
        m.put("logout/app", r -> { st.logout(r.user()); return ""; });
        m.put("push/device/addOrUpdate", r -> st.report("pushDevice", r.p));
        m.put("push/action/report", r -> st.report("pushAction", r.p));
        m.put("user/info/addMockData", r -> { cancel(r); st.report("mockData", r.p); return true; });
        m.put("videoCollection/loadUserVideoCollections", r -> groups(r, "collection"));
        m.put("videoFavorite/loadUserVideoFavorites", r -> groups(r, "favorite"));
        m.put("videoCollection/saveOrUpdateVideoCollection", r -> saveGroup(r, "collection", r.need("collectionName")));
        m.put("videoFavorite/saveOrUpdateVideoFavorite", r -> saveGroup(r, "favorite", r.need("favoriteName")));
        m.put("videoCollection/deleteVideoCollection", r -> deleteGroup(r, "collection"));
        m.put("videoFavorite/deleteVideoFavorite", r -> deleteGroup(r, "favorite"));
        m.put("video/loadLatelyVideosByCollectionId", r -> st.videoViews(before(collectionVideos(r), r.l("lastTimestamp", 0), r.i("pageSize", 20)), viewer(r)));
        m.put("video/loadHotVideosByCollectionId", r -> st.videoViews(page(hot(collectionVideos(r)), r.i("pageNo", 1), r.i("pageSize", 20)), viewer(r)));
        m.put("video/send", r -> st.videoView(st.addVideo(r.uid(), r.p), r.uid()));
        m.put("video/getCoverImagePaths", this::coverFrames);

        // ---- RequestApi ----
        m.put("getVideoCategoryList", r -> categories("melrevo"));
        m.put("getVideoList", r -> st.videoViews(page(st.categoryVideos(r.i("tagId", 0)), r.i("pageNo", 1), r.i("pageSize", 20)), viewer(r)));
        m.put("getCategoryVideoList", r -> categoryPage(r, "categoryFilterParam", "pageNo"));
        m.put("getUserLatestVideos", r -> st.videoViews(before(userVideos(r), r.l("lastTimestamp", 0), r.i("pageSize", 20)), viewer(r)));
        m.put("getUserHotVideos", r -> st.videoViews(page(hot(userVideos(r)), r.i("pageNumber", 1), r.i("pageSize", 20)), viewer(r)));
        m.put("favoriteVideo", r -> {
            long group = r.l("favoriteId", 0), video = r.l("videoId", 0);
            // without a group: into the default group (1003 when it is a favourite already); with one: into (or over to) that group
            if (group <= 0 && st.favorited(r.uid(), video)) throw new ApiError(1003, "已经收藏过了");
            if (group <= 0) group = l(defaultFavoriteGroup(r.uid()), "id");
            else group(r.uid(), group, "favorite");
            st.favorite(r.uid(), video, group);
            JsonObject o = new JsonObject();
            o.addProperty("videoId", video);
            o.addProperty("id", group);
            o.addProperty("collectionName", group > 0 ? s(group(r.uid(), group, "favorite"), "name") : "");
            return o;
        });
        m.put("unFavoriteVideo", r -> {
            if (!st.favorited(r.uid(), r.l("videoId", 0))) throw new ApiError(1004, "还没有收藏");
            st.unfavorite(r.uid(), r.l("videoId", 0));
            return "";
        });
        m.put("followUser", r -> { st.follow(r.uid(), i(st.user(r.i("targetUid", 0)), "uid")); return ""; });
        m.put("unFollowUser", r -> { st.unfollow(r.uid(), r.i("targetUid", 0)); return ""; });
        m.put("searchKeyword", r -> searchAll(r));
        m.put("searchVideo", r -> searchVideos(r));
        m.put("searchUser", r -> searchUsers(r));
        m.put("getFollowedVideoList", r -> st.videoViews(before(st.followedVideos(r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)), r.uid()));
        m.put("getUserIdols", r -> st.relations(r.uid(), true, r.uid()));
        m.put("getHomepagehead", r -> st.userView(st.user(target(r)), viewer(r)));
        m.put("getFavoriteVideos", r -> st.videoViews(before(st.favoriteVideos(r.uid(), r.l("favoriteId", 0)), r.l("lastTimestamp", 0), r.i("pageSize", 20)), r.uid()));
        m.put("getRecommendUserTags", r -> st.seed.get("userTags"));
        m.put("getRecommendUserList", this::recommendUsers);
        m.put("getVideoBeanById", r -> st.videoView(st.video(r.l("videoId", 0)), viewer(r)));
        m.put("getVideoDetail", r -> st.videoView(st.video(r.l("videoId", 0)), viewer(r)));
        m.put("addVideoPlayRecord", r -> { played(r); return ""; });
        m.put("videoPlayRecordList", r -> st.videoViews(before(st.playedVideos(r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)), r.uid()));
        m.put("getVideoMomentCover", r -> st.coverUrl(st.video(r.l("videoId", 0))));
        m.put("getReportReasons", r -> st.seed.get("reportReasons"));
        m.put("reportVideo", r -> { st.video(r.l("videoId", 0)); r.need("reason"); return st.report("video", r.p); });
        m.put("reportVideoBrowse", r -> st.report("browse", r.p));
        m.put("updateUserInfo", r -> updateUser(r));
        m.put("getUserMainShareMomentCover", r -> st.avatar(st.user(target(r))));
        m.put("getUserMainShareWechatCover", r -> st.avatar(st.user(target(r))));
        m.put("reportVideoShareWechatAction", r -> shared(r, "shareWechat", "shareCountFriend"));
        m.put("getOssTempToken", r -> st.stsToken(r.uid(), r.i("type", 2), r.i("fileType", 1)));
        m.put("getVideoSimpleDetail", r -> simpleDetail(r));
        m.put("updateVideo", r -> { updateVideo(r); return ""; });
        m.put("deleteVideo", r -> { deleteVideo(r); return ""; });
        m.put("getWechatShareInfo", r -> shareInfo(r));
        m.put("getMomentShareInfo", r -> st.videoUrl(st.video(r.l("videoId", 0))));
        m.put("getSearchHotWords", r -> hotWords().stream().map(w -> { JsonObject o = new JsonObject(); o.addProperty("hotWord", w); return o; })
                .collect(Collectors.toList()));
        m.put("getSplashPicture", r -> splash(r.l("currentDate", Store.now())));
        m.put("videoRealPlayReport", r -> st.report("realPlay", r.p));
        m.put("videoActionReport", r -> r.str("businessType", "").equals("videoShareH5") ? shared(r, "action", "shareCount") : st.report("action", r.p));

        // ---- follow (me-detail): the codes the app handles, 2001 already followed, 2002 not followed (these replace the plain two above) ----
        m.put("followUser", r -> {
            int idol = i(st.user(r.i("targetUid", 0)), "uid");
            if (st.follows(r.uid(), idol)) throw new ApiError(2001, "已经关注过了");
            st.follow(r.uid(), idol);
            return "";
        });
        m.put("unFollowUser", r -> {
            if (!st.follows(r.uid(), r.i("targetUid", 0))) throw new ApiError(2002, "还没有关注");
            st.unfollow(r.uid(), r.i("targetUid", 0));
            return "";
        });
    }

    static int viewer(Req r) { JsonObject u = r.userOrNull(); return u == null ? 0 : i(u, "uid"); }

    /** targetUid, where -1 or absent means the logged-in user. */
    static int target(Req r) { int t = r.i("targetUid", -1); return t <= 0 ? r.uid() : t; }

    static List<JsonObject> hot(List<JsonObject> list) {
        return list.stream().sorted(Comparator.comparingInt((JsonObject v) -> -i(v, "playCount"))).collect(Collectors.toList());
    }

    List<JsonObject> userVideos(Req r) {
        long excluded = r.l("excluedVideoId", -1);
        return st.videosOf(target(r), viewer(r)).stream().filter(v -> l(v, "id") != excluded).collect(Collectors.toList());
    }

    List<JsonObject> collectionVideos(Req r) {
        int c = r.i("videoCollectionId", 0), uid = target(r);
        return st.videosOf(uid, viewer(r)).stream().filter(v -> c <= 0 || i(v, "videoCollectionId") == c).collect(Collectors.toList());
    }

    /** The categories as a tree of {categoryId, categoryName, tagSet, childCategoryList}. */
    JsonObject categories(String appName) {
        JsonObject o = new JsonObject();
        o.addProperty("appName", appName);
        o.add("cateGoryList", Store.array(children(0)));
        return o;
    }

    private List<JsonObject> children(int parent) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : st.categories) {
            if (i(c, "parentId") != parent) continue;
            JsonObject o = new JsonObject();
            o.addProperty("categoryId", i(c, "categoryId"));
            o.addProperty("categoryName", s(c, "categoryName"));
            o.addProperty("tagSet", s(c, "tagSet"));
            List<JsonObject> kids = children(i(c, "categoryId"));
            if (!kids.isEmpty()) o.add("childCategoryList", Store.array(kids));
            out.add(o);
        }
        return out;
    }

    /** A page of a category's videos; the category comes as JSON ({"categoryId":..,"childCategory":{..}}, the innermost wins) or a number. */
    List<JsonObject> categoryPage(Req r, String param, String pageParam) {
        return st.videoViews(page(categoryVideos(categoryId(r, param)), r.i(pageParam, 1), r.i("pageSize", 20)), viewer(r));
    }

    /** The category a request names: a plain id, or the innermost categoryId of a nested category JSON. */
    int categoryId(Req r, String param) {
        String f = r.str(param, "0");
        int id;
        if (f.trim().startsWith("{")) {
            JsonObject o = JsonParser.parseString(f).getAsJsonObject();
            id = 0;
            for (JsonElement e = o; e != null && e.isJsonObject(); e = e.getAsJsonObject().get("childCategory")) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("categoryId") && c.get("categoryId").getAsInt() > 0) id = c.get("categoryId").getAsInt();
            }
        } else {
            id = r.i(param, 0);
        }
        return id;
    }

    List<JsonObject> categoryVideos(int id) {
        boolean all = st.categories.stream().anyMatch(c -> i(c, "categoryId") == id && c.has("all"));
        return all ? Store.sorted(st.videos, Store::open) : st.categoryVideos(id);
    }

    // ---- groups: a user's video collections and favourite folders ----

    List<JsonObject> groups(Req r, String kind) {
        int uid = target(r);
        List<JsonObject> list = Store.sorted(st.groups, g -> i(g, "uid") == uid && kind.equals(s(g, "kind"))).stream().map(g -> groupView(g, kind, viewer(r)))
                .collect(Collectors.toList());
        if (!r.path.startsWith("/appvideo/")) return list;
        // melrevo: the first group is the fixed one (not editable there): all of the user's videos (id 0), or the default favourite group
        if (kind.equals("favorite")) {
            if (!list.isEmpty()) list.add(0, list.remove(list.size() - 1));
            return list;
        }
        JsonObject all = new JsonObject();
        all.addProperty("id", 0);
        all.addProperty("uid", uid);
        all.addProperty("kind", kind);
        all.addProperty("name", ALL_VIDEOS);
        List<JsonObject> videos = st.videosOf(uid, viewer(r));
        JsonObject v = groupView(all, kind, viewer(r));
        v.addProperty("videos", videos.size());
        v.addProperty("videoCount", videos.size());
        v.addProperty("coverImagePath", videos.isEmpty() ? null : st.coverUrl(videos.get(0)));
        list.add(0, v);
        return list;
    }

    static final String ALL_VIDEOS = "全部视频";

    /** The user's first favourite group, made when there is none. */
    JsonObject defaultFavoriteGroup(int uid) {
        List<JsonObject> mine = Store.sorted(st.groups, g -> i(g, "uid") == uid && "favorite".equals(s(g, "kind")));
        if (!mine.isEmpty()) return mine.get(mine.size() - 1);
        JsonObject g = new JsonObject();
        g.addProperty("id", st.id());
        g.addProperty("uid", uid);
        g.addProperty("kind", "favorite");
        g.addProperty("name", "默认收藏夹");
        g.addProperty("ts", Store.now());
        st.groups.add(g);
        return g;
    }

    JsonObject groupView(JsonObject g, String kind, int viewer) {
        long id = l(g, "id");
        List<JsonObject> inside = kind.equals("favorite") ? st.favoriteVideos(i(g, "uid"), id)
                : st.videosOf(i(g, "uid"), viewer).stream().filter(v -> l(v, "videoCollectionId") == id).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        String cover = inside.isEmpty() ? null : st.coverUrl(inside.get(0));
        o.addProperty("collectionName", s(g, "name")); // melrevo's GroupBean
        o.addProperty("videos", inside.size());
        o.addProperty("coverImagePath", cover);
        o.addProperty("name", s(g, "name")); // cytelix's
        o.addProperty("videoCount", inside.size());
        o.addProperty("coverImgPath", cover);
        o.addProperty("uid", i(g, "uid"));
        return o;
    }

    JsonObject group(int uid, long id, String kind) {
        return st.groups.stream().filter(g -> l(g, "id") == id && i(g, "uid") == uid && kind.equals(s(g, "kind"))).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such " + kind + " " + id));
    }

    long saveGroup(Req r, String kind, String name) {
        int uid = r.uid();
        long id = r.l("id", 0);
        JsonObject g;
        if (id > 0) {
            g = group(uid, id, kind);
        } else {
            g = new JsonObject();
            g.addProperty("id", id = st.id());
            g.addProperty("uid", uid);
            g.addProperty("kind", kind);
            g.addProperty("ts", Store.now());
            st.groups.add(g);
        }
        g.addProperty("name", name);
        return id;
    }

    String deleteGroup(Req r, String kind) {
        JsonObject g = group(r.uid(), r.l("id", 0), kind);
        st.groups.remove(g);
        long id = l(g, "id");
        // the group's favourites go back to the default group; a collection's videos stay among all videos
        if (kind.equals("favorite")) {
            long to = l(defaultFavoriteGroup(r.uid()), "id");
            st.favorites.stream().filter(f -> l(f, "favoriteId") == id).forEach(f -> f.addProperty("favoriteId", to));
        }
        else st.videos.stream().filter(v -> l(v, "videoCollectionId") == id).forEach(v -> v.remove("videoCollectionId"));
        return "";
    }

    // ---- videos ----

    JsonObject owned(Req r) {
        JsonObject v = st.video(r.l("videoId", 0));
        if (i(v, "uid") != r.uid()) throw new ApiError(1, "not the owner of video " + l(v, "id"));
        return v;
    }

    JsonObject updateVideo(Req r) {
        JsonObject v = owned(r);
        for (String k : new String[]{"coverImgPath", "title", "descr"}) if (r.str(k, null) != null) v.addProperty(k, r.str(k, null));
        for (String k : new String[]{"coverImgWidth", "coverImgHeight", "viewStatus", "videoCollectionId"})
            if (r.str(k, null) != null) v.addProperty(k, r.i(k, 0));
        return v;
    }

    void deleteVideo(Req r) {
        JsonObject v = owned(r);
        long id = l(v, "id");
        st.videos.remove(v);
        st.favorites.removeIf(f -> l(f, "videoId") == id);
        st.plays.removeIf(f -> l(f, "videoId") == id);
        st.comments.removeIf(f -> l(f, "videoId") == id);
    }

    void played(Req r) {
        JsonObject u = r.userOrNull();
        if (u != null) st.played(i(u, "uid"), r.l("videoId", 0));
        else { JsonObject v = st.video(r.l("videoId", 0)); v.addProperty("playCount", i(v, "playCount") + 1); }
        st.report("play", r.p);
    }

    String shared(Req r, String kind) { return shared(r, kind, "shareCount"); }

    /** A share, counted where the app shows it: melrevo's WeChat friend shares in shareCountFriend, Moments shares in shareCount. */
    String shared(Req r, String kind, String count) {
        JsonObject v = st.video(r.l("videoId", 0));
        v.addProperty(count, i(v, count) + 1);
        JsonObject u = r.userOrNull();
        if (u != null) r.p.put("sharerUid", String.valueOf(i(u, "uid")));
        if (u != null) st.message(i(v, "uid"), 3, 301, i(u, "uid"), l(v, "id"));
        return st.report(kind, r.p);
    }

    /** 注销 (the app's loginToken): the user goes with its videos, play records, follows and what else is its own (comments,
     *  favourites, groups, drafts, messages to or from it), so a later WeChat login makes a new user. */
    void cancel(Req r) {
        JsonObject u = st.byToken(r.str("loginToken", null));
        if (u == null) throw new ApiError(401, "not logged in");
        int uid = i(u, "uid");
        for (List<JsonObject> list : List.of(st.users, st.videos, st.plays, st.comments, st.favorites, st.groups, st.drafts)) list.removeIf(o -> i(o, "uid") == uid);
        st.messages.removeIf(m -> i(m, "uid") == uid || i(m, "fromUid") == uid);
        st.follows.keySet().removeIf(k -> k.startsWith(uid + ">") || k.endsWith(">" + uid));
    }

    JsonObject shareInfo(Req r) {
        JsonObject v = st.video(r.l("videoId", 0)), o = new JsonObject();
        o.addProperty("shareImgPath", st.coverUrl(v));
        o.addProperty("shareTitle", s(v, "title"));
        return o;
    }

    JsonObject simpleDetail(Req r) {
        JsonObject v = st.video(r.l("videoId", 0)), full = st.videoView(v, viewer(r)), o = new JsonObject();
        for (String k : new String[]{"coverImg", "id", "title", "uid"}) o.add(k, full.get(k));
        o.add("status", full.get("viewStatus"));
        long c = l(v, "videoCollectionId");
        o.addProperty("videoCollectionId", c);
        o.addProperty("videoCollectionName", st.groups.stream().filter(g -> l(g, "id") == c).map(g -> s(g, "name")).findFirst().orElse(ALL_VIDEOS));
        return o;
    }

    /** Cover candidates of a video (by id or by its uploaded object key): one placeholder frame per 5 s, 1 to 8. */
    JsonObject coverFrames(Req r) {
        JsonObject v = r.l("id", 0) > 0 ? st.video(r.l("id", 0)) : null;
        String name = v != null ? "v" + l(v, "id") : Integer.toHexString(r.need("videoPath").hashCode());
        int total = v != null ? i(v, "totalTime") : r.i("totalTime", 0), n = Math.max(1, Math.min(8, total / 5));
        List<String> frames = new ArrayList<>();
        for (int k = 0; k < n; k++) frames.add(st.media("cover", name + "-f" + k + ".png"));
        JsonObject o = new JsonObject(), info = new JsonObject();
        o.add("videoCoverImages", BackendServer.GSON.toJsonTree(frames));
        o.add("coverImagePaths", o.get("videoCoverImages")); // cytelix's VideoFramesBean
        o.addProperty("videoPath", v != null ? st.videoUrl(v) : st.objectUrl(r.need("videoPath")));
        info.addProperty("duration", total);
        info.addProperty("width", v != null ? i(v, "width") : 320);
        info.addProperty("height", v != null ? i(v, "height") : 180);
        o.add("mediaInfoBean", info);
        return o;
    }

    // ---- users, search ----

    String updateUser(Req r) {
        JsonObject u = r.user();
        if (r.str("nickName", null) != null) u.addProperty("nickName", r.str("nickName", null));
        String a = r.str("avatarUrl", null);
        if (a != null) u.addProperty("avatarUrl", a.startsWith("http") ? a : st.objectUrl(a));
        return "";
    }

    List<JsonObject> recommendUsers(Req r) {
        int tag = r.i("tagId", 0), me = viewer(r);
        List<JsonObject> users = st.users.stream().filter(u -> i(u, "uid") != me && u.has("tagIds")
                && u.getAsJsonArray("tagIds").contains(new com.google.gson.JsonPrimitive(tag))).collect(Collectors.toList());
        return page(users, r.i("pageNumber", 1), r.i("pageSize", 20)).stream().map(u -> {
            JsonObject o = new JsonObject();
            o.add("wxUserInfoSimpleVO", st.userView(u, me));
            o.add("videoCoverVOs", BackendServer.GSON.toJsonTree(st.videosOf(i(u, "uid"), me).stream().limit(3).map(v -> {
                JsonObject c = new JsonObject();
                c.addProperty("videoId", l(v, "id"));
                c.addProperty("coverImgPath", st.coverUrl(v));
                return c;
            }).collect(Collectors.toList())));
            return o;
        }).collect(Collectors.toList());
    }

    JsonObject searchVideos(Req r) {
        List<JsonObject> found = st.search(st.videos.stream().filter(v -> Store.open(v) || i(v, "uid") == viewer(r)).collect(Collectors.toList()), searched(r), "title", "descr");
        JsonObject o = new JsonObject();
        o.addProperty("count", found.size());
        o.add("videos", Store.array(st.videoViews(page(found, r.i("pageNo", 1), r.i("pageSize", 20)), viewer(r))));
        return o;
    }

    JsonObject searchUsers(Req r) {
        List<JsonObject> found = st.search(st.users, searched(r), "nickName");
        JsonObject o = new JsonObject();
        o.addProperty("count", found.size());
        o.add("users", Store.array(page(found, r.i("pageNo", 1), r.i("pageSize", 20)).stream().map(u -> {
            JsonObject x = new JsonObject();
            x.add("wxUserInfoSimpleVO", st.userView(u, viewer(r)));
            return x;
        }).collect(Collectors.toList())));
        return o;
    }

    JsonObject searchAll(Req r) {
        JsonObject o = new JsonObject();
        o.add("videos", searchVideos(r));
        o.add("user", searchUsers(r));
        return o;
    }

    /** The keyword of a search, remembered for the hot words. */
    String searched(Req r) {
        String k = r.need("keyword");
        st.report("searchKeyword", Map.of("keyword", k));
        return k;
    }

    /** The seeded hot words, then the words searched here, most searched first. */
    List<String> hotWords() {
        Set<String> out = new LinkedHashSet<>();
        st.seed.getAsJsonArray("hotWords").forEach(e -> out.add(e.getAsString()));
        st.reports.getOrDefault("searchKeyword", List.of()).stream().map(x -> x.get("keyword"))
                .collect(Collectors.groupingBy(k -> k, Collectors.counting())).entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).forEach(e -> out.add(e.getKey()));
        return new ArrayList<>(out);
    }

    /** The splash picture in effect at the given time, or none. */
    JsonObject splash(long at) {
        for (JsonElement e : st.seed.getAsJsonArray("splash")) {
            JsonObject s = e.getAsJsonObject();
            if (l(s, "effectStartTime") <= at && at < l(s, "effectEndTime")) {
                JsonObject o = s.deepCopy();
                o.addProperty("pictureUrl", st.media("splash", "s" + l(s, "id") + ".png"));
                return o;
            }
        }
        return null;
    }
}
