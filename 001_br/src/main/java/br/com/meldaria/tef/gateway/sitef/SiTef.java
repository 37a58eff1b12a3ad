/*
 * Runs card, CEL, digital-wallet and CPF-prompt transactions by exchanging "key = value" text
 * files with an external payment client through two configured directories. Each public operation
 * picks a Command and calls execute. execute builds an ordered request map, clears the response
 * directory and writes the map as intpos.001 in the request directory. It then polls the response
 * directory for intpos.sts and, except for CNF and NCN, for intpos.001 carrying the same 001-000
 * identification. The matched file becomes a TEF, with some fields turned into numbers or
 * timestamps and the numbered 029- lines joined into receipts; a failure while building, writing
 * or reading yields a new, empty TEF.
 */
package br.com.meldaria.tef.gateway.sitef;

import br.com.meldaria.tef.GatewayPayment;
import br.com.meldaria.tef.TEF;
import br.com.meldaria.tef.gateway.GatewayConfig;
import br.com.meldaria.tef.util.TEFUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SiTef implements GatewayPayment
{

	private static final Logger LOG = Logger.getLogger(SiTef.class.getSimpleName());
	/**
	 * Every field key has the form three digits, hyphen, three digits. loadTxtToMap depends on
	 * this 7-character width to split each line into key and value.
	 */
	public static final String HEADER = "000-000";
	public static final String IDENTIFICACAO = "001-000";
	public static final String DOC_FISCAL_VINCULADO = "002-000";
	public static final String VALOR_TOTAL = "003-000";
	public static final String MOEDA = "004-000";
	public static final String TIPO_PESSOA = "006-000";
	public static final String CPF_CNPJ = "007-000";
	public static final String STATUS = "009-000";
	public static final String NOME_REDE = "010-000";
	public static final String CODIGO_REDE = "010-001";
	public static final String CODIGO_BANDEIRA = "010-003";
	public static final String BIN_CARTAO = "010-004";
	public static final String CODIGO_TRANSACAO = "011-000";
	public static final String NSU_HOST = "012-000";
	public static final String COD_AUTORIZACAO = "013-000";
	public static final String TIPO_PARCELAMENTO = "017-000";
	public static final String QTD_PARCELAS = "018-000";
	/**
	 * Keys ending in a hyphen are prefixes completed by a three-digit index; buildCupom, for
	 * example, turns "029-" into "029-001", "029-002" and so on.
	 */
	public static final String DATA_PARCELA = "019-";
	public static final String DATA_PREDATADO = "019-001";
	public static final String VALOR_PARCELA = "020-";
	public static final String DATA_TRANSACAO = "022-000";
	public static final String HORA_TRANSACAO = "023-000";
	public static final String FINALIZACAO = "027-000";
	public static final String QTD_LINHAS_COMPROVANTE = "028-000";
	public static final String MARCA_RECORTE = "028-001";
	public static final String IMAGEM_COMPROVANTE = "029-";
	/**
	 * This key is set only on the returned TEF, where it holds the list of receipts built by
	 * buildCupom; it is never written to a request.
	 */
	public static final String COMPROVANTES = "029-COMPROVANTES";
	public static final String TEXTO_OPERADOR = "030-000";
	public static final String NSU_SITEF = "043-000";
	public static final String COD_RESPOSTA = "047-000";
	public static final String VALOR_TAXA_SERVICO = "050-000";
	public static final String ESTABELECIMENTO = "150-000";
	public static final String DDD = "150-001";
	public static final String NRO_TELEFONE = "150-002";
	public static final String CEP = "210-036";
	public static final String CONTROLE_TRANSACOES = "501-001";
	public static final String INFORMACOES_LIVRES = "565-008";
	public static final String COD_AUTORIZACAONOVO = "602-000";
	public static final String COD_AUTORIZACAONOVO2 = "521-001";
	public static final String CODIGO_PAGAMENTO = "701-006";
	public static final String VENDA_CARTEIRAS_DIGITAIS = "701-000";
	public static final String CODIGO_IDENTIFICACAO_CARTEIRAS_DIGITAIS = "504-000";
	public static final String REGISTRO_FINAL = "999-999";
	/**
	 * intpos.001 is the name of the request file in the request directory and of the response file
	 * in the response directory; intpos.sts is the status file, and intpos.tmp is the staging name
	 * used before the rename.
	 */
	public static final String INTPOS_001 = "intpos.001";
	public static final String INTPOS_STS = "intpos.sts";
	public static final String INTPOS_TMP = "intpos.tmp";
	/**
	 * Each request line is written as key, EQUAL, value, CRLF, so "003-000 = 10,00" leaves the
	 * value at offset 10, where loadTxtToMap reads it.
	 */
	private static final String EQUAL = " = ";
	private static final String CRLF = "\r\n";
	private static final String STATUS_OK = "0";
	/**
	 * The status file is polled at most 28 times, 500 ms apart, so the status wait is about 14
	 * seconds.
	 */
	private static final int MAX_TRY = 28;
	private static final long WAIT_TRY = 500L;
	/**
	 * Used only for PROPRIET requests: buildCpfRequest puts this text in the header, and
	 * buildRequest adds the two fixed 400-006 and 565-009 fields.
	 */
	private static final String DIGITA_CPF_PROPRIET = "PROPRIET";
	private static final String DIGITA_CPF_400_006 = "400-006";
	private static final String CODIGO_CPF_400_006 = "2";
	private static final String DIGITA_CPF_565_009 = "565-009";
	public static final String RETORNO_CPF_565_010 = "565-010";
	private static final String DIGITA_CPF_011111CPF = "011111CPF CONFIRME O CPF";

	@Override
	public TEF requestPayment(TEF tef)
	{
		return execute(Command.CRT, tef);
	}

	@Override
	public TEF requestPaymentDigital(TEF tef)
	{
		return execute(Command.CARTDIGI, tef);
	}

	@Override
	public TEF cancelPixPayment(TEF tef)
	{
		// Uses the same command as a digital sale; the cancel is told apart only by the TEF's
		// fields, such as the 701-000 value set by buildCancelPixRequest.
		return execute(Command.CARTDIGI, tef);
	}
	
	@Override
	public TEF cancelPayment(TEF tef)
	{
		return execute(Command.CNC, tef);
	}

	@Override
	public TEF confirmTransaction(TEF tef)
	{
		return execute(Command.CNF, tef);
	}

	@Override
	public TEF undoTransaction(TEF tef)
	{
		return execute(Command.NCN, tef);
	}

	@Override
	public TEF requestPaymentCel(TEF tef)
	{
		return execute(Command.CEL, tef);
	}

	@Override
	public TEF doTransaction(TEF tef)
	{
		// The header must exactly match a Command name. Any other value makes buildCommand throw
		// IllegalArgumentException here, before execute is reached.
		Command cmd = buildCommand(tef.asString(HEADER));
		return execute(cmd, tef);
	}

	/**
	 * Judges a TEF returned by this gateway: null or key-less input is not OK, and an unknown
	 * header throws from buildCommand.
	 */
	public static boolean isTransactionOK(TEF resp)
	{
		if (resp == null || !resp.hasKeys())
		{
			return false;
		}
		Command cmd = buildCommand(resp.asString(HEADER));
		if (isCNF(cmd) || isNCN(cmd))
		{
			// For CNF and NCN, readResponseToMap returns the status-file map, which carries no
			// 009-000. Success therefore means the header, identification and final record were
			// all read back.
			return (resp.get(HEADER) != null && resp.get(IDENTIFICACAO) != null && resp.get(REGISTRO_FINAL) != null);
		}
		else
		{
			// String.valueOf turns a missing status into "null", which never equals "0".
			return STATUS_OK.equals(String.valueOf(resp.get(STATUS)));
		}
	}

	/**
	 * Has three stages, each with its own catch: build the request, write it, then wait for the
	 * reply. A failure in any stage is logged and returns buildError's TEF instead of going on.
	 */
	private TEF execute(Command cmd, TEF tef)
	{
		Map<String, String> request = null;
		try
		{
			request = buildRequest(cmd, tef);
			LOG.log(Level.INFO, String.format("Requisição: %s", request.toString()));
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, String.format("Requisição: %s", tef.toString()), e);
			return buildError(cmd, "Erro ao processar requisição.");
		}

		Map<String, String> response = null;

		try
		{
			// Must run before the read, because writing also empties the response directory;
			// without that, a leftover status or response file could be read.
			saveRequestToFile(request);
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, String.format("Erro ao gravar arquivo de requisição: %s", request.toString()), e);
			return buildError(cmd, e.getMessage());
		}

		try
		{
			// The identification is taken from the request map as text, so the reply must echo
			// exactly the same string, for example "1" for BigDecimal.ONE.
			response = readResponseToMap(request.get(IDENTIFICACAO));
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, "Erro ao ler arquivo de resposta.", e);
			return buildError(cmd, e.getMessage());
		}

		return buildResponse(response);
	}

	/**
	 * Only fields that fit the command are copied from the TEF. The LinkedHashMap keeps insertion
	 * order, so the file always starts with 000-000 and ends with 999-999.
	 */
	private Map<String, String> buildRequest(Command cmd, TEF tef)
	{
		Map<String, String> txtMap = new LinkedHashMap<String, String>();
		txtMap.put(HEADER, cmd.name());
		if (tef.containsIsNotNull(IDENTIFICACAO))
		{
			txtMap.put(IDENTIFICACAO, String.valueOf(tef.get(IDENTIFICACAO)));
		}
		if ((isCRT(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd) || isCEL(cmd) || isCARTDIGI(cmd)) && tef.containsIsNotNull(DOC_FISCAL_VINCULADO))
		{
			txtMap.put(DOC_FISCAL_VINCULADO, String.valueOf(tef.get(DOC_FISCAL_VINCULADO)));
		}
		if (isCARTDIGI(cmd) && tef.containsIsNotNull(VENDA_CARTEIRAS_DIGITAIS))
		{
			txtMap.put(VENDA_CARTEIRAS_DIGITAIS, String.valueOf(tef.get(VENDA_CARTEIRAS_DIGITAIS)));
		}
		if ((isCRT(cmd) || isCNC(cmd) || isCARTDIGI(cmd)) && tef.containsIsNotNull(VALOR_TOTAL))
		{
			// For CRT, CNC and CARTDIGI, a non-string amount is formatted with TEFUtil's separator
			// format, while a string is passed through unchanged.
			txtMap.put(VALOR_TOTAL, tef.isString(VALOR_TOTAL) ? tef.asString(VALOR_TOTAL) : TEFUtil.formatValueWithSeparator(tef.asBigDecimalOrZero(VALOR_TOTAL)));
		}
		if ((isCEL(cmd) || isCNF(cmd)) && tef.containsIsNotNull(VALOR_TOTAL))
		{
			// For CEL and CNF, the amount is written with plain String.valueOf and no separator
			// formatting.
			txtMap.put(VALOR_TOTAL, String.valueOf(tef.get(VALOR_TOTAL)));
		}
		if (isCARTDIGI(cmd) && tef.containsIsNotNull(CODIGO_IDENTIFICACAO_CARTEIRAS_DIGITAIS))
		{
			txtMap.put(CODIGO_IDENTIFICACAO_CARTEIRAS_DIGITAIS, String.valueOf(tef.get(CODIGO_IDENTIFICACAO_CARTEIRAS_DIGITAIS)));
		}
		if (isCARTDIGI(cmd) && tef.containsIsNotNull(ESTABELECIMENTO))
		{
			txtMap.put(ESTABELECIMENTO, String.valueOf(tef.get(ESTABELECIMENTO)));
		}
		if (isCRT(cmd) || isCARTDIGI(cmd))
		{
			// The currency defaults to Moeda.BRL and is replaced when the TEF supplies one; the
			// second put keeps the entry's first position in the map.
			txtMap.put(MOEDA, Moeda.BRL);
			if (tef.containsIsNotNull(MOEDA))
			{
				txtMap.put(MOEDA, String.valueOf(tef.get(MOEDA)));
			}
		}
		if (isCEL(cmd))
		{
			if (tef.containsIsNotNull(CEP))
			{
				txtMap.put(CEP, String.valueOf(tef.get(CEP)));
			}
			if (tef.containsIsNotNull(DDD))
			{
				txtMap.put(DDD, String.valueOf(tef.get(DDD)));
			}
			if (tef.containsIsNotNull(NRO_TELEFONE))
			{
				txtMap.put(NRO_TELEFONE, String.valueOf(tef.get(NRO_TELEFONE)));
			}
		}
		if (isCNC(cmd) || isCNF(cmd) || isNCN(cmd) || isCEL(cmd))
		{
			if (tef.containsIsNotNull(NOME_REDE))
			{
				txtMap.put(NOME_REDE, String.valueOf(tef.get(NOME_REDE)));
			}
			if (tef.containsIsNotNull(NSU_HOST))
			{
				txtMap.put(NSU_HOST, String.valueOf(tef.get(NSU_HOST)));
			}
			if (tef.containsIsNotNull(CODIGO_REDE))
			{
				txtMap.put(CODIGO_REDE, String.valueOf(tef.get(CODIGO_REDE)));
			}
		}
		if (isCRT(cmd) || isCEL(cmd))
		{
			if (tef.containsIsNotNull(TIPO_PARCELAMENTO))
			{
				txtMap.put(TIPO_PARCELAMENTO, String.valueOf(tef.get(TIPO_PARCELAMENTO)));
			}
			if (tef.containsIsNotNull(QTD_PARCELAS))
			{
				txtMap.put(QTD_PARCELAS, String.valueOf(tef.get(QTD_PARCELAS)));
			}
		}
		if (isCNC(cmd))
		{
			if (tef.containsIsNotNull(DATA_TRANSACAO))
			{
				// Dates and times may arrive either pre-formatted as strings or as timestamps,
				// which are then formatted as DDMMYYYY and HHMMSS.
				txtMap.put(DATA_TRANSACAO, tef.isString(DATA_TRANSACAO) ? tef.asString(DATA_TRANSACAO) : TEFUtil.formatTimestampDDMMYYYY(tef.asTimestamp(DATA_TRANSACAO)));
			}
			if (tef.containsIsNotNull(HORA_TRANSACAO))
			{
				txtMap.put(HORA_TRANSACAO, tef.isString(HORA_TRANSACAO) ? tef.asString(HORA_TRANSACAO) : TEFUtil.formatTimestampHHMMSS(tef.asTimestamp(HORA_TRANSACAO)));
			}
		}
		if ((isCNF(cmd) || isNCN(cmd)) && tef.containsIsNotNull(FINALIZACAO))
		{
			txtMap.put(FINALIZACAO, String.valueOf(tef.get(FINALIZACAO)));
		}
		if (isCRT(cmd) && tef.containsIsNotNull(VALOR_TAXA_SERVICO))
		{
			txtMap.put(VALOR_TAXA_SERVICO, String.valueOf(tef.get(VALOR_TAXA_SERVICO)));
		}
		if (tef.containsIsNotNull(CONTROLE_TRANSACOES))
		{
			txtMap.put(CONTROLE_TRANSACOES, String.valueOf(tef.get(CONTROLE_TRANSACOES)));
		}
		if (tef.containsIsNotNull(INFORMACOES_LIVRES))
		{
			txtMap.put(INFORMACOES_LIVRES, String.valueOf(tef.get(INFORMACOES_LIVRES)));
		}
		if ((isCEL(cmd) || isCNF(cmd)) && tef.containsIsNotNull(CODIGO_PAGAMENTO))
		{
			txtMap.put(CODIGO_PAGAMENTO, String.valueOf(tef.get(CODIGO_PAGAMENTO)));
		}
		// A PROPRIET request carries two fixed fields whatever the TEF holds. They are placed
		// before 999-999.
		if (isPROPRIET(cmd))
		{
			txtMap.put(DIGITA_CPF_400_006, CODIGO_CPF_400_006);
			txtMap.put(DIGITA_CPF_565_009, DIGITA_CPF_011111CPF);
		}
		// The final record is always appended last with value "0", overriding any 999-999 the TEF
		// supplied.
		txtMap.put(REGISTRO_FINAL, "0");
		return txtMap;
	}

	/**
	 * Converts the raw reply map to a TEF. A null or empty map gives an empty TEF; otherwise
	 * receipt keys are held back and rebuilt by buildCupom after the loop.
	 */
	private TEF buildResponse(Map<String, String> response)
	{
		TEF data = new TEF();
		if (response == null || response.isEmpty())
		{
			return data;
		}
		for (Iterator<Map.Entry<String, String>> it = response.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> entry = it.next();
			String name = entry.getKey();
			// Empty values become null through getEmptyAsNull and are left out of the TEF
			// entirely.
			String value = TEFUtil.getEmptyAsNull(entry.getValue());
			if (value != null && !isCupom(name))
			{
				if (isNumber(name))
				{
					// The identification, currency and number of installments are parsed with new
					// BigDecimal, so they must be plain numeric text or a NumberFormatException
					// escapes.
					data.set(name, new BigDecimal(value));
				}
				else if (VALOR_TOTAL.equals(name))
				{
					data.set(name, TEFUtil.buildValueWithSeparator(value));
				}
				else if (DATA_TRANSACAO.equals(name))
				{
					data.set(name, TEFUtil.buildTimestampDDMMYYYY(value));
				}
				else if (HORA_TRANSACAO.equals(name))
				{
					if (response.get(DATA_TRANSACAO) != null)
					{
						// When the date is also present, the time is merged with it, "DDMMYYYY"
						// plus "HHMMSS", into one timestamp; otherwise only the time is parsed.
						data.set(name, TEFUtil.buildTimestampDDMMYYYYHHMMSS2(response.get(DATA_TRANSACAO) + value));
					}
					else
					{
						data.set(name, TEFUtil.buildTimestampHHMMSS(value));
					}
				}
				else
				{
					data.set(name, value);
				}
			}
		}
		buildCupom(data, response, IMAGEM_COMPROVANTE, QTD_LINHAS_COMPROVANTE);
		return data;
	}

	private TEF buildError(Command cmd, String msgError)
	{
		return new TEF();
	}

	private boolean isNumber(String name)
	{
		return (IDENTIFICACAO.equals(name) || MOEDA.equals(name) || QTD_PARCELAS.equals(name));
	}

	private boolean isCupom(String name)
	{
		// Matches by substring, so any key containing "029-" counts as a receipt line and is
		// skipped in the main loop.
		return (QTD_LINHAS_COMPROVANTE.equals(name) || MARCA_RECORTE.equals(name) || name.contains(IMAGEM_COMPROVANTE));
	}

	private void buildCupom(TEF data, Map<String, String> response, String fieldCupom, String fieldSize)
	{
		Set<Integer> cortes = new HashSet<Integer>();
		if (response.containsKey(MARCA_RECORTE))
		{
			for (String corte : response.get(MARCA_RECORTE).split(":"))
			{
				cortes.add(Integer.parseInt(corte));
			}
		}
		if (response.containsKey(fieldSize))
		{
			int size = Integer.parseInt(response.get(fieldSize));
			if (size > 0)
			{
				Collection<String> comprovantes = new ArrayList<String>();
				StringBuilder cupomBuff = new StringBuilder();
				for (int i = 1; i <= size; i++)
				{
					if (cupomBuff.length() > 0)
					{
						cupomBuff.append("\n");
					}
					// A line missing from the reply makes line null here, and the replaceAll below
					// then throws NullPointerException.
					String line = response.get(String.format("%s%03d", fieldCupom, Integer.valueOf(i)));
					// Double quotes are stripped from every receipt line.
					cupomBuff.append(line.replaceAll(Pattern.quote("\""), ""));
					if (cortes.contains(i))
					{
						comprovantes.add(cupomBuff.toString());
						cupomBuff = new StringBuilder();
					}
				}
				// The last buffer is always added, so a cut mark on the final line leaves an empty
				// trailing receipt.
				comprovantes.add(cupomBuff.toString());
				// The list always has at least one entry here, so 029- receives the first receipt
				// and 029-COMPROVANTES the whole list.
				data.set(IMAGEM_COMPROVANTE, comprovantes.isEmpty() ? "" : comprovantes.iterator().next());
				data.set(COMPROVANTES, comprovantes);
			}
		}
	}

	private void saveRequestToFile(Map<String, String> txtMap) throws Exception
	{
		saveRequestToFile(txtMap, true);
	}

	/**
	 * Empties the response directory, writes the request to intpos.tmp, then renames it to
	 * intpos.001 in the request directory. If the rename fails it copies instead, retrying once
	 * after deleting the target; firstTry limits the recursion to that single retry.
	 */
	private void saveRequestToFile(Map<String, String> txtMap, boolean firstTry) throws Exception
	{
		String reqDir = GatewayConfig.getIsntance().getSiTefReqDir();
		String respDir = GatewayConfig.getIsntance().getSiTefRespDir();
		try
		{
			File dir = new File(respDir);
			// listFiles returns null when the directory is missing or unreadable. The resulting
			// NullPointerException is caught below and reported as a failure to clear the
			// directory.
			for (File file : dir.listFiles())
			{
				Files.delete(file.toPath());
			}
		}
		catch (Exception e)
		{
			Exception error = new Exception(String.format("Não foi possível limpar o diretório temporário %s.", respDir));
			error.initCause(e);
			throw error;
		}

		BufferedWriter writer = null;

		File tempFile = null;
		try
		{
			tempFile = new File(reqDir, INTPOS_TMP);
			LOG.log(Level.FINEST, String.format("Gravando arquivo temporário %s", tempFile.getName()));
			StringBuilder txtBuff = new StringBuilder();
			for (Map.Entry<String, String> entry : txtMap.entrySet())
			{
				txtBuff.append(entry.getKey()).append(EQUAL).append(entry.getValue()).append(CRLF);
			}
			// FileWriter uses the platform default charset, so the reader on the other side must
			// use the same encoding.
			writer = new BufferedWriter(new FileWriter(tempFile));
			writer.write(txtBuff.toString());
			writer.flush();
		}
		catch (Exception e)
		{
			Exception error = new Exception(String.format("Não foi possível escrever o arquivo temporário %s.", INTPOS_TMP));
			error.initCause(e);
			throw error;
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		File finalFile = new File(reqDir, INTPOS_001);
		LOG.log(Level.FINEST, String.format("Gravando arquivo definitivo %s", finalFile.getName()));
		// Writing to a temporary name and renaming means intpos.001 appears complete in one step
		// when the rename succeeds.
		boolean renameSuccess = tempFile.renameTo(finalFile);

		if (!renameSuccess)
		{
			try
			{
				// Files.copy without REPLACE_EXISTING fails when intpos.001 already exists, which
				// is the case the retry below handles.
				Files.copy(tempFile.toPath(), finalFile.toPath());
			}
			catch (Exception e)
			{
				// On the first failure, the existing target is deleted and the whole save,
				// including the directory cleanup, runs again with firstTry false. A second
				// failure is thrown.
				if (firstTry)
				{
					try
					{
						Files.delete(finalFile.toPath());
					}
					catch (Exception e2)
					{
						LOG.log(Level.SEVERE, String.format("Não foi possível excluir o arquivo definitivo %s.", INTPOS_001), e2);
					}

					saveRequestToFile(txtMap, false);
					return;
				}
				else
				{
					Exception error = new Exception(String.format("Não foi possível copiar o arquivo definitivo %s para o novo arquivo %s.", INTPOS_TMP, INTPOS_001));
					error.initCause(e);
					throw error;
				}
			}
			finally
			{
				// Runs after the copy whether it succeeded or not, including after the retry
				// returns; a failed delete is only logged.
				try
				{
					Files.delete(tempFile.toPath());
				}
				catch (Exception e)
				{
					LOG.log(Level.SEVERE, String.format("Não foi possível excluir o arquivo temporário %s.", INTPOS_TMP), e);
				}
			}
		}
	}

	/**
	 * Returns the status map for CNF and NCN, or the response map for other commands. In both
	 * cases the file's 001-000 must equal id, and an exception is thrown if nothing matching was
	 * found.
	 */
	private Map<String, String> readResponseToMap(String id) throws Exception
	{
		int tryNum = 0;
		boolean statusOk = false;
		String comando = null;
		String respDir = GatewayConfig.getIsntance().getSiTefRespDir();
		File statusFile = new File(respDir, INTPOS_STS);
		Map<String, String> txtMap = null;
		
	    // The clock starts before the status polling, so the two-minute limit covers the status
	    // wait and the response wait together.
	    long timeoutMillis = 120000; // 2 minutos em milissegundos
	    long startTime = System.currentTimeMillis();

		// LÊ STATUS
		while (tryNum < MAX_TRY)
		{
			try
			{
				if (statusFile.exists())
				{
					txtMap = loadTxtToMap(statusFile);
					// A status file without 001-000 makes get return null and throws
					// NullPointerException, which is wrapped into the read error below.
					if (txtMap.get(IDENTIFICACAO).equals(id))
					{
						statusOk = true;
						comando = txtMap.get(HEADER);
						LOG.log(Level.INFO, String.format("Status: %s", txtMap.toString()));
						break;
					}
					// A status file with another identification is discarded so it can't be
					// returned; polling goes on.
					txtMap = null;
				}
				tryNum++;
				Thread.sleep(WAIT_TRY);
			}
			catch (Exception e)
			{
				Exception error = new Exception(String.format("Erro ao ler arquivo de status %s.", statusFile.getName()));
				error.initCause(e);
				throw error;
			}
		}

		// CNF and NCN stop after the status file; all other commands then wait for intpos.001 in
		// the response directory.
		if (statusOk && !comando.equals(Command.CNF.name()) && !comando.equals(Command.NCN.name()))
		{
			// LÊ RESPOSTA
			File respFile = new File(respDir, INTPOS_001);
			// This loop has no try counter. It ends when a matching response is found, when the
			// time limit passes, or when sleep is interrupted, in which case the
			// InterruptedException is wrapped and thrown.
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
		            long elapsedTime = System.currentTimeMillis() - startTime;
		            if (elapsedTime > timeoutMillis) {
		                throw new Exception("Operação TEF cancelada após 2 minutos sem resposta.");
		            }

					if (respFile.exists())
					{
						txtMap = loadTxtToMap(respFile);
						if (txtMap.get(IDENTIFICACAO).equals(id))
						{
							LOG.log(Level.INFO, String.format("Resposta: %s", txtMap.toString()));
							break;
						}
					}
					Thread.sleep(WAIT_TRY);
				}
				catch (Exception e)
				{
					Exception error = new Exception(e.getMessage());
					error.initCause(e);
					throw error;
				}
			}
		}

		// Null here means no status file with a matching identification appeared within the
		// MAX_TRY attempts.
		if (txtMap == null)
		{
			throw new Exception(String.format("Nenhum arquivo de resposta/status foi encontrado no diretório %s.", respDir));
		}

		return txtMap;
	}

	/**
	 * Splits each line at fixed offsets: "003-000 = 10,00" gives key "003-000" and value "10,00".
	 * A line shorter than 10 characters throws StringIndexOutOfBoundsException, and a repeated key
	 * keeps its last value.
	 */
	private Map<String, String> loadTxtToMap(File txtFile) throws IOException
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			String line = null;
			int propLength = HEADER.length();
			int valueIndex = propLength + EQUAL.length();
			reader = new BufferedReader(new FileReader(txtFile));
			while ((line = reader.readLine()) != null)
			{
				map.put(line.substring(0, propLength), line.substring(valueIndex));
			}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		return map;
	}

	/**
	 * Fills a TEF with the fixed fields of a PIX sale sent as CARTDIGI; the caller adds the amount
	 * and identification. buildRequest later copies only the fields that apply to CARTDIGI.
	 */
	public static void buildPixRequest(TEF reqPixTef)
	{
		reqPixTef.set(HEADER, Command.CARTDIGI.name());
		reqPixTef.set(DOC_FISCAL_VINCULADO, 1);
		reqPixTef.set(MOEDA, 0);
		reqPixTef.set(CODIGO_IDENTIFICACAO_CARTEIRAS_DIGITAIS, 60110024);
		reqPixTef.set(VENDA_CARTEIRAS_DIGITAIS, 0);
		reqPixTef.set(CODIGO_PAGAMENTO, 6);
		reqPixTef.set(CONTROLE_TRANSACOES, ControleTransacao.VENDA_PIX);
		reqPixTef.set(REGISTRO_FINAL, 0);
	}
	
	/**
	 * Changes only these two fields, so header, amount and identification must already be in the
	 * TEF before doTransaction reads the header.
	 */
	public static void buildCancelPixRequest(TEF reqPixTef)
	{
		reqPixTef.set(DOC_FISCAL_VINCULADO, 1);
		reqPixTef.set(VENDA_CARTEIRAS_DIGITAIS, 1);
	}

	/**
	 * Exact, case-sensitive match on the enum names; null or any other text throws
	 * IllegalArgumentException.
	 */
	public static Command buildCommand(String name)
	{
		if (Command.CRT.name().equals(name))
		{
			return Command.CRT;
		}
		else if (Command.ADM.name().equals(name))
		{
			return Command.ADM;
		}
		else if (Command.CNC.name().equals(name))
		{
			return Command.CNC;
		}
		else if (Command.CNF.name().equals(name))
		{
			return Command.CNF;
		}
		else if (Command.NCN.name().equals(name))
		{
			return Command.NCN;
		}
		else if (Command.CEL.name().equals(name))
		{
			return Command.CEL;
		}
		else if (Command.CARTDIGI.name().equals(name))
		{
			return Command.CARTDIGI;
		}
		else if (Command.PROPRIET.name().equals(name))
		{
			return Command.PROPRIET;
		}
		else
		{
			throw new IllegalArgumentException("Comando não identificado.");
			
		}
	}
	
	/**
	 * The header "PROPRIET" matches Command.PROPRIET, so doTransaction sends this as a PROPRIET
	 * request with identification 1.
	 */
	public static void buildCpfRequest(TEF reqCpfTef)
	{
		reqCpfTef.set(HEADER, DIGITA_CPF_PROPRIET);
		reqCpfTef.set(IDENTIFICACAO, BigDecimal.ONE);
	}
	
	private boolean isCRT(Command cmd)
	{
		return Command.CRT.equals(cmd);
	}

	private boolean isADM(Command cmd)
	{
		return Command.ADM.equals(cmd);
	}

	private boolean isCNC(Command cmd)
	{
		return Command.CNC.equals(cmd);
	}

	private static boolean isCNF(Command cmd)
	{
		return Command.CNF.equals(cmd);
	}

	private static boolean isNCN(Command cmd)
	{
		return Command.NCN.equals(cmd);
	}

	private static boolean isCEL(Command cmd)
	{
		return Command.CEL.equals(cmd);
	}

	private static boolean isCARTDIGI(Command cmd)
	{
		return Command.CARTDIGI.equals(cmd);
	}
	
	private static boolean isPROPRIET(Command cmd)
	{
		return Command.PROPRIET.equals(cmd);
	}

	/**
	 * Each name is written verbatim as the 000-000 value and read back from it by buildCommand.
	 */
	public enum Command
	{
		CRT, ADM, CNC, CNF, NCN, CEL, CARTDIGI, PROPRIET;
	}

	/**
	 * Codes written as text into 004-000; replies convert that field back to BigDecimal.
	 */
	public interface Moeda
	{
		public static final String BRL = "0";
		public static final String USD = "1";
	}

	/**
	 * Written into 017-000 through String.valueOf when the caller sets them on the TEF.
	 */
	public interface TipoParcelamento
	{
		public static final int PARCELADO_PELO_ESTABELECIMENTO = 0;
		public static final int PARCELADO_PELA_ADMINISTRADORA = 1;
	}

	/**
	 * Fixed strings a caller places in 501-001; buildRequest passes them through unchanged, and
	 * buildPixRequest sets VENDA_PIX.
	 */
	public interface ControleTransacao
	{
		public static final String REIMPRESSAO = "00000000000000000000000000001000000000000000000000000000000000000000001000000000";
		public static final String CONFIGURACOES_ADMINISTRATIVAS = "00000010000001000000000000111100000000000000000000000000000000000000000000000000";
		public static final String VENDA_COM_CARTAO_CREDITO = "00001000000000000000000000000000000000000000000000000000000000000000000000000000";
		public static final String VENDA_COM_CARTAO_DEBITO_A_VISTA = "00000000001000000000000000000000000000000000000000000000000000000000000000000000";
		public static final String VENDA_COM_CARTAO_DEBITO_PREDATADO = "00000000000010000000000000000000000000000000000000000000000000000000000000000000";
		public static final String VENDA_COM_CARTAO_DEBITO_PARCELADO = "00000000000000100000000000000000000000000000000000000000000000000000000000000000";
		public static final String CANCELAMENTO_CARTAO_CREDITO = "00000010000000000000000000000000000000000000000000000000000000000000000000000000";
		public static final String CANCELAMENTO_CARTAO_DEBITO = "00000000000001000000000000000000000000000000000000000000000000000000000000000000";
		public static final String CANCELAMENTO_CARTAO_GENERICO = "00000010000001000000000000100000000000000000000000000000000000000000000000000000";
		public static final String RECARGA_CELULAR = "00000000000000000000000000000000000000000100000000000000000000000000000000000000";
		public static final String VENDA_PIX = "00000000000000000000000000000000000000000000000000000000000000000100000000000000";
		public static final String CANCELAMENTO_PIX = "00000000000000000000000000000000000000000000000000000000000000000010000000000000";
	}

}
