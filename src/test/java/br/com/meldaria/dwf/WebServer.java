package br.com.meldaria.dwf;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.ModuleMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * O programa web (002_dwf/src/main/webapp, contexto /mge) num Jetty embutido, uma vez por JVM, em porta livre,
 * com as classes do classpath de teste e uma base H2 em memória; e um cliente HTTP curto (cookies, sem seguir
 * redirecionamentos) para os comandos *.scmd e a chamada DWR 1.1 DWRController.execute(Map). Servlets do
 * web.xml cujas classes ainda faltam respondem 503.
 */
public class WebServer {
	private static Server server;
	private static int porta;

	public static synchronized int start() throws Exception {
		if (server != null) {
			return porta;
		}
		System.setProperty("mge.db.url", "jdbc:h2:mem:mgeweb;MODE=Oracle;DB_CLOSE_DELAY=-1");
		System.setProperty("mge.db.user", "sa");
		System.setProperty("mge.db.password", "");
		server = new Server();
		ServerConnector conector = new ServerConnector(server);
		conector.setHost("127.0.0.1");
		server.addConnector(conector);
		WebAppContext webapp = new WebAppContext() {
			@Override
			protected void startWebapp() throws Exception {
				// Servlets do web.xml cujas classes ainda não existem respondem 503 em vez de impedir o contexto.
				for (ServletHolder holder : getServletHandler().getServlets()) {
					try {
						Class.forName(holder.getClassName(), false, getClassLoader());
					} catch (ClassNotFoundException e) {
						holder.setClassName(Indisponivel.class.getName());
					}
				}
				setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
				new JettyJasperInitializer().onStartup(null, getServletContext());
				super.startWebapp();
			}
		};
		webapp.setContextPath("/mge");
		webapp.setResourceBase(new File(System.getProperty("basedir", "."), "002_dwf/src/main/webapp").getPath());
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		webapp.addServlet(SessaoTeste.class, "/testeSessao");
		server.setHandler(webapp);
		server.start();
		porta = conector.getLocalPort();
		return porta;
	}

	/** Mapa dos pares chave, valor dados em sequência (os dados de um comando). */
	public static Map<String, String> dados(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Um receptor SMTP de uma mensagem (envios de e-mail do programa), que oferece AUTH PLAIN: responde o diálogo e
	 * guarda o que recebe.
	 */
	public static void recebeSmtp(ServerSocket smtp, StringBuilder mensagem) {
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.print("220 localhost\r\n");
			out.flush();
			boolean dados = false;
			for (String linha; (linha = in.readLine()) != null;) {
				mensagem.append(linha).append('\n');
				if (dados) {
					if (linha.equals(".")) {
						dados = false;
						out.print("250 OK\r\n");
					}
				} else if (linha.startsWith("EHLO") || linha.startsWith("HELO")) {
					out.print("250-localhost\r\n250 AUTH PLAIN\r\n");
				} else if (linha.startsWith("AUTH PLAIN ")) {
					out.print("235 OK\r\n");
				} else if (linha.startsWith("DATA")) {
					dados = true;
					out.print("354 fim com .\r\n");
				} else if (linha.startsWith("QUIT")) {
					out.print("221 tchau\r\n");
					out.flush();
					return;
				} else {
					out.print("250 OK\r\n");
				}
				out.flush();
			}
		} catch (Exception e) {
			mensagem.append(e);
		}
	}

	/** Servlet no lugar de uma classe que ainda falta. */
	public static class Indisponivel extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.sendError(503);
		}
	}

	/**
	 * Só nos testes: abre a sessão MGE desta sessão HTTP (usuario, senha) com as chamadas do próprio login
	 * (JapeSession.open, Facade.initMgeFrontFacade, ModuleMgr.addMgeSession) e responde o id da sessão.
	 */
	public static class SessaoTeste extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			ThreadLocalWrapper.setRequest(req);
			HttpSession session = req.getSession();
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open(req.getParameter("usuario"));
				MGEFrontFacade facade = Facade.initMgeFrontFacade(req.getParameter("usuario"), req.getParameter("senha"),
						req.getRemoteHost(), req.getRemoteAddr(), true);
				ModuleMgr.getSingleton().addMgeSession(session, facade);
				// a chave que IdentificarPCCommand lê; a do LoginCommand está oculta
				session.setAttribute("usuarioLogado", facade.getAuthenticationInfo());
				resp.getWriter().print(session.getId());
			} catch (Exception e) {
				resp.sendError(403, e.getMessage());
			} finally {
				JapeSession.close(hnd);
				AuthenticationInfo.unregistry();
			}
		}
	}

	/** Resposta de um pedido: código, cabeçalhos e corpo. */
	public static class Resposta {
		public int status;
		public Map<String, List<String>> headers;
		public String corpo;

		public String header(String nome) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (nome.equalsIgnoreCase(e.getKey())) {
					return String.join(", ", e.getValue());
				}
			}
			return null;
		}
	}

	/** Cliente HTTP do contexto /mge que guarda o JSESSIONID. */
	public static class Cliente {
		public String jsessionid;

		public Resposta get(String caminho) throws Exception {
			return pedido("GET", caminho, null);
		}

		/** Abre a sessão MGE deste cliente (SessaoTeste). */
		public Resposta abreSessao(String usuario, String senha) throws Exception {
			return get("/testeSessao?usuario=" + enc(usuario) + "&senha=" + enc(senha));
		}

		/** /mge/&lt;tag&gt;.scmd?cmd=&lt;id&gt;&amp;... */
		public Resposta comando(String tag, String cmd, Map<String, String> params) throws Exception {
			StringBuilder url = new StringBuilder("/" + tag + ".scmd?cmd=" + enc(cmd));
			for (Map.Entry<String, String> p : params.entrySet()) {
				url.append('&').append(enc(p.getKey())).append('=').append(enc(p.getValue()));
			}
			return get(url.toString());
		}

		/**
		 * DWRController.execute(dados) como o engine.js do DWR 1.1 a envia (POST em linhas, XMLHttpRequest):
		 * cada valor em c0-eN, o mapa em c0-param0 como Object:{chave:reference:c0-eN}. A resposta é o script
		 * que o DWR devolve (DWREngine._handleResponse(...) ou _handleServerError(...)).
		 */
		public Resposta dwr(Map<String, String> dados) throws Exception {
			StringBuilder corpo = new StringBuilder("callCount=1\nc0-scriptName=DWRController\nc0-methodName=execute\nc0-id=1_1\n");
			StringBuilder objeto = new StringBuilder();
			int n = 0;
			for (Map.Entry<String, String> d : dados.entrySet()) {
				n++;
				corpo.append("c0-e").append(n).append("=string:").append(enc(d.getValue()).replace("+", "%20")).append('\n');
				objeto.append(n > 1 ? ", " : "").append(enc(d.getKey())).append(":reference:c0-e").append(n);
			}
			corpo.append("c0-param0=Object:{").append(objeto).append("}\nxml=true\n");
			Resposta r = pedido("POST", "/dwr/exec/DWRController.execute.dwr", corpo.toString());
			// as strings da resposta vêm escapadas (%20, %E3)
			r.corpo = URLDecoder.decode(r.corpo.replace("+", "%2B"), "ISO-8859-1");
			return r;
		}

		private Resposta pedido(String metodo, String caminho, String corpo) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + start() + "/mge" + caminho).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(metodo);
			if (jsessionid != null) {
				con.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
			}
			if (corpo != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/plain");
				try (OutputStream out = con.getOutputStream()) {
					out.write(corpo.getBytes(StandardCharsets.UTF_8));
				}
			}
			Resposta r = new Resposta();
			r.status = con.getResponseCode();
			r.headers = new LinkedHashMap<String, List<String>>(con.getHeaderFields());
			InputStream in = r.status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(buf);
				in.close();
			}
			r.corpo = buf.toString(StandardCharsets.ISO_8859_1);
			String cookie = r.header("Set-Cookie");
			if (cookie != null && cookie.contains("JSESSIONID=")) {
				String valor = cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split("[;,]")[0];
				jsessionid = valor.isEmpty() || cookie.contains("Max-Age=0") ? null : valor;
			}
			return r;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
