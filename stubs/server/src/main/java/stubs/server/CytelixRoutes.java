/*
 * Part of the backend stand-in: the paths of cytelix's Retrofit interfaces (RequestApi, UserApi, CommonApi, CreateApi,
 * DraftApi, MessageApi, ApiInterface) under /longvideoapi/, and of the material-search host (no base path). Paths that
 * melrevo's UserApi shares are in MelrevoRoutes.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Route;

import static stubs.server.BackendServer.page;
import static stubs.server.MelrevoRoutes.target;
import static stubs.server.MelrevoRoutes.viewer;
import static stubs.server.Store.before;
import static stubs.server.Store.i;
import static stubs.server.Store.l;
import static stubs.server.Store.s;

final class CytelixRoutes {
    private final Store st;
    private final MelrevoRoutes me;
    private final List<JsonObject> projects = new ArrayList<>(), bgmFavorites = new ArrayList<>();
    /** Per device and category: the videos its recommend feed handed out. */
    private final Map<String, Set<Long>> handedOut = new HashMap<>();

    CytelixRoutes(Store st) { this.st = st; this.me = new MelrevoRoutes(st); }

    void register(Map<String, Route> m) {
        // ---- RequestApi: videos ----
        m.put("video/category/list", r -> me.categories("cytelix"));
        m.put("video/distribute/category/videoList/v2", this::recommendFeed);
        m.put("video/getRecommendVideos", r -> st.videoViews(st.recommend(r.l("currentVideoId", 0)).stream().limit(r.i("pageSize", 10))
                .collect(Collectors.toList()), viewer(r)));
        m.put("video/videoViewReport", r -> st.report("view", r.p));
        m.put("video/videoPlayReport", r -> { me.played(r); return ""; });
        m.put("video/videoRealPlayReport", r -> st.report("realPlay", r.p));
        m.put("video/videoActionReport", r -> st.report("action", r.p));
        m.put("video/videoShareReport", r -> st.report("share", r.p));
        m.put("video/getWechatShareInfo", me::shareInfo);
        m.put("video/getMomentShareInfo", r -> st.videoUrl(st.video(r.l("videoId", 0))));
        m.put("video/reportVideoShareWechatAction", r -> shared(r, "shareWechat"));
        m.put("video/reportVideoShareH5Action", r -> shared(r, "shareH5"));
        m.put("video/getReportReasons", r -> st.seed.get("reportReasons"));
        m.put("video/reportVideo", r -> { st.video(r.l("videoId", 0)); r.need("reason"); return st.report("video", r.p); });
        m.put("video/getVideoDetail", r -> st.videoView(st.video(r.l("videoId", 0)), viewer(r)));
        m.put("video/favorite", r -> { st.favorite(r.uid(), r.l("videoId", 0), 0); return ""; });
        m.put("video/unFavorite", r -> { st.unfavorite(r.uid(), r.l("videoId", 0)); return ""; });
        m.put("video/getFavoriteList", r -> st.videoViews(before(st.favoriteVideos(r.uid(), r.l("favoriteId", 0)), r.l("lastTimestamp", 0),
                r.i("pageSize", 20)), r.uid()));
        m.put("oss/getOssTempToken", r -> st.stsToken(r.uid(), r.i("type", 2), r.i("fileType", 1)));
        m.put("oss/getStsToken", r -> st.stsToken(r.uid(), r.i("type", 2), r.i("fileType", 1)));
        m.put("oss/producevideo/getStsToken", r -> st.stsToken(r.uid(), r.i("type", 2), r.i("fileType", 1)));
        m.put("video/unInterest", r -> { st.video(r.l("videoId", 0)); return st.report("unInterestVideo", r.p); });
        m.put("video/getVideosById", r -> st.videoViews(Arrays.stream(r.need("videoIds").split(",")).map(String::trim).filter(x -> !x.isEmpty())
                .map(x -> st.video(Long.parseLong(x))).collect(Collectors.toList()), viewer(r)));
        m.put("video/delete", r -> { me.deleteVideo(r); return ""; });
        m.put("video/update", r -> st.videoView(me.updateVideo(r), r.uid()));
        m.put("producevideo/reportSendVideo", r -> {
            JsonObject v = st.video(r.l("videoId", 0));
            v.addProperty("projectId", r.need("projectId"));
            projects.stream().filter(p -> s(p, "projectId").equals(r.need("projectId"))).forEach(p -> p.addProperty("videoId", l(v, "id")));
            return "";
        });
        m.put("user/minePage/videoAndFavorite", r -> {
            int uid = target(r), sort = r.i("sortType", 2);
            List<JsonObject> videos = sort == 1 ? MelrevoRoutes.hot(st.videosOf(uid)) : st.videosOf(uid), favs = st.favoriteVideos(uid, 0);
            JsonObject o = new JsonObject();
            o.addProperty("videos", videos.size());
            o.addProperty("favoriteCount", favs.size());
            o.add("videoList", Store.array(st.videoViews(videos.stream().limit(20).collect(Collectors.toList()), viewer(r))));
            o.add("favoriteList", Store.array(st.videoViews(favs.stream().limit(20).collect(Collectors.toList()), viewer(r))));
            return o;
        });
        // ---- follows ----
        m.put("user/idolsUpdated", r -> st.relations(r.uid(), true, r.uid()).stream().map(u -> {
            long since = Math.max(r.l("lastTimestamp", 0), l(u, "followedTimestamp"));
            u.addProperty("updated", st.videosOf(i(u, "uid")).stream().anyMatch(v -> l(v, "ts") > since) ? 1 : 0);
            return u;
        }).collect(Collectors.toList()));
        m.put("user/followed/list", r -> st.videoViews(before(st.followedVideos(r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)), r.uid()));
        m.put("user/followed/singleList", r -> {
            int uid = r.uid(), t = r.i("targetUid", 0);
            long since = st.follows.getOrDefault(uid + ">" + t, Long.MAX_VALUE);
            JsonObject o = new JsonObject();
            o.add("videoVOList", Store.array(st.videoViews(before(st.videosOf(t), r.l("lastTimestamp", 0), r.i("pageSize", 10)), uid)));
            o.addProperty("updatedCount", st.videosOf(t).stream().filter(v -> l(v, "ts") > since).count());
            return o;
        });
        m.put("user/followed/updateInfo", r -> {
            int uid = r.uid();
            JsonObject o = new JsonObject();
            o.addProperty("countIdolsUploadNewVideo", st.videos.stream().filter(v -> st.follows.getOrDefault(uid + ">" + i(v, "uid"), Long.MAX_VALUE) < l(v, "ts"))
                    .map(v -> i(v, "uid")).distinct().count());
            return o;
        });
        // ---- comments ----
        m.put("comment/list", r -> {
            long video = r.l("videoId", 0);
            List<JsonObject> top = Store.sorted(st.comments, c -> l(c, "videoId") == video && !c.has("topCommentId"));
            if (r.i("sortType", 1) == 1) top.sort(Comparator.comparingInt((JsonObject c) -> -praises(c)));
            int twos = r.i("commentTwoNum", 2);
            JsonObject o = new JsonObject();
            o.addProperty("totalCount", top.size());
            o.add("comments", Store.array(page(top, r.i("pageNum", 1), r.i("pageSize", 10)).stream().map(c -> {
                JsonObject x = st.comment(c, viewer(r));
                x.add("secondComments", Store.array(replies(c).stream().limit(twos).map(y -> st.comment(y, viewer(r))).collect(Collectors.toList())));
                return x;
            }).collect(Collectors.toList())));
            return o;
        });
        m.put("comment/secondList", r -> {
            List<JsonObject> all = replies(st.commentById(r.need("topCommentId")));
            JsonObject o = new JsonObject();
            o.addProperty("totalCount", all.size());
            o.add("comments", Store.array(page(all, r.i("pageNum", 1), r.i("pageSize", 10)).stream().map(c -> st.comment(c, viewer(r)))
                    .collect(Collectors.toList())));
            return o;
        });
        m.put("comment/send", r -> st.addComment(r.uid(), r.l("videoId", 0), r.need("content"), null, null));
        m.put("comment/sendSecond", r -> {
            JsonObject top = st.commentById(r.need("topCommentId"));
            return st.addComment(r.uid(), l(top, "videoId"), r.need("content"), s(top, "commentId"), r.str("repliedCommentId", s(top, "commentId")));
        });
        m.put("comment/praise", r -> mark(r, "praised"));
        m.put("comment/step", r -> mark(r, "stepped"));
        m.put("comment/report", r -> { st.commentById(r.need("commentId")); return st.report("comment", r.p); });
        m.put("comment/delete", r -> deleteComment(r, false));
        m.put("comment/upDelete", r -> deleteComment(r, true));
        // ---- search ----
        m.put("search/hotWords", r -> me.hotWords().stream().map(w -> { JsonObject o = new JsonObject(); o.addProperty("keyword", w); return o; })
                .collect(Collectors.toList()));
        m.put("search/keyword", r -> {
            JsonObject o = new JsonObject();
            o.add("videoResult", me.searchVideos(r));
            o.add("userResult", searchUsers(r));
            return o;
        });
        m.put("search/video", me::searchVideos);
        m.put("search/user", this::searchUsers);
        m.put("search/recommendVideos", r -> page(MelrevoRoutes.hot(st.videos), r.i("pageNo", 1), 10).stream().map(v -> {
            JsonObject o = new JsonObject();
            o.add("videoEntity", st.videoView(v, viewer(r)));
            return o;
        }).collect(Collectors.toList()));
        m.put("search/report", r -> st.report("search", r.p));
        // ---- system, activities (billing stand-in: nothing is ever paid) ----
        m.put("sys/getConfig", r -> st.seed.get("config"));
        m.put("debug/available", r -> st.seed.getAsJsonArray("debugMachines").contains(new JsonPrimitive(r.str("mid", "")))
                || List.of(System.getProperty("debug.devices", "").split(",")).contains(r.str("mid", ""))); // more debug devices: -Ddebug.devices=ID,…
        m.put("feedback", r -> st.report("feedback", r.p)); // the feedback stand-in's page (stubs/feedback)
        m.put("activity/getActivityInfo", r -> { JsonObject o = new JsonObject(); o.addProperty("enable", 0); return o; });
        m.put("activity/pay", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("orderId", "order-" + st.id());
            o.addProperty("payStatus", 0);
            st.report("pay", r.p);
            return o;
        });
        m.put("activity/getOrderStatus", r -> 0);
        m.put("activity/inviteFriendJoin", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("h5ShareUrl", st.media("page", "invite-" + r.i("appActivityId", 0) + ".html"));
            o.addProperty("shareImagePath", st.media("cover", "invite.png"));
            o.addProperty("shareTitle", "invite");
            return o;
        });
        // ---- share space: what the user shared, from the share reports ----
        m.put("sharespace/recordList", r -> {
            String uid = String.valueOf(r.uid());
            List<JsonObject> shared = new ArrayList<>();
            for (String kind : new String[]{"shareWechat", "shareH5"})
                for (Map<String, String> x : st.reports.getOrDefault(kind, List.of()))
                    if (uid.equals(x.get("sharerUid"))) {
                        JsonObject v = st.video(Long.parseLong(x.get("videoId"))).deepCopy();
                        v.addProperty("ts", Long.parseLong(x.getOrDefault("ts", "0"))); // the share's time: newest share first, paged by it
                        shared.add(v);
                    }
            Set<Long> seen = new HashSet<>(); // a video shared again shows once, at its latest share
            shared = Store.sorted(shared, v -> true).stream().filter(v -> seen.add(l(v, "id"))).collect(Collectors.toList());
            return st.videoViews(before(shared, r.l("lastTimestamp", 0), r.i("pageSize", 20)), r.uid());
        });
        m.put("sharespace/countInfo", r -> {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"commentCount", "playCount", "shareCount", "favoriteCount"}) o.addProperty(k, 0);
            return o;
        });
        for (String k : new String[]{"comment", "play", "share", "favorite"}) m.put("sharespace/" + k, r -> List.of());
        // ---- UserApi ----
        m.put("user/homepage/head", r -> header(r));
        m.put("user/info/getBaseUserInfo", r -> st.userView(st.user(target(r)), viewer(r)));
        m.put("user/fans/list", r -> before(st.relations(r.uid(), false, r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)));
        m.put("user/follows/list", r -> before(st.relations(r.uid(), true, r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)));
        m.put("user/subscribers/list", r -> subscribers(r, true));
        m.put("user/fansSubscribers/list", r -> subscribers(r, false));
        m.put("user/follow", r -> { st.follow(r.uid(), i(st.user(r.i("targetUid", 0)), "uid")); return ""; });
        m.put("user/unfollow", r -> { st.unfollow(r.uid(), r.i("targetUid", 0)); return ""; });
        m.put("user/subscribe", r -> { st.user(r.i("targetUid", 0)); st.subscribes.add(r.uid() + ">" + r.i("targetUid", 0)); return ""; });
        m.put("user/unsubscribe", r -> { st.subscribes.remove(r.uid() + ">" + r.i("targetUid", 0)); return ""; });
        m.put("user/info/saveExtInfo", r -> {
            JsonObject u = r.user();
            u.addProperty("sex", r.i("sex", i(u, "sex")));
            u.addProperty("ageRegionCode", r.i("ageRegionCode", i(u, "ageRegionCode")));
            return "";
        });
        m.put("user/info/updateAvatarNick", me::updateUser);
        m.put("user/info/getUserInfoExt", r -> {
            JsonObject u = st.user(target(r)), o = new JsonObject();
            String uid = String.valueOf(i(u, "uid"));
            o.addProperty("shareCount", st.reports.entrySet().stream().filter(e -> e.getKey().startsWith("share"))
                    .mapToLong(e -> e.getValue().stream().filter(x -> uid.equals(x.get("sharerUid"))).count()).sum());
            o.add("userExtInfoVO", extInfo(u));
            return o;
        });
        m.put("user/recommendUserCard", r -> {
            int me_ = viewer(r), t = r.i("targetUid", 0);
            return st.users.stream().filter(u -> i(u, "uid") != me_ && i(u, "uid") != t && !st.follows(me_, i(u, "uid")))
                    .limit(r.i("recommendSize", 3)).map(u -> {
                        JsonObject o = st.userView(u, me_);
                        o.add("tagNames", tags(u));
                        o.add("videos", Store.array(st.videoViews(st.videosOf(i(u, "uid")).stream().limit(r.i("picSize", 0)).collect(Collectors.toList()), me_)));
                        return o;
                    }).collect(Collectors.toList());
        });
        m.put("user/unInterest", r -> st.report("unInterestUser", r.p));
        m.put("user/phone/sendIndetifyCode", r -> {
            String phone = r.need("phoneNumber");
            int codeId = (int) st.id();
            // SMS stand-in: the code is recorded with the request (report kind "sms"), as a phone would receive it.
            r.p.put("codeId", String.valueOf(codeId));
            r.p.put("code", String.format("%04d", Math.abs((phone + codeId).hashCode()) % 10000));
            st.report("sms", r.p);
            return codeId;
        });
        m.put("user/phone/checkIndetifyCode", r -> {
            Map<String, String> sent = st.reports.getOrDefault("sms", List.of()).stream().filter(x -> x.get("codeId").equals(r.need("codeId")))
                    .findFirst().orElseThrow(() -> new ApiError(404, "no such code"));
            if (!sent.get("code").equals(r.str("indetifyCode", r.str("code", "")))) throw new ApiError(1, "wrong code");
            r.user().addProperty("phoneNumber", sent.get("phoneNumber"));
            return "";
        });
        m.put("user/phone/getMobile", r -> {
            // One-tap binding: the phone-number auth stand-in's token (base64 of {operator, phoneNumber}) gives the number.
            String phone;
            try {
                JsonObject t = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(r.need("accessToken")), StandardCharsets.UTF_8)).getAsJsonObject();
                phone = s(t, "phoneNumber");
            } catch (RuntimeException e) {
                throw new ApiError(1, "bad token");
            }
            if (phone.isEmpty()) throw new ApiError(1, "bad token");
            r.user().addProperty("phoneNumber", phone);
            return phone;
        });
        m.put("user/generateVirtualUser", r -> {
            String id = "virtual-" + st.id();
            return st.login(id, id, "游客" + id.substring(8), null);
        });
        m.put("user/getUserStatus", r -> { st.user(r.i("uid", 0)); return 0; });
        // ---- CommonApi ----
        m.put("common/loadCommonDataConfig", r -> {
            JsonElement e = st.seed.getAsJsonObject("commonDataConfig").get(r.need("itemBelong"));
            if (e == null) return new JsonArray();
            e = e.deepCopy();
            e.getAsJsonArray().forEach(x -> { // the keys the code reads, and their short names
                x.getAsJsonObject().addProperty("code", i(x.getAsJsonObject(), "itemId"));
                x.getAsJsonObject().addProperty("name", s(x.getAsJsonObject(), "nameZhCn"));
            });
            return e;
        });
        m.put("statistics/uploadLogFromFrontend", r -> st.report("log", r.p));
        m.put("statistics/uploadClickInfo", r -> st.report("click", r.p));
        m.put("message/report/station", r -> st.report("station", r.p));
        // ---- user page (cy-detail): cytelix shows a user's page through its first collection, all the user's videos ----
        m.put("videoCollection/loadUserVideoCollections", r -> {
            List<JsonObject> out = new ArrayList<>(me.groups(r, "collection"));
            JsonObject all = new JsonObject();
            all.addProperty("id", 0);
            all.addProperty("name", "全部视频");
            all.addProperty("videoCount", st.videosOf(target(r)).size());
            out.add(0, all);
            return out;
        });
        Produce produce = new Produce(st, projects, bgmFavorites);
        produce.register(m);
        produce.registerMessages(m);
    }

    /**
     * A category's recommend feed: each call (a first load, a refresh or a load-more alike; the app tells them apart by
     * no field) brings the next videos of the category that this device (machineCode) was not given yet, leaving out
     * those it marked "not interested". Once it was given them all, the feed starts over.
     */
    List<JsonObject> recommendFeed(Req r) {
        int category = me.categoryId(r, "categoryId");
        String device = r.str("machineCode", "");
        Set<Long> dropped = st.reports.getOrDefault("unInterestVideo", List.of()).stream()
                .filter(x -> device.equals(x.get("machineCode"))).map(x -> Long.parseLong(x.get("videoId"))).collect(Collectors.toSet());
        List<JsonObject> feed = me.categoryVideos(category).stream().filter(v -> !dropped.contains(l(v, "id"))).collect(Collectors.toList());
        Set<Long> given = handedOut.computeIfAbsent(device + "/" + category, k -> new HashSet<>());
        if (feed.stream().allMatch(v -> given.contains(l(v, "id")))) given.clear();
        List<JsonObject> next = feed.stream().filter(v -> !given.contains(l(v, "id"))).limit(r.i("pageSize", 20)).collect(Collectors.toList());
        next.forEach(v -> given.add(l(v, "id")));
        return st.videoViews(next, viewer(r));
    }

    private long lastShare;

    /** A share, stamped with its time (each later than the last) for the share list. */
    synchronized String shared(Req r, String kind) {
        lastShare = Math.max(Store.now(), lastShare + 1);
        r.p.put("ts", String.valueOf(lastShare));
        return me.shared(r, kind);
    }

    JsonObject header(Req r) {
        JsonObject u = st.user(target(r)), o = st.userView(u, viewer(r));
        o.add("userExtInfoVO", extInfo(u));
        o.addProperty("otherSubscribes", (int) st.subscribes.stream().filter(k -> k.endsWith(">" + i(u, "uid"))).count());
        o.addProperty("vipStatus", 0);
        o.add("tagNames", tags(u));
        o.addProperty("playCount", l(o, "playCountTotal"));
        return o;
    }

    /** cytelix carries a user's tags as a list. */
    static JsonArray tags(JsonObject u) {
        JsonArray a = new JsonArray();
        for (String t : s(u, "tagNames").split(",")) if (!t.isEmpty()) a.add(t);
        return a;
    }

    JsonObject searchUsers(Req r) {
        JsonObject o = me.searchUsers(r);
        JsonArray flat = new JsonArray();
        o.getAsJsonArray("users").forEach(x -> flat.add(x.getAsJsonObject().get("wxUserInfoSimpleVO")));
        o.add("users", flat);
        return o;
    }

    static JsonObject extInfo(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("sex", i(u, "sex"));
        o.addProperty("ageRegionCode", i(u, "ageRegionCode"));
        return o;
    }

    List<JsonObject> subscribers(Req r, boolean mine) {
        int uid = r.uid();
        return before(st.subscribes.stream().map(k -> k.split(">")).filter(p -> Integer.parseInt(mine ? p[0] : p[1]) == uid)
                .map(p -> st.userView(st.user(Integer.parseInt(mine ? p[1] : p[0])), uid)).collect(Collectors.toList()), 0, r.i("pageSize", 20));
    }

    List<JsonObject> replies(JsonObject top) {
        List<JsonObject> out = Store.sorted(st.comments, c -> s(top, "commentId").equals(s(c, "topCommentId")));
        out.sort(Comparator.comparingLong(c -> l(c, "ts")));
        return out;
    }

    static int praises(JsonObject c) { return c.has("praised") ? c.getAsJsonArray("praised").size() : 0; }

    /** Praise or step on (status 1) or off (else) a comment for the user. */
    String mark(Req r, String key) {
        JsonObject c = st.commentById(r.need("commentId"));
        JsonPrimitive uid = new JsonPrimitive(r.uid());
        if (!c.has(key)) c.add(key, new JsonArray());
        c.getAsJsonArray(key).remove(uid);
        if (r.i("status", 1) == 1) c.getAsJsonArray(key).add(uid);
        if (r.i("status", 1) == 1 && key.equals("praised")) st.message(i(c, "uid"), 2, 202, r.uid(), l(c, "videoId"));
        return "";
    }

    /** The author deletes a comment; with byOwner the video's owner does. Replies go with it. */
    String deleteComment(Req r, boolean byOwner) {
        JsonObject c = st.commentById(r.need("commentId"));
        int who = byOwner ? i(st.video(l(c, "videoId")), "uid") : i(c, "uid");
        if (who != r.uid()) throw new ApiError(1, "not allowed");
        st.comments.removeIf(x -> x == c || s(c, "commentId").equals(s(x, "topCommentId")));
        return "";
    }
}
