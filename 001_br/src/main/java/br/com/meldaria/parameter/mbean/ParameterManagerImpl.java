/*
 * Loads one group's parameter declarations from a descriptor, then reads and writes their global
 * values in TSIPAR, in rows with CODUSU 0. load must run first: it sets group and fills the key
 * map that both queries consult. The parameter type, 0 to 4 from ParameterElement, indexes both
 * COLUNAS, which picks the value column, and TIPOS_TSIPAR, which picks the TIPO code stored on
 * insert. Reads go through SQLHelper.linha and writes through SQLHelper.executa, one or two
 * statements per parameter.
 */
package br.com.meldaria.parameter.mbean;

import br.com.meldaria.modelcore.util.SQLHelper;
import br.com.meldaria.parameter.client.ParameterDescriptor;
import br.com.meldaria.parameter.client.ParameterEngineException;
import br.com.meldaria.parameter.xml.ParameterElement;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Parâmetros de um grupo, declarados no descritor &lt;parameters group&gt;, com os valores globais na TSIPAR
 * (CODUSU 0, na coluna do tipo).
 */
public class ParameterManagerImpl {
	/**
	 * Parallel arrays indexed by type: INTEGER 0 maps to "I" and column INTEIRO, through to
	 * BOOLEAN 4, which maps to "L" and LOGICO. Reordering either array breaks the mapping.
	 */
	private static final String[] TIPOS_TSIPAR = { "I", "F", "T", "D", "L" };
	private static final String[] COLUNAS = { "INTEIRO", "NUMDEC", "TEXTO", "DATA", "LOGICO" };

	private String group;
	/**
	 * Insertion order keeps descriptors in declaration order; a repeated key replaces the earlier
	 * declaration but keeps its position.
	 */
	private final Map<String, ParameterElement> parametros = new LinkedHashMap<String, ParameterElement>();

	public void load(InputStream in) throws Exception {
		Element raiz = new SAXBuilder().build(in).getRootElement();
		group = raiz.getAttributeValue("group");
		for (Iterator it = raiz.getChildren("parameter").iterator(); it.hasNext();) {
			ParameterElement parametro = new ParameterElement((Element) it.next());
			parametros.put(parametro.getKey(), parametro);
		}
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Parâmetros do módulo com o valor global; sem linha na TSIPAR, lógico é falso e texto vazio.
	 */
	public Collection<ParameterDescriptor> getParameterDescriptors(String modulo) throws Exception {
		Collection<ParameterDescriptor> descritores = new ArrayList<ParameterDescriptor>();
		for (ParameterElement parametro : parametros.values()) {
			if (modulo.equals(parametro.getModule())) {
				int tipo = parametro.getType();
				// The column name is concatenated into the SQL, but it comes only from COLUNAS
				// through the type; the key is bound as a parameter. Only the first column of the
				// first row is used.
				Object[] linha = SQLHelper.linha("SELECT " + COLUNAS[tipo] + " FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0", parametro.getKey());
				Object valor = linha == null ? null : linha[0];
				if (tipo == ParameterElement.BOOLEAN) {
					// Any value other than "S", including the null from a missing row, becomes
					// false.
					valor = Boolean.valueOf("S".equals(valor));
				} else if (tipo == ParameterElement.TEXT && valor == null) {
					valor = "";
				}
				descritores.add(new ParameterDescriptor(parametro, valor));
			}
		}
		return descritores;
	}

	/**
	 * Grava os valores globais dados em texto por chave (lógico "S"/"N"; data dd/MM/yyyy), criando as linhas que
	 * faltam.
	 */
	public void updateGlobalValues(Map valores) throws Exception {
		for (Iterator it = valores.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			ParameterElement parametro = parametros.get(e.getKey());
			if (parametro == null) {
				throw new ParameterEngineException("Parâmetro desconhecido no grupo " + group + ": " + e.getKey());
			}
			int tipo = parametro.getType();
			String texto = (String) e.getValue();
			Object valor;
			try {
				// For boolean, "S" or "true" store "S" and anything else, null included, stores
				// "N". Text is stored exactly as given.
				valor = tipo == ParameterElement.INTEGER || tipo == ParameterElement.NUMBER ? BigDecimalUtil.valueOf(texto)
						: tipo == ParameterElement.DATE ? TimeUtils.buildTimestamp(texto)
						: tipo == ParameterElement.BOOLEAN ? ("S".equals(texto) || "true".equals(texto) ? "S" : "N") : texto;
			} catch (IllegalArgumentException ex) {
				// Only IllegalArgumentException, which includes NumberFormatException, is turned
				// into this message; other failures propagate unchanged.
				throw new ParameterEngineException("Valor inválido para o parâmetro " + parametro.getKey() + ": " + texto);
			}
			// Example: "10.5" and also "10.0" have scale 1 and are rejected, while "10" has scale
			// 0 and passes. A null value skips the check.
			if (tipo == ParameterElement.INTEGER && valor != null && ((BigDecimal) valor).scale() > 0) {
				throw new ParameterEngineException("O parâmetro " + parametro.getKey() + " aceita só números inteiros.");
			}
			// Update first; a count of 0 means no global row exists, so one is inserted with the
			// description (empty becomes null), the TIPO code and the module. Entries before a
			// failing one have already been executed.
			if (SQLHelper.executa("UPDATE TSIPAR SET " + COLUNAS[tipo] + " = ? WHERE CHAVE = ? AND CODUSU = 0", valor, parametro.getKey()) == 0) {
				SQLHelper.executa("INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, MODULO, " + COLUNAS[tipo] + ") VALUES (?, 0, ?, ?, ?, ?)",
						parametro.getKey(), StringUtils.getEmptyAsNull(parametro.getDescription()), TIPOS_TSIPAR[tipo], parametro.getModule(), valor);
			}
		}
	}
}
