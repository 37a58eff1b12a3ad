package br.com.meldaria.jape.vo;

/**
 * Fábrica de value objects livres vistos por uma interface de VO.
 */
public class ValueObjectManager {
	private static final ValueObjectManager singleton = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return singleton;
	}

	public Object getValueObjectProxy(Class clazz) {
		return new DynamicVOImpl(null).wrapInterface(clazz);
	}
}
