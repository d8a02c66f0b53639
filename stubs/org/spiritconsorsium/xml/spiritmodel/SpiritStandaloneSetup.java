// Stand-in for the Spirit language (see Spirit.xtext): registers .spirit with EMF.
package org.spiritconsorsium.xml.spiritmodel;

public class SpiritStandaloneSetup extends SpiritStandaloneSetupGenerated {
}
