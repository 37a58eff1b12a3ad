package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Guarda, enquanto o programa roda, o que a pesquisa lê do dicionário: o campo de apresentação de um
 * relacionamento ("Instancia.CAMPO", pode ser null) e os campos por tabela e nome.
 */
public class DataDictionaryCache {
	private static final DataDictionaryCache singleton = new DataDictionaryCache();

	private final Map<String, String> apresentacoes = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, CampoVO> campos = Collections.synchronizedMap(new HashMap<String, CampoVO>());

	public static DataDictionaryCache getSingleton() {
		return singleton;
	}

	public boolean existsApresentacaoOnCache(String chave) {
		return apresentacoes.containsKey(chave);
	}

	public String getCampoApresentacaoFromCache(String chave) {
		return apresentacoes.get(chave);
	}

	public void addCampoApresentacaoToCache(String chave, String nomeCampo) {
		apresentacoes.put(chave, nomeCampo);
	}

	public boolean existsCampoVOOnCache(String nomeTabela, String nomeCampo) {
		return campos.containsKey(nomeTabela + '.' + nomeCampo);
	}

	public CampoVO getCampoVOFromCache(String nomeTabela, String nomeCampo) {
		return campos.get(nomeTabela + '.' + nomeCampo);
	}

	public void addCampoVOToCache(String nomeTabela, String nomeCampo, CampoVO campo) {
		campos.put(nomeTabela + '.' + nomeCampo, campo);
	}
}
