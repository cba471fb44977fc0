/*
 * Process-wide BeanContainer, reached through the lazily created instance(), that keeps every bean
 * in one ConcurrentHashMap keyed by string. Each Class overload turns the class into its key with
 * Class.toString, so registerBean(String.class, x) and registerBean("class java.lang.String", x)
 * fill the same entry. Lookups that must succeed go through BeansException.checkNotNull, and
 * newInstance failures are rethrown wrapped in AssertException.
 */
package jp.quatenex.android.common.container;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class BeanContainerImpl implements BeanContainer
{

	private static final LogObject LOG = new LogObject("BeanContainer");

	/**
	 * ConcurrentHashMap refuses null keys and values, so registering a null key or a null bean
	 * throws NullPointerException instead of storing anything.
	 */
	ConcurrentHashMap<String, Object> beanMap = new ConcurrentHashMap<String, Object>();
	static BeanContainerImpl instance;
	
	private BeanContainerImpl() {
	}

	public Set<String> keySet() {
		return beanMap.keySet();
	}

	/**
	 * synchronized makes concurrent first calls share one instance rather than each creating its
	 * own.
	 */
	public static synchronized BeanContainer instance() {
		if (instance == null) {
			instance = new BeanContainerImpl();
		}
		return instance;
	}

	@Override
	public void registerBean(String key, Object bean) {
		LOG.debug(String.format("registerBean (%s)", key));
		beanMap.put(key, bean);
	}

	@Override
	public Object getBean(String key) {
		Object bean = beanMap.get(key);
		BeansException.checkNotNull(bean);
		return bean;
	}


	@Override
	public void registerBean(Class<?> clazz, Object bean) {
		registerBean(clazz.toString(),bean);
	}
	
	@Override
	public <T> T getBean(Class<T> clazz) {
		return clazz.cast(getBean(clazz.toString()));
	}

	@Override
	public void registerBeanIfNotRegistered(Class<?> clazz, Object bean) {
		registerBeanIfNotRegistered(clazz.toString(),bean);
	}
	@Override
	public void registerBeanIfNotRegistered( String key, Object bean) {
		// An existing entry, even one of another type, is kept; only an absent key receives the
		// new bean.
		if (beanMap.get(key) == null) {
			registerBean(key, bean);
		}
	}
	
	@Override
	public void clear() {
		LOG.debug("=== clear ===");
		beanMap.clear();
	}

	@Override
	public Object getNullableBean(String key) {
		return beanMap.get(key);
	}


	@Override
	public void clearBean(String key) {
		LOG.debug(String.format("clearBean (%s)", key));
		beanMap.remove(key);
	}

	@Override
	public void clearBean(Class<?> clazz) {
		clearBean(clazz.toString());
	}

	@Override
	public <T> T getBean(String key, Class<T> clazz) {
		return clazz.cast(getBean(key));
	}

	@Override
	public <T> T getNullableBean(Class<T> clazz) {
		return clazz.cast(beanMap.get(clazz.toString()));
	}


	@Override
	public <T> T getNullableBean(String key, Class<T> clazz) {
		return clazz.cast(beanMap.get(key));
	}

	@Override
	public void registerBean(Class<?> clazz) {
		try {
			Object value = clazz.newInstance();
			registerBean(clazz, value);
		} catch (Exception e) {
			throw new AssertException(e);
		}
	}

	@Override
	public <T> T getBeanWithAutoInstantiation(Class<T> clazz) {
		Object bean = beanMap.get(clazz.toString());
		// When the key is missing, a new object is built with the no-argument constructor, stored,
		// and then read back from the map.
		if (bean == null) {
			try {
				registerBean(clazz, clazz.newInstance());
				bean = beanMap.get(clazz.toString());
			} catch (Exception e) {
				throw new AssertException(e);
			}
		}
		return clazz.cast(bean);
	}
}
