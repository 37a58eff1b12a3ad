/*
 * Loads scale settings from a KEY=VALUE text file at a path taken from SnkLocalAppConfig and
 * stores each recognised key in a static field. Until lerArquivo or a setter runs, the
 * object-typed fields are null and the two boolean flags are false. Since every field is static,
 * all ReadFile instances and the static getters see the same values. A later lerArquivo call
 * overwrites only the keys present in the file, and anything else keeps its earlier value.
 */
package br.com.meldaria.balancas.integracao;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadFile {

	/**
	 * Resolved once when the class loads; changing the config value later does not change the file
	 * that is read.
	 */
	private static final String path = SnkLocalAppConfig.DefaultConfigs.CONFIG_BALANCA.getValue();

	private static String port;

	private static String regex;

	private static Integer begin;

	private static Integer end;

	private static Integer decimal;

	private static Integer log;

	private static Integer portWS;

	private static Integer timeOut;
	
	private static Integer timeEspEst;

	private static String baudRate;

	private static String dataBits;

	private static String stopBits;

	private static String parity;

	private static String ip;

	private static String portaComunicacao;

	private static Integer isExpressaoDecimais;

	/**
	 * True only when DECFROMRIGHTTOLEFT is exactly "1" after trimming.
	 */
	private static boolean isDecimalRightToLeft;

	private static Integer timeBuffer;

	/**
	 * True only when WEIGHTOFVALIDATION is exactly "1" after trimming.
	 */
	private static boolean weightOfValidation;

	private static Integer usaRegex;

	private static Integer qtdDecimaisToledo;

	public static Integer getTimeBuffer() {
		return timeBuffer;
	}

	public static void setTimeBuffer(Integer timeBuffer) {
		ReadFile.timeBuffer = timeBuffer;
	}

	/**
	 * Instance getter over a static field, so every ReadFile object returns the same port.
	 */
	public String getPort() {
		return port;
	}

	public static void setPort(String port) {
		ReadFile.port = port;
	}

	public static String getBaudRate() {
		return baudRate;
	}

	public static void setBaudRate(String baudRate) {
		ReadFile.baudRate = baudRate;
	}

	public static String getDataBits() {
		return dataBits;
	}

	public static void setDataBits(String dataBits) {
		ReadFile.dataBits = dataBits;
	}

	public static String getStopBits() {
		return stopBits;
	}

	public static void setStopBits(String stopBits) {
		ReadFile.stopBits = stopBits;
	}

	public static String getParity() {
		return parity;
	}

	public static void setParity(String parity) {
		ReadFile.parity = parity;
	}

	public String getRegex() {
		return regex;
	}

	public static void setRegex(String regex) {
		ReadFile.regex = regex;
	}

	public Integer getBegin() {
		return begin;
	}

	public static void setBegin(Integer begin) {
		ReadFile.begin = begin;
	}

	public Integer getEnd() {
		return end;
	}

	public static void setEnd(Integer end) {
		ReadFile.end = end;
	}

	public static Integer getDecimal() {
		return decimal;
	}

	public static void setDecimal(Integer decimal) {
		ReadFile.decimal = decimal;
	}

	public Integer isLog() {
		return log;
	}

	public static void setLog(Integer log) {
		ReadFile.log = log;
	}

	public static void setPortWS(Integer portWS) {
		ReadFile.portWS = portWS;
	}

	public static Integer getPortWS() {
		return portWS;
	}

	public static Integer getTimeOut() {
		return timeOut;
	}

	public static void setTimeOut(Integer timeOut) {
		ReadFile.timeOut = timeOut;
	}

	public static Integer getTimeEspEst() {
		return timeEspEst;
	}

	public static void setTimeEspEst(Integer timeEspEst) {
		ReadFile.timeEspEst = timeEspEst;
	}

	public static String getIp() {
		return ip;
	}

	public static void setIp(String ip) {
		ReadFile.ip = ip;
	}

	/**
	 * @return the qtdDecimaisToledo
	 */
	public static Integer getQtdDecimaisToledo() {
		return qtdDecimaisToledo;
	}

	/**
	 * @param qtdDecimaisToledo the qtdDecimaisToledo to set
	 */
	public static void setQtdDecimaisToledo(Integer qtdDecimaisToledo) {
		ReadFile.qtdDecimaisToledo = qtdDecimaisToledo;
	}

	public static String getPortaComunicacao() {
		return portaComunicacao;
	}

	public static void setPortaComunicacao(String portaComunicacao) {
		ReadFile.portaComunicacao = portaComunicacao;
	}

	/**
	 * Returns the reader it used, or null if the file could not be opened; the finally block has
	 * already closed the stream under it.
	 */
	public BufferedReader lerArquivo() {

		BufferedReader buffer = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			// The file is decoded as UTF-8 whatever the platform default is.
			buffer = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

			String linha = buffer.readLine();
			String termo = null;
			String valor = null;
			while (linha != null) {

				// A line with no '=' gives -1 here and is skipped. A bad number in parseInt throws;
				// the exception is caught below, so reading stops there and earlier lines stay
				// applied.
				int equalSignIndex = linha.indexOf('=');
				if (equalSignIndex < 0) {
					linha = buffer.readLine();
					continue;
				}

				// Splits at the first '=', so REGEX=a=b gives the key "REGEX" and the value "a=b".
				termo = linha.substring(0, equalSignIndex);

				valor = linha.substring(equalSignIndex + 1, linha.length());

				// Keys are matched exactly and without trimming: "PORTA = COM3" gives the key
				// "PORTA ", which matches nothing and is ignored, as are unknown keys. If a key
				// appears twice, the later line wins.
				if (termo.equals("PORTA")) {

					setPort(valor);

				} else if (termo.equals("BAUDRATE")) {

					setBaudRate(valor);

				} else if (termo.equals("DATABITS")) {

					setDataBits(valor);

				} else if (termo.equals("STOPBITS")) {

					setStopBits(valor);

				} else if (termo.equals("PARITY")) {

					setParity(valor);
				} else if (termo.equals("REGEX")) {

					setRegex(valor);

				} else if (termo.equals("INICIO")) {

					// Values are not trimmed, so "INICIO= 3" passes " 3" to parseInt, which
					// throws.
					setBegin(Integer.parseInt(valor));

				} else if (termo.equals("FIM")) {

					setEnd(Integer.parseInt(valor));

				} else if (termo.equals("DECIMAL")) {

					setDecimal(Integer.parseInt(valor));

				} else if (termo.equals("LOG")) {

					setLog(Integer.parseInt(valor));

				} else if (termo.equals("PORTA WS")) {

					setPortWS(Integer.parseInt(valor));
				} else if (termo.equals("TIMEOUT")) {
					setTimeOut(Integer.parseInt(valor));

				} else if (termo.equals("TIMEESPEST")) {
					setTimeEspEst(Integer.parseInt(valor));
				} else if (termo.equals("UTLZEXPRESSIONDEC")) {

					setIsExpressaoDecimais(Integer.parseInt(valor));

				} else if (termo.equals("DECFROMRIGHTTOLEFT")) {

					// Any other text, such as "true", sets the flag to false instead of failing.
					setDecimalRightToLeft(valor != null && valor.trim().equals("1"));

				} else if (termo.equals("IP")) {

					setIp(valor);
				} else if (termo.equals("PORTA_IP")) {

					setPortaComunicacao(valor);

				} else if (termo.equals("TIMEBUFFER")) {

					setTimeBuffer(Integer.parseInt(valor));

				} else if (termo.equals("WEIGHTOFVALIDATION")) {
					setWeightOfValidation(valor != null && valor.trim().equals("1"));
				} else if (termo.equals("USAREGEX")) {
					setUsaRegex(Integer.parseInt(valor));
				} else if (termo.equals("QTDDECIMAISTOLEDO")) {
					setQtdDecimaisToledo(Integer.parseInt(valor));
				}

				linha = buffer.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return buffer;
	}

	public static Integer getIsExpressaoDecimais() {
		return isExpressaoDecimais;
	}

	public static void setIsExpressaoDecimais(Integer isExpressaoDecimais) {
		ReadFile.isExpressaoDecimais = isExpressaoDecimais;
	}

	public static boolean isDecimalRightToLeft() {
		return isDecimalRightToLeft;
	}

	public static void setDecimalRightToLeft(boolean isDecimalRightToLeft) {
		ReadFile.isDecimalRightToLeft = isDecimalRightToLeft;
	}

	public static boolean isWeightOfValidation() {
		return weightOfValidation;
	}

	public static void setWeightOfValidation(boolean weightOfValidation) {
		ReadFile.weightOfValidation = weightOfValidation;
	}

	public static Integer getUsaRegex() {
		return usaRegex;
	}

	public static void setUsaRegex(Integer usaRegex) {
		ReadFile.usaRegex = usaRegex;
	}

}
