package br.com.meldaria.balancas.integracao;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * Realiza o gerenciamento das conexões com as Porta Seriais, Portas Virtuais
 */
public class ConnectionSerialPort
{
	/**
	 * These fields are static, so all instances share one port, reader and weighing strategy. Each
	 * constructor overwrites the settings, but the port object is created only once.
	 */
	private static SerialPort serialPort;
	private static ReadFile readFile;
	private static Weighing weighing;
	private static boolean saveLog;  
	private static int timeOut; 
	private static int timeEspEstab;
	private static String balanca;
	private static int timeBuffer;
	private static final Logger log = Logger.getLogger(ConnectionSerialPort.class);
	private int qtdError;
	private boolean isWebSocket = true;

	public ConnectionSerialPort()
	{
		readFile = new ReadFile();
		readFile.lerArquivo();
		saveLog = readFile.isLog() == 1?true:false;  
		setTimeOut(ReadFile.getTimeOut());
		setTimeEspEstab(ReadFile.getTimeEspEst());
		setTimeBuffer(ReadFile.getTimeBuffer());
		weighing = ReadFile.getIsExpressaoDecimais()==1?new WeighingRegexWithDecimal(readFile):new WeighingRegex(readFile);
		
		// After the first instance, a changed port name in the file has no effect, because the
		// existing SerialPort is kept.
		if(serialPort == null) {
			serialPort = new SerialPort(readFile.getPort());
		}
	}

	/**
	 * Replaces the strategy chosen from the file with weighingStrategy and passes it the current log flag.
	 */
	public ConnectionSerialPort(Weighing weighingStrategy)
	{
		this();
		weighing = weighingStrategy;
		weighing.hasLog(saveLog);
	}

	/**
	 * Efetua a conexão e retorna o peso lido da balança.
	 *
	 * @return peso: String
	 */
	public String getWeightBalance()
	{
		try
		{
			if (!serialPort.isOpened())
			{
				try {
					final boolean isOpened = serialPort.openPort();
					System.out.println("Port opened: " + isOpened);
					log.info("Port opened: " + isOpened);
				} catch (Exception e) {
					e.printStackTrace();
					throw new ConnSerialPortException("Não foi possível conectar à balança.");
				}
			}

			// configurar os parâmetros da porta serial
			if (serialPort.isOpened())
			{
				// Re-reading the file lets a changed baud rate, data bits, stop bits or parity
				// take effect on the next read. Each value must parse as an int, or
				// NumberFormatException escapes.
				readFile.lerArquivo();
				serialPort.setParams(Integer.parseInt(ReadFile.getBaudRate()),
						Integer.parseInt(ReadFile.getDataBits()),
						Integer.parseInt(ReadFile.getStopBits()),
						Integer.parseInt(ReadFile.getParity()));
			}

			//verificar tempo de espera para estabilizar a balança.
			Thread.sleep(getTimeEspEstab() * 1000);

			// A SerialPortException from here on makes this method return null.
			return readData();
		}
		catch (final SerialPortException ex)
		{
			log.info(ex);
			System.out.println(ex);
			return null;
		}
		catch (final InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void encerraPortaSerial(){
		try{
			if (serialPort.isOpened())
			{
				final boolean isClosed = serialPort.closePort();
				System.out.println("Port closed: " + isClosed);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * isWebSocket starts true, so readDataWebSocket runs unless it is set to false.
	 */
	public String readData() throws SerialPortException{
		if(isWebSocket) {
		  return readDataWebSocket();
		}else {
		  return readDataListener();
		}
	}
	/**
	 * Polls until a read yields a weight above -1 or timeOut seconds pass, sleeping 100 ms between
	 * empty reads. Returns "0" when no weight was read.
	 */
	public String readDataListener() throws SerialPortException{

		byte[] buffer = null;
		String toProcess = null;
		String toProcessAux = null;
		Double weightForRecord = null;
		String pesoInicial = null;
		String pesoFinal = null;
		//pegar o momento da ligação e soma ao tempo limite para encerra
		StringBuilder message = new StringBuilder(); // peso de Entrada

		// timeOut is in seconds, so 5 puts the deadline 5000 ms from now.
		final long finalTime = System.currentTimeMillis() + (getTimeOut() * 1000);

		try {
			if (ReadFile.isWeightOfValidation()) {
				new Thread();
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) { }

		do {
			//realizar leitura de peso enquanto o tempo não foi limite ou
			//a leitura dos bytes retornura algo.
			buffer = serialPort.readBytes();
			if (buffer != null)
			{
				// message is never cleared, so each read is appended to everything read before it
				// in this call.
				normalizeMessageBuffer(weighing.recuperarProtocolo(), message, buffer);

				if (message.length() > 0)
				{
					toProcess = message.toString();
					toProcessAux = message.toString();
					if (saveLog) saveLog(toProcess);
				}

				if (ReadFile.isWeightOfValidation()){

					pesoInicial = null;
					pesoFinal = null;

					try{
						// Takes six characters starting two after the first "p": in "pX012345"
						// that is "012345". With no "p", indexOf is -1 and the slice starts at
						// index 1. A message too short leaves the value null.
						final int indexOf = toProcessAux.indexOf("p");
						pesoInicial = toProcessAux.substring(indexOf + 2, indexOf+8);
					}catch (Exception e){
						if (saveLog){
							e.printStackTrace();
							saveLog(pesoInicial);
						}
					}

					try{
						final int indexOf = toProcessAux.lastIndexOf("p");
						pesoFinal = toProcessAux.substring(indexOf+2, indexOf+8);
					}catch (Exception e){
						if (saveLog){
							e.printStackTrace();
							saveLog(pesoFinal);
						}
					}

					// The comparison is skipped if either slice failed, so only two slices that
					// both parsed and differ cause the error.
					if(pesoInicial != null && pesoFinal != null){
						if(!pesoInicial.equals(pesoFinal))
							throw new IllegalStateException("Peso inválido, por favor repita a pesagem!");
					}

				}

				try
				{
					// With validation on, only the first six-character slice is parsed, not the
					// whole message.
					if (ReadFile.isWeightOfValidation())
						weightForRecord = weighing.processarPeso(pesoInicial);
					else
						weightForRecord = weighing.processarPeso(toProcess);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				/*
				 * Verificar se o peso foi recuperado por meio da expressão regular.
				 * Se não foi recuperado, retornar para dentro no IF para efetuar nova
				 * leitura do buffer.
				 */
				if (weightForRecord != null && weightForRecord > -1.00) break;

				// Clearing the buffer keeps the loop running after a read that gave no weight
				// above -1.
				buffer = null;
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (final InterruptedException e)
				{
					final RuntimeException re = new RuntimeException(e);
					e.printStackTrace();
					throw re;
				}
			}
		}
		while (buffer == null && (System.currentTimeMillis() <= finalTime));

		if (weightForRecord != null)
		{
			return Double.toString(weightForRecord);
		}

		return "0";
	}
	
	
	/**
	 * A single read with no retry. qtdError lives on the instance across calls and is reset only
	 * when it reaches 10.
	 */
	public String readDataWebSocket() throws SerialPortException{

		StringBuilder message = new StringBuilder(); // peso de Entrada

		try {
			if (ReadFile.isWeightOfValidation()) {
				new Thread();
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) { }

		
		// When nothing is waiting, the result is "0".
		byte[] buffer = serialPort.readBytes();
		if (buffer != null)
		{
			normalizeMessageBuffer(weighing.recuperarProtocolo(), message, buffer);

			if (message.length() > 0)
			{
				String toProcess = message.toString();
				String toProcessAux = message.toString();
				if (saveLog) saveLog(toProcess);
				String pesoInicial = null;
				String pesoFinal = null;
				
				if (ReadFile.isWeightOfValidation()){

					pesoInicial = null;
					pesoFinal = null;

					try{
						final int indexOf = toProcessAux.indexOf("p");
						pesoInicial = toProcessAux.substring(indexOf + 2, indexOf+8);
					}catch (Exception e){
						if (saveLog){
							e.printStackTrace();
							saveLog(pesoInicial);
						}
					}

					try{
						final int indexOf = toProcessAux.lastIndexOf("p");
						pesoFinal = toProcessAux.substring(indexOf+2, indexOf+8);
					}catch (Exception e){
						if (saveLog){
							e.printStackTrace();
							saveLog(pesoFinal);
						}
					}

					if(pesoInicial != null && pesoFinal != null){
						if(!pesoInicial.equals(pesoFinal))
							throw new IllegalStateException("Peso inválido, por favor repita a pesagem!");
					}

				}
				Double weightForRecord = null;
				try
				{
					if (ReadFile.isWeightOfValidation())
						weightForRecord = weighing.processarPeso(pesoInicial);
					else
						weightForRecord = weighing.processarPeso(toProcess);
					
					/*
					 * Verificar se o peso foi recuperado por meio da expressão regular.
					 * Após 10 leituras sem sucesso, registrar no log e retornar -1.
					 */
					if (weightForRecord > -1.00) return Double.toString(weightForRecord);
					else {
						// The tenth failure is written to the daily -log.txt file, and the call
						// returns "-1" instead of "0".
						qtdError += 1;
						if(qtdError >= 10){
							qtdError = 0;
							SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
							String dataArquivo = formato.format(new Date()) + "-log.txt";
							
							formato = new SimpleDateFormat("HH:mm:ss");
							String txtSave = formato.format(new Date()) + ": Erro de leitura do log: "+toProcess+" ";
							WriterFile writerFile = new WriterFile();
							writerFile.recordLog(dataArquivo, txtSave);
							return "-1";
						}
					}
				}
				catch (Exception e)
				{
					qtdError += 1;
				}



				// A failed parse is written to the daily -logConfig.txt file before "0" is
				// returned.
				if (weightForRecord != null && weightForRecord > -1.00) return Double.toString(weightForRecord);
				else {
					SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
					String dataArquivo = formato.format(new Date()) + "-logConfig.txt";
					
					formato = new SimpleDateFormat("HH:mm:ss");
					String txtSave = formato.format(new Date()) + ": Erro de leitura do log: "+toProcess+" ";
					WriterFile writerFile = new WriterFile();
					writerFile.recordLog(dataArquivo, txtSave);
					
					if(qtdError >= 10){
						qtdError = 0;
						formato = new SimpleDateFormat("yyyyMMdd");
						dataArquivo = formato.format(new Date()) + "-log.txt";
						
						formato = new SimpleDateFormat("HH:mm:ss");
						txtSave = formato.format(new Date()) + ": Erro de leitura do log: "+toProcess+" ";
						writerFile = new WriterFile();
						writerFile.recordLog(dataArquivo, txtSave);
						return "0";
					}
					return "0";
				}
			}else {
				return  "0";
			}
		}else {
			return  "0";
		}

	}

	/**
	 * Salva o Log
	 *
	 */
	public void saveLog(String toProcess){
		//formato para nome do arquivo.
		SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
		// The file name is the date as yyyyMMdd followed by "-log.txt".
		String dataArquivo = formato.format(new Date()) + "-log.txt";

		//formato para a Log
		formato = new SimpleDateFormat("HH:mm:ss");
		String txtSave = formato.format(new Date()) + ": Saída Balança: "+toProcess+" ";

		WriterFile writerFile = new WriterFile();
		writerFile.recordLog(dataArquivo, txtSave);

	}

	/**
	 * Retorna o tempo de espera para estabilizer a conexão com a
	 * Balança.
	 *
	 * @return time
	 */
	public int getTimeEspEstab()
	{
		return timeEspEstab;
	}

	/**
	 * Define o tempo de espera para estabilizar a conexão com a
	 * Balança.
	 *
	 * @param timeEspEstab
	 */
	public void setTimeEspEstab(final int timeEspEstab)
	{
		// In seconds. getWeightBalance sleeps this value times 1000 ms before reading.
		ConnectionSerialPort.timeEspEstab = timeEspEstab;
	}

	/**
	 * Retorna o valor aplicado para o tempo limite de leitura do peso
	 * com a Balança.
	 *
	 * @return timeOut
	 */
	public int getTimeOut()
	{
		return timeOut;
	}

	/**
	 * Define o valor do timeout da lei do peso com a Balança.
	 *
	 *
	 * @param timeOut
	 */
	public void setTimeOut(final int timeOut)
	{
		ConnectionSerialPort.timeOut = timeOut;
	}

	/**
	 * Recupera o valor aplicado para o tempo limite de leitura do peso no Buffer
	 * do Port Serial.
	 *
	 * @return timeBuffer
	 */
	public int getTimeBuffer()
	{
		return timeBuffer;
	}

	/**
	 * Define o valor do timeout da leitura do peso no Buffer do Port Serial.
	 *
	 *
	 * @param timeBuffer
	 */
	public void setTimeBuffer(final int timeBuffer)
	{
		ConnectionSerialPort.timeBuffer = timeBuffer;
	}
	
	/**
	 * Recupera se o ambiente estará utilizando WebSocket.
	 *
	 * @return isWebSocket
	 */
	
	public boolean isWebSocket() {
		return isWebSocket;
	}

	/**
	 * Define Se o ambiente estará utilizando WebSocket.
	 *
	 * @param isWebSocket
	 */
	public void setWebSocket(boolean isWebSocket) {
		this.isWebSocket = isWebSocket;
	}

	/**
	 * @return the balanca
	 */
	public static String getBalanca() {
		return balanca;
	}

	/**
	 * @param balanca the balanca to set
	 */
	public static void setBalanca(String balanca) {
		ConnectionSerialPort.balanca = balanca;
	}
	
	private void normalizeMessageBuffer(String protocol, StringBuilder message, byte[] buffer){
		
		StringBuilder originalMessage = new StringBuilder();
		
		for(byte b : buffer){
			char c = (char) b;
			
	        if(saveLog && ("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol))){
	        	originalMessage.append(c);
	        }
	        
			if(("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol)) && b < 0) {
				c = (char) (b+128);
			}
			message.append(c);
		}
		
        if(saveLog && ("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol))){
        	
        	// Raw bytes and the text before and after the adjustment go to
        	// log/<dd-MM-yyyy>-log.txt under the working directory. This name pattern differs from
        	// the yyyyMMdd pattern saveLog uses.
        	String mainPath = Paths.get(".").toAbsolutePath().normalize().toString();
        	String fileName = new SimpleDateFormat("dd-MM-yyyy").format(new Date())+"-log.txt";
        	String hhmmss = new SimpleDateFormat("HH:mm:ss").format(new Date());
    		
    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  [Metodo: normalizeMessageBuffer | Buffer]", true);
    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  Buffer: ["+Arrays.toString(buffer)+"]", true);

    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  [Metodo: normalizeMessageBuffer | Antes]", true);
    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  String: ["+originalMessage.toString()+"]", true);

    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  [Metodo: normalizeMessageBuffer | Depois]", true);
    		new WriterFile().recordFile(mainPath + File.separatorChar + "log" + File.separatorChar + fileName, hhmmss+":  String: ["+message.toString()+"]", true);
    		
        }
		
	}


}
