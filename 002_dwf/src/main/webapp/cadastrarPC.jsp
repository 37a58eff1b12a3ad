<%@ page contentType="text/html; charset=ISO-8859-1" %><%-- IdentificarPCCommand: o acesso exige liberacao e este computador foi registrado, mas ainda nao liberado. --%>
<html>
<head><title>MGE</title></head>
<body>
<p>Este computador foi registrado e aguarda liberação de acesso pelo administrador.</p>
<p><a href="/mge/login.jsp">Voltar ao login</a></p>
</body>
</html>
