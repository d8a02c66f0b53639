// Stand-in for the GpioDsl language (see GpioDsl.xtext): registers .gpio_def with EMF.
package com.st.stellar.pinmap.gpio;

public class GpioDslStandaloneSetup extends GpioDslStandaloneSetupGenerated {

	public static void doSetup() {
		new GpioDslStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
