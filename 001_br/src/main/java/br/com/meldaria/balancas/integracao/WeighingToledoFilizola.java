/*
 * Turns each scale read into a net weight by passing the text, the protocol name and the log flag
 * to ToledoFilizolaHelper. Only for the "Toledo (P3)" protocol does the constructor read the
 * configuration file and give the helper a decimal count.
 */
package br.com.meldaria.balancas.integracao;

import br.com.meldaria.balancas.helper.ToledoFilizolaHelper;

public class WeighingToledoFilizola implements Weighing
{

    private static final String PROTOCOL_TOLEDO_03 = "Toledo (P3)";
    private String protocol;
    private ReadFile readFile;
    protected boolean hasLog;
    private int qtdDecimaisToledo;

    public WeighingToledoFilizola(String protocol)
    {
        this.protocol = protocol;

        if(PROTOCOL_TOLEDO_03.equals(protocol))
        {
            readFile = new ReadFile();
            readFile.lerArquivo();

            // The decimal count falls back to 2 when the configuration gives none.
            qtdDecimaisToledo = (ReadFile.getQtdDecimaisToledo() != null) ? ReadFile.getQtdDecimaisToledo() : 2;
        }
    }

    @Override
    public double processarPeso(String pesoStr) throws Exception
    {
        ToledoFilizolaHelper helper = new ToledoFilizolaHelper(pesoStr, protocol, hasLog);

        if(PROTOCOL_TOLEDO_03.equals(protocol))
            helper.setQtdDecimaisToledo(qtdDecimaisToledo);

        try
        {
            Peso peso = helper.getWeight();
            return peso.getParsedValue(peso.getPesoLiquido());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The exception is printed and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public String recuperarProtocolo() {
        return protocol;
    }

    public void hasLog(boolean hasLog)
    {
        this.hasLog = hasLog;
    }
}
