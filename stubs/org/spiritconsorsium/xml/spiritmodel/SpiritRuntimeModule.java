// Stand-in for the Spirit language (see Spirit.xtext): its runtime module.
package org.spiritconsorsium.xml.spiritmodel;

public class SpiritRuntimeModule extends AbstractSpiritRuntimeModule {
}
