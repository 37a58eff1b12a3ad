package br.com.meldaria.dispositivos.tef;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The card network behind the TEF stand-ins (ClienteTefArquivoEmulado, AuttarCtfClientEmulado): it
 * approves sales with an amount, numbers them (NSU) and gives an authorisation code, keeps them pending
 * until they are confirmed or undone, cancels a confirmed sale found by its NSU and amount, and prints
 * the receipts. One network per program.
 */
public class AutorizadoraTefEmulada {

	public static final String REDE = "REDE EMULADA";

	private static long ultimoNsu = System.currentTimeMillis() / 1000 % 900000;
	private static final Map<Long, Transacao> TRANSACOES = new LinkedHashMap<Long, Transacao>();
	private static Transacao ultima;

	public static class Transacao {
		public String nsu;
		public String autorizacao;
		public BigDecimal valor;
		public int parcelas;
		public Date data = new Date();
		/** P pending, C confirmed, D undone, X cancelled. */
		public char situacao = 'P';
		public Transacao cancelada;
	}

	public static synchronized Transacao vender(BigDecimal valor, int parcelas) {
		if (valor == null || valor.signum() <= 0) {
			throw new IllegalArgumentException("VALOR INVALIDO");
		}
		Transacao venda = nova(valor, parcelas);
		TRANSACOES.put(Long.valueOf(venda.nsu), venda);
		return venda;
	}

	/** Confirms the sale with this NSU, or every pending one when the NSU is empty. */
	public static synchronized List<Transacao> confirmar(String nsu) {
		return resolver(nsu, 'C');
	}

	/** Undoes the sale with this NSU, or every pending one when the NSU is empty. */
	public static synchronized List<Transacao> desfazer(String nsu) {
		return resolver(nsu, 'D');
	}

	public static synchronized Transacao cancelar(String nsu, BigDecimal valor) {
		Transacao venda = nsu == null || !nsu.trim().matches("\\d+") ? null : TRANSACOES.get(Long.valueOf(nsu.trim()));
		if (venda == null || venda.cancelada != null || venda.situacao == 'D') {
			throw new IllegalArgumentException("TRANSACAO NAO ENCONTRADA");
		}
		if (valor != null && valor.signum() > 0 && valor.compareTo(venda.valor) != 0) {
			throw new IllegalArgumentException("VALOR NAO CONFERE");
		}
		Transacao cancelamento = nova(venda.valor, venda.parcelas);
		cancelamento.situacao = 'C';
		cancelamento.cancelada = venda;
		venda.situacao = 'X';
		return cancelamento;
	}

	/** The last sale or cancellation, for reprinting its receipts. */
	public static synchronized Transacao ultima() {
		if (ultima == null) {
			throw new IllegalArgumentException("NAO HA TRANSACAO PARA REIMPRIMIR");
		}
		return ultima;
	}

	private static Transacao nova(BigDecimal valor, int parcelas) {
		Transacao transacao = new Transacao();
		transacao.nsu = String.format("%06d", ++ultimoNsu);
		transacao.autorizacao = String.format("%06d", new Random().nextInt(1000000));
		transacao.valor = valor;
		transacao.parcelas = parcelas;
		ultima = transacao;
		return transacao;
	}

	private static List<Transacao> resolver(String nsu, char situacao) {
		List<Transacao> resolvidas = new ArrayList<Transacao>();
		for (Transacao transacao : TRANSACOES.values()) {
			boolean escolhida = nsu == null || nsu.trim().isEmpty() ? transacao.situacao == 'P'
					: nsu.trim().matches("\\d+") && Long.parseLong(nsu.trim()) == Long.parseLong(transacao.nsu);
			if (escolhida && transacao.situacao == 'P') {
				transacao.situacao = situacao;
				resolvidas.add(transacao);
			}
		}
		if (nsu != null && !nsu.trim().isEmpty() && resolvidas.isEmpty()) {
			throw new IllegalArgumentException("TRANSACAO NAO ENCONTRADA");
		}
		return resolvidas;
	}

	/** Receipt lines of a sale or cancellation; via is "ESTABELECIMENTO", "CLIENTE" or null for the short one. */
	public static List<String> cupom(Transacao transacao, String via) {
		List<String> linhas = new ArrayList<String>();
		String valor = "R$ " + transacao.valor.setScale(2).toPlainString().replace('.', ',');
		String data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(transacao.data);
		if (via == null) {
			linhas.add((transacao.cancelada != null ? "CANC " : "VENDA ") + valor + " NSU " + transacao.nsu + " AUT " + transacao.autorizacao);
			return linhas;
		}
		linhas.add(REDE);
		linhas.add(transacao.cancelada != null ? "COMPROVANTE DE CANCELAMENTO" : "COMPROVANTE DE VENDA");
		linhas.add("VIA " + via);
		linhas.add("VALOR: " + valor);
		if (transacao.parcelas > 1) {
			linhas.add("PARCELAS: " + transacao.parcelas);
		}
		if (transacao.cancelada != null) {
			linhas.add("NSU ORIGINAL: " + transacao.cancelada.nsu);
		}
		linhas.add("NSU: " + transacao.nsu + "  AUT: " + transacao.autorizacao);
		linhas.add(data);
		return linhas;
	}
}
