/*
 * Builds view tag objects from a catalog keyed by control type, which is read once from
 * tipos-tags.xml on the classpath. The lazily created shared instance parses that file in its
 * constructor into one DWFTagInfo per control type. Each entry holds either a single class name or
 * a list of class choices keyed by data type and, optionally, display type. The getTag overloads
 * choose a lookup from the field's display type, resolve a class name through the catalog and
 * create a fresh instance through the context class loader.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DWFTagFactory implements Serializable {
	/**
	 * Maps a control type to its DWFTagInfo and is filled only by init. A later XML entry with the
	 * same tipo-controle replaces an earlier one.
	 */
	private Map tagsPorTipoControle = new HashMap();
	private static DWFTagFactory singleton;
	
	private DWFTagFactory() {
		this.init();
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; if init throws, singleton
	 * stays null and the next call tries again.
	 */
	public synchronized static DWFTagFactory getSingleton() {
		if (singleton==null) {
			singleton = new DWFTagFactory();
		}
		return singleton;
	}
	
	/**
	 * Serves control types declared with a plain classe attribute. For a type declared with dado
	 * children the stored name is null, so this throws IllegalStateException.
	 */
	public AbstractTag getTag(String tipoControle) throws Exception {
		DWFTagInfo tagInfo = this.getTagInfPorControle(tipoControle);
		String classe = StringUtils.getEmptyAsNull(tagInfo.getNomeClasse());
		if (classe==null) {
			throw new IllegalStateException("Nome da classe inválido.");
		}
		return this.instanciateTag(classe);
	} 
	
	public AbstractTag getTag(String tipoControle, String tipoDado, CampoTelaVO campoTelaVO) throws Exception {
		String tipoExibicao = campoTelaVO.getTipoExibicao();
		AbstractTag tag = null;
		// Only display type E takes the display-aware lookup here; any other value, null included,
		// falls back to the control-and-data-type lookup.
		if ("E".equals(tipoExibicao)) {
			tag = this.getTag(tipoExibicao, tipoControle, tipoDado);
			if (campoTelaVO.getNumeroCampoApresentacao()!=null) {
				tag.setShowDisplay(new Boolean(true));
			}
		}else {
			tag = this.getTag(tipoControle, tipoDado);
		}
		return tag;
	}	
	
	public AbstractTag getTag(ControleTelaVO controleTelaVO) throws Exception {
		EntityVO subControle = controleTelaVO.getSubControle();
		// The sub-control must be a CampoTelaVO; any other EntityVO fails this cast.
		CampoTelaVO campoTelaVO = (CampoTelaVO)subControle;
		String tipoExibicao = campoTelaVO.getTipoExibicao();
		AbstractTag tag = null;
		String tipoControle = controleTelaVO.getTipo();
		String tipoDado = null;
		
		// Without a linked field, the data type is derived from the control's bind expression;
		// otherwise the field's own type is used.
		if (campoTelaVO.getCampo()==null){
			tipoDado = DynamicUtil.getDataTypeBindExpression(controleTelaVO);
		}else {
			tipoDado = campoTelaVO.getCampo().getTipo();
		}
		
		// A display type found in this string, such as C or K, takes the display-aware lookup,
		// which needs a dado entry matching both tipo and tipo-exibe.
		if ("ECROTSK".indexOf(tipoExibicao) >= 0) {
			tag = this.getTag(tipoExibicao, tipoControle, tipoDado);
			
			String displayPath = DynamicUtil.getDisplayPath(controleTelaVO);
			
			// The display part is switched on when the field names a presentation field or when a
			// display path can be derived from the control.
			if (campoTelaVO.getNumeroCampoApresentacao()!=null || displayPath!=null) {
				tag.setShowDisplay(new Boolean(true));
			}
		}else {
			tag = this.getTag(tipoControle, tipoDado);
		}
		return tag;
	}
	
	/**
	 * The display type comes first among the parameters. The entry must match both data type and
	 * display type, otherwise the message reports all three values.
	 */
	public AbstractTag getTag(String tipoExibicao, String tipoControle, String tipoDado) throws Exception, JDOMException {
		DWFTagInfo.ClasseInfo classeInfo = this.getClasseInfo(tipoControle, tipoDado, tipoExibicao);
		if (classeInfo==null) {
			throw new Exception("Tag não implementada: controle: "+tipoControle+" exibição: "+tipoExibicao+" tipo: "+tipoDado);
		}
		return this.instanciateTag(classeInfo.getNomeClasse());
	}
	
	/**
	 * Returns the first dado entry whose tipo equals tipoDado, whatever its tipo-exibe, so the
	 * declaration order in the XML decides which entry wins.
	 */
	public AbstractTag getTag(String tipoControle, String tipoDado) throws Exception {
		DWFTagInfo.ClasseInfo classeInfo = this.getClasseInfo(tipoControle, tipoDado);
		if (classeInfo==null) {
			throw new Exception("Tag não implementada: controle: "+tipoControle+" tipo: "+tipoDado);
		}
		String classe = classeInfo.getNomeClasse();
		return this.instanciateTag(classe);
	}

	
	/**
	 * Creates a new instance on every call; the class needs an accessible no-argument constructor
	 * and must extend AbstractTag, or the cast fails.
	 */
	public AbstractTag instanciateTag(String classe) throws Exception {
		Class tagClass = null;
		tagClass = ClasspathUtils.getClassFromContextClassLoader(classe);
		return (AbstractTag)tagClass.newInstance();
	}
	

	private DWFTagInfo.ClasseInfo getClasseInfo(String tipoControle, String tipoDado) throws Exception {
		DWFTagInfo tagInfo = this.getTagInfPorControle(tipoControle);
		return tagInfo.getClasseInfo(tipoDado);
	}

	
	private DWFTagInfo.ClasseInfo getClasseInfo(String tipoControle, String tipoDado, String tipoExibicao) throws Exception {
		DWFTagInfo tagInfo = this.getTagInfPorControle(tipoControle);
		return tagInfo.getClasseInfo(tipoDado, tipoExibicao);
	}
	
	private DWFTagInfo getTagInfPorControle(String tipoControle) throws Exception {
		DWFTagInfo tagInfo = (DWFTagInfo)this.tagsPorTipoControle.get(tipoControle);
		if (tagInfo==null) {
			throw new Exception("Tag do tipo: "+tipoControle+" não definida.");
		}
		return tagInfo;
	}

	
	private void init() {
		try {
		    SAXBuilder builder = new SAXBuilder();
		    Document doc = builder.build(Thread.currentThread().getContextClassLoader().getResource("br/com/meldaria/dwf/view/tipos-tags.xml"));

		    List listTags = doc.getRootElement().getChildren();
		    Iterator iter = listTags.iterator();
		    while (iter.hasNext()) {
		    	Element elementTag = (Element)iter.next();
		    	String tipoControle = elementTag.getAttributeValue("tipo-controle");
		    	String nomeClasse = StringUtils.getEmptyAsNull(elementTag.getAttributeValue("classe"));
		    	List dadosTag = elementTag.getChildren();
		    	DWFTagInfo dwfTagInfo = new DWFTagInfo(tipoControle);
		    	
		    	// An element with dado children becomes a per-data-type catalog and its own classe
		    	// attribute is ignored; an element without children must carry classe.
		    	if (dadosTag.size()>0) {
		    		Iterator iterator = dadosTag.iterator();
		    		while (iterator.hasNext()) {
		    			Element elementDado = (Element)iterator.next();
				    	String tipo = StringUtils.getEmptyAsNull(elementDado.getAttributeValue("tipo"));
				    	String classe = StringUtils.getEmptyAsNull(elementDado.getAttributeValue("classe"));
				    	String tipoExibicao = StringUtils.getEmptyAsNull(elementDado.getAttributeValue("tipo-exibe"));
				    	// Each dado requires tipo and classe. tipo-exibe is optional and stays
				    	// null when absent, and the display-aware lookup never matches a null
				    	// tipo-exibe.
				    	if (tipo==null || classe==null) {
				    		throw new IllegalArgumentException("Atributo obrigatório do elemento 'dado' não informado.");
				    	}
				    	dwfTagInfo.adicionaClasseInfo(new DWFTagInfo.ClasseInfo(classe, tipoExibicao, tipo));
			    	}
		    	}else {
		    		if (nomeClasse==null) {
		    			throw new IllegalAccessException("Elemento do arquivo de tags com atributo obrigatório não informado.");
		    		}
		    		dwfTagInfo.setNomeClasse(nomeClasse);
		    	}

		    	this.tagsPorTipoControle.put(tipoControle, dwfTagInfo);
		    }
		 }catch (Exception e) {
		 	// Any parse or validation failure surfaces as IllegalStateException with the cause
		 	// attached, which aborts construction of the singleton.
		 	IllegalStateException error = new IllegalStateException();
		 	error.initCause(e);
		 	throw error;
		 }
	}


}
