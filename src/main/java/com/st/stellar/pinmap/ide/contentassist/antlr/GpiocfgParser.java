/*
 * Content-assist parser for the Gpiocfg grammar, used by the Xtext editor services to work out
 * which grammar elements may follow the text typed so far. AbstractContentAssistParser drives it:
 * it asks createParser for a fresh internal ANTLR parser wired to the injected grammar access,
 * asks getRuleName to turn each grammar element into the name of the internal parser method that
 * parses it, and starts lexing with the hidden tokens from getInitialHiddenTokens. NameMappings
 * holds that element-to-method-name table. Guice builds it once as a singleton, and it is
 * read-only after construction.
 */
package com.st.stellar.pinmap.ide.contentassist.antlr;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.st.stellar.pinmap.ide.contentassist.antlr.internal.InternalGpiocfgParser;
import com.st.stellar.pinmap.services.GpiocfgGrammarAccess;

import java.util.Map;

import org.eclipse.xtext.AbstractElement;
import org.eclipse.xtext.ide.editor.contentassist.antlr.AbstractContentAssistParser;

public class GpiocfgParser extends AbstractContentAssistParser {
	
	/**
	 * Singleton scope means the table is built once per injector and shared by every parser
	 * instance that injector creates.
	 */
	@Singleton
	public static final class NameMappings {
		
		/**
		 * Keys are the grammar element objects from GpiocfgGrammarAccess and values are internal
		 * parser rule method names. Lookups depend on those exact element instances.
		 */
		private final Map<AbstractElement, String> mappings;
		
		@Inject
		public NameMappings(GpiocfgGrammarAccess grammarAccess) {
			// Guava's builder rejects duplicate keys when build() runs, so each grammar element
			// may be put only once in init, or construction fails.
			ImmutableMap.Builder<AbstractElement, String> builder = ImmutableMap.builder();
			init(builder, grammarAccess);
			this.mappings = builder.build();
		}
		
		/**
		 * Returns null for any element that init did not register, because ImmutableMap.get
		 * returns null for absent keys.
		 */
		public String getRuleName(AbstractElement element) {
			return mappings.get(element);
		}
		
		/**
		 * Registers four kinds of entries: alternatives, groups, assignments and one unordered
		 * group. Group names end in "__0", the first part of the group; for example PinSettings'
		 * getGroup_3 maps to "rule__PinSettings__Group_3__0". Assignment names keep the element's
		 * position suffix, as in "rule__Board__PackageAssignment_4".
		 */
		private static void init(ImmutableMap.Builder<AbstractElement, String> builder, GpiocfgGrammarAccess grammarAccess) {
			builder.put(grammarAccess.getPinConfigurationAccess().getAlternatives(), "rule__PinConfiguration__Alternatives");
			builder.put(grammarAccess.getFieldValueAccess().getAlternatives(), "rule__FieldValue__Alternatives");
			builder.put(grammarAccess.getDirectionAccess().getAlternatives(), "rule__Direction__Alternatives");
			builder.put(grammarAccess.getPinSettingsAccess().getGroup(), "rule__PinSettings__Group__0");
			builder.put(grammarAccess.getPinSettingsAccess().getGroup_3(), "rule__PinSettings__Group_3__0");
			builder.put(grammarAccess.getBoardAccess().getGroup(), "rule__Board__Group__0");
			builder.put(grammarAccess.getQualifiedNameAccess().getGroup(), "rule__QualifiedName__Group__0");
			builder.put(grammarAccess.getQualifiedNameAccess().getGroup_1(), "rule__QualifiedName__Group_1__0");
			builder.put(grammarAccess.getImportAccess().getGroup(), "rule__Import__Group__0");
			builder.put(grammarAccess.getIncludeAccess().getGroup(), "rule__Include__Group__0");
			builder.put(grammarAccess.getIncludeAccess().getGroup_2(), "rule__Include__Group_2__0");
			builder.put(grammarAccess.getIncludeBoardAccess().getGroup(), "rule__IncludeBoard__Group__0");
			builder.put(grammarAccess.getIncludeBoardAccess().getGroup_2(), "rule__IncludeBoard__Group_2__0");
			builder.put(grammarAccess.getQualifiedNameWithWildcardAccess().getGroup(), "rule__QualifiedNameWithWildcard__Group__0");
			builder.put(grammarAccess.getModuleAccess().getGroup(), "rule__Module__Group__0");
			builder.put(grammarAccess.getPinSettingAccess().getGroup_0(), "rule__PinSetting__Group_0__0");
			builder.put(grammarAccess.getPinSettingAccess().getGroup_1(), "rule__PinSetting__Group_1__0");
			builder.put(grammarAccess.getIOFieldsAccess().getGroup(), "rule__IOFields__Group__0");
			builder.put(grammarAccess.getIOFieldsAccess().getGroup_2(), "rule__IOFields__Group_2__0");
			builder.put(grammarAccess.getPinPropertiesAccess().getGroup(), "rule__PinProperties__Group__0");
			builder.put(grammarAccess.getFieldInstanceAccess().getGroup(), "rule__FieldInstance__Group__0");
			builder.put(grammarAccess.getPinConfigurationAccess().getPinSettingAssignment_0(), "rule__PinConfiguration__PinSettingAssignment_0");
			builder.put(grammarAccess.getPinConfigurationAccess().getBoardAssignment_1(), "rule__PinConfiguration__BoardAssignment_1");
			builder.put(grammarAccess.getPinSettingsAccess().getNameAssignment_1(), "rule__PinSettings__NameAssignment_1");
			builder.put(grammarAccess.getPinSettingsAccess().getIncludedBoardAssignment_2(), "rule__PinSettings__IncludedBoardAssignment_2");
			builder.put(grammarAccess.getPinSettingsAccess().getOutputFolderAssignment_3_1(), "rule__PinSettings__OutputFolderAssignment_3_1");
			builder.put(grammarAccess.getPinSettingsAccess().getModulesAssignment_4(), "rule__PinSettings__ModulesAssignment_4");
			builder.put(grammarAccess.getBoardAccess().getNameAssignment_1(), "rule__Board__NameAssignment_1");
			builder.put(grammarAccess.getBoardAccess().getIncludesAssignment_2(), "rule__Board__IncludesAssignment_2");
			builder.put(grammarAccess.getBoardAccess().getPackageAssignment_4(), "rule__Board__PackageAssignment_4");
			builder.put(grammarAccess.getBoardAccess().getModulesAssignment_5(), "rule__Board__ModulesAssignment_5");
			builder.put(grammarAccess.getImportAccess().getImportedNamespaceAssignment_1(), "rule__Import__ImportedNamespaceAssignment_1");
			builder.put(grammarAccess.getIncludeAccess().getImportURIAssignment_1(), "rule__Include__ImportURIAssignment_1");
			builder.put(grammarAccess.getIncludeAccess().getIsSetVersionAssignment_2_0(), "rule__Include__IsSetVersionAssignment_2_0");
			builder.put(grammarAccess.getIncludeAccess().getVersionAssignment_2_1(), "rule__Include__VersionAssignment_2_1");
			builder.put(grammarAccess.getIncludeBoardAccess().getImportURIAssignment_1(), "rule__IncludeBoard__ImportURIAssignment_1");
			builder.put(grammarAccess.getIncludeBoardAccess().getIsSetVersionAssignment_2_0(), "rule__IncludeBoard__IsSetVersionAssignment_2_0");
			builder.put(grammarAccess.getIncludeBoardAccess().getVersionAssignment_2_1(), "rule__IncludeBoard__VersionAssignment_2_1");
			builder.put(grammarAccess.getModuleAccess().getNameAssignment_0(), "rule__Module__NameAssignment_0");
			builder.put(grammarAccess.getModuleAccess().getCommentAssignment_1(), "rule__Module__CommentAssignment_1");
			builder.put(grammarAccess.getModuleAccess().getPinsAssignment_3(), "rule__Module__PinsAssignment_3");
			builder.put(grammarAccess.getPinSettingAccess().getConfigAssignment_0_0(), "rule__PinSetting__ConfigAssignment_0_0");
			builder.put(grammarAccess.getPinSettingAccess().getPinAssignment_0_2(), "rule__PinSetting__PinAssignment_0_2");
			builder.put(grammarAccess.getPinSettingAccess().getNameAssignment_0_4(), "rule__PinSetting__NameAssignment_0_4");
			builder.put(grammarAccess.getPinSettingAccess().getIoFieldsAssignment_1_0(), "rule__PinSetting__IoFieldsAssignment_1_0");
			builder.put(grammarAccess.getIOFieldsAccess().getRegAssignment_1(), "rule__IOFields__RegAssignment_1");
			builder.put(grammarAccess.getIOFieldsAccess().getRegAssignment_2_1(), "rule__IOFields__RegAssignment_2_1");
			builder.put(grammarAccess.getPinPropertiesAccess().getDirectionAssignment_0(), "rule__PinProperties__DirectionAssignment_0");
			builder.put(grammarAccess.getPinPropertiesAccess().getAltAssignment_1(), "rule__PinProperties__AltAssignment_1");
			builder.put(grammarAccess.getFieldInstanceAccess().getAttrAssignment_0(), "rule__FieldInstance__AttrAssignment_0");
			builder.put(grammarAccess.getFieldInstanceAccess().getValueAssignment_2(), "rule__FieldInstance__ValueAssignment_2");
			// The unordered group is registered by its plain rule name with no "__0" part suffix,
			// unlike the ordinary groups above.
			builder.put(grammarAccess.getPinSettingAccess().getUnorderedGroup(), "rule__PinSetting__UnorderedGroup");
		}
	}
	
	/**
	 * Field-injected, so these are filled only when Guice creates the instance; a parser built
	 * with plain new has both fields null until the setters run.
	 */
	@Inject
	private NameMappings nameMappings;

	@Inject
	private GpiocfgGrammarAccess grammarAccess;

	@Override
	protected InternalGpiocfgParser createParser() {
		// A new internal parser is built on every call and gets the grammar access currently held
		// in the field.
		InternalGpiocfgParser result = new InternalGpiocfgParser(null);
		result.setGrammarAccess(grammarAccess);
		return result;
	}

	@Override
	protected String getRuleName(AbstractElement element) {
		return nameMappings.getRuleName(element);
	}

	@Override
	protected String[] getInitialHiddenTokens() {
		// Whitespace and both comment kinds are hidden from the start, so the parser skips them
		// between tokens.
		return new String[] { "RULE_WS", "RULE_ML_COMMENT", "RULE_SL_COMMENT" };
	}

	public GpiocfgGrammarAccess getGrammarAccess() {
		return this.grammarAccess;
	}

	/**
	 * Replaces the injected grammar access. createParser reads the field on each call, so later
	 * parsers use the new value.
	 */
	public void setGrammarAccess(GpiocfgGrammarAccess grammarAccess) {
		this.grammarAccess = grammarAccess;
	}
	
	public NameMappings getNameMappings() {
		return nameMappings;
	}
	
	/**
	 * Replaces the injected table. getRuleName reads the field on every lookup, so the change
	 * applies right away.
	 */
	public void setNameMappings(NameMappings nameMappings) {
		this.nameMappings = nameMappings;
	}
}
