<%@ page contentType="text/html; charset=ISO-8859-1" import="com.meldaria.util.SessionFile, java.io.InputStream, java.util.Base64, net.sf.jasperreports.engine.JasperExportManager, net.sf.jasperreports.engine.JasperPrint, net.sf.jasperreports.engine.util.JRLoader, org.apache.commons.lang.StringEscapeUtils" %><%--
Visualizador de um arquivo da sessão (VisualizadorArquivosServlet, chaveArquivo): mostra o arquivo e oferece impressão,
exportação e envio por e-mail conforme os atributos permiteImprimir, permiteExportar e canSendViaEmail ("S"/"N").
O arquivo vem na própria página, e não por visualizadorArquivos.mge com download=S: a entrega o tira da sessão, de onde
o envio por e-mail (EnviadorEmailSP.enviarEmail no service.sbr) o lê. Um relatório (.jrprint) é mostrado em PDF. --%><%
	String chave = request.getParameter("chaveArquivo");
	SessionFile arquivo = (SessionFile) session.getAttribute(chave);
	boolean jasper = arquivo.getName().indexOf(".jrprint") > -1;
	String nome = request.getParameter("saveToName") != null ? request.getParameter("saveToName") : arquivo.getName().replace(".jrprint", ".pdf");
	String tipo = jasper ? "application/pdf" : arquivo.getContentType() != null ? arquivo.getContentType() : "application/octet-stream";
	byte[] conteudo;
	try (InputStream in = arquivo.getInputStream()) {
		conteudo = jasper ? JasperExportManager.exportReportToPdf((JasperPrint) JRLoader.loadObject(in)) : in.readAllBytes();
	}
%><html>
<head>
<title><%= StringEscapeUtils.escapeHtml(nome) %></title>
<style type="text/css">html, body { height: 100%; margin: 0; } #acoes { padding: 4px; } #arquivo { width: 100%; height: 90%; border: 0; }</style>
</head>
<body>
<div id="acoes">
<% if ("S".equals(request.getAttribute("permiteImprimir"))) { %><button type="button" id="imprimir" onclick="document.getElementById('arquivo').contentWindow.print()">Imprimir</button><% } %>
<% if ("S".equals(request.getAttribute("permiteExportar"))) { %><a id="exportar" download="<%= StringEscapeUtils.escapeHtml(nome) %>">Exportar</a><% } %>
<% if ("S".equals(request.getAttribute("canSendViaEmail"))) { %><form id="email" onsubmit="return enviar(this)">
<input type="hidden" name="chave" value="<%= StringEscapeUtils.escapeHtml(chave) %>"/><input type="hidden" name="jasper" value="<%= jasper %>"/>
Para <input name="para"/> Assunto <input name="assunto" value="<%= StringEscapeUtils.escapeHtml(nome) %>"/> Mensagem <input name="mensagem"/>
<button type="submit">Enviar por e-mail</button> <span id="situacao"></span></form><% } %>
</div>
<iframe id="arquivo"></iframe>
<script type="text/javascript">
var dados = atob("<%= Base64.getEncoder().encodeToString(conteudo) %>"), bytes = new Uint8Array(dados.length);
for (var i = 0; i < dados.length; i++) {
	bytes[i] = dados.charCodeAt(i);
}
var url = URL.createObjectURL(new Blob([bytes], { type: "<%= StringEscapeUtils.escapeJavaScript(tipo) %>" }));
// sem o direito de exportar, o visualizador de PDF do navegador fica sem a sua barra (baixar, imprimir)
document.getElementById("arquivo").src = url + (document.getElementById("exportar") ? "" : "#toolbar=0");
if (document.getElementById("exportar")) {
	document.getElementById("exportar").href = url;
}
function xml(texto) {
	return texto.replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/"/g, "&quot;");
}
function enviar(form) {
	var pedido = new XMLHttpRequest();
	pedido.open("POST", "service.sbr?serviceName=EnviadorEmailSP.enviarEmail");
	pedido.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
	pedido.onload = function () {
		var resposta = pedido.responseXML ? pedido.responseXML.documentElement : null;
		document.getElementById("situacao").textContent = resposta && resposta.getAttribute("status") == "1" ? "E-mail enviado." : resposta ? resposta.textContent : pedido.status;
	};
	pedido.send('<serviceRequest serviceName="EnviadorEmailSP.enviarEmail"><requestBody><email para="' + xml(form.para.value) + '"><assunto>'
			+ xml(form.assunto.value) + '</assunto><mensagem>' + xml(form.mensagem.value) + '</mensagem><anexos><anexo chave="' + xml(form.chave.value)
			+ '"' + (form.jasper.value == "true" ? ' fileJasper="true"' : '') + '/></anexos></email></requestBody></serviceRequest>');
	return false;
}
</script>
</body>
</html>
