package br.com.meldaria.modelcore.facades;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fonte das definições das tabelas estáticas (mgeAnexos, MGEReport...): a configuração gravada pelo usuário
 * ou, sem ela, a definição do recurso br/com/meldaria/modelcore/facades/tabelas/&lt;nome&gt;.xml.
 */
public class DWFTableDSStaticFacade extends DWFTableDSFacade {

	/**
	 * Null para uma tabela sem definição.
	 */
	public String getTableDefinition(String name, int userId) throws Exception {
		String definicao = super.getTableDefinition(name, userId);
		if (definicao != null) {
			return definicao;
		}
		try (InputStream in = DWFTableDSStaticFacade.class.getResourceAsStream("tabelas/" + name + ".xml")) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
