// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import com.pelmerio.commons.util.StringUtil;

/**
 * Runtime platform: logging, class loading, services and managed beans.
 * <p>
 * Managed beans are declared in a properties file, named by the system property
 * {@code pelmerio.beans}, else {@code pelmerio-beans.properties} in the working directory,
 * else the class path resource {@code /pelmerio-beans.properties}. A bean {@code name} of
 * the scope {@code scope} is declared as:
 * <pre>
 * scope/name.class=the.bean.Class
 * scope/name.property=value      (set through setProperty(String|int|long|boolean))
 * </pre>
 * Each bean is built once and then shared.
 */
public class Platform {

	public static final String BEANS_PROPERTY = "pelmerio.beans";
	public static final String BEANS_FILE = "pelmerio-beans.properties";

	private static Properties beanDefs;
	private static final Map<String,Object> beans = new HashMap<String,Object>();
	private static final Map<Class<?>,Object> services = new HashMap<Class<?>,Object>();

	/** Development mode, set by the system property pelmerio.development=true. */
	public static boolean isDevelopment() {
		return Boolean.getBoolean("pelmerio.development");
	}

	public static void log(Throwable t) {
		t.printStackTrace(System.err);
	}
	/** Logs a message formatted as StringUtil.format does. */
	public static void log(String msg, Object... params) {
		System.err.println(StringUtil.format(msg, params));
	}
	/** Logs a formatted message, then the exception when not null. */
	public static void log(Throwable t, String msg, Object... params) {
		log(msg, params);
		if(t!=null) {
			log(t);
		}
	}

	/** Loads a class from the application class path; the bundle name is not needed there. */
	public static Class<?> loadGlobalClass(String className, String bundleName) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, cl!=null ? cl : Platform.class.getClassLoader());
	}

	/**
	 * The first implementation of the service type registered through java.util.ServiceLoader
	 * (META-INF/services), or null when none is.
	 */
	public static synchronized Object getService(Class<?> serviceType) {
		// One instance a service type, shared by all its users
		return services.computeIfAbsent(serviceType, t -> {
			Iterator<?> it = ServiceLoader.load(t).iterator();
			return it.hasNext() ? it.next() : null;
		});
	}

	/**
	 * The managed bean of that scope and name, built at first use from the bean settings
	 * file, or null when the file does not declare it.
	 */
	public static synchronized Object getManagedBeanUnchecked(String scope, String name) {
		String key = scope+"/"+name;
		Object bean = beans.get(key);
		if(bean==null) {
			try {
				Properties p = getBeanDefinitions();
				String cls = p.getProperty(key+".class");
				if(cls==null) {
					return null;
				}
				bean = loadGlobalClass(cls, null).getDeclaredConstructor().newInstance();
				String prefix = key+".";
				for(String prop: p.stringPropertyNames()) {
					if(prop.startsWith(prefix) && !prop.equals(key+".class")) {
						setBeanProperty(bean, prop.substring(prefix.length()), p.getProperty(prop));
					}
				}
				beans.put(key, bean);
			} catch(Exception ex) {
				throw new RuntimeException(StringUtil.format("Cannot create the managed bean {0}", key), ex);
			}
		}
		return bean;
	}

	private static Properties getBeanDefinitions() throws IOException {
		if(beanDefs==null) {
			Properties p = new Properties();
			String path = System.getProperty(BEANS_PROPERTY);
			File f = new File(path!=null ? path : BEANS_FILE);
			if(path!=null || f.exists()) {
				try(InputStream is = new FileInputStream(f)) {
					p.load(is);
				}
			} else {
				try(InputStream is = Platform.class.getResourceAsStream("/"+BEANS_FILE)) {
					if(is!=null) {
						p.load(is);
					}
				}
			}
			beanDefs = p;
		}
		return beanDefs;
	}

	private static void setBeanProperty(Object bean, String prop, String value) throws Exception {
		String setter = "set"+Character.toUpperCase(prop.charAt(0))+prop.substring(1);
		for(Method m: bean.getClass().getMethods()) {
			if(m.getName().equals(setter) && m.getParameterCount()==1) {
				Class<?> t = m.getParameterTypes()[0];
				Object v;
				if(t==String.class) {
					v = value;
				} else if(t==int.class || t==Integer.class) {
					v = Integer.valueOf(value.trim());
				} else if(t==long.class || t==Long.class) {
					v = Long.valueOf(value.trim());
				} else if(t==boolean.class || t==Boolean.class) {
					v = Boolean.valueOf(value.trim());
				} else {
					continue;
				}
				m.invoke(bean, v);
				return;
			}
		}
		throw new IllegalArgumentException(StringUtil.format("No setter for the bean property {0} of {1}", prop, bean.getClass().getName()));
	}
}
