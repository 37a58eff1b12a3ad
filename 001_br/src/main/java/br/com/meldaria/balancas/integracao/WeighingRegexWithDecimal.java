/*
 * Reads the weight from scale text with the regex and digit settings stored in the parent's static
 * fields, so the most recently built instance's settings apply to every instance. getWeight
 * returns the weight as text: readCapturedLine takes the first non-blank match, then the digits
 * are cropped and a decimal point is inserted. validaLinha parses each trimmed match as it stands,
 * with no cropping or point insertion, and the inherited processarPeso relies on it.
 */
package br.com.meldaria.balancas.integracao;

import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeighingRegexWithDecimal extends WeighingRegex {
	
	public WeighingRegexWithDecimal(String regexExtracao, int digitosInicio, int digitosFim, int casaDecimal) {
    	super(regexExtracao, digitosInicio, digitosFim, casaDecimal);
    }

    public WeighingRegexWithDecimal(ReadFile readFile) {
        this(readFile.getRegex(), readFile.getBegin(), readFile.getEnd(), ReadFile.getDecimal());
    }

    public WeighingRegexWithDecimal(SnkLocalAppWindowManager.MultBalanca balanca) {
        // The values arrive as strings, so a non-numeric one throws NumberFormatException before
        // the superclass stores any setting.
        this(balanca.getRegexMult(), Integer.parseInt(balanca.getInicioMult()), Integer.parseInt(balanca.getFimMult()), Integer.parseInt(balanca.getDecimalMult()));
    }

    public String getWeight(String capturedLine) {
        capturedLine = readCapturedLine(capturedLine);

        // Cropping happens only when the text is longer than digitosFim. For example, "001234"
        // with digitosInicio 1 and digitosFim 5 becomes "0123".
        if(capturedLine.length() > digitosFim) {
            capturedLine = capturedLine.substring(digitosInicio, digitosFim);
        }

        // With no match the result is "0". With casaDecimal 0 the cropped digits are returned
        // without a point.
        if(StringUtils.isNotEmpty(capturedLine)){
            if (casaDecimal > 0) {
                StringBuilder stringBuilder = new StringBuilder(capturedLine);
                // The point goes casaDecimal places from the right, so "0123" with casaDecimal 2
                // becomes "01.23". A casaDecimal larger than the length gives a negative index and
                // StringIndexOutOfBoundsException.
                stringBuilder.insert(capturedLine.length() - casaDecimal, ".");
                capturedLine = stringBuilder.toString();
            }else
                return capturedLine;
        }else
            return "0";

        return capturedLine;
    }

    public String readCapturedLine(String capturedLine){
        // The pattern is compiled without flags, so "." does not cross line breaks here.
        Pattern padraoExtracao = Pattern.compile(regexExtracao);
        String readedLine;

        Matcher extractionMatcher = padraoExtracao.matcher(capturedLine);
        while (extractionMatcher.find()) {

            readedLine = capturedLine.substring(extractionMatcher.start(), extractionMatcher.end());
            readedLine = readedLine.trim();

            // Whitespace-only matches are skipped, and the search restarts on the text after them.
            if(StringUtils.isNotEmpty(readedLine))
                return readedLine;

            capturedLine = capturedLine.substring(extractionMatcher.end());

            extractionMatcher = padraoExtracao.matcher(capturedLine);
        }

        return "";
    }

    @Override
    public ArrayList<Double> validaLinha(String linha) {
        String valor = null;
        ArrayList<Double> numeros = new ArrayList<>();

        Pattern padraoExtracao = Pattern.compile(regexExtracao);

        Matcher extractionMatcher = padraoExtracao.matcher(linha);
        while (extractionMatcher.find())
        {
            valor = linha.substring(extractionMatcher.start(), extractionMatcher.end());

            valor = valor.trim();


            try
            {
                // A match that is not a number prints its stack trace and is left out of the list.
                numeros.add(Double.parseDouble(valor.replace(",", ".")));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            linha = linha.substring(extractionMatcher.end());

            extractionMatcher = padraoExtracao.matcher(linha);
        }

        
        return numeros;
    }
}
