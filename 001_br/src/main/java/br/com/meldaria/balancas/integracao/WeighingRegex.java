package br.com.meldaria.balancas.integracao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extrai o peso com base na regex cadastrada no arquivo de configuração
 */
public class WeighingRegex implements Weighing {

    /**
     * Regex para extração do peso
     */
    protected static String regexExtracao;

    /**
     * Quantidade de digitos para desconsiderar a esquerda do peso extraido
     */
    protected static int digitosInicio;

    /**
     * Posição final dos digitos considerados do peso extraido
     */
    protected static int digitosFim;

    /**
     * Quantidades de digitos para decimal do peso extraido
     */
    protected static int casaDecimal;
    protected String strLinha;

    /**
     * Se de fato será decimal da direita para esquerda
     */
    private boolean decimalRightToLeft;

    private boolean hasLog = true;

    /**
     * Construtor passando as configurações de extração do peso
     * @param regexExtracao String da Regex para extração do peso
     * @param digitosInicio Quantidade de digitos para desconsiderar a esquerda do peso extraido
     * @param digitosFim Posição final dos digitos considerados do peso extraido
     * @param casaDecimal Quantidades de digitos para decimal do peso extraido
     */
    public WeighingRegex(String regexExtracao, int digitosInicio, int digitosFim, int casaDecimal) {
        // The settings are static, so every instance shares the values from the most recent
        // constructor call, including instances created earlier.
        WeighingRegex.regexExtracao = regexExtracao;
        WeighingRegex.digitosInicio = digitosInicio;
        WeighingRegex.digitosFim = digitosFim;
        WeighingRegex.casaDecimal = casaDecimal;
        this.strLinha = "";
    }

    public WeighingRegex(ReadFile readFile) {
        this(readFile.getRegex(), readFile.getBegin(), readFile.getEnd(), ReadFile.getDecimal());
        // Only this constructor sets the decimal direction; the four-argument one leaves it false,
        // which inserts the point counted from the left.
        this.decimalRightToLeft = ReadFile.isDecimalRightToLeft();
    }


    /* (non-Javadoc)
     * @see br.com.meldaria.balancas.integracao.Weighing#processarPeso(java.lang.String)
     */
    @Override
    public double processarPeso(String linha) throws Exception
    {
        // Returns the last number found in the line and clears the buffered text.
        ArrayList<Double> numeros = validaLinha(linha);
        if (numeros.size() >= 1)
        {
            strLinha = "";
            return numeros.get(numeros.size() - 1);
        }
        else
        {
            if (!"".equals(strLinha))
            {
                strLinha += linha;
                numeros = validaLinha(strLinha);
                // A weight split across reads is found in the buffered text, which is then cleared;
                // with no match yet the result is 0.
                if (numeros.size() >= 1)
                {
                    strLinha = "";
                    return numeros.get(numeros.size() - 1);
                }
                else
                {
                	return 0.0;
                }
            }
        }
        // When logging is enabled, a line with no weight is appended to a daily file named
        // yyyyMMdd-logPadrao.txt under the log directory. The line starts the buffered text the
        // next reads are appended to. The result is 0.
        SimpleDateFormat formato;
        formato = new SimpleDateFormat("yyyyMMdd");
        String nomeArquivo = formato.format(new Date()) + "-logPadrao.txt";

        formato = new SimpleDateFormat("HH:mm:ss");
        String txtSave = formato.format(new Date()) + ": " + linha;
        if (hasLog)
        {
            new WriterFile().recordLog(nomeArquivo, txtSave);
        }
        strLinha = linha;
        return 0.0;
    }

    public ArrayList<Double> validaLinha(String linha)
    {
        String valor = null;
        ArrayList<Double> numeros = new ArrayList<Double>();

        // MULTILINE lets ^ and $ match at each line break, and DOTALL lets . cross line breaks.
        Pattern padraoExtracao = Pattern.compile(regexExtracao, Pattern.DOTALL | Pattern.MULTILINE);
        Pattern padraoNumerico = Pattern.compile("\\d+");

        Matcher extractionMatcher = padraoExtracao.matcher(linha);
        while (extractionMatcher.find())
        {
            valor = linha.substring(extractionMatcher.start(), extractionMatcher.end());

            valor = valor.trim();
            Matcher numbersMatcher = padraoNumerico.matcher(valor);
            // Only the first run of digits in each match is kept. A match with no digit makes
            // start() throw IllegalStateException, which leaves this method.
            numbersMatcher.find();
            valor = valor.substring(numbersMatcher.start(), numbersMatcher.end());
            
			// digitosFim is an end index, not a count. For example, "000123450" with begin 2 and
			// end 6 has length 9 > 8, so it becomes "0123".
			if (valor.length() > digitosInicio + digitosFim)
			{
				valor = valor.substring(digitosInicio, digitosFim);
			}


            // With 2 decimals, "012345" becomes "0123.45" right to left or "01.2345" left to
            // right. A value no longer than casaDecimal stays unchanged.
            if (casaDecimal > 0 && valor.length() > casaDecimal)
            {
                if (decimalRightToLeft)
                {
                    valor = valor.substring(0, valor.length() - casaDecimal) + "." + valor.substring(valor.length() - casaDecimal);
                }
                else
                {
                    valor = valor.substring(0, casaDecimal) + "." + valor.substring(casaDecimal, valor.length());
                }
            }

            try
            {
                // A value that does not parse is skipped after its stack trace is printed.
                numeros.add(Double.parseDouble(valor.replace(",", ".")));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Matching restarts on the remainder, so ^ also matches at the start of what is left.
            linha = linha.substring(extractionMatcher.end());

            extractionMatcher = padraoExtracao.matcher(linha);
        }

        return numeros;
    }

    @Override
    public String recuperarProtocolo() {
        return "Outra - serial";
    }

    public void hasLog(boolean hasLog)
    {
        this.hasLog = hasLog;
    }


}
