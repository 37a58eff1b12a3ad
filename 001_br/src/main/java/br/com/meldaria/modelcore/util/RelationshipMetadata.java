package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

/**
 * Relação de pesquisa de um campo: a instância e o campo de origem (o código gravado) e a instância e o campo
 * de apresentação (a descrição mostrada).
 */
public class RelationshipMetadata implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final InstanciaVO instOrigem;
	private final InstanciaVO instApresentacao;
	private final CampoVO campoOrigem;
	private final CampoVO campoApresentacao;

	public RelationshipMetadata(InstanciaVO instOrigem, InstanciaVO instApresentacao, CampoVO campoOrigem, CampoVO campoApresentacao) {
		this.instOrigem = instOrigem;
		this.instApresentacao = instApresentacao;
		this.campoOrigem = campoOrigem;
		this.campoApresentacao = campoApresentacao;
	}

	public static RelationshipMetadata buildFromCampoTelaVO(CampoTelaVO campoTelaVO) {
		return new RelationshipMetadata(campoTelaVO.getInstancia(), campoTelaVO.getInstanciaApresentacao(), campoTelaVO.getCampo(),
				campoTelaVO.getCampoApresentacao());
	}

	public InstanciaVO getInstOrigem() {
		return instOrigem;
	}

	public InstanciaVO getInstApresentacao() {
		return instApresentacao;
	}

	public CampoVO getCampoOrigem() {
		return campoOrigem;
	}

	public CampoVO getCampoApresentacao() {
		return campoApresentacao;
	}
}
