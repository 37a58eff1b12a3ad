package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ManutencaoProgramadaUtil;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.SQLHelper;

import com.meldaria.util.ServiceLocator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fachada da sessão de um usuário: o login (TSIUSU), a senha, a máquina cliente, permissões, parâmetros e as
 * fachadas das telas.
 */
public class MGEFrontFacade implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Recurso das permissões de exportar (X) e imprimir (P) arquivos PDF. */
	public static final String RECURSO_PDF = "VisualizadorArquivos";
	private static final AtomicInteger autenticacoes = new AtomicInteger();

	private final AuthenticationInfo authInfo;

	/**
	 * Faz o login: o usuário deve existir e, se validarSenha, a senha deve ser a dele.
	 */
	public MGEFrontFacade(String usuario, String senha, String host, String ip, boolean validarSenha, String userAgent) throws Exception {
		if (usuario == null || usuario.trim().length() == 0) {
			throw new Exception("Usuário deve ser informado.");
		}
		Object[] usu = SQLHelper.linha("SELECT CODUSU, NOMEUSU, CODGRUPO, SENHA, IDIOMA, NOMECONTATO, EXIGELIBPC FROM TSIUSU WHERE UPPER(NOMEUSU) = ?",
				usuario.trim().toUpperCase());
		if (usu == null || validarSenha && (senha == null || senha.length() == 0 || !senha.equals(usu[3]))) {
			throw new Exception("Usuário/Senha inválido.");
		}
		BigDecimal codUsu = (BigDecimal) usu[0];
		ManutencaoProgramadaUtil.validaLogin(codUsu.intValue());
		authInfo = new AuthenticationInfo((String) usu[1], codUsu, (BigDecimal) usu[2], Integer.valueOf(autenticacoes.incrementAndGet()));
		if (usu[4] != null) {
			authInfo.setLocale((String) usu[4]);
		}
		authInfo.setNomeContato((String) usu[5]);
		authInfo.setAcessoExigeLiberacao("S".equals(usu[6]));
		authInfo.setAparelho(userAgent);
		authInfo.setClientIP(ip);
		authInfo.setClientName(host);
		// O usuário como entidade: listeners e o contexto Jape (DefaultAuthenticator.setupContext) leem dele.
		authInfo.setUsuVO((UsuarioVO) new EntityFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu).wrapInterface(UsuarioVO.class));
		authInfo.makeCurrent();
	}

	public AuthenticationInfo getAuthenticationInfo() {
		return authInfo;
	}

	/**
	 * Anota data, hora e IP deste acesso no usuário.
	 */
	public void setDadosUltimoAcesso(String usuario, String senha) throws Exception {
		SQLHelper.executa("UPDATE TSIUSU SET DHULTACESSO = ?, IPULTACESSO = ? WHERE CODUSU = ?", new Timestamp(System.currentTimeMillis()),
				authInfo.getClientIP(), authInfo.getUserID());
	}

	/**
	 * Anota no usuário o IP da máquina identificada (IdentificarPCCommand).
	 */
	public void atualizaIPLog() throws Exception {
		SQLHelper.executa("UPDATE TSIUSU SET IPULTACESSO = ? WHERE CODUSU = ?", authInfo.getClientIP(), authInfo.getUserID());
	}

	public void alterarSenhaUsuarioLogado(String senhaAntiga, String novaSenha) throws Exception {
		if (novaSenha == null || novaSenha.length() == 0) {
			throw new Exception("Nova senha deve ser informada.");
		}
		if (SQLHelper.executa("UPDATE TSIUSU SET SENHA = ? WHERE CODUSU = ? AND SENHA = ?", novaSenha, authInfo.getUserID(), senhaAntiga) == 0) {
			throw new Exception("Senha atual não confere.");
		}
	}

	/**
	 * Registra a máquina cliente (pelo MAC) ainda não registrada, aguardando liberação, e anota se ela está
	 * liberada (TSIPCL.LIBERADO = 'S').
	 */
	public void registrarPC(String infoPC) throws Exception {
		Object[] pc = SQLHelper.linha("SELECT LIBERADO FROM TSIPCL WHERE MAC = ?", authInfo.getClientMAC());
		if (pc == null) {
			SQLHelper.executa("INSERT INTO TSIPCL (MAC, IP, NOMEPC, INFOPC, CODUSU, DHREGISTRO, LIBERADO) VALUES (?, ?, ?, ?, ?, ?, 'N')",
					authInfo.getClientMAC(), authInfo.getClientIP(), authInfo.getClientName(), infoPC, authInfo.getUserID(),
					new Timestamp(System.currentTimeMillis()));
		}
		authInfo.setAcessoPCLiberado(pc != null && "S".equals(pc[0]));
	}

	public Object getMGEParameter(String chave) throws Exception {
		return MGECoreParameter.getParameter(chave, authInfo.getUserID().intValue());
	}

	public MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String resourceID) throws Exception {
		return MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, authInfo.getUserID());
	}

	public boolean usuarioLogadoPodeExportarPDF() throws Exception {
		return getMGEResourceAuthorization(RECURSO_PDF).hasAuthorization("X");
	}

	public boolean usuarioLogadoPodeImprimirPDF() throws Exception {
		return getMGEResourceAuthorization(RECURSO_PDF).hasAuthorization("P");
	}

	public Object getDWFCrudFacade() throws Exception {
		return novaFachada("DWFCRUDFacade");
	}

	public Object getDWFFacade() throws Exception {
		return novaFachada("DWFFacade");
	}

	public Object getDWFFilterFacade() throws Exception {
		return novaFachada("DWFFilterFacade");
	}

	/**
	 * Fachada das telas deste pacote, pelo nome: o login não depende delas.
	 */
	private Object novaFachada(String nome) throws Exception {
		return Class.forName(MGEFrontFacade.class.getPackage().getName() + "." + nome).getDeclaredConstructor().newInstance();
	}

	/**
	 * Fachada de um módulo, criada pela sua home.
	 */
	public Object getModuleFacade(Class home) throws Exception {
		return home.getMethod("create").invoke(ServiceLocator.getHome(home.getName(), home));
	}

	/**
	 * Fim da sessão do usuário.
	 */
	public void remove() {
		ModelSessionManager.getSingleton().removeSession(authInfo.getAuthenticationID());
	}
}
