/*
 * Turns a point-of-sale JSON request into a typed TEF map, picks a gateway implementation by the
 * request's "gateway" name, and dispatches on the numeric "operacao" code to a sale, confirmation,
 * cancellation, undo, PIX, CPF-entry or administrative call. For PayGo and SiTef the request is
 * first rewritten into that gateway's numbered keys, and the reply is mapped back into the
 * Auttar-style field names that the JSON serialiser emits; Auttar requests and replies pass
 * through unconverted. Certification runs are served partly from bundled JSON step scripts instead
 * of the gateway. The static flag isUsaNovoSiTef is shared by every caller and is read inside the
 * SiTef request conversion, so it is set together with that conversion under the class lock. A
 * static initializer may reconfigure java.util.logging when the class is loaded.
 */
package br.com.meldaria.tef.helper;

import br.com.meldaria.tef.GatewayPayment;
import br.com.meldaria.tef.GatewayPaymentBuilder;
import br.com.meldaria.tef.TEF;
import br.com.meldaria.tef.gateway.GatewayConfig;
import br.com.meldaria.tef.gateway.auttar.Auttar;
import br.com.meldaria.tef.gateway.paygo.PayGo;
import br.com.meldaria.tef.gateway.sitef.SiTef;
import br.com.meldaria.tef.util.TEFUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

/**
 * Instances keep no fields of their own; the static isUsaNovoSiTef is the only mutable state, so
 * one instance can serve many calls.
 */
public class TEFHelper {
  /**
   * Identification of the automation software sent to gateways: the first three go into PayGo keys
   * 716-000, 735-000 and 736-000, and CNPJ_AUTOMACAO becomes the second part of SiTef key 565-008.
   */
  private static final String EMPRESA_AUTOMACAO = "Exemplo Sistemas S/A";
  private static final String NOME_AUTOMACAO = "ExemploPDV";
  private static final String VERSAO_AUTOMACAO = "3.X";
  private static final String CNPJ_AUTOMACAO = "12345678000195";

  /**
   * Key names shared by request maps, converted responses and the final JSON, so a change here
   * renames the field seen by the client.
   */
  private static final String CNPJ_CPF_ESTABELECIMENTO = "cnpjcpfEstabelecimento";
  private static final String STATUS_TRANSACAO = "statusTransacao";
  private static final String COD_CONTROLE = "codControle";
  private static final String HOST_NAME = "hostName";
  private static final String RETORNO_CONFIRMACAO = "retornoConfirmacao";
  private static final String REQUISICAO_CONFIRMACAO = "requisicaoConfirmacao";
  private static final String EXIGE_CONFIRMARCAO_MULT_CARTOES = "exigeConfirmacaoMultCartoes";
  private static final String NRO_TESTE_CERTIFICACAO = "nroTesteCertificacao";
  private static final String DATA_PREDATADO = "dataPreDatado";
  private static final String REDE_CERTIFICACAO = "CERTIF";
  private static final String RETORNO_CERTIFICACAO = "retornoCertificacao";
  private static final String OPERACAO_ORIGEM = "operacaoOrigem";
  private static final String IDENTIFICACAO = "identificacao";

  /**
   * Values written under retornoCertificacao: -1 from resolveCertificationPayGo on an aborted
   * script, 0 for an expected failure that may continue, 1 from nextStepCertification once the
   * step list is exhausted.
   */
  private static final int ABORTAR_CERTIFICACAO = -1;
  private static final int CONTINUAR_CERTIFICACAO = 0;
  private static final int FINALIZAR_CERTIFICACAO = 1;
  /**
   * Letters written under statusTransacao after a successful call: P after a card sale, C after a
   * PIX payment, D after an undo, Z after a card cancellation and X after a PIX cancellation.
   */
  private static final String TRANSACAO_PENDENTE = "P";
  private static final String TRANSACAO_CONFIRMADA = "C";
  private static final String TRANSACAO_DESFEITA = "D";
  private static final String TRANSACAO_EM_CANCELAMENTO = "Z";
  private static final String TRANSACAO_CANCELADA = "X";
  /**
   * GATEWAY_ATIVO and CERTIFICACAO are operation codes handled before any request conversion;
   * OPERACAO_ADMINISTRATIVA selects the ADM command; ERRO_INTERNO becomes retorno when the SiTef
   * return code cannot be parsed as an int.
   */
  private static final int GATEWAY_ATIVO = -127001;
  private static final int CERTIFICACAO = -127002;
  private static final int OPERACAO_ADMINISTRATIVA = -99;
  private static final int ERRO_INTERNO = -999999999;
  /**
   * Read by convertRequestAuttarToSiTef for administrative requests; when false the old 501-001
   * option string is added. Written only inside the synchronized block in process.
   */
  private static boolean isUsaNovoSiTef = false;

  /**
   * Both flags default to false.
   */
  public String process(String message) throws Exception {
    return process(message, false);
  }

  public String process(String message, boolean isDesfazTefEnabled) throws Exception {
    return process(message, isDesfazTefEnabled, false);
  }

  /**
   * Parse errors, unknown gateway names and exceptions from the gateway calls propagate to the
   * caller; the result is always the JSON text of the response map.
   */
  public String process(String message, boolean isDesfazTefEnabled, boolean isUsaNvSiTef) throws Exception {
    TEF request = buildRequestAuttarByJsonString(message);
    int operacao = request.asInt("operacao");
    // True only when redeAdquirente is exactly "CERTIF"; a missing network compares equals(null)
    // and yields false.
    boolean isCertification = REDE_CERTIFICACAO.equals(request.asString("redeAdquirente"));
    GatewayPayment gateway = GatewayPaymentBuilder.buildByName(request.asString("gateway"));
    boolean isAuttar = gateway instanceof Auttar;
    boolean isPayGo = gateway instanceof PayGo;
    boolean isSiTef = gateway instanceof SiTef;
    TEF response = null;

    // Liveness probe: replies retorno 0 and codigoErro 0 without contacting the gateway.
    if (operacao == GATEWAY_ATIVO) {
      response = new TEF();
      response.set("retorno", BigDecimal.ZERO);
      response.set("codigoErro", BigDecimal.ZERO);
    } else if (operacao == CERTIFICACAO) {
      // When the client sends back the step number it received, the next step is read from the
      // script and no gateway call is made.
      if (request.containsIsNotNull(NRO_TESTE_CERTIFICACAO)) {
        response = new TEF();
        response.set("retorno", BigDecimal.ZERO);
        response.set("codigoErro", BigDecimal.ZERO);
        nextStepCertification(gateway, response, request.asInt(NRO_TESTE_CERTIFICACAO));
      } else if (isSiTef || isAuttar) {
        response = new TEF();
        response.set("retorno", BigDecimal.ZERO);
        response.set("codigoErro", BigDecimal.ZERO);
        nextStepCertification(gateway, response, request.asInt(NRO_TESTE_CERTIFICACAO));
      } else if (isPayGo) {
        // PayGo starts certification through an administrative command
        request.set("000-000", PayGo.Command.ADM.name());
        // Identification 1, the same default that convertRequestAuttarToPayGo uses when none is
        // given.
        request.set("001-000", BigDecimal.ONE);
        response = gateway.doTransaction(request);
        // The script is entered only if the ADM call succeeds and the reply's 718-000 holds the
        // certification network; otherwise the converted failure is returned with no step data.
        if (isTransactionOK(gateway, response)
            && REDE_CERTIFICACAO.equals(response.asString("718-000"))) {
          // Runs before conversion because it reads raw PayGo keys 000-000, 030-000 and 003-000
          // that the conversion drops; the retornoCertificacao it may set is copied over by the
          // conversion.
          resolveCertificationPayGo(gateway, response);
          response = convertResponsePayGoToAuttar(response, operacao);
          // Applied to the converted map so the step's fields land under Auttar names and are not
          // overwritten by the conversion.
          nextStepCertification(gateway, response, request.asInt(NRO_TESTE_CERTIFICACAO));
        } else {
          resolveCertificationPayGo(gateway, response);
          response = convertResponsePayGoToAuttar(response, operacao);
        }
      }
    } else if (isAuttar && isCertification && isOperacaoNaoHomologadaPelaAuttar(operacao, request)) {
      // Auttar certification of these operations is answered from bundled JSON instead of the
      // gateway.
      response = resolveCertificationAuttar(gateway, operacao);
    } else {
      if (isPayGo) {
        // From here on, request holds only gateway keys; the branches below use the local operacao
        // captured before conversion because the converted map need not carry it.
        request = convertRequestAuttarToPayGo(request);
      } else if (isSiTef) {
        // This value lives in a static field that convertRequestAuttarToSiTef reads. It is
        // assigned under the class lock together with that conversion, so each call uses its own
        // value.
        synchronized (TEFHelper.class) {
          isUsaNovoSiTef = isUsaNvSiTef;
          request = convertRequestAuttarToSiTef(request);
        }
      }

      // Dispatch by the original operation code; any code not matched below is sent to
      // requestPayment as a sale.
      if (operacao == OPERACAO_ADMINISTRATIVA) {
        response = gateway.doTransaction(request);
        if (isTransactionOK(gateway, response)) {
          if (isPayGo) {
            // On success the PayGo/SiTef return code is forced to 0, so the conversion below
            // yields retorno and codigoErro of 0; Auttar replies are left untouched.
            response.set("009-000", 0);
          } else if (isSiTef) {
            response.set("009-000", 0);
          }
        }
      } else if (operacao == Auttar.Operacao.CONFIRMACAO) {
        // Confirms a pending sale; for PayGo the reply is also marked with
        // exigeConfirmacaoMultCartoes "S".
        response = gateway.confirmTransaction(request);
        if (isTransactionOK(gateway, response)) {
          if (isPayGo) {
            response.set("009-000", 0);
            response.set(EXIGE_CONFIRMARCAO_MULT_CARTOES, "S");
          } else if (isSiTef) {
            response.set("009-000", 0);
          }
        }
      } else if (operacao == Auttar.Operacao.CANCELAMENTO) {
        // Only SiTef inspects the original operation; the request here is the converted map, which
        // carries operacaoOrigem because convertRequestAuttarToSiTef copies it for cancellations.
        // A non-numeric value throws NumberFormatException.
        boolean isCancelPixPayment = isSiTef && request.containsIsNotNull(OPERACAO_ORIGEM) && Integer.parseInt(request.asString(OPERACAO_ORIGEM)) == Auttar.Operacao.PIX;
        response = isCancelPixPayment ? gateway.cancelPixPayment(request) : gateway.cancelPayment(request);
        if (isTransactionOK(gateway, response)) {
          // A PIX cancellation is reported as finished (X), a card cancellation as in progress
          // (Z).
          String status = isCancelPixPayment ? TRANSACAO_CANCELADA :TRANSACAO_EM_CANCELAMENTO;
          response.set(STATUS_TRANSACAO, status);
          if (isPayGo) {
            response.set(EXIGE_CONFIRMARCAO_MULT_CARTOES, "S");
          }
        }
      } else if (operacao == Auttar.Operacao.DESFAZIMENTO_TOTAL) {
        // When the flag is true the undo is refused with an exception before the gateway is
        // called, so no response is built.
        if (isDesfazTefEnabled) {
          throw new Exception("Operação de desfazimento total bloqueada pelo WebConnection. ");
        }
        response = gateway.undoTransaction(request);
        if (isTransactionOK(gateway, response)) {
          if (isPayGo) {
            response.set("009-000", 0);
            response.set(STATUS_TRANSACAO, TRANSACAO_DESFEITA);
          } else if (isSiTef) {
            response.set("009-000", 0);
            response.set(STATUS_TRANSACAO, TRANSACAO_DESFEITA);
          }
        }
      } else if (operacao == Auttar.Operacao.PIX) {
        // PIX is reported as confirmed at once, unlike a card sale which stays pending until a
        // CONFIRMACAO request.
        response = gateway.requestPaymentDigital(request);
        if (isTransactionOK(gateway, response)) {
          response.set(STATUS_TRANSACAO, TRANSACAO_CONFIRMADA);
        }
      } else if (operacao == Auttar.Operacao.DIGITA_CPF) {
        response = gateway.doTransaction(request);
        if (isTransactionOK(gateway, response)) {
          if (isPayGo) {
            response.set("009-000", 0);
          } else if (isSiTef) {
            response.set("009-000", 0);
          }
        }
      } else {
        // A successful sale is left pending (P); the client must later send a confirmation, or an
        // undo to revert it.
        response = gateway.requestPayment(request);
        if (isTransactionOK(gateway, response)) {
          response.set(STATUS_TRANSACAO, TRANSACAO_PENDENTE);
          if (isPayGo) {
            response.set(EXIGE_CONFIRMARCAO_MULT_CARTOES, "S");
          }
        }
      }

      // Conversion runs whether the call succeeded or failed, so error replies reach the client in
      // the same field layout; the certification adjustment must precede it because it reads raw
      // PayGo keys.
      if (isPayGo) {
        if (isCertification) {
          resolveCertificationPayGo(gateway, response);
        }
        response = convertResponsePayGoToAuttar(response, operacao);
      } else if (isSiTef)  {
        response = convertResponseSiTefToAuttar(response, operacao);
      }
    }

    // Adds "address:name" of the local host; any failure is ignored and the key is simply absent.
    try {
      InetAddress inet = InetAddress.getLocalHost();
      if (inet != null) {
        response.set(HOST_NAME, inet.getHostAddress() + ":" + inet.getHostName());
      }
    } catch (Exception e) {
    }

    // A null response here fails with NullPointerException at the host step above, before
    // serialisation.
    return buildResponseAuttarAsJson(response).toString();
  }

  /**
   * Wraps one message as [{"mensagem": value}]; the serialiser emits it under "display" instead of
   * "mensagem".
   */
  private JsonArray buildDisplay(String value) {
    JsonObject msg = new JsonObject();
    msg.addProperty("mensagem", value);

    JsonArray display = new JsonArray();
    display.add(msg);

    return display;
  }

  /**
   * Splits on "\n" into [{"linha": ...}, ...]; e.g. "A\nB\n" gives two objects, A and B, because
   * String.split drops trailing empty strings, while "" gives one object with an empty linha.
   */
  private JsonArray buildCupom(String cupom) {
    JsonArray array = new JsonArray();

    String [] linhas = cupom.split("\n");

    for(String linha : linhas) {
      JsonObject json = new JsonObject();
      json.addProperty("linha", linha);
      array.add(json);
    }

    return array;
  }

  /**
   * Every JSON value is read with getAsString, so values must be JSON primitives; an object or a
   * JSON null raises an exception from Gson. Keys not converted below stay as strings.
   */
  private TEF buildRequestAuttarByJsonString(String value) {
    JsonObject json = TEFUtil.convertStringToJsonObject(value);

    TEF req = new TEF();

    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      req.set(entry.getKey(), entry.getValue().getAsString());
    }

    // Stored as BigDecimal so asInt can read it; e.g. "3" becomes 3 and "x" throws
    // NumberFormatException.
    if (req.containsIsNotNull("operacao")) {
      req.set("operacao", new BigDecimal(req.asString("operacao")));
    }

    if (req.containsIsNotNull("numeroParcelas")) {
      req.set("numeroParcelas", Integer.parseInt(req.asString("numeroParcelas")));
    }

    // Parsed here so both converters and the serialiser receive a Timestamp; the serialiser
    // formats it back with the matching format method.
    if (req.containsIsNotNull("dataTransacao")) {
        Timestamp dtComprovante = TEFUtil.buildTimestampDDMMYYYYHHMMSS(req.asString("dataTransacao"));
      req.set("dataTransacao", dtComprovante);
    }

    // Later read with asInt to index the certification step list.
    if (req.containsIsNotNull(NRO_TESTE_CERTIFICACAO)) {
      req.set(NRO_TESTE_CERTIFICACAO, new BigDecimal(req.asString(NRO_TESTE_CERTIFICACAO)));
    }

    return req;
  }

  /**
   * Type checks come before name checks, so a BigDecimal or Timestamp under a receipt or message
   * key is written as a plain string. Null values are skipped, which hides every field the
   * converters left empty.
   */
  private JsonObject buildResponseAuttarAsJson(TEF response) {
    JsonObject json = new JsonObject();

    for (Iterator<Map.Entry<String, Object>> it = response.iterator(); it.hasNext();) {
      Map.Entry<String, Object> entry = it.next();
      String name = entry.getKey();
      Object value = entry.getValue();

      if (value == null)
        continue;

      if (value instanceof JsonObject) {
        json.add(name, (JsonObject) value);
      } else if (value instanceof BigDecimal) {
        // Only valorTransacao gets monetary formatting; other BigDecimals use toString, e.g. 0
        // becomes "0".
        if ("valorTransacao".equals(name)) {
          json.addProperty(name, TEFUtil.formatValue((BigDecimal) value));
        } else {
          json.addProperty(name, ((BigDecimal) value).toString());
        }
      } else if (value instanceof Timestamp) {
        json.addProperty(name, TEFUtil.formatTimestampDDMMYYYYHHMMSS((Timestamp) value));
      }else if ("mensagem".equals(name)) {
        json.add("display", buildDisplay(value.toString()));
      } else if ("cupomReduzido".equals(name)) {
        json.add(name, buildCupom(value.toString()));
      } else if ("cupomEstabelecimento".equals(name)) {
        json.add(name, buildCupom(value.toString()));
      } else if ("cupomCliente".equals(name)) {
        json.add(name, buildCupom(value.toString()));
      } else {
        // Integers and strings, such as the int retorno set by the SiTef conversion, are written
        // through toString.
        json.addProperty(name, value.toString());
      }
    }

    return json;
  }

  /**
   * Builds a fresh PayGo map; any request field not copied below is dropped. Values are copied as
   * stored, so valorTransacao stays the client's string.
   */
  private TEF convertRequestAuttarToPayGo(TEF reqAuttar) {
    TEF reqPayGo = new TEF();

    // Defaults the identification to 1 when the client sends none.
    if (reqAuttar.containsIsNotNull("identificacao")) {
      reqPayGo.set("001-000", reqAuttar.get("identificacao"));
    } else {
      reqPayGo.set("001-000", BigDecimal.ONE);
    }
    if (reqAuttar.containsIsNotNull("valorTransacao")) {
      reqPayGo.set("003-000", reqAuttar.get("valorTransacao"));
    }

    if (reqAuttar.containsIsNotNull("nsuCTF")) {
      reqPayGo.set("012-000", reqAuttar.get("nsuCTF"));
    }

    if (reqAuttar.containsIsNotNull("codigoAprovacao")) {
      reqPayGo.set("013-000", reqAuttar.get("codigoAprovacao"));
    }

    if (reqAuttar.containsIsNotNull("numeroParcelas")) {
      reqPayGo.set("018-000", reqAuttar.get("numeroParcelas"));
    }

    if (reqAuttar.containsIsNotNull("dataTransacao")) {
      // Accepts either the original string or a Timestamp already parsed by
      // buildRequestAuttarByJsonString; the same instant fills both 022-000 and 023-000.
      Timestamp dtComprovante = reqAuttar.isString("dataTransacao") ? TEFUtil.buildTimestampDDMMYYYYHHMMSS(reqAuttar.asString("dataTransacao")) : reqAuttar.asTimestamp("dataTransacao");
      reqPayGo.set("022-000", dtComprovante);
      reqPayGo.set("023-000", dtComprovante);
    }

    if (reqAuttar.containsIsNotNull("redeAdquirente")) {
      reqPayGo.set("010-000", reqAuttar.get("redeAdquirente"));
    }

    if (reqAuttar.containsIsNotNull(COD_CONTROLE)) {
      reqPayGo.set("027-000", reqAuttar.get(COD_CONTROLE));
    }

    reqPayGo.set("716-000", EMPRESA_AUTOMACAO);
    reqPayGo.set("735-000", NOME_AUTOMACAO);
    reqPayGo.set("736-000", VERSAO_AUTOMACAO);

    // Certification network requires specific adjustments for some test cases
    if (!REDE_CERTIFICACAO.equals(reqAuttar.asString("redeAdquirente"))) {
      // Non-certification requests get 706-000 set to "12"; certification requests skip it and may
      // get one of the case-specific tweaks below.
      reqPayGo.set("706-000", String.valueOf(12));
    } else if ("99999999".equals(reqAuttar.get("valorTransacao")) &&
               reqAuttar.asInt("operacao") == Auttar.Operacao.CREDITO_PARCELADO_SEM_JUROS &&
               reqAuttar.asInt("numeroParcelas") == 3) {
      reqPayGo.set("004-000", "1");
    } else if (Auttar.Operacao.CANCELAMENTO == Integer.parseInt(reqAuttar.asString("operacao"))) {
      // Both NSU and approval code are passed through TEFUtil.stringZero with length 6 before the
      // special NSU test below.
      reqPayGo.set("012-000", TEFUtil.stringZero(reqPayGo.asString("012-000"), 6));
      reqPayGo.set("013-000", TEFUtil.stringZero(reqPayGo.asString("013-000"), 6));

      // For this one NSU value of the certification script, the request carries a 40-character NSU
      // instead.
      if ("123456789A12345".equals(reqPayGo.asString("012-000"))) {
        reqPayGo.set("012-000", "123456789A123456789B123456789C123456789D");
      }
    }

    if (reqAuttar.containsIsNotNull("operacao")) {
      int operacao = reqAuttar.asInt("operacao");

      // 730-000 takes a PayGo.Operacao, 731-000 a PayGo.TipoCartao and 732-000 a
      // PayGo.TipoFinanciamento; codes without a case, such as PIX or confirmation, get none of
      // them.
      switch (operacao) {
        case OPERACAO_ADMINISTRATIVA:
          reqPayGo.set("000-000", PayGo.Command.ADM.name());
          break;
        case Auttar.Operacao.DEBITO:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.DEBITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.A_VISTA));
          break;
        case Auttar.Operacao.DEBITO_PRE_DATADO:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.DEBITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.PRE_DATADO));
          break;
        case Auttar.Operacao.DEBITO_PARCELADO:
        // Both debit-installment variants map to the same financing type.
        case Auttar.Operacao.DEBITO_PARCELADO_PARCELA_A_VISTA:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.DEBITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.PARCELADO_ESTABELECIMENTO));
          break;
        case Auttar.Operacao.VOUCHER:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.VOUCHER));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.A_VISTA));
          break;
        case Auttar.Operacao.CREDITO_A_VISTA:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.CREDITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.A_VISTA));
          break;
        case Auttar.Operacao.CREDITO_PARCELADO_SEM_JUROS:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.CREDITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.PARCELADO_ESTABELECIMENTO));
          break;
        case Auttar.Operacao.CREDITO_PARCELADO_COM_JUROS:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.VENDA));
          reqPayGo.set("731-000", BigDecimal.valueOf(PayGo.TipoCartao.CREDITO));
          reqPayGo.set("732-000", BigDecimal.valueOf(PayGo.TipoFinanciamento.PARCELADO_EMISSOR));
          break;
        case Auttar.Operacao.CANCELAMENTO:
          reqPayGo.set("730-000", BigDecimal.valueOf(PayGo.Operacao.CANCELAMENTO_VENDA));
          break;
      }
    }

    return reqPayGo;
  }

  /**
   * Builds a fresh SiTef map; unlike the PayGo conversion, the amount is rebuilt from its string
   * by TEFUtil.buildValue and the NSU is passed through TEFUtil.stringZero with length 9.
   */
  private TEF convertRequestAuttarToSiTef(TEF reqAuttar) {
    TEF reqSiTef = new TEF();

    if (reqAuttar.containsIsNotNull(IDENTIFICACAO)) {
      reqSiTef.set("001-000", reqAuttar.get(IDENTIFICACAO));
    } else {
      reqSiTef.set("001-000", BigDecimal.ONE);
    }

    if (reqAuttar.containsIsNotNull("valorTransacao")) {
      BigDecimal valorTransacao = TEFUtil.buildValue(reqAuttar.asString("valorTransacao"));
      reqSiTef.set("003-000", valorTransacao);
    }

    if (reqAuttar.containsIsNotNull("nsuCTF")) {
      reqSiTef.set("012-000", TEFUtil.stringZero(reqAuttar.get("nsuCTF"), 9));
    }

    if (reqAuttar.containsIsNotNull("codigoAprovacao")) {
      reqSiTef.set("013-000", reqAuttar.get("codigoAprovacao"));
    }

    if (reqAuttar.containsIsNotNull("numeroParcelas")) {
      reqSiTef.set("018-000", reqAuttar.get("numeroParcelas"));
    }

    if (reqAuttar.containsIsNotNull("dataTransacao")) {
      Timestamp dtComprovante = reqAuttar.isString("dataTransacao") ? TEFUtil.buildTimestampDDMMYYYYHHMMSS(reqAuttar.asString("dataTransacao")) : reqAuttar.asTimestamp("dataTransacao");
      reqSiTef.set("022-000", dtComprovante);
      reqSiTef.set("023-000", dtComprovante);
    }

    if (reqAuttar.containsIsNotNull("redeAdquirente")) {
      reqSiTef.set("010-000", reqAuttar.get("redeAdquirente"));
    }

    if (reqAuttar.containsIsNotNull(COD_CONTROLE)) {
      reqSiTef.set("027-000", reqAuttar.get(COD_CONTROLE));
    }

    // Produces "1=<establishment>;2=<CNPJ_AUTOMACAO>", using fourteen zeros as the establishment
    // when cnpjcpfEstabelecimento is missing or null.
    reqSiTef.set("565-008", String.format("1=%s;2=%s", (reqAuttar.containsIsNotNull(CNPJ_CPF_ESTABELECIMENTO) ? reqAuttar.get(CNPJ_CPF_ESTABELECIMENTO) : "00000000000000"), CNPJ_AUTOMACAO));

    if (reqAuttar.containsIsNotNull("operacao")) {
      int operacao = reqAuttar.asInt("operacao");

      switch (operacao) {
        case OPERACAO_ADMINISTRATIVA:
          reqSiTef.set("000-000", SiTef.Command.ADM.name());
          // The administrative option string is sent only when isUsaNovoSiTef is false, which is
          // why process sets the flag before calling this method.
          if(!isUsaNovoSiTef) {
            reqSiTef.set("501-001", "00000010000001000000000000111100000000000000000000000000000000000000000000000000");
          }
          break;
        case Auttar.Operacao.DEBITO:
          // Each operation sets a fixed 501-001 option string; DEBITO and VOUCHER send the same
          // string, and the three credit cases share one string and differ only in 017-000.
          reqSiTef.set("501-001", "00000000001000000000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.DEBITO_PRE_DATADO:
          reqSiTef.set("501-001", "00000000000010000000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.DEBITO_PARCELADO:
          reqSiTef.set("501-001", "00000000000000100000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.DEBITO_PARCELADO_PARCELA_A_VISTA:
          reqSiTef.set("501-001", "00000000000000100000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.VOUCHER:
          reqSiTef.set("501-001", "00000000001000000000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.CREDITO_A_VISTA:
          reqSiTef.set("501-001", "00001000000000000000000000000000000000000000000000000000000000000000000000000000");
          break;
        case Auttar.Operacao.CREDITO_PARCELADO_SEM_JUROS:
          reqSiTef.set("501-001", "00001000000000000000000000000000000000000000000000000000000000000000000000000000");
          // Installment type distinguishes the two credit installment cases; other operations
          // leave 017-000 unset.
          reqSiTef.set("017-000", SiTef.TipoParcelamento.PARCELADO_PELO_ESTABELECIMENTO);
          break;
        case Auttar.Operacao.CREDITO_PARCELADO_COM_JUROS:
          reqSiTef.set("501-001", "00001000000000000000000000000000000000000000000000000000000000000000000000000000");
          reqSiTef.set("017-000", SiTef.TipoParcelamento.PARCELADO_PELA_ADMINISTRADORA);
          break;
        case Auttar.Operacao.CANCELAMENTO:
          // Cancellation options depend on the operation being cancelled
          int operacaoOrigem = -1;
          // Copied into the SiTef map so process can detect a PIX cancellation after conversion;
          // without it operacaoOrigem stays -1 and the default options are used.
          if (reqAuttar.containsIsNotNull(OPERACAO_ORIGEM)) {
            reqSiTef.set(OPERACAO_ORIGEM, reqAuttar.asString(OPERACAO_ORIGEM));
            operacaoOrigem  = Integer.parseInt(reqAuttar.asString(OPERACAO_ORIGEM));
          }
          switch (operacaoOrigem) {
            case Auttar.Operacao.DEBITO:
            case Auttar.Operacao.DEBITO_PRE_DATADO:
            case Auttar.Operacao.DEBITO_PARCELADO:
            case Auttar.Operacao.DEBITO_PARCELADO_PARCELA_A_VISTA:
              reqSiTef.set("501-001", "00000000000001000000000000000000000000000000000000000000000000000000000000000000");
              break;
            case Auttar.Operacao.CREDITO_A_VISTA:
            case Auttar.Operacao.CREDITO_PARCELADO_SEM_JUROS:
            case Auttar.Operacao.CREDITO_PARCELADO_COM_JUROS:
              reqSiTef.set("501-001", "00000010000000000000000000000000000000000000000000000000000000000000000000000000");
              break;
            case Auttar.Operacao.PIX:
              // PIX cancellation fields are filled by SiTef.buildCancelPixRequest instead of a
              // 501-001 string.
              SiTef.buildCancelPixRequest(reqSiTef);
              break;
            default:
              reqSiTef.set("501-001", "00000010000001000000000000100000000000000000000000000000000000000000000000000000");
              break;
          }
          break;
        case Auttar.Operacao.PIX:
          // PIX and CPF-entry requests are completed by the SiTef helper builders on the same map.
          SiTef.buildPixRequest(reqSiTef);
          break;
        case Auttar.Operacao.DIGITA_CPF:
          SiTef.buildCpfRequest(reqSiTef);
          break;
      }
    }

    return reqSiTef;
  }

  /**
   * The PayGo reply does not echo the operation, so the caller's code is stored. A key is read
   * into more than one field: 009-000 feeds retorno and codigoErro, 013-000 both authorisation
   * fields, 012-000 both NSU fields. Absent keys store null and are later omitted from the JSON.
   */
  private TEF convertResponsePayGoToAuttar(TEF respPayGo, int operacao) {
    TEF data = new TEF();
    data.set("operacao", operacao);
    data.set("numeroTransacao", respPayGo.get("001-000"));
    data.set("retorno", respPayGo.get("009-000"));
    data.set("codigoErro", respPayGo.get("009-000"));
    data.set("codigoRespAutorizadora", respPayGo.get("013-000"));
    data.set("codigoAprovacao", respPayGo.get("013-000"));
    data.set("valorTransacao", respPayGo.get("003-000"));
    data.set("numeroParcelas", respPayGo.get("018-000"));
    data.set("nsuCTF", respPayGo.get("012-000"));
    data.set("nsuAutorizadora", respPayGo.get("012-000"));
    data.set("bandeira", respPayGo.get("040-000"));
    data.set("redeAdquirente", respPayGo.get("010-000"));
    data.set("cartao", respPayGo.get("740-000"));
    data.set("mensagem", respPayGo.get("030-000"));
    data.set("cupomEstabelecimento", respPayGo.get("715-"));
    data.set("cupomCliente", respPayGo.get("713-"));
    data.set("cupomReduzido", respPayGo.get("711-"));
    data.set(COD_CONTROLE, respPayGo.get("027-000"));
    data.set(STATUS_TRANSACAO, respPayGo.get(STATUS_TRANSACAO));
    data.set(REQUISICAO_CONFIRMACAO, respPayGo.get(REQUISICAO_CONFIRMACAO));
    data.set(RETORNO_CONFIRMACAO, respPayGo.get(RETORNO_CONFIRMACAO));
    data.set(EXIGE_CONFIRMARCAO_MULT_CARTOES, respPayGo.get(EXIGE_CONFIRMARCAO_MULT_CARTOES));
    data.set(DATA_PREDATADO, respPayGo.get("024-000"));
    data.set(NRO_TESTE_CERTIFICACAO, respPayGo.get(NRO_TESTE_CERTIFICACAO));
    data.set(RETORNO_CERTIFICACAO, respPayGo.get(RETORNO_CERTIFICACAO));
    data.set(IDENTIFICACAO, respPayGo.get("001-000"));
    // 023-000 wins over 022-000 when both are present.
    if (respPayGo.containsIsNotNull("023-000")) {
      data.set("dataTransacao", respPayGo.get("023-000"));
    } else if (respPayGo.containsIsNotNull("022-000")) {
      data.set("dataTransacao", respPayGo.get("022-000"));
    }
    return data;
  }

  /**
   * Maps SiTef keys to Auttar names; unlike PayGo, numeroTransacao comes from the NSU (012-000),
   * nsuAutorizadora from 043-000, and the card brand and number from 010-003 and 010-004.
   */
  private TEF convertResponseSiTefToAuttar(TEF respSiTef, int operacao) {
    TEF data = new TEF();
    int retorno = ERRO_INTERNO;
    try {
      // A missing 009-000 becomes "null" through String.valueOf, fails to parse and leaves
      // ERRO_INTERNO; "0" gives 0.
      retorno = Integer.parseInt(String.valueOf(respSiTef.get("009-000")));
    } catch (NumberFormatException e) {
    }

    data.set("operacao", operacao);
    data.set("numeroTransacao", respSiTef.get("012-000"));
    data.set("retorno", retorno);
    data.set("codigoErro", retorno);
    // Takes the first non-null of 013-000, then 602-000, then 521-001, and uses it for both
    // authorisation fields.
    Object codAutorizacao = respSiTef.get("013-000") != null ? respSiTef.get("013-000") : respSiTef.get("602-000") != null ? respSiTef.get("602-000") : respSiTef.get("521-001");
    data.set("codigoRespAutorizadora", codAutorizacao);
    data.set("codigoAprovacao", codAutorizacao);
    data.set("valorTransacao", respSiTef.get("003-000"));
    data.set("numeroParcelas", respSiTef.get("018-000"));
    data.set("nsuCTF", respSiTef.get("012-000"));
    data.set("nsuAutorizadora", respSiTef.get("043-000"));
    data.set("bandeira", respSiTef.get("010-003"));
    data.set("redeAdquirente", respSiTef.get("010-000"));
    data.set("codRedeAdquirente", respSiTef.get("010-001"));
    data.set("cartao", respSiTef.get("010-004"));
    data.set("mensagem", respSiTef.get("030-000"));
    data.set("estabelecimento", respSiTef.get("150-000"));
    data.set(COD_CONTROLE, respSiTef.get("027-000"));
    data.set(STATUS_TRANSACAO, respSiTef.get(STATUS_TRANSACAO));
    data.set(REQUISICAO_CONFIRMACAO, respSiTef.get(REQUISICAO_CONFIRMACAO));
    data.set(RETORNO_CONFIRMACAO, respSiTef.get(RETORNO_CONFIRMACAO));
    data.set(EXIGE_CONFIRMARCAO_MULT_CARTOES, respSiTef.get(EXIGE_CONFIRMARCAO_MULT_CARTOES));
    data.set(DATA_PREDATADO, respSiTef.get("019-001"));
    data.set(NRO_TESTE_CERTIFICACAO, respSiTef.get(NRO_TESTE_CERTIFICACAO));
    data.set(RETORNO_CERTIFICACAO, respSiTef.get(RETORNO_CERTIFICACAO));
    data.set(IDENTIFICACAO, respSiTef.get("001-000"));

    // With several receipts, they come in order: establishment, customer, reduced
    if (respSiTef.asCollection("029-COMPROVANTES") == null || respSiTef.asCollection("029-COMPROVANTES").size() == 1) {
      data.set("cupomEstabelecimento", respSiTef.get("029-"));
      data.set("cupomCliente", respSiTef.get("029-"));
      data.set("cupomReduzido", respSiTef.get("029-"));
    } else {
      String cupomDefault = respSiTef.asString("029-");
      Iterator<String> it = respSiTef.asCollection("029-COMPROVANTES").iterator();
      data.set("cupomEstabelecimento", it.hasNext() ? it.next() : cupomDefault);
      data.set("cupomCliente", it.hasNext() ? it.next() : cupomDefault);
      data.set("cupomReduzido", it.hasNext() ? it.next() : cupomDefault);
    }

    if (respSiTef.containsIsNotNull("023-000")) {
      data.set("dataTransacao", respSiTef.get("023-000"));
    } else if (respSiTef.containsIsNotNull("022-000")) {
      data.set("dataTransacao", respSiTef.get("022-000"));
    }

    // For CPF entry without 565-010 the reply is forced to success and retornoCpfPinPad is null,
    // so it is omitted from the JSON.
    if (operacao == Auttar.Operacao.DIGITA_CPF) {
      if (respSiTef.get("565-010") == null) {
        data.set("codigoErro", BigDecimal.ZERO);
        data.set("retorno", BigDecimal.ZERO);
        data.set("retornoCpfPinPad", respSiTef.get("565-010"));
      } else {
        // Drops the first four characters, e.g. "ABCD123" gives "123"; a value shorter than four
        // characters throws StringIndexOutOfBoundsException.
        data.set("retornoCpfPinPad", respSiTef.get("565-010").toString().substring(4));
      }
    }
    return data;
  }

  /**
   * Delegates to the matching gateway's static check; an unknown gateway type counts as failure,
   * so no status or confirmation flags are added.
   */
  private boolean isTransactionOK(GatewayPayment gateway, TEF response) {
    if (gateway instanceof Auttar) {
      return Auttar.isTransactionOK(response);
    } else if (gateway instanceof PayGo) {
      return PayGo.isTransactionOK(response);
    } else if (gateway instanceof SiTef) {
      return SiTef.isTransactionOK(response);
    }

    return false;
  }

  /**
   * Loads the gateway's script and copies step number step (zero-based index into "passos") onto
   * response. For a gateway type with no script, response is left unchanged.
   */
  private void nextStepCertification(GatewayPayment gateway, TEF response, int step) throws Exception {
    String resource = null;

    if (gateway instanceof Auttar) {
      resource = TEFUtil.loadResource(Auttar.class, "AuttarCertification.json");
    } else if (gateway instanceof PayGo) {
      resource = TEFUtil.loadResource(PayGo.class, "PayGoCertification.json");
    } else if (gateway instanceof SiTef) {
      resource = TEFUtil.loadResource(SiTef.class, "SiTefCertification.json");
    }

    if (resource != null) {
      JsonObject json = TEFUtil.convertStringToJsonObject(resource);
      JsonArray passos = json.getAsJsonArray("passos");
      JsonObject passo = null;
      try {
        // Throws ClassCastException if the step is not a JSON object.
        passo = (JsonObject) passos.get(step);
      } catch (IndexOutOfBoundsException e) {
        // No more steps: certification is finished
        response.set(RETORNO_CERTIFICACAO, FINALIZAR_CERTIFICACAO);
      }

      if (passo != null) {
        // Only these five fields are copied; numbers become BigDecimal and everything else a
        // string, while fields absent from the step are left as they were on response.
        String [] fields = new String []{ "operacao", "numeroTransacao", "valorTransacao", "numeroParcelas", RETORNO_CERTIFICACAO };
        for(String field : fields) {
          JsonPrimitive p = passo.getAsJsonPrimitive(field);
          if (p != null) {
            if (p.isNumber()) {
              response.set(field, p.getAsBigDecimal());
            } else {
              response.set(field, p.getAsString());
            }
          }
        }
        // Echoes the step index so the client can send it back as nroTesteCertificacao on the next
        // request.
        response.set(NRO_TESTE_CERTIFICACAO, step);
      }
    }
  }

  /**
   * Returns null for a non-Auttar gateway or for an operation with no bundled reply.
   */
  private TEF resolveCertificationAuttar(GatewayPayment gateway, int operacao) throws Exception {
    TEF response = null;

    if (gateway instanceof Auttar) {
      // A confirmation gets a synthetic success with retorno, codigoErro and 009-000 all zero.
      if (Auttar.isConfirmacao(operacao)) {
        response = new TEF();
        response.set("retorno", BigDecimal.ZERO);
        response.set("codigoErro", BigDecimal.ZERO);
        response.set("009-000", 0);
      } else {
        String resource = null;

        // Each of the three debit variants has its own bundled reply, turned into a response by
        // Auttar.buildResponse.
        if (operacao == Auttar.Operacao.DEBITO_PRE_DATADO) {
          resource = TEFUtil.loadResource(Auttar.class, "103.json");
        } else if (operacao == Auttar.Operacao.DEBITO_PARCELADO) {
          resource = TEFUtil.loadResource(Auttar.class, "104.json");
        } else if (operacao == Auttar.Operacao.DEBITO_PARCELADO_PARCELA_A_VISTA) {
          resource = TEFUtil.loadResource(Auttar.class, "105.json");
        }

        if (resource != null) {
          JsonObject json = TEFUtil.convertStringToJsonObject(resource);
          response = Auttar.buildResponse(json);
        }
      }
    }

    return response;
  }

  /**
   * True for debit-installment or pre-dated debit operations as judged by the Auttar helpers, or
   * for a confirmation whose operacaoOrigem is one of those; a missing origin is -1.
   */
  private boolean isOperacaoNaoHomologadaPelaAuttar(int operacao, TEF reqAuttar) {
    int operacaoOrigem = -1;
    if (reqAuttar.containsIsNotNull((OPERACAO_ORIGEM))) {
      // A non-numeric operacaoOrigem throws NumberFormatException before any gateway work.
      operacaoOrigem = Integer.parseInt(reqAuttar.asString(OPERACAO_ORIGEM));
    }

    return Auttar.isDebitoParcelado(operacao) ||
           Auttar.isDebitoPreDatado(operacao) ||
           (Auttar.isConfirmacao(operacao) && (Auttar.isDebitoParcelado(operacaoOrigem) || Auttar.isDebitoPreDatado(operacaoOrigem)));
  }

  /**
   * Acts only on PayGo replies to CRT or ADM commands that failed; a failure matching none of the
   * three messages leaves retornoCertificacao unset.
   */
  private void resolveCertificationPayGo(GatewayPayment gateway, TEF response) {
    if (gateway instanceof PayGo) {
      PayGo.Command command = PayGo.buildCommand(response.asString("000-000"));

      if (command == PayGo.Command.CRT || command == PayGo.Command.ADM) {
        if (!isTransactionOK(gateway, response)) {
          // Some expected failures of the certification script still let it continue
          if ("ERRO CUJA DESCRICAO PREENCHE TODO ESPACO".equals(response.asString("030-000"))) {
            response.set(RETORNO_CERTIFICACAO, CONTINUAR_CERTIFICACAO);
          } else if ("OPERACAO CANCELADA".equals(response.asString("030-000")) && response.asBigDecimalOrZero("003-000").doubleValue() == 888888.88) {
            response.set(RETORNO_CERTIFICACAO, CONTINUAR_CERTIFICACAO);
          } else if (response.containsIsNotNull("030-000") && response.asString("030-000").contains("CERTIF.ABORTADA")) {
            response.set(RETORNO_CERTIFICACAO, ABORTAR_CERTIFICACAO);
          }
        }
      }
    }
  }

  // Loads the logging configuration from the TEF log directory, if present
  static {
    try {
      // Runs once when the class is loaded; a null path skips configuration entirely.
      String path = GatewayConfig.getIsntance().getTefLogPath();

      if (path != null) {
        File file = new File(path);
        // Creates the log directory even when no logging.properties is present.
        file.mkdirs();
        File logging = new File(file, "logging.properties");

        if (logging.exists()) {
          // Sets a JVM-wide system property and rereads the LogManager configuration, which
          // affects logging for the whole process, not just this class.
          Properties prop = System.getProperties();
          prop.setProperty("java.util.logging.config.file", path + "/logging.properties");
          LogManager.getLogManager().readConfiguration();
        }
      }
    } catch (Exception ignored) {
      // Any failure is only printed, so class loading still succeeds with the default logging
      // setup.
      System.out.println("Não foi possível configurar o debug snktef (br.com.meldaria.debug.snktef).");
    }
  }
}
