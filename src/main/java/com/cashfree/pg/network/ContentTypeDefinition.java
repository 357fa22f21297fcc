/*
 * Encodes request bodies for the network layer by content type. Each ContentTypeInterface gives
 * the headers to set on the connection and turns an IConversion body into bytes. ApplicationJSON
 * produces JSON text and FormURLEncoded an ampersand-joined form, both as UTF-8 bytes.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The content types a request can have: the headers each one sends, and how each one encodes a
 * body. The definitions keep no state, since every request of a type shares one instance.
 */
public final class ContentTypeDefinition {

    private ContentTypeDefinition() {
    }

    public interface ContentTypeInterface {
        Map<String, String> getRequestProperties();

        /**
         * A null body encodes to no bytes.
         */
        byte[] encodeData(IConversion body) throws Exception;
    }

    /**
     * Sends JSON and asks for JSON back; the body is its toJSON text.
     */
    static final class ApplicationJSON implements ContentTypeInterface {
        @Override
        public Map<String, String> getRequestProperties() {
            Map<String, String> properties = new HashMap<>();
            properties.put("Content-Type", "application/json");
            properties.put("Accept", "application/json");
            return properties;
        }

        @Override
        public byte[] encodeData(IConversion body) {
            if (body == null) return new byte[0];
            // The text is encoded as UTF-8 whatever the platform default charset is.
            return body.toJSON().toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a form body built from the body's toMap entries; no Accept header is set.
     */
    static final class FormURLEncoded implements ContentTypeInterface {
        @Override
        public Map<String, String> getRequestProperties() {
            Map<String, String> properties = new HashMap<>();
            properties.put("Content-Type", "application/x-www-form-urlencoded");
            return properties;
        }

        /**
         * Keys and values are UTF-8 form-encoded; entries with a null value are left out.
         */
        @Override
        public byte[] encodeData(IConversion body) throws Exception {
            if (body == null) return new byte[0];
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : body.toMap().entrySet()) {
                if (entry.getValue() == null) continue;
                // The separator goes only between written pairs, so skipped null values leave no
                // stray ampersand.
                if (form.length() > 0) form.append('&');
                // URLEncoder turns spaces into plus signs and escapes = and &, so key "a b" with
                // value "x&y" becomes a+b=x%26y.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // An empty map, or one holding only null values, gives zero bytes.
            return form.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
