package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.SQLHelper;

import java.util.Iterator;

/**
 * Consultas ao dicionário por nome de entidade. Uma entidade em árvore marca, nas propriedades de um campo
 * da sua tabela (TDDPCO), o parâmetro da máscara do código ("parametroMascara", nome do parâmetro) ou o campo
 * que guarda o caminho do registro ("campoPath" = 'S').
 */
public class DataDictionaryUtils {

	/**
	 * Campo da entidade de nome dado (sem distinguir maiúsculas), ou null.
	 */
	public static FieldMetadata getFieldMetadata(String entidade, String nomeCampo) throws Exception {
		for (Iterator it = new DWFUtilsFacade().getCampos(entidade, true).iterator(); it.hasNext();) {
			FieldMetadata campo = (FieldMetadata) it.next();
			if (campo.getName().equalsIgnoreCase(nomeCampo)) {
				return campo;
			}
		}
		return null;
	}

	/**
	 * Parâmetro da máscara do código da entidade em árvore, ou null se a entidade não é hierárquica.
	 */
	public static String getMaskParameterByEntity(String entidade) throws Exception {
		Object[] linha = propriedadeEntidade(entidade, "parametroMascara");
		return linha == null ? null : (String) linha[1];
	}

	/**
	 * Campo que guarda o caminho dos registros da entidade em árvore, ou null.
	 */
	public static String getPathFieldByEntity(String entidade) throws Exception {
		Object[] linha = propriedadeEntidade(entidade, "campoPath");
		return linha == null || !"S".equals(linha[1]) ? null : (String) linha[0];
	}

	private static Object[] propriedadeEntidade(String entidade, String propriedade) throws Exception {
		return SQLHelper.linha("SELECT C.NOMECAMPO, CAST(P.VALOR AS VARCHAR(4000)) FROM TDDPCO P JOIN TDDCAM C ON C.NUCAMPO = P.NUCAMPO"
				+ " JOIN TDDINS I ON I.NOMETAB = C.NOMETAB WHERE I.NOMEINSTANCIA = ? AND P.NOME = ? ORDER BY C.NUCAMPO", entidade, propriedade);
	}

	/**
	 * Opção (TDDOPC) de valor dado do campo da tabela, ou null.
	 */
	public static FieldOption getFieldOptionPorValor(String nomeTabela, String nomeCampo, String valor) throws Exception {
		Object[] linha = SQLHelper.linha("SELECT O.VALOR, O.OPCAO FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO"
				+ " WHERE C.NOMETAB = ? AND C.NOMECAMPO = ? AND O.VALOR = ?", nomeTabela, nomeCampo, valor);
		return linha == null ? null : new FieldOption((String) linha[0], (String) linha[1]);
	}
}
