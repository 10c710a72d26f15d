package com.oblato.mytruck.longrangeservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.kevinsawicki.http.HttpRequest;
import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.longrangeservice.models.Session;

import java.util.Map;

/**
 * Builds the HTTP requests of the long range service. Resources are relative to the apiRootUrl
 * preference, bodies go out as JSON, and the stored session's token goes in the X-Session-Token
 * header. Called on the requests' background threads.
 */
public class LongRangeHttpRequestFactory {

    private final Context mContext;

    public LongRangeHttpRequestFactory(Context context) {
        mContext = context;
    }

    /**
     * @param params Query parameters, or null; values are sent through toString().
     */
    public LongRangeHttpRequest getRequest(String resource, Map<String, ?> params) {
        // Parameters are appended to the URL as a query string and the whole URL is then encoded,
        // so callers pass values unescaped. GET and DELETE send no body.
        return withSession(new LongRangeHttpRequest(HttpRequest.encode(HttpRequest.append(url(resource), params)), HttpRequest.METHOD_GET));
    }

    public LongRangeHttpRequest postRequest(String resource, Object body) {
        // withBody writes the body at once, so every header, including the session token, has to
        // be set before it.
        return withBody(new LongRangeHttpRequest(url(resource), HttpRequest.METHOD_POST), body);
    }

    public LongRangeHttpRequest putRequest(String resource, Object body) {
        return withBody(new LongRangeHttpRequest(url(resource), HttpRequest.METHOD_PUT), body);
    }

    public LongRangeHttpRequest deleteRequest(String resource) {
        return withSession(new LongRangeHttpRequest(url(resource), HttpRequest.METHOD_DELETE));
    }

    /**
     * The root is read on every call, because it can be changed at runtime.
     *
     * @throws NotConnectedException when there is no network.
     */
    private String url(String resource) {
        // Checked for every request, so callers get NotConnectedException at once instead of
        // waiting for a network timeout.
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new NotConnectedException(mContext);
        }
        // The resource is appended as it is, so the slash between root and resource must come from
        // one of them.
        return new MyTruckPreferences(mContext).getApiRootUrl() + resource;
    }

    /**
     * No token goes out while there is no session (sign-up and login).
     */
    private LongRangeHttpRequest withSession(LongRangeHttpRequest request) {
        request.acceptJson();
        Session session = LongRangeGsonUtil.safeFromJson(new MyTruckPreferences(mContext).getSessionJson(), Session.class);
        if (session != null) {
            request.header("X-Session-Token", session.getSessionToken());
        }
        return request;
    }

    /**
     * The body goes through LongRangeGsonUtil, so model fields lose their m prefix and nulls are
     * left out.
     */
    private LongRangeHttpRequest withBody(LongRangeHttpRequest request, Object body) {
        // Headers and content type are set before send, because the body is written immediately
        // and no header can follow it.
        withSession(request).contentType(HttpRequest.CONTENT_TYPE_JSON, HttpRequest.CHARSET_UTF8)
                .send(LongRangeGsonUtil.getInstance().toJson(body));
        return request;
    }
}
