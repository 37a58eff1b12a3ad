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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
		if (usu == null || validarSenha && (senha == null || senha.length() == 0 || !senhaConfere(senha, usu[3]))) {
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
		Object[] atual = SQLHelper.linha("SELECT SENHA FROM TSIUSU WHERE CODUSU = ?", authInfo.getUserID());
		if (atual == null || senhaAntiga == null || !senhaConfere(senhaAntiga, atual[0])) {
			throw new Exception("Senha atual não confere.");
		}
		SQLHelper.executa("UPDATE TSIUSU SET SENHA = ? WHERE CODUSU = ?", guardaSenha(novaSenha), authInfo.getUserID());
	}

	/**
	 * A senha como TSIUSU.SENHA a guarda: "sal:hash", em Base64, do PBKDF2WithHmacSHA256 com um sal novo.
	 */
	public static String guardaSenha(String senha) throws Exception {
		byte[] sal = new byte[16];
		new SecureRandom().nextBytes(sal);
		return Base64.getEncoder().encodeToString(sal) + ":" + hashSenha(senha, sal);
	}

	private static String hashSenha(String senha, byte[] sal) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(senha.toCharArray(), sal, 10000, 256);
		return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}

	private static boolean senhaConfere(String senha, Object guardada) throws Exception {
		String[] partes = guardada == null ? new String[0] : ((String) guardada).split(":");
		return partes.length == 2
				&& MessageDigest.isEqual(partes[1].getBytes("US-ASCII"), hashSenha(senha, Base64.getDecoder().decode(partes[0])).getBytes("US-ASCII"));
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
