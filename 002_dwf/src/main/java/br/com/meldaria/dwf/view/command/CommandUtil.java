/*
 * Static helpers shared by the grid commands: reading the data source number, building row ids
 * that count across pages, turning a dotted mask into level lengths, and keeping the grid's
 * selected row in step with the screen bean's current record. removeLinhaGrid deletes the current
 * record from the table data and picks a neighbour as the new current record. It then re-renders
 * the grid and marks that row through marcaLinhaCorrente.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringTokenizer;

public class CommandUtil {

	public static BigDecimal getNroDs(Map data) throws Exception {
		// A missing or non-numeric nroDs throws to the caller.
		return new BigDecimal((String) data.get("nroDs"));
	}

    public static String buildIDRowGrid(TableRenderer tableRenderer, String codTela, int linha){

    	// Pages are counted from 1, so the id is an index over the whole data set: page 3, page
    	// size 20 and row 5 give 45 and the id "tela:123_45".
    	int idLinha = (tableRenderer.getCurrentPage()-1)*tableRenderer.getTableElement().getPageSize()+linha;

      return "tela:" + codTela + "_" + idLinha;
    }

    public static int[] buildMascaraNatureza(String mascara)
    {
      int cont = 0;
      // Both backslash and dot split levels, and any text after ";" in a level is ignored.
      // Example: "99.999;x.9" gives [2, 3, 1, 0]; unused slots stay 0.
      StringTokenizer tok = new StringTokenizer(mascara, "\\.");
      int[] mask = new int[4];
      while (tok.hasMoreTokens())
      {
        String maskN1 = tok.nextToken();
        if (maskN1.indexOf(";") > -1) {
          maskN1 = maskN1.substring(0, maskN1.indexOf(";"));
        }
        mask[(cont++)] = maskN1.length();
      }
      return mask;
    }

    public static void marcaLinhaCorrente(AbstractCommandResponse commandResponse, TelaBean telaBean, TableRenderer tableRenderer) throws Exception{

    	// With no current record, the first row of the current page is marked.
    	DynamicVO dynamicVO = telaBean.getDynamicVO();
    	int currentRow = 0;

    	if (dynamicVO != null){
    		currentRow = tableRenderer.setCurrentRow(dynamicVO.getPrimaryKey());
    	}

    	// setCurrentRow gives the row within its page; the renderer selects by the index in the data set.
    	tableRenderer.setSelectedRow(currentRow < 0 ? -1 : (tableRenderer.getCurrentPage()-1)*tableRenderer.getTableElement().getPageSize()+currentRow);

    	String rowIdGrid = buildIDRowGrid(tableRenderer, telaBean.getCodigoTela().toString(), currentRow);

    	// The client key is "posicionarLinha-Tela:" plus the screen code.
    	commandResponse.addData("posicionarLinha-Tela:" + telaBean.getCodigoTela().toString(), rowIdGrid);
    }

    public static void removeLinhaGrid(AbstractCommandResponse commandResponse, BigDecimal codTela, TelaBean telaBean) throws Exception{
    	DynamicVO dynamicVO = telaBean.getDynamicVO();
    	GridTableRender gridTableRender =  GridTableRender.getInstance(ThreadLocalWrapper.getSession());
    	TableRenderer tableRenderer = gridTableRender.getTableRender(codTela.toString());
    	TableData tableData = tableRenderer.getTableData();

        // The index is taken before removal so the neighbour can be found afterwards.
        int indexLine = tableData.getRowIndexById(dynamicVO.getPrimaryKey());


        tableData.removeById(dynamicVO.getPrimaryKey());

        // Removing the last row steps back one: with 5 rows, removing index 4 leaves 4 rows and
        // index 3 becomes current. Removing the only row gives -1 and no current record.
        if (indexLine > tableData.size()-1){
        	indexLine--;
        }

        if (indexLine > -1){
        	DynamicVO voCorrente =  (DynamicVO) tableData.getRowByIndex(indexLine);
        	telaBean.setDynamicVO(voCorrente);
        } else {
        	telaBean.setDynamicVO(null);
        }

        commandResponse.addData(gridTableRender.buildGridCommandRet(codTela.toString()));

        CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, tableRenderer);

    }
}
