/*
 * Runs the Gpiocfg language server over a TCP socket on localhost and prints the messages that
 * pass through its message consumers. main registers the EMF languages and builds the server from
 * Guice. declarePlatformURIs then maps each library platform URI to a file on disk, loads it,
 * accepts one client and blocks until that connection's listener ends.
 * registerPlatformToFileURIMapping and getFile share the mainPath and eclipse fields set by the
 * constructor. They write into EMF's global URIConverter.URI_MAP, so the mappings hold for every
 * resource set in the process.
 */
package com.st.stellar.pinmap.ide;

import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.GpiocfgRuntimeModule;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.GpioDslStandaloneSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.Channels;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.MessageIssueException;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.xtext.ide.server.LanguageServerImpl;
import org.eclipse.xtext.ide.server.ServerModule;
import org.eclipse.xtext.util.Modules2;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.spiritconsorsium.xml.spiritmodel.SpiritStandaloneSetup;

public class RunServer {

	/**
	 * Library files loaded before the server starts. Each must fit the pattern in
	 * registerPlatformToFileURIMapping: plugin id, /lib/, one folder, a name with no dot, then an
	 * extension.
	 */
	private static List<String> all_other_filenames = Collections.unmodifiableList(CollectionLiterals.<String> newArrayList( //
			"platform:/plugin/com.st.register.sr5e1/lib/SR5E1/IOMUX.spirit", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/SR5E1.gpio_def", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000p.gpio_board", //
			"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000s.gpio_board"));

	/**
	 * Directory holding the running code; the bin/contriblib tree is looked up next to it, under
	 * its parent.
	 */
	private String mainPath;

	/**
	 * True when mainPath ends in a directory named target; it switches where the library file is
	 * found and how getFile looks it up.
	 */
	private boolean eclipse;

	public RunServer(String mainPath) {
		this.mainPath = mainPath;
		// Example: /work/app/target gives lastDir target and eclipse true, while /work/app/lib
		// gives false. A path with no separator gives index -1, so the whole string is compared.
		int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
		String lastDir = mainPath.substring(lastSeparatorIndex + 1);
		eclipse = lastDir.equals("target");
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		// This is the parent of the code source: for classes under .../target/classes it is
		// .../target, and for a jar it is the jar's folder.
		String mainPath = new File(RunServer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
		System.out.println(mainPath);
	
		// These setups register each language with EMF's global registries, which has to happen
		// before the library files are loaded so their extensions have a resource factory.
		new SpiritStandaloneSetup().createInjectorAndDoEMFRegistration();
		GpioDslStandaloneSetup.doSetup();
		new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration();

		// The server modules come last, so their bindings win over the IDE and runtime ones.
		Injector injector = Guice.createInjector(Modules2.mixin(new GpiocfgRuntimeModule(), new GpiocfgIdeModule(), new ServerModule(), new CustomServerModule()));
		// The server is taken from this injector rather than from the setups' injectors, so it
		// carries the server bindings.
		LanguageServerImpl languageServer = injector.getInstance(LanguageServerImpl.class);
		RunServer rs = new RunServer(mainPath);

		// Blocks until the client connection ends.
		rs.declarePlatformURIs(languageServer);
	}

	private void declarePlatformURIs(LanguageServerImpl languageServer) {
		final ResourceSetImpl resourceSet = new ResourceSetImpl();

		// An IOException from load is only printed; the remaining files still load and the server
		// still starts.
		for (String m : all_other_filenames) {
			final URI uri = registerPlatformToFileURIMapping(URI.createURI(m));
			Resource other = resourceSet.getResource(uri, true);
			try {
				other.load(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Decorates each consumer lsp4j builds, so every message it handles is printed and then
		// forwarded unchanged.
		Function<MessageConsumer, MessageConsumer> wrapper = consumer -> new MessageConsumer() {
			@Override
			public void consume(final Message message) throws MessageIssueException, JsonRpcException {

				System.out.println(message);

				consumer.consume(message);
			}
		};


		// Fixed port on localhost; the client has to connect here.
		int port = 5007;
		try {
			Launcher<LanguageClient> launcher = createSocketLauncher(
					languageServer,
					LanguageClient.class,
					new InetSocketAddress("localhost", port),
					Executors.newCachedThreadPool(),
					wrapper);

			languageServer.connect(launcher.getRemoteProxy());
			// startListening returns at once. Polling the future every ten seconds keeps this
			// thread, and so the process, alive until the listener ends.
			Future<?> future = launcher.startListening();
			while(!future.isDone()){
				Thread.sleep(10000);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits for one client on the address, then wires JSON-RPC to that connection's streams. The
	 * listening socket is closed in finally, so no further client can connect, while the accepted
	 * channel stays open for the launcher. Returns null if waiting for the connection is
	 * interrupted or fails.
	 */
	static <T> Launcher<T> createSocketLauncher(
			Object localService, 
			Class<T> remoteInterface, 
			SocketAddress socketAddress, 
			ExecutorService executorService, 
			Function<MessageConsumer, MessageConsumer> wrapper) 
					throws IOException {
		AsynchronousServerSocketChannel serverSocket = AsynchronousServerSocketChannel
				.open().bind(socketAddress);
		try {
			AsynchronousSocketChannel socketChannel = serverSocket.accept().get();
			return Launcher.createIoLauncher(
					localService, 
					remoteInterface, 
					Channels.newInputStream(socketChannel), 
					Channels.newOutputStream(socketChannel), 
					executorService,
					wrapper);
		} catch (InterruptedException |ExecutionException  e) {
			e.printStackTrace();
		} finally {
			serverSocket.close();
		}
		return null;
	}

	private URI registerPlatformToFileURIMapping(URI uri) {

		// The groups are platform:/plugin/, the plugin id, /lib/, one folder with its slash, the
		// name up to the first dot, and the rest. For .../lib/SR5E1/SR5E1.gpio_def, groups 4 to 6
		// are SR5E1/, SR5E1 and .gpio_def.
		Pattern pattern = Pattern.compile("(platform:/plugin/)([^/]+)(/lib/)([^/]+/)([^\\.]+)(\\..+)$");
		Matcher matcher = pattern.matcher(uri.toString());
		if (matcher.find()) {

			String prefix = "contriblib";
			int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
			// With mainPath /work/app/target this is /work/app/bin/contriblib, a sibling of
			// mainPath's last directory.
			String newPath = mainPath.substring(0, lastSeparatorIndex) + File.separator + "bin" + File.separator + prefix;

			URI uriOrig = URI.createURI(matcher.group(1) + "com.st.stellar.model.lib" + matcher.group(3) + matcher.group(4)
			+ matcher.group(5) + matcher.group(6));

			// Example: file:/work/app/bin/contriblib/SR5E1/SR5E1.gpio_def, whose last segment
			// becomes the temp-file suffix in getFile.
			URI fileURI = URI.createFileURI(newPath + "/" + matcher.group(4) + matcher.group(5) + matcher.group(6));
			String suffix = IterableExtensions.last(fileURI.segmentsList());

			File file = getFile(fileURI.toString(), suffix);
			Preconditions.checkArgument(file.exists());
			URI resURI = null;
			// In the target layout the URI points at the file getFile found under toBeInstalled.
			// Otherwise it is the computed bin/contriblib path with the file: prefix stripped
			// first.
			if (eclipse) {
				resURI = URI.createFileURI(file.getAbsolutePath());
			} else {
				resURI = URI.createFileURI(fileURI.toString().replaceAll("^file:(/(?=[A-Za-z]:))?", ""));
			}

			// Both the shared library plugin URI and the original plugin URI map to the same file,
			// so either form resolves to it in any resource set.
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
		// A non-matching URI gets no mapping, and null is returned.
		return null;
	}

	/**
	 * Turns a file URI string into a local File. In the target layout the file is expected on disk
	 * under toBeInstalled/contriblib. Otherwise the path is first tried as a class-path resource
	 * and copied to a temporary file, and if there is no such resource the plain path is used.
	 */
	File getFile(String filePath, String suffix) {
		if (!eclipse) {
			// Strips file: together with the slash that comes before a drive letter, so file:/C:/a
			// becomes C:/a and file:/a becomes /a.
			filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
		} else {
			filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
			// Only forward-slash paths are rewritten, for example /work/app/bin/contriblib/x
			// becomes /work/app/toBeInstalled/contriblib/x.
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
					// The suffix puts the original file name, with its extension, at the end of
					// the temporary name.
					file = File.createTempFile("tempfile", suffix);
					FileOutputStream out = new FileOutputStream(file);
					byte[] bytes = new byte[1024];
					int read;
					while ((read = res.read(bytes)) != -1) {
						out.write(bytes, 0, read);
					}
					out.close();
					// The copy is removed when the JVM exits.
					file.deleteOnExit();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				file = new File(filePath);
			}
		}
		// A missing file fails here, with its absolute path in the message.
		if (file != null && !file.exists()) {
			throw new RuntimeException("Error: File " + file.getAbsolutePath() + " not found!");
		}
		return file;
	}
}
