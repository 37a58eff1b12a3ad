/*
 * Wraps a native payment-terminal library loaded through JNA. It calls the library's exported
 * functions by name and turns each integer return code into either a normal return or an Exception
 * with a message. A caller initializes the library, opens a transaction, adds parameters and
 * executes it. Execution can hand back a batch of data-capture requests as TransactionResponse
 * objects, which the caller serves with the PIN-pad methods by passing each request's slot index.
 * Those PIN-pad methods start a native capture and then poll the native event loop until it ends.
 * Error paths fetch the native result message through getInfo, and confirmTransaction reads
 * several result fields to acknowledge the transaction.
 */
package br.com.meldaria.tef.gateway.paygo.lib;

import br.com.meldaria.tef.GatewayPaymentBuilder;
import br.com.meldaria.tef.GatewayResource;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.ShortByReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each instance owns its own library handle and its own retry counter, so the counter is shared by
 * every executeTransaction call made on the same instance.
 */
public class PGWebLib {
	
	/**
	 * Number of extra PW_iExecTransac calls allowed after PWRET_NOTHING before giving up. With 3,
	 * the native function runs at most four times in a row: the first call plus three retries, and
	 * the fourth PWRET_NOTHING throws.
	 */
	private static final int MAX_RETRY_PWRET_NOTHING = 3;
	
	/**
	 * Resolved once in the constructor. Every method then looks up its native function on this
	 * handle by exported name each time it runs.
	 */
	private NativeLibrary library;
	/**
	 * Counts consecutive PWRET_NOTHING results. It is reset to zero on PWRET_OK, on PWRET_MOREDATA
	 * and whenever executeTransaction throws.
	 */
	private int retryPwretNothing;

	public PGWebLib() {
		try {
			// Any failure while loading, checked or unchecked, is rethrown as
			// IllegalStateException, so an instance never exists without a loaded library.
			this.library = GatewayResource.getInstance().load(GatewayPaymentBuilder.Gateway.PAYGO);
		} catch (Exception e) {
			throw new IllegalStateException(e);
	    }
	}
	
	// Inicializa a biblioteca
	public void initializeLibrary(String diretorioTrabalho) throws Exception {
		// Only PWRET_OK returns normally. In the default case the message comes from getInfo. If
		// getInfo returns null the fixed text is used instead. If getInfo itself throws, its
		// exception propagates in place of this one.
		Function func = this.library.getFunction("PW_iInit");
		
		Object[] args = new Object[1];
		// The working directory travels as a Java String, which JNA converts to a native C string
		// for the call.
		args[0] = diretorioTrabalho;
		
		int response = func.invokeInt(args);
		
		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_WRITERR :{
				throw new Exception(String.format("Falha de gravação no diretório de trabalho. Função executada (%s), Retorno (%s)", "PW_iInit"
																	 , "PWRET_WRITERR"));
			}
			default:{
				String msg = this.getInfo("PW_iInit");
				throw new Exception(msg != null ? msg : "Falha na inicialização da biblioteca PGWebLib.");
			}
		}
	}
	
	// Inicializa uma nova transação
	public void startTransaction(int operationType) throws Exception {
		// Passes the operation type as a plain int. Only PWRET_OK lets the caller go on to add
		// parameters and execute the transaction.
		Function func = this.library.getFunction("PW_iNewTransac");
		
		Object[] args = new Object[1];
		args[0] = operationType;
		
		int response = func.invokeInt(args);
		
		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("Não foi executado a rotina de inicialização. Função executada (%s), Retorno (%s)", "PW_iInit"
																	 , "PWRET_DLLNOTINIT"));
			}
			case PGWebLibConstants.PWRET_NOTINST : {
				throw new Exception(String.format("É necessário efetuar uma transação de Instalação. Função executada (%s), Retorno (%s)", "PW_iInit"
																	 , "PWRET_NOTINST"));
			}
			default : {
				String msg = this.getInfo("PW_iNewTransac");
				throw new Exception(msg != null ? msg : "Falha ao iniciar a transação.");
			}
		}
	}
	
	// Executa a transação e retorna uma lista de metadados, sobre as operações(ações) que devem ser efetuadas.
	public Collection<TransactionResponse> executeTransaction() throws Exception {
		// Executes one round of the transaction. Control then depends on the native return code:
		// results are collected, the call is retried, or an exception is thrown.
		Function func = this.library.getFunction("PW_iExecTransac");
		
		// The count passed by reference matches the ten-element structure array built just below.
		ShortByReference qtd = new ShortByReference((short) 10);
		PW_GetData data = new PW_GetData();
		// Structure.toArray allocates ten contiguous structures that begin with data itself. JNA
		// passes the array to the native call as a pointer to its first element.
		PW_GetData [] datas = (PW_GetData[]) data.toArray(10); 
		Collection<TransactionResponse> transactions  = new ArrayList<TransactionResponse> ();
		
		// JNA reads Structure array arguments back after the call returns, so datas holds whatever
		// the native side filled in.
		int response = (Integer) func.invoke(Integer.class, new Object[]{datas, qtd});
		
		try {
			switch (response) {
				case PGWebLibConstants.PWRET_OK: {
					this.retryPwretNothing = 0;
					break;
				}
				case PGWebLibConstants.PWRET_MOREDATA: {
					this.retryPwretNothing = 0;
					// The loop scans all ten slots. Slots whose dataType is zero or less are
					// skipped. Each kept entry records its slot position in indexData, which is
					// the value the PIN-pad methods take as their index. Example: if only slots 0
					// and 2 have dataType above zero, the result holds two entries with indexData
					// 0 and 2.
					for (int i = 0; i < datas.length; i++) {
						TransactionResponse trans = buildTransactionResponse(datas[i]);
						trans.indexData = (short) i;
						if (trans.dataType > 0) {
							transactions.add(trans);
						}
					}
					break;
				}
				case PGWebLibConstants.PWRET_NOTHING: {
					// The counter is checked before it is incremented, so the throw happens on the
					// call that sees the counter already at the limit.
					if (this.retryPwretNothing == MAX_RETRY_PWRET_NOTHING) {
						throw new Exception(String.format("Não foi possível executar a transação. Função executada (%s), Retorno (%s)", "PW_iExecTransac" 
								  	  							  		 , "PWRET_NOTHING"));
					}
					this.retryPwretNothing++;
					// Each retry builds a fresh array and makes a fresh native call, and its
					// result or exception is passed straight through. Because of the limit, the
					// recursion is never more than four calls deep.
					return this.executeTransaction();
				}
				case PGWebLibConstants.PWRET_TRNNOTINIT: {
					throw new Exception(String.format("A transação não foi iniciada. Função executada (%s), Retorno (%s)", "PW_iExecTransac" 
																		 , "PWRET_TRNNOTINIT"));
				}
				case PGWebLibConstants.PWRET_DLLNOTINIT: {
					throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iExecTransac"
																		 , "PWRET_DLLNOTINIT"));
				}
				case PGWebLibConstants.PWRET_NOTINST: {
					throw new Exception(String.format("É necessário efetuar uma transação de instalação. Função executada (%s), Retorno (%s)", "PW_iExecTransac" 
																		 , "PWRET_NOTINST"));
				}
				case PGWebLibConstants.PWRET_NOMANDATORY: {
					throw new Exception(String.format("Algum dos parâmetros obrigatórios não foi informado. Função executada (%s), Retorno (%s)", "PW_iExecTransac" 
																		 , "PWRET_NOMANDATORY"));
				}
				default: {
					String msg = this.getInfo("PW_iExecTransac");
					throw new Exception(msg != null ? msg : "Falha ao executar a transação.");
				}
			}
			// On PWRET_OK the collection is returned empty.
			return transactions;
		} catch (Exception e) {
			// Resetting the counter before rethrowing means the next executeTransaction starts
			// counting from zero, including after the retry limit has been hit.
			this.retryPwretNothing = 0;
			throw e;
		}
	}
	
	// Confirma a efetivação da transação
	public void confirmTransaction() throws Exception {
		// Confirmation only proceeds when the PWINFO_CNFREQ result is exactly "1". Any other value
		// returns quietly without calling the native function. If that info cannot be read,
		// getInfo throws before the check is reached.
		String functionName = "PW_iConfirmation"; 
		
		String isConfirm = this.getInfo(PGWebLibConstants.PWINFO_CNFREQ, functionName);
		if(!"1".equals(isConfirm)) {
			return;
		}
		
		// All five values are read before the native function is called, so a failure in any
		// single read throws and PW_iConfirmation never runs.
		StringByReference refTransLocal 		= new StringByReference(this.getInfo(PGWebLibConstants.PWINFO_REQNUM, functionName));
		StringByReference refTransPayGo 		= new StringByReference(this.getInfo(PGWebLibConstants.PWINFO_AUTLOCREF, functionName));
		StringByReference refTransProvedor 		= new StringByReference(this.getInfo(PGWebLibConstants.PWINFO_AUTEXTREF, functionName));
		StringByReference idEstabelecimento 	= new StringByReference(this.getInfo(PGWebLibConstants.PWINFO_VIRTMERCH, functionName));
		StringByReference nomeProvedor			= new StringByReference(this.getInfo(PGWebLibConstants.PWINFO_AUTHSYST, functionName));

		Function func = this.library.getFunction(functionName);

		Object[] args = new Object[6];
		// Status de confirmação enviado à biblioteca
		args[0] = PGWebLibConstants.PWCNF_CNF_MANU_AUT;
		args[1] = refTransLocal;
		args[2] = refTransPayGo;
		args[3] = refTransProvedor;
		args[4] = idEstabelecimento;
		args[5] = nomeProvedor;
		
		// Only PWRET_OK counts as a completed confirmation. Every other return code throws.
		int response = func.invokeInt(args);

		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_DLLNOTINIT"));
			}
			case PGWebLibConstants.PWRET_NOTINST : {
				throw new Exception(String.format("É necessário efetuar uma transação de instalação. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_NOTINST"));
			}
			case PGWebLibConstants.PWRET_INVALIDTRN : {
				throw new Exception(String.format("A transação informada para confirmação não existe ou já foi confirmada anteriormente. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_INVALIDTRN"));
			}
			default : {
				String msg = this.getInfo(functionName);
				throw new Exception(msg != null ? msg : "Falha ao confirmar a transação.");
			}
		}
	}
	
	/**
	 * Adds the entries one by one in the map's iteration order. It stops at the first entry that
	 * fails, and the entries added before that one stay added on the native side.
	 */
	public void addParams(Map<Short, String> params) throws Exception {
		Iterator<Map.Entry<Short, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Short, String> entry = it.next();
			this.addParam(entry.getKey(), entry.getValue());
		}
	}
	
	// Inclui um parâmetro para a operação TEF que será realizada.
	public void addParam(short codParam, String valor) throws Exception {
		// Sends one parameter code and its string value. Only PWRET_OK returns normally.
		Function func = this.library.getFunction("PW_iAddParam");
		
		Object[] args = new Object[2];
		// The code is boxed as a Short, so JNA passes it to the native function as a 16-bit value.
		args[0] = codParam;
		args[1] = valor;
		
		int response = func.invokeInt(args);
		
		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_INVPARAM : {
				throw new Exception(String.format("O valor do parâmetro %s é inválido. Função executada (%s), Retorno (%s)", codParam
																					  , "PW_iAddParam" 
																					  , "PWRET_NOTINST"));
			}
			default : {
				String msg = this.getInfo("PW_iNewTransac");
				throw new Exception(msg != null ? msg : "Falha ao iniciar a transação.");
			}
		}
	}
	
	// Inicia a leitura do cartão
	public void readCard(short indexData) throws Exception {

		// Starts card reading for the request at indexData. On success it blocks in
		// waitForProcessing until the PIN-pad finishes, is cancelled or fails.
		Function func = this.library.getFunction("PW_iPPGetCard");

		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK:
				break;
			case PGWebLibConstants.PWRET_INVPARAM:
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)",
						indexData, "PW_iPPGetCard", "PWRET_INVPARAM"));
			case PGWebLibConstants.PWRET_DLLNOTINIT:
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPGetCard", "PWRET_DLLNOTINIT"));
			default:
				String msg = getInfo("PW_iPPGetCard");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
		}

		// Reached only after PWRET_OK. A timeout of 0 disables waitForProcessing's own limit, so
		// the wait ends only on a native result.
		this.waitForProcessing(0);

	}
	
	// Inicia a leitura do cartão com chip
	public void readCardWithChip(short indexData) throws Exception {

		// Same pattern as readCard: start the chip step for the request slot, then block in
		// waitForProcessing until the event loop returns PWRET_OK.
		Function func = this.library.getFunction("PW_iPPGoOnChip");

		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_INVPARAM : {
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)", indexData 
																							  , "PW_iPPGoOnChip"
																							  , "PWRET_INVPARAM"));
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPGoOnChip"
																	 , "PWRET_DLLNOTINIT"));
			}
			default : {
				String msg = this.getInfo("PW_iPPGoOnChip");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
			}
		}
		
		this.waitForProcessing(0);

	}
	
	// Finaliza a leitura do cartão com chip
	public void finishReadingChipCard(short indexData) throws Exception {
		
		// Runs the final chip step for the given slot and waits for it in the same way as the
		// other PIN-pad calls.
		Function func = this.library.getFunction("PW_iPPFinishChip");
		
		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_INVPARAM : {
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)", indexData 
																							  , "PW_iPPFinishChip"
																							  , "PWRET_INVPARAM"));
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPFinishChip"
																	 , "PWRET_DLLNOTINIT"));
			}
			default : {
				String msg = this.getInfo("PW_iPPFinishChip");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
			}
		}
		
		this.waitForProcessing(0);
		
	}
	
	// Solicita a confirmação de dados no PIN-pad
	public void confirmInfo(short indexData) throws Exception {
		
		// Asks the PIN-pad to confirm the data for the given slot. It returns only after the event
		// loop reports completion.
		Function func = this.library.getFunction("PW_iPPConfirmData");
		
		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK : {
				break;
			}
			case PGWebLibConstants.PWRET_INVPARAM : {
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)", indexData 
																							  , "PW_iPPConfirmData"
																							  , "PWRET_INVPARAM"));
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPConfirmData"
																	 , "PWRET_DLLNOTINIT"));
			}
			default:{
				String msg = this.getInfo("PW_iPPConfirmData");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
			}
		}
		
		this.waitForProcessing(0);
		
	}
	
	// Inicia a captura da senha no PIN-pad
	public void capturePassword(short indexData) throws Exception {
		
		// Starts PIN entry for the given slot. Cancellation or a timeout during the wait reaches
		// the caller as an exception thrown from waitForProcessing.
		Function func = this.library.getFunction("PW_iPPGetPIN");
		
		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK : {
				break;
			}
			case PGWebLibConstants.PWRET_INVPARAM : {
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)", indexData 
																							  , "PW_iPPGetPIN" 
																							  , "PWRET_INVPARAM"));
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPGetPIN"
																	 , "PWRET_DLLNOTINIT"));
			}
			default : {
				String msg = this.getInfo("PW_iPPGetPIN");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
			}
		}
		
		this.waitForProcessing(0);
		
	}
	
	// Inicia a captura desses dados.
	public void captureData(short indexData) throws Exception {

		// Starts generic data capture for the given slot, using the same start-then-wait sequence
		// as the other PIN-pad methods.
		Function func = this.library.getFunction("PW_iPPGetData");

		int response = func.invokeInt(new Object[] { indexData });

		switch (response) {
			case PGWebLibConstants.PWRET_OK:
				break;
			case PGWebLibConstants.PWRET_INVPARAM:
				throw new Exception(String.format("O valor do parâmetro 'ulIndex'(%s) é inválido. Função executada (%s), Retorno (%s)",
						indexData, "PW_iPPGetData", "PWRET_INVPARAM"));
			case PGWebLibConstants.PWRET_DLLNOTINIT:
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPGetData", "PWRET_DLLNOTINIT"));
			default:
				String msg = getInfo("PW_iPPGetData");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
		}

		this.waitForProcessing(0);

	}
	
	// Inicia a remoção do cartão 
	public void removeCard() throws Exception {

		// Takes no index, unlike the other PIN-pad calls. It still waits for the event loop to
		// finish.
		Function func = this.library.getFunction("PW_iPPRemoveCard");

		int response = func.invokeInt(new Object[] {});

		switch (response) {
			case PGWebLibConstants.PWRET_OK:
				break;
			case PGWebLibConstants.PWRET_DLLNOTINIT:
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPRemoveCard", "PWRET_DLLNOTINIT"));
			default:
				String msg = getInfo("PW_iPPRemoveCard");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
		}

		this.waitForProcessing(0);

	}
	
	// Aborta a captura de dados em andamento.
	public void abortDataCapture() throws Exception {

		// The only PIN-pad method here that does not call waitForProcessing, so it returns as soon
		// as the native call does.
		Function func = this.library.getFunction("PW_iPPAbort");

		int response = func.invokeInt(new Object[] {});

		switch (response) {
			case PGWebLibConstants.PWRET_OK:
				break;
			case PGWebLibConstants.PWRET_PPCOMERR:
				throw new Exception(String.format("Falha na comunicação com o PIN-pad. Função executada (%s), Retorno (%s)", "PW_iPPAbort", "PWRET_PPCOMERR"));
			case PGWebLibConstants.PWRET_DLLNOTINIT:
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPAbort", "PWRET_DLLNOTINIT"));
			default:
				String msg = getInfo("PW_iPPAbort");
				throw new Exception(msg != null ? msg : "Falha na leitura do cartão.");
		}

	}
	
	/**
	 * Consulta o laço de eventos do PIN-pad até que o processamento em curso seja concluído,
	 * lançando uma exceção em caso de erro, cancelamento ou tempo limite excedido.
	 */
	private void waitForProcessing(int timeout) throws Exception {
		// This starting value is overwritten by the first event-loop call before the loop
		// condition ever reads it.
		int response = -2490;
		int counter  = 0;
		
		do {
			
			// The limit only applies when timeout is greater than zero. Every caller in this class
			// passes 0, so this check never fires.
			if(counter > timeout && timeout > 0) {
				throw new Exception("Tempo limite para captura de dados excedido.");
			}
			
			// Intervalo de 200ms entre cada execução.
			Thread.sleep(200);
			
			// A new display buffer is created on each poll. Its contents are not read in this
			// method.
			StringByReference display = new StringByReference();
			
			Function func = this.library.getFunction("PW_iPPEventLoop" );
			
			// Sent as the second argument of every PW_iPPEventLoop poll.
			int tempoLimite  = 1000;
			
			response = func.invokeInt(new Object[] { display, tempoLimite });
			
			// PWRET_OK breaks out of the switch and then ends the loop, because the loop only
			// repeats on PWRET_DISPLAY or PWRET_NOTHING. Those two codes sleep another 200 ms and
			// poll again. Every other code throws. Example: DISPLAY, NOTHING, OK means three polls
			// and a normal return.
			switch (response) {
				case PGWebLibConstants.PWRET_OK : 
				case PGWebLibConstants.PWRET_NOTHING :
				case PGWebLibConstants.PWRET_DISPLAY : {
					break;
				}
				case PGWebLibConstants.PWRET_INVCALL : {
					throw new Exception(String.format("Não há captura de dados no PIN-pad em curso. Função executada (%s), Retorno (%s)", "PW_iPPEventLoop" 
							  	  							  		 , "PWRET_INVCALL"));
				}
				case PGWebLibConstants.PWRET_CANCEL : {
					throw new Exception("Operação cancelada pelo operador.");
				}
				case PGWebLibConstants.PWRET_TIMEOUT : {
					throw new Exception("Tempo limite para captura de dados excedido.");
				}
				case PGWebLibConstants.PWRET_DLLNOTINIT : {
					throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", "PW_iPPEventLoop" 
							  	  							  		 , "PWRET_DLLNOTINIT"));
				}
				case PGWebLibConstants.PWRET_FALLBACK : {
					throw new Exception("Ocorreu um erro na leitura do cartão.");
				}
				case PGWebLibConstants.PWRET_PPCOMERR : {
					throw new Exception("Falha na comunicação com o PIN-pad.");
				}
				default : {
					String msg = this.getInfo("PW_iPPEventLoop");
					throw new Exception(msg != null ? msg : "Falha no processamento de dados.");
				}
			}
			
		} while(response == PGWebLibConstants.PWRET_DISPLAY || response == PGWebLibConstants.PWRET_NOTHING);
		
	}
	
	// Recupera a informação de código 66 da última operação.
	public String getInfo(String functionName) throws Exception {
		// The function name is used only to label error messages. The value read is always the
		// PWINFO_RESULTMSG result.
		int codInfo = PGWebLibConstants.PWINFO_RESULTMSG;
		return this.getInfo(codInfo, functionName);
	}
	
	// Recupera o último dado de uma operação(ação), efetuada com sucesso.
	public String getInfo(int codInfo, String functionName) throws Exception {
		// Reads a single result field by its info code. Only PWRET_OK returns a value, and every
		// other return code throws, so callers treat an exception as "no value".
		Function func = this.library.getFunction("PW_iGetResult");
		
		StringByReference msg = new StringByReference();
		// Sent as the buffer length. When the native side reports PWRET_BUFOVFLW, this method
		// throws instead of returning a partial value.
		int tamanhoMensagem = 80;
		
		Object[] args = new Object[3];
		args[0] = codInfo;
		args[1] = msg;
		args[2] = tamanhoMensagem;
		
		int response = func.invokeInt(args);

		switch (response) {
			case PGWebLibConstants.PWRET_OK :{
				break;
			}
			case PGWebLibConstants.PWRET_NODATA : {
				throw new Exception(String.format("A informação solicitada (%s) não está disponível. Função executada (%s), Retorno (%s)", codInfo 
																		     , functionName
																		     , "PWRET_DLLNOTINIT"));
			}
			case PGWebLibConstants.PWRET_NOTINST : {
				throw new Exception(String.format("É necessário efetuar uma transação de instalação. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_NOTINST"));
			}
			case PGWebLibConstants.PWRET_BUFOVFLW : {
				throw new Exception(String.format("O tamanho da área de memória informado é insuficiente. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_DLLNOTINIT"));
			}
			case PGWebLibConstants.PWRET_TRNNOTINIT : {
				throw new Exception(String.format("A transação não foi iniciada. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_TRNNOTINIT"));
			}
			case PGWebLibConstants.PWRET_DLLNOTINIT : {
				throw new Exception(String.format("A biblioteca não foi inicializada. Função executada (%s), Retorno (%s)", functionName
																	 , "PWRET_DLLNOTINIT"));
			}
			default : {
				// Unrecognized return codes are reported with their raw numeric value.
				throw new Exception(String.format("Não foi possível obter a informação solicitada (%s). Função executada (%s), Retorno (%s)", codInfo 
																			  , functionName
																			  , response));
			}
		}
		
		return msg.getValue();
	}
	
	/**
	 * Copies one native request structure into a TransactionResponse. Byte arrays become Strings
	 * through the platform default charset, and padding bytes are kept in the stored text.
	 * indexData is not set here; executeTransaction sets it.
	 */
	private TransactionResponse buildTransactionResponse(PW_GetData data) throws Exception {
		TransactionResponse response = new TransactionResponse();
		
		response.identifier  	   = data.wIdentificador;
		response.dataType    	   = (short) data.bTipoDeDado;
		response.operatorMessage   = new String(data.szPrompt);
		
		response.numberMenuOptions = (short) data.bNumOpcoesMenu;
		
		// Menu texts arrive as one flat array of 40 rows of 41 bytes each, so row i begins at byte
		// i*41. For example, row 2 covers bytes 82 to 122. The array must hold at least 1640
		// bytes, or the copy fails with an index exception.
		if(data.vszTextoMenu != null && data.vszTextoMenu.length > 0) {
			final int DIM0 = 40;
			final int DIM1 = 41;
			
			for (int i = 0; i < DIM0; i++) {
				byte[] b = new byte[DIM1];
				for (int j = 0; j < DIM1; j++) {
					b[j] = data.vszTextoMenu[i*DIM1+j];
				}
				String texto = new String(b);
				// trim removes zero bytes as well as spaces, so rows that are only padding are
				// dropped. Kept rows are stored untrimmed and keyed by row number, which means the
				// keys can have gaps.
				if (texto.trim().length() > 0) {
					response.menuOptions.put(i, texto);
				}
			}
		}
		
		// Menu values use the same layout with 256-byte rows, so row 1 starts at byte 256, and the
		// array needs at least 10240 bytes.
		if(data.vszValorMenu != null && data.vszValorMenu.length > 0) {
			final int DIM0 = 40;
			final int DIM1 = 256;
			
			for (int i = 0; i < DIM0; i++) {
				byte[] b = new byte[DIM1];
				for (int j = 0; j < DIM1; j++) {
					b[j] = data.vszValorMenu[i*DIM1+j];
				}
				String texto = new String(b);
				if (texto.trim().length() > 0) {
					response.valueMenuOptions.put(i, texto);
				}
			}
		}
		
		response.captureMask 					= new String(data.szMascaraDeCaptura);
		response.allowedticketTypes 			= (short) data.bTiposEntradaPermitidos;
		response.minimumSize 					= (short) data.bTamanhoMinimo;
		response.maximumSize 					= (short) data.bTamanhoMaximo;
		response.minimumValue 					= data.ulValorMinimo;
		response.maximumValue 					= data.ulValorMaximo;
		// Only a byte equal to exactly 1 makes this flag true. Any other non-zero value gives
		// false, and the same rule applies to acceptsNull, shortcuts and startFromLeft.
		response.hideEnteredData 				= data.bOcultarDadosDigitados == 1;
		response.validationData 				= (short) data.bValidacaoDado;
		response.acceptsNull 					= data.bAceitaNulo == 1;
		response.initialValue 					= new String(data.szValorInicial);
		response.shortcuts 						= data.bTeclasDeAtalho == 1;
		response.validationMessage 				= new String(data.szMsgValidacao);
		response.confirmationMessage 			= new String(data.szMsgConfirmacao);
		response.largerDataMessage 				= new String(data.szMsgDadoMaior);
		response.minorDataMessage 				= new String(data.szMsgDadoMenor);
		// Unlike the other flags, this one is true when the native byte is 0.
		response.capturingCardDueDate 			= data.bCapturarDataVencCartao == 0;
		response.entryTypeCard 					= (short) data.ulTipoEntradaCartao;
		response.initialItem 					= (short) data.bItemInicial;
		response.numberCatches 					= (short) data.bNumeroCapturas;
		response.previousMessage 				= new String(data.szMsgPrevia);
		response.inputTypeBarCode 				= (short) data.bTipoEntradaCodigoBarras;
		response.typeAlertMessage 				= (short) data.bOmiteMsgAlerta;
		response.startFromLeft 					= data.bIniciaPelaEsquerda == 1;
		response.notifyCancellation 			= (short) data.bNotificarCancelamento;
		
		return response;
	}
	
	/**
	 * Read-only view of one data-capture request, except for the public numberMenuOptions field.
	 * Both map getters return the internal maps directly, so changes the caller makes to them are
	 * visible through this object.
	 */
	public static class TransactionResponse {
		private short  identifier;
		private short  dataType;
		private String operatorMessage;
		public  short  numberMenuOptions;
		private Map<Integer, String> menuOptions 			= new HashMap<Integer, String>();
		private Map<Integer, String> valueMenuOptions 		= new HashMap<Integer, String>();
		private String captureMask;
		private short  allowedticketTypes;
		private short  minimumSize;
		private short  maximumSize;
		private long   minimumValue;
		private long   maximumValue;
		private boolean hideEnteredData;
		private short  validationData;
		private boolean acceptsNull;
		private String initialValue;
		private boolean shortcuts;
		private String validationMessage;
		private String confirmationMessage;
		private String largerDataMessage;
		private String minorDataMessage;
		private boolean capturingCardDueDate;
		private short  entryTypeCard;
		private short  initialItem;
		private short  numberCatches;
		private String previousMessage;
		private short  inputTypeBarCode;
		private short  typeAlertMessage;
		private boolean startFromLeft;
		private short  notifyCancellation;
		/**
		 * Slot position of this request in the ten-entry native array. The PIN-pad methods take it
		 * as their index.
		 */
		private short  indexData;

		/**
		 * Package-private, so instances are created only by code in this package.
		 */
		TransactionResponse() {}

		public short getIdentifier() {
			return this.identifier;
		}

		public short getDataType() {
			return this.dataType;
		}

		public String getOperatorMessage() {
			return this.operatorMessage;
		}

		public short getNumberMenuOptions() {
			return this.numberMenuOptions;
		}	

		public Map<Integer, String> getMenuOptions() {
			return this.menuOptions;
		}
		
		public Map<Integer, String> getValueMenuOptions() {
			return this.valueMenuOptions;
		}

		public String getCaptureMask() {
			return this.captureMask;
		}

		public short getAllowedticketTypes() {
			return this.allowedticketTypes;
		}

		public short getMinimumSize() {
			return this.minimumSize;
		}

		public short getMaximumSize() {
			return this.maximumSize;
		}

		public long getMinimumValue() {
			return this.minimumValue;
		}

		public long getMaximumValue() {
			return this.maximumValue;
		}

		public boolean isHideEnteredData() {
			return this.hideEnteredData;
		}

		public short getValidationData() {
			return this.validationData;
		}

		public boolean isAcceptsNull() {
			return this.acceptsNull;
		}

		public String getInitialValue() {
			return this.initialValue;
		}

		public boolean isShortcuts() {
			return this.shortcuts;
		}

		public String getValidationMessage() {
			return this.validationMessage;
		}

		public String getConfirmationMessage() {
			return this.confirmationMessage;
		}

		public String getLargerDataMessage() {
			return this.largerDataMessage;
		}

		public String getMinorDataMessage() {
			return this.minorDataMessage;
		}

		public boolean isCapturingCardDueDate() {
			return this.capturingCardDueDate;
		}

		public short getEntryTypeCard() {
			return this.entryTypeCard;
		}

		public short getInitialItem() {
			return this.initialItem;
		}

		public short getNumberCatches() {
			return this.numberCatches;
		}

		public String getPreviousMessage() {
			return this.previousMessage;
		}

		public short getInputTypeBarCode() {
			return this.inputTypeBarCode;
		}

		public short getTypeAlertMessage() {
			return this.typeAlertMessage;
		}

		public boolean isStartFromLeft() {
			return this.startFromLeft;
		}

		public short getNotifyCancellation() {
			return this.notifyCancellation;
		}

		public short getIndexData() {
			return this.indexData;
		}
	}
	
}
