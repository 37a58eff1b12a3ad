package br.com.meldaria.dwf.view.applets.util;

/**
 * O Base64 dos applets: mesmo comportamento de com.meldaria.util.Base64Impl, de quem herda os métodos.
 */
public class Base64Impl extends com.meldaria.util.Base64Impl {
}
