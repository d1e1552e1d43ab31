// Stands in for the PicTalk web API host (server.example: pictalkweb calls and pages, S3 picture bucket) and graph.facebook.com pictures.
package com.briteno.pictalk.stubs.server;

import com.briteno.pictalk.util.EncDecDes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebApiServer {

	private static final String PAGE = "<html><head><title>PicTalk %1$s</title></head><body><h1>PicTalk %1$s</h1><p>%2$s</p></body></html>";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final WebApiCalls calls = new WebApiCalls();
	private final Map<String, byte[]> bucket = new ConcurrentHashMap<>();
	private final HttpServer http;
	private HttpsServer https;

	/** Listens on 127.0.0.1:port (bucket) and, when the stubs keystore exists, with TLS on 127.0.0.1:443 (web API, Facebook pictures). */
	public static WebApiServer start(int port) throws Exception {
		return new WebApiServer(port, 443);
	}

	private WebApiServer(int port, int tlsPort) throws Exception {
		File keystore = new File(System.getProperty("pictalk.stubs.dir", "target/stubs"), "keystore.p12");
		if (keystore.exists()) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			ssl.createSSLEngine(); // sets up the JDK's TLS now: once a test host puts its own crypto provider first, that would fail
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::facebookPicture);
			https.createContext("/pictalkweb/", this::serve);
		} else
			System.out.println("[webapi] " + keystore + " missing (stubs/certs.sh makes it): web API and graph.facebook.com not served");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/bucket/", this::serve);
		http.start();
		if (https != null)
			https.start();
	}

	public void stop() {
		http.stop(0);
		if (https != null)
			https.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("[webapi] listening on 127.0.0.1:" + port + " and, with TLS, 127.0.0.1:443");
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/bucket/")) {
				if (ex.getRequestMethod().equals("PUT")) {
					// Any PUT is stored under its path with no signature check, and a GET of a
					// missing key gets a plain-text 404, whereas Amazon S3 needs signed or
					// permitted requests and answers a missing key with an XML NoSuchKey error.
					bucket.put(path.substring(8), body);
					send(ex, 200, new byte[0]);
				} else
					send(ex, bucket.get(path.substring(8)));
			} else if (path.equals("/pictalkweb/getphoto.php")) {
				Map<String, String> query = form(ex.getRequestURI().getRawQuery());
				String folder = query.getOrDefault("type", "").contains("thumb") ? "thumbnails" : "images";
				send(ex, bucket.get(folder + "/profile/" + query.get("uid") + ".jpg"));
			} else if (path.equals("/pictalkweb/privacy_en.htm")) {
				send(ex, 200, String.format(PAGE, "Privacy Policy", "PicTalk keeps your e-mail address, username, phone number and the pictures you send, "
						+ "so that friends can find you and see what you share with them. Pictures reach only the friends you send them to, "
						+ "or everyone when you share them with all. Nothing is passed on to others.").getBytes(UTF_8));
			} else if (path.equals("/pictalkweb/terms_en.htm")) {
				send(ex, 200, String.format(PAGE, "Terms of Use", "Send only pictures you have the right to share, and do not use PicTalk "
						+ "to harass anyone. Accounts that break these terms may be removed.").getBytes(UTF_8));
			} else if (path.startsWith("/pictalkweb/") && path.endsWith(".php")) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Map<String, byte[]> parts = type != null && type.startsWith("multipart/") ? multipart(type, body) : new HashMap<>();
				Map<String, String> form = parts.isEmpty() ? form(new String(body, UTF_8)) : new HashMap<>();
				parts.forEach((name, value) -> form.put(name, new String(value, UTF_8)));
				Map<String, Object> reply = calls.call(path.substring(12, path.length() - 4), form);
				if (reply != null && "Y".equals(reply.get("code")) && parts.containsKey("uploadFile1"))
					bucket.put("images/image/" + reply.get("photourl"), parts.get("uploadFile1"));
				send(ex, reply == null ? null : EncDecDes.getInstance().encrypt(json(reply)).getBytes(UTF_8));
			} else
				send(ex, null);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		} finally {
			ex.close();
		}
	}

	/** https://graph.facebook.com/<id>/picture: a plain square in a colour of the id. */
	private void facebookPicture(HttpExchange ex) throws IOException {
		try {
			Matcher m = Pattern.compile("/([^/]+)/picture").matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, null);
				return;
			}
			// Only type=large changes the size, to 200 pixels; any other type or none gives 50,
			// whereas Facebook's normal type is 100 pixels wide.
			int size = "large".equals(form(ex.getRequestURI().getRawQuery()).get("type")) ? 200 : 50;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(m.group(1).hashCode() & 0xffffff).getRGB();
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// The image comes back directly with status 200, whereas graph.facebook.com answers
			// this request with a redirect to the picture file.
			ex.getResponseHeaders().set("Content-Type", "image/png");
			send(ex, 200, png.toByteArray());
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, byte[] data) throws IOException {
		if (data == null)
			send(ex, 404, "not found".getBytes(UTF_8));
		else
			send(ex, 200, data);
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty())
					form.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		return form;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(String type, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head >= 0 && name.find() && name.start() < head)
				parts.put(name.group(1), part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(ISO_8859_1));
		}
		return parts;
	}

	/** JSON text of a reply: strings, lists and maps. */
	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (value instanceof List) {
			for (Object item : (List<?>) value)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		for (char c : String.valueOf(value).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + sb + "\"";
	}
}
