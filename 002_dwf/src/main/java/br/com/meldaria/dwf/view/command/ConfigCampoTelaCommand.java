/*
 * Returns a screen's field configuration for the client's field configurator. execute parses the
 * screen code, asks the session's screen facade for the field settings and sends them, sorted,
 * under "confCampos". The sort puts visible fields first by form index and hidden ones after them
 * by description. buildCampos builds FieldConfig objects from child controls with a random index
 * and visibility, logging each one.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.util.FieldConfig;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpSession;

public class ConfigCampoTelaCommand implements Command {

  /**
   * For each child control the form index is drawn uniformly from 0 to 99 and visibility from a
   * coin flip; the result keeps the input order.
   */
  public static Collection buildCampos(Collection campos) {

    Collection camposRet = new ArrayList();
    Random rand = new Random();
    for (Iterator iter = campos.iterator(); iter.hasNext();) {
      ControleFilhoVO element = (ControleFilhoVO) iter.next();
      ControleTelaVO controleTelaVO = element.getControle();
      FieldConfig field = new FieldConfig(controleTelaVO);
      field.setFormIndex(rand.nextInt(100));
      field.setVisible(rand.nextBoolean());

      DynamicLog.getLog().info("campo gerado: "+ field.getDescription() + " ind: "+ field.getFormIndex()+" visivel: "+ field.isVisible());
      camposRet.add(field);

    }

    return camposRet;
  }

  public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
    String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
    AbstractCommandResponse commandResponse = new CommandResponseImpl();
    DynamicLog.getLog().info("executando configurador de grid...");
    // A null or empty idTela fails before any facade call; non-numeric text fails in the parse
    // below.
    if (idTela == null) {
      throw new CommandException("ID de tela não informado.");
    }

    BigDecimal codigoTela = null;

    try {
      codigoTela = new BigDecimal(idTela);
    } catch (Exception e) {
    	e.printStackTrace();
      throw new CommandException("id da tela não informado ou inválido.");
    }

    HttpSession session = ctx.getRequest().getSession();
    DWFFacade dwfFacade = null;

    try {

      dwfFacade = Facade.getTelaFacade(session);
      // The elements must be FieldConfig objects, since the sort in buildRetornoConf casts each
      // one.
      Collection campos = dwfFacade.getConfiguracaoCampos(codigoTela, false);

      Collection conf = buildRetornoConf(campos);

      Map ret = new HashMap();
      ret.put("confCampos", conf);
      commandResponse.addData(ret);
      return commandResponse;
    } catch (Exception e) {
      // Wraps any facade or sort failure with the original exception as its cause.
      CommandException commandException = new CommandException();
      commandException.initCause(e);
      throw commandException;
    }
  }

  /**
   * Sorts a copy, so the facade's collection keeps its order. Visible fields come first, ordered
   * by form index; hidden ones follow, ordered by description ignoring case. Example: visible
   * indexes 5 and 2 plus hidden "Nome" and "codigo" give 2, 5, "codigo", "Nome".
   */
  private Collection buildRetornoConf(Collection campos) {
    Collection ret = new ArrayList(campos);

    Collections.sort((List) ret, new Comparator() {
      public int compare(Object o1, Object o2) {
        FieldConfig cfgA = (FieldConfig) o1;
        FieldConfig cfgB = (FieldConfig) o2;

        int result = 0;

        if (cfgA.isVisible()) {
          if (cfgB.isVisible()) {
            // Equal indexes return 0, and Collections.sort is stable, so such fields keep their
            // input order.
            result = cfgA.getFormIndex() - cfgB.getFormIndex();
          } else {
            result = -1;
          }
        } else {
          if (!cfgB.isVisible()) {
            result = cfgA.getDescription().compareToIgnoreCase(cfgB.getDescription());
          } else {
            result = 1;
          }
        }

        return result;
      }
    });

    return ret;
  }

}
