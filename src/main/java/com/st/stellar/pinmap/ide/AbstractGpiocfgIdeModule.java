/*
 * Guice bindings for the Gpiocfg language's IDE services: content-assist lexing and parsing,
 * proposal conflict checks, prefix matching and rename. Xtext's module base class finds each bind*
 * and configure* method by reflection. A bind* method's returned class becomes the implementation
 * of the interface named after the prefix.
 */
package com.st.stellar.pinmap.ide;

import com.google.inject.Binder;
import com.google.inject.name.Names;
import com.st.stellar.pinmap.ide.contentassist.antlr.GpiocfgParser;
import com.st.stellar.pinmap.ide.contentassist.antlr.internal.InternalGpiocfgLexer;

import org.eclipse.xtext.ide.DefaultIdeModule;
import org.eclipse.xtext.ide.LexerIdeBindings;
import org.eclipse.xtext.ide.editor.contentassist.FQNPrefixMatcher;
import org.eclipse.xtext.ide.editor.contentassist.IPrefixMatcher;
import org.eclipse.xtext.ide.editor.contentassist.IProposalConflictHelper;
import org.eclipse.xtext.ide.editor.contentassist.antlr.AntlrProposalConflictHelper;
import org.eclipse.xtext.ide.editor.contentassist.antlr.IContentAssistParser;
import org.eclipse.xtext.ide.editor.contentassist.antlr.internal.Lexer;
import org.eclipse.xtext.ide.refactoring.IRenameStrategy2;
import org.eclipse.xtext.ide.server.rename.IRenameService2;
import org.eclipse.xtext.ide.server.rename.RenameService2;

/**
 * Manual modifications go to {@link GpiocfgIdeModule}.
 */
@SuppressWarnings("all")
public abstract class AbstractGpiocfgIdeModule extends DefaultIdeModule {
	
	/**
	 * Only the Lexer qualified with the content-assist name is bound, so the generated internal
	 * lexer serves proposal computation and other Lexer bindings are left alone.
	 */
	public void configureContentAssistLexer(Binder binder) {
		binder.bind(Lexer.class)
			.annotatedWith(Names.named(LexerIdeBindings.CONTENT_ASSIST))
			.to(InternalGpiocfgLexer.class);
	}

	/**
	 * Supplies the language's content-assist parser, which is paired with the lexer bound in
	 * configureContentAssistLexer.
	 */
	public Class<? extends IContentAssistParser> bindIContentAssistParser() {
		return GpiocfgParser.class;
	}

	/**
	 * The ANTLR-based helper decides whether a proposal would run together with the neighbouring
	 * text into a different token.
	 */
	public Class<? extends IProposalConflictHelper> bindIProposalConflictHelper() {
		return AntlrProposalConflictHelper.class;
	}
	
	/**
	 * Prefixes are matched against the whole proposal and also against the segments of qualified
	 * names.
	 */
	public Class<? extends IPrefixMatcher> bindIPrefixMatcher() {
		return FQNPrefixMatcher.class;
	}

	/**
	 * For language-server rename, the service handles the request and the default strategy below
	 * applies it.
	 */
	public Class<? extends IRenameService2> bindIRenameService2() {
		return RenameService2.class;
	}
	
	public Class<? extends IRenameStrategy2> bindIRenameStrategy2() {
		return IRenameStrategy2.DefaultImpl.class;
	}
}
