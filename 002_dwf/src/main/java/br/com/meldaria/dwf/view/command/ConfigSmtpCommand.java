/*
 * Handles the SMTP setup screen with one command whose numeric "execute" field picks loading,
 * saving or testing the mail server configuration. All three work on one system parameter, key
 * MSDSMTPPROP with CODUSU zero. Its text holds server:port;type;sender;user;password, with the
 * password Base64-encoded. CONFIRMAR builds and saves that text, CARREGAR splits it back into form
 * fields, and TESTAR splits it into the arguments of a test e-mail. Exceptions are rethrown
 * through CommandException.build.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.senders.EMailSender;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ConfigSmtpCommand implements Command {

	/**
	 * These match the BigDecimal sent under "execute"; an unmatched value returns an empty
	 * response.
	 */
	private final int CARREGAR = 0;
	private final int CONFIRMAR = 1;
	private final int TESTAR = 2;
	private final String EXECUTE = "execute";

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		DWFCRUDFacade crudFacade = null;

		try {
			int execute = ((BigDecimal) data.get(EXECUTE)).intValue();
			switch (execute) {
				case CARREGAR: {
					crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();

					Map parametersLoad = new HashMap();
					parametersLoad.put("CHAVE", "MSDSMTPPROP");
					parametersLoad.put("CODUSU", BigDecimalUtil.ZERO_VALUE);
					DynamicVO vo = (DynamicVO) crudFacade.loadEntity("ParametroSistema", parametersLoad);

					if (vo != null && vo.getProperty("TEXTO")!=null) {
						HashMap prop = new HashMap();
						// Splitting on both ';' and ':' with limit -1 keeps empty fields, trailing
						// ones included, and puts server and port in separate slots:
						// "h:25;SSL;rem;usr;cHc=" gives h, 25, SSL, rem, usr, cHc=. idsCampos, a
						// comma-separated list from the client, is matched to these parts by
						// position and must not list more ids than there are parts.
						String[] conf = ((String) vo.getProperty("TEXTO")).split("(;|:)", -1);
						String[] idsCampos = ((String) data.get("idsCampos")).split(",");
						for(int i=0; i<idsCampos.length; i++){
							ComponenteViewBean cvb = new ComponenteViewBean(idsCampos[i], conf[i], true, false, 1);
							prop.put(idsCampos[i], cvb);
						}
						commandResponse.addRetPopulate(prop);
					}
					break;
				}
				case CONFIRMAR: {
					StringBuffer sb = new StringBuffer();

					// The save stops at the first empty required field, with that field's own
					// error; the connection type is not checked. A key absent from data makes
					// equals throw, which ends in a CommandException.
					if(data.get("cp_serv_smtp").equals("")){
						commandResponse.addErro("Servidor SMTP deve ser informado!");
						break;
					}
					sb.append(data.get("cp_serv_smtp"));
					if(data.get("cp_port_smtp").equals("")){
						commandResponse.addErro("Porta do Servidor SMTP deve ser informada!");
						break;
					}
					sb.append(":");
					sb.append(data.get("cp_port_smtp"));
					sb.append(";");
					sb.append(data.get("cp_type_smtp"));
					sb.append(";");
					if(data.get("cp_rem_smtp").equals("")){
						commandResponse.addErro("Remetente deve ser informado!");
						break;
					}
					sb.append(data.get("cp_rem_smtp"));
					sb.append(";");
					if(data.get("cp_usr_smtp").equals("")){
						commandResponse.addErro("Usuário deve ser informado!");
						break;
					}
					sb.append(data.get("cp_usr_smtp"));
					sb.append(";");
					if(data.get("cp_pw_smtp").equals("")){
						commandResponse.addErro("Senha deve ser informada!");
						break;
					}
					// The password is stored Base64-encoded, from its bytes in the platform's
					// default charset.
					sb.append(Base64Impl.encode(((String)data.get("cp_pw_smtp")).getBytes()));

					// salvando dados
					crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();

					Map parameters = new HashMap();
					parameters.put("CHAVE", "MSDSMTPPROP");
					parameters.put("DESCRICAO", "Configuração do servidor SMTP");
					parameters.put("CODUSU", BigDecimalUtil.ZERO_VALUE);
					parameters.put("TIPO", "T");
					parameters.put("MODULO", "B");
					parameters.put("LOGICO", "S");
					parameters.put("TEXTO", sb.toString());

					crudFacade.saveDWFEntity("ParametroSistema", parameters);

					commandResponse.addInfo("Configuração do servidor SMTP confimada!");
					break;
				}
				case TESTAR: {
					String to = (String) data.get("cp_to_smtp");
					if ("".equals(to)) {
						commandResponse.addErro("Informe e-mail do destinatário para teste!");
						break;
					}

					// Buscando a configuração SMTP
					crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();

					Map parametersTest = new HashMap();
					parametersTest.put("CHAVE", "MSDSMTPPROP");
					parametersTest.put("CODUSU", BigDecimalUtil.ZERO_VALUE);
					DynamicVO voTest = (DynamicVO) crudFacade.loadEntity("ParametroSistema", parametersTest);

					if (voTest != null && voTest.getProperty("TEXTO")!=null) {
						String smtpProp =  (String) voTest.getProperty("TEXTO");

						// Delimiters are returned as tokens so that empty fields keep their
						// position, and each ';' moves to the next slot: "h:25;;rem;usr;cHc="
						// fills h:25, "", rem, usr, cHc=. Because ':' is not a delimiter here,
						// server and port stay together in the first slot. More than four ';'
						// would index past the array and throw.
						StringTokenizer st = new StringTokenizer(smtpProp, ";", true);

						String[] smtpConfig = {"", "", "", "", ""};
						int tokenAtual = 0;
						while(st.hasMoreTokens()){
							String token = st.nextToken();
							if (";".equals(token)) {
								tokenAtual++;
							} else {
								smtpConfig[tokenAtual] = token;
							}
						}

						String servSMTP = smtpConfig[0];
						String typeConnection = smtpConfig[1];
						String remetente = smtpConfig[2];
						String userEMail = smtpConfig[3];
						// The password reaches MailParam in the Base64 form CONFIRMAR stored.
						String passwordEMail = smtpConfig[4];

						EMailSender.MailParam mailParam = new EMailSender.MailParam(remetente,
								to,
								servSMTP,
								userEMail,
								passwordEMail,
								"Servidor SMTP configurado corretamente!", "BI Móvel - Teste SMTP",
								typeConnection, "text/plain");

						EMailSender.sendMail(mailParam);

						commandResponse.addInfo("E-mail enviado com sucesso!");
					} else {
						commandResponse.addAlert("Configure o servidor SMTP para envio de e-mail!");
					}
					break;
				}
			}

			return commandResponse;

		} catch (Exception e) {
			throw CommandException.build(e);
		}
	}

}
