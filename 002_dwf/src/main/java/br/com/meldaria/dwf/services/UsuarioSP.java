package br.com.meldaria.dwf.services;

import br.com.meldaria.ws.ServiceContext;

/**
 * Serviços do usuário logado: se pode exportar (permissão "X" do recurso VisualizadorArquivos), resposta S ou N
 * no responseBody.
 */
public class UsuarioSP {

	public void usuarioLogadoPodeExportarPDF(ServiceContext ctx) throws Exception {
		ctx.getBodyElement().setText(ServiceUtils.getMGEFrontFacade().usuarioLogadoPodeExportarPDF() ? "S" : "N");
	}
}
