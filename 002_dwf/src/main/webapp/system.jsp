<%@ page contentType="text/html; charset=ISO-8859-1" %><%@ taglib uri="/WEB-INF/dwf.tld" prefix="dwf" %><%-- Quadro principal depois do login: menu, area de trabalho e barra de tarefas. --%>
<dwf:document title="MGE"><dwf:frameBuilder id="frame"/></dwf:document>
