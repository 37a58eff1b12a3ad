/*
 * Polls the request folder every 100 ms and answers each intpos.001 at once, with no operator
 * screens, card reading or PIN, unlike a real TEF client, which reads the card before it answers.
 * Any positive amount is approved by the emulated network.
 */
package br.com.meldaria.dispositivos.tef;

import br.com.meldaria.dispositivos.tef.AutorizadoraTefEmulada.Transacao;
import br.com.meldaria.tef.gateway.GatewayConfig;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TEF client programs that talk through files (PayGo, SiTef, Cappta): it watches the
 * request folder for intpos.001 ("KKK-KKK = value" lines), takes it, and answers in the response folder
 * with intpos.sts and, except for ATV, CNF and NCN, intpos.001, as the gateway classes read them. Sales
 * (CRT; CARTDIGI for SiTef Pix), cancellations (CNC), confirmations (CNF), undoing (NCN), activity
 * checks (ATV) and the administrative menu (ADM: reprint of the last receipts) go to
 * AutorizadoraTefEmulada; other commands are refused.
 * Arguments: none (the three clients on the folders of GatewayConfig, created when missing) or
 * triples "PAYGO|SITEF|CAPPTA requestFolder responseFolder".
 */
public class ClienteTefArquivoEmulado implements Runnable {

	private final String dialeto;
	private final File pastaRequisicao;
	private final File pastaResposta;

	public ClienteTefArquivoEmulado(String dialeto, String pastaRequisicao, String pastaResposta) {
		this.dialeto = dialeto.toUpperCase();
		this.pastaRequisicao = new File(pastaRequisicao);
		this.pastaResposta = new File(pastaResposta);
		this.pastaRequisicao.mkdirs();
		this.pastaResposta.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			GatewayConfig config = GatewayConfig.getIsntance();
			args = new String[] { "PAYGO", config.getPayGoReqDir(), config.getPayGoRespDir(), "SITEF", config.getSiTefReqDir(), config.getSiTefRespDir(),
					"CAPPTA", config.getCapptaReqDir(), config.getCapptaRespDir() };
		}
		for (int i = 0; i + 2 < args.length; i += 3) {
			new Thread(new ClienteTefArquivoEmulado(args[i], args[i + 1], args[i + 2]), args[i]).start();
		}
	}

	@Override
	public void run() {
		File requisicao = new File(pastaRequisicao, "intpos.001");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (requisicao.exists()) {
					Map<String, String> campos = ler(requisicao);
					Files.delete(requisicao.toPath());
					if (campos.containsKey("999-999")) {
						responder(campos);
					}
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static Map<String, String> ler(File arquivo) throws IOException {
		Map<String, String> campos = new LinkedHashMap<String, String>();
		for (String linha : Files.readAllLines(arquivo.toPath(), Charset.defaultCharset())) {
			if (linha.length() >= 10) {
				campos.put(linha.substring(0, 7), linha.substring(10));
			}
		}
		return campos;
	}

	private void responder(Map<String, String> pedido) throws IOException {
		String comando = pedido.get("000-000");
		Map<String, String> status = new LinkedHashMap<String, String>();
		status.put("000-000", comando);
		status.put("001-000", pedido.get("001-000"));
		status.put("999-999", "0");
		Map<String, String> resposta = new LinkedHashMap<String, String>(status);
		resposta.remove("999-999");
		try {
			if ("CRT".equals(comando) || "CARTDIGI".equals(comando)) {
				Transacao venda = AutorizadoraTefEmulada.vender(valor(pedido.get("003-000")), parcelas(pedido.get("018-000")));
				aprovar(resposta, venda, "TRANSACAO APROVADA");
			} else if ("CNC".equals(comando)) {
				Transacao cancelamento = AutorizadoraTefEmulada.cancelar(pedido.get("012-000"), valor(pedido.get("003-000")));
				aprovar(resposta, cancelamento, "CANCELAMENTO APROVADO");
			} else if ("ADM".equals(comando)) {
				// ADM opens no administrative menu here; it only reprints the receipts of the last
				// sale or cancellation.
				aprovar(resposta, AutorizadoraTefEmulada.ultima(), "REIMPRESSAO DO ULTIMO COMPROVANTE");
			} else if ("CNF".equals(comando)) {
				AutorizadoraTefEmulada.confirmar(pedido.get("012-000"));
			} else if ("NCN".equals(comando)) {
				AutorizadoraTefEmulada.desfazer(pedido.get("012-000"));
			} else if (!"ATV".equals(comando)) {
				throw new IllegalArgumentException("FUNCAO NAO DISPONIVEL");
			}
		} catch (IllegalArgumentException e) {
			resposta.put("009-000", "-1");
			resposta.put("030-000", e.getMessage());
		}
		resposta.put("999-999", "0");
		gravar(status, "intpos.sts");
		if (!"ATV".equals(comando) && !"CNF".equals(comando) && !"NCN".equals(comando)) {
			gravar(resposta, "intpos.001");
		}
	}

	private void aprovar(Map<String, String> resposta, Transacao transacao, String mensagem) {
		boolean siTef = "SITEF".equals(dialeto);
		resposta.put("003-000", siTef ? transacao.valor.setScale(2).toPlainString().replace('.', ',') : transacao.valor.movePointRight(2).setScale(0).toPlainString());
		// Always 0 on approval: no sale is refused for the card or its balance, only by the
		// emulated network's checks on amount and NSU.
		resposta.put("009-000", "0");
		resposta.put("010-000", AutorizadoraTefEmulada.REDE);
		resposta.put("012-000", transacao.nsu);
		resposta.put("013-000", transacao.autorizacao);
		if (transacao.parcelas > 1) {
			resposta.put("018-000", String.valueOf(transacao.parcelas));
		}
		resposta.put("022-000", new SimpleDateFormat("ddMMyyyy").format(transacao.data));
		resposta.put("023-000", new SimpleDateFormat("HHmmss").format(transacao.data));
		resposta.put("027-000", transacao.nsu + transacao.autorizacao);
		resposta.put("030-000", mensagem);
		List<String> estabelecimento = AutorizadoraTefEmulada.cupom(transacao, "ESTABELECIMENTO");
		List<String> cliente = AutorizadoraTefEmulada.cupom(transacao, "CLIENTE");
		List<String> reduzido = AutorizadoraTefEmulada.cupom(transacao, null);
		if (siTef) {
			// One image with cut marks after the establishment and the customer copies.
			resposta.put("043-000", transacao.nsu);
			resposta.put("028-000", String.valueOf(estabelecimento.size() + cliente.size() + reduzido.size()));
			resposta.put("028-001", estabelecimento.size() + ":" + (estabelecimento.size() + cliente.size()));
			estabelecimento.addAll(cliente);
			estabelecimento.addAll(reduzido);
			linhas(resposta, "028-000", "029-", estabelecimento);
		} else {
			linhas(resposta, "710-000", "711-", reduzido);
			linhas(resposta, "712-000", "713-", cliente);
			linhas(resposta, "714-000", "715-", estabelecimento);
		}
	}

	private static void linhas(Map<String, String> resposta, String tamanho, String prefixo, List<String> linhas) {
		resposta.put(tamanho, String.valueOf(linhas.size()));
		for (int i = 0; i < linhas.size(); i++) {
			resposta.put(String.format("%s%03d", prefixo, i + 1), "\"" + linhas.get(i) + "\"");
		}
	}

	/** Written whole under another name first, so the gateway never reads half a file. */
	private void gravar(Map<String, String> campos, String nome) throws IOException {
		StringBuilder texto = new StringBuilder();
		for (Map.Entry<String, String> campo : campos.entrySet()) {
			texto.append(campo.getKey()).append(" = ").append(campo.getValue() == null ? "" : campo.getValue()).append("\r\n");
		}
		File temporario = new File(pastaResposta, nome + ".tmp");
		Files.write(temporario.toPath(), texto.toString().getBytes(Charset.defaultCharset()));
		Files.move(temporario.toPath(), new File(pastaResposta, nome).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** PayGo and Cappta send cents ("1050"), SiTef a decimal comma ("10,50"). */
	private static BigDecimal valor(String texto) {
		if (texto == null || texto.trim().isEmpty()) {
			return null;
		}
		return texto.contains(",") ? new BigDecimal(texto.trim().replace(',', '.')) : new BigDecimal(texto.trim()).movePointLeft(2);
	}

	private static int parcelas(String texto) {
		return texto == null || texto.trim().isEmpty() ? 1 : Integer.parseInt(texto.trim());
	}
}
