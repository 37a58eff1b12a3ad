/*
 * Stores, lists, deletes and serves file attachments through the CRUD facade, working on the
 * "Anexo" entity and, for mail attachments, on "AnexoMensagem". Public methods take a map of field
 * values and delegate to private helpers. Each helper builds a finder where-clause from CODATA,
 * CODEMP, TIPO, trimmed DESCRICAO and SEQUENCIA, and its argument list must follow the same order
 * as the placeholders. Key values may arrive as BigDecimal or String, so each helper converts them
 * to strings first. File bytes come either from a file on disk named by IDENTIFICACAOARQUIVO or
 * from the CONTEUDO column. They are placed in the HTTP session under a generated ID that the
 * caller sends back to the client.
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
	
	/**
	 * These key names serve both as keys in the caller's value map and as entity field names in
	 * finder clauses and removal keys.
	 */
	private static final String SEQUENCIAPR = "SEQUENCIAPR";
	private static final String DESCRICAO = "DESCRICAO";
	private static final String TIPO = "TIPO";
	private static final String CODATA = "CODATA";
	private static final String CODEMP = "CODEMP";
	private static final String SEQUENCIA = "SEQUENCIA";
	
	/**
	 * The same name builds the grid, sets its instance id and reads back its HTML and paging
	 * output, so all of these uses must match.
	 */
	private static final String GRID_NAME_ANEXO = "mgeAnexos";
	/**
	 * processoCarregar compares against this code, while validar and the SQL text use the literals
	 * 'W' and 'G' directly.
	 */
	public static final String TIPO_ANEXO_OS = "W";
	public static final String TIPO_ANEXO_PROJETO = "G";
    public static final String ANEXOS_DIR = "/MeldariaW/Anexos/";
	
	/**
	 * Método que realiza a inclusão/alteração de anexo.
	 */
	public void alterarIncluir(ServiceContext ctx, Map<String, Object> valores, boolean ehInclusao, boolean ehArquivoRepositorio) throws Exception {
		// The five-argument overload only passes the session on, so a null request has no effect
		// there.
		this.alterarIncluir(ctx.getHttpRequest().getSession(), null, valores, ehInclusao, ehArquivoRepositorio);
	}
	
	/**
	 * Método que realiza a inclusão/alteração de anexo.
	 */
	public void alterarIncluir(ServiceContext ctx, Map<String, Object> valores, boolean ehInclusao) throws Exception {
		this.alterarIncluir(ctx.getHttpRequest().getSession(), null, valores, ehInclusao, false);
	}
	
	/**
	 * Método que realiza a inclusão/alteração de anexo.
	 */
	public void alterarIncluir(HttpSession session, HttpServletRequest request, Map<String, Object> valores, boolean ehInclusao) throws Exception{
		this.alterarIncluir(session, request, valores, ehInclusao, false);
	}
	
	/**
	 * Método que realiza a inclusão/alteração de anexo.
	 */
	public void alterarIncluir(HttpSession session, HttpServletRequest request, Map<String, Object> valores, boolean ehInclusao, boolean ehArquivoRepositorio) throws Exception{
		try {
			// This writes into the caller's map, so the caller sees DTALTER after the call
			// returns.
			valores.put("DTALTER", new Timestamp(TimeUtils.getToday(new int[]{14})));
			this.salvarIncluirAnexo(session, valores, ehInclusao, ehArquivoRepositorio);
			
		} catch(Exception e){
			// Only the message of the original exception is kept, prefixed with this text.
			throw new Exception("Erro ao Alterar/Incluir anexo: " + e.getMessage());
		}
	}
	
	/**
	 * Método que realiza o carregamento do anexo.
	 */
	public Collection<DynamicVO> carregar(HttpSession session, Map<String, Object> valores) throws Exception{
		return this.processoCarregar(session, valores);
	}
	
	/**
	 * Método que realiza o carregamento do anexo.
	 */
	public void carregar(HttpServletRequest request, HttpServletResponse response, Map<String, Object> valores) throws Exception{		
		try {
			Collection<DynamicVO> dados = this.processoCarregar(request.getSession(), valores);
			
			GridTableRender grid = GridTableRender.getInstance(request.getSession());
			// Every row found becomes a grid row. The detail fields below are taken only from the
			// first row.
			TableRenderer table = grid.buildGrid(dados, GRID_NAME_ANEXO, "mge-core", true);
			table.setInstanceId(GRID_NAME_ANEXO);
			
			AnexoBean anexo = new AnexoBean();
			anexo.clear();
			anexo.setGridAnexo(grid.getGridHtmlOutput(GRID_NAME_ANEXO));
			anexo.setPaginacaoAnexo(grid.getGridHtmlNavgadorOutput(GRID_NAME_ANEXO));
			
			// With no rows, the bean holds only the grid and paging HTML, and its other fields
			// stay as clear() left them.
			if (!dados.isEmpty()){
				DynamicVO anexoVO = dados.iterator().next();
	            anexo.setCodAta(anexoVO.getProperty("CODATA").toString());
	            anexo.setTipo(anexoVO.asString("TIPO"));
	            
	            // The attachment counts as editable only when EDITA is exactly "S". Null or any
	            // other value gives false.
	            anexo.setEditavel("S".equals(anexoVO.asString("EDITA")));
	            
	            anexo.setDescricao(anexoVO.asString("DESCRICAO"));
				anexo.setNomeArquivo(anexoVO.asString("ARQUIVO"));

	            anexo.setCodUsuLogado(DynamicUtil.getUsuarioLogado().getUserID().toString());
	            anexo.setDescricaoDisabled("true");
	            
	            // A missing expiration date becomes an empty string instead of a formatted
	            // dd/MM/yyyy date.
	            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	            Timestamp dataExpiracao = anexoVO.asTimestamp("DTEXPIRA");
	            String dataExpiracaoStr = (dataExpiracao != null ? df.format(dataExpiracao) : "");
				anexo.setDataExpiracao(dataExpiracaoStr);
				
				anexo.setLink(StringUtils.getNullAsEmpty(anexoVO.asString("LINK")));
			}

			ServletContext servletCtx = request.getSession().getServletContext();
			RequestDispatcher dispatcher = servletCtx.getRequestDispatcher("/anexos.jsp");
			// The bean must be set as a request attribute before forwarding so that anexos.jsp can
			// read it as "AnexoBean".
			request.setAttribute("AnexoBean", anexo);
			dispatcher.forward(request, response);
		} catch(Exception e){
			e.printStackTrace();
			throw new Exception("Erro ao carregar o anexo: " + e.getMessage());
		}
	}
	
	/**
	 * Método que exclui o anexo. 
	 */
	public void excluir(HttpSession session, Map<String, Object> valores) throws Exception{
		try {
			DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
				
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(CODATA, valores.get(CODATA));
			params.put(TIPO, valores.get(TIPO));
			params.put(DESCRICAO, valores.get(DESCRICAO));
			Object sequencia = valores.get(SEQUENCIA);
			// A missing SEQUENCIA defaults to zero, the same default salvarIncluirAnexo stores.
			// SEQUENCIAPR is always zero, matching what every save writes.
			if(sequencia == null){
				params.put(SEQUENCIA, BigDecimal.ZERO);
			}else{
				params.put(SEQUENCIA, sequencia);
			}
			params.put(SEQUENCIAPR, BigDecimal.ZERO);
			
			crudFacade.removeDWFEntity("Anexo", params);
		} catch(Exception e){
			throw new Exception("Erro ao excluir o anexo: " + e.getMessage());
		}
	}
	
	/**
	 * Método que realiza a validação do tamanho máximo do anexo por OS.
	 */
	public void validar(HttpSession session, int fileSize, String dtExpira, String tipo) throws Exception{
		DWFFacade dwf = Facade.getTelaFacade(session);
		// The policy is a comma-separated list of RuleNode rules such as ">10:30,<10:0", each
		// giving a size in MB and a day limit.
		String politica = (String) dwf.getMGEParameter("os.politica.anexo");
		// The parameter is in MB, so 10 becomes 10 * 1024 * 1024 = 10485760 bytes.
		int maxSize = (((BigDecimal)dwf.getMGEParameter("os.tamanho.maximo.anexo")).intValue()*1024*1024); //Ajuste o valor em MByte obtido das configurações para byte(s)
		StringTokenizer tok = new StringTokenizer(politica, ",");
		Collection<RuleNode> nodes = new ArrayList<RuleNode>();
		while (tok.hasMoreTokens()){
			nodes.add(new RuleNode(tok.nextToken()));
		}
		int maxDays = 0;
		for (Iterator<RuleNode> ite = nodes.iterator(); ite.hasNext();){
			RuleNode node = ite.next();
			// Rules are checked in policy order, and the break below stops at the first match.
			// With ">10:30,<10:0" and a 12 MB file, only the first rule applies, giving maxDays =
			// 30.
			if (node.eval(fileSize)){
				maxDays = node.getMaxDays();
				// The checks run only for OS attachments ("W") and only when the matching rule
				// gives a positive day limit. A limit of 0 means no checks at all.
				if (maxDays > 0 && "W".equals(tipo)){
					
					// A configured maximum of 0 turns the size check off.
					if ((maxSize > 0 && fileSize > maxSize)){
						throw new Exception("O tamanho deste arquivo ultrapassou o limite ("+maxSize+") ");
					}
					
					if (StringUtils.getEmptyAsNull(dtExpira) == null)
						throw new Exception("Não é permitido um arquivo com este tamanho (" + fileSize + "), sem uma data de expiração, que deve ser no máximo de (" + maxDays + ") dias");
						
					// TimeUtils.getDifference is given the expiration date first and today second,
					// and its result must not exceed maxDays.
					int diferenca = TimeUtils.getDifference(TimeUtils.buildTimestamp(dtExpira), TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy")));
					
					if (diferenca > maxDays)
						throw new Exception("Para este arquivo, a data de expiração deve ser no máximo de (" + maxDays +") dias");
				}
				break;
			}
		}
	}
	
	/**
	 * Método que realiza a visualização do anexo.
	 */
	public void visualizarAnexo(HttpSession session, Element chaveAnexo, Map<String, Object> valores) throws Exception {
		// Each call gets a fresh ID. The file is kept in the session under that ID, and the ID is
		// returned in the XML element so the client can request the file later.
		String idAnexo = UIDGenerator.getNextID();
		session.setAttribute(idAnexo, this.processoVisualizacao(session, valores));
		chaveAnexo.setAttribute("idChaveAnexo", idAnexo);
	}
	
	/**
	 * Método que realiza a visualização do anexo do email.
	 */
	public void visualizarAnexoEmail(HttpSession session, Element chaveAnexo, Map<String, Object> valores) throws Exception {
		String idAnexo = UIDGenerator.getNextID();
		session.setAttribute(idAnexo, this.visualizacaoAnexoEmail(session, valores));
		chaveAnexo.setAttribute("idChaveAnexo", idAnexo);
	}
	
	/**
	 * Método que realiza a visualização do anexo.
	 */
	public void visualizarAnexo(HttpServletRequest request, Map<String, Object> valores) throws Exception {
		// Same as the XML variant, except the ID is returned as the request attribute
		// "chaveAnexo".
		String idAnexo = UIDGenerator.getNextID();
		request.getSession().setAttribute(idAnexo, this.processoVisualizacao(request.getSession(), valores));
		request.setAttribute("chaveAnexo", idAnexo);
	}
	
	/**
	 * Verifica se está em ambiente Linux.
	 * @return <code>true</code> se for ambiente Linux.
	 */
    private static boolean isLinux() {
        // The check ignores case, so any os.name containing "linux" in any case counts.
        if (System.getProperty("os.name").toUpperCase().contains("LINUX")) {
            return true;
        } else {
            return false;
        }
    }
    
	/**
	 * Retorna o diretório de anexos dentro do home do usuário.
	 * @return diretório de anexos.
	 */
    private static String getUserHome() {
        String raiz = "";
        String anexosDir = "";
        
        // On Linux the path is built under user.home, for example /home/app/MeldariaW/Anexos. Any
        // other system gets the fixed ANEXOS_DIR.
        if (isLinux()) {
            raiz = System.getProperty("user.home");
            anexosDir = "MeldariaW"+File.separator+"Anexos";
            return raiz + File.separator +  anexosDir;
        }else{
            return ANEXOS_DIR;
        }

	}
	
	/**
	 * Retorna o diretório de anexos no servidor.
	 * @return diretório de anexos no servidor.
	 */
    public static File getAnexosDir() throws Exception {
		return getAnexosDir(null);
	}
	
	/**
	 * Retorna o diretório de anexos no servidor.
	 * @return diretório de anexos no servidor.
	 */
    public static File getAnexosDir(Timestamp dtInclusao) throws Exception{
    	// A null date is passed through unchanged to AnexoUtil, which picks the directory.
    	return AnexoUtil.getAnexosDir(dtInclusao);
    }
	
	/**    
     * @return Anexo como byte[]
     */
    private byte[] readFileToByteArray(String fileName, Timestamp dtInclusao) throws Exception{
    	
        // The file is first looked up in the directory chosen for its inclusion date.
        File file = new File(getAnexosDir(dtInclusao), fileName);  
        
        try{
        	return FileUtils.readFileToByteArray(file);
        }catch (Exception ex){
        	// If the dated directory fails, one retry is made in the directory for a null date.
        	// When the date was already null, the original exception is rethrown.
        	if( dtInclusao != null ){
        		file = new File(getAnexosDir(null), fileName);
        		return FileUtils.readFileToByteArray(file);
        	}else{
        		throw ex;
        	}
    		
    	} 
    }
	
    /**
     * Método que realiza o processo do carregamento do anexo.
     */
    private Collection<DynamicVO> processoCarregar(HttpSession session, Map<String, Object> valores) throws Exception{
    	String sequencia = null;
		String codEmp = null;
		// Empty strings become null here, so an empty CODEMP leaves out the CODEMP filter.
		String codAta = StringUtils.getEmptyAsNull((String) valores.get(CODATA));
		// A BigDecimal is turned into its string form, for example 1 becomes "1", so every finder
		// argument is a string.
		if (valores.get(CODEMP) instanceof BigDecimal){ // Valor já está preenchido
			codEmp = String.valueOf(BigDecimalUtil.getValueOrZero((BigDecimal) valores.get(CODEMP))); 
		}else{ // O valor está em sua primeira aparição
			codEmp = StringUtils.getEmptyAsNull((String) valores.get(CODEMP)); 
			
		}
		if(valores.get(SEQUENCIA) instanceof BigDecimal){ // Valor já está preenchido
			sequencia = String.valueOf(BigDecimalUtil.getValueOrZero((BigDecimal) valores.get(SEQUENCIA))); 
		}else{ // O valor está em sua primeira aparição
			sequencia = StringUtils.getEmptyAsNull((String) valores.get(SEQUENCIA));
		}
		
		String tipoAnexo = StringUtils.getEmptyAsNull((String) valores.get(TIPO));
		StringBuffer whereBuf = new StringBuffer(512);
		
		Collection<String> params = new ArrayList<String>();
		// The first group is wrapped in parentheses so the optional OR branch below stays a
		// separate alternative. Arguments are added in placeholder order: CODATA, optional CODEMP,
		// SEQUENCIA, TIPO.
		whereBuf.append(" (this.CODATA = ? ");
		params.add(codAta);
		if (codEmp != null){
			whereBuf.append(" AND this.CODEMP = ?");
			params.add(codEmp);
		}
		
		whereBuf.append(" AND this.SEQUENCIA = ? AND this.TIPO = ?) ");
		if(sequencia != null){
			params.add(sequencia);
		}else{
			// A missing sequence is searched as "0", the same default used when saving.
			params.add("0");
		}
		
		params.add(tipoAnexo);
		
		boolean ehFap = WrapperUtils.getBooleanOrFalse(valores.get("OSFAP"));
		
		// With OSFAP set, public project attachments (TIPO 'G', PUBLICO 'S') are also returned
		// when their CODATA equals the NUFAP of the OS whose NUMOS is codAta.
		if(ehFap){
			whereBuf.append(" OR (this.TIPO = 'G' AND");
			whereBuf.append("	  this.PUBLICO = 'S' AND"); 
			whereBuf.append("     this.CODATA = (SELECT NUFAP FROM TCSOSE WHERE NUMOS = ?))");
			
			params.add(codAta);
		}
		
		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		FinderWrapper finderAnexos = new FinderWrapper("Anexo", whereBuf.toString(), params.toArray());
		Collection<DynamicVO> anexosColl = crudFacade.runFinder(finderAnexos);
		
		if (TIPO_ANEXO_OS.equals(tipoAnexo)){
			// For OS attachments, a second query adds attachments of the related OS.
			// nullValue(..., -1) makes the lookup match nothing when no related OS is set.
			String where = "this.TIPO = 'W' AND this.CODATA = nullValue((SELECT NUMOSRELACIONADA FROM TCSOSE WHERE NUMOS = ?),-1)";
			
			// The finder is reused with new SQL text, so the argument list is cleared and refilled
			// with the single CODATA argument it needs.
			params.clear();
			params.add(codAta);
			finderAnexos.setWhere(where);
			finderAnexos.setFinderArguments(params.toArray());
			
			Collection<DynamicVO> anexosOsRelacionadasColl = crudFacade.runFinder(finderAnexos);
			for (DynamicVO anexoVO : anexosOsRelacionadasColl) {
				// Related rows are tagged "WRel" so they can be told apart. processoVisualizacao
				// maps that tag back to "W" before querying.
				anexoVO.setProperty("TIPO", "WRel");
				anexosColl.add(anexoVO);
			}
		
			return anexosColl;
		} else {
			return anexosColl;
		}
	}
	
	/**
	 * Método que realiza o processo da visualização do anexo.
	 */
	private SessionFile processoVisualizacao(HttpSession session, Map<String, Object> valores) throws Exception {
		String sequencia = null;
		String codEmp = null;
		// Unlike processoCarregar, empty strings are not turned into null here.
		String codAta = (String) valores.get(CODATA);
		if (valores.get(CODEMP) instanceof BigDecimal){ // Valor já está preenchido
			codEmp = String.valueOf((BigDecimal) valores.get(CODEMP));  
		}else{ // O valor está em sua primeira aparição
			codEmp = (String) valores.get(CODEMP); 
		}
		if(valores.get(SEQUENCIA) instanceof BigDecimal){ // Valor já está preenchido
			sequencia = String.valueOf((BigDecimal) valores.get(SEQUENCIA)); 
		}else{ // O valor está em sua primeira aparição
			sequencia = (String) valores.get(SEQUENCIA);
		}
		String tipoAnexo = (String) valores.get(TIPO);
		String descricao = (String) valores.get(DESCRICAO);
		
		// The description is trimmed and the query compares TRIM(DESCRICAO), so stray spaces on
		// either side still match.
		if (descricao != null) {
			descricao = descricao.trim();
		}
		if ("WRel".equals(tipoAnexo)){
			tipoAnexo = "W";
		}
		
		String where = "this.CODATA = ? AND this.TIPO = ? AND TRIM(this.DESCRICAO) = ? AND SEQUENCIA = ?"; 
				
		String sequenciaAux = (sequencia != null ? sequencia : "0"); 
		Object[] values = new Object[] { codAta, tipoAnexo, descricao, sequenciaAux};
		
		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		FinderWrapper finderAnexos = new FinderWrapper("Anexo", where, values);
		Collection<DynamicVO> anexos = crudFacade.runFinder(finderAnexos);
		
		// An empty result stops the process with an error that names the key values searched for.
		if (anexos.isEmpty()) {
			throw new Exception("Não foi possível encontrar o anexo no banco de dados. \\n"
				+ "CODATA = " + codAta + ", TIPO = " + tipoAnexo
				+ ", DESCRICAO = " + descricao);
		}
		DynamicVO anexoVO = anexos.iterator().next();
		String fileName = (String) anexoVO.getProperty("ARQUIVO");
		// Whitespace becomes underscores and commas are removed. For example, "Relatorio final,
		// v2.pdf" becomes "Relatorio_final,_v2.pdf" and then "Relatorio_final_v2.pdf".
		fileName = fileName.replaceAll("\\s", "_");
		fileName = fileName.replaceAll(",", "");
		
		// The stored TIPOCONTEUDO code is turned into its data-dictionary description, which is
		// passed as the second argument of createSessionFile.
		FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TSIATA", "TIPOCONTEUDO", (String) anexoVO.getProperty("TIPOCONTEUDO"));
		byte[] bytes = null;
		
		// When IDENTIFICACAOARQUIVO is set, the bytes are read from disk using the inclusion date
		// to find the directory. Otherwise they come from the CONTEUDO column.
		if(anexoVO.getProperty("IDENTIFICACAOARQUIVO") != null){
			Timestamp dtInc;
			try {
				dtInc = (Timestamp) anexoVO.getProperty("DTINCLUSAO");
				bytes = readFileToByteArray(String.valueOf(anexoVO.getProperty("IDENTIFICACAOARQUIVO")), dtInc);
			} catch (Exception ex) {
				throw new Exception("Arquivo físico não encontrado!");
			}
		}else{
			bytes = (byte[]) anexoVO.getProperty("CONTEUDO");
		}
		
		return SessionFile.createSessionFile(fileName, fo.getDescription(), bytes);
	}
	
	/**
	 * Método que realiza o processo da visualização do anexo do email.
	 */
	private SessionFile visualizacaoAnexoEmail(HttpSession session, Map<String, Object> valores) throws Exception {
		// Mail attachments are found only by NUANEXO, and their bytes always come from the ANEXO
		// column.
		BigDecimal nuAnexo = (BigDecimal) valores.get("NUANEXO");
		
		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		FinderWrapper finderAnexos = new FinderWrapper("AnexoMensagem", "this.NUANEXO = ?", new Object[] { nuAnexo });
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> anexos = crudFacade.runFinder(finderAnexos);
		
		if (anexos.isEmpty()) {
			throw new Exception("Não foi possível encontrar o anexo no banco de dados. \\n"
				+ "CODANEXO = " + nuAnexo);
		}
		
		DynamicVO anexoVO = anexos.iterator().next();
		String fileName = (String) anexoVO.getProperty("NOMEARQUIVO");
		// File names are cleaned the same way as in processoVisualizacao. The content type passed
		// on is null.
		fileName = fileName.replaceAll("\\s", "_");
		fileName = fileName.replaceAll(",", "");
		
		return SessionFile.createSessionFile(fileName, null, (byte[]) anexoVO.getProperty("ANEXO"));
	}
	
	/**
	 * Método que realiza o processo da gravação de novo anexo.
	 */
	@SuppressWarnings("unchecked")
	private void salvarIncluirAnexo(HttpSession session, Map<String, Object> valores, boolean ehInclusao, boolean ehArquivoRepositorio) throws Exception{

		DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(session);
		
		String sequencia = null;
		String codEmp = null;
		String codAta = (String) valores.get(CODATA);
		
		if (valores.get(CODEMP) instanceof BigDecimal){ // Valor já está preenchido
			codEmp = String.valueOf((BigDecimal) valores.get(CODEMP));  
		}else{ // O valor está em sua primeira aparição
			codEmp = (String) valores.get(CODEMP); 
		}
		if(valores.get(SEQUENCIA) instanceof BigDecimal){ // Valor já está preenchido
			sequencia = String.valueOf((BigDecimal) valores.get(SEQUENCIA)); 
		}else{ // O valor está em sua primeira aparição
			sequencia = (String) valores.get(SEQUENCIA);
		}
		
		String tipoAnexo = (String) valores.get("TIPO");
		String descricao = (String) valores.get("DESCRICAO");
		String nomeArquivoInformado = (String) valores.get("ARQUIVO");
		
		if(ehArquivoRepositorio && !nomeArquivoInformado.toUpperCase().startsWith("REPO://")){
			throw new Exception("Um arquivo de repositório deve possui o prefixo 'Repo://'");
		}
		
		if (descricao != null) {
			descricao = descricao.trim();
			// The trimmed description is written back so that the saved row matches the TRIM
			// comparison used in every lookup.
			valores.put("DESCRICAO", descricao);
		}
		
		byte[] conteudo = (byte[]) valores.get("CONTEUDO");
		
		String sequenciaAux = (sequencia != null ? sequencia : "0"); 
		Object[] values = null;
		StringBuilder where = new StringBuilder();
		
		where.append(" this.CODATA = ? ");
		// The argument order must follow the placeholders: CODATA, optional CODEMP, TIPO,
		// DESCRICAO, SEQUENCIA.
		if (codEmp != null){
			where.append(" AND this.CODEMP = ? ");
			values = new Object[] {codAta, codEmp, tipoAnexo, descricao, sequenciaAux};
		}else{
			values = new Object[] {codAta, tipoAnexo, descricao, sequenciaAux};
		}
		
		where.append(" AND this.TIPO = ? AND TRIM(this.DESCRICAO) = ? AND SEQUENCIA = ? ");

		// On update, an existing row can still be changed by another user unless EDITA is "N".
		// When it is "N", only the owner in CODUSU may change it.
		if (!ehInclusao) {
			Collection<DynamicVO> listAnexoAtual = crudFacade.runFinder(new FinderWrapper("Anexo", where.toString(), values));
			if (!listAnexoAtual.isEmpty()) {
				DynamicVO anexoAtualVO = listAnexoAtual.iterator().next();
				if (!((BigDecimal)anexoAtualVO.getProperty("CODUSU")).equals(DynamicUtil.getUsuarioLogado().getUserID()) && (((String)anexoAtualVO.getProperty("EDITA")).equals("N")))
					throw new Exception("Usuário logado sem autorização para alterar este anexo");
			}
		}

		// A non-empty LINK takes priority. The URL format is checked only when the parameter turns
		// that on, and ARQUIVO is set to a single space.
		if (StringUtils.isNotEmpty(valores.get("LINK"))) {
			try {
				if (MGECoreParameter.getParameterAsBoolean("mge.com.valida.formato.link.anexo")) {
					new URL(valores.get("LINK").toString());
				}
				valores.put("ARQUIVO", " ");
			}catch(MalformedURLException mue){
				throw new MalformedURLException("Formato do link incorreto.");
			}	
		}else if(((conteudo == null) || (conteudo.length <= 0) ) && !ehArquivoRepositorio || (ehArquivoRepositorio && !ehInclusao)){
			
			// Because && binds tighter than ||, this branch runs when no content was sent for a
			// non-repository file, or when a repository file is being updated. It then reuses the
			// stored content and file name.
			FinderWrapper finderAnexos = new FinderWrapper("Anexo", where.toString(), values);
			Collection<DynamicVO> listAnexo = crudFacade.runFinder(finderAnexos);
			
			if (listAnexo.isEmpty())
				throw new Exception("O anexo não existe para ser alterado");
			
			DynamicVO anexoVO = listAnexo.iterator().next();
			
			if (!((BigDecimal)anexoVO.getProperty("CODUSU")).equals(DynamicUtil.getUsuarioLogado().getUserID()) && (((String)anexoVO.getProperty("EDITA")).equals("N")))
	    		throw new Exception("Usuário logado sem autorização para alterar este anexo");
			
			String fileName = (String) anexoVO.getProperty("ARQUIVO");
			conteudo = (byte[]) anexoVO.getProperty("CONTEUDO");
			// Missing stored content is an error only for non-repository files.
			if (conteudo == null && !ehArquivoRepositorio)
				throw new Exception("O arquivo informado está vazio.");
			valores.put("CONTEUDO", conteudo);
			// A repository file keeps the name the caller gave. Any other file keeps the name
			// already stored.
			if(ehArquivoRepositorio){
				valores.put("ARQUIVO", nomeArquivoInformado);
			}else{
				valores.put("ARQUIVO", fileName);
			}
		}
		
		if (ehInclusao){
			// On insert, a row with the same CODATA, optional CODEMP, TIPO, trimmed DESCRICAO and
			// SEQUENCIA is rejected as a duplicate. Otherwise the logged-in user becomes the owner
			// in CODUSU.
			Collection<DynamicVO> listAnexo = crudFacade.runFinder(new FinderWrapper("Anexo", where.toString(), values));
			
			if(!listAnexo.isEmpty()){
				throw new Exception("Nome de arquivo já existente!");
				
			}else{
				valores.put("CODUSU", DynamicUtil.getUsuarioLogado().getUserID());
	        }
		} 
		
		String nomeArquivo = (String) valores.get("ARQUIVO");
		String tipoConteudo = "N";
		
		// The file extension, ignoring case, picks the code: .pdf gives P, .doc gives D, .xls
		// gives X, and .jpg or .jpeg gives I. Anything else, including ".xlsx" or the single-space
		// link name, stays "N".
		if (nomeArquivo.toLowerCase().matches("^.+\\.pdf$")) {
			tipoConteudo = "P";
			
		} else  	if (nomeArquivo.toLowerCase().matches("^.+\\.doc$")) {
			tipoConteudo = "D";
						
		} else  	if (nomeArquivo.toLowerCase().matches("^.+\\.xls$")) {
			tipoConteudo = "X";
						
		} else  	if (nomeArquivo.toLowerCase().matches("^.+\\.jpg$") || nomeArquivo.toLowerCase().matches("^.+\\.jpeg$")) {
			tipoConteudo = "I";
		} 
		
		valores.put("TIPOCONTEUDO", tipoConteudo);
		// Storing the defaulted sequence keeps the saved row findable by the same key used in the
		// queries above.
		valores.put(SEQUENCIA, sequenciaAux); 
		valores.put(SEQUENCIAPR, BigDecimal.ZERO); 
		// A copy of the map is saved. The caller's map still holds every value changed above.
		crudFacade.saveDWFEntity("Anexo", new HashMap<String, Object>(valores));

	}	
	
	private class RuleNode {
		private char signal;
		private int maxDays;
		private int value;
		
		/**
		 * Parses rules of the form sign, size in MB, colon, days. For ">10:30", the colon is at
		 * index 3, maxDays is 30, signal is '>' and value is 10.
		 */
		public RuleNode(String regra){
			int doisPontosIdx = regra.indexOf(':');
			this.maxDays = Integer.parseInt(regra.substring(doisPontosIdx + 1));
			String avalia = regra.substring(0, doisPontosIdx);
			// Only '>' is tested in eval. Any other sign character is treated as less-than.
			this.signal = avalia.charAt(0);
			this.value = Integer.parseInt(avalia.substring(1));
		}
		
		public boolean eval(int tamanho){
			// The MB value becomes bytes, so 10 gives 10485760. Both comparisons are strict, so a
			// file of exactly that size matches neither ">10" nor "<10".
			int valueComparator = value*1024*1024;
			if (this.signal == '>'){
				if (tamanho > valueComparator)
					return true;
				else 
					return false;
			} else {
				if (tamanho < valueComparator)
					return true;
				else 
					return false;
			}
		}
		
		public int getMaxDays(){
			return this.maxDays;
		}
	}
	
}
