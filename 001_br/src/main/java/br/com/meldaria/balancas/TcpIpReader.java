/*
 * Reads a weight from a scale reached over TCP/IP. Its settings are loaded at construction, from
 * the named entry of the multi-scale JSON map or, when no name is given, from the ReadFile
 * configuration. getPeso asks BalancaTCPIP for a raw response and extracts the weight with either
 * the configured regex or a fixed substring plus an implied decimal count, then converts it to
 * BigDecimal. A substring error triggers a bounded retry whose counter lives on the instance, and
 * any other failure becomes a RuntimeException. Turning on the log option reconfigures log4j
 * globally.
 */
package br.com.meldaria.balancas;

import br.com.meldaria.balancas.integracao.BalancaTCPIP;
import br.com.meldaria.balancas.integracao.ReadFile;
import br.com.meldaria.balancas.integracao.WeighingRegexWithDecimal;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implementa o leitor de peso de balanças via TCP/IP.
 */
public class TcpIpReader implements BalancaReader {

	protected String protocol;
	protected String nome;
	protected boolean isWebsocket = false;

	private static final Logger log = Logger.getLogger(TcpIpReader.class);

	private String ip = "";
	private String porta = "";
	private WeighingRegexWithDecimal weighing = null;

	private boolean saveLog = false;
	private boolean useRegexToCaptureWeight = false;
	/**
	 * These are the substring bounds of the weight inside the raw response; an end of 0 means up
	 * to the end of the response.
	 */
	private int end = 0;
	private int inicio = 0;
	/**
	 * Number of implied decimal places; 0 leaves the extracted digits unchanged.
	 */
	private int decimal = 0;
	private int timeOut = 10;
	/**
	 * Remaining retries after substring errors; it is decremented on each retry and never reset,
	 * so the limit of ten covers all calls on this instance.
	 */
	private int qtdMaxTentativasLeituraBufferBalanca = 10;

	/**
	 * Construtor.
	 * 
	 * @param protocol Protocolo de comunicação.
	 */
	public TcpIpReader(String protocol) {
		this.protocol = protocol;
		configureBalance();
	}

	public TcpIpReader(String protocol, String nome) {
		this.protocol = protocol;
		this.nome = nome;
		configureBalance();
	}

	/**
	 * Construtor.
	 * 
	 * @param protocol Protocolo de comunicação.
	 */
	public TcpIpReader(String protocol, boolean isWebsocket) {
		this.protocol = protocol;
		this.isWebsocket = isWebsocket;
		configureBalance();
	}

	@Override
	public BigDecimal getPeso() {
		BigDecimal peso = BigDecimalUtil.ZERO_VALUE;

		// Integer.parseInt runs before the try, so a non-numeric or empty porta escapes as
		// NumberFormatException rather than as the wrapped RuntimeException.
		BalancaTCPIP balancaTcpIp = new BalancaTCPIP(ip, Integer.parseInt(porta));

		try {
            String response = balancaTcpIp.getPeso();
            log.info("Peso capturado: " + response);
            String pesoProcessado = "";
            if (useRegexToCaptureWeight) {
                pesoProcessado = weighing.getWeight(response);
            } else {
                // An end of 0 takes the rest of the response; indices outside the response throw
                // StringIndexOutOfBoundsException, which leads to the retry below.
                String text = response.substring(inicio, end == 0 ? response.length() : end).trim();
                log.info(text);
                weighing.processarPeso(text);
                pesoProcessado = text;
                if (decimal != 0) {
                    char separador = '.';
                    // The separator is placed the given number of decimal places from the right:
                    // with text "001250" and decimal 3 it is inserted at index 3, giving
                    // "001.250".
                    pesoProcessado = addCharToString(text, separador, text.length() - decimal);
                }
               
            }
            log.info("Valor capturado após processamento: " + pesoProcessado);
            // An empty extraction keeps the initial zero value instead of failing.
            if (pesoProcessado.length() > 0) {
                peso = BigDecimalUtil.valueOf(pesoProcessado);
            }
        }catch (StringIndexOutOfBoundsException ex) {
        	// Closes the current connection and calls getPeso again; once the counter reaches zero
        	// the exception is rethrown. Because this catch comes first, the exception is not
        	// wrapped by the generic handler below.
        	if (qtdMaxTentativasLeituraBufferBalanca > 0){
        		qtdMaxTentativasLeituraBufferBalanca--;//descontar 1 para limitar as tentativas
        		balancaTcpIp.close();
        		peso = getPeso();//recursividade para tentar ler novamente o buffer.
        	} else {
        		throw ex;
        	}
        }catch (Exception e) {
			log.info(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally {
			balancaTcpIp.close();
		}
		
		return peso;
	}

	/**
	 * Insere o caractere informado na posição indicada da string.
	 */
	public static String addCharToString(String str, char c, int pos) {
		// pos must lie between 0 and str.length(); any value outside that range makes insert
		// throw.
		StringBuilder stringBuilder = new StringBuilder(str);

		stringBuilder.insert(pos, c);

		return stringBuilder.toString();

	}

	/**
	 * Builds a log4j configuration in memory that sends DEBUG output from this package, Axis and
	 * Commons HttpClient to the console and to log/server.log, rolled daily. PropertyConfigurator
	 * applies it to the global log4j repository on each call.
	 */
	@SuppressWarnings("all")
	private void configurarLogDetalhado() {
		Properties log4jProp = new Properties();

		// desativa o debug interno do log4j
		log4jProp.setProperty("log4j.debug", "false");

		// define o nível DEBUG e os appenders para o pacote br.com.meldaria.balancas
		log4jProp.setProperty("log4j.logger.br.com.meldaria.balancas",
				"DEBUG, console,arquivo");

		// Console Appender configuration
		log4jProp.setProperty("log4j.appender.console",
				"org.apache.log4j.ConsoleAppender");
		log4jProp.setProperty("log4j.appender.console.layout",
				"org.apache.log4j.PatternLayout");
		log4jProp.setProperty(
				"log4j.appender.console.layout.ConversionPattern",
				"%d [%t-%x] (%F:%L) [%M] - %m%n");

		// File Appender configuration
		log4jProp.setProperty(
				"log4j.appender.arquivo",
				"org.apache.log4j.DailyRollingFileAppender");
		log4jProp.setProperty("log4j.appender.arquivo.File",
				"log/server.log");
		log4jProp.setProperty("log4j.appender.arquivo.Append", "true");
		log4jProp.setProperty("log4j.appender.arquivo.DatePattern",
				".dd-MM-yyyy");
		log4jProp.setProperty("log4j.appender.arquivo.layout",
				"org.apache.log4j.PatternLayout");
		log4jProp.setProperty(
				"log4j.appender.arquivo.layout.ConversionPattern",
				"%d [%t-%x] (%F:%L) [%M] - %m%n");

		log4jProp.setProperty("log4j.logger.org.apache.axis",
				"DEBUG, console, arquivo");
		log4jProp.setProperty(
				"log4j.logger.org.apache.commons.httpclient",
				"DEBUG,console,arquivo");

		PropertyConfigurator.configure(log4jProp);// finish all log4j logger configuration
	}

	/**
	 * Every constructor runs this before getPeso. It reads nome, so a constructor has to assign
	 * nome first, as the two-argument one does.
	 */
	private void configureBalance() {

		if (this.nome != null && !this.nome.isEmpty()) {

			// Recupera lista de balanças
			Map<String, SnkLocalAppWindowManager.MultBalanca> balancas = SnkLocalAppWindowManager.lerBalancaJsonMap();

			// Recupera cfg da balança
			SnkLocalAppWindowManager.MultBalanca balanca = balancas.get(nome);

			// Every numeric setting of the map entry is parsed with Integer.parseInt, so a
			// non-numeric value makes construction fail with NumberFormatException.
			if (balanca != null) {
				this.ip = balanca.getIp();
				this.porta = balanca.getPorta();
				this.saveLog = "1".equals(balanca.getChkLogMult());
				this.weighing = new WeighingRegexWithDecimal(balanca);
				this.useRegexToCaptureWeight = balanca.isUseRegex();
				this.inicio = Integer.parseInt(balanca.getInicioMult());
				this.end = Integer.parseInt(balanca.getFimMult());
				this.decimal = Integer.parseInt(balanca.getDecimalMult());
				this.timeOut = Integer.parseInt(balanca.getTimeOutMult());
			} else {
				log.info("Balança não encontrada");
			}
		} else {
			ReadFile readFile = new ReadFile();
			readFile.lerArquivo();

			this.ip = ReadFile.getIp();
			this.porta = ReadFile.getPortaComunicacao();
			this.saveLog = readFile.isLog() == 1;
			this.weighing = new WeighingRegexWithDecimal(readFile);
			this.useRegexToCaptureWeight = ReadFile.getUsaRegex() == 1;
			this.end = readFile.getEnd();
			this.inicio = readFile.getBegin();
			this.decimal = ReadFile.getDecimal();
			this.timeOut = ReadFile.getTimeOut();
		}

		// Log reconfiguration depends on the loaded settings, so it has to follow both branches
		// above.
		if (this.saveLog) {
			configurarLogDetalhado();
		}

		// The IP and port checks below only write log lines; neither changes a field.
		String regex = "(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ip);
		if (ip.equalsIgnoreCase("localHost") && matcher.matches()) {
			log.info("IP válido");
		}

		if (porta.equalsIgnoreCase("0") || porta == null || porta.equalsIgnoreCase("")) {
			log.info("porta válido");
		}

	}

}
