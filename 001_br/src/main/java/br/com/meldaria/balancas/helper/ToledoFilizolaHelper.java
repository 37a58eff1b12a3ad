/*
 * Turns one raw text frame from a Toledo or Filizola scale into a Peso with net, tare and gross
 * weights. getWeight runs three stages in order: adjustWeightValue realigns the frame and maps
 * every byte to a digit, one of a few letters, a comma or '#'; a protocol step trims leading
 * characters until the weight digits sit at fixed offsets; and a protocol reader cuts those
 * offsets and formats them with a comma as decimal separator. Any failure in the last stage
 * surfaces as a BalancaException. When hasLog is set, each step passes timestamped lines to
 * WriterFile for a file in the log folder under the working directory.
 */
package br.com.meldaria.balancas.helper;

import br.com.meldaria.balancas.exception.BalancaException;
import br.com.meldaria.balancas.integracao.Peso;
import br.com.meldaria.balancas.integracao.WriterFile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ToledoFilizolaHelper
{

    /**
     * Only the Toledo and Filizola names have their own branches; "01", "IDS" and any other
     * protocol take the protocol-03 parsing with zero decimal places.
     */
    public static final String PROTOCOL_01 = "01";
    public static final String PROTOCOL_TOLEDO_03 = "Toledo (P3)";
    public static final String PROTOCOL_FILIZOLA_IDM = "Filizola (IDM)";
	public static final String PROTOCOL_IDS = "IDS";

    /**
     * Arquivo de log diário, nomeado como dd-MM-yyyy-log.txt
     */
    private static final String mainPath = Paths.get("." ).toAbsolutePath().normalize().toString();
	/**
	 * Computed once when the class loads, from that day's date.
	 */
	private static final String fileName = new SimpleDateFormat( "dd-MM-yyyy" ).format(new Date()) + "-log.txt";

	/**
	 * Tabela ASCII
	 * Separação lógica dos valores para identificação e montagem do peso da balança
	 */
	private static final int C_STX = 2; 	// Inicio do Texto
	private static final int C_SP = 32;  	// Espacador de Caracter - " "
	/**
	 * SI, CR and LF control bytes are, like STX and space, turned into '#' by getASCIIValue.
	 */
	private static final int C_SI = 15; 
	private static final int C_CR = 13; 
	private static final int C_NL = 10; 
	private static final int C_L = 76; 		// Letra L
	private static final int C_R = 82; 		// Letra R
	private static final int C_COMMA = 44; 	// Virgula
	private static final int C_K = 107; 	// Letra K
	private static final int C_G = 103; 	// Letra G
	private static final int C_0 = 48; 		// Numero 0
	private static final int C_1 = 49; 		// Numero 1
	private static final int C_2 = 50; 		// Numero 2
	private static final int C_3 = 51; 		// Numero 3		
	private static final int C_4 = 52; 		// Numero 4
	private static final int C_5 = 53; 		// Numero 5
	private static final int C_6 = 54; 		// Numero 6
	private static final int C_7 = 55; 		// Numero 7
	private static final int C_8 = 56; 		// Numero 8
	private static final int C_9 = 57; 		// Numero 9

    /**
     * VARIAVEIS
     */
    protected String value;
    protected String protocol;
    protected boolean hasLog;
    /**
     * Read only for the Toledo protocol in formatValue; the three-argument constructor sets 2, the
     * no-argument one leaves 0.
     */
    private int qtdDecimaisToledo;

    /**
     * Leaves value and protocol null, while getWeight needs both, as it calls value.indexOf and
     * switches on protocol.
     */
    public ToledoFilizolaHelper() {}
	
    /**
     * value is the raw frame as received from the scale.
     */
    public ToledoFilizolaHelper(String value, String protocol, boolean hasLog)
	{
		this.value = value;
        this.hasLog = hasLog;
		this.protocol = protocol;
		this.qtdDecimaisToledo = 2;
	}

    protected void saveLog(String info)
    {
        String hhmmss = new SimpleDateFormat( "HH:mm:ss" ).format(new Date());
        new WriterFile().recordFile(mainPath+ File.separatorChar + "log" + File.separatorChar + fileName,hhmmss + ":  " + info,true);
    }

	public Peso getWeight()
	{
        if(hasLog) this.saveLog("[Metodo: getWeight INICIO]");

		Peso weight = null;
		// Bytes must be cleaned before the protocol step counts digits, and that step must align
		// the weight before the readers cut fixed offsets.
		String adjustWeight = adjustWeightValue(value);

        // A null protocol makes the String switch throw NullPointerException, which is not turned
        // into a BalancaException.
        adjustWeight = getWeightByProtocol(protocol, adjustWeight);

        weight = getFinalWeightByProtocol(protocol, adjustWeight);

        if(hasLog) {
            this.saveLog("[Metodo: getWeight FIM]");
            this.saveLog("");
        }
		return weight;
	}

    /**
     * Only the Filizola IDM name uses the IDM trim; Toledo and every other protocol use the
     * protocol-03 trim.
     */
    private String getWeightByProtocol(String protocol, String adjustWeight) {

		switch (protocol) {
		case PROTOCOL_TOLEDO_03:
            adjustWeight = processProtocol03(adjustWeight);
			break;
		case PROTOCOL_FILIZOLA_IDM:
            adjustWeight = processProtocolIDM(adjustWeight);
			break;
		default:
			adjustWeight = processProtocol03(adjustWeight);
		}

        return adjustWeight;

    }

    /**
     * Any exception from cutting or adding values, including the empty-weight BalancaException of
     * the IDM reader, is replaced by one generic BalancaException that does not carry the cause.
     */
    private Peso getFinalWeightByProtocol(String protocol, String adjustWeight) {

        Peso weight = null;
        try {
            switch (protocol) {
            case PROTOCOL_TOLEDO_03:
            weight = getWeightProtocol03(protocol, adjustWeight);
                break;
            case PROTOCOL_FILIZOLA_IDM:
            weight = getWeightProtocolIDM(protocol, adjustWeight);
                break;
            default:
            weight = getWeightProtocol03(protocol, adjustWeight);
            }
        } catch (Exception e) {
            throw new BalancaException("Não foi possível formatar o valor recebido da balança. Tente novamente.");
        }

        return weight;

    }
	
	private String adjustWeightValue(String value)
	{
        if(hasLog) {
            this.saveLog("[Metodo: adjustWeightValue INICIO]");
            this.saveLog("String a processar: [" + value + "]");
        }
		String firstPart = null;
		String secondPart = null;
		String thirdPart = null;
			
		// A frame whose first '+' or first '3' sits at index 1 is treated as the 16-character
		// layout; such a frame shorter than 16 throws StringIndexOutOfBoundsException here,
		// outside getFinalWeightByProtocol's catch, and anything past index 16 is dropped.
		if(value.indexOf('+') == 1 || value.indexOf('3') == 1)
		{
			firstPart = value.substring(0,4);
			secondPart = value.substring(4,10);
			thirdPart = value.substring(10,16);
            if (hasLog){
                this.saveLog("firstPart: [" + firstPart + "]");
                this.saveLog("secondPart: [" + secondPart + "]" );
                this.saveLog("thirdPart: [" + thirdPart + "]" );
            }
				
			// Each six-character block loses its first character and gains a trailing '0', moving
			// its digits one place left: "012345" becomes "123450" and "006789" becomes "067890".
			secondPart = secondPart.substring(1);
			secondPart = secondPart + "0";
			thirdPart = thirdPart.substring(1);
			thirdPart = thirdPart + "0";
				
			value = firstPart + secondPart + thirdPart;
		}
        if(hasLog) this.saveLog("String processada antes do getASCIIValue: [" + value + "]");
		value = getASCIIValue(value);

        if(hasLog) this.saveLog("[Metodo: adjustWeightValue FIM]");

		return value;
	}
	
	private String getASCIIValue(String valueStr)
	{
        if(hasLog) {
            this.saveLog("[Metodo: getASCIIValue INICIO]");
            this.saveLog("String a processar: [" + valueStr + "]");
        }
		StringBuffer result = new StringBuffer();
		// getBytes uses the platform default charset, so a character encoded as several bytes
		// yields several '#'.
		byte[] bytes = valueStr.getBytes();
			
		for(int i = 0; i < bytes.length; i++)
		{
			int value = bytes[i];
			
			// Only digits, 'L', 'R', comma and lowercase 'k' and 'g' (upper-cased) survive;
			// everything else, including '+' and '.', becomes '#', leaving the comma as the only
			// decimal separator.
			switch (value)
			{
				case C_STX:
					result.append("#");
					break;
					
				case C_SP:
					result.append("#");
					break;
					
				case C_SI:
					result.append("#");
					break;
					
				case C_CR:
					result.append("#");
					break;
					
				case C_NL:
					result.append("#");
					break;
					
				case C_L:
					result.append("L");
					break;

                case C_R:
                    result.append("R");
                    break;
					
				case C_COMMA:
					result.append(",");
					break;
					
				case C_K:
					result.append("K");
					break;	
					
				case C_G:
					result.append("G");
					break;										
					
				case C_0:
					result.append("0");
					break;
					
				case C_1:
					result.append("1");
					break;
					
				case C_2:
					result.append("2");
					break;

				case C_3:
					result.append("3");
					break;
					
				case C_4:
					result.append("4");
					break;
					
				case C_5:
					result.append("5");
					break;
					
				case C_6:
					result.append("6");
					break;
					
				case C_7:
					result.append("7");
					break;
					
				case C_8:
					result.append("8");
					break;
					
				case C_9:
					result.append("9");
					break;
					
				default:
					result.append("#");
					break;
				}			
			}
            if (hasLog) {
                this.saveLog("String processada: [" + result.toString() + "]" );
                this.saveLog("[Metodo: getASCIIValue FIM]");
            }
		return result.toString();
	}
	
	private String processProtocol03(String result) {
        if(hasLog) {
            this.saveLog("[Metodo: processProtocol03 INICIO]");
            this.saveLog("String a processar: [" + result + "]");
        }
        // A 12 to 15 character string passes this check but makes charAt throw in the loop, and
        // the catch then returns it unchanged.
        if(result.length() < 12 )
            throw new BalancaException("A balança não conseguiu gerar o valor resultante correto para validar o protocolo utilizado. Tente novamente.");
		boolean end = false;
			
		while(!end)
		{
			int qtdDigitos = 0;
			try {
				// Drops one leading character per pass until indexes 4 to 15 are all digits:
				// "###1#123450067890" fails at index 4, loses one '#', and "##1#123450067890"
				// passes. If the string drops below 16 first, charAt throws and the loop stops on
				// what is left.
				for(int i = 4; i<16; i++)
				{
					if(Character.isDigit(result.charAt(i))) qtdDigitos++;
				}
					
				if(qtdDigitos == 12)
					end = true;
				else
					result = result.substring(1);
			} catch (Exception e) {
                e.printStackTrace();
				end = true;
			}	
		}
        if (hasLog) {
            this.saveLog("String processada: [" + result + "]" );
            this.saveLog("[Metodo: processProtocol03 FIM]");
        }
		return result;
	}
	
	private String processProtocolIDM(String result) {
        if(hasLog){
            this.saveLog("[Metodo: processProtocolIDM INICIO]");
            this.saveLog("String a processar: [" + result + "]");
        }
        if(result.length() < 12 )
            throw new BalancaException("A balança não conseguiu gerar o valor resultante correto para validar o protocolo utilizado. Tente novamente.");
		boolean end = false;
			
		while(!end)
		{
			int qtdDigitos = 0;
				try {
					// Stops once indexes 3 onward hold four or more digits; dropping never adds
					// digits, so a failing string shrinks until substring on "" throws and the
					// loop ends with "".
					for(int i = 3; i<result.length(); i++)
					{
						if(Character.isDigit(result.charAt(i))) qtdDigitos++;
					}
					
					if(qtdDigitos >= 4)
						end = true;
					else
						result = result.substring(1);
				} catch (Exception e) {
					e.printStackTrace();
					end = true;
				}	
		}
        if (hasLog) {
            this.saveLog("String processada: [" + result + "]" );
            this.saveLog("[Metodo: processProtocolIDM FIM]");
        }
		return result;
	}

    private Peso getWeightProtocol03(String protocol, String weightStr) {
        if(hasLog)
        {
            this.saveLog("[Metodo: getWeightProtocol03 INICIO]");
            this.saveLog("String a processar: [" + weightStr + "]" );
        }
		Peso weight = new Peso();
		// Net is indexes 4 to 9 and tare 10 to 15; with two decimals "123450" gives "1234,50",
		// "067890" gives "678,90", and the gross is "1913,40".
		String netWeight = formatValue(protocol, weightStr.substring(4,10));
        if(hasLog) this.saveLog("Peso Liquido: [" + netWeight + "]" );
		String tareWeight = formatValue(protocol, weightStr.substring(10,16));
        if(hasLog) this.saveLog("Tara: [" + tareWeight + "]" );
		// An empty net or tare from a failed format makes BigDecimal throw.
		String grossWeight = add(netWeight, tareWeight);
        if(hasLog) this.saveLog("Peso Bruto: [" + grossWeight + "]" );

		weight.setPesoTara(tareWeight);
		weight.setPesoLiquido(netWeight);
		weight.setPesoBruto(grossWeight);
        if (hasLog){
            this.saveLog("[Metodo: getWeightProtocol03 FIM]");
            this.saveLog("Resultado Final: [" + weight.toString() + "]");
        }
			
		return weight;
	}

    /**
     * Reads six characters from index 3 as the net weight, which is also the gross: tare stays
     * unset.
     */
    private Peso getWeightProtocolIDM(String protocol, String weightStr) {
        if(hasLog){
            this.saveLog("[Metodo: getWeightProtocolIDM INICIO]");
            this.saveLog("String a processar: [" + weightStr + "]" );
        }
		Peso weight = new Peso();
		String netWeight = formatValue(protocol, weightStr.substring(3,9));
        if(hasLog) this.saveLog("Peso Liquido: [" + netWeight + "]" );
        // formatValue returns "" only from its catch.
        if(netWeight.isEmpty()) throw new BalancaException("Não foi possível formatar o valor recebido da balança. Tente novamente.");
		netWeight = normalizeValue(netWeight);
        if(hasLog) this.saveLog("Normalização do Peso Liquido: [" + netWeight + "]" );
		weight.setPesoLiquido(netWeight);
		weight.setPesoBruto(netWeight);
        if (hasLog) {
            this.saveLog("[Metodo: getWeightProtocolIDM FIM]");
            this.saveLog("Resultado Final: [" + weight.toString() + "]");
        }
			
		return weight;
	}

	/**
	 * Remove os caracteres nao numericos do final do peso
	 */
	private String normalizeValue(String weight)
	{
		// The for loop trims from the end and halts at the first digit, so the while runs once:
		// "12,3##" becomes "12,3". With no digit at all the result is "0.00", written with a point
		// unlike the comma used elsewhere.
		boolean hasLetter = true;
		
		while(hasLetter)
		{
			try {
				for(int i = weight.length()-1; i>=0; i--)
				{					
					if(Character.isDigit(weight.charAt(i)))
					{
						hasLetter = false;
						break;
					}
					
					weight = weight.substring(0, weight.length()-1);
				}
				if(hasLetter)
				{
					hasLetter = false;
					weight = "0.00";
				}
			} catch (Exception e) {
				e.printStackTrace();
                if(hasLog) this.saveLog("Normalização do Peso: [" + weight + "] FALHOU");
				hasLetter = false;
				weight = "0.00";
			}
		}
		return weight;
	}
	
	private String formatValue(String protocol, String weightStr)
	{
		String parsedValue;

        if(hasLog) {
            this.saveLog("[Metodo: formatValue INICIO]");
            this.saveLog("String a processar: [" + weightStr + "] + Protocolo: [" + protocol + "]");
        }
		try {
			int decimalPlace = 0;

			// With no case matched, decimalPlace stays 0 and the value ends with a comma: "123450"
			// becomes "123450,".
			switch (protocol) {
			case PROTOCOL_TOLEDO_03:
				decimalPlace = qtdDecimaisToledo;
				break;
			case PROTOCOL_FILIZOLA_IDM:
                if(hasLog) this.saveLog("[Protocolo Filizola]");
                // Without a comma the value counts as whole units: "000123" loses leading zeros
                // down to three characters and becomes "123,00".
                if(weightStr.lastIndexOf(",") == -1) {
                    if (hasLog) this.saveLog("Nao Encontrou virgula | Peso: [" + weightStr + "]" );
                    while(weightStr.length() > 3 && weightStr.charAt(0) == '0')
                        weightStr = weightStr.substring(1);
                    if (hasLog) this.saveLog("Nao Encontrou virgula | Removeu os zeros a esquerda | Peso: [" + weightStr + "]" );
                    weightStr = weightStr.concat(".00");
                    weightStr = weightStr.replace('.', ',');
                    if (hasLog) this.saveLog("Nao Encontrou virgula | Peso Concatenado | Peso: [" + weightStr + "]" );
                    return weightStr;
                }
                else
                    decimalPlace = weightStr.length() - (1 + weightStr.lastIndexOf(","));
				break;
			default:
				decimalPlace = 0;
			}
			
            if(hasLog) {
                this.saveLog("Casa Decimal: [" + decimalPlace + "]" );
                this.saveLog("String a processar antes do replace: [" + weightStr + "]" );
            }
			weightStr = weightStr.replaceAll(",", "");

            if(hasLog) this.saveLog("String a processar antes da remoção dos zeros a esquerda: [" + weightStr + "]" );
			
			// At least three characters are kept, so "000000" with two decimals ends as "0,00"; if
			// decimalPlace exceeds the remaining length, substring throws and the catch returns
			// "".
			while(weightStr.length() > 3 && weightStr.charAt(0) == '0')
				weightStr = weightStr.substring(1);

            if(hasLog) this.saveLog("Peso para converter: [" + weightStr + "]" );

			weightStr = weightStr.substring(0, (weightStr.length() - decimalPlace)) + "." + weightStr.substring((weightStr.length() - decimalPlace), weightStr.length());
            if(hasLog) this.saveLog("Peso convertido: [" + weightStr + "]" );
			
			 parsedValue = weightStr.replace('.', ',');
            if (hasLog) {
                this.saveLog("String processada depois do replace: [" + weightStr + "]" );
                this.saveLog("[Metodo: formatValue FIM]");
            }
			
			return parsedValue;
		} catch (Exception e) {
			
			// Failure is reported only by the empty string, which both weight readers reject.
			System.out.println("cant parse");
			return "";
		}
	}

	/**
	 * Must be called before getWeight to change how Toledo frames are split into units and
	 * decimals.
	 */
	public void setQtdDecimaisToledo(int qtdDecimaisToledo)
	{
		this.qtdDecimaisToledo = qtdDecimaisToledo;
	}
	
	/**
	 * Sums two comma-decimal strings through BigDecimal, keeping the larger scale: "1234,50" plus
	 * "678,9" gives "1913,40".
	 */
	private String add(String value1, String value2) 
	{
		value1 = value1.replace(',', '.');
		value2 = value2.replace(',', '.');
		
		BigDecimal decimal1 = new BigDecimal(value1);
		BigDecimal decimal2 = new BigDecimal(value2);
		
		String result = decimal1.add(decimal2).toString();
		result = result.replace('.', ',');
		
		return result;
	}
	
	/**
	 * Same conversion as add, returning value1 minus value2.
	 */
	@SuppressWarnings("unused")
	private String subtract(String value1, String value2) 
	{
		value1 = value1.replace(',', '.');
		value2 = value2.replace(',', '.');
		
		BigDecimal decimal1 = new BigDecimal(value1);
		BigDecimal decimal2 = new BigDecimal(value2);
		
		String result = decimal1.subtract(decimal2).toString();
		result = result.replace('.', ',');
		
		return result;	
	}

	public static void main(String[] args) throws IOException {
	}

	
}
