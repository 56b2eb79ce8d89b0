package com.obvilio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: sets up the emulator's device and record store as org.microemu.app.Headless does,
 * then runs a check inside a fresh MIDlet class loader, so that the suite's resource reads
 * ("".getClass().getResourceAsStream) are served from the built classes and the given folder.
 */
public final class Emulator
{
	/** Each part's own resources, as a game's start gives them ahead of the classes. */
	public static final File RACE = new File("001_app/src/main/resources"),
			PLATFORMER = new File("002_com/src/main/resources"), RPG = new File("003_obvilio/src/main/resources"),
			SCENE = new File("004_obvilio/src/main/resources");

	private static boolean ready;

	/**
	 * Runs check (a Callable with a public no-argument constructor); resources come from the res
	 * folders, the first that holds a name serving it (a test's own data, then a part's resources).
	 */
	public static Object run(Class<?> check, File... res) throws Exception
	{
		if (!ready)
		{
			new Common(new EmulatorContext()
			{
				DisplayComponent display = new NoUiDisplayComponent();
				InputMethod input = new J2SEInputMethod();
				DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public java.io.InputStream getResourceAsStream(String name) { return null; }
				public boolean platformRequest(String url) { return false; }
			}).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			ready = true;
		}
		MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader());
		loader.disableClassPreporcessing(org.microemu.Injected.class);
		loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
		loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
		loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
		for (File folder : res)
			loader.addURL(folder.toURI().toURL());
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		loader.addURL(org.junit.Assert.class.getProtectionDomain().getCodeSource().getLocation());
		MIDletResourceLoader.classLoader = loader;
		if (appProperties != null)
			setAppProperties(appProperties);
		// A MIDlet that the check creates belongs to this context, as under the application manager.
		org.microemu.MIDletBridge.setThreadMIDletContext(new org.microemu.MIDletContext());
		return ((Callable<?>) loader.loadClass(check.getName()).newInstance()).call();
	}

	private static JadProperties appProperties;

	/**
	 * Runs check as run(check, res) does, with the JAD properties that MIDlet.getAppProperty reads
	 * (as --propertiesjad gives them) loaded from manifest and the name/value pairs put over them.
	 */
	public static Object runJad(Class<?> check, File res, File manifest, String... properties) throws Exception
	{
		JadProperties jad = new JadProperties();
		FileInputStream in = new FileInputStream(manifest);
		jad.read(in);
		in.close();
		for (int i = 0; i < properties.length; i += 2)
			jad.getMainAttributes().putValue(properties[i], properties[i + 1]);
		appProperties = jad;
		try
		{
			return run(check, res);
		}
		finally
		{
			appProperties = null;
			setAppProperties(new JadProperties());
		}
	}

	private static void setAppProperties(JadProperties jad) throws Exception
	{
		java.lang.reflect.Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		field.set(org.microemu.MIDletBridge.getMicroEmulator(), jad);
	}

	/** Writes an archive as ResourceReader reads it: a count, offsets from the table's end, data. */
	public static void archive(File file, byte[]... entries) throws Exception
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		writeInt(out, entries.length + 1);
		int offset = 0;
		for (int i = 0; i <= entries.length; i++)
		{
			writeInt(out, offset);
			if (i < entries.length)
				offset += entries[i].length;
		}
		for (byte[] entry : entries)
			out.write(entry);
		out.close();
	}

	private static void writeInt(FileOutputStream out, int value) throws Exception
	{
		out.write(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
	}

	/** A billing server on this machine (tests only) that answers every order with body. */
	public static HttpServer reply(final String body) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				byte[] bytes = body.getBytes("US-ASCII");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
