/*
 * Sends mail over SMTP with javax.mail. configurado builds a MailParam from the MSDSMTPPROP
 * parameter, mensagem turns a MailParam into a session and a message with its headers, and
 * sendMail adds the body and sends it. MailParam carries every value, and mensagem and its
 * authenticator read its fields directly.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.util.SQLHelper;

import com.meldaria.util.Base64Impl;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envio de e-mail por SMTP (javax.mail).
 */
public class EMailSender {

	public static void sendMail(MailParam param) throws Exception {
		MimeMessage msg = mensagem(param);
		// The charset is appended to the given type, so "text/html" becomes "text/html;
		// charset=UTF-8".
		msg.setContent(param.mensagem, param.contentType + "; charset=UTF-8");
		Transport.send(msg);
	}

	/**
	 * A mensagem de param (servidor, remetente, destinatários e assunto), sem o conteúdo.
	 */
	public static MimeMessage mensagem(MailParam param) throws Exception {
		String[] hostPorta = param.servidor.split(":");
		Properties props = new Properties();
		props.put("mail.smtp.host", hostPorta[0]);
		// Without a colon the port is 25: "host" gives port 25, "host:465" gives 465.
		props.put("mail.smtp.port", hostPorta.length > 1 ? hostPorta[1] : "25");
		// Only "S" turns on SSL; any other type, P included, connects without it.
		if ("S".equals(param.tipoConexao)) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		Authenticator autenticador = null;
		// Authentication is asked for only when the user is non-empty; otherwise the session gets
		// no authenticator.
		if (param.usuario != null && param.usuario.length() > 0) {
			props.put("mail.smtp.auth", "true");
			autenticador = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// The password is decoded from Base64 only when the session asks for
					// credentials.
					return new PasswordAuthentication(param.usuario, new String(Base64Impl.decode(param.senha)));
				}
			};
		}
		MimeMessage msg = new MimeMessage(Session.getInstance(props, autenticador));
		msg.setFrom(new InternetAddress(param.remetente));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(param.destinatarios));
		msg.setSubject(param.assunto, "UTF-8");
		return msg;
	}

	/**
	 * Dados de um envio pelo servidor SMTP configurado no parâmetro MSDSMTPPROP ("host:porta;tipo;remetente;usuário;
	 * senha em Base64").
	 */
	public static MailParam configurado(String destinatarios, String mensagem, String assunto, String contentType) throws Exception {
		Object[] smtp = SQLHelper.linha("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP' AND CODUSU = 0");
		if (smtp == null || smtp[0] == null) {
			throw new Exception("Servidor SMTP não configurado.");
		}
		// The -1 limit keeps trailing empty fields, so "host:587;P;remetente;;" still gives five
		// fields and an empty user, which leaves authentication off; fewer than five fields makes
		// the indexing below fail.
		String[] conf = ((String) smtp[0]).split(";", -1);
		// Fields map by position: 0 server, 1 connection type, 2 sender, 3 user, 4 password.
		return new MailParam(conf[2], destinatarios, conf[0], conf[3], conf[4], mensagem, assunto, conf[1], contentType);
	}

	/**
	 * Dados de um envio. servidor: host[:porta]; senha em Base64, como o parâmetro a guarda; tipoConexao: S (SMTPS) ou
	 * P (SMTP, sem cifra); destinatarios separados por vírgula.
	 */
	public static class MailParam {
		final String remetente;
		final String destinatarios;
		final String servidor;
		final String usuario;
		final String senha;
		final String mensagem;
		final String assunto;
		final String tipoConexao;
		final String contentType;

		public MailParam(String remetente, String destinatarios, String servidor, String usuario, String senha, String mensagem,
				String assunto, String tipoConexao, String contentType) {
			this.remetente = remetente;
			this.destinatarios = destinatarios;
			this.servidor = servidor;
			this.usuario = usuario;
			this.senha = senha;
			this.mensagem = mensagem;
			this.assunto = assunto;
			this.tipoConexao = tipoConexao;
			this.contentType = contentType;
		}
	}
}
