/*
 * Answers a static-search request: it resolves the origin field's control metadata through a
 * per-session cache, parses typed dependency values from the request, configures the session's
 * Pesquisa in static mode and returns its combo fields and return fields. When a default field
 * exists, it can also chain an automatic search on that field. VoStaticCache keeps one
 * ControleTelaVO per origin-instance, field and destination triple, so repeated searches from the
 * same field skip the facade build.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

/**
 * Classe que implementa o comando de navegacao pela pesquisa estática.
 *
 */

public class PesquisaStaticaCommand implements Command {
	public PesquisaStaticaCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		HttpSession session = ctx.getRequest().getSession();
		String nomeCampo = (String) data.get("idChave");
		BigDecimal codigoTela = (BigDecimal) data.get("idTela");
		String nomInstOrigem = (String) data.get("nomInstOrig");
		String nomInstDestino = (String) data.get("nomInstDest");
		String nomCampoPesq = (String) data.get("nomCampo");

		// A missing or empty idChave is rejected before the try block and propagates as a
		// CommandException. Failures inside the try are caught and reported through addErro, so
		// the response may still hold combo data added before the failure.
		if ((nomeCampo == null) || (nomeCampo.length() == 0)) {
			throw new CommandException("Nome do campo não informado.");
		}

		// parâmetros iniciais necessários para a montagem da combo no javascript
		Map dependencias = new HashMap();
		CampoTelaVO campoTelaVoOrigem = null;

		try {
			DWFUtilsFacade utilsFacade = Facade.getMDFacade(session);
			RelationshipMetadata relationshipMetadata = null;
			BigDecimal codigoControleCampo = null;

			//verifica se ja existe uma versão deste VO na sessão
			ControleTelaVO controleVoCampo = VoStaticCache.getInstance()
					.createControleVO(nomInstOrigem, nomCampoPesq, nomInstDestino);

			// The sub-control supplies both sides of the relationship (instance and field, plus
			// their display counterparts) and the control number later handed to the Pesquisa.
			campoTelaVoOrigem = (CampoTelaVO) controleVoCampo.getSubControle();
			relationshipMetadata = new RelationshipMetadata(campoTelaVoOrigem.getInstancia(),
					campoTelaVoOrigem.getInstanciaApresentacao(),
					campoTelaVoOrigem.getCampo(),
					campoTelaVoOrigem.getCampoApresentacao());
			codigoControleCampo = campoTelaVoOrigem.getNumeroControle();

			if (relationshipMetadata == null) {
				throw new Exception("Campo de origem da pesquisa inválido.");
			}

			// constroi a lista de dependencias
			dependencias = obtemEconverteDep(data);
			// The Pesquisa from the session is fully configured here, before getCamposCombo and
			// getCamposRetorno are called below.
			Pesquisa pesquisa = Pesquisa.getPesquisa(session, true);
			pesquisa.setPesqEstatica(true);
			pesquisa.setRelationshipMetadata(relationshipMetadata);
			pesquisa.setDependencias(dependencias);
			pesquisa.setNroDs(codigoTela);
			// A blank literalCriteria counts as absent, so setCriterio runs only when text is
			// sent; otherwise the Pesquisa keeps whatever criterion it already held.
			String literalCriteria = StringUtils.getEmptyAsNull((String) data.get("literalCriteria"));

			if (literalCriteria != null) {
				pesquisa.setCriterio(literalCriteria);
			}

			if (controleVoCampo != null) {
				pesquisa.setControleTelaOrigem(controleVoCampo);
			}

			pesquisa.setNumeroControleCampo(codigoControleCampo);

			Map mapCampos = pesquisa.getCamposCombo(utilsFacade);

			commandResponse.addData("comboPesquisa", mapCampos);

			Map ret = pesquisa.getCamposRetorno(utilsFacade);

			String nomeCampoReceptor = nomeCampo;

			if (pesquisa.getDisplayPath() != null) {
				ret.put("displayPath", "true");
			}

			ret.put("receptor", nomeCampoReceptor);

			if (pesquisa.getCampoVoDefault() != null) {
				ret.put("default", pesquisa.getCampoVoDefault().getNome());

				// The automatic flag is read only when a default field exists and must be exactly
				// "true". AplicaPesquisaCommand then runs on the default field's name with an
				// empty valor, and its data is merged in before retorno.
				String executaPesquisa = StringUtils.getEmptyAsNull((String) data.get("automatic"));

				if ((executaPesquisa != null) && "true".equals(executaPesquisa)) {
					AplicaPesquisaCommand aplicaPesquisaCommand = new AplicaPesquisaCommand();
					Map app = new HashMap();

					app.put("valor", "");
					app.put("idChave", pesquisa.getCampoVoDefault().getNome());

					AbstractCommandResponse respPesq = aplicaPesquisaCommand.execute(ctx, app);

					DynamicLog.getLog().info(respPesq.getData() + "");
					commandResponse.addData(respPesq.getData());
				}
			}

			commandResponse.addData("retorno", ret);

		} catch (Exception e) {
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}

		return commandResponse;
	}

	/**
	 * Metodo que obtem e converte os parâmetros para efetuar a consulta
	 * (dependência) de uma pesquisa estática.
	 *
	 * @param data
	 *            Mapa de dados com os parâmetros necessários.
	 *
	 * @return O mapa de parâmetros para a dependência de uma pesquisa estática.
	 *
	 * @throws Exception
	 *             Problemas ao converter o objeto.
	 */
	private Map obtemEconverteDep(Map data) throws Exception {
		// Parses depStatic as comma-separated entries of the form name=value;T, where T is a type
		// letter handed to ConvertUtil. For example, "cod=10;I,nome=abc;S" yields keys cod and
		// nome. An absent depStatic gives an empty map, and a repeated name keeps its last value.
		String depsParam = (String) data.get("depStatic");

		if (depsParam == null) {
			return new HashMap();
		}

		depsParam = DWRController.urlDecoder(depsParam);

		DynamicLog.getLog().info("dep: " + data.get("depStatic"));

		Map mapRet = new HashMap();
		// Both (.+) groups are greedy, so the name ends at the last '=' that still leaves a value:
		// "a=b=c;S" gives name "a=b" and value "c".
		final Pattern pattern = Pattern.compile("(.+)=(.+);([I,F,D,T,S])");
		Matcher matcher = null;

		StringTokenizer token = new StringTokenizer(depsParam, ",");

		while (token.hasMoreElements()) {
			String dependencia = token.nextToken();

			matcher = pattern.matcher(dependencia);
			matcher.find();

			// matches() tests the whole token, so one malformed entry aborts the entire parse. The
			// exception is caught in execute and becomes an error message.
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Parâmetro de dependência no formato inválido.");
			}

			String var, valor, tipo;

			var = matcher.group(1);
			valor = matcher.group(2);
			tipo = matcher.group(3);

			Object valorConvertido = ConvertUtil.convert(tipo, valor);

			mapRet.put(var, valorConvertido);
		}

		return mapRet;
	}

	/**
	 * Stored as an HTTP session attribute under this class's name, so each session builds its own
	 * entries.
	 */
	public static class VoStaticCache implements Serializable {
		private Map<String, ControleTelaVO> cache = new HashMap();

		private static VoStaticCache voStaticCache;

		private VoStaticCache() {
		}

		public static VoStaticCache getInstance() {
			// Uses the session bound to the current thread through ThreadLocalWrapper, not the
			// CommandContext request, and creates and stores a cache on first use.
			VoStaticCache voStaticCache = (VoStaticCache) ThreadLocalWrapper.getSession().getAttribute(VoStaticCache.class.getName());

			if (voStaticCache == null) {
				voStaticCache = new VoStaticCache();
				ThreadLocalWrapper.getSession().setAttribute(VoStaticCache.class.getName(), voStaticCache);
			}

			return voStaticCache;
		}

		public ControleTelaVO createControleVO(String nomeInstanciaOrig, String nomeCampoOrig, String nomeInstanciaDest) throws Exception {
			// The key is the plain concatenation of the three names; a null name contributes the
			// text "null".
			String key = nomeInstanciaOrig + nomeCampoOrig + nomeInstanciaDest;
			ControleTelaVO vo = cache.get(key);

			if (vo == null) {
				DWFUtilsFacade facade = Facade.getUtilsFacade();

				vo = facade.buildControlePesquisa(nomeInstanciaOrig, nomeCampoOrig, nomeInstanciaDest);
				// Only a successfully built VO is stored; if buildControlePesquisa throws, nothing
				// is cached and the next call tries again.
				cache.put(key, vo);
			}

			return vo;
		}
	}
}
