/*
 * Maps rows of table TRDFIL, each a named expression keyed by the pair sequencia and nucontrole
 * held in the nested FiltroPK. The exportFiltro query returns every row with no condition. Callers
 * must build a filled FiltroPK before the entity can be stored or looked up by key.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQuery(name = "exportFiltro", query = "SELECT F FROM Filtro F")
@Entity
@Table(name = "TRDFIL")
public class Filtro implements Serializable {

  @EmbeddedId
  private FiltroPK pk;
  private String nome;

  private String expressao;

  /**
   * Both key parts must be set before the key is compared or hashed, because equals and hashCode
   * call methods on them directly and a null part throws NullPointerException. BigDecimal equality
   * includes scale, so keys 1 and 1.00 are different.
   */
  public static @Embeddable
  class FiltroPK implements Serializable {

    public BigDecimal getSequencia() {
      return sequencia;
    }

    public void setSequencia(BigDecimal sequencia) {
      this.sequencia = sequencia;
    }

    public BigDecimal getNucontrole() {
      return nucontrole;
    }

    public void setNucontrole(BigDecimal nucontrole) {
      this.nucontrole = nucontrole;
    }

    private BigDecimal sequencia;
    private BigDecimal nucontrole;
    private static final long serialVersionUID = 1L;

    public boolean equals(Object o) {
      if (o == this)
        return true;
      if (!(o instanceof FiltroPK)) {
        return false;
      }
      FiltroPK other = (FiltroPK) o;
      return (sequencia.equals(other.sequencia)) && (nucontrole.equals(other.nucontrole));
    }

    public int hashCode() {
      // XOR is symmetric: sequencia 1 with nucontrole 2 hashes the same as sequencia 2 with
      // nucontrole 1, and equals still tells them apart.
      return sequencia.hashCode() ^ nucontrole.hashCode();
    }
  }

  private static final long serialVersionUID = 1L;

  public FiltroPK getPk() {
    return this.pk;
  }

  public void setPk(FiltroPK pk) {
    this.pk = pk;
  }

  public String getNome() {
    return this.nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public String getExpressao() {
    return this.expressao;
  }

  public void setExpressao(String expressao) {
    this.expressao = expressao;
  }

}
