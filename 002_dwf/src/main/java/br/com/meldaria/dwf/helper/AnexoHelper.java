/*
 * Manages records of the "Anexo" entity through the CRUD facade: it inserts or updates them, lists
 * them for a grid page, deletes them, checks size and expiry against the policy parameters, and
 * puts file bytes into the session for download. Every path finds a record by the same key fields:
 * CODATA, TIPO, trimmed DESCRICAO, SEQUENCIA (which becomes zero when absent) and sometimes
 * CODEMP. The public overloads pass their work to the private processoCarregar,
 * processoVisualizacao, visualizacaoAnexoEmail and salvarIncluirAnexo methods. The helper keeps no
 * state of its own. validar parses its policy text into RuleNode objects.
 */
package br.com.meldaria.dwf.helper;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.AnexoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.WrapperUtils;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class AnexoHelper {

	private static final String SEQUENCIAPR = "SEQUENCIAPR";
	private static final String DESCRICAO = "DESCRICAO";
	private static final String TIPO = "TIPO";
	private static final String CODATA = "CODATA";
	private static final String CODEMP = "CODEMP";
	private static final String SEQUENCIA = "SEQUENCIA";
	/**
	 * Used both as the grid name passed to buildGrid and as the renderer's instance id, so the
	 * HTML and navigator lookups in carregar must use this same key.
	 */
	private static final String GRID_NAME_ANEXO = "mgeAnexos";
	public static final String TIPO_ANEXO_OS = "W"; 
	public static final String TIPO_ANEXO_PROJETO = "G"; 
	public static final String ANEXOS_DIR = "/MeldariaW/Anexos/";

	/**
	 * Same as the session-based overload with no request, with the session taken from the service
	 * context's HTTP request.
	 */
	public void alterarIncluir(ServiceContext ctx, Map<String, Object> valores, boolean ehInclusao,
			boolean ehArquivoRepositorio) throws Exception 
	{
		alterarIncluir(ctx.getHttpRequest().getSession(), null, valores, ehInclusao, ehArquivoRepositorio);
	}

	public void alterarIncluir(ServiceContext ctx, Map<String, Object> valores, boolean ehInclusao) throws Exception {
		alterarIncluir(ctx.getHttpRequest().getSession(), null, valores, ehInclusao, false);
	}

	public void alterarIncluir(HttpSession session, HttpServletRequest request, Map<String, Object> valores,
			boolean ehInclusao) throws Exception 
	{
		alterarIncluir(session, request, valores, ehInclusao, false);
	}

	/**
	 * Sets DTALTER to the current time from TimeUtils before saving, so the caller's map is
	 * changed. Any failure is rethrown as a plain Exception that keeps only the message, so the
	 * original exception type and stack trace are lost to callers.
	 */
	public void alterarIncluir(HttpSession session, HttpServletRequest request, Map<String, Object> valores,
			boolean ehInclusao, boolean ehArquivoRepositorio) throws Exception
	{
		try {
			valores.put("DTALTER", new Timestamp(TimeUtils.getToday(new int[] { Calendar.MILLISECOND })));
			salvarIncluirAnexo(session, valores, ehInclusao, ehArquivoRepositorio);
		} catch (Exception e) {
			throw new Exception("Erro ao Alterar/Incluir anexo: " + e.getMessage());
		}
	}

	public Collection<DynamicVO> carregar(HttpSession session, Map<String, Object> valores) throws Exception {
		return processoCarregar(session, valores);
	}

	/**
	 * Loads the attachments, renders them as HTML through GridTableRender, and forwards to
	 * /anexos.jsp with an AnexoBean in the request attribute "AnexoBean". The bean's detail fields
	 * come only from the first row. With no rows, only the grid and pagination HTML are set.
	 */
	public void carregar(HttpServletRequest request, HttpServletResponse response, Map<String, Object> valores) throws Exception {
		try {
			Collection<DynamicVO> dados = processoCarregar(request.getSession(), valores);
			GridTableRender grid = GridTableRender.getInstance(request.getSession());
			TableRenderer table = grid.buildGrid(dados, GRID_NAME_ANEXO, "mge-core", true);

			table.setInstanceId(GRID_NAME_ANEXO);

			AnexoBean anexo = new AnexoBean();

			anexo.clear();

			anexo.setGridAnexo(grid.getGridHtmlOutput(GRID_NAME_ANEXO));

			anexo.setPaginacaoAnexo(grid.getGridHtmlNavgadorOutput(GRID_NAME_ANEXO));

			if (!dados.isEmpty()) {
				DynamicVO anexoVO = dados.iterator().next();

				anexo.setCodAta(anexoVO.getProperty(CODATA).toString());
				anexo.setTipo(anexoVO.asString(TIPO));
				anexo.setEditavel("S".equals(anexoVO.asString("EDITA")));
				anexo.setDescricao(anexoVO.asString(DESCRICAO));
				anexo.setNomeArquivo(anexoVO.asString("ARQUIVO"));
				anexo.setCodUsuLogado(DynamicUtil.getUsuarioLogado().getUserID().toString());
				anexo.setDescricaoDisabled("true");

				// DTEXPIRA is shown as day/month/year, and a null expiry becomes an empty string
				// instead of failing.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

				Timestamp dataExpiracao = anexoVO.asTimestamp("DTEXPIRA");

				String dataExpiracaoStr = dataExpiracao != null ? df.format(dataExpiracao) : "";

				anexo.setDataExpiracao(dataExpiracaoStr);
				anexo.setLink(StringUtils.getNullAsEmpty(anexoVO.asString("LINK")));
			}

			ServletContext servletCtx = request.getSession().getServletContext();

			RequestDispatcher dispatcher = servletCtx.getRequestDispatcher("/anexos.jsp");
			request.setAttribute("AnexoBean", anexo);

			dispatcher.forward(request, response);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro ao carregar o anexo: " + e.getMessage());
		}
	}

	/**
	 * The delete key mirrors the save key. A missing SEQUENCIA becomes zero, the same default that
	 * salvarIncluirAnexo uses as "0", and SEQUENCIAPR is always zero as on save.
	 */
	public void excluir(HttpSession session, Map<String, Object> valores) throws Exception {
		try {
			DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);

			Map<String, Object> params = new HashMap<String, Object>();

			params.put(CODATA, valores.get(CODATA)); 
			params.put(TIPO, valores.get(TIPO)); 
			params.put(DESCRICAO, valores.get(DESCRICAO)); 

			Object sequencia = valores.get(SEQUENCIA);

			if (sequencia == null) {
				params.put(SEQUENCIA, BigDecimal.ZERO); 
			} else {
				params.put(SEQUENCIA, sequencia); 
			}

			params.put(SEQUENCIAPR, BigDecimal.ZERO); 

			crudFacade.removeDWFEntity("Anexo", params); 

		} catch (Exception e) {
			throw new Exception("Erro ao excluir o anexo: " + e.getMessage());
		}
	}

	/**
	 * Checks an upload against the comma-separated "os.politica.anexo" rules. Only the first rule
	 * whose size test matches is applied (the loop breaks after it). If that rule has maxDays of
	 * zero, or the type is not TIPO_ANEXO_OS, nothing is checked. The matched rule then requires
	 * an expiry date no more than maxDays from today. The maximum size is only enforced inside
	 * that branch.
	 */
	public void validar(HttpSession session, int fileSize, String dtExpira, String tipo) throws Exception 
	{		
		DWFFacade dwf = Facade.getTelaFacade(session);
		String politica = (String) dwf.getMGEParameter("os.politica.anexo"); 
		// The parameter is in megabytes, converted to bytes. For example, 10 gives 10 * 1024 *
		// 1024 = 10485760. A value of zero turns the size limit off through the maxSize > 0 test
		// below.
		int maxSize = ((BigDecimal) dwf.getMGEParameter("os.tamanho.maximo.anexo")).intValue() * 1024 * 1024; 
		
		StringTokenizer tok = new StringTokenizer(politica, ",");

		Collection<RuleNode> nodes = new ArrayList<RuleNode>();

		while (tok.hasMoreTokens()) {
			nodes.add(new RuleNode(tok.nextToken()));
		}

		int maxDays = 0;
		
		Iterator<RuleNode> ite = nodes.iterator();

		while (ite.hasNext()) {
			RuleNode node = ite.next();

			if (node.eval(fileSize)) {
				maxDays = node.getMaxDays();

				if (maxDays > 0 && TIPO_ANEXO_OS.equals(tipo)) { 
					if (maxSize > 0 && fileSize > maxSize) {
						throw new Exception("O tamanho deste arquivo ultrapassou o limite (" + maxSize + ") ");
					}

					if (StringUtils.getEmptyAsNull(dtExpira) == null) {
						throw new Exception("Não é permitido um arquivo com este tamanho (" + fileSize + "), sem uma data de expiração, que deve ser no máximo de (" + maxDays + ") dias");
					}

					// TimeUtils.getDifference is given the expiry date and today's date, both
					// parsed from dd/MM/yyyy text, and the result is compared with the rule's
					// maxDays.
					int diferenca = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtExpira),
							TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy")));

					if (diferenca > maxDays) {
						throw new Exception("Para este arquivo, a data de expiração deve ser no máximo de (" + maxDays + ") dias");
					}
				}

				break;
			}
		}
	}

	/**
	 * Stores the file under a newly generated id in the session and writes that id to the XML
	 * element's "idChaveAnexo" attribute. The client then fetches the bytes with the id and never
	 * gets them inline.
	 */
	public void visualizarAnexo(HttpSession session, Element chaveAnexo, Map<String, Object> valores) throws Exception {
		String idAnexo = UIDGenerator.getNextID();
		session.setAttribute(idAnexo, processoVisualizacao(session, valores));
		chaveAnexo.setAttribute("idChaveAnexo", idAnexo);
	}

	/**
	 * Same id-in-session handoff as visualizarAnexo, but the file comes from the "AnexoMensagem"
	 * entity, looked up by NUANEXO.
	 */
	public void visualizarAnexoEmail(HttpSession session, Element chaveAnexo, Map<String, Object> valores) throws Exception {
		String idAnexo = UIDGenerator.getNextID();
		session.setAttribute(idAnexo, visualizacaoAnexoEmail(session, valores));
		chaveAnexo.setAttribute("idChaveAnexo", idAnexo);
	}

	/**
	 * Request variant: the session key goes into the "chaveAnexo" request attribute instead of an
	 * XML element.
	 */
	public void visualizarAnexo(HttpServletRequest request, Map<String, Object> valores) throws Exception {
		String idAnexo = UIDGenerator.getNextID();
		request.getSession().setAttribute(idAnexo, processoVisualizacao(request.getSession(), valores));
		request.setAttribute("chaveAnexo", idAnexo);
	}

	private static boolean isLinux() {
		if (System.getProperty("os.name").toUpperCase().contains("LINUX")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On Linux, returns user.home plus MeldariaW/Anexos built with the platform separator. On any
	 * other system, returns the fixed ANEXOS_DIR path.
	 */
	private static String getUserHome() {
		if (isLinux()) {
			String userHome = System.getProperty("user.home");
			String anexosDir = "MeldariaW" + File.separator + "Anexos";
			return userHome + File.separator + anexosDir;
		} else {
			return ANEXOS_DIR;
		}
	}

	public static File getAnexosDir() throws Exception {
		return getAnexosDir(null);
	}

	/**
	 * Finds the storage directory for the given inclusion date through AnexoUtil. A null date asks
	 * for the directory with no date.
	 */
	public static File getAnexosDir(Timestamp dtInclusao) throws Exception {
		return AnexoUtil.getAnexosDir(dtInclusao);
	}

	/**
	 * Reads the file from the directory for its inclusion date first. If that fails and a date was
	 * given, it tries again in the directory found with no date. With no date, the first failure
	 * is rethrown.
	 */
	private byte[] readFileToByteArray(String fileName, Timestamp dtInclusao) throws Exception {
		File file = new File(getAnexosDir(dtInclusao), fileName);
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (Exception ex) {
			if (dtInclusao != null) {
				file = new File(getAnexosDir(null), fileName);
				return FileUtils.readFileToByteArray(file);
			}
			throw ex;
		}
	}

	/**
	 * Builds the finder clause and its argument list together, so the argument order must follow
	 * the placeholders: CODATA, then CODEMP only when present, then SEQUENCIA (default "0"), then
	 * TIPO. A BigDecimal CODEMP or SEQUENCIA is turned into text, with null read as zero.
	 */
	private Collection<DynamicVO> processoCarregar(HttpSession session, Map<String, Object> valores) throws Exception 
	{
		String sequencia = null;
		String codEmp = null;
		String codAta = StringUtils.getEmptyAsNull((String) valores.get(CODATA));

		if (valores.get(CODEMP) instanceof BigDecimal) {
			codEmp = String.valueOf(BigDecimalUtil.getValueOrZero((BigDecimal) valores.get(CODEMP)));
		} else {
			codEmp = StringUtils.getEmptyAsNull((String) valores.get(CODEMP));
		}

		if (valores.get(SEQUENCIA) instanceof BigDecimal) { 
			sequencia = String.valueOf(BigDecimalUtil.getValueOrZero((BigDecimal) valores.get(SEQUENCIA))); 
		} else {
			sequencia = StringUtils.getEmptyAsNull((String) valores.get(SEQUENCIA)); 
		}

		String tipoAnexo = StringUtils.getEmptyAsNull((String) valores.get(TIPO));

		StringBuffer whereBuf = new StringBuffer(512);

		Collection<String> params = new ArrayList<String>();

		whereBuf.append(" (this.CODATA = ? "); 
		params.add(codAta);

		if (codEmp != null) {
			whereBuf.append(" AND this.CODEMP = ?"); 
			params.add(codEmp);
		}

		whereBuf.append(" AND this.SEQUENCIA = ? AND this.TIPO = ?) "); 

		if (sequencia != null) {
			params.add(sequencia);
		} else {
			params.add("0");
		}

		params.add(tipoAnexo);

		boolean ehFap = WrapperUtils.getBooleanOrFalse(valores.get("OSFAP")); 

		// With OSFAP true, an OR branch adds records whose TIPO is 'G' and whose PUBLICO is 'S',
		// where CODATA equals the NUFAP of the TCSOSE row whose NUMOS is this CODATA. This branch
		// adds codAta as one more argument.
		if (ehFap) {
			whereBuf.append(" OR (this.TIPO = 'G' AND");
			whereBuf.append("\t  this.PUBLICO = 'S' AND");
			whereBuf.append("     this.CODATA = (SELECT NUFAP FROM TCSOSE WHERE NUMOS = ?))");
			params.add(codAta);
		}

		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		FinderWrapper finderAnexos = new FinderWrapper("Anexo", whereBuf.toString(), params.toArray()); 

		Collection<DynamicVO> anexosColl = crudFacade.runFinder(finderAnexos);

		// For TIPO_ANEXO_OS, the same finder is run again with a new clause and new arguments. It
		// loads 'W' records whose CODATA is the NUMOSRELACIONADA of this NUMOS, with -1 used when
		// that value is null so that nothing matches. The results are appended with TIPO changed
		// to "WRel".
		if (TIPO_ANEXO_OS.equals(tipoAnexo)) {
    			
			String where = "this.TIPO = 'W' AND this.CODATA = nullValue((SELECT NUMOSRELACIONADA FROM TCSOSE WHERE NUMOS = ?),-1)";
			params.clear();
			params.add(codAta);

			finderAnexos.setWhere(where);
			finderAnexos.setFinderArguments(params.toArray());
			
			Collection<DynamicVO> anexosOsRelacionadasColl = crudFacade.runFinder(finderAnexos);
			
			for (DynamicVO anexoVO:anexosOsRelacionadasColl) {
				anexoVO.setProperty(TIPO, "WRel"); 
				anexosColl.add(anexoVO);
			}
		}

		return anexosColl;
	}

	/**
	 * Finds one record by CODATA, TIPO, trimmed DESCRICAO and SEQUENCIA (default "0"), and wraps
	 * its bytes with a display file name in a SessionFile. Only the first match is used, and no
	 * match throws with the key values in the message.
	 */
	private SessionFile processoVisualizacao(HttpSession session, Map<String, Object> valores) throws Exception 
	{
		String sequencia = null;
		String codEmp = null;
		String codAta = (String) valores.get(CODATA);

		if (valores.get(CODEMP) instanceof BigDecimal) {
			codEmp = String.valueOf((BigDecimal) valores.get(CODEMP));
		} else {
			codEmp = (String) valores.get(CODEMP);
		}

		if (valores.get(SEQUENCIA) instanceof BigDecimal) { 
			sequencia = String.valueOf((BigDecimal) valores.get(SEQUENCIA)); 
		} else {
			sequencia = (String) valores.get(SEQUENCIA); 
		}

		String tipoAnexo = (String) valores.get(TIPO);
		String descricao = (String) valores.get(DESCRICAO); 

		if (descricao != null) {
			descricao = descricao.trim();
		}

		// Rows tagged "WRel" by processoCarregar are stored with TIPO_ANEXO_OS, so the tag is
		// changed back before the lookup.
		if ("WRel".equals(tipoAnexo)) {
            tipoAnexo = TIPO_ANEXO_OS;
        }
		
		String where = "this.CODATA = ? AND this.TIPO = ? AND TRIM(this.DESCRICAO) = ? AND SEQUENCIA = ?";

		String sequenciaAux = (sequencia != null) ? sequencia : "0"; 

		Object[] values = { codAta, tipoAnexo, descricao, sequenciaAux };

		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);

		FinderWrapper finderAnexos = new FinderWrapper("Anexo", where, values); 

		Collection<DynamicVO> anexos = crudFacade.runFinder(finderAnexos);

		if (anexos.isEmpty()) {
			throw new Exception("Não foi possível encontrar o anexo no banco de dados. " + "\\nCODATA = " + codAta + ", TIPO = " + tipoAnexo + ", DESCRICAO = " + descricao); 
		}

		DynamicVO anexoVO = anexos.iterator().next();

		String fileName = (String) anexoVO.getProperty("ARQUIVO");
		// Whitespace becomes underscores and commas are removed. For example, "Relatorio final,
		// v2.pdf" becomes "Relatorio_final_v2.pdf".
		fileName = fileName.replaceAll("\\s", "_");
		fileName = fileName.replaceAll(",", "");

		FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TSIATA", "TIPOCONTEUDO", (String) anexoVO.getProperty("TIPOCONTEUDO"));

		byte[] bytes = null;

		// When IDENTIFICACAOARQUIVO is set, the bytes are read from disk using that value as the
		// file name under the directory for DTINCLUSAO, and any read error becomes "Arquivo físico
		// não encontrado!". Otherwise the bytes come from the CONTEUDO column.
		if (anexoVO.getProperty("IDENTIFICACAOARQUIVO") != null) {
			try {
				Timestamp dtInc = (Timestamp) anexoVO.getProperty("DTINCLUSAO");
				bytes = readFileToByteArray(String.valueOf(anexoVO.getProperty("IDENTIFICACAOARQUIVO")), dtInc);
			} catch (Exception ex) {
				throw new Exception("Arquivo físico não encontrado!");
			}
		} else {
			bytes =  (byte[]) anexoVO.getProperty("CONTEUDO");
		}

		return SessionFile.createSessionFile(fileName, fo.getDescription(), bytes);
	}

	private SessionFile visualizacaoAnexoEmail(HttpSession session, Map<String, Object> valores) throws Exception {
		BigDecimal nuAnexo = (BigDecimal) valores.get("NUANEXO");

		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		FinderWrapper finderAnexos = new FinderWrapper("AnexoMensagem", "this.NUANEXO = ?", new Object[] { nuAnexo });

		Collection<DynamicVO> anexos = crudFacade.runFinder(finderAnexos);

		if (anexos.isEmpty()) {
			throw new Exception("Não foi possível encontrar o anexo no banco de dados. " + "\\nCODANEXO = " + nuAnexo);
		}

		DynamicVO anexoVO = anexos.iterator().next();

		String fileName = (String) anexoVO.getProperty("NOMEARQUIVO");
		fileName = fileName.replaceAll("\\s", "_");
		fileName = fileName.replaceAll(",", "");

		return SessionFile.createSessionFile(fileName, null, (byte[]) anexoVO.getProperty("ANEXO"));
	}

	/**
	 * Saves one attachment from the caller's map, which it changes in place. DESCRICAO is trimmed,
	 * and ARQUIVO, CONTEUDO, CODUSU, TIPOCONTEUDO, SEQUENCIA and SEQUENCIAPR may be set. A copy of
	 * the map is then saved. The key used for the existing-record and duplicate lookups is the
	 * same one processoVisualizacao uses later to read the record back.
	 */
	private void salvarIncluirAnexo(HttpSession session, Map<String, Object> valores, boolean ehInclusao, boolean ehArquivoRepositorio) throws Exception 
	{
		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);

		String sequencia = null;
		String codEmp = null;

		String codAta = (String) valores.get(CODATA);

		if (valores.get(CODEMP) instanceof BigDecimal) {
			codEmp = String.valueOf((BigDecimal) valores.get(CODEMP));
		} else {
			codEmp = (String) valores.get(CODEMP);
		}

		if (valores.get(SEQUENCIA) instanceof BigDecimal) { 
			sequencia = String.valueOf((BigDecimal) valores.get(SEQUENCIA)); 
		} else {
			sequencia = (String) valores.get(SEQUENCIA); 
		}

		String tipoAnexo = (String) valores.get(TIPO);
		String descricao = (String) valores.get(DESCRICAO); 
		String nomeArquivoInformado = (String) valores.get("ARQUIVO");

		if (ehArquivoRepositorio && !nomeArquivoInformado.toUpperCase().startsWith("REPO://")) {
			throw new Exception("Um arquivo de repositório deve possui o prefixo 'Repo://'");
		}

		// The trimmed description is written back so that the stored value matches the
		// TRIM(this.DESCRICAO) comparison used by every lookup.
		if (descricao != null) {
			descricao = descricao.trim();
			valores.put(DESCRICAO, descricao); 
		}

		byte[] conteudo = (byte[]) valores.get("CONTEUDO");

		String sequenciaAux = (sequencia != null) ? sequencia : "0"; 

		Object[] values = null;

		StringBuilder where = new StringBuilder();
		where.append(" this.CODATA = ? ");

		// The values array must follow the order of the placeholders in the clause, so the CODEMP
		// slot exists only when the CODEMP condition is added.
		if (codEmp != null) {
			where.append(" AND this.CODEMP = ? ");
			values = new Object[] { codAta, codEmp, tipoAnexo, descricao, sequenciaAux };
		} else {
			values = new Object[] { codAta, tipoAnexo, descricao, sequenciaAux };
		}

		where.append(" AND this.TIPO = ? AND TRIM(this.DESCRICAO) = ? AND SEQUENCIA = ? ");

		// On update, the edit is refused only when the logged user is not the record's CODUSU and
		// EDITA is "N". The owner can always edit, and anyone can edit when EDITA is not "N".
		if (!ehInclusao) {
			Collection<DynamicVO> listAnexoAtual = crudFacade.runFinder(new FinderWrapper("Anexo", where.toString(), values));
			if (!listAnexoAtual.isEmpty()) {
				DynamicVO anexoAtualVO = listAnexoAtual.iterator().next();
				if (!((BigDecimal) anexoAtualVO.getProperty("CODUSU")).equals(DynamicUtil.getUsuarioLogado().getUserID()) && ((String) anexoAtualVO.getProperty("EDITA")).equals("N")) {
					throw new Exception("Usuário logado sem autorização para alterar este anexo");
				}
			}
		}

		// A link attachment has no file. The URL is parsed only when the core parameter asks for
		// it. ARQUIVO is set to a single space so the later extension test has a non-null name and
		// gives "N".
		if (StringUtils.isNotEmpty(valores.get("LINK"))) {
			try {
				if (MGECoreParameter.getParameterAsBoolean("mge.com.valida.formato.link.anexo")) {
					@SuppressWarnings("unused")
					URL url = new URL(valores.get("LINK").toString());
				}
				valores.put("ARQUIVO", " ");
			} catch (MalformedURLException mue) {
				throw new MalformedURLException("Formato do link incorreto.");
			}
		} else {
			// Because && binds tighter than ||, this branch runs either when no bytes were sent
			// outside repository mode, or on any repository update. In both cases the stored
			// record must exist, and its CONTEUDO is kept. ARQUIVO keeps the stored name, or in
			// repository mode the newly given name.
			if (((conteudo == null) || (conteudo.length <= 0)) && !ehArquivoRepositorio
					|| (ehArquivoRepositorio && (!ehInclusao))) {
				FinderWrapper finderAnexos = new FinderWrapper("Anexo", where.toString(), values);
				Collection<DynamicVO> listAnexo = crudFacade.runFinder(finderAnexos);
				if (listAnexo.isEmpty()) {
					throw new Exception("O anexo não existe para ser alterado");
				} else {
					DynamicVO anexoVO = listAnexo.iterator().next();
					if (!((BigDecimal) anexoVO.getProperty("CODUSU")).equals(DynamicUtil.getUsuarioLogado().getUserID())&&  ((String) anexoVO.getProperty("EDITA")).equals("N"))
					{
						throw new Exception("Usuário logado sem autorização para alterar este anexo");
					}
					String fileName = (String) anexoVO.getProperty("ARQUIVO");
					conteudo = (byte[]) anexoVO.getProperty("CONTEUDO");
					if ((conteudo == null)&&(!ehArquivoRepositorio)) {
						throw new Exception("O arquivo informado está vazio.");
					}
					valores.put("CONTEUDO", conteudo);
					if(ehArquivoRepositorio){
						valores.put("ARQUIVO", nomeArquivoInformado);
					}else{
						valores.put("ARQUIVO", fileName);
					}
				}
			}
		}

		// On insert, an existing record with the same key is rejected as a duplicate, and the
		// logged user becomes the owner in CODUSU.
		if (ehInclusao) {
			Collection<DynamicVO> listAnexo = crudFacade.runFinder(new FinderWrapper("Anexo", where.toString(), values));
			if (!listAnexo.isEmpty()) {
				throw new Exception("Nome de arquivo já existente!");
			}
			valores.put("CODUSU", DynamicUtil.getUsuarioLogado().getUserID());
		}

		String nomeArquivo = (String) valores.get("ARQUIVO");

		// The type code comes from the extension, in lower case. For example, "Plan.XLS" gives
		// "X". ".jpg" and ".jpeg" give "I". ".docx" does not match "\\.doc$", so it falls back to
		// "N".
		String tipoConteudo = "N";
		if (nomeArquivo.toLowerCase().matches("^.+\\.pdf$")) {
			tipoConteudo = "P";
		} else if (nomeArquivo.toLowerCase().matches("^.+\\.doc$")) {
			tipoConteudo = "D";
		} else if (nomeArquivo.toLowerCase().matches("^.+\\.xls$")) {
			tipoConteudo = "X";
		} else if ((nomeArquivo.toLowerCase().matches("^.+\\.jpg$")) || (nomeArquivo.toLowerCase().matches("^.+\\.jpeg$"))) {
			tipoConteudo = "I";
		}

		valores.put("TIPOCONTEUDO", tipoConteudo);

		// The stored sequence is the same defaulted value used in the lookups, so a record saved
		// without SEQUENCIA is found again with "0".
		valores.put(SEQUENCIA, sequenciaAux);
		valores.put("SEQUENCIAPR", BigDecimal.ZERO); 

		crudFacade.saveDWFEntity("Anexo", new HashMap<String, Object>(valores)); 
	}

	/**
	 * One policy rule of the form <sign><megabytes>:<days>. For example, ">5:30" gives signal '>',
	 * value 5 and maxDays 30.
	 */
	private class RuleNode {
		private char signal;
		private int maxDays;
		private int value;

		/**
		 * The text before ':' is the sign character followed by an integer. Text without ':' or
		 * with non-numeric parts makes indexOf or parseInt throw.
		 */
		public RuleNode(String s) {
			int doisPontosIdx = s.indexOf(':');
			this.maxDays = Integer.parseInt(s.substring(doisPontosIdx + 1));

			String avalia = s.substring(0, doisPontosIdx);

			this.signal = avalia.charAt(0);
			this.value = Integer.parseInt(avalia.substring(1));
		}

		/**
		 * Compares the size in bytes with value megabytes. For example, a value of 5 gives
		 * 5242880. Any sign other than '>' is treated as a strict less-than, so a size exactly
		 * equal to the limit never matches.
		 */
		public boolean eval(int fileSize) {
			int valueComparator = this.value * 1024 * 1024;
			return this.signal == '>' ? fileSize > valueComparator : fileSize < valueComparator;
		}

		public int getMaxDays() {
			return this.maxDays;
		}
	}
}
