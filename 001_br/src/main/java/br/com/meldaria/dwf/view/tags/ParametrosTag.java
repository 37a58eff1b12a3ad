/*
 * Renders a report-parameter form as a nested document inside a JSP page, taking its fields from a
 * collection of ParametroTagBean stored under the session attribute "parametrosTag". doStartTag
 * registers a client-side screen named Constants.IDENT_PARAM_TELA, opens the document and a
 * vertical field panel, and writes one field per bean plus Ok and Cancel buttons. The tag body is
 * then included inside the open field panel, and doEndTag closes the panel and then the document.
 * initDocument rebuilds the shared document and panels on every start.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.ParametroTagBean;
import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.DWFTagFactory;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ParametrosTag extends BodyTagSupport
{
   private DocumentTag document;

   private PanelTag panelTagBotoes;

   private PanelTag panelTagCP;

   private int id = 0;

   public ParametrosTag()
   {
      super();
   }

   @Override
   public int doEndTag() throws JspException
   {
      try
      {
         panelTagCP.doEndTag();

         document.doEndTag();
      } catch (Exception e)
      {
         writeException(e);
      }

      return EVAL_PAGE;
   }

   @Override
   public int doStartTag() throws JspException
   {
      initDocument();

      String idTela = pageContext.getRequest().getParameter("idTela");
      String codRel = pageContext.getRequest().getParameter("codRel");
      DynamicLog.getLog().info("idTela: " + idTela);

      // idTela is only checked for presence; it is not parsed here.
      if (StringUtils.getEmptyAsNull(idTela) == null)
      {
         throw new JspException("idTela deve ser informado.");
      }

      // Prefers the main session from MgeContext and falls back to the thread-bound session when
      // none is found.
      HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());

      if (mgeSession == null)
      {
         mgeSession = ThreadLocalWrapper.getSession();
      }

      try
      {
         // If the attribute is absent this is null and size() throws, which the generic catch
         // wraps in a JspException.
         Collection paramBean = (Collection) mgeSession.getAttribute("parametrosTag");

         // The script's field names and the field tags both come from this one collection. A
         // non-numeric codRel makes buildScript throw NumberFormatException, which is reported as
         // "id da tela inválido.".
         criaScript(idTela, paramBean.size(), codRel);

         document.doStartTag();
         panelTagCP.doStartTag();

         criaTags(paramBean);

         return EVAL_BODY_INCLUDE;
      } catch (NumberFormatException e)
      {
         throw new JspException("id da tela inválido.");
      } catch (Exception e)
      {
         e.printStackTrace();
         throw new JspException(e);
      }
   }

   /**
    * Builds the screen script with an empty first slot and names P0..P(n-1); for 2 beans the list
    * is ["","P0","P1"]. The delete removes the trailing comma, or with no beans the comma after
    * the empty slot.
    */
   private String buildScript(int tam, String codRel)
   {
      StringBuffer js = new StringBuffer();

      js.append("screens.addScreen('" + Constants.IDENT_PARAM_TELA + "'");
      js.append(", new Widget.Screen('" + Constants.IDENT_PARAM_TELA + "',");
      js.append(" [\"\",");

      for (int i = 0; i < tam; i++)
      {
         js.append("\"P" + Integer.toString(i) + "\",");
      }
      js.delete(js.length() - 1, js.length());

      // With codRel "42" the options become codRel: 42 and idFiltro: 42; with no codRel, idFiltro
      // is null.
      if (StringUtils.getEmptyAsNull(codRel) != null)
      {
         // codRel entra no script sem aspas, por isso só é aceito valor numérico
         new BigDecimal(codRel);

         js.append("], {onSend: closeFilterParam, codRel: " + codRel + ",paramTela:true, idFiltro:"
            + codRel + " }));");

      } else
      {
         js.append("], {onSend: closeFilterParam, paramTela:true, idFiltro:null}));");

      }

      return js.toString();
   }

   private void criaScript(String codTela, int sizeParam, String codRel)
   {
      String script = buildScript(sizeParam, codRel);
      DynamicLog.getLog().info("scrip>: " + script);
      document.setIdentificador(Constants.IDENT_PARAM_TELA);
      document.setScript(script);
   }

   /**
    * Creates one field tag per bean, typed, labelled and identified from the bean, with no label
    * width passed.
    */
   private void criaTags(Collection parametros) throws Exception
   {
      for (Iterator iter = parametros.iterator(); iter.hasNext();)
      {

         ParametroTagBean paramBean = ((ParametroTagBean) iter.next());
         AbstractTag tagCampo = DWFTagFactory.getSingleton().getTag("CP", paramBean.getType());

         tagCampo.setLabel(paramBean.getLabel());
         tagCampo.setId(paramBean.getId());

         tagCampo.setParent(panelTagCP);
         tagCampo.doStartTag();
         tagCampo.doEndTag();
      }

      // botoes
      panelTagBotoes.setParent(panelTagCP);
      panelTagBotoes.doStartTag();

      AbstractTag botao = DWFTagFactory.getSingleton().getTag("BT");
      botao.setLabel("Ok");
      // Sends the screen registered by buildScript to 'viewMGEReport'.
      botao
         .setOnclick("javascript:screens.getScreen('" + Constants.IDENT_PARAM_TELA
            + "').send('viewMGEReport');");

      botao.setId("botaoFiltroParm");

      botao.setParent(panelTagBotoes);
      botao.doStartTag();
      botao.doEndTag();

      AbstractTag cancel = DWFTagFactory.getSingleton().getTag("BT");
      cancel.setLabel("Cancelar");
      cancel.setId("botaoFiltroCancelar");

      cancel.setOnclick("javascript:$('filterModal').modal.hide()");

      cancel.setParent(panelTagBotoes);
      cancel.doStartTag();
      cancel.doEndTag();

      panelTagBotoes.doEndTag();
   }

   /**
    * Builds fresh tags on each start: a child document that shows its body, a vertical field panel
    * under it, and a horizontal button panel whose parent is set in criaTags.
    */
   private void initDocument() throws JspException
   {
      document = new DocumentTag();
      document.setPageContext(pageContext);
      document.setShowBody(Boolean.TRUE);
      document.setIsChild(Boolean.TRUE);

      panelTagCP = new PanelTag();
      panelTagCP.setOrientation("V");
      panelTagCP.setId("paramCampos");
      panelTagCP.setParent(document);

      panelTagBotoes = new PanelTag();
      panelTagBotoes.setOrientation("H");
      panelTagBotoes.setId("paramBotoes");
   }

   private void writeException(Exception e)
   {
      JspWriter writer = pageContext.getOut();

      StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));

      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      e.printStackTrace(new PrintWriter(writer));

      try
      {
         writer.write(new String(bout.toByteArray()));
         e.printStackTrace();
      } catch (IOException e1)
      {
         e1.printStackTrace();
      }
   }

}
