// Stand-in for the GpioDsl language (see GpioDsl.xtext): its runtime module.
package com.st.stellar.pinmap.gpio;

public class GpioDslRuntimeModule extends AbstractGpioDslRuntimeModule {
}
