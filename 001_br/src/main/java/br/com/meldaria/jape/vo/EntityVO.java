package br.com.meldaria.jape.vo;

/**
 * Value object de uma entidade do dicionário.
 */
public interface EntityVO extends DynamicVO {
}
