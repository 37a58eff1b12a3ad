/*
 * Serves HTTP requests for Apache HttpCore, accepting only GET, HEAD, POST and OPTIONS. It answers
 * /favicon.ico from a classpath icon, and for any other target it wraps the request and response
 * and attaches a session. The session is found through the SNKSESSION cookie or a ";sessionId="
 * URI segment, or a new one is created. Parameters are gathered from multipart parts, URL-encoded
 * bodies and the query string, and then the HttpListener chosen by the target's resource part
 * handles the request. Sessions live in httpSessions, which is shared by request threads, a daemon
 * sweeper and the invalidation listener, each synchronizing on that map.
 */
package br.com.meldaria.http;

import br.com.meldaria.http.fileupload.HttpcoreFileUpload;
import br.com.meldaria.http.fileupload.RequestContextImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.log4j.Logger;

public class HttpFileHandler implements HttpRequestHandler {

  private static Logger log = Logger.getLogger(HttpFileHandler.class.getName());

  private HttpSessionInvalidateListener invalidateListener;

  /**
   * Maps session id to HttpSession, and every access synchronizes on this map.
   */
  private Map             httpSessions = new HashMap();

  /**
   * The keys are either an extension including its dot, such as ".mge", or the path before "?" for
   * targets without a dot.
   */
  private Map             listeners    = new LinkedHashMap();

  private boolean         keepHttpSesion;

  /**
   * Each handler starts its own sweeper thread. It is a daemon, so it does not keep the JVM alive.
   */
  public HttpFileHandler(boolean keepHttpSesion) {
    this.invalidateListener = new SessionInvalidate();
    this.keepHttpSesion = keepHttpSesion;

    Thread threadSessionManager = new Thread(new HttpSessionManager(), "HttpSessionManager");
    threadSessionManager.setDaemon(true);
    threadSessionManager.start();
  }

  public void addListener(String pattern, HttpListener listener) {
    listeners.put(pattern, listener);
  }

  public void handle(final org.apache.http.HttpRequest request, final org.apache.http.HttpResponse response, final HttpContext context)
      throws HttpException, IOException {
    String method = request.getRequestLine().getMethod().toUpperCase();

    // HEAD is accepted but gathers no parameters, since only POST, GET and OPTIONS parse any
    // below. It is still dispatched to a listener.
    if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST") && !method.equals("OPTIONS")) {
      throw new MethodNotSupportedException(method + " method not supported");
    }

    String target = request.getRequestLine().getUri();
    log.info("target: " + target);
    // This is an exact match, so "/favicon.ico?x=1" goes to the listener lookup instead.
    if ("/favicon.ico".equals(target)) {
      writeFavicon(response);
    } else {
      HttpRequest httpRequest = new HttpRequest(request);
      HttpResponse httpResponse = new HttpResponse(response);
      // The session is bound before the body is parsed, so the listener always sees one.
      initOrSetSession(httpRequest, httpResponse);

      if (method.equals("POST")) {
        // This cast assumes every POST arrives as an entity-enclosing request.
        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        boolean isMultPart = FileUploadBase.isMultipartContent(new RequestContextImpl(entity));

        if (isMultPart) {
          HttpcoreFileUpload fup = new HttpcoreFileUpload(new DiskFileItemFactory());

          try {
            List files = fup.parseRequest(entity);

            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
              FileItem fileItem = (FileItem) iterator.next();

              // File parts are kept as file items, and plain form fields become ordinary request
              // parameters.
              if (!fileItem.isFormField()) {
                log.info(fileItem.isFormField() + " " + fileItem.getName() + " : " + fileItem.getSize());
                httpRequest.addFileItem(fileItem);
              } else {
                httpRequest.addParameter(fileItem.getFieldName(), fileItem.getString());
                log.debug(fileItem.getFieldName() + "=" + fileItem.getString());
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage());
          }
        } else {
          String contentType = this.getHeader("Content-type", request);
          log.info("Content-type: " + contentType);
          if (contentType != null && contentType.indexOf("application/x-www-form") >= 0) {
            // An unknown length is reported as -1, so the body is then not read and no input
            // stream is set.
            int tam = (int) entity.getContentLength();
            if (tam > 0) {
              // faz o tratamento do post normal...
              byte[] contentBytes = new byte[tam];
              InputStream input = entity.getContent();
              int b = 0;
              int i = 0;
              while ((b = input.read()) != -1) {
                contentBytes[i++] = (byte) b;
              }

              // The body is buffered so the listener can still read the raw bytes after they have
              // been parsed into parameters.
              httpRequest.setInputStream(new ByteArrayInputStream(contentBytes));

              String content = new String(contentBytes);
              // Faz o parsing
              this.parseAndAddPostParam(httpRequest, content);

            }
          } else {
            // Other content types hand the listener the unread entity stream.
            httpRequest.setInputStream(entity.getContent());
          }
        }
        // Adiciona parametros da URI GET
        parseAndAddGetParam(httpRequest);
      } else if (method.equals("GET")) {
        parseAndAddGetParam(httpRequest);
      } else if (method.equals("OPTIONS")) {
        // Adiciona parametros da URI GET
        parseAndAddGetParam(httpRequest);
      }

      HttpListener httpListener = getListener(target);
      if (httpListener == null) {
        throw new HttpException("Não foi possível encontrar o listener para o recurso solicitado.");
      }

      try {
        httpListener.processRequest(httpRequest, httpResponse);
        httpResponse.flushBytes();
        // When sessions are not kept, the one created or found for this request is invalidated
        // after a successful response, which removes it from the map.
        if (!keepHttpSesion) {
          httpRequest.getSession().invalidate();
        }
      } catch (Exception e) {
        e.printStackTrace();
        ServerUtil.throwMe(e);
      }
    }

  }

  public void removeListener(String pattern) {
    listeners.remove(pattern);
  }

  /**
   * Produces "SNKSESSION=<id>; Path=/", so the cookie is sent for every path on this server.
   */
  private Header createCookieSessionHeader(HttpSession session) {
    StringBuffer buf = new StringBuffer();
    buf.append("SNKSESSION").append('=').append(session.getId());
    buf.append("; Path=/");

    return new BasicHeader("Set-Cookie", buf.toString());
  }

  /**
   * Creates a session with a fresh id, sends its cookie and registers it in the map.
   */
  private HttpSession createSession(HttpResponse response) {
    HttpSession session = new HttpSession(invalidateListener);
    response.setHeader(createCookieSessionHeader(session));
    synchronized (httpSessions) {
      httpSessions.put(session.getId(), session);
      httpSessions.notifyAll();
    }
    return session;
  }

  private String getHeader(String headerName, org.apache.http.HttpRequest request) {
    Header[] headers = request.getHeaders(headerName);
    if (headers.length > 0) {
      return headers[0].getValue();
    }
    return null;
  }

  /**
   * "/a/b.mge;sessionId=x?y=1" ends at ";" and gives ".mge". "/servico?x=1" has no dot and gives
   * "servico". "/servico" has neither a dot nor "?" and gives null. "/x?a=b.c" has its dot after
   * the "?", so the end position falls before the dot and the result is null. The key found is
   * then looked up exactly in listeners.
   */
  private HttpListener getListener(String targetResource) {
    int posPonto = targetResource.indexOf('.');
    String resourcePart = null;

    if (posPonto < 0) {
      int posInt = targetResource.indexOf('?');
      if (posInt < 0) {
        return null;
      }
      resourcePart = targetResource.substring(1, posInt);
    } else {
      int posFim = 0;
      if (targetResource.indexOf(';') > 0) {
        posFim = targetResource.indexOf(';');
      } else {
        posFim = targetResource.indexOf('?');
      }
      if (posFim < 0) {
        posFim = targetResource.length();
      }
      if (posFim > posPonto) {
        resourcePart = targetResource.substring(posPonto, posFim);
      }
    }

    HttpListener listener = null;
    if (resourcePart != null) {
      listener = (HttpListener) listeners.get(resourcePart);
    }

    return listener;
  }

  /**
   * Each Cookie header is split on ";". The first piece containing SNKSESSION that splits on "="
   * into exactly two parts supplies the id, and anything else yields null.
   */
  private String getSessionFromCookie(HttpRequest request) {
    Header[] headers = request.getHttpRequest().getHeaders("Cookie");

    if (headers != null && headers.length > 0) {
      for (int i = 0; i < headers.length; i++) {
        Header header = headers[i];
        StringTokenizer token = new StringTokenizer(header.getValue(), ";");
        while (token.hasMoreElements()) {
          String cookieParam = token.nextToken();
          if (cookieParam.indexOf("SNKSESSION") >= 0) {
            String[] nomeValor = cookieParam.split("=");
            if (nomeValor.length == 2) {
              return nomeValor[1];
            }
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * The cookie is checked first, then a case-insensitive ";sessionId=" segment in the URI, whose
   * value runs up to the next "&" or "?". An id with no entry in the map, for example an expired
   * one, gets a brand-new session with a new id and cookie. A known id has its expiry extended
   * while the map is locked.
   */
  private void initOrSetSession(HttpRequest request, HttpResponse response) {
    String sessionId = getSessionFromCookie(request);
    if (sessionId == null) {
      // Caso o usuário desative os cookies no browser, usamos o URL para a sessão,
      // para não perdermos esse requisito!!!
      String uri = request.getRequestURI();
      Pattern p = Pattern.compile(".*;sessionId=([^&?]+).*", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(uri);
      if (m.find()) {
        sessionId = m.group(1);
      }
    }
    HttpSession session = null;
    if (sessionId == null) {
      session = createSession(response);
    } else {
      synchronized (httpSessions) {
        session = (HttpSession) httpSessions.get(sessionId);
        if (session == null) {
          session = createSession(response);
        } else {
          request.setSession(session);
          session.updateExpireTime();
        }
        httpSessions.notifyAll();
      }
    }
    request.setSession(session);
  }

  /**
   * Registers a session under a caller-supplied id and sends no cookie.
   */
  private HttpSession createSession(HttpResponse response, String sessionId) {
    HttpSession session = new HttpSession(invalidateListener);
    session.setId(sessionId);
    synchronized (httpSessions) {
      httpSessions.put(sessionId, session);
      httpSessions.notifyAll();
    }
    return session;
  }

  /**
   * Only the text after the first "?" is parsed, using the same rules as form bodies.
   */
  private void parseAndAddGetParam(HttpRequest httpRequest) throws UnsupportedEncodingException {
    String uri = httpRequest.getHttpRequest().getRequestLine().getUri();
    int pos = uri.indexOf('?');
    if (pos >= 0) {
      // interessa os parametros...
      String parans = uri.substring(pos + 1, uri.length());
      this.parseAndAddPostParam(httpRequest, parans);
    }
  }

  /**
   * Pairs without "=" or with an empty name are dropped, and empty values are kept. For example,
   * "a=1&b&=2&c=" adds a="1" and c="".
   */
  private void parseAndAddPostParam(HttpRequest httpRequest, String parans) {
    // OBS.: pode terminar com EOF: Ultimo Char do conteudo do content length...
    StringTokenizer token = new StringTokenizer(parans, "&");
    while (token.hasMoreElements()) {
      // formato: chave=valor
      String nameValue = token.nextToken();
      int posIgual = nameValue.indexOf('=');
      if (posIgual > 0) {
        String rpName = decodeParam(nameValue.substring(0, posIgual));
        String rpValue = decodeParam(nameValue.substring(posIgual + 1));
        httpRequest.addParameter(rpName, rpValue);
        log.info("Param: " + rpName);
      }
    }
  }

  /**
   * Decodes as UTF-8, so "a+b%21" becomes "a b!". A malformed escape such as "%zz" makes the raw
   * text come back unchanged.
   */
  private String decodeParam(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return value;
    } catch (IllegalArgumentException e) {
      return value;
    }
  }

  /**
   * The icon is copied byte by byte each time the entity is written. Its content type comes from
   * ServerUtil based on the file name.
   */
  private void writeFavicon(final org.apache.http.HttpResponse response) {
    response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
    EntityTemplate body = new EntityTemplate(new ContentProducer() {
      public void writeTo(final OutputStream outstream) throws IOException {
        InputStream input = getClass().getResourceAsStream("/br/com/meldaria/http/resources/logoSK.ico");
        try {
          int b;
          while ((b = input.read()) >= 0) {
            outstream.write(b);
          }
          outstream.flush();
        } finally {
          input.close();
        }
      }
    });
    body.setContentType(ServerUtil.getContentType("fiveicon.ico"));
    response.setEntity(body);
  }

  /**
   * Wakes every 60 seconds and, while holding the map's lock, invalidates each session that is no
   * longer new and whose expiry time has passed. Sessions still marked as new are never expired
   * here.
   */
  public class HttpSessionManager implements Runnable {

    private static final long SLEEP_TIME = 60000L;

    public void run() {
      while (!Thread.interrupted()) {
        synchronized (httpSessions) {
          long now = System.currentTimeMillis();
          // Vamos limpar todas as sessões expiradas
          Collection toRemove = new ArrayList();
          for (Iterator iterator = httpSessions.values().iterator(); iterator.hasNext();) {
            HttpSession session = (HttpSession) iterator.next();
            if (!session.isNewSession() && now > session.getExpireTime()) {
              toRemove.add(session);
            }
          }
          for (Iterator iterator1 = toRemove.iterator(); iterator1.hasNext();) {
            HttpSession session = (HttpSession) iterator1.next();
            session.invalidate();
          }
          httpSessions.notifyAll();
        }
        try {
          // An interrupt during the sleep is caught and the loop keeps running, because throwing
          // InterruptedException clears the interrupt status that the loop condition checks.
          Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
          // nada a fazer...
        }
      }
    }
  }

  /**
   * Removes an invalidated session from the shared map by its id.
   */
  public class SessionInvalidate implements HttpSessionInvalidateListener {

    public SessionInvalidate() {
      super();
    }

    public void invalidate(HttpSession session) {
      log.info("invalidando sessão: " + session.getId());
      synchronized (httpSessions) {
        httpSessions.remove(session.getId());
        httpSessions.notifyAll();
      }
    }

  }

}
