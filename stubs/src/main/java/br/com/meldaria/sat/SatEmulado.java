/*
 * Emits every CF-e in the test environment (tpAmb 2). It signs the QR code data with an RSA key
 * made at first use and kept in memory, and adds no XML digital signature to the CF-e, whereas a
 * real SAT signs it with its ICP-Brasil certificate. Activation, numbering, session answers and
 * the log live in static fields and are lost when the program ends, while a real device keeps them
 * in its own memory.
 */
package br.com.meldaria.sat;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the SAT fiscal device and its DLL (FuncoesDllSat): one device per program, answering in
 * the pipe-separated layout of the SAT specification. It is activated by AtivarSAT, or from the start
 * with the setting "sat.codigoAtivacao"; it numbers the CF-e it emits, completes them from the sale data
 * (key, item values, total, change), signs the QR code data with a key of its own, cancels only the last
 * sale, and keeps the answer of every session and a log of its work.
 */
public class SatEmulado implements FuncoesDllSat {

	private static final String NUMERO_SERIE = "900000001";
	private static final Map<Integer, String> RESPOSTAS = new HashMap<Integer, String>();
	private static final StringBuilder LOG = new StringBuilder();
	private static final List<String> CHAVES = new ArrayList<String>();
	private static String codigoAtivacao = System.getProperty("sat.codigoAtivacao");
	private static String cnpj = "";
	private static int uf = 35;
	private static Date dataAtivacao = new Date();
	private static String assinaturaAC;
	private static int numeroCFe;
	private static String ultimaVenda;
	private static Date dataUltimoCFe;
	private static Integer ultimaSessaoFiscal;
	private static KeyPair chaves;

	private static synchronized String responder(int nuSessao, String funcao, String resposta) {
		RESPOSTAS.put(nuSessao, resposta);
		LOG.append(formatar("yyyyMMddHHmmss", new Date())).append('|').append(nuSessao).append('|').append(funcao).append('|')
				.append(resposta.split("\\|", -1)[1]).append('\n');
		return resposta;
	}

	private static boolean codigoValido(String codAtivacao) {
		return codigoAtivacao != null && codigoAtivacao.equals(codAtivacao);
	}

	@Override
	public synchronized String EnviarDadosVenda(int nuSessao, String codAtivacao, String dadosVenda) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "EnviarDadosVenda", nuSessao + (codigoAtivacao == null ? "|06002|0000|SAT ainda não ativado.||" : "|06001|0000|Código de ativação inválido.||"));
		}
		String[] cfe;
		try {
			cfe = emitir(dadosVenda, "CFe", false);
		} catch (Exception e) {
			return responder(nuSessao, "EnviarDadosVenda", nuSessao + "|06010|0000|Erro de validação do conteúdo: " + e.getMessage() + "||");
		}
		registrar(cfe, nuSessao);
		ultimaVenda = cfe[2];
		return responder(nuSessao, "EnviarDadosVenda", nuSessao + "|06000|0000|Emitido com sucesso + conteúdo notas.|||" + String.join("|", cfe));
	}

	@Override
	public synchronized String CancelarUltimaVenda(int nuSessao, String codAtivacao, String chaveCFe, String dadosCancelamento) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "CancelarUltimaVenda", nuSessao + "|07001|0000|Código de ativação inválido.||");
		}
		if (ultimaVenda == null || !ultimaVenda.equals(chaveCFe)) {
			return responder(nuSessao, "CancelarUltimaVenda", nuSessao + "|07002|0000|Cupom inválido: " + chaveCFe + " não é o último CF-e-SAT emitido.||");
		}
		String[] cfe;
		try {
			cfe = emitir(dadosCancelamento, "CFeCanc", true);
		} catch (Exception e) {
			return responder(nuSessao, "CancelarUltimaVenda", nuSessao + "|07007|0000|Erro de validação do conteúdo: " + e.getMessage() + "||");
		}
		registrar(cfe, nuSessao);
		ultimaVenda = null;
		return responder(nuSessao, "CancelarUltimaVenda", nuSessao + "|07000|0000|Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.|||" + String.join("|", cfe));
	}

	@Override
	public String ConsultarSAT(int nuSessao) throws Exception {
		return responder(nuSessao, "ConsultarSAT", nuSessao + "|08000|SAT em operação.||");
	}

	@Override
	public synchronized String AtivarSAT(int nuSessao, int nuCertificado, String codAtivacao, String CNPJ, int UF) throws Exception {
		if (codigoAtivacao != null) {
			return responder(nuSessao, "AtivarSAT", nuSessao + "|04003|SAT já ativado.||");
		}
		codigoAtivacao = codAtivacao;
		cnpj = CNPJ;
		uf = UF;
		dataAtivacao = new Date();
		return responder(nuSessao, "AtivarSAT", nuSessao + "|04000|Ativado corretamente.|||" + Base64.getEncoder().encodeToString(chaves().getPublic().getEncoded()));
	}

	@Override
	public synchronized String ConsultarStatusOperacional(int nuSessao, String codAtivacao) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "ConsultarStatusOperacional", nuSessao + "|10001|Código de ativação inválido.||");
		}
		// The memory figures are this program's Java heap. The certificate dates are the
		// activation date and five years after it, and the serial, network and firmware fields are
		// fixed values, not read from a device.
		Runtime memoria = Runtime.getRuntime();
		Calendar vencimento = Calendar.getInstance();
		vencimento.setTime(dataAtivacao);
		vencimento.add(Calendar.YEAR, 5);
		String primeiro = CHAVES.isEmpty() ? "" : CHAVES.get(0).substring(3);
		String ultimo = CHAVES.isEmpty() ? "" : CHAVES.get(CHAVES.size() - 1).substring(3);
		String[] campos = { String.valueOf(nuSessao), "10000", "Resposta com Sucesso.", "", "", NUMERO_SERIE, "DHCP", InetAddress.getLocalHost().getHostAddress(),
				"", "", "", "", "", "CONECTADO", "ALTO", String.valueOf(memoria.totalMemory()), String.valueOf(memoria.totalMemory() - memoria.freeMemory()),
				formatar("yyyyMMddHHmmss", new Date()), "01.00.00", "00.07", ultimo, primeiro, ultimo,
				dataUltimoCFe == null ? "" : formatar("yyyyMMddHHmmss", dataUltimoCFe), formatar("yyyyMMddHHmmss", dataAtivacao),
				formatar("yyyyMMdd", dataAtivacao), formatar("yyyyMMdd", vencimento.getTime()), "0" };
		return responder(nuSessao, "ConsultarStatusOperacional", String.join("|", campos));
	}

	@Override
	public synchronized String ConsultarNumeroSessao(int nuSessao, String codAtivacao, int nuSessaoConsultada) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "ConsultarNumeroSessao", nuSessao + "|11001|Código de ativação inválido.||");
		}
		String resposta = RESPOSTAS.get(nuSessaoConsultada);
		return resposta != null ? resposta : responder(nuSessao, "ConsultarNumeroSessao", nuSessao + "|11003|Sessão não existe.||");
	}

	@Override
	public synchronized String TesteFimAFim(int nuSessao, String codAtivacao, String dadosVenda) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "TesteFimAFim", nuSessao + "|09001|Código de ativação inválido.||");
		}
		try {
			String[] cfe = emitir(dadosVenda, "CFe", false);
			return responder(nuSessao, "TesteFimAFim", nuSessao + "|09000|Emitido com sucesso.|||" + cfe[0] + "|" + cfe[1] + "|" + cfe[2].substring(34, 40) + "|" + cfe[2]);
		} catch (Exception e) {
			return responder(nuSessao, "TesteFimAFim", nuSessao + "|09002|Erro de validação do conteúdo: " + e.getMessage() + "||");
		}
	}

	@Override
	public synchronized String ExtrairLogs(int nuSessao, String codAtivacao) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "ExtrairLogs", nuSessao + "|15001|Código de ativação inválido.||");
		}
		String log = Base64.getEncoder().encodeToString(LOG.toString().getBytes(StandardCharsets.UTF_8));
		return responder(nuSessao, "ExtrairLogs", nuSessao + "|15000|Transferência completa.|||" + log);
	}

	@Override
	public String AtualizarSoftwareSAT(int nuSessao, String codAtivacao) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "AtualizarSoftwareSAT", nuSessao + "|14001|Código de ativação inválido.||");
		}
		return responder(nuSessao, "AtualizarSoftwareSAT", nuSessao + "|14000|Software atualizado com sucesso.||");
	}

	@Override
	public synchronized String AssociarAssinatura(int nuSessao, String codAtivacao, String cnpjSoftHouseEmitente, String assinaturaCNPJs) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "AssociarAssinatura", nuSessao + "|13001|Código de ativação inválido.||");
		}
		assinaturaAC = assinaturaCNPJs;
		return responder(nuSessao, "AssociarAssinatura", nuSessao + "|13000|Assinatura do AC registrada.||");
	}

	@Override
	public synchronized String ConsultarUltimaSessaoFiscal(int nuSessao, String codAtivacao) throws Exception {
		if (!codigoValido(codAtivacao)) {
			return responder(nuSessao, "ConsultarUltimaSessaoFiscal", nuSessao + "|11001|Código de ativação inválido.||");
		}
		return ultimaSessaoFiscal != null ? RESPOSTAS.get(ultimaSessaoFiscal) : responder(nuSessao, "ConsultarUltimaSessaoFiscal", nuSessao + "|11003|Sessão não existe.||");
	}

	private static void registrar(String[] cfe, int nuSessao) {
		numeroCFe++;
		dataUltimoCFe = new Date();
		CHAVES.add(cfe[2]);
		ultimaSessaoFiscal = nuSessao;
	}

	/**
	 * Completes the document sent by the commercial application as the device does and returns the
	 * fields of the answer: CF-e in Base64, time stamp, "CFe" + key, total, CPF/CNPJ of the buyer and
	 * the QR code signature.
	 */
	private String[] emitir(String dados, String raiz, boolean cancelamento) throws Exception {
		Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(dados.getBytes(StandardCharsets.UTF_8)));
		Element infCFe = filho(documento.getDocumentElement(), "infCFe");
		if (!raiz.equals(documento.getDocumentElement().getTagName()) || infCFe == null || filho(infCFe, "ide") == null) {
			throw new IllegalArgumentException("o documento não é um " + raiz + ".");
		}
		Element ide = filho(infCFe, "ide");
		if (assinaturaAC != null && !assinaturaAC.equals(texto(ide, "signAC"))) {
			throw new IllegalArgumentException("assinatura do aplicativo comercial não confere.");
		}
		String emitente = texto(filho(infCFe, "emit"), "CNPJ");
		Date agora = new Date();
		String cNF = String.format("%06d", new Random().nextInt(1000000));
		String nCFe = String.format("%06d", numeroCFe % 999999 + 1);
		String chave = String.format("%02d", uf) + formatar("yyMM", agora) + String.format("%14s", emitente != null ? emitente : cnpj).replace(' ', '0') + "59"
				+ NUMERO_SERIE + nCFe + cNF;
		chave += digito(chave);
		BigDecimal total = BigDecimal.ZERO;
		if (cancelamento) {
			total = new BigDecimal(RESPOSTAS.get(ultimaSessaoFiscal).split("\\|", -1)[9]);
		} else {
			NodeList itens = infCFe.getElementsByTagName("prod");
			for (int i = 0; i < itens.getLength(); i++) {
				Element prod = (Element) itens.item(i);
				BigDecimal vProd = new BigDecimal(texto(prod, "qCom")).multiply(new BigDecimal(texto(prod, "vUnCom"))).setScale(2, RoundingMode.HALF_EVEN);
				BigDecimal vItem = vProd.subtract(valor(prod, "vDesc")).add(valor(prod, "vOutro"));
				acrescentar(prod, "vProd", vProd.toPlainString());
				acrescentar(prod, "vItem", vItem.toPlainString());
				total = total.add(vItem);
			}
			BigDecimal pago = BigDecimal.ZERO;
			NodeList pagamentos = infCFe.getElementsByTagName("vMP");
			for (int i = 0; i < pagamentos.getLength(); i++) {
				pago = pago.add(new BigDecimal(pagamentos.item(i).getTextContent().trim()));
			}
			if (pago.compareTo(total) < 0) {
				throw new IllegalArgumentException("valor pago " + pago + " menor que o total " + total + ".");
			}
			acrescentar(filho(infCFe, "pgto"), "vTroco", pago.subtract(total).toPlainString());
		}
		String[] campos = { "cUF", String.format("%02d", uf), "cNF", cNF, "mod", "59", "nserieSAT", NUMERO_SERIE, "nCFe", nCFe, "dEmi", formatar("yyyyMMdd", agora),
				"hEmi", formatar("HHmmss", agora), "cDV", chave.substring(43), "tpAmb", "2" };
		for (int i = campos.length - 2; i >= 0; i -= 2) {
			Element campo = documento.createElement(campos[i]);
			campo.setTextContent(campos[i + 1]);
			ide.insertBefore(campo, ide.getFirstChild());
		}
		// Only vCFe is filled in the total group. A real SAT also totals the item taxes and
		// discounts (ICMSTot and the rest), and no item tax is checked or computed here.
		Element totalCFe = filho(infCFe, "total");
		acrescentar(totalCFe != null ? totalCFe : (Element) infCFe.appendChild(documento.createElement("total")), "vCFe", total.toPlainString());
		Element dest = filho(infCFe, "dest");
		String comprador = texto(dest, "CPF") != null ? texto(dest, "CPF") : texto(dest, "CNPJ") != null ? texto(dest, "CNPJ") : "";
		String timeStamp = formatar("yyyyMMddHHmmss", agora);
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initSign(chaves().getPrivate());
		assinatura.update((chave + timeStamp + total.toPlainString() + comprador + texto(ide, "signAC")).getBytes(StandardCharsets.UTF_8));
		String qrCode = Base64.getEncoder().encodeToString(assinatura.sign());
		acrescentar(ide, "assinaturaQRCODE", qrCode);
		infCFe.setAttribute("Id", "CFe" + chave);
		infCFe.setAttribute("versao", "0.07");
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(xml));
		return new String[] { Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)), timeStamp, "CFe" + chave,
				total.toPlainString(), comprador, qrCode };
	}

	private static synchronized KeyPair chaves() throws Exception {
		if (chaves == null) {
			chaves = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		return chaves;
	}

	/** Check digit of the access key: modulo 11, weights 2 to 9 from the right. */
	private static int digito(String chave) {
		int soma = 0;
		for (int i = chave.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
			soma += (chave.charAt(i) - '0') * peso;
		}
		int resto = 11 - soma % 11;
		return resto >= 10 ? 0 : resto;
	}

	private static Element filho(Element pai, String nome) {
		for (Node no = pai == null ? null : pai.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element && nome.equals(no.getNodeName())) {
				return (Element) no;
			}
		}
		return null;
	}

	private static String texto(Element pai, String nome) {
		Element elemento = filho(pai, nome);
		return elemento == null ? null : elemento.getTextContent().trim();
	}

	private static BigDecimal valor(Element pai, String nome) {
		String texto = texto(pai, nome);
		return texto == null || texto.isEmpty() ? BigDecimal.ZERO : new BigDecimal(texto);
	}

	private static void acrescentar(Element pai, String nome, String valor) {
		Element elemento = filho(pai, nome);
		if (elemento == null) {
			elemento = (Element) pai.appendChild(pai.getOwnerDocument().createElement(nome));
		}
		elemento.setTextContent(valor);
	}

	private static String formatar(String padrao, Date data) {
		return new SimpleDateFormat(padrao).format(data);
	}
}
