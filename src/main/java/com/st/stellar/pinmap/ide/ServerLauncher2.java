/*
 * Runs the Gpiocfg language server over the process's standard input and output. main builds the
 * injector and lets Guice create this class, so the server and the resource-set provider are
 * field-injected. It then calls init and start in that order. init fixes mainPath and the eclipse
 * flag and moves the System streams into log files. start maps and loads the library files and
 * serves the client until the listener ends.
 */
package com.st.stellar.pinmap.ide;

import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.st.stellar.pinmap.GpiocfgRuntimeModule;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.GpioDslStandaloneSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.xtext.ide.server.LanguageServerImpl;
import org.eclipse.xtext.ide.server.ServerModule;
import org.eclipse.xtext.util.Modules2;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.spiritconsorsium.xml.spiritmodel.SpiritStandaloneSetup;

public class ServerLauncher2 {

	private static List<String> all_other_filenames = Collections.unmodifiableList(CollectionLiterals.<String> newArrayList( //
			"platform:/plugin/com.st.register.sr5e1/lib/SR5E1/IOMUX.spirit", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/SR5E1.gpio_def", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000p.gpio_board", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000s.gpio_board"));

	/**
	 * When true, redirected output and error go to log files; when false they are discarded in
	 * memory.
	 */
	private static boolean IS_DEBUG = true;
	private String mainPath;
	/**
	 * Set by init; true when mainPath's last directory is named target.
	 */
	private boolean eclipse;

	public ServerLauncher2() {}

	/**
	 * Must run before start, which relies on mainPath, on eclipse and on the log directory created
	 * here.
	 */
	public void init(String mainPath) throws Exception {
		this.mainPath = mainPath;
		int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
		String lastDir = mainPath.substring(lastSeparatorIndex + 1);
		eclipse = lastDir.equals("target");
		redirectStandardStreams();
	}

	/**
	 * Filled by Guice because main obtains this object from the injector; creating it with new
	 * would leave both fields null.
	 */
	@Inject
	private LanguageServerImpl languageServer;
	@Inject
	Provider<ResourceSet> resourceSetProvider;

	public static void main(String[] args) throws Exception {

		// Setup code
		new SpiritStandaloneSetup().createInjectorAndDoEMFRegistration();
		GpioDslStandaloneSetup.doSetup();
		new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration();

		Injector injector = Guice.createInjector(Modules2.mixin(new GpiocfgRuntimeModule(), new GpiocfgIdeModule(), new ServerModule(), new CustomServerModule()));

		// This is the parent of the directory or jar that holds RunServer's code.
		String mainPath = new File(RunServer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();

		// The real standard streams are saved before init replaces System.in and System.out, so
		// the protocol runs on them while later prints go to the logs.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ServerLauncher2 launcher = injector.getInstance(ServerLauncher2.class);
		launcher.init(mainPath);
		launcher.start(stdin, stdout);
	}

	public void start(InputStream in, OutputStream out) throws Exception {
		// A fresh resource set from the injected provider. The URI mappings are global, so they
		// apply to it as well.
		ResourceSet set = resourceSetProvider.get();
		try {
			for (String m : all_other_filenames) {
				final URI uri = registerPlatformToFileURIMapping(URI.createURI(m));
				Resource other = set.getResource(uri, true);
				// Because the catch is outside the loop, an IOException here skips the remaining
				// files and the server start.
				other.load(null);
			}
			System.err.println("Starting Xtext Language Server.");
			String id = ServerLauncher2.class.getName() + "-" + new Timestamp(System.currentTimeMillis()).toString().replaceAll(" ", "_");
			// With validate set to true, messages are checked against the protocol. The
			// PrintWriter receives a trace of each message and flushes on every line.
			Launcher<LanguageClient> launcher = Launcher.createLauncher(languageServer, LanguageClient.class, in, out, true, new PrintWriter( //
					new FileOutputStream("C:/tmp/logs/xxx-" + ".log"), true));
			languageServer.connect(launcher.getRemoteProxy());
			Future<Void> future = launcher.startListening();
			System.err.println("started.");
			// Polling keeps start from returning until the listener ends.
			while (!future.isDone()) {
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
			// The InterruptedException is rethrown unchecked, whereas an IOException is only
			// printed and start then returns.
			throw Exceptions.sneakyThrow(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void redirectStandardStreams() throws Exception {

		// Any later read of System.in hits end of stream at once, so it cannot consume protocol
		// input.
		System.setIn(new ByteArrayInputStream(new byte[0])); // NO-OP input stream.

		String id = ServerLauncher2.class.getName() + "-" + new Timestamp(System.currentTimeMillis()).toString().replaceAll(" ", "_");
		// Creates the log directory that the FileOutputStreams below and the trace writer in start
		// need.
		new File("C:/tmp/logs").mkdirs();
		if (IS_DEBUG) {
			FileOutputStream stdFileOut = new FileOutputStream("C:/tmp/logs/out-" + ".log");
			// Autoflush writes each println to the file immediately.
			System.setOut(new PrintStream(stdFileOut, true));

			FileOutputStream stdFileErr = new FileOutputStream("C:/tmp/logs/error-" + ".log");
			System.setErr(new PrintStream(stdFileErr, true));

		} else {

			// Output goes into memory buffers that nothing reads.
			System.setOut(new PrintStream(new ByteArrayOutputStream()));
			System.setErr(new PrintStream(new ByteArrayOutputStream()));
		}
	}

	private URI registerPlatformToFileURIMapping(URI uri) {

		// Same grouping as in RunServer: for .../lib/SR5E1/SR5E1.gpio_def, groups 4 to 6 are
		// SR5E1/, SR5E1 and .gpio_def.
		Pattern pattern = Pattern.compile("(platform:/plugin/)([^/]+)(/lib/)([^/]+/)([^\\.]+)(\\..+)$");
		Matcher matcher = pattern.matcher(uri.toString());
		if (matcher.find()) {

			String prefix =  "contriblib";
			int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
			// Example: mainPath /work/app/target gives /work/app/bin/contriblib.
			String newPath = mainPath.substring(0, lastSeparatorIndex) + File.separator + "bin" + File.separator + prefix;

			URI uriOrig = URI.createURI(matcher.group(1) + "com.st.stellar.model.lib" + matcher.group(3) + matcher.group(4)
			+ matcher.group(5) + matcher.group(6));

			URI fileURI = URI.createFileURI(newPath + "/" + matcher.group(4) + matcher.group(5) + matcher.group(6));
			String suffix = IterableExtensions.last(fileURI.segmentsList());

			// getFile throws if nothing exists at the resolved place.
			File file = getFile(fileURI.toString(), suffix);
			
			Preconditions.checkArgument(file.exists());
			URI resURI=null;
			if(eclipse) {
				resURI = URI.createFileURI(file.getAbsolutePath());
			}else {
				// Outside the target layout the mapped URI is the computed bin/contriblib path,
				// not the location getFile returned.
				resURI = URI.createFileURI(fileURI.toString().replaceAll("^file:(/(?=[A-Za-z]:))?", ""));
			}

			// Two keys, the shared library plugin URI and the original one, lead to the same file.
			URIConverter.URI_MAP.put(uriOrig, resURI);
			System.out.println(uriOrig + " mapped to: " + resURI);

			URI contribURI = URI.createURI(
					matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5) + matcher.group(6));
			URIConverter.URI_MAP.put(contribURI, resURI);
			System.out.println(contribURI + " mapped to: " + resURI);

			return resURI;

		} else {
			System.out.println("do not match");
		}
		// Reached only when the pattern did not match.
		return null;
	}

	/**
	 * Same lookup as RunServer.getFile: a disk path in the target layout, and otherwise a
	 * class-path resource copied to a temp file or, if there is no such resource, the plain path.
	 */
	File getFile(String filePath, String suffix) {
		if (!eclipse) {
			filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
		} else {
			filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
			// For example, file:/C:/w/app/bin/contriblib/a has become C:/w/app/bin/contriblib/a
			// and is now C:/w/app/toBeInstalled/contriblib/a.
			filePath = filePath.replaceAll("bin/contriblib", "toBeInstalled/contriblib");
		}

		File file = null;
		if (eclipse) {
			file = new File(filePath);
		} else {
			final ClassLoader cl = ServerLauncher2.class.getClassLoader();
			InputStream res = cl.getResourceAsStream(filePath);
			if (res != null) {
				try (res) {
					// The suffix is the original file name, so the temporary name ends in the same
					// extension.
					file = File.createTempFile("tempfile", suffix);
					FileOutputStream out = new FileOutputStream(file);
					byte[] bytes = new byte[1024];
					int read;
					while ((read = res.read(bytes)) != -1) {
						out.write(bytes, 0, read);
					}
					out.close();
					file.deleteOnExit();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				file = new File(filePath);
			}
		}
		// A missing file stops startup, with its absolute path in the message.
		if (file != null && !file.exists()) {
			throw new RuntimeException("Error: File " + file.getAbsolutePath() + " not found!");
		}
		return file;
	}
}
