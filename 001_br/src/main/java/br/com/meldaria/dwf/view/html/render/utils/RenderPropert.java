/*
 * Reads a named property from any object: DynamicVO and Map values are read directly, and other
 * beans through their JavaBeans getter. The single shared instance caches each class's property
 * descriptors by class name, so introspection runs once per class.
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

public class RenderPropert {

    private static RenderPropert instance;

    private Map cacheBean;

    private RenderPropert() {
	this.cacheBean = new HashMap<String, PropertyDescriptor[]>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RenderPropert getInstance() {
	if (instance == null) {
	    instance = new RenderPropert();
	}
	return instance;
    }

    public Object getPropertValue(Object bean, String propertyName) {
	Object result = null;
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

    private static Object getProperty(Object bean, PropertyDescriptor[] propertys, String propertyName) {
	Method method = null;
	Object retorno = null;
	String methodProperty = buildMethod(propertyName);
	try {
	    for (int i = 0; i < propertys.length; i++) {
		method = propertys[i].getReadMethod();
		if (method != null && method.getName().equals(methodProperty)) {
		    // Only a read method named get plus the capitalised name matches, so boolean
		    // is-accessors are not found; failures are printed and give null.
		    retorno = method.invoke(bean, null);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return retorno;
    }

    private synchronized PropertyDescriptor[] getPropertyDescriptors(Object bean) {
	// Lookup and insert happen under the instance lock, so two threads never change the shared
	// HashMap at once.
	PropertyDescriptor[] propertyDescriptors = (PropertyDescriptor[]) cacheBean.get(bean.getClass().getName());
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
	    // On introspection failure null is returned, and the caller stores that null in the cache.
	    e.printStackTrace();
	}
	return propertyDescriptors;
    }

    private static String buildMethod(String propertyName) {
	StringBuffer method = new StringBuffer();
	method.append("get");
	// For nome this builds getNome.
	method.append(propertyName.substring(0, 1).toUpperCase());
	method.append(propertyName.substring(1));
	return method.toString();
    }

}
