/*
 * Reflection helper that reads bean properties through JavaBeans getters and writes them through
 * setters, converting the value with ImportConverter. Property descriptors are introspected once
 * per class name and kept in a cache; getInstance hands every caller the same instance, and access
 * to the cache is synchronized. Failures are printed rather than thrown, which leaves a null
 * result or an unchanged bean.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.importa.ImportConverter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RenderPropert {

    private static RenderPropert beanUtils;
    /**
     * Maps a class name to its PropertyDescriptor array; the key is the name, not the Class
     * object.
     */
    private Map cacheBean;

    private RenderPropert() {
	this.cacheBean = new HashMap();
    }

    public static synchronized RenderPropert getInstance() {
	if (beanUtils == null)
	    beanUtils = new RenderPropert();

	return beanUtils;
    }

    public Object getPropertValue(Object bean, String propertyName) {
	PropertyDescriptor[] propertyDescriptors = getPropertyDescriptors(bean);
	return getProperty(bean, propertyDescriptors, propertyName);
    }

    public void setPropertValue(Object bean, Object value, String propertyName) {
	getPropertyDescriptors(bean);
	Method method = null;
	String methodProperty = buildSetterMethod(propertyName);
	try {
	    Class beanClass = bean.getClass();
	    Method[] methods = beanClass.getMethods();
	    // Uses the first public method whose name matches the setter name and converts the value
	    // to that method's first parameter type.
	    for (int i = 0; i < methods.length; ++i) {
		method = methods[i];
		if (method != null) {
		    if (method.getName().equals(methodProperty)) {
			Class type = method.getParameterTypes()[0];
			method.invoke(bean, ImportConverter.converter(value, type));
			break;
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private static Object getProperty(Object bean, PropertyDescriptor[] propertys, String propertyName) {
	Method method = null;
	Object retorno = null;
	String methodProperty = buildMethod(propertyName);
	try {
	    // Scans every descriptor, so if several read methods share the name, the last one invoked
	    // wins. A missing property yields null, just like a null value.
	    for (int i = 0; i < propertys.length; ++i) {
		method = propertys[i].getReadMethod();
		if (method != null) {
		    if (method.getName().equals(methodProperty)) {
			retorno = method.invoke(bean, (Object[]) null);
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return retorno;
    }

    private synchronized PropertyDescriptor[] getPropertyDescriptors(Object bean) {
	PropertyDescriptor[] propertyDescriptors = (PropertyDescriptor[]) this.cacheBean.get(bean.getClass().getName());
	if (propertyDescriptors == null) {
	    propertyDescriptors = getPropertys(bean);
	    this.cacheBean.put(bean.getClass().getName(), propertyDescriptors);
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

    private static String buildMethod(String propertyName) {
	StringBuffer method = new StringBuffer();
	method.append("get");
	// Capitalizes only the first character, so nuControle becomes getNuControle.
	method.append(propertyName.substring(0, 1).toUpperCase());
	method.append(propertyName.substring(1));
	return method.toString();
    }

    private static String buildSetterMethod(String propertyName) {
	StringBuffer method = new StringBuffer();
	method.append("set");
	method.append(propertyName.substring(0, 1).toUpperCase());
	method.append(propertyName.substring(1));
	return method.toString();
    }

}
