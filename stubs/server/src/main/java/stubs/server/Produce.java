/*
 * Part of the backend stand-in: cytelix's video-creation paths (CreateApi, DraftApi, the material-search host) and its
 * MessageApi paths: drafts, projects, materials, voices, background music and messages, kept in the Store.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Route;

import static stubs.server.BackendServer.page;
import static stubs.server.MelrevoRoutes.viewer;
import static stubs.server.Store.before;
import static stubs.server.Store.i;
import static stubs.server.Store.l;
import static stubs.server.Store.s;

final class Produce {
    private final Store st;
    private final List<JsonObject> projects, bgmFavorites;

    Produce(Store st, List<JsonObject> projects, List<JsonObject> bgmFavorites) { this.st = st; this.projects = projects; this.bgmFavorites = bgmFavorites; }

    void register(Map<String, Route> m) {
        // ---- CreateApi ----
        m.put("producevideo/phraseSentence", r -> Arrays.stream(URLDecoder.decode(r.str("text", ""), StandardCharsets.UTF_8)
                .split("(?<=[。！？!?；;\\n])")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.joining("\n")));
        m.put("producevideo/voice/listAllVoices", r -> voices());
        m.put("producevideo/voice/getVoiceInfo", r -> voices().stream().filter(v -> s(v, "voice").equals(r.need("voice"))).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such voice")));
        m.put("producevideo/voice/favoriteVoice", r -> {
            JsonObject v = voices().stream().filter(x -> s(x, "voice").equals(r.need("voice"))).findFirst().orElseThrow(() -> new ApiError(404, "no such voice"));
            v.add("voiceData", v.deepCopy());
            v.addProperty("id", st.id());
            v.addProperty("favoriteId", l(v, "id"));
            v.addProperty("name", r.str("name", s(v, "name")));
            v.addProperty("voiceConfig", r.str("voiceConfig", ""));
            v.addProperty("uid", r.uid());
            v.addProperty("ts", Store.now());
            st.voiceFavorites.add(v);
            return l(v, "id");
        });
        m.put("producevideo/voice/listUserfavoriteVoices", r -> Store.sorted(st.voiceFavorites, v -> i(v, "uid") == r.uid()));
        m.put("producevideo/voice/unFavoriteVoice", r -> { int uid = r.uid(); st.voiceFavorites.removeIf(v -> i(v, "uid") == uid && l(v, "id") == r.l("favoriteId", 0)); return ""; });
        m.put("producevideo/guide/listAllGuideVideos", r -> st.videoViews(Store.sorted(st.videos, v -> v.has("guide")), viewer(r)));
        m.put("producevideo/listReproduceVideo", r -> {
            List<JsonObject> made = Store.sorted(st.videos, v -> s(v, "parentProjectId").equals(r.need("projectId")));
            return st.videoViews(page(r.i("orderBy", 2) == 1 ? MelrevoRoutes.hot(made) : made, r.i("pageNum", 1), r.i("pageSize", 10)), viewer(r));
        });
        m.put("producevideo/material/getMaterialByContentMd5", r -> st.materials.stream().filter(x -> s(x, "contentMd5").equals(r.need("contentMd5")))
                .findFirst().orElse(null));
        m.put("producevideo/material/saveMaterial", r -> {
            JsonObject x = new JsonObject();
            x.addProperty("materialId", st.id());
            for (String k : new String[]{"name", "fileExtension", "contentMd5", "ossObjectKey"}) x.addProperty(k, r.str(k, ""));
            String type = r.str("materialType", "");
            if (type.matches("\\d+")) x.addProperty("materialType", Integer.parseInt(type)); else x.addProperty("materialType", type);
            for (String k : new String[]{"materialSource", "width", "height", "duration", "frameNumber"}) x.addProperty(k, r.l(k, 0));
            x.addProperty("materialUrl", st.objectUrl(r.need("ossObjectKey")));
            x.addProperty("uid", r.uid());
            st.materials.add(x);
            return x;
        });
        m.put("producevideo/material/getMaterialOwnerUserInfo", r -> st.userView(st.user(i(material(r.l("materialId", 0)), "uid")), viewer(r)));
        m.put("producevideo/material/audioMaterialTransferText", r -> {
            material(r.l("materialId", 0));
            JsonObject o = new JsonObject(); // no speech recognition here: a finished transfer without sentences
            o.addProperty("errorCode", "");
            o.addProperty("errorMsg", "");
            o.add("sentences", new JsonArray());
            o.addProperty("transferStatus", 2);
            return o;
        });
        m.put("producevideo/bgm/app/getAllBgmCates", r -> cates());
        m.put("producevideo/bgm/cateList", r -> musicPage(cates(), r.i("pageNo", 1), r.i("pageSize", 20)));
        m.put("producevideo/bgm/pageCateBgm", r -> musicPage(music(b -> i(b, "cateId") == r.i("cateId", 0)), r.i("pageNum", 1), r.i("pageSize", 10)));
        m.put("music/search", r -> {
            String k = r.str("keyWord", "").toLowerCase();
            return musicPage(music(b -> (s(b, "musicName") + s(b, "singer")).toLowerCase().contains(k)), r.i("pageNo", 1), r.i("pageSize", 10));
        });
        m.put("producevideo/bgm/v2/getBgmInfo", r -> music(b -> s(b, "musicId").equals(r.need("musicId"))).stream().findFirst()
                .orElseThrow(() -> new ApiError(404, "no such music")));
        m.put("producevideo/bgm/favoriteBgm", r -> favoriteBgm(r, r.need("bgmId")));
        m.put("producevideo/bgm/favoriteBgm/v2", r -> favoriteBgm(r, r.need("musicId")));
        m.put("producevideo/bgm/unFavoriteBgm", r -> unFavoriteBgm(r, r.need("bgmId")));
        m.put("producevideo/bgm/unFavoriteBgm/v2", r -> unFavoriteBgm(r, r.need("musicId")));
        Route favs = r -> before(Store.sorted(bgmFavorites, f -> i(f, "uid") == r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)).stream().map(b -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", l(b, "favoriteId"));
            o.add("bgm", b);
            o.addProperty("lastTimestamp", l(b, "ts"));
            return o;
        }).collect(Collectors.toList());
        m.put("producevideo/bgm/listUserFavoriteBgms", favs);
        m.put("producevideo/bgm/listUserFavoriteBgms/v2", favs);
        // the material-search host
        m.put("v1/search/flow", r -> materials(r, r.str("keyword", "")));
        m.put("v1/recommend/flow", r -> materials(r, ""));
        m.put("v1/search/getVideoAddress", r -> Arrays.stream(r.need("outSideVideos").split(",")).map(id ->
                st.media("video", r.str("outSideChannel", "x").toLowerCase() + "-" + id.trim() + ".mp4")).collect(Collectors.toList()));
        // ---- DraftApi ----
        m.put("producevideo/draftbox/save", r -> s(saveDraft(r, r.str("draftboxId", null)), "draftboxId"));
        m.put("producevideo/draftbox/save/v2", r -> draftView(saveDraft(r, r.str("draftboxId", null))));
        m.put("producevideo/draftbox/listUserDraftbox", r -> before(drafts(r.uid()), r.l("lastTimestamp", 0), r.i("pageSize", 20)).stream()
                .map(this::draftView).collect(Collectors.toList()));
        m.put("producevideo/draftbox/countUserDraftbox", r -> drafts(r.uid()).size());
        m.put("producevideo/draftbox/deleteMulti", r -> {
            List<String> ids = Arrays.asList(r.need("draftboxIds").split(","));
            int uid = r.uid();
            st.drafts.removeIf(d -> i(d, "uid") == uid && ids.contains(s(d, "draftboxId")));
            return "";
        });
        m.put("producevideo/draftbox/getSdata", r -> withMaterialUrls(s(draft(r, r.need("draftboxId")), "sdata")));
        m.put("producevideo/draftbox/copy", r -> s(copy(r, draft(r, r.need("draftboxId"))), "draftboxId"));
        m.put("producevideo/draftbox/copyFromProject", r -> draftView(copy(r, project(r.need("projectId")))));
        m.put("producevideo/draftbox/updateTitle", r -> {
            JsonObject d = draft(r, r.need("draftboxId"));
            d.addProperty("title", r.str("title", ""));
            d.addProperty("ts", Store.now());
            return draftView(d);
        });
        m.put("producevideo/saveProject", r -> {
            JsonObject p = r.str("projectId", null) == null ? new JsonObject() : project(r.need("projectId"));
            if (!p.has("projectId")) { p.addProperty("projectId", "p-" + st.id()); projects.add(p); }
            JsonObject d = draft(r, r.need("draftboxId"));
            p.addProperty("draftboxId", s(d, "draftboxId"));
            p.addProperty("title", s(d, "title"));
            p.addProperty("uid", r.uid());
            p.addProperty("sdata", r.str("sdata", s(d, "sdata")).replace("%25", "%"));
            p.addProperty("ossObjectKey", r.str("ossObjectKey", ""));
            p.addProperty("videoId", r.l("videoId", 0));
            return s(p, "projectId");
        });
        m.put("producevideo/updateProject", r -> { project(r.need("projectId")).addProperty("produceStatus", r.i("produceStatus", 0)); return ""; });
    }

    void registerMessages(Map<String, Route> m) {
        m.put("message/normal/list", r -> messages(r, r.i("messageType", 0), r.i("pageNum", 1), r.i("pageSize", 20)));
        m.put("message/normal/read", r -> {
            List<JsonObject> mine = Store.sorted(st.messages, x -> i(x, "uid") == r.uid() && l(x, "msgId") == r.l("messageId", 0));
            mine.forEach(x -> x.addProperty("readStatus", 1));
            return mine.stream().map(this::messageView).collect(Collectors.toList());
        });
        m.put("message/normal/readAllByMsgType", r -> {
            st.messages.stream().filter(x -> i(x, "uid") == r.uid() && i(x, "msgType") == r.i("messageType", 0)).forEach(x -> x.addProperty("readStatus", 1));
            return messages(r, r.i("messageType", 0), 1, Integer.MAX_VALUE);
        });
        m.put("message/delete", r -> {
            int uid = r.uid();
            long id = r.l("httpId", r.l("messageId", 0));
            if (!st.messages.removeIf(x -> i(x, "uid") == uid && l(x, "msgId") == id)) throw new ApiError(404, "no such message");
            return messages(r, 0, 1, Integer.MAX_VALUE);
        });
        m.put("message/getUnReadInfo", r -> {
            JsonObject o = new JsonObject();
            List<JsonObject> unread = Store.sorted(st.messages, x -> i(x, "uid") == r.uid() && i(x, "readStatus") == 0);
            o.addProperty("totalUnReadCount", unread.size());
            JsonObject byType = new JsonObject();
            unread.stream().collect(Collectors.groupingBy(x -> i(x, "msgType"), Collectors.counting()))
                    .forEach((type, n) -> byType.addProperty(String.valueOf(type), n));
            o.add("unReadCounts", byType);
            return o;
        });
        // share-space messages: nothing is shared into a space here, so these are empty
        m.put("message/sharespace/list", r -> List.of());
        m.put("message/sharespace/sub/list", r -> List.of());
        m.put("message/sharespace/readAll", r -> 0);
        for (String k : new String[]{"deleteRecord", "readAllBySubMsgType", "readAllByShareId"}) m.put("message/sharespace/" + k, r -> "");
        m.put("message/sharespace/getUnReadInfo", r -> new JsonObject());
        m.put("message/sharespace/getSubCountInfo", r -> new JsonObject());
    }

    // ---- voices, music, materials ----

    List<JsonObject> voices() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("voices")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.addProperty("avatarUrl", st.media("avatar", "voice-" + s(v, "voice") + ".png"));
            out.add(v);
        }
        return out;
    }

    List<JsonObject> cates() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("bgmCates")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("id", i(c, "cateId"));
            c.addProperty("name", s(c, "cateName"));
            c.addProperty("iconUrl", st.media("avatar", "cate-" + i(c, "cateId") + ".png"));
            out.add(c);
        }
        return out;
    }

    List<JsonObject> music(java.util.function.Predicate<JsonObject> which) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("bgms")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (!which.test(b)) continue;
            b.addProperty("id", s(b, "musicId"));
            b.addProperty("musicPath", st.media("audio", s(b, "musicId") + ".wav"));
            b.addProperty("musicUrl", s(b, "musicPath"));
            b.addProperty("accompanimentPath", st.media("audio", s(b, "musicId") + "-acc.wav"));
            b.addProperty("coverUrl", st.media("cover", "music-" + s(b, "musicId") + ".png"));
            b.addProperty("favorited", bgmFavorites.stream().anyMatch(f -> s(f, "musicId").equals(s(b, "musicId"))));
            out.add(b);
        }
        return out;
    }

    /** A page in the paged-list shape of VideoClipBgMusicBean. */
    static JsonObject musicPage(List<JsonObject> all, int pageNum, int pageSize) {
        List<JsonObject> items = page(all, pageNum, pageSize);
        int pages = Math.max(1, (all.size() + pageSize - 1) / Math.max(pageSize, 1)), first = (Math.max(pageNum, 1) - 1) * pageSize;
        JsonObject o = new JsonObject();
        o.add("objs", Store.array(items));
        o.add("entityList", Store.array(items));
        o.addProperty("totalSize", all.size());
        o.addProperty("currentPage", pageNum);
        o.addProperty("nextPage", Math.min(pageNum + 1, pages));
        o.addProperty("prePage", Math.max(pageNum - 1, 1));
        o.addProperty("curPageFirstRecNum", first + 1);
        o.addProperty("curPageLastRecNum", first + items.size());
        o.addProperty("offset", first);
        o.addProperty("pageSize", pageSize);
        return o;
    }

    long favoriteBgm(Req r, String musicId) {
        JsonObject b = music(x -> s(x, "musicId").equals(musicId)).stream().findFirst().orElseThrow(() -> new ApiError(404, "no such music"));
        int uid = r.uid();
        bgmFavorites.removeIf(f -> i(f, "uid") == uid && s(f, "musicId").equals(musicId));
        b.addProperty("favoriteId", st.id());
        b.addProperty("uid", uid);
        b.addProperty("ts", Store.now());
        bgmFavorites.add(b);
        return l(b, "favoriteId");
    }

    long unFavoriteBgm(Req r, String musicId) {
        int uid = r.uid();
        bgmFavorites.removeIf(f -> i(f, "uid") == uid && s(f, "musicId").equals(musicId));
        return bgmFavorites.stream().filter(f -> i(f, "uid") == uid).count();
    }

    JsonObject material(long id) {
        return st.materials.stream().filter(x -> l(x, "materialId") == id).findFirst().orElseThrow(() -> new ApiError(404, "no such material " + id));
    }

    /** Net materials for the creation screen: each video as a video material and its cover as an image material. */
    JsonObject materials(Req r, String keyword) {
        List<JsonObject> found = st.search(st.videos, keyword, "title", "descr"), items = new ArrayList<>();
        String kind = r.str("msgType", ""); // IMAGE_/GIF_/VIDEO_ SEARCH_EVENT or RECOMMEND_EVENT: only that kind (the store has no GIFs)
        for (JsonObject v : found) {
            for (boolean video : new boolean[]{true, false}) {
                if (!kind.isEmpty() && !kind.startsWith(video ? "VIDEO" : "IMAGE")) continue;
                JsonObject x = new JsonObject();
                x.addProperty("materialKey", (video ? "video-" : "image-") + l(v, "id"));
                x.addProperty("materialType", "Default");
                x.addProperty(video ? "videoUrl" : "imageUrl", video ? st.videoUrl(v) : st.coverUrl(v));
                x.addProperty("coversImageUrl", st.coverUrl(v));
                x.addProperty("duration", video ? i(v, "totalTime") * 1000_000L : 0); // µs (the app keeps ms)
                x.addProperty("width", video ? i(v, "width") : 320);
                x.addProperty("height", video ? i(v, "height") : 180);
                items.add(x);
            }
        }
        int pageSize = r.i("pageSize", 20), pageNum = r.i("pageNum", 1);
        JsonObject o = new JsonObject();
        o.add("data", Store.array(page(items, pageNum, pageSize)));
        o.addProperty("total", items.size());
        o.addProperty("hasMore", pageNum * pageSize < items.size());
        return o;
    }

    // ---- drafts and projects ----

    List<JsonObject> drafts(int uid) { return Store.sorted(st.drafts, d -> i(d, "uid") == uid); }

    JsonObject draft(Req r, String id) {
        int uid = r.uid();
        return st.drafts.stream().filter(d -> i(d, "uid") == uid && s(d, "draftboxId").equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such draft " + id));
    }

    /** Saves a draft (a new one when no id is given); the client's %25 escape of a lone % is undone. */
    JsonObject saveDraft(Req r, String id) {
        JsonObject d;
        if (id == null) {
            d = new JsonObject();
            d.addProperty("draftboxId", "d-" + st.id());
            d.addProperty("uid", r.uid());
            d.addProperty("dataVersionCode", 0);
            st.drafts.add(d);
        } else {
            d = draft(r, id);
            d.addProperty("dataVersionCode", i(d, "dataVersionCode") + 1);
        }
        d.addProperty("title", r.str("title", ""));
        d.addProperty("coverUrl", r.str("coverUrl", ""));
        d.addProperty("sdata", r.str("sdata", "").replace("%25", "%"));
        d.addProperty("ts", Store.now());
        return d;
    }

    JsonObject copy(Req r, JsonObject from) {
        JsonObject d = from.deepCopy();
        d.addProperty("draftboxId", "d-" + st.id());
        d.addProperty("uid", r.uid());
        d.addProperty("title", r.str("title", s(from, "title")));
        d.addProperty("dataVersionCode", 0);
        d.addProperty("ts", Store.now());
        if (from.has("projectId")) d.addProperty("parentProjectId", s(from, "projectId"));
        d.remove("projectId");
        st.drafts.add(d);
        return d;
    }

    JsonObject project(String id) {
        JsonObject p = projects.stream().filter(x -> s(x, "projectId").equals(id)).findFirst().orElse(null);
        if (p != null) return p;
        JsonObject v = st.videos.stream().filter(x -> s(x, "projectId").equals(id)).findFirst().orElseThrow(() -> new ApiError(404, "no such project " + id));
        p = new JsonObject(); // a seeded video's project: its draft is the video itself as one part
        p.addProperty("projectId", id);
        p.addProperty("title", s(v, "title"));
        p.addProperty("videoId", l(v, "id"));
        p.addProperty("sdata", "{\"videoMetaData\":{\"title\":\"" + s(v, "title").replace("\"", "") + "\"},\"sceneList\":[]}");
        projects.add(p);
        return p;
    }

    JsonObject draftView(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("draftboxId", s(d, "draftboxId"));
        o.addProperty("title", s(d, "title"));
        o.addProperty("coverUrl", s(d, "coverUrl"));
        o.addProperty("draftFirstVideoThumbnail", s(d, "coverUrl"));
        o.addProperty("dataVersionCode", i(d, "dataVersionCode"));
        o.addProperty("updateTimestamp", l(d, "ts"));
        o.addProperty("lastTimestamp", l(d, "ts"));
        o.addProperty("draftCreateTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(l(d, "ts"))));
        if (d.has("parentProjectId")) o.addProperty("projectId", s(d, "parentProjectId"));
        try { // the length (µs) the app wrote into the draft
            o.addProperty("duration", JsonParser.parseString(s(d, "sdata")).getAsJsonObject().getAsJsonObject("videoMetaData").get("duration").getAsLong());
        } catch (RuntimeException ex) { o.addProperty("duration", 0); }
        return o;
    }

    /** The draft's sdata with the URL of each known material added where only its id is stored. */
    String withMaterialUrls(String sdata) {
        if (sdata.isEmpty()) return sdata;
        JsonElement e;
        try { e = JsonParser.parseString(sdata); } catch (RuntimeException ex) { return sdata; }
        addUrls(e);
        return e.toString();
    }

    private void addUrls(JsonElement e) {
        if (e.isJsonArray()) { e.getAsJsonArray().forEach(this::addUrls); return; }
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        String key = o.has("materialId") ? "materialId" : o.has("id") && o.has("timelineIn") ? "id" : null; // a track material names it "id"
        if (key != null && o.get(key).isJsonPrimitive() && s(o, "materialUrl").isEmpty()) {
            String id = o.get(key).getAsString();
            st.materials.stream().filter(x -> s(x, "materialId").equals(id)).findFirst().ifPresent(x -> {
                o.addProperty("materialUrl", s(x, "materialUrl"));
                if (!o.has("type")) o.addProperty("type", s(x, "materialType"));
            });
        }
        o.entrySet().forEach(x -> addUrls(x.getValue()));
    }

    // ---- messages ----

    List<JsonObject> messages(Req r, int type, int pageNum, int pageSize) {
        int uid = r.uid();
        return page(Store.sorted(st.messages, x -> i(x, "uid") == uid && (type <= 0 || i(x, "msgType") == type)), pageNum, pageSize).stream()
                .map(this::messageView).collect(Collectors.toList());
    }

    JsonObject messageView(JsonObject x) {
        JsonObject o = x.deepCopy();
        o.addProperty("id", l(x, "msgId"));
        o.addProperty("messageType", i(x, "msgType"));
        o.addProperty("readStatus", i(x, "readStatus"));
        o.addProperty("gmtCreateTimestamp", l(x, "ts"));
        o.addProperty("createTimeDesc", timeDesc(l(x, "ts")));
        o.addProperty("targetUid", i(x, "uid"));
        o.addProperty("bizActionUid", i(x, "fromUid"));
        if (i(x, "fromUid") != 0) o.add("bizActionUserData", st.userView(st.user(i(x, "fromUid")), i(x, "uid")));
        long video = l(x, "relVideoId");
        if (video != 0 && st.videos.stream().anyMatch(v -> l(v, "id") == video)) o.add("relVideoData", st.videoView(st.video(video), i(x, "uid")));
        return o;
    }

    /** How long ago: 刚刚, N分钟前, N小时前, N天前, then the date. */
    static String timeDesc(long ts) {
        long min = (Store.now() - ts) / 60_000;
        if (min < 1) return "刚刚";
        if (min < 60) return min + "分钟前";
        if (min < 24 * 60) return min / 60 + "小时前";
        if (min < 30 * 24 * 60) return min / (24 * 60) + "天前";
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(ts));
    }
}
