package br.com.meldaria.tef.gateway.paygo.lib;

/**
 * Interface marcadora, sem membros, para fornecedores de recursos da
 * biblioteca PGWeb.
 */
public interface PGWebLibResourceAsStream {

}
