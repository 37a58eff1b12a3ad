/*
 * Builds the SMTP settings form: a panel of server, port, type, sender, user and password fields,
 * a save button panel, and a test panel with a recipient field and test button, all wrapped in one
 * root panel. Every field uses the same fixed screen id. Labels come from renderable properties
 * named by the lbl* keys, and the client-side behaviour is attached through onload scripts added
 * to the UtilRender.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ConfigSmtpRender implements WidgetRender {

	/*
	 * @see br.com.meldaria.dwf.view.WidgetRender#render(br.com.meldaria.dwf.view.
	 * Renderable)
	 */
	@Override
	public Element render(Renderable renderable) {

		// Fixed screen id passed to every field and used as the fallback control number.
		String idTela = "-8456";
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		// The request's numControle is used only when getEmptyAsNull returns a non-null value for
		// it. Otherwise the fixed screen id is used.
		String numControle = StringUtils.getEmptyAsNull(request.getParameter("numControle")) != null
				? request.getParameter("numControle")
				: idTela;
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		/* caso nao exista um util render pai */
		if (utilRender == null)
			utilRender = UtilRender.getUtilRender(new BigDecimal(numControle));
		utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, numControle));

		AbstractWidget panelCp = buildComposite(renderable, "panel_cp_smtp", null);
		AbstractWidget serv = buildComposite(renderable, "cp_serv_smtp", "lblServ");
		serv.setProperty("idTela", idTela);
		panelCp.addChild(serv);
		AbstractWidget port = buildComposite(renderable, "cp_port_smtp", "lblPort");
		port.setProperty("idTela", idTela);
		panelCp.addChild(port);
		AbstractWidget type = buildComposite(renderable, "cp_type_smtp", "lblType");
		HashMap comboOpt = new HashMap();
		// The combo's options map codes to shown names: "P" shows as SMTP and "S" as SMTPS.
		comboOpt.put("P", "SMTP");
		comboOpt.put("S", "SMTPS");
		type.setProperty("idTela", idTela);
		type.setProperty("mapChilds", comboOpt);
		panelCp.addChild(type);
		AbstractWidget rem = buildComposite(renderable, "cp_rem_smtp", "lblRem");
		rem.setProperty("idTela", idTela);
		panelCp.addChild(rem);
		AbstractWidget usr = buildComposite(renderable, "cp_usr_smtp", "lblUsr");
		usr.setProperty("idTela", idTela);
		panelCp.addChild(usr);
		AbstractWidget pw = buildComposite(renderable, "cp_pw_smtp", "lblPw");
		pw.setProperty("idTela", idTela);
		// Marks the password field as a password input.
		pw.setProperty("type", "password");
		panelCp.addChild(pw);

		AbstractWidget panelBtn = buildComposite(renderable, "panel_btn_smtp", null);
		AbstractWidget btnSave = buildComposite(renderable, "btn_save_smtp", "lblBtnSave");
		btnSave.setProperty("idTela", idTela);
		btnSave.setProperty("onclick", "ConfigSmtp._configSmtp();");
		btnSave.setProperty("inputStyle", "margin-left:293px;");

		panelBtn.addChild(btnSave);

		// With the fixed id this adds ConfigSmtp = new
		// Widget.ConfigSmtpScreen(-8456,"cp_serv_smtp,cp_port_smtp,cp_type_smtp,cp_rem_smtp,cp_usr_smtp");
		// which assigns the ConfigSmtp object that the button onclick handlers call.
		utilRender.addOnLoadAttribute(buildScriptOnLoad(idTela));

		AbstractWidget panelTest = buildComposite(renderable, "panel_test_smtp", null);

		AbstractWidget to = buildComposite(renderable, "cp_to_smtp", "lblTo");
		to.setProperty("idTela", idTela);

		panelTest.addChild(to);

		AbstractWidget btnTest = buildComposite(renderable, "btn_test_smtp", "lblBtnTest");
		btnTest.setProperty("idTela", idTela);
		btnTest.setProperty("onclick", "ConfigSmtp._testSmtp();");
		btnTest.setProperty("inputStyle", "margin-left:312px;");
		panelTest.addChild(btnTest);

		utilRender.addOnLoadAttribute(buildScriptOnLoad(idTela));

		// Panel order in the root decides the page layout: fields, then the save button, then the
		// test section.
		AbstractWidget panelRoot = buildComposite(renderable, "panel_root_smtp", null);
		panelRoot.addChild(panelCp);
		panelRoot.addChild(panelBtn);
		panelRoot.addChild(panelTest);

		return panelRoot.doRender();
	}

	private String buildScriptOnLoad(String idTela) {
		StringBuffer buf = new StringBuffer();

		// The field ids are joined with commas inside one double-quoted string after the numeric
		// screen id.
		buf.append("ConfigSmtp = new Widget.ConfigSmtpScreen(").append(idTela).append(",\"").append("cp_serv_smtp")
				.append(",").append("cp_port_smtp").append(",").append("cp_type_smtp").append(",").append("cp_rem_smtp")
				.append(",").append("cp_usr_smtp").append("\");");

		return buf.toString();
	}

	/**
	 * Sets the label only when a key is given, reading it from the renderable's property of that
	 * name. The widget id is always the composite name, which is how the script above finds the
	 * fields.
	 */
	private AbstractWidget buildComposite(Renderable renderable, String name, String chave) {
		AbstractWidget composite = renderable.getComposite(name);
		if (chave != null) {
			composite.setProperty("label", renderable.getProperty(chave));
		}
		composite.setProperty("id", name);

		return composite;
	}

}
