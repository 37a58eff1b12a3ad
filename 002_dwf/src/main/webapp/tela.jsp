<%@ page contentType="text/html; charset=ISO-8859-1" %><%@ taglib uri="/WEB-INF/dwf.tld" prefix="dwf" %><%-- Desenha a tela carregada por carregarTela. --%>
<dwf:screen/>
