/*
 * Carries a JSON database failure in one of two forms: a cause with a formatted message, or an
 * HTTP status code with the server's JSON error body. Only the HTTP constructor sets code and
 * httpError. The other constructors leave code at 0 and httpError null.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;

/**
 * HTTP Exception
 */
public class JSONHttpDBException extends JsonDBException {
    private static final long serialVersionUID = 1L;

    private int code;
    private JsonObject httpError;

    public JSONHttpDBException(Throwable t) {
        super(t);
    }

    public JSONHttpDBException(Throwable t, String msg, Object... parameters) {
        super(t, msg, parameters);
    }

    public JSONHttpDBException(JsonObject httpError, int code) {
        super(null, makeMessage(httpError,code));
        this.code = code;
        this.httpError = httpError;
    }

    public int getCode() {
        return code;
    }
    public JsonObject getHttpError() {
        return httpError;
    }
    
    /**
     * Writes the error object as non-compact JSON. If that conversion throws, it falls back to the
     * object's toString, so building the exception still produces a message.
     */
    private static String makeMessage(JsonObject httpError, int code) {
        try {
            return StringUtil.format("HTTP Error #{0}.\n{1}", code, JsonJavaFactory.instance.toJson(httpError,false));
        } catch(Exception e) {
            return StringUtil.format("HTTP Error #{0}, with an invalid JSON object.\n{1}", code,httpError.toString());
        }
    }
}
