package br.com.meldaria.jape.util;

/**
 * Pesquisa dinâmica de uma entidade: critério (campos como this.CAMPO ou Entidade.CAMPO, parâmetros '?'),
 * argumentos, ordenação e número máximo de linhas (-1 = todas).
 */
public class FinderWrapper {
	private String entityName;
	private String finderName;
	private String where;
	private Object[] finderArguments;
	private String orderBy;
	private int maxResults = -1;
	private boolean ignoreEntityCriteria;

	public FinderWrapper(String entityName, String where) {
		this(entityName, null, where, null);
	}

	public FinderWrapper(String entityName, String where, Object... finderArguments) {
		this(entityName, null, where, finderArguments);
	}

	/**
	 * @param finderName nome do finder da entidade que a pesquisa usa, ou null para o critério dado.
	 */
	public FinderWrapper(String entityName, String finderName, String where, Object[] finderArguments) {
		this.entityName = entityName;
		this.finderName = finderName;
		this.where = where;
		this.finderArguments = finderArguments;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getFinderName() {
		return finderName;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Object[] getFinderArguments() {
		return finderArguments;
	}

	public void setFinderArguments(Object[] finderArguments) {
		this.finderArguments = finderArguments;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * Se verdadeiro, o filtro da instância (TDDINS.FILTRO) não é somado ao critério.
	 */
	public boolean isIgnoreEntityCriteria() {
		return ignoreEntityCriteria;
	}

	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}
}
