package com.meldaria.util;

/**
 * Classe que define as strings que extãoo os comandos que
 * poderão ser enviados ao leitor
 */
public class SWTextReportUtils {
	private final static int NUL = 0;
	private final static int START_OF_HEADING_SOH = 1;
	private final static int START_OF_TEXT_STX = 2;
	private final static int ENQUIRY_ENQ = 5;
	private final static int ACKNOWLEDGE_ACK = 6;
	private final static int LINE_FEED_LF = 0x0A;
	private final static int DATA_LINK_ESCAPE_DLE = 16;
	private final static int ESC = 0x1B;
	private final static int GS = 0x1D;
	private final static int CHAR_LOWER_A = 0x61;
	private final static int CHAR_LOWER_L = 0x6C;
	private final static int CHAR_LOWER_M = 0x6D;

	
	
	/**************************************************************************************************
	 ********************* Comandos para Controllers para impressoras da marca Daruma ******************
	 **************************************************************************************************/
	
	/**
	 * Comando para impressao de qrcode
	 * @param qrcode - Código QRCode
	 * @return
	 */
	public String qrCodeDaruma (String qrcode) {
		String urlQrCode = DanfeUtils.getUrlQrCode(qrcode);
		
		int newLength = urlQrCode.length() + 2;
		char cFilizacao_modelo = 3; //Inteiro menor ou igual a 255 mas maior 0
		char cEsc = ESC; 
		char cFilizacao_tam_modulo = 129;
		char cFilizacao_tipo = 77;//= 'M' corresponde a H: tipo de QRCode selecionado pelo equipamento
	
		StringBuffer command = new StringBuffer();
		command.append(cEsc);
		command.append('j');
		command.append('1');

		command.append(cEsc);
		command.append(cFilizacao_tam_modulo);
		command.append((char)(newLength&0xFF));
		command.append((char)(newLength>>8));
		command.append(cFilizacao_modelo);
		command.append(cFilizacao_tipo);
		command.append(urlQrCode);

		return command.toString();
	}
	
	/**
	 * Define comando para guilhotina
	 * @return String 
	 */
	public String guilhotinaDaruma(){
		char cGuilhotinaCol = 25;
		char cGuilhotinaRetorno = 13;
		char cGuilhotinaAvanca = 10;
		char cEsc = ESC;
		char cGuilhotinaPartial = 109;
		//cGuilhotinaPartial = 'm'(109)(parcial) ou 'M'(77) (total)
		
		StringBuffer command = new StringBuffer();
		command.append(cGuilhotinaCol);
		command.append(cGuilhotinaRetorno);
		command.append(cGuilhotinaAvanca);
		command.append(cEsc);
		command.append(cGuilhotinaPartial);

		return command.toString();
	}
	
	
	public String formatarChaveNFe(String chaveNFe) {
		return DanfeUtils.formatChaveNFe(chaveNFe);
	}
	
	public String formatarCep(String cep) {
		return DanfeUtils.formatCep(cep);
	}
	
	public String formatarCgcCpf(String cgccpf) {
		return DanfeUtils.formatCnpj(cgccpf);
	}
	
	public String getUrlQrCode(String qrcode) {
		return DanfeUtils.getUrlQrCode(qrcode);
	}
	
	public String resolverDescricaoPagamentoNFCe(String ipgto) {
		return DanfeUtils.resolverDescricaoPagamentoNFCe(ipgto);
	}
	
	
	/**************************************************************************************************
	 ********************* Comandos para Controllers para impressoras da marca Elgin ******************
	 **************************************************************************************************/
	
	
	/**
	 * Comando para impressao de qrcode
	 * @param qrCode - String código QRCode
	 * @return String
	 * @throws Exception
	 */
	public String qrCodeElgin (String qrCode) throws Exception {
			
		String urlQrCode = DanfeUtils.getUrlQrCode(qrCode);
	    
		int length = urlQrCode.length()+3;

		//caracte que define comandos enviados a impressora
		char GS = 0x1D ; 
		char length_low_byte = (char)(length & 0xff);
        char length_high_byte = (char)((length >> 8)& 0xff);


		//Comando para alinhar o qrcode centralizado	
		char[] cAlingCenter = new char[]{};//informações aline center qrode said em m30
		//Comando para alteração do modelo.
		char[] modelCommand = new char[]{GS,'(','k',4,0,49,65,50,0};
				
		//Comando para definir tamanho da celula do qrcode.
		char[] sizeCommand = new char[]{GS,'(','k',3,0,49,67,4};//Ultimo caractere determina o tamanho do qrcode.
		//Comando paradefinir o nivel de error correction do qrcode. Foi determinado nivel baixo de correção 0 = 7%, 1 = 15%, 2 = 25%, 3 = 30%
		char[] levelCommand = new char[]{GS,'(','k',3,0,49,69,48};
		
		//Conmando que define o tamanho da string a ser armazenada.
		char[] storeCommand = new char[]{GS, '(', 'k',length_low_byte,length_high_byte,49,0x50,48};
		
		//Define os bytes que serão codificados em QrCode
		byte[] bytesQrCode = urlQrCode.getBytes();

		//Comando que imprime o qrcode
		char[] printCommand = new char[]{GS,'(','k',3,0,49,0x51,48};
		
		StringBuilder command =  new StringBuilder();
		command.append(new String(cAlingCenter));
		command.append(new String(modelCommand));
		command.append(new String(sizeCommand));
		command.append(new String(levelCommand));
		command.append(new String(storeCommand));
		command.append(new String(bytesQrCode));
		command.append(new String(printCommand));
		
		return command.toString();

	}
	
	/**
	 * Define comando para guilhotina
	 * @return String 
	 */
	public String guilhotinaElgin(){
		char lineFeed = 0x0a;
		char GS = 0x1D ;
		
		StringBuilder command = new StringBuilder();
		command.append(lineFeed);
		command.append(lineFeed);
		command.append(lineFeed);
		command.append(GS);
		command.append('V');
		command.append((char)0);//modelo de corte
	
		return command.toString();
	}
	
	/**
	 * Method para definir a codificação padral que será impresso caso seja necessário.
	 * @return
	 */
	public String confDefaultElgin () {
		char GS = 0x1D;
		char ESC = 0x1B;
		byte[] cadeiaCaracter;
		cadeiaCaracter = new byte[]{};
		StringBuilder command =  new StringBuilder();
		command.append(new String(cadeiaCaracter));
		return command.toString();
	}
	
	public String moverLinhas(String texto,int colunas) {
		StringBuilder result = new StringBuilder();
		if (texto!=null) {
			String[] linhas = texto.split("\r?\n");
			StringBuilder tabulacao = new StringBuilder();
			for (int i = 0; i < colunas; i++) {
				tabulacao.append(" ");
			}
			for (String linha : linhas) {
				result.append(tabulacao.toString());
				result.append(linha).append("\n");
			}	
		}
		
		
		return result.toString();
	}
	
	
	
	/**************************************************************************************************
	 ********************* Comandos para Controllers para impressoras da marca Bematech ******************
	 **************************************************************************************************/
	

	/**
	 * Comando para impressao de qrcode
	 * @param qrCode - String String código QRCode
	 * @return String
	 * @throws Exception
	 */
	public String qrCodeBematech (String qrCode) throws Exception {
	    String urlQrCode = DanfeUtils.getUrlQrCode(qrCode);

		int length = urlQrCode.length();


		// os números depois da string GS define o tamanho do código de barras por exemplo Exemplo (GS,120,0,101,1,3,86) = (GS,v,0,d,1,p1,p2)
		// p1 = Número mínimo de bytes
		// p2 = Número máximo de bytes
		int length_brute = length;
		int length_high = length_brute;
		int length_low = 0;
		if(length_brute > 255){ 
			length_high = length_brute % 255;
			length_low  = length_brute / 255;
		}
		
		int GS = 0x1D;//caracte que define comandos enviados a impressora
		int ESCBEMA = 0x1D;
		char speed = 0x00FB3; //definição da velocidade
		char codepage = 0x00A2; //definição do codepage
		
		char[] cAlingCenter = new char[]{};//informações aline center qrode said em m30

		char[] buffer = new char[]{};//tamanho velocidade e codepage

		byte[] bytesQrCode = urlQrCode.getBytes();

		StringBuilder command =  new StringBuilder();
		command.append(new String(cAlingCenter));
		command.append(new String(buffer));
		command.append(new String(bytesQrCode));
		command.append((char)0x0a);
		command.append((char)0x0a);
		return command.toString();
	}
	
	/**
	 * Define comando para guilhotina
	 * @return String 
	 */
	public String guilhotinaBematech(){
		char ESCBEMA = 0x1B;
		
		StringBuilder command = new StringBuilder();
		command.append(ESCBEMA);
		command.append((char)0x6D);
	
		return command.toString();
		
		
	}

	/**
	 * Método de configuração padrão para impressora Bematech
	 * @return String
	 */
	public String confDefaultBematech(){
		char[] escBema = new char[]{GS, 0xF9, '5', 0};
		char[] cadeiaCaracter = new char[]{};
		char[] alignLeft = new char[]{ESC, CHAR_LOWER_L, 0};
		char clearBuffer = START_OF_TEXT_STX;
		
		StringBuilder command =  new StringBuilder();
		command.append(new String(escBema));
		command.append(new String(cadeiaCaracter));
		command.append(new String(alignLeft));
		command.append(clearBuffer);
		
		return command.toString();
	}

	
    /**************************************************************************************************
	 ********************* Comandos para Controllers para impressoras da marca Sweda ******************
	 **************************************************************************************************/
	

	/**
	 * Método de configuração para impressora SI-300
	 * Default.
	 * @return String
	 */
	public String confDefaultSwedaSI300(){
		
		byte[] cFonte1 = new byte[]{};
		byte[] cadeiaCaracter = new byte[]{};
		
		char[] alignLeft = {ESC, 'a', 0};
		char[] cleanBuffer;
		cleanBuffer = new char[]{16,5};
		
		StringBuilder command =  new StringBuilder();
		command.append(new String(cadeiaCaracter));
		command.append(new String(cFonte1));
		command.append(new String(alignLeft));
		command.append(new String(cleanBuffer));
		
		return command.toString();
	}
	
	
}
