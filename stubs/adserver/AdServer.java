/*
 * Stand-in for the ad server (ad.adserver.example), not the real ad service: it serves the
 * zones' app lists from stubs/ads.csv (zone id, ad id, package, price, siteopen) and records
 * the conversion pings. http on 127.0.0.1:80, https on 127.0.0.1:443 with the keystore that
 * the test JVM trusts (javax.net.ssl.trustStore); stubs/hosts points the host name here.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	/** The conversions received, each as its query parameters. */
	public static final List<Map<String, String>> pings = Collections.synchronizedList(new ArrayList<>());
	private static HttpServer http;
	private static HttpsServer https;

	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", AdServer::handle);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
		}
	}

	/** The zone's ads from stubs/ads.csv, each as ad id, package, price, siteopen. */
	static List<String[]> ads(String zoneId) throws IOException {
		List<String[]> ads = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "ads.csv"))) {
			String[] f = line.split(",");
			if (f.length == 5 && f[0].equals(zoneId)) {
				ads.add(new String[] { f[1], f[2], f[3], f[4] });
			}
		}
		return ads;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		List<String> body = new ArrayList<>();
		if (path.equals("/moreApps/dataCSV2.php")) {
			code = 200;
			for (String[] ad : ads(query.get("zoneId"))) {
				body.add(String.join(",", ad));
			}
		} else if (path.equals("/ping/moreapps")) {
			System.out.println("CONVERSION: " + query);
			pings.add(query);
			for (String[] ad : ads(query.get("zoneid"))) {
				if (ad[0].equals(query.get("adid"))) {
					code = 200;
				}
			}
		}
		byte[] bytes = String.join(",", body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
