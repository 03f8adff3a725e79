package com.weldarix.android.example;

import ca.talmetia.simons.SimonsApplication;

import com.weldarix.android.app.App;
import com.weldarix.android.client.Client;
import com.weldarix.android.resource.ResourceManager;
import com.weldarix.android.rest.RestClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.TestLifecycleApplication;

/**
 * The app's Application for tests, named in robolectric.properties so that every test runs on it:
 * Robolectric keeps static fields from one test to the next, so after
 * each test the SDK's singletons (App, every component it started, ResourceManager) are cleared
 * and the next test's application starts the SDK anew. The Client's requests still under way are
 * canceled first: their answers would otherwise reach the next test's looper.
 */
public class SdkTestApp extends SimonsApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		cancelRequests();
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

	private static void cancelRequests() {
		if (Client.sharedInstance() != null) {
			try {
				Field restClient = Client.class.getDeclaredField("restClient");
				restClient.setAccessible(true);
				((RestClient) restClient.get(Client.sharedInstance())).getHttpClient().cancelAllRequests(true);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
