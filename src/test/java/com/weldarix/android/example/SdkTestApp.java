package com.weldarix.android.example;

import com.weldarix.android.app.App;
import com.weldarix.android.resource.ResourceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.TestLifecycleApplication;

/**
 * The example host for tests: Robolectric keeps static fields from one test to the next, so after
 * each test the SDK's singletons (App, every component it started, ResourceManager) are cleared
 * and the next test's application starts the SDK anew. Use it with
 * {@code @Config(application = SdkTestApp.class)}.
 */
public class SdkTestApp extends ExampleApp implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		List<Class<?>> classes = new ArrayList<>();
		classes.add(App.class);
		classes.add(ResourceManager.class);
		if (App.sharedInstance() != null) {
			for (Object component : App.sharedInstance().getComponents()) {
				classes.add(component.getClass());
			}
		}
		try {
			for (Class<?> cls : classes) {
				for (Class<?> c = cls; c != Object.class; c = c.getSuperclass()) {
					for (Field field : c.getDeclaredFields()) {
						int mod = field.getModifiers();
						if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType().isAssignableFrom(cls)) {
							field.setAccessible(true);
							field.set(null, null);
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
