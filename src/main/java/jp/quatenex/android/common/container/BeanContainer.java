/*
 * Registry of shared objects looked up either by a string key or by a class, from which a key is
 * derived. The getBean variants fail when nothing is stored and the getNullableBean variants
 * return null. The IfNotRegistered and AutoInstantiation variants leave an existing entry
 * untouched.
 */
package jp.quatenex.android.common.container;

public interface BeanContainer {

	public abstract void registerBean(Class<?> clazz);
	
	public abstract void registerBean(Class<?> clazz, Object bean);

	public abstract void registerBean(String key, Object bean);

	public abstract <T> T getBean(Class<T> clazz);
	
	public abstract Object getBean(String key);
	
	public abstract <T> T getBean(String key, Class<T> clazz);

	public abstract void registerBeanIfNotRegistered(Class<?> clazz, Object bean);

	public abstract void registerBeanIfNotRegistered(String key, Object bean);

	public abstract void clearBean(Class<?> clazz);
	
	public abstract void clearBean(String key);

	public abstract void clear();

	public abstract Object getNullableBean(String key);
	
	public abstract <T> T getNullableBean(String key, Class<T> clazz);

	public abstract <T> T getNullableBean(Class<T> clazz);

	public abstract <T> T getBeanWithAutoInstantiation(Class<T> clazz);
}
