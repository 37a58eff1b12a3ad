/*
 * Builds the HTML tree view for a hierarchical screen from the screen's control properties.
 * buildCadastroHierarquico reads the field-name properties and loads every record of the
 * configured entity whose code is non-zero. populateNodePaths splits each code into segments by
 * the MASCARA widths to form a TreeNode hierarchy, which TreeNodeCreator renders; the same records
 * then go to the grid. buildMascara formats each node's path with dots between segments, and
 * buildCadastroHierarquicoText serializes the resulting ul to a string.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.xml.ExtendedXmlOutputter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.output.Format;

public class TreeViewBuilder {

    /**
     * Output is compact, with no declaration and no indentation; the charset set on the format and
     * the one used to turn the bytes back into a String must match.
     */
    public static String buildCadastroHierarquicoText(ControleTelaVO controleTelaVO, String idTela) throws Exception {
        Element element = buildCadastroHierarquico(controleTelaVO, idTela);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
        ExtendedXmlOutputter outter = new ExtendedXmlOutputter();
        Format format = Format.getCompactFormat();
        format.setOmitDeclaration(true);
        format.setEncoding("ISO-8859-1");
        format.setIndent("");
        outter.setFormat(format);
        outter.output(element, bout);
        return bout.toString("ISO-8859-1");
    }

    /**
     * Errors are printed and swallowed, so the returned ul always has its class and id but may
     * have no items, for example when idTela is not numeric or MASCARA is missing.
     */
    public static Element buildCadastroHierarquico(ControleTelaVO controleTelaVO, String idTela) {
        Element element = new Element("ul");
        element.setAttribute("class", "tree");
        element.setAttribute("id", new StringBuilder("treeView_").append(idTela).toString());
        try {
            // Missing properties fall back to empty strings.
            String instanciaCampo = controleTelaVO.getPropriedades("INSTANCIACAMPO") != null ? controleTelaVO
                    .getPropriedades("INSTANCIACAMPO").getValor() : "";
            String campoDescricao = controleTelaVO.getPropriedades("CAMPODESCRICAO") != null ? controleTelaVO
                    .getPropriedades("CAMPODESCRICAO").getValor() : "";
            String campoPai = controleTelaVO.getPropriedades("CAMPOPAI") != null ? controleTelaVO.getPropriedades(
                    "CAMPOPAI").getValor() : "";
            String campoGrau = controleTelaVO.getPropriedades("CAMPOGRAU") != null ? controleTelaVO.getPropriedades(
                    "CAMPOGRAU").getValor() : "";
            BigDecimal codTela = new BigDecimal(idTela);
            PropriedadeControleVO propMascara = controleTelaVO.getPropriedades("MASCARA");
            String mascara = null;
            if (propMascara != null) {
                mascara = propMascara.getValor();
                DWFFacade dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
                // The mask is used as an array of segment widths, for example {2, 3} for
                // five-digit codes.
                int[] mask = dwfFacade.getMascaraByParameter(mascara);
                // The records are fetched once and reused for both the tree and the grid.
                Collection naturezas = prepareTreeDataCollection(controleTelaVO, idTela);
                TreeNodeCreator treeNodeCreator = new TreeNodeCreator();
                TreeNodeCreator.TreeNode rootNode = new TreeNodeCreator.TreeNode();
                Iterator ite = naturezas.iterator();
                while (ite.hasNext()){
                    populateNodePaths((DynamicVO)ite.next(), instanciaCampo, mask, rootNode);
                }
                // The root node has no record and no id, so it renders as the open top item whose
                // child list holds the first level.
                treeNodeCreator.appendNode(rootNode, element, codTela, campoPai, campoGrau, instanciaCampo, campoDescricao, true);
                //transfere para o grid
                GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
                grid.buildGrid(naturezas, idTela);
            } else {
                // Thrown inside the try, so the catch below prints it instead of passing it to the
                // caller.
                throw new IllegalStateException("Propriedade mascara é obrigatória - para o tipo treeView");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return element;
    }
    
	/**
	 * Loads the records of the INSTANCIA entity whose INSTANCIACAMPO value is not zero, ordered by
	 * that field; for example, INSTANCIA X and field COD give the condition X.COD <> 0.
	 */
	private static Collection prepareTreeDataCollection(ControleTelaVO controleTelaVO, String idTela) throws Exception{
		String instancia =  controleTelaVO.getPropriedades("INSTANCIA") != null ? controleTelaVO.getPropriedades("INSTANCIA").getValor() : "";
		String instanciaCampo = controleTelaVO.getPropriedades("INSTANCIACAMPO") != null ? controleTelaVO.getPropriedades("INSTANCIACAMPO").getValor() : "";
		String instCampo = new StringBuilder(String.valueOf(instancia)).append(".").append(instanciaCampo).toString();
		FinderWrapper finderWrapper = new FinderWrapper(instancia, null, 
				new StringBuilder(String.valueOf(instCampo)).append(" <> 0").toString(), null);	
		finderWrapper.setMaxResults(-1);
		finderWrapper.setOrderBy(instCampo);
		DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
		return facade.runFinder(finderWrapper);
	}
	
	/**
	 * Walks one record's code down from rootNode one segment at a time, creating any missing nodes
	 * along the way.
	 */
	private static void populateNodePaths(DynamicVO vo, String instanciaCampo, int[] maskBase, TreeNodeCreator.TreeNode rootNode){
		// The total of the segment widths is the code length that the fixed-width cuts expect.
		int maskLen = 0;
		for(int i = 0; i < maskBase.length; i++)
			maskLen += maskBase[i];

		// Codes no longer than maskLen pass through StringUtils.stringZero with maskLen before
		// being cut.
		String fullPath = vo.getProperty(instanciaCampo).toString();
		if(fullPath.length() <= maskLen) {
			fullPath = StringUtils.stringZero(fullPath, maskLen);
		}
		
		int pathIndex = 0;
		TreeNodeCreator.TreeNode curNode = rootNode;
		
		// With mask {2, 3} and code 12003, the segments are 12 and 003, giving node 12 (path 12)
		// and node 003 (path 12.003). For 12000 the second segment parses to 0, so the loop stops
		// after node 12. A non-numeric segment throws NumberFormatException.
		for(int i = 0; i < maskBase.length; i++){
			String nodeId = fullPath.substring(pathIndex, pathIndex + maskBase[i]);
			if(Integer.parseInt(nodeId) <= 0){
				break;
			}
			String path = fullPath.substring(0, pathIndex + maskBase[i]);
			
			TreeNodeCreator.TreeNode node = curNode.getChildById(nodeId);
			// A node keeps the record of the first code that reaches it; because records are
			// ordered by code, 12000 is visited before 12003, so node 12 keeps the 12000 record.
			if(node == null){
				node = new TreeNodeCreator.TreeNode();
				node.setId(nodeId);
				node.setPath(buildMascara(path, maskBase));
				node.setDynamicVO(vo);
				
				curNode.addChild(node);
			}
			pathIndex  += maskBase[i];
			curNode = node;
		}
	}

	/*
	mascara {2, 3}: "00001" -> "00.001"
	*/
	private static String buildMascara(String path, int [] mask){
		// Inserts a dot after each cumulative mask width while text remains beyond it; cont shifts
		// positions for the dots already inserted. With {2, 3}, "01" has no text past width 2 and
		// stays "01", while "01002" becomes "01.002".
		StringBuffer buf = new StringBuffer(path);
		int maskPos = 0;
		int cont = 0;
		for(int i = 0; i < mask.length; i++){
			maskPos += mask[i];
			if(buf.length() - cont > maskPos )
				buf.insert(maskPos + cont, '.');
			cont++;
		}

		return buf.toString();
	}
}
