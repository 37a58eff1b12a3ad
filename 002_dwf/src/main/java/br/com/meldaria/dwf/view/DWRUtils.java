/*
 * Server-side helpers that run inside a DWR request and use the current WebContext for session
 * state and for rendering pages to strings. The date and time helpers return array text pairing an
 * input id with the current value. The screen helpers store or read the active screen in the
 * session and reset UtilRender onload scripts. forward renders a URL into a map with title, HTML
 * and onload script, wrapped under abrirDSWindow.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

public class DWRUtils {
	public GregorianCalendar today = new GregorianCalendar();

	public static String getDate() {
		DateFormat format = SimpleDateFormat.getDateInstance();

		return format.format(new Date());
	}

	public String getCurrentDate(String idInput) {
		// Builds text such as ["campo", "<date>"], with the date in the JVM default locale's
		// default style.
		return "[\"" + idInput + "\", \"" + getDate() + "\"]";
	}

	public static String getTime() {
		// Uses a 24-hour clock, for example 14:05; a formatter per call avoids sharing
		// SimpleDateFormat, which is not thread-safe.
		DateFormat format = new SimpleDateFormat("HH:mm");

		return format.format(new Date());
	}

	public String getCurrentTime(String idInput) {
		return "[\"" + idInput + "\", \"" + getTime() + "\"]";
	}

	// define a tela ativa na sessão
	public void setSessionTelaAtiva(String strTela) {
		WebContextFactory.get().getSession().setAttribute("telaAtiva", strTela);
	}

	// retorna a tela ativa da sessão ou, na falta dela, a tela padrão do UtilRender
	public String getSessionTelaAtiva(String idTela) {
		String telaDefault = null;
		telaDefault = (String) (WebContextFactory.get().getSession().getAttribute("telaAtiva"));

		try {
			// idTela is parsed only when the session holds no active screen; a bad number or a
			// failed render lookup is rethrown unchecked.
			if (telaDefault == null)
				telaDefault = UtilRender.getUtilRender(new BigDecimal(idTela), WebContextFactory.get().getSession())
						.getTelaDefaut();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return telaDefault;
	}

	public void clearUtilRender(String numControle) {
		UtilRender utilRender = UtilRender.getUtilRender(new BigDecimal(numControle));
		utilRender.clearOnload();
	}
	
	public String staticForward(String url) throws Exception {
		WebContext webContext = WebContextFactory.get();
		return webContext.forwardToString(url);
	}
	
	@SuppressWarnings("unchecked")
	public Map forward(Map map) {
		WebContext webContext = WebContextFactory.get();
		Map content = new HashMap();
		// A brand-new session gets only a redirect to the login page, returned unwrapped rather
		// than under abrirDSWindow.
		if (webContext.getSession().isNew()) {
			content.put("forward", "/mge/gotoLogin.html");
			return content;
		}

		try {
			String telaParam = (String) map.get("telaParam");
			// Any telaParam value switches to the parameter screen's control number and ignores
			// numControle from the map.
			String numControle = (telaParam != null) ? Constants.IDENT_PARAM_TELA
					.toString() : (String) map.get("numControle");
			UtilRender utilRender = UtilRender.getUtilRender(new BigDecimal(numControle), webContext.getSession());
			String url = (String) (map.get("url"));
			// standAlone is on only for the exact string true.
			boolean standAlone = (map.get("standAlone") != null) ? (((String) map.get("standAlone")).equals("true")) : false;

			StringBuffer onload = new StringBuffer();
			String tela = webContext.forwardToString(url);
			content.put("title", this.getTitle(tela, numControle));
			content.put("content", tela);
			// Onload is read before the special-control reset below, so this response still
			// carries the script while UtilRender is cleared afterwards.
			onload.append((utilRender.getStaticOnLoad() == null ? utilRender.buildOnLoadAttribute() : utilRender.getStaticOnLoad()));
			content.put("onLoad", onload.toString());
			content.put("numControle", numControle);
			
			if (standAlone) {
				content.put("standAlone", Boolean.TRUE);
			}
			// processamento especifico para diferentes controles
			if ((numControle.equals("-20")) || (numControle.equals(Constants.ID_CONFIG_GRID.toString())) ||
				(numControle.equals(Constants.IDENT_PARAM_TELA.toString())) || (numControle.equals(Constants.ID_CONFIG_SCREEN.toString())) || 
				(numControle.equals(Constants.ID_WIZARD.toString())) 		|| (numControle.equals(Constants.ID_DEFAULT_FIELD.toString())) || 
				(numControle.equals(numControle + "_param"))) {
				utilRender.clearOnload();
				utilRender.setStaticOnLoad(null);
			}

			if (map.containsKey("clearOnload"))
				utilRender.clearOnload();

			utilRender.noCache();
			
			Map retorno = new HashMap();
			retorno.put("abrirDSWindow", content);
			return retorno;
		} catch (ServletException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private String getTitle(String html, String numControle) {
		// Captures the text between id="title-<numControle>"> and </h2>. For example, <h2
		// id="title-15">Clientes</h2> with numControle 15 yields Clientes, and no match gives
		// null.
		Pattern pattern = Pattern.compile("(id=\"title\\-"+numControle+"\">)(.*)(</h2>)");
		Matcher matcher = pattern.matcher(html);
		String title = null;
		if (matcher.find()) {
			if (matcher.groupCount() > 2) {
				title = matcher.group(2);
			}
		}
		return title;
	}
}
