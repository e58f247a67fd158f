// Stand-in: the generic HTTP(S) server that plays the central server, OPM's REST API and the products the poller
// talks to (vCenter, Nutanix, Veeam, Commvault, vCloud Director, NSX, NetApp, UCS, ACI, competitor products).
// It serves reply files from a folder and writes every request it receives under <folder>/received/.
//   reply file: <dir>/<METHOD><path>.reply (also <dir>/ANY<path>.reply); with the query: <dir>/<METHOD><path>?<query>.reply,
//   then <dir>/<METHOD><path>?<name>=<value>.reply for each of the query's parameters
//   XML POST, tried first: <dir>/<METHOD><path>/<Root>/<classId attribute of the root>, then
//     <dir>/<METHOD><path>/<Root>/<Child>/<text of Child's first element>, <dir>/<METHOD><path>/<Root>/<Child>
//     (Child = first element inside the root), then <dir>/<METHOD><path>/<Root>
//   a name holding this stand-in's own address ":<port>/" is also tried with ":PORT/"
//   a file ending in .once instead of .reply is served once, then renamed to .served
//   an optional first line "HTTP <code>" sets the status; header lines may follow it up to a blank line
// Usage: java -cp target/classes standin.HttpStandIn <dir> <port> [https]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpStandIn
{
	private static final Pattern ROOT = Pattern.compile("<\\s*([A-Za-z_][\\w.\\-]*:)?([A-Za-z_][\\w.\\-]*)");
	private final File dir;
	private final boolean https;
	private final AtomicInteger seq = new AtomicInteger();
	private HttpServer server;
	private int port;

	public HttpStandIn(File dir, int port, boolean https)
	{
		this.dir = dir;
		this.port = port;
		this.https = https;
	}

	public HttpStandIn start() throws Exception
	{
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		if (https)
		{
			HttpsServer s = HttpsServer.create(addr, 50);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = s;
		}
		else
		{
			server = HttpServer.create(addr, 50);
		}
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		port = server.getAddress().getPort();
		return this;
	}

	public int getPort()
	{
		return port;
	}

	public void stop()
	{
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private SSLContext sslContext() throws Exception
	{
		File ks = File.createTempFile("standin", ".p12");
		ks.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin",
				"-dname", "CN=localhost", "-validity", "3650", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks))
		{
			store.load(in, "standin".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "standin".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			record(ex, method, body);
			File reply = find(method, path, query, body);
			if (reply == null)
			{
				send(ex, 404, "text/plain", ("no reply for " + method + " " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] data = Files.readAllBytes(reply.toPath());
			if (reply.getName().endsWith(".once"))
			{
				reply.renameTo(new File(reply.getPath().replaceAll("\\.once$", ".served")));
			}
			int status = 200;
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if (text.startsWith("HTTP "))
			{
				int end = text.indexOf('\n');
				status = Integer.parseInt(text.substring(5, end < 0 ? text.length() : end).trim());
				int pos = end < 0 ? text.length() : end + 1;
				while (pos < text.length())
				{
					int next = text.indexOf('\n', pos);
					String line = text.substring(pos, next < 0 ? text.length() : next).trim();
					pos = next < 0 ? text.length() : next + 1;
					if (line.isEmpty())
					{
						break;
					}
					int colon = line.indexOf(':');
					ex.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
				byte[] rest = new byte[data.length - pos];
				System.arraycopy(data, pos, rest, 0, rest.length);
				data = rest;
			}
			String trimmed = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).trim();
			String type = trimmed.startsWith("{") || trimmed.startsWith("[") ? "application/json"
					: trimmed.startsWith("<") ? "text/xml" : "text/plain";
			send(ex, status, type, data);
		}
		catch (Exception e)
		{
			try
			{
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private File find(String method, String path, String query, byte[] body) throws Exception
	{
		List<String> names = new ArrayList<>();
		String clean = path.replaceAll("/+$", "");
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("<"))
		{
			String xml = text.replaceAll("(?s)<\\?.*?\\?>|<!--.*?-->", "").trim();
			Matcher m = ROOT.matcher(xml);
			if (m.find())
			{
				String root = m.group(2);
				Matcher cls = Pattern.compile("^<[^>]*\\sclassId=\"([^\"]+)\"").matcher(xml);
				if (cls.find())
				{
					names.add(method + clean + "/" + root + "/" + cls.group(1));
				}
				if (m.find())
				{
					Matcher leaf = Pattern.compile("<" + Pattern.quote(m.group(2)) + "[^>]*>\\s*<[^>/]+>([^<]+)<").matcher(xml);
					if (leaf.find())
					{
						names.add(method + clean + "/" + root + "/" + m.group(2) + "/" + leaf.group(1).trim());
					}
					names.add(method + clean + "/" + root + "/" + m.group(2));
				}
				names.add(method + clean + "/" + root);
			}
		}
		if (query != null)
		{
			names.add(method + clean + "?" + query);
			for (String param : query.split("&"))
			{
				names.add(method + clean + "?" + param);
			}
		}
		names.add(method + clean);
		names.add("ANY" + clean);
		for (int i = names.size() - 1; i >= 0; i--)
		{
			if (names.get(i).contains(":" + port + "/"))
			{
				names.add(i + 1, names.get(i).replace(":" + port + "/", ":PORT/"));
			}
		}
		for (String name : names)
		{
			for (String ext : new String[] {".once", ".reply"})
			{
				File f = new File(dir, name + ext);
				if (f.isFile() && f.getCanonicalFile().toPath().startsWith(dir.getAbsoluteFile().toPath().normalize()))
				{
					return f;
				}
			}
		}
		return null;
	}

	private void record(HttpExchange ex, String method, byte[] body) throws Exception
	{
		File received = new File(dir, "received");
		received.mkdirs();
		String name = String.format("%05d-%s%s", seq.incrementAndGet(), method,
				ex.getRequestURI().getPath().replaceAll("[^A-Za-z0-9._-]", "_"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((method + " " + ex.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8));
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
		{
			out.write((h.getKey() + ": " + String.join(", ", h.getValue()) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		out.write('\n');
		out.write(body);
		Files.write(new File(received, name + ".txt").toPath(), out.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception
	{
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
		{
			ex.getResponseHeaders().add("Content-Type", type);
		}
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}

	public static void main(String[] args) throws Exception
	{
		HttpStandIn s = new HttpStandIn(new File(args[0]), Integer.parseInt(args[1]),
				args.length > 2 && "https".equalsIgnoreCase(args[2])).start();
		System.out.println("stand-in for " + args[0] + " on " + (s.https ? "https" : "http") + "://127.0.0.1:" + s.getPort());
	}
}
