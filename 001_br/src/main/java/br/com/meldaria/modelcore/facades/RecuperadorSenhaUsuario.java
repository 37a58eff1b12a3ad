package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.SQLHelper;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ServiceLocator;

import java.rmi.RemoteException;
import java.security.SecureRandom;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Recuperação de senha: o usuário recebe no seu e-mail (TSIUSU.EMAIL) uma senha nova, enviada pelo servidor
 * SMTP configurado no parâmetro MSDSMTPPROP ("host:porta;tipo;remetente;usuário;senha em Base64").
 */
public class RecuperadorSenhaUsuario implements EJBObject {
	private static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

	public void enviarEmailRecuperacaoSenha(String nomeUsu) throws Exception {
		Object[] usu = nomeUsu == null ? null : SQLHelper.linha("SELECT CODUSU, EMAIL FROM TSIUSU WHERE UPPER(NOMEUSU) = ?", nomeUsu.trim().toUpperCase());
		if (usu == null) {
			throw new Exception("Usuário não encontrado.");
		}
		if (usu[1] == null || ((String) usu[1]).trim().length() == 0) {
			throw new Exception("Usuário sem e-mail cadastrado.");
		}
		Object[] smtp = SQLHelper.linha("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP' AND CODUSU = 0");
		if (smtp == null || smtp[0] == null) {
			throw new Exception("Servidor SMTP não configurado.");
		}
		String[] conf = ((String) smtp[0]).split(";", -1);
		SecureRandom random = new SecureRandom();
		StringBuilder senha = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			senha.append(LETRAS.charAt(random.nextInt(LETRAS.length())));
		}
		EMailSender.sendMail(new EMailSender.MailParam(conf[2], ((String) usu[1]).trim(), conf[0], conf[3], new String(Base64Impl.decode(conf[4])),
				"Sua senha de acesso foi trocada. Nova senha: " + senha + "\nTroque-a depois de entrar no sistema.",
				"Recuperação de senha", conf[1], "text/plain"));
		SQLHelper.executa("UPDATE TSIUSU SET SENHA = ? WHERE CODUSU = ?", senha.toString(), usu[0]);
	}

	public EJBHome getEJBHome() throws RemoteException {
		try {
			return (EJBHome) ServiceLocator.getHome("mge/modelcore/ejb/session/RecuperadorSenhaUsuario", RecuperadorSenhaUsuarioHome.class);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException("Fachada sem estado não tem chave");
	}

	/**
	 * Sem estado: nada a liberar.
	 */
	public void remove() {
	}

	public Handle getHandle() throws RemoteException {
		throw new RemoteException("Fachada local não tem handle");
	}

	public boolean isIdentical(EJBObject obj) {
		return obj == this;
	}
}
