/*
 * Stand-in for the association's web platform, for trying the web launch (JNLPGenerator) and the
 * applet (JGeneratorApplet) on this machine. It is not the platform: it serves the date wishes of
 * one league to one session, keeps the plan that the program transfers back, and serves the launch
 * files that name the project's jar. It listens on the loopback address only.
 *
 *   java stubs/PlatformStandIn.java [--port=8765] [--session=demo] [--wishes=examples/league.xml]
 *        [--jar=target/tt-generator-signed.jar] [--plan=target/platform/plan.txt]
 *
 *   GET  /wishes?sessionID=S      the wishes; 401 for another or no session
 *   POST /plan?sessionID=S        form field "plan", decoded and written to the plan file (ISO-8859-15)
 *   GET  /generator.jnlp          JNLPGenerator; ?format=xml|csv|ben|txt, ?sessionID=, ?configuration=
 *   GET  /applet.jnlp             JGeneratorApplet, with the same query parameters
 *   GET  /tt-generator.jar        the jar
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PlatformStandIn
{
	private static final String LOCALE = "-Duser.language=de -Duser.country=DE -Djava.locale.providers=COMPAT,CLDR";

	public static void main(final String[] args) throws IOException
	{
		final Map<String, String> options = new HashMap<>();
		options.put("port", "8765");
		options.put("session", "demo");
		options.put("wishes", "examples/league.xml");
		options.put("jar", "target/tt-generator-signed.jar");
		options.put("plan", "target/platform/plan.txt");
		for (final String arg : args)
		{
			final String[] option = arg.replaceFirst("^--", "").split("=", 2);
			options.put(option[0], option[1]);
		}

		final int port = Integer.parseInt(options.get("port"));
		final String session = options.get("session");
		final String codebase = "http://127.0.0.1:" + port + "/";
		final Path plan = Paths.get(options.get("plan"));

		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wishes", exchange -> {
			if (!session.equals(query(exchange).get("sessionID")))
				send(exchange, 401, "text/plain", "unbekannte Sitzung".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/xml", Files.readAllBytes(Paths.get(options.get("wishes"))));
		});
		server.createContext("/plan", exchange -> {
			if (!session.equals(query(exchange).get("sessionID")))
			{
				send(exchange, 401, "text/plain", "unbekannte Sitzung".getBytes(StandardCharsets.UTF_8));
				return;
			}
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			final String text = form(body).get("plan");
			if (text == null)
			{
				send(exchange, 400, "text/plain", "kein Plan".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (plan.getParent() != null)
				Files.createDirectories(plan.getParent());
			Files.write(plan, text.getBytes(Charset.forName("ISO-8859-15")));
			System.out.println("Plan gespeichert: " + plan.toAbsolutePath());
			send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/generator.jnlp", exchange -> {
			final Map<String, String> q = query(exchange);
			final String desc = "  <application-desc main-class=\"de.welravo.tt.generator.gui.JNLPGenerator\">\n"
			        + "    <argument>" + codebase + "wishes</argument>\n"
			        + "    <argument>" + codebase + "plan</argument>\n"
			        + "    <argument>" + q.getOrDefault("sessionID", session) + "</argument>\n"
			        + "    <argument>" + q.getOrDefault("format", "xml") + "</argument>\n"
			        + "    <argument>" + q.getOrDefault("configuration", "BTTV") + "</argument>\n"
			        + "  </application-desc>\n";
			send(exchange, 200, "application/x-java-jnlp-file", jnlp(codebase, desc));
		});
		server.createContext("/applet.jnlp", exchange -> {
			final Map<String, String> q = query(exchange);
			// one relative value of each kind: resolved against the code base, and against its host
			final String desc = "  <applet-desc main-class=\"de.welravo.tt.generator.gui.JGeneratorApplet\""
			        + " name=\"TTGenerator\" width=\"960\" height=\"600\" documentbase=\"" + codebase + "\">\n"
			        + "    <param name=\"source\" value=\"wishes\"/>\n"
			        + "    <param name=\"destination\" value=\"/plan\"/>\n"
			        + "    <param name=\"sessionID\" value=\"" + q.getOrDefault("sessionID", session) + "\"/>\n"
			        + "    <param name=\"userName\" value=\"Staffelleiter\"/>\n"
			        + "    <param name=\"scheduleFormat\" value=\"" + q.getOrDefault("format", "xml") + "\"/>\n"
			        + "    <param name=\"configuration\" value=\"" + q.getOrDefault("configuration", "BTTV") + "\"/>\n"
			        + "    <param name=\"bgColor\" value=\"#E8F0F8\"/>\n"
			        + "  </applet-desc>\n";
			send(exchange, 200, "application/x-java-jnlp-file", jnlp(codebase, desc));
		});
		server.createContext("/tt-generator.jar", exchange -> send(exchange, 200, "application/java-archive",
		        Files.readAllBytes(Paths.get(options.get("jar")))));
		server.start();
		System.out.println("Plattform-Ersatz auf " + codebase + " (Sitzung " + session + ")");
	}

	/**
	 * Without an href, so that the launcher keeps the query it was started with.
	 */
	private static byte[] jnlp(final String codebase, final String desc)
	{
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		        + "<jnlp spec=\"1.0+\" codebase=\"" + codebase + "\">\n"
		        + "  <information>\n"
		        + "    <title>TT-Spielplangenerator</title>\n"
		        + "    <vendor>Plattform-Ersatz</vendor>\n"
		        + "  </information>\n"
		        + "  <security>\n"
		        + "    <all-permissions/>\n"
		        + "  </security>\n"
		        + "  <resources>\n"
		        + "    <j2se version=\"1.8+\" java-vm-args=\"" + LOCALE + "\"/>\n"
		        + "    <jar href=\"tt-generator.jar\" main=\"true\"/>\n"
		        + "  </resources>\n"
		        + desc
		        + "</jnlp>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(final HttpExchange exchange)
	{
		final String query = exchange.getRequestURI().getRawQuery();
		return form(query == null ? "" : query);
	}

	private static Map<String, String> form(final String encoded)
	{
		final Map<String, String> fields = new HashMap<>();
		for (final String pair : encoded.split("&"))
		{
			final String[] field = pair.split("=", 2);
			if (field.length == 2)
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
	        throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		final boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (!head)
				out.write(body);
		}
	}
}
