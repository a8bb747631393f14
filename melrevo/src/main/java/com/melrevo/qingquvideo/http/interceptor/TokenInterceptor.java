/*
 * Adds common parameters to each outgoing OkHttp request before passing it down the chain. It
 * reads the current user's access token, the app version code and a device ID from the application
 * context, then takes one of two paths. A POST with a form body gets its form rebuilt with the
 * extra fields appended. Any other request gets them appended as URL query parameters. Any
 * exception is printed and rethrown, so callers still see the failure.
 */
package com.melrevo.qingquvideo.http.interceptor;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.melrevo.base.util.PackageUtil;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.common.LoginUtilKt;
import com.melrevo.qingquvideo.util.MidUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {
    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Request request = chain.request();
            // Stays empty when no user is logged in, and an empty token is never sent.
            String token = "";
            if (LoginUtilKt.getCurrentUser() != null) {
                token = LoginUtilKt.getCurrentUser().getAccessToken();
            }
            String versionCode = String.valueOf(PackageUtil.getVersionCode(App.get())); //版本号
            String androidId = MidUtils.getUniqueID(App.get()); //设备唯一标识
            // Fixed app type, sent as the string "1" with every request.
            String cpType = String.valueOf(1);

            // Only form-encoded POST bodies can be rebuilt field by field; JSON or multipart POSTs
            // take the query-parameter branch, as GETs do.
            if (HTTP_POST.equals(request.method()) && request.body() instanceof FormBody) {
                boolean isTokenInBody = false;
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                FormBody formBody = (FormBody) request.body();
                for (int i = 0; i < formBody.size(); i++) {
                    // addEncoded copies names and values in their already-encoded form, so they
                    // are not encoded a second time.
                    if (!"abInfoData".equals(formBody.encodedName(i))) {//过滤旧的ab数据
                        bodyBuilder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
                    }
                    if ("token".equals(formBody.encodedName(i))) {
                        isTokenInBody = true;
                    }
                }
                //添加字段
                bodyBuilder.addEncoded("platform", "android")//平台
                        .addEncoded("versionCode", versionCode)//版本号
                        .addEncoded("machineCode", androidId)//机器码
                        .addEncoded("appType", cpType);
                // A token field the caller already put in the form wins; the user's token is
                // appended only when none was there.
                if (!TextUtils.isEmpty(token) && !isTokenInBody) {
                    bodyBuilder.addEncoded("token", token);
                }
                //添加ab数据
                if (App.sAbInfoDataMap.size() > 0) {
                    // The whole A/B map is serialized as one JSON string under a single field.
                    String abInfoStr = new Gson().toJson(App.sAbInfoDataMap);
                    bodyBuilder.addEncoded("abInfoData", abInfoStr);
                }
                //重新设置RequestBody
                FormBody body = bodyBuilder.build();
                return chain.proceed(request.newBuilder().post(body).build());
            } else {
                // The original method and body are kept and only the URL changes, so GETs and
                // non-form POSTs share this branch.
                HttpUrl.Builder urlBuilder = request.url().newBuilder();
                //添加字段
                urlBuilder.addQueryParameter("platform", "android");
                urlBuilder.addQueryParameter("machineCode", androidId);
                urlBuilder.addQueryParameter("appType", cpType);
                urlBuilder.addQueryParameter("versionCode", versionCode);
                //添加token
                if (!TextUtils.isEmpty(token)) {
                    urlBuilder.addQueryParameter("token", token);
                }

                //重新设置url
                Request newRequest = request.newBuilder()
                        .method(request.method(), request.body())
                        .url(urlBuilder.build())
                        .build();

                return chain.proceed(newRequest);
            }
        } catch (Exception e) {
            // Catching Exception and rethrowing it still compiles against `throws IOException`,
            // because the try block can only throw IOException or unchecked exceptions.
            e.printStackTrace();
            throw e;
        }
    }
}
