/*
 * Answers a product's unit-of-measure lookup with its main unit at factor 1 plus each active
 * alternative unit with its conversion factor. visitMetadata adds the QUANTIDADE field of
 * VolumeAlternativo so the extra column has metadata. loadCustomData runs a native UNION query
 * bound with the criterion's literal parameters and turns each row into a clone of a default
 * Volume value object holding CODVOL, DESCRVOL and QUANTIDADE.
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

public class UnidadeAlternativaPesquisaListener implements PesquisaSP.PesquisaListener {

	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {

	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		// Field metadata is taken from VolumeAlternativo, matching the QUANTIDADE property set on
		// each row in loadCustomData.
		DWFUtilsFacade utilsFacade = ServiceUtils.getDWFUtilsFacade();
		FieldMetadata field = utilsFacade.getCampo("VolumeAlternativo", "QUANTIDADE");
		field.setDescription(field.getDescription()); 
		fieldsMetadata.add(field);
	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {
		DWFCRUDFacade crudFacade = null;
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();
		Collection unidades = null;

		// The query has two placeholders, both product codes (TGFPRO then TGFVOA), so the literal
		// parameters must supply both values in that order.
		if (criterio.getLiteralCriterioParameters().isEmpty()) {
			throw new IllegalStateException("Erro interno: UnidadeAlternativaPesquisaListener precisa de LiteralCriterioParameters");
		}

		crudFacade	= (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();

		//Buscar as unidades de volumes do produto, tanto da TGFPRO quanto da TGFVOA.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT VOL.CODVOL ");
		sqlBuffer.append("  , VOL.DESCRVOL ");
		// The product's own unit from TGFPRO always gets factor 1.0.
		sqlBuffer.append("  , 1.0  AS QTD ");
		sqlBuffer.append(" FROM TGFVOL VOL ");
		sqlBuffer.append(" WHERE EXISTS( SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = ? AND PRO.CODVOL = VOL.CODVOL ) ");
		sqlBuffer.append(" UNION ");
		sqlBuffer.append(" SELECT DISTINCT VOL.CODVOL ");
		sqlBuffer.append(" , VOL.DESCRVOL AS LOONOME ");
		// Factor rule: 1 when no quantity is set; with DIVIDEMULTIPLICA 'D' the reciprocal, so
		// QUANTIDADE 12 gives 1/12; otherwise the quantity itself, so 12 gives 12.
		sqlBuffer.append(" , CASE WHEN VOA.QUANTIDADE IS NULL THEN 1 WHEN VOA.DIVIDEMULTIPLICA = 'D' THEN 1/VOA.QUANTIDADE ELSE VOA.QUANTIDADE END AS QTD ");
		sqlBuffer.append(" FROM TGFVOL VOL ");
		sqlBuffer.append("   , TGFVOA VOA ");
		sqlBuffer.append(" WHERE VOA.CODPROD = ? ");
		sqlBuffer.append("   AND VOA.ATIVO = 'S' ");
		sqlBuffer.append("   AND VOA.CODVOL = VOL.CODVOL ");
		// Sorts the combined rows by the first column, CODVOL.
		sqlBuffer.append(" ORDER BY 1 ");

		// Each row comes back as an Object[] in select order: unit code, description, factor.
		unidades = crudFacade.runNativeSelect(sqlBuffer.toString(), criterio.getLiteralCriterioParameters(), 0);

		if (!unidades.isEmpty()) {
			// The default Volume object is built once and cloned per row, so each result gets its
			// own instance.
			DynamicVO baseVO = EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Volume");

			for (Iterator ite = unidades.iterator(); ite.hasNext();) {
				Object[] unidade = (Object[]) ite.next();
				DynamicVO dynamicVO = baseVO.buildClone();
				// Transient properties are enabled on each clone before the three values are set
				// on it.
				dynamicVO.setAceptTransientProperties(true);
				dynamicVO.setProperty("CODVOL", unidade[0]);
				dynamicVO.setProperty("DESCRVOL", unidade[1]);
				dynamicVO.setProperty("QUANTIDADE", unidade[2]);
				result.add(dynamicVO);
			}
		}
		return result;
	}
}
