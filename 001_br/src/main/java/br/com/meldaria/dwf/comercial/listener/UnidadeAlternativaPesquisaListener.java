/*
 * Supplies the unit-of-measure choices for a product search: visitMetadata adds a QUANTIDADE
 * column, and loadCustomData returns one row per unit with its conversion quantity. The product
 * code comes from the criterion's literal parameters, so the search must be run with them set.
 */
package br.com.meldaria.dwf.comercial.listener;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class UnidadeAlternativaPesquisaListener implements PesquisaSP.PesquisaListener
{
  public void beforeLoad(CriterioPesquisa criterio)
    throws Exception
  {
  }
  
  public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio)
    throws Exception
  {
  }
  
  public void visitMetadata(Collection<FieldMetadata> fieldsMetadata)
    throws Exception
  {
    DWFUtilsFacade utilsFacade = ServiceUtils.getDWFUtilsFacade();
    FieldMetadata field = utilsFacade.getCampo("VolumeAlternativo", "QUANTIDADE");
    field.setDescription(field.getDescription());
    
    fieldsMetadata.add(field);
  }
  
  public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio)
    throws Exception
  {
    DWFCRUDFacade crudFacade = null;
    
    
    Collection<DynamicVO> result = new ArrayList();
    // Without parameters there is no product code to bind, so the load fails instead of running
    // the query.
    if (criterio.getLiteralCriterioParameters().isEmpty()) {
      throw new IllegalStateException("Erro interno: UnidadeAlternativaPesquisaListener precisa de LiteralCriterioParameters");
    }
    crudFacade = (DWFCRUDFacade)ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
    

    StringBuffer sqlBuffer = new StringBuffer();
    // The first half returns the product's own base unit with quantity 1.0.
    sqlBuffer.append("SELECT VOL.CODVOL ");
    sqlBuffer.append("  , VOL.DESCRVOL ");
    sqlBuffer.append("  , 1.0  AS QTD ");
    sqlBuffer.append(" FROM TGFVOL VOL ");
    sqlBuffer.append(" WHERE EXISTS( SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = ? AND PRO.CODVOL = VOL.CODVOL ) ");
    

    sqlBuffer.append(" UNION ");
    

    // The second half adds active alternative units: a null quantity counts as 1, 'D' gives the
    // reciprocal, and anything else gives the quantity itself, so 12 with 'D' becomes about 0.0833
    // and 12 otherwise stays 12.
    sqlBuffer.append(" SELECT DISTINCT VOL.CODVOL ");
    sqlBuffer.append(" , VOL.DESCRVOL AS LOONOME ");
    sqlBuffer.append(" , CASE WHEN VOA.QUANTIDADE IS NULL THEN 1 WHEN VOA.DIVIDEMULTIPLICA = 'D' THEN 1/VOA.QUANTIDADE ELSE VOA.QUANTIDADE END AS QTD ");
    sqlBuffer.append(" FROM TGFVOL VOL ");
    sqlBuffer.append("   , TGFVOA VOA ");
    sqlBuffer.append(" WHERE VOA.CODPROD = ? ");
    sqlBuffer.append("   AND VOA.ATIVO = 'S' ");
    sqlBuffer.append("   AND VOA.CODVOL = VOL.CODVOL ");
    sqlBuffer.append(" ORDER BY 1 ");
    


    Collection<Object> params = new ArrayList();
    // Only the first two parameters are kept and bound in order, one to each half's product-code
    // placeholder.
    for (Object criteria : criterio.getLiteralCriterioParameters()) {
      params.add(criteria);
      if (params.size() == 2) {
        break;
      }
    }
    Collection<Object[]> unidades = crudFacade.runNativeSelect(sqlBuffer.toString(), params, 0);
    // When no rows come back, the empty list is returned.
    if (!unidades.isEmpty())
    {
      DynamicVO baseVO = 
        EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Volume");
      
      Iterator<Object[]> ite = unidades.iterator();
      while (ite.hasNext())
      {
        Object[] unidade = ite.next();
        

        // Each row is a clone of the default Volume value object, and columns map by position:
        // CODVOL, DESCRVOL, then the computed QTD stored as the transient QUANTIDADE property.
        DynamicVO dynamicVO = baseVO.buildClone();
        dynamicVO.setAceptTransientProperties(Boolean.valueOf(true));
        dynamicVO.setProperty("CODVOL", unidade[0]);
        dynamicVO.setProperty("DESCRVOL", unidade[1]);
        dynamicVO.setProperty("QUANTIDADE", unidade[2]);
        
        result.add(dynamicVO);
      }
      return result;
    }
    return result;
  }
}
