<%@ page contentType="text/html; charset=ISO-8859-1" import="org.apache.commons.lang.StringEscapeUtils" %><%-- Erro de um lançador ou dos rótulos do dicionário
(LauncherIncludesServlet, DataDictionaryI18nServlet): a mensagem vem no parâmetro e. --%>
<html>
<head><title>MGE</title></head>
<body>
<p>N&atilde;o foi poss&iacute;vel atender &agrave; requisi&ccedil;&atilde;o.</p>
<p id="erro"><%= StringEscapeUtils.escapeHtml(request.getParameter("e") == null ? "" : request.getParameter("e")) %></p>
</body>
</html>
