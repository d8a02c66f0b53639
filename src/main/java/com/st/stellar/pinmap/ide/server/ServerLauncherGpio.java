/*
 * Starts the Gpiocfg language server. main registers three EMF languages, and launch builds a
 * Guice injector from the given modules, gets the launcher from it and calls start. start first
 * records the code location and uses it to pick a layout: eclipse is true when the enclosing
 * directory is named "target". It then maps each fixed platform:/plugin model URI to a local file
 * through the global URIConverter.URI_MAP and loads it, and only then hands over to the base
 * ServerLauncher.start. mainPath and eclipse must be set before registerPlatformToFileURIMapping
 * and getFile run, because both read them.
 */
package com.st.stellar.pinmap.ide.server;

import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.st.stellar.pinmap.GpiocfgRuntimeModule;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.GpioDslStandaloneSetup;
import com.st.stellar.pinmap.ide.CustomServerModule;
import com.st.stellar.pinmap.ide.GpiocfgIdeModule;
import com.st.stellar.pinmap.ide.ServerLauncher2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.Channels;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.xtext.ide.server.LaunchArgs;
import org.eclipse.xtext.ide.server.ServerLauncher;
import org.eclipse.xtext.ide.server.ServerModule;
import org.eclipse.xtext.util.Modules2;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.spiritconsorsium.xml.spiritmodel.SpiritStandaloneSetup;

public class ServerLauncherGpio extends ServerLauncher {
	/**
	 * Fixed model URIs loaded by start. Each must match the pattern in
	 * registerPlatformToFileURIMapping.
	 */
	private static List<String> all_other_filenames = Collections.unmodifiableList(
	        CollectionLiterals.<String> newArrayList(
	        		"platform:/plugin/com.st.register.sr5e1/lib/SR5E1/IOMUX.spirit", 
	        		"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/SR5E1.gpio_def", 
	        		"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000p.gpio_board", 
	        		"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/evbe7000s.gpio_board"));
	/**
	 * Parent directory of this class's code source, set in start.
	 */
	private String mainPath;
	/**
	 * True when mainPath ends in a directory named "target". It chooses between opening files
	 * directly and copying classpath resources.
	 */
	private boolean eclipse;
	
	public static final String LOG = "-log";
	public static final String TRACE = "-trace";
	public static final String NO_VALIDATE = "-noValidate";
	
	public static void main(String[] args) {
		// Register Spirit, Gpio and Gpiocfg models to emf
		new SpiritStandaloneSetup().createInjectorAndDoEMFRegistration();
		GpioDslStandaloneSetup.doSetup();
		new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration();
		// The modules are combined in the order given by Modules2.mixin inside launch.
		ServerLauncherGpio.launch(ServerLauncherGpio.class.getName(), args, new GpiocfgRuntimeModule(), new GpiocfgIdeModule(), new ServerModule(), new CustomServerModule());
	}
	
	public static void launch(String prefix, String[] args, com.google.inject.Module... runtimeModules) {
		final LaunchArgs launchArgs = createLaunchArgs(prefix, args);
		com.google.inject.Module runtimeModule = Modules2.mixin(runtimeModules);
		com.google.inject.Injector injector = Guice.createInjector(runtimeModule);
		// The launcher comes from the injector rather than from new, so its inherited injected
		// members are filled.
		ServerLauncherGpio launcher = injector.getInstance(ServerLauncherGpio.class);
		launcher.start(launchArgs);
	}
	
	@Override
	public void start(LaunchArgs args) {
		// For example, a code source of /w/p/target/classes/ gives mainPath /w/p/target, so
		// lastDir is "target" and eclipse becomes true.
		mainPath = new File(ServerLauncherGpio.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
		System.out.println(mainPath);
		int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
		String lastDir = mainPath.substring(lastSeparatorIndex + 1);
		eclipse = lastDir.equals("target");
		
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		for (String m : all_other_filenames) {
			// The URI_MAP entries are registered before getResource, so the platform URI resolves
			// to the local file when it loads.
			URI uri = registerPlatformToFileURIMapping(URI.createURI(m));
			System.out.println(uri.toFileString());
			Resource other = resourceSet.getResource(uri, true);
			try {
				// An IOException here is printed and the loop moves on to the next file.
				other.load(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Called only after every listed file has been mapped and loaded.
		super.start(args);
	}
	
	/**
	 * Binds to the address, waits for one client and builds a JSON-RPC launcher over that
	 * connection's streams. The server socket is closed in finally, so only one connection is
	 * accepted. It returns null if the accept is interrupted or fails.
	 */
	static <T> Launcher<T> createSocketLauncher(Object localService, Class<T> remoteInterface, SocketAddress socketAddress, ExecutorService executorService, Function<MessageConsumer, MessageConsumer> wrapper) throws IOException {
		AsynchronousServerSocketChannel serverSocket = AsynchronousServerSocketChannel.open().bind(socketAddress);
		try {
			AsynchronousSocketChannel socketChannel = serverSocket.accept().get();
			return Launcher.createIoLauncher(localService, remoteInterface, Channels.newInputStream(socketChannel), Channels.newOutputStream(socketChannel), executorService, wrapper);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		} finally {
			serverSocket.close();
		}
		return null;
	}
	
	private URI registerPlatformToFileURIMapping(URI uri) {
		// Groups: 1 is the platform plugin prefix, 2 the plugin id, 3 "/lib/", 4 one directory
		// with its slash, 5 the name up to the first dot, 6 the rest. For
		// "platform:/plugin/a.b/lib/D/f.x", group 2 is "a.b", group 4 "D/", group 5 "f" and group
		// 6 ".x".
		Pattern pattern = Pattern.compile("(platform:/plugin/)([^/]+)(/lib/)([^/]+/)([^\\.]+)(\\..+)$");
		Matcher matcher = pattern.matcher(uri.toString());
		if(matcher.find()) {
			String prefix = "contriblib";
			int lastSeparatorIndex = mainPath.lastIndexOf(File.separator);
			// Takes the parent of mainPath and adds bin/contriblib; for example, /w/p/target
			// becomes /w/p/bin/contriblib.
			String newPath = mainPath.substring(0, lastSeparatorIndex) 
			+ File.separator + "bin" + File.separator + prefix;
			URI uriOrig = URI.createURI(matcher.group(1) + "com.st.stellar.model.lib" + matcher.group(3) + matcher.group(4) + matcher.group(5) + matcher.group(6));
			URI fileURI = URI.createFileURI(newPath + "/" + matcher.group(4) + matcher.group(5) + matcher.group(6));
			// The last segment, for example "f.x", is passed on as the temp-file suffix.
			String suffix = IterableExtensions.last(fileURI.segmentsList());
			File file = getFile(fileURI.toString(), suffix);
			// Throws IllegalArgumentException if the resolved file does not exist.
			Preconditions.checkArgument(file.exists());
			URI resURI = null;
			if(eclipse) {
				resURI = URI.createFileURI(file.getAbsolutePath());
			} else {
				// Strips "file:" along with a slash placed before a Windows drive letter:
				// "file:/C:/a" becomes "C:/a", and "file:/a" becomes "/a".
				String filePath = fileURI.toString().replaceAll("^file:(/(?=[A-Za-z]:))?", "");
				filePath = filePath.replaceAll("build/classes/bin/contriblib", "toBeInstalled/contriblib");
				resURI = URI.createFileURI(filePath);
				
			}
			// URI_MAP is a static global, so these mappings apply to every resource set in the
			// JVM.
			URIConverter.URI_MAP.put(uriOrig, resURI);
			InputOutput.println(uriOrig + " mapped to: " + resURI);
			URI contribURI = URI.createURI(matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5) + matcher.group(6));
			URIConverter.URI_MAP.put(contribURI, resURI);
			InputOutput.println(contribURI + " mapped to: " + resURI);
			return resURI;
		} else {
			// A URI that does not match the pattern gets no mapping and returns null.
			InputOutput.println("do not match");
			return null;
		}
	}

	
	/**
	 * Both branches strip the "file:" prefix and redirect contriblib to toBeInstalled/contriblib.
	 * In eclipse mode the path is opened directly. Otherwise it is first looked up as a classpath
	 * resource through ServerLauncher2's class loader and copied to a temp file, and if no such
	 * resource exists it falls back to a plain file path.
	 */
	File getFile(String filePath, String suffix) {
	    System.out.println("Before: " + filePath);
	    InputOutput.println("Before: " + filePath);
	    if(!eclipse) {
	        filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
	        filePath = filePath.replaceAll("build/classes/bin/contriblib", "toBeInstalled/contriblib");
	        InputOutput.println(filePath);
	    } else {
	    	filePath = filePath.replaceAll("^file:(/(?=[A-Za-z]:))?", "");
	        // This pattern also matches inside "build/classes/bin/contriblib" and replaces only
	        // its "bin/contriblib" tail.
	        filePath = filePath.replaceAll("bin/contriblib", "toBeInstalled/contriblib");
	    }
	      InputOutput.println("After: " + filePath);
	      System.out.println("After: " + filePath);
	    File file = null;

	    if (eclipse) {
	       file = new File(filePath);
	    } else {
	       // Copy the classpath resource to a temporary file
	       ClassLoader cl = ServerLauncher2.class.getClassLoader();
	       InputStream res = cl.getResourceAsStream(filePath);
	       if (res != null) {
	          // try-with-resources closes the classpath stream. If temp-file creation throws, the
	          // error is printed and file stays null.
	          try (res) {
	             // The suffix keeps the original name and extension at the end of the temp-file
	             // name.
	             file = File.createTempFile("tempfile", suffix);
	             FileOutputStream out = new FileOutputStream(file);
	             int read;
	             byte[] bytes = new byte[1024];
	             // Copies in 1024-byte chunks until read returns -1 at end of stream.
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
	    // Throws if a non-null file does not exist. A null file is returned as is.
	    if (file != null && !file.exists()) {
	       throw new RuntimeException("Error: File " + file.getAbsolutePath() + " not found!");
	    }
	    return file;
	}
}
