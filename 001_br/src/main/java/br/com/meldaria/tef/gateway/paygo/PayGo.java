package br.com.meldaria.tef.gateway.paygo;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Gateway that talks to the PayGo client through files: each request is written as "key = value"
 * lines to the request directory, and the reply is read back from intpos.sts and intpos.001 in the
 * response directory.
 */
public class PayGo implements GatewayPayment {

    private static final Logger LOG = Logger.getLogger(PayGo.class.getSimpleName());

    public static final String VERSAO_INTERFACE = "212";
    public static final String CLIENTE_CPF = "F";
    public static final String CLIENTE_CNPJ = "J";
    public static final String CLIENTE_OUTRO = "X";

    /**
     * Every field key is exactly seven characters. loadTxtToMap relies on this width to split
     * lines.
     */
    public static final String COMANDO = "000-000";
    public static final String ID = "001-000";
    public static final String DOC_FISCAL = "002-000";
    public static final String VALOR_TOTAL = "003-000";
    public static final String MOEDA = "004-000";
    public static final String ENTIDADE_CLIENTE = "006-000";
    public static final String ID_CLIENTE = "007-000";
    public static final String STATUS = "009-000";
    public static final String REDE_ADQUIRENTE = "010-000";
    public static final String NSU = "012-000";
    public static final String COD_AUTORIZACAO = "013-000";
    public static final String QTD_PARCELAS = "018-000";
    public static final String DT_COMPROVANTE = "022-000";
    public static final String HR_COMPROVANTE = "023-000";
    public static final String DT_PRE_DATADO = "024-000";
    public static final String NSU_ORIGINAL = "025-000";
    public static final String DH_ORIGINAL = "026-000";
    public static final String COD_CONTROLE = "027-000";
    public static final String TAM_VIA_UNICA = "028-000";
    /**
     * Keys ending in "-" are prefixes for numbered ticket lines; buildCupom appends a three-digit
     * index.
     */
    public static final String VIA_UNICA_COMP = "029-";
    public static final String MSG_OPERADOR = "030-000";
    public static final String NOME_CARTAO_ADMIN = "040-000";
    public static final String CAPACIDADE = "706-000";
    public static final String VALOR_ORIGINAL = "707-000";
    public static final String VALOR_TROCO = "708-000";
    public static final String VALOR_DESCONTO = "709-000";
    public static final String TAM_CUPOM_REDUZIDO = "710-000";
    public static final String CUPOM_REDUZIDO = "711-";
    public static final String TAM_VIA_CLI = "712-000";
    public static final String VIA_CLI = "713-";
    public static final String TAM_VIA_EST = "714-000";
    public static final String VIA_EST_COMP = "715-";
    public static final String EMP_AUTOMACAO = "716-000";
    public static final String DH_FISCAL = "717-000";
    public static final String NRO_LOGICO_TERMINAL = "718-000";
    public static final String STATUS_CONFIRMACAO = "729-000";
    public static final String OPERACAO = "730-000";
    public static final String TIPO_CARTAO = "731-000";
    public static final String TIPO_FINAN = "732-000";
    public static final String VER_INTERFACE = "733-000";
    public static final String GRUPO_TRANSACOES = "734-000";
    public static final String NOME_APP = "735-000";
    public static final String VER_APP = "736-000";
    public static final String REG_CERTIFICACAO = "738-000";
    public static final String IND_REDE_AD = "739-000";
    public static final String NUM_CARTAO = "740-000";
    public static final String REG_FINALIZADOR = "999-999";

    public static final String INTPOS_001 = "intpos.001";
    public static final String INTPOS_STS = "intpos.sts";
    public static final String INTPOS_TMP = "intpos.tmp";

    /**
     * Each request line is key, " = ", value and CRLF, for example "003-000 = 1000\r\n".
     */
    private static final String EQUAL = " = ";
    private static final String CRLF = "\r\n";
    private static final String STATUS_OK = "0";
    /**
     * The status wait is bounded by MAX_TRY × WAIT_TRY = 28 × 250 ms = 7 seconds.
     */
    private static final int MAX_TRY = 28;
    private static final long WAIT_TRY = 250;// Milliseconds

    public interface Operacao {

        public int VENDA = 1;
        public int CANCELAMENTO_VENDA = 51;
    }

    public interface Moeda {

        public String BRL = "0";
        public String USD = "1";
        public String EUR = "2";
    }

    public interface TipoCartao {

        public int NAO_DEFINIDO = 0;
        public int CREDITO = 1;
        public int DEBITO = 2;
        public int VOUCHER = 3;
    }

    public interface TipoFinanciamento {

        public int NAO_DEFINIDO = 0;
        public int A_VISTA = 1;
        public int PARCELADO_EMISSOR = 2;
        public int PARCELADO_ESTABELECIMENTO = 3;
        public int PRE_DATADO = 4;
        public int PRE_DATADO_FORCADO = 5;
    }

    public static enum Command {

        ATV, CRT, ADM, CNC, CNF, NCN, CDP;
    }

    public static enum TipoIdentificacao {

        CPF(CLIENTE_CPF), CNPJ(CLIENTE_CNPJ), OUTRO(CLIENTE_OUTRO);

        private String value;

        private TipoIdentificacao(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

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
        // The command comes from the caller's 000-000 field. An unknown or missing name throws
        // here, before execute, so the caller gets an exception rather than an error TEF.
        Command cmd = PayGo.buildCommand(tef.asString(PayGo.COMANDO));

        return execute(cmd, tef);
    }

    /**
     * ATV, CNF and NCN replies carry no 009-000 status, so they count as OK when command, ID and
     * finalizer are all present. Every other command needs status "0". A reply without 000-000
     * makes buildCommand throw.
     */
    public static boolean isTransactionOK(TEF resp) {
        if (resp != null) {
            Command cmd = PayGo.buildCommand(resp.asString(COMANDO));
            if (isATV(cmd) || isCNF(cmd) || isNCN(cmd)) {
                return resp.get(COMANDO) != null && resp.get(ID) != null && resp.get(REG_FINALIZADOR) != null;
            }
            // An error TEF from buildError has status -999999999, which is not "0" and so fails
            // here.
            return STATUS_OK.equals(String.valueOf(resp.get(STATUS)));
        }
        return false;
    }

    /**
     * Only an exact, case-sensitive match of an enum name is accepted. Null or any other text
     * throws IllegalArgumentException.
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
        } else if (Command.CDP.name().equals(name)) {
            return Command.CDP;
        }
        throw new IllegalArgumentException("Comando não identificado.");
    }

    /**
     * Each stage turns its failure into an error TEF instead of throwing. Number-format failures
     * while building the response are not caught here and still propagate.
     */
    private TEF execute(Command cmd, TEF tef) {

        // Construindo Requisição

        Map<String, String> request = null;

        try {
            request = buildRequest(cmd, tef);

            LOG.log(Level.INFO, String.format("Requisição: %s", request.toString()));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("Requisição: %s", tef.toString()), e);
            return buildError(cmd, "Erro ao processar requisição.");
        }

        // Escrevendo Arquivo de Requisição

        Map<String, String> response = null;

        try {
            saveRequestToFile(request);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("Erro ao gravar arquivo de requisição: %s", request.toString()), e);
            return buildError(cmd, e.getMessage());
        }

        // Lendo Arquivo de Resposta

        try {
            // The reply is matched on the ID sent in 001-000, so files answering another request
            // are ignored.
            response = readResponseToMap(request.get(ID));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Erro ao ler arquivo de resposta.", e);
            return buildError(cmd, e.getMessage());
        }

        // Construindo Resposta

        return buildResponse(response);
    }

    /**
     * Builds the request in insertion order: 000-000 comes first and 999-999 last. Which fields
     * are copied depends on the command. Caller values that are not strings are formatted through
     * TEFUtil.
     */
    private Map<String, String> buildRequest(Command cmd, TEF tef) {
        // Definindo Propriedades da Requisição

        Map<String, String> txtMap = new LinkedHashMap<String, String>();

        txtMap.put(COMANDO, cmd.name());

        if (tef.containsIsNotNull(ID)) {
            txtMap.put(ID, String.valueOf(tef.get(ID)));
        }

        // 002-000 is sent only for CRT, ADM, CNC, CNF and NCN.
        if (!isCRT(cmd) && !isADM(cmd) && !isCNC(cmd) && !isCNF(cmd) && !isNCN(cmd)) {
        } else if (tef.containsIsNotNull(DOC_FISCAL)) {
            txtMap.put(DOC_FISCAL, String.valueOf(tef.get(DOC_FISCAL)));
        }

        if (isCRT(cmd) || isCNC(cmd) || isADM(cmd)) {
            if (tef.containsIsNotNull(VALOR_TOTAL)) {
                txtMap.put(VALOR_TOTAL, tef.isString(VALOR_TOTAL) ? tef.asString(VALOR_TOTAL) : TEFUtil.formatValue(tef.asBigDecimalOrZero(VALOR_TOTAL)));
            }
            
            // BRL is the default and is overwritten when the caller supplies 004-000.
            txtMap.put(MOEDA, Moeda.BRL);
            if (tef.containsIsNotNull(MOEDA)) {
            	txtMap.put(MOEDA, String.valueOf(tef.get(MOEDA)));
            }
        }

        if (tef.containsIsNotNull(ENTIDADE_CLIENTE)) {
            if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
                txtMap.put(ENTIDADE_CLIENTE, String.valueOf(tef.get(ENTIDADE_CLIENTE)));
                txtMap.put(ID_CLIENTE, String.valueOf(tef.get(ID_CLIENTE)));
            } else if (isCDP(cmd)) {
                txtMap.put(ENTIDADE_CLIENTE, String.valueOf(tef.get(ENTIDADE_CLIENTE)));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(REDE_ADQUIRENTE)) {
                txtMap.put(REDE_ADQUIRENTE, String.valueOf(tef.get(REDE_ADQUIRENTE)));
            }
        }

        if (isCNC(cmd) || isNCN(cmd) || isCNF(cmd)) {
            if (tef.containsIsNotNull(NSU)) {
                txtMap.put(NSU, String.valueOf(tef.get(NSU)));
            }
            if (tef.containsIsNotNull(COD_AUTORIZACAO)) {
                txtMap.put(COD_AUTORIZACAO, String.valueOf(tef.get(COD_AUTORIZACAO)));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(QTD_PARCELAS)) {
                txtMap.put(QTD_PARCELAS, String.valueOf(tef.get(QTD_PARCELAS)));
            }
        }

        // A cancellation always carries the original ticket date and time. If the caller gives
        // none, the current date and time are used.
        if (isCNC(cmd)) {
            if (tef.containsIsNotNull(DT_COMPROVANTE)) {
                txtMap.put(DT_COMPROVANTE, tef.isString(DT_COMPROVANTE) ? tef.asString(DT_COMPROVANTE) : TEFUtil.formatTimestampDDMMYYYY(tef.asTimestamp(DT_COMPROVANTE)));
            } else {
                txtMap.put(DT_COMPROVANTE, TEFUtil.formatTimestampDDMMYYYY(TEFUtil.getNow()));
            }
            if (tef.containsIsNotNull(HR_COMPROVANTE)) {
                txtMap.put(HR_COMPROVANTE, tef.isString(HR_COMPROVANTE) ? tef.asString(HR_COMPROVANTE) : TEFUtil.formatTimestampHHMMSS(tef.asTimestamp(HR_COMPROVANTE)));
            } else {
                txtMap.put(HR_COMPROVANTE, TEFUtil.formatTimestampHHMMSS(TEFUtil.getNow()));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(DT_PRE_DATADO)) {
                txtMap.put(DT_PRE_DATADO, tef.isString(DT_PRE_DATADO) ? tef.asString(DT_PRE_DATADO) : TEFUtil.formatTimestampDDMMYYYY(tef.asTimestamp(DT_PRE_DATADO)));
            }
        }

        if (isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(COD_CONTROLE)) {
                txtMap.put(COD_CONTROLE, String.valueOf(tef.get(COD_CONTROLE)));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCDP(cmd)) {
            // Default capability, replaced when the caller supplies 706-000.
            txtMap.put(CAPACIDADE, String.valueOf(getCapacidadeAutomacao()));
            if (tef.containsIsNotNull(CAPACIDADE)) {
                txtMap.put(CAPACIDADE, String.valueOf(tef.get(CAPACIDADE)));
            }
            if (tef.containsIsNotNull(EMP_AUTOMACAO)) {
                txtMap.put(EMP_AUTOMACAO, String.valueOf(tef.get(EMP_AUTOMACAO)));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCNF(cmd) || isNCN(cmd)) {
            if (tef.containsIsNotNull(DH_FISCAL)) {
                txtMap.put(DH_FISCAL, tef.isString(DH_FISCAL) ? tef.asString(DH_FISCAL) : TEFUtil.formatTimestampYYMMDDHHMMSS(tef.asTimestamp(DH_FISCAL)));
            }
        }

        if (isADM(cmd)) {
            if (tef.containsIsNotNull(OPERACAO)) {
                txtMap.put(OPERACAO, String.valueOf(tef.get(OPERACAO)));
            }
        }

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd)) {
            if (tef.containsIsNotNull(TIPO_CARTAO)) {
                txtMap.put(TIPO_CARTAO, String.valueOf(tef.get(TIPO_CARTAO)));
            }
        }

        if (isCRT(cmd) || isADM(cmd)) {
            if (tef.containsIsNotNull(TIPO_FINAN)) {
                txtMap.put(TIPO_FINAN, String.valueOf(tef.get(TIPO_FINAN)));
            }
        }

        // The interface version is sent for every command.
        txtMap.put(VER_INTERFACE, VERSAO_INTERFACE);

        if (isCRT(cmd) || isADM(cmd) || isCNC(cmd) || isCDP(cmd)) {
            if (tef.containsIsNotNull(NOME_APP)) {
                txtMap.put(NOME_APP, String.valueOf(tef.get(NOME_APP)));
            }
            if (tef.containsIsNotNull(VER_APP)) {
                txtMap.put(VER_APP, String.valueOf(tef.get(VER_APP)));
            }
        }

        if (GatewayConfig.getIsntance().getPayGoCertificado() != null) {
            txtMap.put(REG_CERTIFICACAO, GatewayConfig.getIsntance().getPayGoCertificado());
        }

        // The finalizer must stay the last entry so it ends the written file.
        txtMap.put(REG_FINALIZADOR, "0");

        return txtMap;
    }

    /**
     * Clears the response directory, writes the request to intpos.tmp, then moves it to
     * intpos.001. The final name therefore appears only once the content is complete.
     */
    private void saveRequestToFile(Map<String, String> txtMap) throws Exception {

        String reqDir = GatewayConfig.getIsntance().getPayGoReqDir();
        String respDir = GatewayConfig.getIsntance().getPayGoRespDir();

        // Apagando arquivo de status/resposta

        try {
            // Removes every file in the response directory so an intpos.sts or intpos.001 left by
            // an earlier exchange cannot be read as this one's reply. A missing directory makes
            // listFiles return null, and that is reported as a cleanup failure.
            File dir = new File(respDir);
            for (File file : dir.listFiles())
                Files.delete(file.toPath());
        } catch (Exception e) {
            Exception error = new Exception(String.format("Não foi possível limpar o diretório temporário %s.", respDir));
            error.initCause(e);
            throw error;
        }

        // Escrevendo arquivo temporário

        BufferedWriter writer = null;
        File tempFile = null;

        try {
            // An existing intpos.tmp is overwritten by FileWriter.
            tempFile = new File(reqDir, INTPOS_TMP);

            LOG.log(Level.FINEST, String.format("Gravando arquivo temporário %s", tempFile.getName()));

            StringBuilder txtBuff = new StringBuilder();

            for (Map.Entry<String, String> entry : txtMap.entrySet()) {
                txtBuff.append(entry.getKey()).append(EQUAL).append(entry.getValue()).append(CRLF);
            }

            writer = new BufferedWriter(new FileWriter(tempFile));
            writer.write(txtBuff.toString());
            writer.flush();
        } catch (Exception e) {
            Exception error = new Exception(String.format("Não foi possível escrever o arquivo temporário %s.", INTPOS_TMP));
            error.initCause(e);
            throw error;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }

        // Renomeando arquivo para arquivo final

        File finalFile = new File(reqDir, INTPOS_001);
        LOG.log(Level.FINEST, String.format("Gravando arquivo definitivo %s", finalFile.getName()));
        // renameTo can fail, for example when the target already exists. In that case the content
        // is copied instead.
        boolean renameSuccess = tempFile.renameTo(finalFile);

        if (!renameSuccess) {
            try {
                // Without a replace option, Files.copy throws if intpos.001 already exists in the
                // request directory.
                Files.copy(tempFile.toPath(), finalFile.toPath());
            } catch (Exception e) {
                Exception error = new Exception(String.format("Não foi possível copiar o arquivo definitivo %s para o novo arquivo %s.", INTPOS_TMP, INTPOS_001));
                error.initCause(e);
                throw error;
            }

            try {
                // A temp file left behind is only logged. The request has already been delivered.
                Files.delete(tempFile.toPath());
            } catch (Exception e) {
                LOG.log(Level.SEVERE, String.format("Não foi possível excluir o arquivo definitivo %s.", INTPOS_TMP), e);
            }
        }
    }

    /**
     * Waits for the intpos.sts status whose 001-000 equals the request ID. For commands other than
     * ATV, CNF and NCN it then waits for intpos.001 with the same ID. Returns the last matching map
     * read, and throws if no matching status was found.
     */
    private Map<String, String> readResponseToMap(String id) throws Exception {

        // intpos.sts (status)

        int tryNum = 0;
        boolean statusOk = false;
        String comando = null;
        String respDir = GatewayConfig.getIsntance().getPayGoRespDir();
        File statusFile = new File(respDir, INTPOS_STS);
        Map<String, String> txtMap = null;
        // The two-minute limit is measured from the start of the status wait, so the seven seconds
        // spent there count against it.
        long timeoutMillis = 120_000;// 2 minutes
        long startTime = System.currentTimeMillis();

        while (tryNum < MAX_TRY) {
            try {
                if (statusFile.exists()) {
                    txtMap = loadTxtToMap(statusFile);
                    // A status file without 001-000 makes get return null, and the resulting
                    // exception ends the wait as a status read error.
                    if (txtMap.get(ID).equals(id)) {
                        // Exceto em ATV/CNF/NCN, aguarda-se depois o
                        // arquivo de resposta
                        statusOk = true;
                        comando = txtMap.get(COMANDO);
                        LOG.log(Level.INFO, String.format("Status: %s", txtMap.toString()));
                        break;
                    }
                }
                ++tryNum;
                Thread.sleep(WAIT_TRY);
            } catch (Exception e) {
                Exception error = new Exception(String.format("Erro ao ler arquivo de status %s.", statusFile.getName()));
                error.initCause(e);
                throw error;
            }
        }
        if (!statusOk) {
            txtMap = null;
        }
        // ATV, CNF and NCN finish with the status file alone. Other commands wait for the full
        // reply.
        if (statusOk && !comando.equals(Command.ATV.name()) && !comando.equals(Command.CNF.name()) && !comando.equals(Command.NCN.name())) {

            // intpos.001 (resposta)

            File respFile = new File(respDir, INTPOS_001);
            // An interrupt during sleep raises InterruptedException, which is rethrown below as a
            // read failure.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime > timeoutMillis) {
                        // The catch below rewraps this exception but keeps its message.
                        throw new Exception("Operação TEF cancelada após 2 minutos sem resposta.");
                    }
                    if (respFile.exists()) {
                        txtMap = loadTxtToMap(respFile);
                        if (txtMap.get(ID).equals(id)) {
                            LOG.log(Level.INFO, String.format("Resposta: %s", txtMap.toString()));
                            break;
                        }
                    }
                    Thread.sleep(WAIT_TRY);
                } catch (Exception e) {
                    Exception error = new Exception(e.getMessage());
                    error.initCause(e);
                    throw error;
                }
            }
        }

        if (txtMap == null) {
            throw new Exception(String.format("Nenhum arquivo de resposta/status foi encontrado no diretório %s.", respDir));
        }

        return txtMap;
    }

    /**
     * Each line splits at fixed positions: key = first 7 characters, value = from index 10 on. For
     * example, "003-000 = 1000" gives "003-000" → "1000". A line shorter than 10 characters throws
     * StringIndexOutOfBoundsException.
     */
    private Map<String, String> loadTxtToMap(File txtFile) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();

        BufferedReader reader = null;
        try {
            int propLength = COMANDO.length();
            int valueIndex = propLength + EQUAL.length();

            reader = new BufferedReader(new FileReader(txtFile));
            String line;
            while ((line = reader.readLine()) != null) {
                // A repeated key keeps the last value read.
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
     * Converts the reply map into a TEF. Empty values are dropped, typed fields are converted, and
     * ticket lines are reassembled at the end. A null or empty map gives an empty TEF.
     */
    private TEF buildResponse(Map<String, String> response) {
        TEF data = new TEF();

        if (response != null && !response.isEmpty()) {
            for (Iterator<Map.Entry<String, String>> iterator = response.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                String name = entry.getKey();
                String value = TEFUtil.getEmptyAsNull(entry.getValue());
                if (value != null) {
                    // Ticket sizes and lines are skipped here and assembled by buildCupom after
                    // the loop.
                    if (isCupom(name)) {
                        // Cupom (Tratado depois)
                    } else if (isNumber(name)) {
                        // Números
                        data.set(name, new BigDecimal(value));
                    } else if (VALOR_TOTAL.equals(name)) {
                        // Valor
                        data.set(name, TEFUtil.buildValue(value));
                    } else if (DT_COMPROVANTE.equals(name) || DT_PRE_DATADO.equals(name)) {
                        // Data
                        data.set(name, TEFUtil.buildTimestampDDMMYYYY(value));
                    } else if (HR_COMPROVANTE.equals(name)) {
                        // Hora
                        if (response.get(DT_COMPROVANTE) != null) {
                            // The hour is stored only combined with 022-000: the date text
                            // followed by the time text. Without a date, 023-000 is dropped.
                            data.set(name, TEFUtil.buildTimestampDDMMYYYYHHMMSS2(response.get(DT_COMPROVANTE) + value));
                        }
                    } else {
                        data.set(name, value);
                    }
                }
            }

            // Cupons

            buildCupom(data, response, VIA_UNICA_COMP, TAM_VIA_UNICA);
            buildCupom(data, response, CUPOM_REDUZIDO, TAM_CUPOM_REDUZIDO);
            buildCupom(data, response, VIA_CLI, TAM_VIA_CLI);
            buildCupom(data, response, VIA_EST_COMP, TAM_VIA_EST);
        }

        return data;
    }

    private TEF buildError(Command cmd, String msgError) {
        TEF data = new TEF();

        data.set(COMANDO, cmd.name());
        // Sentinel status that isTransactionOK never treats as OK.
        data.set(STATUS, INTERNAL_ERROR);
        data.set(MSG_OPERADOR, msgError);

        return data;
    }

    /**
     * Fields converted with new BigDecimal. Non-numeric text throws NumberFormatException.
     */
    private boolean isNumber(String name) {
        return ID.equals(name) || MOEDA.equals(name) || QTD_PARCELAS.equals(name) || STATUS_CONFIRMACAO.equals(name) || OPERACAO.equals(name) || TIPO_CARTAO.equals(name) || TIPO_FINAN.equals(name);
    }

    private boolean isCupom(String name) {
        // Prefix keys are matched with contains, so "713-001" and similar numbered lines count as
        // ticket fields.
        return TAM_VIA_UNICA.equals(name) || TAM_CUPOM_REDUZIDO.equals(name) || TAM_VIA_CLI.equals(name) || TAM_VIA_EST.equals(name) || name.contains(VIA_UNICA_COMP) || name.contains(CUPOM_REDUZIDO)
                || name.contains(VIA_CLI) || name.contains(VIA_EST_COMP);
    }

    /**
     * Joins lines prefix+001 through prefix+size with "\n" and stores the text under the prefix
     * key. An absent size or a size of 0 stores nothing. A non-integer size or a missing numbered
     * line throws.
     */
    private void buildCupom(TEF data, Map<String, String> response, String fieldCupom, String fieldSize) {
        if (response.containsKey(fieldSize)) {
            int size = Integer.parseInt(response.get(fieldSize));
            if (size > 0) {
                String line;
                StringBuilder cupomBuff = new StringBuilder();
                for (int i = 1; i <= size; ++i) {
                    if (cupomBuff.length() > 0) {
                        cupomBuff.append("\n");
                    }
                    // For example, prefix "713-" with i = 1 gives key "713-001".
                    line = response.get(String.format("%s%03d", fieldCupom, i));
                    // Double quotes are stripped from each ticket line.
                    cupomBuff.append(line.replaceAll(Pattern.quote("\""), ""));
                }

                data.set(fieldCupom, cupomBuff.toString());
            }
        }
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

    private static boolean isCNF(Command cmd) {
        return Command.CNF.equals(cmd);
    }

    private static boolean isNCN(Command cmd) {
        return Command.NCN.equals(cmd);
    }

    private boolean isCDP(Command cmd) {
        return Command.CDP.equals(cmd);
    }

    private static boolean isATV(Command cmd) {
        return Command.ATV.equals(cmd);
    }

    private int getCapacidadeAutomacao() {
        return 255;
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

}
