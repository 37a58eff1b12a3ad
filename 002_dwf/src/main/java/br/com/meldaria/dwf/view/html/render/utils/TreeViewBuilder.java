/*
 * Builds the HTML tree view for a hierarchical register screen from its control properties.
 * buildCadastroHierarquico reads the key, description, parent and level field names plus a mask.
 * It loads the entity's records with a non-zero key, ordered by key, and places each record in a
 * TreeNode tree by splitting its key into mask-sized segments. It then renders the tree into a ul
 * through TreeNodeCreator. The same records are then handed to the grid renderer.
 * buildCadastroHierarquicoText serializes that element to a compact ISO-8859-1 string.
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
     * Omitting the XML declaration and indentation yields a bare fragment, and the bytes are
     * decoded with the same charset they were written in.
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
     * Any exception, including the missing-mask IllegalStateException or a non-numeric idTela, is
     * printed and swallowed. Callers therefore always get the ul, with no items if the failure
     * came before appendNode ran.
     */
    public static Element buildCadastroHierarquico(ControleTelaVO controleTelaVO, String idTela) {
        
        Element result = new Element("ul");

        result.setAttribute("class", "tree");
        result.setAttribute("id", "treeView_" + idTela);
         
        try {
            // Each missing property falls back to an empty string rather than failing.
            String instanciaCampo = controleTelaVO.getPropriedades("INSTANCIACAMPO") != null
                    ? controleTelaVO.getPropriedades("INSTANCIACAMPO").getValor() : "";
            String campoDescricao = controleTelaVO.getPropriedades("CAMPODESCRICAO") != null
                    ? controleTelaVO.getPropriedades("CAMPODESCRICAO").getValor() : "";
            String campoPai = controleTelaVO.getPropriedades("CAMPOPAI") != null ? controleTelaVO.getPropriedades("CAMPOPAI").getValor()
                    : "";
            String campoGrau = controleTelaVO.getPropriedades("CAMPOGRAU") != null
                    ? controleTelaVO.getPropriedades("CAMPOGRAU").getValor() : "";
            BigDecimal codTela = new BigDecimal(idTela);
            PropriedadeControleVO propMascara = controleTelaVO.getPropriedades("MASCARA");
            String mascara = null;
            if (propMascara != null) {
                mascara = propMascara.getValor();
            } else {
                throw new IllegalStateException("Propriedade mascara é obrigatória - para o tipo treeView");
            }
            
            DWFFacade dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
            // Each mask entry is the digit count of one tree level, as populateNodePaths uses it
            // for substring lengths.
            int[] mask = dwfFacade.getMascaraByParameter(mascara);

            Collection naturezas = prepareTreeDataCollection(controleTelaVO, idTela);
                
            TreeNodeCreator treeNodeCreator = new TreeNodeCreator();
            // The root has no id, path or record, so appendNode renders it as an open item with an
            // empty link.
            TreeNodeCreator.TreeNode rootNode = new TreeNodeCreator.TreeNode();
            
            // Records arrive ordered by key, so siblings are inserted, and later displayed, in key
            // order.
            for ( Iterator ite = naturezas.iterator(); ite.hasNext(); ) {
                populateNodePaths((DynamicVO) ite.next(), instanciaCampo, mask, rootNode);
            }

            treeNodeCreator.appendNode(rootNode, result, codTela, campoPai, campoGrau, instanciaCampo, campoDescricao, true);

            GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
            grid.buildGrid(naturezas, idTela);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Queries the INSTANCIA entity for rows whose INSTANCIA.INSTANCIACAMPO is not zero, with max
     * results set to -1 and ordered by that same field.
     */
    private static Collection prepareTreeDataCollection(ControleTelaVO controleTelaVO, String idTela) throws Exception {
        String instancia = controleTelaVO.getPropriedades("INSTANCIA") != null
                ? controleTelaVO.getPropriedades("INSTANCIA").getValor() : "";
        String instanciaCampo = controleTelaVO.getPropriedades("INSTANCIACAMPO") != null
                ? controleTelaVO.getPropriedades("INSTANCIACAMPO").getValor() : "";
        String instCampo = instancia + "." + instanciaCampo;            
        
        FinderWrapper finderWrapper = new FinderWrapper(instancia, null, instCampo + " <> 0", null);
        finderWrapper.setMaxResults(-1);
        finderWrapper.setOrderBy(instCampo);

        DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
        
        return facade.runFinder(finderWrapper);
    }

    /**
     * Walks one record's key down the tree, one mask segment per level, creating missing nodes. A
     * key no longer than the mask total is first passed to StringUtils.stringZero with that total.
     * Example with mask {1,2,2} and full path "10200": segment "1" gives node "1" at path "1";
     * "02" gives child "02" at path "1.02"; "00" parses to 0 and stops the walk. The record
     * therefore lands at depth two.
     */
    private static void populateNodePaths(DynamicVO vo, String instanciaCampo, int[] maskBase,
            TreeNodeCreator.TreeNode rootNode) {
        // Total key length implied by the mask, e.g. 5 for {1,2,2}.
        int maskLen = 0;
        for (int i = 0; i < maskBase.length; i++) {
            maskLen += maskBase[i];
        }

        String fullPath = vo.getProperty(instanciaCampo).toString();
        if ( fullPath.length() <= maskLen) {     
            fullPath = StringUtils.stringZero(fullPath, maskLen);
        }

        int pathIndex = 0;
        TreeNodeCreator.TreeNode curNode = rootNode;

        for (int i = 0; i < maskBase.length; i++) {

            String nodeId = fullPath.substring(pathIndex, pathIndex + maskBase[i]);
            // A zero segment ends the walk, so trailing zero groups place the record at the level
            // above. A non-digit segment makes parseInt throw and aborts the whole build.
            if ( Integer.parseInt(nodeId) <= 0 ) {
                break;
            }
            String path = fullPath.substring(0, pathIndex + maskBase[i]);

            // An existing child is reused, so the first record to reach a node stays its record,
            // and later records only pass through it.
            TreeNodeCreator.TreeNode node = curNode.getChildById(nodeId);
            if (node == null) {
                node = new TreeNodeCreator.TreeNode();
                node.setId(nodeId);
                node.setPath(buildMascara(path, maskBase));
                node.setDynamicVO(vo);
                curNode.addChild(node);
            }

            pathIndex += maskBase[i];
            curNode = node;
        }
    }

    /**
     * Inserts a dot after each mask group that is followed by more characters. Example: "10201"
     * with {1,2,2} gives "1.02.01", while "102" gives "1.02". cont offsets each position by the
     * dots already inserted. Once one group is not followed by more digits, no later group is
     * either.
     */
    private static String buildMascara(String path, int[] mask) {
        StringBuffer buf = new StringBuffer(path);
        int maskPos = 0;
        int cont = 0;
        for (int i = 0; i < mask.length; i++) {
            maskPos += mask[i];
            if (buf.length() - cont > maskPos) {
                buf.insert(maskPos + cont, '.');
            }
            cont++;
        }
        return buf.toString();
    }
}
