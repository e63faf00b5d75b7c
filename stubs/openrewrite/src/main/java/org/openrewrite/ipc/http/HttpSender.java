/*
 * Stand-in for the HTTP sender interface of an outside library: only the members this project
 * calls, written from its callers.
 */
package org.openrewrite.ipc.http;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public interface HttpSender {
    Response send(Request request);

    enum Method {
        GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS
    }

    class Request {
        private final URL url;
        private final Method method;
        private final Map<String, String> requestHeaders;
        private final byte[] entity;

        public Request(URL url, Method method, Map<String, String> requestHeaders, byte[] entity) {
            this.url = url;
            this.method = method;
            this.requestHeaders = requestHeaders;
            this.entity = entity;
        }

        public URL getUrl() {
            return url;
        }

        public Method getMethod() {
            return method;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public byte[] getEntity() {
            return entity;
        }
    }

    class Response implements AutoCloseable {
        private final int code;
        private final InputStream body;
        private final Runnable onClose;

        public Response(int code, InputStream body, Runnable onClose) {
            this.code = code;
            this.body = body;
            this.onClose = onClose;
        }

        public int getCode() {
            return code;
        }

        /**
         * Null when the response carries no body.
         */
        public InputStream getBody() {
            return body;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}
