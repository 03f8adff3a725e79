package com.weldarix.android.app;

/**
 * A component that App creates. postAppInit is called once every component exists, so it is the
 * place to register with the other components.
 */
public interface AppSingleton {

	void postAppInit();

}
