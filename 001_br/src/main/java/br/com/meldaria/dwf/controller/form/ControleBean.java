package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Holds one control's form fields and actions, plus the parent control number that links it to a
 * parent control.
 */
public class ControleBean {
	private BigDecimal numeroControle;
	private BigDecimal numeroControlePai;
	private Collection acoes;
	private Collection campos;

	
	/**
	 * Constrói  controle bean
	 * 
	 * @param numeroControle o numero do controle
	 * @param numeroControlePai o numero controle pai;
	 * 
	 */
	public ControleBean( BigDecimal numeroControle, BigDecimal numeroControlePai){
		// Runs the no-arg constructor first so both lists exist before the numbers are set.
		this();
		this.numeroControle=numeroControle;
		this.numeroControlePai=numeroControlePai;
	}
	
	public ControleBean(){
		acoes = new ArrayList();
		campos = new ArrayList();
	}
	
	public void setAcoes(Collection acoes){
		this.acoes = acoes;
	}

	public Collection getAcoes(){
		return acoes;
	}
	
	/**
	 * Retorna um campo que tenha o mesmo nome do seu parâmetro
	 * 
	 * @param key nome do campo
	 * @return campo encontrado ou null caso contrário
	 * 
	 */
	public FormField getCampo(Object key){
		// Linear scan where the first field whose name equals key wins. key must not be null,
		// since key.equals is called on it.
		Iterator iter = campos.iterator();
		FormField campo;

		while( iter.hasNext()){
			campo = (FormField)iter.next();
			if( key.equals( campo.getName() )){
				return campo;
			}
		}
		return null;
	}
	
	public void setCampos(Collection campos){
		this.campos = campos;
	}

	public Collection getCampos(){
		return campos;
	}

	
	/**
	 * Retorna as instâncias usadas pelos campos, incluindo as instâncias de apresentação
	 * dos tipos de exibição E, C, R e O
	 * @return
	 */
	public Collection getCamposComPesquisa() {
		// Instances are keyed by number, so an instance shared by several fields appears once and
		// a later put replaces an earlier one. The result follows HashMap order, not field order.
		Iterator iter ;
		FormField formField;
		CampoTelaVO campoTelaVO;
		Map inst = new HashMap();
		
		iter  = campos.iterator();
		String tipoExibicao;
		while ( iter.hasNext() ){
			formField = (FormField)iter.next();
			campoTelaVO = formField.getCampoTelaVo();
			tipoExibicao = campoTelaVO.getTipoExibicao();
			inst.put( campoTelaVO.getInstancia().getNumero(), campoTelaVO.getInstancia()  );
			// indexOf matches any substring of "ECRO", such as E, C, R or O; an empty type also
			// matches. A null type throws NullPointerException.
			if( "ECRO".indexOf(tipoExibicao)  >= 0  && campoTelaVO.getNumeroCampoApresentacao() !=null ){
				inst.put( campoTelaVO.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao() );
			}
		}
		return new ArrayList( inst.values() );
	}	
	
	/**
	 * Retorna uma coleção de Ligação contento os Controle que são pai DS deste ds
	 * 
	 * @param session
	 * @return Coleção de Ligacao Vo's dos Controles pai, quando não houver nenhum retorna uma coleção vasia
	 * @throws Exception
	 */
	public Collection getDependenciasPai( HttpSession session ) throws Exception{
		DWFUtilsFacade telaFacade = null;
		// With no parent there are no links, so an empty list is returned without calling the
		// facade. session is never read.
		if( numeroControlePai ==null ){
			return new ArrayList();
		}
		telaFacade = Facade.getUtilsFacade();
		return telaFacade.getLigacoes(numeroControlePai, numeroControle);
	}
		

	public void setNumeroControle(BigDecimal numeroControle){
		this.numeroControle = numeroControle;
	}

	public BigDecimal getNumeroControle(){
		return numeroControle;
	}
	
	public void setNumeroControlePai(BigDecimal numeroControlePai){
		this.numeroControlePai = numeroControlePai;
	}

	public BigDecimal getNumeroControlePai(){
		return numeroControlePai;
	}
	
	/**
	 * Any object is accepted here, but printAcoes casts every element to EventoControleVO.
	 */
	public boolean addAcao(Object acao){
		return acoes.add(acao);
	}

	public boolean addCampo(ControleTelaVO campo){
		// Each field is bound to the parent number when there is one, otherwise to this control's
		// own number. The choice is made at add time, so set numeroControlePai before adding
		// fields.
		return campos.add( new FormFieldImpl( campo, numeroControlePai==null?numeroControle: numeroControlePai ));
	}
	
	public void clearAcoes(){
		acoes.clear();
	}

	public void clearCampos(){
		campos.clear();
	}

	public void printAcoes(){
		Iterator iter = acoes.iterator();
		EventoControleVO element;
		while(iter.hasNext()){
			element = (EventoControleVO)iter.next();
			DynamicLog.getLog().info( new StringBuilder(" acao: ").append(element.getOnClick()).toString() );                                                
		}
	}

	/**
	 * Every element must be a FormField. This also holds for collections passed to setCampos.
	 */
	public void printCampos(){
		Iterator iter = campos.iterator();
		FormField element;
		while(iter.hasNext()){
			element = (FormField)iter.next();
			DynamicLog.getLog().info( new StringBuilder("  Nome: ").append(element.getName()).append(" L=").append(element.getLabel()).toString() );
		}
	}
	
	public int sizeAcoes(){
		return acoes.size();
	}

	public int sizeCampos(){
		return campos.size();
	}
}
