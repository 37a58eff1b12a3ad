package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Monta a árvore (DefaultTreeNode) dos registros de uma entidade estruturada. O pai de cada registro vem da
 * propriedade de pai (setParentProperty), se houver; senão, pelo tipo: TIPO_MASCARA, do código conforme a
 * máscara (tamanho de cada nível; o pai tem o último nível preenchido zerado, ex. 10200 -> 10000 em 1.2.2), ou
 * TIPO_CAMINHO, do caminho (setPathProperty) sem o último trecho após ".". Sem pai encontrado o nó fica na raiz.
 */
public class StructuredEntityBuilder {
	public static final int TIPO_MASCARA = 0;
	public static final int TIPO_CAMINHO = 1;

	private final String idProperty;
	private final int[] mask;
	private final int tipo;
	private String parentProperty;
	private String pathProperty;
	private boolean showInactiveNodes = true;

	public StructuredEntityBuilder(String idProperty, int[] mask, int tipo) {
		this.idProperty = idProperty;
		this.mask = mask;
		this.tipo = tipo;
	}

	public void setParentProperty(String parentProperty) {
		this.parentProperty = parentProperty;
	}

	public void setPathProperty(String pathProperty) {
		this.pathProperty = pathProperty;
	}

	/**
	 * Com false, registros inativos (ATIVO ou ATIVA = 'N') ficam fora, com seus descendentes.
	 */
	public void setShowInactiveNodes(boolean showInactiveNodes) {
		this.showInactiveNodes = showInactiveNodes;
	}

	/**
	 * Árvore dos registros, na ordem em que vêm; a raiz não tem VO.
	 */
	public DefaultTreeNode buildIterative(Collection data) {
		DefaultTreeNode root = new DefaultTreeNode(null, null);
		Map<String, DefaultTreeNode> porChave = new HashMap<String, DefaultTreeNode>();
		List<DefaultTreeNode> nos = new ArrayList<DefaultTreeNode>();
		for (Iterator it = data.iterator(); it.hasNext();) {
			DynamicVO vo = (DynamicVO) it.next();
			DefaultTreeNode no = new DefaultTreeNode(vo.getProperty(idProperty), vo);
			if (pathProperty != null) {
				no.setPath(vo.asString(pathProperty));
			}
			porChave.put(chave(no), no);
			nos.add(no);
		}
		List<DefaultTreeNode> inativos = new ArrayList<DefaultTreeNode>();
		for (DefaultTreeNode no : nos) {
			DefaultTreeNode pai = null;
			for (String chavePai = chavePai(no); pai == null && chavePai != null; chavePai = proximoAcima(chavePai)) {
				pai = porChave.get(chavePai);
			}
			(pai == null || pai == no ? root : pai).addChild(no);
			DynamicVO vo = no.getNodeVO();
			if (!showInactiveNodes && ("N".equals(vo.getProperty("ATIVO")) || "N".equals(vo.getProperty("ATIVA")))) {
				inativos.add(no);
			}
		}
		for (DefaultTreeNode no : inativos) {
			if (no.getParent() != null) {
				no.getParent().removeChild(no);
			}
		}
		return root;
	}

	private String chave(DefaultTreeNode no) {
		return parentProperty == null && tipo == TIPO_CAMINHO ? no.getPath() : normaliza(no.getNodeId());
	}

	private String chavePai(DefaultTreeNode no) {
		if (parentProperty != null) {
			return normaliza(no.getNodeVO().getProperty(parentProperty));
		}
		return tipo == TIPO_CAMINHO ? proximoAcima(no.getPath()) : proximoAcima(normaliza(no.getNodeId()));
	}

	/**
	 * Chave do nível acima: para a propriedade de pai não há (só um pai), para o caminho tira o último trecho,
	 * para a máscara zera o último nível preenchido.
	 */
	private String proximoAcima(String chave) {
		if (chave == null || parentProperty != null) {
			return null;
		}
		if (tipo == TIPO_CAMINHO) {
			int ponto = chave.lastIndexOf('.');
			return ponto < 0 ? null : chave.substring(0, ponto);
		}
		int total = 0;
		for (int nivel : mask) {
			total += nivel;
		}
		if (chave.length() > total) {
			return null;
		}
		StringBuilder digitos = new StringBuilder();
		for (int i = chave.length(); i < total; i++) {
			digitos.append('0');
		}
		digitos.append(chave);
		for (int n = mask.length - 1, fim = total; n >= 0; fim -= mask[n--]) {
			if (digitos.substring(fim - mask[n], fim).matches("0*")) {
				continue;
			}
			if (n == 0) {
				return null;
			}
			for (int i = fim - mask[n]; i < fim; i++) {
				digitos.setCharAt(i, '0');
			}
			return normaliza(new BigDecimal(digitos.toString()));
		}
		return null;
	}

	private static String normaliza(Object id) {
		return id == null ? null : id instanceof BigDecimal ? ((BigDecimal) id).stripTrailingZeros().toPlainString() : id.toString();
	}
}
