/*
 * Adapts an HttpCore HttpRequest to the servlet-style request API that listeners receive. The
 * constructor takes the uppercased method, the raw URI and the query string from the request line.
 * Parameters, uploaded file items, session and body stream are filled in afterwards through the
 * add and set methods, so until then the matching getters return null or nothing. Parameter lookup
 * checks the explicitly added values before falling back to the request's HttpParams.
 */
package br.com.dorriro.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.params.HttpParams;

public class RequestWrapper extends ServletRequestAdapter {

    /**
     * Walks the header array in order and yields each header's name, so a name repeated in the
     * request appears once per occurrence; calling nextElement after the last element throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class EnumHeaders implements Enumeration<String> {

        private Header[] headers;
        private int pos;
        private int size;

        /**
         * Only getHeaderNames creates it; a null array is rejected at once rather than failing on
         * the first iteration.
         */
        private EnumHeaders(Header[] headers) {
            if (headers == null) {
                throw new RuntimeException("Headers null");
            }
            this.headers = headers;
            this.pos = 0;
            this.size = headers.length;
        }

        @Override
        public boolean hasMoreElements() {
            if (pos != size) {
                return true;
            }

            return false;
        }

        @Override
        public String nextElement() {
            return headers[pos++].getName();
        }

    }

    /**
     * Values added with addParameter; getParameter consults this map first.
     */
    private Map<String, String> params;
    private HttpParams httpParams;
    private HttpRequest httpRequest;
    /**
     * Keyed by form field name, so a second item with the same field name replaces the first.
     */
    private Map<String, FileItem> fileItens;
    private HttpSession session;
    private ServletInputStream inputStream;
    private String method;
    private String queryString;
    private String uriRequest;

    public RequestWrapper(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
        httpParams = httpRequest.getParams();
        params = new HashMap<String, String>();
        fileItens = new HashMap<String, FileItem>();
        // Uppercased so that a request line with "get" still compares equal to "GET".
        method = httpRequest.getRequestLine().getMethod().toUpperCase();
        uriRequest = httpRequest.getRequestLine().getUri();
        queryString = "";
        if (uriRequest != null) {
            int pos = uriRequest.indexOf('?');
            if (pos >= 0) {
                // The kept part excludes the '?': for "/a?x=1" the query string is "x=1". Without
                // a '?' it stays "".
                queryString = uriRequest.substring(pos + 1);
            }
        }
    }

    @Override
    public String getRequestURI() {
        return uriRequest;
    }

    @Override
    public String getParameter(String paramName) {
        String param = params.get(paramName);
        if (param == null) {
            // The fallback value is cast to String, so a non-String value stored in HttpParams
            // throws ClassCastException.
            param = (String) httpParams.getParameter(paramName);
        }
        return param;
    }

    public FileItem getFileItem(String fieldName) {
        return fileItens.get(fieldName);
    }

    public void addFileItem(FileItem f) {
        fileItens.put(f.getFieldName(), f);
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public void addParameter(String name, String value) {
        params.put(name, value);
    }

    @Override
    public HttpSession getSession() {
        // The session is never created here: setSession must have been called first, or this
        // throws.
        if (session == null) {
            throw new IllegalStateException("Sessão não inicializada");
        }

        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    @Override
    public ServletInputStream getInputStream() {
        // Null until setInputStream has been called.
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = new ServletInputStreamImpl(inputStream);
    }

    public Collection getFiles() {
        return fileItens.values();
    }

    @Override
    public String getHeader(String header) {
        String headerValue = null;
        // A null or empty name returns null without querying the request; when the header is
        // repeated only the first value is returned.
        if (!"".equals(header) && header != null) {
            Header[] headers = httpRequest.getHeaders(header);
            if (headers != null && headers.length != 0) {
                headerValue = headers[0].getValue();
            }
        }
        return headerValue;
    }

    @Override
    public int getContentLength() {
        // A missing header counts as 0; a value that is not a number, or is outside the int range,
        // throws NumberFormatException.
        String content = getHeader("Content-Length");
        if (content != null) {
            return Integer.parseInt(content);
        }

        return 0;
    }

    @Override
    public Enumeration getHeaderNames() {
        return new EnumHeaders(httpRequest.getAllHeaders());
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    private class ServletInputStreamImpl extends ServletInputStream {

        private InputStream input;

        public ServletInputStreamImpl(InputStream input) {
            this.input = input;
        }

        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public boolean isFinished() {
            // The stream counts as finished when no bytes are currently available, and an
            // IOException from available also counts as finished.
            try {
                return input.available() == 0;
            } catch (IOException e) {
                return true;
            }
        }

        @Override
        public boolean isReady() {
            // Reads always block on the wrapped stream, so it reports ready and refuses async read
            // listeners.
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            throw new UnsupportedOperationException();
        }
    }
}
