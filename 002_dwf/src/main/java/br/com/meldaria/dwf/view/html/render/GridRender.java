/*
 * Builds the HTML skeleton for a grid control and fills it with the grid table and its navigator
 * bar. render reads the enclosing screen's control from a thread-local and registers onload
 * scripts with that screen's UtilRender. It then builds a titled div holding an optional toolbar,
 * a result div and a navigator div, and an empty swap div. After that it calls renderGrid to fill
 * the result and navigator divs with escaped table HTML. Last, it calls addDepend to publish the
 * names of dependent fields as a script array.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.xml.TableElement;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.PageContext;

/**
 * WidgetRender para grid.
 */
public class GridRender implements WidgetRender {

    @SuppressWarnings("unchecked")
    public Element render(Renderable renderable) {

        ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        // The toolbar is shown by default; only a "showToolBar" property whose value is not "true"
        // (Boolean.valueOf ignores case) hides it, so "false" or "no" both give false.
        boolean showToolBar = true;
        if (controleTelaVO != null) {
            String toolbar = controleTelaVO.getPropriedades("showToolBar") != null ? controleTelaVO.getPropriedades("showToolBar").getValor() : null;
            showToolBar = (toolbar != null) ? Boolean.valueOf(toolbar).booleanValue() : true;
        }

        GridTelaVO gridTelaVO = (GridTelaVO) controleTelaVO.getSubControle();

        // This number is the suffix of every id built below (grid-N, result-N, navigator-N,
        // main_N, swapDiv_N) and is the grid's key in the onload scripts.
        String numControle = gridTelaVO.getNumeroControleApres().toString();

        String qtdLinhas = gridTelaVO.getQtdLinhas().toString();

        AbstractWidget navigatorGrid = renderable.getComposite("navigatorGrid");

        // The enclosing screen's control comes from a thread-local under this key; its number
        // selects the TelaBean in ScreenSessionCache and the UtilRender that collects onload
        // scripts.
        ControleTelaVO controleTelaVOPai = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
        BigDecimal dsPai = null;
        BigDecimal controlePai = null;
        // Any exception here, such as no control in the thread-local, is printed and leaves
        // controlePai and dsPai null; rendering goes on with those nulls, and addDepend then
        // receives a null dsPai.
        try {
            controlePai = controleTelaVOPai.getNumero();
            dsPai = ScreenSessionCache.getInstance().getTelaBean(controlePai).getEstruturaControle().getInstRootVO().getNumero();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilRender utilRender = UtilRender.getUtilRender(controlePai);
        // With grid 12 under screen control 3, this registers "idsGrid.addPai(12, 3);" and the
        // next line registers "screenMasters.addMaster(12, 3);".
        utilRender.addOnLoadAttribute("idsGrid.addPai(" + numControle + ", " + controlePai + ");");
        utilRender.addOnLoadAttribute("screenMasters.addMaster(" + numControle + ", " + controlePai + ");");

        // These properties are set before navigatorGrid.doRender runs further down, and they are
        // set even when the toolbar is not rendered.
        navigatorGrid.setProperty("nuControle", numControle);
        navigatorGrid.setProperty("qtdLinhas", qtdLinhas);
        navigatorGrid.setProperty("child", new Boolean("true"));

        Element root = new Element("div");
        root.setAttribute("id", "grid-" + numControle);
        root.setAttribute("class", "grid");

        // DS - title
        Element lineTitleDS = new Element("h2");
        lineTitleDS.setAttribute("class", "titleDS");
        lineTitleDS.addContent((String) renderable.getProperty("label"));

        root.addContent(lineTitleDS);

        if (showToolBar) {
            root.addContent(navigatorGrid.doRender());
        }

        Element result = new Element("div");
        result.setAttribute("id", "result-" + numControle);
        result.setAttribute("class", "result");
        result.setAttribute("style", "height: 130px");

        Element navigator = new Element("div");
        navigator.setAttribute("id", "navigator-" + numControle);
        navigator.setAttribute("class", "navigator");

        Element grid = new Element("div");
        grid.setAttribute("id", "main_" + numControle);

        // The result and navigator divs sit inside main_N, and main_N sits inside the root, so
        // renderGrid can fill them later and the returned tree still shows the content.
        grid.addContent(result);
        grid.addContent(navigator);

        root.addContent(grid);

        // div de "lay" de troca entre grid e edição
        Element swapLay = new Element("div");
        swapLay.setAttribute("id", "swapDiv_" + numControle);
        swapLay.setAttribute("class", "swapShow");
        swapLay.setExpandWhenEmpty(true);

        root.addContent(swapLay);

        // The table is filled only after the whole skeleton exists, and addDepend runs last, so
        // its dependency array is registered after the two scripts above.
        renderGrid(renderable, gridTelaVO, result, navigator);
        addDepend(gridTelaVO.getInstancia().getNumero(), dsPai, renderable);

        return root;
    }

    /**
     * Asks the utils facade for the field links between the parent data source and this grid's
     * instance and emits them as a script array. For instance 7 with target fields "a" and "b",
     * the loop writes "var dep7 = [" then "a" with its opening quote, a closing quote and comma,
     * then "b" with its opening quote, and the tail closes it, giving var dep7 = ["a","b"];.
     */
    private void addDepend(BigDecimal numeroInstancia, BigDecimal dsPai, Renderable renderable) {
        try {
            DWFUtilsFacade telaFacade = null;
            Collection ligacoes = null;

            telaFacade = Facade.getUtilsFacade();
            ligacoes = telaFacade.getLigacoes(dsPai, numeroInstancia);

            // When there are no links, no script is registered at all, so no dep variable exists
            // for this instance.
            if (ligacoes == null || ligacoes.size() == 0) {
                return;
            }

            StringBuffer buf = new StringBuffer();

            buf.append("var ");
            buf.append("dep");
            buf.append(numeroInstancia.toString());
            buf.append(" = [");

            LigacaoCampoVO element;
            for (Iterator iter = ligacoes.iterator(); iter.hasNext();) {
                element = (LigacaoCampoVO) iter.next();
                buf.append("\"");
                buf.append(element.getCampoDestino().getNome());
                if (iter.hasNext()) {
                    buf.append("\",");
                }
            }

            buf.append("\"];");

            // The script goes to the UtilRender found through getNumControlePai(renderable), not
            // through the thread-local control read in render.
            UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable)).addOnLoadAttribute(buf.toString());

        } catch (Exception e) {
            // Failures from the facade or the script build are printed and swallowed, so the grid
            // still renders without a dependency array.
            e.printStackTrace();
        }
    }

    /**
     * Efetua o escape de tags html do resultado do tableRender.
     */
    private String htmlScape(String html) {
        // Turns tags into ${lt}/${gt} placeholders and &nbsp; into a space. For example,
        // "<td>&nbsp;</td>" becomes "${lt}td${gt} ${lt}/td${gt}".
        StringBuffer buf = new StringBuffer(html);
        StringUtils.replaceString("<", "${lt}", buf, true);
        StringUtils.replaceString(">", "${gt}", buf, true);
        StringUtils.replaceString("&nbsp;", " ", buf, true);
        return buf.toString();
    }

    /*
     * Renderiza a grid e o navegador (control bar)
     */
    @SuppressWarnings("unchecked")
    private void renderGrid(Renderable renderable, GridTelaVO gridTelaVO, Element result, Element navigator) {
        // Loads this grid's rows from the parent screen's TelaBean and builds the table with the
        // session-scoped GridTableRender. It applies the page size, then fetches the table HTML
        // and the navigator HTML by control number and adds both, escaped, as text.
        PageContext contexto = (PageContext) renderable.getProperty("pageContext");
        TableRenderer render;
        ControleTelaVO controleTelaVOPai = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");

        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        GridTableRender gridTableRender = null;
        try {
            gridTableRender = GridTableRender.getInstance(contexto.getSession());
            TelaBean telaBean = screenSessionCache.getTelaBean(controleTelaVOPai.getNumero());
            BigDecimal numControleApres = gridTelaVO.getNumeroControleApres();
            Collection dados = telaBean.getGridData(numControleApres);

            // The table is built and later read back under the same key, the control number as a
            // string, so buildGrid must run before the two output calls.
            render = gridTableRender.buildGrid(dados, numControleApres.toString());

            TableElement tableElement = render.getTableElement();

            // The row count is applied after the build and before the HTML is fetched; with
            // qtdLinhas 10 the table element gets page size 10.
            tableElement.setPageSize(gridTelaVO.getQtdLinhas().intValue());

            DynamicLog.getLog().info("linhas: " + gridTelaVO.getQtdLinhas());

            String grid = gridTableRender.getGridHtmlOutput(numControleApres.toString());
            String navegador = gridTableRender.getGridHtmlNavgadorOutput(numControleApres.toString());

            result.addContent(htmlScape(grid));
            navigator.addContent(htmlScape(navegador));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
