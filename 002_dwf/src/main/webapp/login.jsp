<%@ page contentType="text/html; charset=ISO-8859-1" %><%@ taglib uri="/WEB-INF/dwf.tld" prefix="dwf" %><%-- Tela de login (-40): o botao Entrar envia o comando "login" via DWR. --%>
<dwf:document telaLogin="true" identificador="${-40}" title="MGE - Login"><dwf:loginScreen id="login"/></dwf:document>
