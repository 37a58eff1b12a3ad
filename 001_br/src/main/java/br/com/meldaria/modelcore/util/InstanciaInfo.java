package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.util.Collection;
import java.util.Iterator;

/**
 * Instância do dicionário com os metadados Jape da entidade e os campos (CampoVO) da sua tabela.
 */
public class InstanciaInfo {
	private final InstanciaVO instanciaVO;
	private final EntityMetaData entityMetaData;
	private final Collection campos;

	public InstanciaInfo(InstanciaVO instanciaVO, EntityMetaData entityMetaData, Collection campos) {
		this.instanciaVO = instanciaVO;
		this.entityMetaData = entityMetaData;
		this.campos = campos;
	}

	public InstanciaVO getInstanciaVO() {
		return instanciaVO;
	}

	public EntityMetaData getEntityMetaData() {
		return entityMetaData;
	}

	public CampoVO getCampo(String nome) {
		for (Iterator it = campos.iterator(); it.hasNext();) {
			CampoVO campo = (CampoVO) it.next();
			if (campo.getNome().equals(nome)) {
				return campo;
			}
		}
		return null;
	}

	/**
	 * Campo de apresentação da entidade: o dos metadados ou, sem ele, o primeiro com APRESENTACAO = 'S'; ou null.
	 */
	public CampoVO getCampoApresentacao() {
		if (entityMetaData.getPresentationFieldName() != null) {
			return getCampo(entityMetaData.getPresentationFieldName());
		}
		for (Iterator it = campos.iterator(); it.hasNext();) {
			CampoVO campo = (CampoVO) it.next();
			if ("S".equals(campo.getApresentacao())) {
				return campo;
			}
		}
		return null;
	}

	/**
	 * Tipo Jape do campo (EntityField.DATA, TEXTO, NUMERO...); TEXTO para um campo desconhecido.
	 */
	public int getFieldDataType(String campo) {
		EntityField field = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getField(campo);
		return field == null ? EntityField.TEXTO : field.getType();
	}
}
