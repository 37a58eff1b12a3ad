/*
 * Resets a forgotten password: it finds the user by name, ignoring case, and builds an 8-character
 * random password. It sends that password by e-mail, then stores it salted and hashed through
 * MGEFrontFacade.guardaSenha. The EJBObject methods look up the home by name and otherwise refuse
 * a key or handle.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.SQLHelper;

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
	/**
	 * 56 characters: letters without I, O, l and o, and digits 2 to 9.
	 */
	private static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

	public void enviarEmailRecuperacaoSenha(String nomeUsu) throws Exception {
		Object[] usu = nomeUsu == null ? null : SQLHelper.linha("SELECT CODUSU, EMAIL FROM TSIUSU WHERE UPPER(NOMEUSU) = ?", nomeUsu.trim().toUpperCase());
		if (usu == null) {
			throw new Exception("Usuário não encontrado.");
		}
		if (usu[1] == null || ((String) usu[1]).trim().length() == 0) {
			throw new Exception("Usuário sem e-mail cadastrado.");
		}
		SecureRandom random = new SecureRandom();
		StringBuilder senha = new StringBuilder();
		// Eight draws from 56 characters give 56^8 possible passwords.
		for (int i = 0; i < 8; i++) {
			senha.append(LETRAS.charAt(random.nextInt(LETRAS.length())));
		}
		// The mail goes out before the update; if sending throws, the stored password stays
		// unchanged.
		EMailSender.sendMail(EMailSender.configurado(((String) usu[1]).trim(), "Sua senha de acesso foi trocada. Nova senha: " + senha
				+ "\nTroque-a depois de entrar no sistema.", "Recuperação de senha", "text/plain"));
		SQLHelper.executa("UPDATE TSIUSU SET SENHA = ? WHERE CODUSU = ?", MGEFrontFacade.guardaSenha(senha.toString()), usu[0]);
	}

	public EJBHome getEJBHome() throws RemoteException {
		try {
			// Any lookup failure is rethrown as RemoteException, keeping the cause.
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

	/**
	 * Only the same instance counts as identical.
	 */
	public boolean isIdentical(EJBObject obj) {
		return obj == this;
	}
}
