/*
 * Implements the payment gateway by trading key/value text files with an external process through
 * two configured directories. execute builds an ordered map from the TEF for one Command, writes
 * it as lines of "key = value" to intpos.tmp, then renames or copies it to intpos.001. It then
 * polls the response directory for a status file and, except for ATV, CNF and NCN, a response
 * file, keeping only files whose ID matches the request. The lines found are turned into a TEF,
 * and a failure at any stage becomes an error TEF from buildError. Because the response directory
 * is emptied before each request is written, files left by an earlier exchange are not read as the
 * new answer.
 */
package br.com.meldaria.tef.gateway.cappta;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds no instance fields, so calls share state only through the request and response directories
 * named by GatewayConfig.
 */
public class Cappta implements GatewayPayment {

    private static final Logger LOG = Logger.getLogger(Cappta.class.getSimpleName());

    public static final String VERSAO_INTERFACE = "212";

    public static final String CLIENTE_CPF = "F";
    public static final String CLIENTE_CNPJ = "J";
    public static final String CLIENTE_OUTRO = "X";

    /**
     * Full keys are seven characters, three digits, a dash and three digits; loadTxtToMap takes
     * COMANDO's length as the key width for every line it reads.
     */
    public static final String COMANDO = "000-000";
    public static final String ID = "001-000";
    public static final String DOC_FISCAL = "002-000";
    public static final String VALOR_TOTAL = "003-000";
    public static final String MOEDA = "004-000";
    public static final String STATUS = "009-000";
    public static final String NOME_REDE = "010-000";
    public static final String TIPO_TRANSACAO = "011-000";
    public static final String NSU = "012-000";
    public static final String COD_AUTORIZACAO = "013-000";
    public static final String DH_TRANSACAO_HOST = "015-000";
    public static final String DH_TRANSACAO_LOCAL = "016-000";
    public static final String TIPO_PARCELAMENTO = "017-000";
    public static final String QTD_PARCELAS = "018-000";
    public static final String DT_COMPROVANTE = "022-000";
    public static final String HR_COMPROVANTE = "023-000";
    public static final String COD_CONTROLE = "027-000";
    public static final String TAM_VIA_UNICA = "028-000";
    public static final String VIA_UNICA_COMP = "029-";
    public static final String MSG_OPERADOR = "030-000";
    public static final String BANDEIRA_CARTAO = "040-000";
    public static final String MODALIDADE = "500-000";
    public static final String NOME_APP = "701-000";
    public static final String VALOR_ORIGINAL = "707-000";
    public static final String TAM_CUPOM_REDUZIDO = "710-000";
    public static final String CUPOM_REDUZIDO = "711-";
    public static final String TAM_VIA_CLI = "712-000";
    public static final String VIA_CLI = "713-";
    public static final String TAM_VIA_EST = "714-000";
    public static final String VIA_EST_COMP = "715-";
    public static final String EMP_AUTOMACAO = "716-000";
    public static final String VER_APP = "736-000";
    public static final String REG_FINALIZADOR = "999-999";
    
    /**
     * intpos.001 names both the request written to the request directory and the response read
     * from the response directory; intpos.tmp is where the request is staged before it gets that
     * name.
     */
    public static final String INTPOS_001 = "intpos.001";
    public static final String INTPOS_STS = "intpos.sts";
    public static final String INTPOS_TMP = "intpos.tmp";

    /**
     * Lines are written as key, EQUAL, value, CRLF, so the value always starts at index 7 + 3 =
     * 10, which is where loadTxtToMap reads it.
     */
    private static final String EQUAL = " = ";
    private static final String CRLF = "\r\n";
    /**
     * Compared with String.valueOf of the STATUS value, so a missing STATUS becomes "null" and
     * never matches.
     */
    private static final String STATUS_OK = "0";
    /**
     * With these values the status-file phase of readResponseToMap gives up after about 28 × 250 =
     * 7000 ms.
     */
    private static final int    MAX_TRY   = 28;
    private static final long   WAIT_TRY  = 250L; // MilliSeconds

    @Override
    public TEF requestPayment(TEF tef) {
        return execute(Command.CRT, tef);
    }

    @Override
    public TEF cancelPayment(TEF tef) {
        return execute(Command.CNC, tef);
    }

    @Override
    public TEF confirmTransaction(TEF tef) {
        return execute(Command.CNF, tef);
    }
    
    @Override
    public TEF undoTransaction(TEF tef) {
        return execute(Command.NCN, tef);
    }

    @Override
    public TEF doTransaction(TEF tef) {
        // buildCommand runs before execute, so an unknown or missing COMANDO reaches the caller as
        // IllegalArgumentException instead of an error TEF.
        Command cmd = buildCommand(tef.asString(Cappta.COMANDO));
        return execute(cmd, tef);
    }

    @Override
    public TEF requestPaymentCel(TEF tef) {
        return null;
    }

    @Override
    public TEF requestPaymentDigital(TEF request) {
        return null;
    }

    @Override
    public TEF cancelPixPayment(TEF request) {
        return null;
    }

    /**
     * ATV, CNF and NCN get only a status file, so for them success means COMANDO, ID and
     * REG_FINALIZADOR are all present; every other command needs STATUS equal to "0". A null resp
     * gives false, and an unknown COMANDO throws from buildCommand. An error TEF from buildError
     * for CNF or NCN has no ID, so it counts as failed.
     */
    public static boolean isTransactionOK(TEF resp) {
        if (resp != null) {
            Command cmd = buildCommand(resp.asString(COMANDO));
            if (isCNF(cmd) || isNCN(cmd) || isATV(cmd)) {
                return resp.get(COMANDO) != null && resp.get(ID) != null && resp.get(REG_FINALIZADOR) != null;
            } else {
                return STATUS_OK.equals(String.valueOf(resp.get(STATUS)));
            }
        }
        return false;
    }

    /**
     * Runs three stages, building, writing and reading, each in its own try, so a failure in any
     * of them comes back as a TEF holding the command and message rather than an exception. The
     * buildResponse call sits outside these blocks, so its exceptions do reach the caller.
     */
    private TEF execute(Command cmd, TEF tef) {
        Map<String, String> request = null;
        try {
            request = buildRequest(cmd, tef);
            LOG.log(Level.INFO, String.format("Requisição: %s", request.toString()));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("Requisição: %s", tef.toString()), e);
            return buildError(cmd, "Erro ao processar requisição.");
        }

        Map<String, String> response;
        try {
            // Must come before the read, because writing also empties the response directory;
            // polling first could pick up a status file from an earlier exchange.
            saveRequestToFile(request);
            response = null;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("Erro ao gravar arquivo de requisição: %s", request.toString()), e);
            return buildError(cmd, e.getMessage());
        }

        try {
            // The request's ID is the value the status and response files must echo; if the TEF
            // had none, null is passed and no status file can match.
            response = readResponseToMap(request.get(Cappta.ID));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Erro ao ler arquivo de resposta.", e);
            return buildError(cmd, e.getMessage());
        }
        
        return buildResponse(response);
    }

    private Map<String, String> buildRequest(Command cmd, TEF tef) {
        // Insertion order of the LinkedHashMap becomes the line order of the file: COMANDO first,
        // REG_FINALIZADOR last. ATV falls into none of the command blocks below, so its request
        // holds only COMANDO, ID and REG_FINALIZADOR.
        Map<String, String> txtMap = new LinkedHashMap<String, String>();
        txtMap.put(Cappta.COMANDO, cmd.name());

        // Campo obrigatório
        if (tef.containsIsNotNull(Cappta.ID)) {
            txtMap.put(Cappta.ID, String.valueOf(tef.get(Cappta.ID)));
        }

        // CRT, ADM, CNC, CNF, NCN
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(Cappta.DOC_FISCAL)) {
                txtMap.put(Cappta.DOC_FISCAL, String.valueOf(tef.get(Cappta.DOC_FISCAL)));
            }
        }

        // CRT, CNC, ADM
        if (isCRT(cmd) || isCNC(cmd) || isADM(cmd)) {
            if (tef.containsIsNotNull(Cappta.VALOR_TOTAL)) {
                // A String value is sent unchanged; any other type goes through asBigDecimalOrZero
                // and TEFUtil.formatValue.
                txtMap.put(Cappta.VALOR_TOTAL, tef.isString(Cappta.VALOR_TOTAL) ? tef.asString(Cappta.VALOR_TOTAL) : TEFUtil.formatValue(tef.asBigDecimalOrZero(Cappta.VALOR_TOTAL)));
            }
            // The default is put first and then overwritten, and a LinkedHashMap keeps a key at
            // its first position when it is replaced, so MOEDA stays right after VALOR_TOTAL
            // either way.
            txtMap.put(Cappta.MOEDA, "0");
            if (tef.containsIsNotNull(Cappta.MOEDA)) {
                txtMap.put(Cappta.MOEDA, String.valueOf(tef.get(Cappta.MOEDA)));
            }
        }

        // CRT, ADM, CNC, CNF, NCN
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(Cappta.NOME_REDE)) {
                txtMap.put(Cappta.NOME_REDE, String.valueOf(tef.get(Cappta.NOME_REDE)));
            }
        }

        // CNC, CNF, NCN
        if (isCNC(cmd) || isNCN(cmd) || isCNF(cmd)) {
            if (tef.containsIsNotNull(Cappta.NSU)) {
                txtMap.put(Cappta.NSU, String.valueOf(tef.get(Cappta.NSU)));
            }
            if (tef.containsIsNotNull(Cappta.COD_AUTORIZACAO)) {
                txtMap.put(Cappta.COD_AUTORIZACAO, String.valueOf(tef.get(Cappta.COD_AUTORIZACAO)));
            }
        }

        // CRT, ADM, CNC
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(Cappta.QTD_PARCELAS)) {
                txtMap.put(Cappta.QTD_PARCELAS, String.valueOf(tef.get(Cappta.QTD_PARCELAS)));
            }
        }

        // CNC
        if (isCNC(cmd)) {
            // For CNC, both fields are always sent: a String is passed through, another type is
            // formatted from asTimestamp, and a missing value falls back to TEFUtil.getNow.
            if (tef.containsIsNotNull(Cappta.DT_COMPROVANTE)) {
                txtMap.put(Cappta.DT_COMPROVANTE, tef.isString(Cappta.DT_COMPROVANTE) ? tef.asString(Cappta.DT_COMPROVANTE) : TEFUtil.formatTimestampDDMMYYYY(tef.asTimestamp(Cappta.DT_COMPROVANTE)));
            } else {
                txtMap.put(Cappta.DT_COMPROVANTE, TEFUtil.formatTimestampDDMMYYYY(TEFUtil.getNow()));
            }
            if (tef.containsIsNotNull(Cappta.HR_COMPROVANTE)) {
                txtMap.put(Cappta.HR_COMPROVANTE, tef.isString(Cappta.HR_COMPROVANTE) ? tef.asString(Cappta.HR_COMPROVANTE) : TEFUtil.formatTimestampHHMMSS(tef.asTimestamp(Cappta.HR_COMPROVANTE)));
            } else {
                txtMap.put(Cappta.HR_COMPROVANTE, TEFUtil.formatTimestampHHMMSS(TEFUtil.getNow()));
            }
        }

        // CNF, NCN
        if (isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(Cappta.COD_CONTROLE)) {
                txtMap.put(Cappta.COD_CONTROLE, String.valueOf(tef.get(Cappta.COD_CONTROLE)));
            }
        }

        // CRT, ADM, CNC
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(Cappta.EMP_AUTOMACAO)) {
                txtMap.put(Cappta.EMP_AUTOMACAO, String.valueOf(tef.get(Cappta.EMP_AUTOMACAO)));
            }
        }

        // CRT, ADM, CNC, CNF, NCN
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(Cappta.DH_TRANSACAO_LOCAL)) {
                // Formatted with formatTimestampYYMMDDHHMMSS unless it is already a String.
                txtMap.put(Cappta.DH_TRANSACAO_LOCAL, tef.isString(Cappta.DH_TRANSACAO_LOCAL) ? tef.asString(Cappta.DH_TRANSACAO_LOCAL) : TEFUtil.formatTimestampYYMMDDHHMMSS(tef.asTimestamp(Cappta.DH_TRANSACAO_LOCAL)));
            }
        }

        // CRT, ADM, CNC
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(Cappta.MODALIDADE)) {
                txtMap.put(Cappta.MODALIDADE, String.valueOf(tef.get(Cappta.MODALIDADE)));
            }
        }

        // CRT, ADM, CNC
        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(Cappta.NOME_APP)) {
                txtMap.put(Cappta.NOME_APP, String.valueOf(tef.get(Cappta.NOME_APP)));
            }

            if (tef.containsIsNotNull(Cappta.VER_APP)) {
                txtMap.put(Cappta.VER_APP, String.valueOf(tef.get(Cappta.VER_APP)));
            }
        }

        // Campo obrigatório
        txtMap.put(Cappta.REG_FINALIZADOR, "0");

        return txtMap;
    }

    private void saveRequestToFile(Map<String, String> txtMap) throws Exception {
        // Empties the response directory, writes the whole request to the temp file, then gives it
        // the final name; each failure is rethrown as an Exception whose message names the step,
        // with the original as cause.
        String reqDir = GatewayConfig.getIsntance().getCapptaReqDir();
        String respDir = GatewayConfig.getIsntance().getCapptaRespDir();
        
        // deletar arquivos ja existentes
        try {
            File dir = new File(respDir);
            // If respDir is missing or is not a directory, listFiles returns null and the
            // resulting exception is wrapped like a failed delete; a non-empty subdirectory also
            // makes Files.delete throw.
            for (File file : dir.listFiles()) {
                Files.delete(file.toPath());
            }
        } catch (Exception e) {
            Exception error = new Exception(String.format("Não foi possivél limpar o diretório temporário %s.", respDir));
            error.initCause(e);
            throw error;
        }
        
        // criar arquivo temporário com todo o conteúdo
        File tempFile = null;
        BufferedWriter writer = null;
        try {
            // Staged in the same directory as intpos.001 so that the rename below stays inside one
            // directory.
            tempFile = new File(reqDir, INTPOS_TMP);
            LOG.log(Level.FINEST, String.format("Gravando arquivo temporário %s", tempFile.getName()));
            
            // The whole content is built in memory so the file is written with a single write and
            // flush.
            StringBuilder txtBuff = new StringBuilder();
            for (Entry<String, String> entry : txtMap.entrySet()) {
                txtBuff.append(entry.getKey()).append(EQUAL).append(entry.getValue()).append(CRLF);
            }

            writer = new BufferedWriter(new FileWriter(tempFile));
            writer.write(txtBuff.toString());
            writer.flush();
        } catch (Exception e) {
            Exception error = new Exception(String.format("Não foi possiv\u00e9l escrever o arquivo temporário %s.", INTPOS_TMP));
            error.initCause(e);
            throw error;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // não tem como tratar este erro
                }
            }
        }

        // renomear arquivo temporario para arquivo definitivo 001
        File finalFile = new File(reqDir, INTPOS_001);
        LOG.log(Level.FINEST, String.format("Gravando arquivo definitivo %s", finalFile.getName()));
        
        // renameTo reports failure by returning false rather than throwing, so the code falls back
        // to copy-then-delete. Files.copy is called without REPLACE_EXISTING, so it throws if
        // intpos.001 already exists.
        boolean renameSuccess = tempFile.renameTo(finalFile);
        if (!renameSuccess) {
            try {
                Files.copy(tempFile.toPath(), finalFile.toPath());
            } catch (Exception e) {
                Exception error = new Exception(String.format("Não foi possivél copiar o arquivo definitivo %s para o novo arquivo %s.", INTPOS_TMP, INTPOS_001));
                error.initCause(e);
                throw error;
            }

            try {
                // A failed delete is only logged, because intpos.001 already holds the request;
                // the next request's FileWriter overwrites intpos.tmp.
                Files.delete(tempFile.toPath());
            } catch (Exception e) {
                LOG.log(Level.SEVERE, String.format("Não foi possivél excluir o arquivo definitivo %s.", INTPOS_TMP), e);
            }
        }
    }
    
    /**
     * Works in two phases. It first waits for intpos.sts up to MAX_TRY times and throws if its ID
     * differs. Then, unless the status COMANDO is ATV, CNF or NCN, it polls intpos.001 until its
     * ID matches, bounded by timeoutMillis. The result is the response map, or the status map for
     * commands that produce only a status file.
     */
    private Map<String, String> readResponseToMap(String id) throws Exception {
        int tryNum = 0;
        boolean statusOk = false;
        String comando = null;
        
        String respDir = GatewayConfig.getIsntance().getCapptaRespDir();
        File statusFile = new File(respDir, INTPOS_STS);
        Map<String, String> txtMap = null;
        long timeoutMillis = 120000; // 2 minutos
        // Taken before the status phase, so the time spent waiting for intpos.sts counts toward
        // the same 120000 ms limit.
        long startTime = System.currentTimeMillis();
        
        while (tryNum < MAX_TRY) {
            try {
                // Only a missing file counts as a try; after 28 misses the loop ends with statusOk
                // false and txtMap null, which the check after both loops turns into an exception.
                if (statusFile.exists() == false) {
                    tryNum++;
                    Thread.sleep(WAIT_TRY);
                    continue;
                }

                txtMap = loadTxtToMap(statusFile);
                // A status file whose ID differs is an error, not something to wait out; a status
                // file without an ID line makes get return null, and the resulting exception is
                // wrapped the same way.
                if (txtMap.get(Cappta.ID).equals(id) == false) {
                    LOG.log(Level.SEVERE, String.format("Status: %s", txtMap.toString()));
                    throw new Exception("O Gerenciador Padr\u00c3\u00a3o nao est\u00a1 ativo.");
                }

                statusOk = true;
                comando = txtMap.get(Cappta.COMANDO);
                LOG.log(Level.INFO, String.format("Status: %s", txtMap.toString()));
            } catch (Exception e) {
                Exception error = new Exception(String.format("Erro ao ler arquivo de status %s.", statusFile.getName()));
                error.initCause(e);
                throw error;
            }
            // Reached only after a matching status file, because a missing file leads to continue
            // and a mismatch throws.
            break;
        }

        // ATV, CNF e NCN só geram arquivo de status
        if (statusOk && !comando.equals(Command.ATV.name()) && !comando.equals(Command.CNF.name()) && !comando.equals(Command.NCN.name())) {
            File respFile = new File(respDir, INTPOS_001);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime > timeoutMillis) {
                        throw new Exception("Operação TEF cancelada após 2 minutos sem resposta.");
                    }
                    
                    if (respFile.exists()) {
                        txtMap = loadTxtToMap(respFile);
                        // Unlike the status phase, a response file with another ID is ignored and
                        // polled again until the timeout. A file without an ID line throws here.
                        if (txtMap.get(Cappta.ID).equals(id)) {
                            LOG.log(Level.INFO, String.format("Resposta: %s", txtMap.toString()));
                            break;
                        }
                    }
                    // Interrupting the thread during this sleep throws InterruptedException, which
                    // is wrapped and rethrown like a read error.
                    Thread.sleep(WAIT_TRY);
                } catch (Exception e) {
                    Exception error = new Exception(String.format("Erro ao ler arquivo de resposta %s.", respFile.getName()));
                    error.initCause(e);
                    throw error;
                }
            }
        }

        // txtMap is null only when intpos.sts never appeared within MAX_TRY tries.
        if (txtMap == null) {
            LOG.log(Level.SEVERE, String.format("Nenhum arquivo de resposta/status foi encontrado no diretório %s.", respDir));
            throw new Exception("O Gerenciador Padrão não está ativo.");
        }

        return txtMap;
    }

    /**
     * Splits each line at fixed positions: the first 7 characters are the key and everything from
     * index 10 is the value, so "003-000 = 1500" gives key "003-000" and value "1500". A line
     * shorter than 10 characters, an empty one included, makes substring throw
     * StringIndexOutOfBoundsException. For a repeated key the last value wins, but the key keeps
     * its first position.
     */
    private Map<String, String> loadTxtToMap(File txtFile) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        BufferedReader reader = null;
        try {
            int propLength = Cappta.COMANDO.length();
            int valueIndex = propLength + EQUAL.length();
            reader = new BufferedReader(new FileReader(txtFile));
            String line;
            while ((line = reader.readLine()) != null) {
                map.put(line.substring(0, propLength), line.substring(valueIndex));
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return map;
    }

    /**
     * Skips values that getEmptyAsNull turns into null, and skips coupon keys, which buildCupom
     * rebuilds afterwards from the raw map. ID, MOEDA and QTD_PARCELAS become BigDecimal, and
     * non-numeric text there throws NumberFormatException. VALOR_TOTAL goes through
     * TEFUtil.buildValue. HR_COMPROVANTE is replaced by one timestamp parsed from the
     * DT_COMPROVANTE text followed by the HR_COMPROVANTE text, and is dropped if DT_COMPROVANTE is
     * absent. DT_COMPROVANTE itself stays a String.
     */
    private TEF buildResponse(Map<String, String> response) {
        TEF data = new TEF();
        if (response != null && !response.isEmpty()) {
            String name, value;
            Iterator<Entry<String, String>> it = response.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                name = entry.getKey();
                value = TEFUtil.getEmptyAsNull(entry.getValue());
                if (value == null) {
                    continue;
                } else if (isCupom(name)) {
                    continue;
                } else if (isNumber(name)) {
                    data.set(name, new BigDecimal(value));
                } else if (Cappta.VALOR_TOTAL.equals(name)) {
                    data.set(name, TEFUtil.buildValue(value));
                } else if (Cappta.HR_COMPROVANTE.equals(name)) {
                    if (response.get(Cappta.DT_COMPROVANTE) != null) {
                        data.set(name, TEFUtil.buildTimestampDDMMYYYYHHMMSS2(response.get(Cappta.DT_COMPROVANTE) + value));
                    }
                } else {
                    data.set(name, value);
                }
            }
            // Runs after the loop and reads the raw response map, so each coupon is stored under
            // its prefix key, for example "713-", as one joined String.
            buildCupom(data, response, Cappta.VIA_UNICA_COMP, Cappta.TAM_VIA_UNICA);
            buildCupom(data, response, Cappta.CUPOM_REDUZIDO, Cappta.TAM_CUPOM_REDUZIDO);
            buildCupom(data, response, Cappta.VIA_CLI, Cappta.TAM_VIA_CLI);
            buildCupom(data, response, Cappta.VIA_EST_COMP, Cappta.TAM_VIA_EST);
        }
        return data;
    }

    /**
     * Gives callers the same COMANDO, STATUS and MSG_OPERADOR fields a real response carries, with
     * STATUS set to INTERNAL_ERROR, so isTransactionOK can judge both kinds of TEF.
     */
    private TEF buildError(Command cmd, String msgError) {
        TEF data = new TEF();
        data.set(Cappta.COMANDO, cmd.name());
        data.set(Cappta.STATUS, INTERNAL_ERROR);
        data.set(Cappta.MSG_OPERADOR, msgError);
        return data;
    }

    /**
     * Keys whose values buildResponse parses with new BigDecimal.
     */
    private boolean isNumber(String name) {
        return Cappta.ID.equals(name) || Cappta.MOEDA.equals(name) || Cappta.QTD_PARCELAS.equals(name);
    }

    /**
     * The four size keys match exactly; line keys match by containing their prefix, so "713-001",
     * "713-002" and so on are all skipped.
     */
    private boolean isCupom(String name) {
        return Cappta.TAM_VIA_UNICA.equals(name) || Cappta.TAM_CUPOM_REDUZIDO.equals(name) || Cappta.TAM_VIA_CLI.equals(name) || Cappta.TAM_VIA_EST.equals(name)
               || name.contains(Cappta.VIA_UNICA_COMP) || name.contains(Cappta.CUPOM_REDUZIDO) || name.contains(Cappta.VIA_CLI) || name.contains(Cappta.VIA_EST_COMP);
    }

    /**
     * Reads the count from fieldSize, then lines fieldCupom plus a three-digit index from 1 to
     * that count, strips double quotes and joins them with "\n". For example, a size of 2 with
     * lines "\"A\"" and "B" gives "A\nB". A size of 0 or less sets nothing, non-numeric text
     * throws NumberFormatException, and a missing line throws when replaceAll is called on null.
     */
    private void buildCupom(TEF data, Map<String, String> response, String fieldCupom, String fieldSize) {
        if (response.containsKey(fieldSize)) {
            int size = Integer.parseInt(response.get(fieldSize));
            if (size > 0) {
                StringBuilder cupomBuff = new StringBuilder();
                for (int i=1; i <= size; i++) {
                    if (cupomBuff.length() > 0) {
                        cupomBuff.append("\n");
                    }
                    String line = response.get(String.format("%s%03d", fieldCupom, i));
                    cupomBuff.append(line.replaceAll(Pattern.quote("\""), ""));
                }
                data.set(fieldCupom, cupomBuff.toString());
            }
        }
    }

    /**
     * Unlike Command.valueOf, a null name gets the same IllegalArgumentException as an unknown
     * one, because each equals call simply returns false.
     */
    public static Command buildCommand(String name) {
        if (Command.ATV.name().equals(name)) {
            return Command.ATV;
        } else if (Command.CRT.name().equals(name)) {
            return Command.CRT;
        } else if (Command.ADM.name().equals(name)) {
            return Command.ADM;
        } else if (Command.CNC.name().equals(name)) {
            return Command.CNC;
        } else if (Command.CNF.name().equals(name)) {
            return Command.CNF;
        } else if (Command.NCN.name().equals(name)) {
            return Command.NCN;
        }
        throw new IllegalArgumentException("Comando não identificado.");
    }

    private boolean isCRT(Command cmd) {
        return Command.CRT.equals(cmd);
    }

    private boolean isADM(Command cmd) {
        return Command.ADM.equals(cmd);
    }

    private boolean isCNC(Command cmd) {
        return Command.CNC.equals(cmd);
    }

    /**
     * These three are static because isTransactionOK, a static method, uses them.
     */
    private static boolean isCNF(Command cmd) {
        return Command.CNF.equals(cmd);
    }

    private static boolean isNCN(Command cmd) {
        return Command.NCN.equals(cmd);
    }

    private static boolean isATV(Command cmd) {
        return Command.ATV.equals(cmd);
    }
    
    private int getCapacidadeAutomacao() {
        return 255;
    }

    /**
     * Each constant's name is written as the COMANDO value in the request and compared with the
     * COMANDO read back from the status file.
     */
    public static enum Command {
        ATV, 
        CRT,
        ADM,
        CNC,
        CNF,
        NCN
    }

    public static interface Operacao {
        public static final int VENDA = 1;
        public static final int CANCELAMENTO_VENDA = 51;
    }

    public static interface TipoCartao {
        public static final int NAO_DEFINIDO = 0;
        public static final int CREDITO = 1;
        public static final int DEBITO = 2;
        public static final int PRIVATE = 3;
        public static final int VOUCHER = 4;
    }

    public static interface TipoFinanciamento {
        public static final int PARCELADO_PELO_ESTABELECIMENTO = 0;
        public static final int PARCELADO_PELA_ADMINISTRADORA = 1;
    }

    /**
     * BRL holds the same "0" that buildRequest puts in MOEDA by default.
     */
    public static interface Moeda {
        public static final String BRL = "0";
        public static final String USD = "1";
        public static final String EUR = "2";
    }

    /**
     * The values match CLIENTE_CPF, CLIENTE_CNPJ and CLIENTE_OUTRO.
     */
    public static enum TipoIdentificacao {
        CPF("F"),
        CNPJ("J"),
        OUTRO("X");

        private String value;
        TipoIdentificacao(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

}
