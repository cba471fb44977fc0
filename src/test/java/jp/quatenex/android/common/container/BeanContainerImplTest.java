/*
 * Tests the shared BeanContainer: lookup under a class and under that class's string form,
 * registration that keeps the first bean, the two lookups for a missing bean, and removal.
 */
package jp.quatenex.android.common.container;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeanContainerImplTest {

    private final BeanContainer container = BeanContainerImpl.instance();

    @After
    public void clear() {
        container.clear();
    }

    @Test
    public void beansAreFoundUnderTheirClassAndAMissingOneIsAnError() {
        final StringBuilder bean = new StringBuilder("first");
        container.registerBean(CharSequence.class, bean);
        assertSame(bean, container.getBean(CharSequence.class));
        // The same bean is found under CharSequence.class.toString(), which in Java is "interface
        // java.lang.CharSequence".
        assertSame(bean, container.getBean(CharSequence.class.toString()));

        // The first registration stays when registering only if absent.
        container.registerBeanIfNotRegistered(CharSequence.class, new StringBuilder("second"));
        assertSame(bean, container.getBean(CharSequence.class));

        // A missing bean yields null from getNullableBean but a BeansException from getBean.
        assertNull(container.getNullableBean(Runnable.class));
        try {
            container.getBean(Runnable.class);
            fail("a missing bean must be an error");
        } catch (BeansException expected) {
        }

        // Once cleared, the class lookup returns null again, just like a bean that was never
        // registered.
        container.clearBean(CharSequence.class);
        assertNull(container.getNullableBean(CharSequence.class));
    }
}
