package com.st.stellar.pinmap;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class GpiocfgStandaloneSetup extends GpiocfgStandaloneSetupGenerated {
}
