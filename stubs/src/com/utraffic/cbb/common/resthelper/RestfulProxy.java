// Stand-in for the outside platform SDK: REST calls over java.net.http to the base URL in system property col.rest.url.
package com.utraffic.cbb.common.resthelper;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public final class RestfulProxy {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

    private RestfulProxy() {
    }

    public static RestfulResponse get(String path, RestfulParametes params) throws ServiceException {
        return send("GET", path, params, null);
    }

    public static RestfulResponse get(String path, RestfulParametes params, RestfulOptions options)
            throws ServiceException {
        return send("GET", path, params, options);
    }

    public static RestfulResponse post(String path, RestfulParametes params) throws ServiceException {
        return send("POST", path, params, null);
    }

    public static RestfulResponse post(String path, RestfulParametes params, RestfulOptions options)
            throws ServiceException {
        return send("POST", path, params, options);
    }

    public static RestfulResponse put(String path, RestfulParametes params) throws ServiceException {
        return send("PUT", path, params, null);
    }

    public static RestfulResponse delete(String path, RestfulParametes params) throws ServiceException {
        return send("DELETE", path, params, null);
    }

    private static RestfulResponse send(String method, String path, RestfulParametes params,
            RestfulOptions options) throws ServiceException {
        RestfulParametes p = params == null ? new RestfulParametes() : params;
        int timeout = options == null || options.getRestTimeout() <= 0 ? 60000 : options.getRestTimeout();
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path, p.getParamMap())))
                .timeout(Duration.ofMillis(timeout));
        p.getHeaderMap().forEach(b::header);
        String body = p.getRawData();
        if (body == null && ("POST".equals(method) || "PUT".equals(method))) {
            body = "";
        }
        if (body != null) {
            if (p.getHeaderMap().keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
                b.header("Content-Type", "application/json");
            }
            b.method(method, BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            b.method(method, BodyPublishers.noBody());
        }
        try {
            var rsp = CLIENT.send(b.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new RestfulResponse(rsp.statusCode(), rsp.body());
        } catch (IOException e) {
            throw new ServiceException(method + " " + path + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException(method + " " + path + " interrupted", e);
        }
    }

    private static String url(String path, Map<String, String> params) {
        String base = System.getProperty("col.rest.url", "http://127.0.0.1:18080");
        StringBuilder sb = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
                .append(path.startsWith("/") ? path : "/" + path);
        if (!params.isEmpty()) {
            StringJoiner q = new StringJoiner("&");
            params.forEach((k, v) -> q.add(enc(k) + "=" + enc(Objects.toString(v, ""))));
            sb.append(path.contains("?") ? '&' : '?').append(q);
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
