/*
 * Carries out Volley requests with OkHttp. executeRequest builds a new OkHttpClient for every call
 * and sets its connect, read and write timeouts to the request's current timeout. It copies the
 * request's headers, then Volley's additional ones, maps the Volley method onto the OkHttp
 * builder, and runs the call synchronously. The status, headers and body stream come back as a
 * Volley HttpResponse. The only state is the optional interceptor given to the constructor, which
 * is added to each client as a network interceptor.
 */
package app.sight;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HttpStack that performs request over OkHttp library.
 */
public class OkHttpStack extends BaseHttpStack {

    /**
     * Null means no interceptor; it is fixed at construction.
     */
    private final Interceptor interceptor;

    /**
     * Creates a stack that adds the given network interceptor, if not null, to each client.
     */
    public OkHttpStack(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Returns an empty body when the request has none, since OkHttp requires a body for POST, PUT
     * and PATCH (its own DELETE without a body sends an empty one too).
     */
    private static RequestBody createRequestBody(com.android.volley.Request r) throws AuthFailureError {
        // A null body becomes a zero-length body with no media type; otherwise the request's
        // content type is parsed and attached to its bytes.
        final byte[] body = r.getBody();
        if (body == null) return RequestBody.create(null, new byte[0]);

        return RequestBody.create(MediaType.parse(r.getBodyContentType()), body);
    }

    /**
     * Copies OkHttp's headers into Volley's list in order and keeps repeated names as separate
     * entries, so two Set-Cookie lines become two Header objects.
     */
    private List<Header> convertHeaders(Headers responseHeaders) {
        List<Header> headerList = new ArrayList<>();
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            final String name = responseHeaders.name(i), value = responseHeaders.value(i);
            if (name != null) {
                headerList.add(new Header(name, value));
            }
        }
        return headerList;
    }

    private static void applyMethod(Request.Builder builder,
                                    com.android.volley.Request<?> r) throws AuthFailureError {
        switch (r.getMethod()) {
            // With a body this becomes a POST; without one no method is set, and OkHttp's builder
            // then defaults to GET.
            case com.android.volley.Request.Method.DEPRECATED_GET_OR_POST: {
                // Ensure backwards compatibility. Volley assumes a request with a null body is a GET.
                byte[] postBody = r.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(r.getBodyContentType()), postBody));
                }
                break;
            }
            case com.android.volley.Request.Method.GET:
                builder.get();
                break;
            case com.android.volley.Request.Method.DELETE:
                builder.delete(createRequestBody(r));
                break;
            case com.android.volley.Request.Method.POST:
                builder.post(createRequestBody(r));
                break;
            case com.android.volley.Request.Method.PUT:
                builder.put(createRequestBody(r));
                break;
            case com.android.volley.Request.Method.HEAD:
                builder.head();
                break;
            case com.android.volley.Request.Method.OPTIONS:
                // OPTIONS and TRACE are sent without a body.
                builder.method("OPTIONS", null);
                break;
            case com.android.volley.Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case com.android.volley.Request.Method.PATCH:
                builder.patch(createRequestBody(r));
                break;
            default:
                // Any other method code aborts here, before a client is built or a call is made.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    @Override
    public HttpResponse executeRequest(com.android.volley.Request<?> r, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Volley's retry policy raises this value between attempts, so it is read on each call:
        // for example 20000 ms, then 40000 ms on the retry.
        int timeoutMs = r.getTimeoutMs();
        clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        Request.Builder okHttpRequestBuilder = new Request.Builder();
        okHttpRequestBuilder.url(r.getUrl());

        Map<String, String> headers = r.getHeaders();
        // addHeader appends, so the request's own headers are written first and the additional
        // ones after them.
        for (final String name : headers.keySet()) {
            okHttpRequestBuilder.addHeader(name, headers.get(name));
        }
        for (final String name : additionalHeaders.keySet()) {
            okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
        }

        applyMethod(okHttpRequestBuilder, r);

        if (interceptor != null) {
            clientBuilder.addNetworkInterceptor(interceptor);
        }

        OkHttpClient client = clientBuilder.build();
        Request okHttpRequest = okHttpRequestBuilder.build();
        Call okHttpCall = client.newCall(okHttpRequest);
        // execute blocks the calling Volley network thread until the response headers arrive; a
        // timeout or connection failure surfaces as an IOException.
        Response okHttpResponse = okHttpCall.execute();

        int status = okHttpResponse.code();
        ResponseBody body = okHttpResponse.body();
        InputStream bodyStream = (body == null) ? null : body.byteStream();
        // OkHttp reports -1 when the length is unknown, as with a chunked response, and that -1 is
        // passed on unchanged.
        int contentLength = (body == null) ? 0 : (int)body.contentLength();

        List<Header> responseHeaders = convertHeaders(okHttpResponse.headers());
        return new HttpResponse(status, responseHeaders, contentLength, bodyStream);
    }
}
