/*
 * Adapts an HttpCore HttpEntity to the commons-fileupload RequestContext interface, so FileUpload
 * can parse a body received through HttpCore; each method reads the wrapped entity when called and
 * nothing is cached.
 */
package br.com.meldaria.http.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.HttpEntity;

public class RequestContextImpl implements RequestContext {

    private HttpEntity httpEntity;

    public RequestContextImpl(HttpEntity httpEntity) {
        this.httpEntity = httpEntity;
    }

    @Override
    public String getCharacterEncoding() {

        Header contentType = httpEntity.getContentType();

        // The first charset parameter found among the Content-Type elements wins; with no header
        // or no charset the result is null.
        if (contentType != null) {
            for (HeaderElement element : contentType.getElements()) {
                NameValuePair charset = element.getParameterByName("charset");
                if (charset != null) {
                    return charset.getValue();
                }
            }
        }
        return null;

    }

    @Override
    public int getContentLength() {
        // HttpEntity reports an unknown length as a negative number, and it stays negative after
        // the cast.
        return (int) httpEntity.getContentLength();

    }

    @Override
    public String getContentType() {

        Header contentType = httpEntity.getContentType();

        if (contentType != null) {
            return contentType.getValue();
        } else {
            return "";
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return httpEntity.getContent();
    }

}
