/*
 * Property reads go through one lazily created shared instance. DynamicVO and Map are read
 * directly. Other objects go through introspection, with descriptors cached per class name, and
 * the property name becomes a getter name matched against each read method.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe utilizada para recuperar as propriedades de um bean, HashMap ou
 * DynamicVO
 * 
 */
public class RenderPropert {

	private static RenderPropert instance;
	/**
	 * Maps a class name to its PropertyDescriptor array; only touched inside the synchronized
	 * getPropertyDescriptors.
	 */
	private Map cacheBean = new HashMap();

	private RenderPropert() {
	}

	public static synchronized RenderPropert getInstance() {
		if (instance == null) {
			instance = new RenderPropert();
		}
		return instance;
	}

	/**
	 * Método que retorna o valor da propriedade passada como parametro
	 * 
	 * @param bean
	 *            dados nos quais deseja-se recuperar a propriedade
	 * @param propertyName
	 *            nome da propriedade a ser recuperada
	 * @return Object {@link Object} com o valor da propriedade
	 */
	public Object getPropertValue(Object bean, String propertyName) {
		Object result = null;
		// DynamicVO is tested before Map, so an object that is both is read as a DynamicVO.
		if (bean instanceof DynamicVO) {
			result = ((DynamicVO) bean).getProperty(propertyName);
		} else if (bean instanceof Map) {
			result = ((Map) bean).get(propertyName);
		} else {
			PropertyDescriptor[] propertyDescriptors = getPropertyDescriptors(bean);
			result = getProperty(bean, propertyDescriptors, propertyName);
		}

		return result;
	}

	/**
	 * Scans every descriptor and invokes each read method whose name matches; no match gives null.
	 * Any failure, including a null array from failed introspection, is printed and also gives
	 * null.
	 */
	private static Object getProperty(Object bean,
			PropertyDescriptor[] propertys, String propertyName) {
		Method method = null;
		Object retorno = null;
		String methodProperty = buildMethod(propertyName);

		try {
			for (int i = 0; i < propertys.length; i++) {
				method = propertys[i].getReadMethod();
				if ((method != null) && (method.getName().equals(methodProperty))) {
					retorno = method.invoke(bean, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retorno;
	}
	
    private synchronized PropertyDescriptor[] getPropertyDescriptors(Object bean) {

        PropertyDescriptor[] propertyDescriptors = 
        	(PropertyDescriptor[]) cacheBean.get(bean.getClass().getName());
        // A failed introspection caches null, which reads as a miss, so it is retried on the next
        // call.
        if (propertyDescriptors == null) {
            propertyDescriptors = getPropertys(bean);
            cacheBean.put(bean.getClass().getName(), propertyDescriptors);
        }
        return propertyDescriptors;
    }
	
	private static PropertyDescriptor[] getPropertys(Object bean) {
		PropertyDescriptor[] propertyDescriptors = null;
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			propertyDescriptors = beanInfo.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}

		return propertyDescriptors;
	}
	
	/**
	 * Capitalises the first letter and prefixes get, e.g. "nome" gives "getNome"; an empty name
	 * throws StringIndexOutOfBoundsException.
	 */
	private static String buildMethod(String propertyName) {
		StringBuffer method = new StringBuffer();
		method.append("get");
		method.append(propertyName.substring(0, 1).toUpperCase());
		method.append(propertyName.substring(1));
		return method.toString();
	}

}
