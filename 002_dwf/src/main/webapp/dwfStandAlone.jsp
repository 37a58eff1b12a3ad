<%@ page contentType="text/html; charset=ISO-8859-1" %><%@ taglib uri="/WEB-INF/dwf.tld" prefix="dwf" %><%-- Tela aberta sozinha: dwfStandAlone.jsp?idTela=N[&numControle=N][&recoverScreen=true] --%>
<dwf:dwfStandAlone idTela="${param.idTela}" numControle="${param.numControle}" recoverScreen="${param.recoverScreen}"/>
