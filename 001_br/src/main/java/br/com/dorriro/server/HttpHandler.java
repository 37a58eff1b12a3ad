/*
 * Dispatches each HTTP request to a registered HttpListener after attaching a session and
 * collecting request parameters. handle checks the method and resolves or creates the session from
 * a SNKSESSION cookie or a ";sessionId=" URI segment. It then fills parameters from multipart
 * items, form-encoded bodies and the query string, and picks a listener by the target's extension
 * or path. The session map is shared with a daemon sweeper thread and the invalidation callback,
 * and every access locks on the map itself.
 */
package br.com.dorriro.server;

import br.com.dorriro.fileupload.HttpcoreFileUpload;
import br.com.dorriro.fileupload.RequestContextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Trata as requisições direcionando para os listeners que processa as requisições.
 * Mantém um controle de session.
 *
 */
public class HttpHandler implements HttpRequestHandler {
	
	private static final String SNKSESSION = "SNKSESSION";

	private static final String ERROR_PAGE_ATT_NAME = "errorPage";

	private Map<String, HttpSession> httpSessions;
	
    private HttpSessionInvalidateListener invalidateListener;
    
    /**
     * When false, the session is invalidated after each successfully processed request, so no
     * state survives between requests.
     */
    private Boolean keepSession;

    /**
     * Keys are the strings derived by getListener, such as ".html" or a bare name like "servico",
     * and lookup is by exact key.
     */
    private Map<Object, Object> listeners;
    
    final static Logger log = LogManager.getLogger(HttpHandler.class);
    
    public HttpHandler(Boolean keepSession) {
        this.keepSession = keepSession;
        
        // Mapa de controle das sessions HTTP
        httpSessions = new HashMap<String, HttpSession>();
        
        // Lista com os possiveis listners para parses as URIs
        listeners = new LinkedHashMap<Object, Object>();
        
        // Listener que vai ser passado para session para que ela se invalide
        invalidateListener = new SessionInvalidate();
        
        // Thread gerenciada as sessions HTTP
        Thread threadSessionManager = new Thread(new HttpSessionManager(), "HttpSessionManager");
        // Runs as a daemon so the sweeper loop does not keep the JVM alive.
        threadSessionManager.setDaemon(true);
        threadSessionManager.start();
    }
    
    private Boolean isSupportedMethod(String method) {
        return (method.equals("GET") || method.equals("HEAD") ||
                method.equals("POST") || method.equals("OPTIONS"));
    }

    /**
     * Processa a requisão caso o metodo seja supportado 
     * {@inheritDoc}
     * 
     * @see HttpRequestHandler#handle(HttpRequest, HttpResponse, HttpContext)
     */
    public void handle(
            final HttpRequest request, 
            final HttpResponse response, 
            final HttpContext context) throws HttpException, IOException {

        // The method is upper-cased before the check, so "get" is accepted. Anything other than
        // GET, HEAD, POST and OPTIONS is rejected before any session is touched.
        String method = request.getRequestLine().getMethod().toUpperCase();

        if (!isSupportedMethod(method)) {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        String target = request.getRequestLine().getUri();
        log.info("target: " + target);
               
        RequestWrapper httpRequest = new RequestWrapper(request);
        ResponseWrapper httpResponse = new ResponseWrapper(response);
        
        initOrSetSession(httpRequest, httpResponse);
        
        if (method.equals("POST")) {
        	
        	HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        	
        	// Verifica se é usado para upload de arquivos
        	boolean isMultPart = FileUploadBase.isMultipartContent(new RequestContextImpl(entity));
  
			if (isMultPart) {
        		// Non-form items become file items on the request, and form fields become string
        		// parameters read with getString.
        		HttpcoreFileUpload fup = new HttpcoreFileUpload(new DiskFileItemFactory());
        		try {
        			List<?> files = fup.parseRequest(entity);
        			Iterator<?> iterator = files.iterator();
        			while (iterator.hasNext()) {
        				FileItem fileItem = (FileItem) iterator.next();
        				if (!fileItem.isFormField()) {			    
        					log.info(""+fileItem.isFormField()+" "+fileItem.getName()+" : "+fileItem.getSize());
        					httpRequest.addFileItem(fileItem);
        					continue;
        				}
        				else {
        					httpRequest.addParameter(fileItem.getFieldName(), fileItem.getString());
        					log.debug(""+fileItem.getFieldName()+"="+fileItem.getString());        					        					
        				}
        			}
        		} catch (Exception e) {
        			// Any parse failure is rethrown as an HttpException carrying only the message.
        			e.printStackTrace();
        			throw new HttpException(e.getMessage());
        		}
        	}
        	else {
	            String contentType = getHeader("Content-type", request);
	            log.info("Content-type: "+contentType);	            
	            // Only bodies whose Content-type contains "application/x-www-form" are buffered
	            // and parsed. Other bodies reach the listener as the raw entity stream.
	            if (contentType != null && contentType.indexOf("application/x-www-form") >= 0) {    
	            	// A length of zero or less, as with chunked bodies, skips both buffering and
	            	// parameter parsing and leaves the request's input stream unset.
	            	int tam = (int)entity.getContentLength();
	            	if (tam > 0) {
	            		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	            		InputStream input = entity.getContent();
	            		byte[] chunk = new byte[4096];
	            		int lidos = 0;
	            		// Reads at most the declared length in 4096-byte chunks and stops early at
	            		// end of stream. For example, a length of 5000 asks for 4096 and then 904
	            		// bytes.
	            		while (buffer.size() < tam
	            				&& (lidos = input.read(chunk, 0, Math.min(chunk.length, tam - buffer.size()))) != -1) {
	            			buffer.write(chunk, 0, lidos);
	            		}
	            		byte[] contentBytes = buffer.toByteArray();
	            		// The body is kept as a byte copy, so listeners can still read it after
	            		// the parameters have been taken from it.
	            		httpRequest.setInputStream(new ByteArrayInputStream(contentBytes));
	                    // The bytes are converted with the platform default charset, while each
	                    // name and value is later URL-decoded as UTF-8.
	                    String content = new String(contentBytes);
	            		parseAndAddPostParam(httpRequest, content);
	            	}
	            }
	            else {
	            	httpRequest.setInputStream(entity.getContent());
	            }
        	}
        	parseAndAddGetParam(httpRequest);
        }        
        else if (method.equals("GET")) {
        	parseAndAddGetParam(httpRequest);
        }
        else if (method.equals("OPTIONS")) {
        	parseAndAddGetParam(httpRequest);
        }

        // HEAD requests arrive here with no parameters parsed. A target with no matching listener
        // gets the context's errorPage HTML, or an HttpException when none is set.
        HttpListener httpListener = getListener(target);
        if (httpListener == null) {
        	String errorPage = (String)context.getAttribute(ERROR_PAGE_ATT_NAME);
        	if (errorPage != null) {
        		byte[] b = errorPage.getBytes();
				httpResponse.setContentType("text/html");
				httpResponse.getOutputStream().write(b);
				httpResponse.flushBytes();
        		return;
        	}
        	else {
        		throw new HttpException("Não foi possível encontrar o listener para o recurso solicitado.");
        	}
        }
        
		try {
			
			httpListener.processRequest(httpRequest, httpResponse);
			
			// Output is flushed only after the listener returns, and the session is dropped
			// afterwards when keepSession is false. A listener failure skips both steps and
			// becomes an HttpException.
			httpResponse.flushBytes();
			if (!keepSession) {
				httpRequest.getSession().invalidate();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		}
        
    }

    /**
     * With a dot, the key runs from the first dot to the first ';' (else '?', else the end), so
     * "/page.do;sessionId=x" gives ".do". Without a dot, it is the text between the first
     * character and '?', so "/servico?a=1" gives "servico". A dotless target lacking '?', or a ';'
     * before the dot, yields null.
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
		}
		else {
			int posFim = 0;
			if (targetResource.indexOf(';') > 0) {
				posFim = targetResource.indexOf(';');
			}
			else {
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
			listener = (HttpListener)listeners.get(resourcePart);
		}
		return listener;
	}

	private void initOrSetSession(RequestWrapper request, ResponseWrapper response) {

		String sessionId = getSessionFromCookie(request);
		
		if (sessionId == null) {
			String uri = request.getRequestURI();
			// Falls back to a ";sessionId=" segment, matched case-insensitively and ended by '&'
			// or '?', so "/a.do;sessionId=abc?x=1" gives "abc".
			Pattern p = Pattern.compile(".*;sessionId=([^&?]+).*", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(uri);
			if (m.find()) {
				sessionId = m.group(1);
			}
		}
		
		HttpSession session = null;
		
		if (sessionId == null) {
			session = createSession(response);
		}
		else {
			synchronized (httpSessions) {
				session = httpSessions.get(sessionId);
				// An id missing from the map, whether expired or never issued, gets a new session
				// under that same id, and no Set-Cookie header is sent.
				if (session == null && sessionId != null) {
					// não cria uma session no response, pois a session deve ja foi criada
					// e esta inválida.
					session = createSession(response, sessionId);
				}
				else if (session == null) {
					session = createSession(response);
				}
				else { 
					// A known session has its expiry pushed 30 minutes ahead and loses its new
					// flag, which makes it eligible for the sweeper.
					request.setSession(session);
					session.updateExpireTime();
				}
				httpSessions.notifyAll();
			}
		}
		
		request.setSession(session);
	}


    /**
     * Cria uma session e insere no Map de controle de sessions
     * @param response
     * @return HttpSession
     */
	private HttpSession createSession(ResponseWrapper response) {
		// The fresh session gets a random id, and a SNKSESSION cookie with Path=/ is set on the
		// response before the session is registered under that id.
		HttpSession session = new HttpSession(invalidateListener);
		response.setHeader(createCookieSessionHeader(session));
		synchronized (httpSessions) {
			httpSessions.put(session.getId(), session);
			httpSessions.notifyAll();
		}
		return session;
	}

    /**
     * Cria uma session com o id especificado e insere no Map de 
     * controle de sessions
     * @param response
     * @param sessionId
     * @return HttpSession
     */
	private HttpSession createSession(ResponseWrapper response, String sessionId) {
		HttpSession session = new HttpSession(invalidateListener);
		session.setId(sessionId);
		synchronized (httpSessions) {
			httpSessions.put(sessionId, session);
			httpSessions.notifyAll();
		}
		return session;
	}

	private Header createCookieSessionHeader(HttpSession session) {
		StringBuffer buf = new StringBuffer();
		buf.append(SNKSESSION).append('=').append(session.getId());
		buf.append("; Path=/");
		return new BasicHeader("Set-Cookie", buf.toString());
	}

	/**
	 * Scans every Cookie header split on ';' and returns the value of the first piece that
	 * contains SNKSESSION and splits on '=' into exactly two parts. For example, "a=1;
	 * SNKSESSION=abc" gives "abc".
	 */
	private String getSessionFromCookie(RequestWrapper request) {
		Header[] headers = request.getHttpRequest().getHeaders("Cookie");
		
		if (headers != null && headers.length > 0) {
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				StringTokenizer token = new StringTokenizer(header.getValue(), ";");
				while (token.hasMoreElements()) {
					String cookieParam = token.nextToken();
					if (cookieParam.indexOf(SNKSESSION) >= 0) {
						String[] nomeValor = cookieParam.split("=");
						if (nomeValor.length == 2) {
							return nomeValor[1];
						}
					}
				}
			}
		}
		else {
			return null;
		}
		return null;
	}
	
	private String getHeader(String headerName, HttpRequest request) {
		Header[] headers = request.getHeaders(headerName);
		if (headers.length > 0) {
			return  headers[0].getValue();
		}
		return null;
	}
	
	private void parseAndAddGetParam(RequestWrapper httpRequest) throws UnsupportedEncodingException {
		String uri = httpRequest.getHttpRequest().getRequestLine().getUri();
		int pos = uri.indexOf('?');
		if (pos >= 0) {
			String parans = uri.substring(pos+1, uri.length());
			parseAndAddPostParam(httpRequest, parans);
		}
	}

    /**
     * Esse método faz o parser dos parâmetros e adiciona ao request
     * 
     * @param httpRequest
     * @param parans
     */
	private void parseAndAddPostParam(RequestWrapper httpRequest,  String parans) {
		
		// Pairs are split on '&', and a pair without '=' or starting with '=' is skipped. So
		// "a=1&b&=3" adds only a=1, while "c=" adds c with an empty value.
		StringTokenizer token = new StringTokenizer(parans, "&");
		while (token.hasMoreElements()) {
			String nameValue = token.nextToken();
			int posIgual = nameValue.indexOf('=');
			if (posIgual > 0) {
				String rpName = decodeParam(nameValue.substring(0, posIgual));
				String rpValue = decodeParam(nameValue.substring(posIgual+1));
				httpRequest.addParameter(rpName, rpValue);
				log.info("Param: "+rpName+"="+rpValue);
			}
		}
	}

	/**
	 * Decodes as UTF-8 with '+' as a space. A malformed escape such as "%zz" makes URLDecoder
	 * throw, and the raw text is kept instead.
	 */
	private static String decodeParam(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	/**
     * Thread que invalida sessions que ja passaram da expiração.
     */
    public class HttpSessionManager implements Runnable {
    	
    	private final static long SLEEP_TIME = 60000;

    	public void run() {
    		while (!Thread.interrupted()) {
    			synchronized (httpSessions) {
    				long now = System.currentTimeMillis();
    				Collection toRemove = new ArrayList();
    				Iterator iterator = httpSessions.values().iterator();
    				while (iterator.hasNext()) {
    					HttpSession session = (HttpSession) iterator.next();
    					// Sessions still marked new, meaning never refreshed by a later request,
    					// are not selected here.
    					if (!session.isNewSession() && now > session.getExpireTime()) toRemove.add(session); 
    				}
    				// Invalidation runs in a second pass because the callback removes entries from
    				// the map just iterated. The callback re-enters the same monitor, which Java's
    				// reentrant locks allow.
    				iterator = toRemove.iterator();
    				while (iterator.hasNext()) {
    					HttpSession session = (HttpSession) iterator.next();
    					session.invalidate();
    				}
    				httpSessions.notifyAll();
    			}
    			try { Thread.sleep(SLEEP_TIME); } catch (InterruptedException e) {}
    		}
    	}
    }
	
    /**
     * Registers the listener under the exact key getListener derives, such as ".html". A repeated
     * key replaces the earlier listener.
     */
    public void addListener(String pattern, HttpListener listener) {
		listeners.put(pattern, listener);
	}
    
    /**
     * Invalida uma session quando chamado pora um listener
     *
     */
    public class SessionInvalidate implements HttpSessionInvalidateListener {

    	/**
    	 * Reached through HttpSession.invalidate. It removes the session by id, so a later request
    	 * carrying that id gets a new session under the same id.
    	 */
    	public void invalidate(HttpSession session) {
    		log.info("invalidando sessão: "+session.getId());
			synchronized (httpSessions) {
				httpSessions.remove(session.getId());
				httpSessions.notifyAll();
			}
    	}

    }

}
