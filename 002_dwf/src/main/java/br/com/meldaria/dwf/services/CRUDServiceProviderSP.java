/*
 * Serves loadRecords for one entity. It resolves the root entity name to a table through TDDINS
 * and builds a SELECT over the requested field names. An optional criteria expression becomes the
 * WHERE clause, and its parameter texts are bound in order. The result is appended to the response
 * body as "entities", holding a metadata block with the field names, one "entity" per row with
 * children f0, f1…, and a total count.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.modelcore.util.SQLHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Carga de registros de uma entidade (dataSet rootEntity, campos de entity/field e critério com parâmetros), como a
 * pesquisa de destinatários do visualizador de PDF pede: responseBody/entities com metadata e um entity por linha
 * (f0, f1...).
 */
public class CRUDServiceProviderSP {

	public void loadRecords(ServiceContext ctx) throws Exception {
		Element dataSet = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dataSet");
		// A missing TDDINS row means the instance name is unknown, and the request fails before
		// any SQL is built.
		Object[] tabela = SQLHelper.linha("SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?", dataSet.getAttributeValue("rootEntity"));
		if (tabela == null) {
			throw new Exception("Entidade não encontrada: " + dataSet.getAttributeValue("rootEntity"));
		}
		Element metadata = new Element("fields");
		StringBuilder sql = new StringBuilder();
		for (Object o : dataSet.getChild("entity").getChildren("field")) {
			String campo = ((Element) o).getAttributeValue("name");
			// Only word characters are accepted, so "CODPROD" passes while "P.CODPROD" or "A B" is
			// rejected.
			if (!campo.matches("\\w+")) {
				throw new Exception("Campo inválido: " + campo);
			}
			// The first field opens the SELECT and each later one is prefixed with a comma. Column
			// order follows field order, so f0 is always the first requested field.
			sql.append(sql.length() == 0 ? "SELECT " : ", ").append(campo);
			metadata.addContent(new Element("field").setAttribute("name", campo));
		}
		sql.append(" FROM ").append(tabela[0]);
		List<Object> parametros = new ArrayList<Object>();
		Element criterio = dataSet.getChild("criteria");
		if (criterio != null) {
			String expressao = criterio.getChildText("expression");
			if (expressao.contains(";") || expressao.contains("--")) {
				throw new Exception("Critério inválido.");
			}
			// For example, "ignorecase(this.NOMEPROD) like ?" becomes "UPPER(NOMEPROD) like ?".
			// The ignorecase match is case-insensitive, but "this." is removed only as written.
			sql.append(" WHERE ").append(expressao.replace("this.", "").replaceAll("(?i)ignorecase\\(", "UPPER("));
			for (Object p : criterio.getChildren("parameter")) {
				// Each parameter is bound as text in document order, matching the order of the '?'
				// marks in the expression.
				parametros.add(((Element) p).getText());
			}
		}
		Element entities = new Element("entities");
		entities.addContent(new Element("metadata").addContent(metadata));
		List<Object[]> linhas = SQLHelper.linhas(sql.toString(), parametros.toArray());
		for (Object[] linha : linhas) {
			Element entity = new Element("entity");
			for (int i = 0; i < linha.length; i++) {
				// A null column yields an empty element rather than a missing one, so positions
				// f0…fn stay aligned with the metadata.
				entity.addContent(new Element("f" + i).setText(linha[i] == null ? null : linha[i].toString()));
			}
			entities.addContent(entity);
		}
		entities.setAttribute("total", String.valueOf(linhas.size()));
		ctx.getBodyElement().addContent(entities);
	}
}
