package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class BackendServerTest {
    private BackendServer server;
    private final HttpClient client = HttpClient.newHttpClient();

    @Before public void start() throws Exception { server = BackendServer.start(0); }

    @After public void stop() { server.stop(); }

    private HttpResponse<String> call(String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url() + path));
        if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject post(String path, String form) throws Exception {
        return JsonParser.parseString(call(path, form).body()).getAsJsonObject();
    }

    @Test public void answersInTheEnvelopeAndRefusesUnknownTokensAndPaths() throws Exception {
        JsonObject ok = post("/longvideoapi/user/homepage/head", "targetUid=1002&token=token-1001");
        assertEquals(0, ok.get("code").getAsInt());
        assertEquals("success", ok.get("msg").getAsString());
        assertTrue(ok.getAsJsonObject("data").get("isFollowed").getAsBoolean());
        JsonObject refused = post("/appvideo/getUserIdols", "token=nobody");
        assertEquals(401, refused.get("code").getAsInt());
        assertTrue(refused.get("data").isJsonNull());
        assertEquals(404, call("/appvideo/noSuchThing", "").statusCode());
    }

    @Test public void paginatesByPageAndByTimestamp() throws Exception {
        JsonObject p1 = post("/appvideo/getCategoryVideoList", "categoryFilterParam=%7B%22categoryId%22%3A22%7D&pageNo=1&pageSize=2");
        JsonObject p2 = post("/appvideo/getCategoryVideoList", "categoryFilterParam=%7B%22categoryId%22%3A22%7D&pageNo=2&pageSize=2");
        assertEquals(2, p1.getAsJsonArray("data").size());
        assertEquals(1, p2.getAsJsonArray("data").size());
        JsonObject first = post("/longvideoapi/user/followed/list", "lastTimestamp=0&pageSize=2&token=token-1001");
        long last = first.getAsJsonArray("data").get(1).getAsJsonObject().get("lastTimestamp").getAsLong();
        JsonObject next = post("/longvideoapi/user/followed/list", "lastTimestamp=" + last + "&pageSize=2&token=token-1001");
        assertTrue(next.getAsJsonArray("data").get(0).getAsJsonObject().get("lastTimestamp").getAsLong() < last);
    }

    @Test public void followAndCommentRoundTrip() throws Exception {
        int fans = post("/appvideo/getHomepagehead", "targetUid=1001").getAsJsonObject("data").get("fans").getAsInt();
        post("/appvideo/followUser", "targetUid=1001&pageSource=x&token=token-1003");
        assertEquals(fans + 1, post("/appvideo/getHomepagehead", "targetUid=1001").getAsJsonObject("data").get("fans").getAsInt());
        JsonObject sent = post("/longvideoapi/comment/send", "videoId=2&content=%E5%A5%BD&token=token-1002").getAsJsonObject("data");
        JsonObject list = post("/longvideoapi/comment/list", "videoId=2&pageNum=1&pageSize=10&token=token-1002").getAsJsonObject("data");
        assertTrue(list.toString().contains(sent.get("id").getAsString()));
        post("/appvideo/reportVideoBrowse", "videoIds=1,2&sourcePage=home&pageCategoryId=1");
        assertEquals("1,2", server.reports("browse").get(0).get("videoIds"));
    }

    @Test public void wechatCodeBecomesALoggedInUser() throws Exception {
        JsonObject token = JsonParser.parseString(call("/sns/oauth2/access_token?appid=a&secret=s&code=abc&grant_type=authorization_code", null).body())
                .getAsJsonObject();
        String openid = token.get("openid").getAsString();
        JsonObject info = JsonParser.parseString(call("/sns/userinfo?access_token=" + token.get("access_token").getAsString() + "&openid=" + openid, null)
                .body()).getAsJsonObject();
        assertEquals(openid, info.get("openid").getAsString());
        JsonObject user = post("/appvideo/login/wx/app", "unionid=" + info.get("unionid").getAsString() + "&openId=" + openid + "&nickName=n&avatarUrl=a")
                .getAsJsonObject("data");
        String accessToken = user.get("accessToken").getAsString();
        assertEquals(0, post("/appvideo/getUserIdols", "token=" + accessToken).get("code").getAsInt());
        JsonObject again = post("/appvideo/login/wx/app", "unionid=" + info.get("unionid").getAsString() + "&openId=" + openid + "&nickName=n&avatarUrl=a")
                .getAsJsonObject("data");
        assertEquals(user.get("uid"), again.get("uid"));
        assertNotEquals(accessToken, again.get("accessToken").getAsString());
        assertEquals(401, post("/appvideo/getUserIdols", "token=" + accessToken).get("code").getAsInt());
    }

    @Test public void multipartUploadToTheTokensEndpointBecomesThePostedVideo() throws Exception {
        JsonObject token = post("/longvideoapi/oss/getStsToken", "type=1&fileType=2&token=token-1001").getAsJsonObject("data");
        // as the OSS SDK does: /<key> of the endpoint's host, signed, reached through the server as the HTTP proxy
        String object = token.get("endPoint").getAsString() + "/" + token.get("fileName").getAsString();
        HttpClient oss = HttpClient.newBuilder().proxy(java.net.ProxySelector.of(new java.net.InetSocketAddress("127.0.0.1",
                URI.create(server.url()).getPort()))).build();
        String init = oss.send(HttpRequest.newBuilder(URI.create(object + "?uploads")).header("Authorization", "OSS k:s")
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
        String id = init.replaceAll("(?s).*<UploadId>(.*)</UploadId>.*", "$1");
        for (String part : new String[]{"2:world", "1:hello "})
            oss.send(HttpRequest.newBuilder(URI.create(object + "?partNumber=" + part.charAt(0) + "&uploadId=" + id)).header("Authorization", "OSS k:s")
                    .PUT(HttpRequest.BodyPublishers.ofString(part.substring(2))).build(), HttpResponse.BodyHandlers.ofString());
        oss.send(HttpRequest.newBuilder(URI.create(object + "?uploadId=" + id)).header("Authorization", "OSS k:s")
                .POST(HttpRequest.BodyPublishers.ofString("<CompleteMultipartUpload/>")).build(), HttpResponse.BodyHandlers.ofString());
        JsonObject video = post("/appvideo/video/send", "totalTime=3&width=2&height=2&coverImgWidth=2&coverImgHeight=2&fileExtensions=mp4&viewStatus=1"
                + "&title=t&videoPath=" + token.get("fileName").getAsString() + "&token=token-1001").getAsJsonObject("data");
        assertEquals("hello world", call(video.get("videoPath").getAsString().substring(server.url().length()), null).body());
    }

    @Test public void likesMakeOneMessageForTheOwnerAndNoneForOnesOwnVideo() throws Exception {
        post("/longvideoapi/video/favorite", "videoId=5&token=token-1001");
        post("/longvideoapi/video/favorite", "videoId=5&token=token-1002");
        post("/longvideoapi/video/favorite", "videoId=5&token=token-1002");
        JsonObject unread = post("/longvideoapi/message/getUnReadInfo", "token=token-1001").getAsJsonObject("data");
        assertEquals(1, unread.getAsJsonObject("unReadCounts").get("2").getAsInt());
    }
}
