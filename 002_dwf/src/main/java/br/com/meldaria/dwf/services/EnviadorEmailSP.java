package br.com.meldaria.dwf.services;

import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.SQLHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.jdom.Element;

/**
 * Envio por e-mail dos arquivos da sessão (visualizador de PDF): o e-mail do usuário logado e o nome do arquivo para a
 * mensagem padrão, e o envio pelo SMTP configurado (MSDSMTPPROP) com os anexos (relatórios jrprint vão em PDF).
 */
public class EnviadorEmailSP {

	public void getInfoMessage(ServiceContext ctx) throws Exception {
		// Fails with "Arquivo não encontrado na sessão" before anything is written to the body if
		// the key holds nothing.
		SessionFile arquivo = arquivo(XMLUtils.getRequiredChild(ctx.getRequestBody(), "infoMessage").getAttributeValue("chave"));
		Object[] usu = SQLHelper.linha("SELECT EMAIL FROM TSIUSU WHERE CODUSU = ?", ServiceUtils.getMGEFrontFacade().getAuthenticationInfo().getUserID());
		// An empty address is returned when the user has no TSIUSU row or the EMAIL column is
		// null.
		ctx.getBodyElement().addContent(new Element("email").setAttribute("endereco", usu == null || usu[0] == null ? "" : (String) usu[0]));
		ctx.getBodyElement().addContent(new Element("arquivo").setAttribute("nome", arquivo.getName()));
	}

	public void enviarEmail(ServiceContext ctx) throws Exception {
		Element email = XMLUtils.getRequiredChild(ctx.getRequestBody(), "email");
		MimeMessage msg = EMailSender.mensagem(EMailSender.configurado(email.getAttributeValue("para").replace(';', ','), null,
				email.getChildText("assunto"), null));
		MimeMultipart partes = new MimeMultipart();
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText(email.getChildText("mensagem"), "UTF-8");
		partes.addBodyPart(texto);
		Element anexos = email.getChild("anexos");
		// Without an "anexos" element the message carries only the text part.
		for (Object o : anexos == null ? java.util.Collections.emptyList() : anexos.getChildren("anexo")) {
			Element anexo = (Element) o;
			SessionFile arquivo = arquivo(anexo.getAttributeValue("chave"));
			MimeBodyPart parte = new MimeBodyPart();
			// The stream is closed when this block ends; both branches have fully read it into
			// byte arrays by then.
			try (InputStream in = arquivo.getInputStream()) {
				if ("true".equals(anexo.getAttributeValue("fileJasper"))) {
					// The stored jrprint is deserialized as a JasperPrint and exported to PDF, so
					// "vendas.jrprint" is attached as "vendas.pdf".
					parte.setDataHandler(new DataHandler(new ByteArrayDataSource(JasperExportManager.exportReportToPdf((JasperPrint) JRLoader.loadObject(in)), "application/pdf")));
					parte.setFileName(arquivo.getName().replace(".jrprint", ".pdf"));
				} else {
					parte.setDataHandler(new DataHandler(new ByteArrayDataSource(in, arquivo.getContentType())));
					parte.setFileName(arquivo.getName());
				}
			}
			partes.addBodyPart(parte);
		}
		msg.setContent(partes);
		Transport.send(msg);
	}

	/**
	 * Resolves a session file by key, in one of two forms.
	 */
	private static SessionFile arquivo(String chave) throws Exception {
		Object guardado = ServiceUtils.getMGESession().getAttribute(chave);
		if (guardado instanceof String && chave.startsWith("file://")) {
			String nome = (String) guardado;
			int i = nome.lastIndexOf(':');
			return SessionFile.createSessionFile(nome.substring(0, i), nome.substring(i + 1), Files.readAllBytes(new File(chave.substring(6)).toPath()));
		}
		// Any other non-null value must be a SessionFile, or the cast throws ClassCastException.
		SessionFile arquivo = (SessionFile) guardado;
		if (arquivo == null) {
			throw new Exception("Arquivo não encontrado na sessão: " + chave);
		}
		return arquivo;
	}
}
