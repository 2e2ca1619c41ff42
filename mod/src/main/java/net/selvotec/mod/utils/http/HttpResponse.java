package net.selvotec.mod.utils.http;

import org.jspecify.annotations.Nullable;

/** A server's answer: its status code and reason, and its body. */
public final class HttpResponse {
    /** A body read as text. */
    public static final class Body {
        private final String text;

        public Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }

    private final int code;
    private final String message;
    private final @Nullable Body body;

    public HttpResponse(int code, String message, @Nullable Body body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public @Nullable Body getBody() { return body; }

    /** A 2xx status. */
    public boolean isSuccessful() { return code >= 200 && code < 300; }
}
