/*
 * Drives the SMS modem setup screen through one command whose numeric "execute" field picks an
 * action. The actions are: save the port, baud rate and PIN; list the machine's serial ports and
 * prefill the form; or send a test message. Saving writes the three values as one semicolon-joined
 * text under the key MSDSMSPROP, and testing reads that text back from TSIPAR with a native select
 * and splits it again. geraScriptPopulaComboBox supplies the client script that fills the port
 * combo box. Any exception is rethrown through CommandException.build.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.senders.SMSSender;
import br.com.meldaria.sms.client.SMSClient;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import gnu.io.CommPortIdentifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ConfigModemCommand implements Command {

	/**
	 * These match the BigDecimal sent in data under "execute"; any other value matches no case and
	 * returns an empty response.
	 */
	private static final int SALVAR_CONFIGURACAO = 0;
	private static final int CHECAR_PORTAS_DISPONIVEIS_E_CARREGAR_TELA = 1;
	private static final int TESTAR = 2;
	private final String EXECUTE = "execute";

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			int execute = ((BigDecimal) data.get(EXECUTE)).intValue();
			DWFCRUDFacade crudFacade = null;

			switch (execute) {
			case SALVAR_CONFIGURACAO: {
				String portaCom = (String) data.get("portaCOM_modem");
				portaCom = StringUtils.getEmptyAsNull(portaCom);

				// A missing port stops the save, while a missing baud rate or PIN only adds a
				// message and falls back to a default, so the save still happens.
				if (portaCom == null) {
					commandResponse
							.addErro("Não foi encontrada nenhuma porta de comunicação com o Modem!");
					break;
				}

				String baudRate = StringUtils.getEmptyAsNull((String) data.get("baudRate_modem"));
				if (baudRate == null) {
					commandResponse.addErro("Não foi informada a taxa \"baud rate\", será assumido o valor 57600");
					baudRate = "57600";				
				}

				String pin = StringUtils.getEmptyAsNull((String) data.get("pin_modem"));
				if (pin == null) {
					commandResponse.addErro("Não foi informado  o código PIN, será assumido o valor 0000");
					pin = "0000";
				}
				
				// salvando dados
				crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();

				Map parameters = new HashMap();
				parameters.put("CHAVE", "MSDSMSPROP");
				parameters.put("DESCRICAO", "Configuração do modem para envio de SMS");
				parameters.put("CODUSU", BigDecimalUtil.ZERO_VALUE);
				parameters.put("TIPO", "T");
				parameters.put("MODULO", "B");
				parameters.put("LOGICO", "S");
				// Stored as port;baud;pin, for example "COM3;57600;0000"; the TESTAR branch reads
				// the fields in this order.
				parameters.put("TEXTO", portaCom + ";" + baudRate + ";" + pin);
		
				crudFacade.saveDWFEntity("ParametroSistema", parameters);

				commandResponse.addInfo("Configuração do modem confimada!");
				break;
			}
			case CHECAR_PORTAS_DISPONIVEIS_E_CARREGAR_TELA: {
				Map portas = new HashMap();

				// Enumerates the ports known to the gnu.io library and keeps only serial ones,
				// keyed and valued by port name, so the combo box shows and submits the same text.
				Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
				while (portEnum.hasMoreElements()) {
					CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();

					// apenas portas seriais
					if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						portas.put(portIdentifier.getName(), portIdentifier.getName());
					}
				}
				// configurando os componentes
				ComponenteViewBean baudRateSpinEdit = new ComponenteViewBean("baudRate_modem", "57600", true, false, 0);
				ComponenteViewBean pinSpinEdit = new ComponenteViewBean("pin_modem", "0000", true, false, 0);
				
				// populando
				commandResponse.addData("evalutionScript", geraScriptPopulaComboBox("portaCOM_modem", portas));
				commandResponse.addRetPopulate(baudRateSpinEdit);
				commandResponse.addRetPopulate(pinSpinEdit);

				break;
			}
			case TESTAR: {
				String cel = (String) data.get("cel_modem");
				if ("".equals(cel)) {
					commandResponse.addErro("Informe celular do destinatário para teste!");
					break;
				}
				
				crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();
				// Buscando a configuração do modem
				Collection pars = new ArrayList();
				pars.add("MSDSMSPROP");

				RowSet rowSet = crudFacade.runNativeSelect(pars,
						"SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?", 0);
				String port;
				String simPin;
				int baudRateValue;
				if (rowSet.size() > 0) {
					RowSet.Row row = (RowSet.Row) rowSet.iterator().next();
					String smsProp = (String) row.getObject(0);

					// StringTokenizer skips empty fields, so the stored text must yield three
					// non-empty tokens in port;baud;pin order; fewer tokens, or a non-numeric baud
					// rate, throw and end in a CommandException.
					StringTokenizer st = new StringTokenizer(smsProp, ";");
					port = st.nextToken();
					baudRateValue = Integer.parseInt(st.nextToken());
					simPin = st.nextToken();
					
					// VERIFICANDO SE TEM SMSSERVER
					pars = new ArrayList();
					pars.add("MSDSMSSERVER");
					rowSet = crudFacade.runNativeSelect(pars,
							"SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?", 0);
					String smsServer = null;
					if (rowSet.size() > 0) {
						row = (RowSet.Row) rowSet.iterator().next();
						smsServer = (String) row.getObject(0);
					}
					
					boolean status = false;
					// A non-blank MSDSMSSERVER value, read as host:port, routes the test through
					// that SMS server instead of the local modem; the client is closed in finally
					// even when sending throws.
					if(smsServer != null && !smsServer.trim().equals("")){						
						st = new StringTokenizer(smsServer, ":");
						String ip = st.nextToken();
						int serverPort = Integer.parseInt(st.nextToken());
						SMSClient.open(ip, serverPort);
						SMSClient smsClient = SMSClient.getCurrent();
						try {
							status = smsClient.send(cel, "BI Movel - Servidor de SMS executando corretamente!");
						} finally {
							smsClient.close();
						}
					}else{
						status = SMSSender.send(cel, "BI Movel - Modem SMS configurado corretamente!", port, baudRateValue, simPin);
					}
					
					// verificando resultado
					if (status) {
						commandResponse.addInfo("SMS enviado com sucesso!");
					} else {
						commandResponse.addErro("O SMS não foi enviado!");
					}
				} else {
					// No MSDSMSPROP row means the modem settings were never saved, so only an
					// alert is returned.
					commandResponse.addAlert("Configure o modem para envio de SMS!");
				}
				break;
			}
			}

			return commandResponse;

		} catch (Exception e) {
			throw CommandException.build(e);
		}
	}

	/**
	 * Builds DWRUtil calls that clear the combo box and add one option per map entry, using each
	 * key as the option name and each value as its id. For a single entry COM1 the result is
	 * DWRUtil.removeAllOptions("portaCOM_modem"); then DWRUtil.addOptions("portaCOM_modem",
	 * eval("[{name:'COM1', id:'COM1'}]"), "id", "name");. Options follow the map's iteration
	 * order.
	 */
	private String geraScriptPopulaComboBox(String idComboBox, Map itens) {
		StringBuffer comboBoxScript = new StringBuffer(
				"DWRUtil.removeAllOptions(\"" + idComboBox + "\");\n");
		comboBoxScript.append("DWRUtil.addOptions(\"").append(idComboBox)
				.append("\", eval(\"[");

		Iterator iter = itens.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry item = (Map.Entry) iter.next();

			String name = (String) item.getKey();
			String id = (String) item.getValue();

			comboBoxScript.append("{name:'").append(name).append("', id:'")
					.append(id).append("'},");
		}

		// An empty map leaves no trailing comma, so the array is closed as eval("[]"); otherwise
		// the last character, the comma after the final entry, is replaced by the closing text.
		if (itens.isEmpty()) {
			comboBoxScript.append("]\"), \"id\", \"name\");");
		} else {
			// removendo a vírgula da última parcela
			comboBoxScript.replace(comboBoxScript.length() - 1, comboBoxScript
					.length(), "]\"), \"id\", \"name\");");
		}
		return comboBoxScript.toString();
	}
	
}
