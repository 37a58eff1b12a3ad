package com.meldaria.util;

import java.io.Serializable;
import java.util.Stack;

/**
 * Essa classe é um visitor  que visita todas as causas de uma determinada exception
 *
 */
public class ExceptionIterator implements Serializable {

	public static interface CauseIterator {
		/**
		 * Chamado a cada causa encontrada da exception.
		 * 
		 * @param cause
		 *            Exception atual a ser processada.
		 * @return 'true' para cancelar a iteração
		 */
		boolean onNextCause(Throwable cause);
	}

	/**
	 * Faz a iteração sobre todas as causas de uma determinada exception Para cada
	 * uma executa o {@link CauseIterator#onNextCause(Throwable)} até que o mesmo
	 * retorne 'true'
	 * 
	 * @param excp
	 *            Exception a ser processada.
	 * @param iterator
	 *            Objeto que executara o iterator sobre a exception.
	 * @return Exception onde foi parado o processamento.
	 */
	public static Throwable iterate(Throwable excp, CauseIterator iterator) {
		// Prepara a lista com todas as causas
		Stack causeStack = new Stack();
		// The throwable itself goes in first, so it is popped last and the callback sees the
		// deepest cause first.
		causeStack.push(excp);
		Throwable cause = null;
		// Follows getCause() until it is null, so a chain e -> A -> B pushes e, then A, then B.
		for (Throwable currentError = excp; (cause = currentError.getCause()) != null; currentError = cause) {
			causeStack.push(cause);
		}

		// Executa a iteração em todas
		while (!causeStack.isEmpty()) {
			cause = (Throwable) causeStack.pop();

			if (iterator.onNextCause(cause)) {
				return cause;
			}
		}

		// When no callback returns true, the throwable passed in is returned.
		return excp;
	}
	
	/**
	 * Equivalente a ((e instanceof lookFor) || instanceof do getCause() || .....
	 * 
	 * @param e erro a ser verificado
	 * @param lookFor classe que se está procurando
	 * @return
	 */
	public static boolean isCausedBy(Throwable e, final Class lookFor) {
		Throwable cause = iterate(e, new CauseIterator() {
			@Override
			public boolean onNextCause(Throwable t) {
				return lookFor.isAssignableFrom(t.getClass());
			}
		});
		
		// iterate returns e when nothing matched, so this re-test is what makes an unmatched chain
		// give false.
		return lookFor.isAssignableFrom(cause.getClass());
	}
	
	/**
	 * Procura primeira mensagem allusiva não vazia dentro da lista de causas do {@link Exception}
	 * Caso não achar mensagem retorna nesta ordem toString ou "Sem mensagem de erro"
	 * @param e a exceção a ser verificada
	 * @return Mensagem allusiva
	 */
	public static String getFirstMessage(Exception e) {
		// Stops at the deepest cause whose message is non-empty; if no cause has one, e itself
		// comes back.
		Throwable excep = iterate(e, new CauseIterator() {
			@Override
			public boolean onNextCause(Throwable cause) {
				if (StringUtils.getEmptyAsNull(cause.getMessage()) != null) {
					return true;
				}

				return false;
			}
		});
		
		if (excep != null && excep.getMessage() != null)
			return excep.getMessage();
		 else if (excep != null)
			return excep.toString();
		
		return "Sem mensagem de erro";
	}

	/* Exemplos de uso */
	public void m1() throws Exception {
		try {
			m2();
		} catch (Exception e) {
			Exception error = new Exception();
			// initCause works here because the no-argument constructor leaves the cause unset.
			error.initCause(e);
			throw error;
		}
	}

	public void m2() throws Exception {
		try {
			m3();
		} catch (Exception e) {
			Exception error = new Exception("Teste de erro");
			error.initCause(e);
			throw error;
		}
	}

	public void m3() throws Exception {
		throw new IllegalArgumentException();
	}

	public static void main(String[] args) {
		ExceptionIterator ite = new ExceptionIterator();
		try {
			ite.m1();
		} catch (Exception e) {
			// Prints IllegalArgumentException with null, then Exception with "Teste de erro", then
			// the outer Exception with null.
			ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
				@Override
				public boolean onNextCause(Throwable cause) {
					System.out.println(cause.getClass().getName());
					System.out.println(cause.getMessage());

					return false;
				}
			});
		}
	}

}
