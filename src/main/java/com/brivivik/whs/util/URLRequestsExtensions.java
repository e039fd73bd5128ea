/*
 * Builds Apache HttpClient POST requests whose body and Content-Type header both come from a
 * caller-given MIME type; the XML and text helpers fix that type.
 */
package com.brivivik.whs.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class URLRequestsExtensions {

    public static HttpUriRequest postXMLToURL(Object data, String url) {
        HttpPost post = new HttpPost(url);
        postXML(post, data);
        return post;
    }

    public static HttpUriRequest postDataTypeToURL(Object data, String dataType, String url) {
        HttpPost post = new HttpPost(url);
        postDataTypeToURL(post, data, dataType);
        return post;
    }

    public static void postDataTypeToURL(HttpPost post, Object data, String dataType) {
        StringEntity payload = null;

        // A String is wrapped as a UTF-8 entity carrying dataType; a StringEntity is attached as
        // given, with its own content type unchanged.
        if (data instanceof String) {
            try {

                payload = new StringEntity((String) data, HTTP.UTF_8);
                payload.setContentType(dataType);
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        else if (data instanceof StringEntity) {
            payload = (StringEntity) data;
        }

        // The header is added on every call, so calling this twice on one post leaves two
        // Content-Type headers.
        post.addHeader(HTTP.CONTENT_TYPE, dataType);
        post.setEntity(payload);
    }

    public static void postXML(HttpPost post, Object data) {
        postDataTypeToURL(post, data, "text/xml");
    }

    public static void postText(HttpPost post, Object data) {
        postDataTypeToURL(post, data, "text/plain");
    }
}
