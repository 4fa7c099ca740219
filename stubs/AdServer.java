// Stand-in of the ad network's server (http://api.example), which can't be had here: answers the
// reward call of NmpAdNetwork.initRewardApi. Run: java stubs/AdServer.java PORT APPKEY...
// The client reaches it through http.proxyHost/http.proxyPort, so requests come in proxy form.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdServer {

	public static void main(String[] args) throws IOException {
		List<String> appAdKeys = Arrays.asList(args).subList(1, args.length);
		Set<String> rewarded = new HashSet<String>(); // "appAdKey userId" pairs already rewarded
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod())
					|| !"/wifi/callback/addNmpAdRewardTime.do".equals(path)) {
				answer(exchange, 404, "");
				return;
			}
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String appAdKey = form.get("appAdKey");
			String result;
			synchronized (rewarded) {
				if (!appAdKeys.contains(appAdKey)) {
					result = "1200"; // RC_WRONG_APP_AD_KEY
				} else if (rewarded.add(appAdKey + " " + form.get("userId"))) {
					result = "1"; // RC_SUCCESS
				} else {
					result = "1300"; // RC_EXPIRE_APP_AD_KEY
				}
			}
			answer(exchange, 200, result);
		});
		server.start();
		System.out.println("ad server stand-in on port " + args[0] + ", appAdKeys " + appAdKeys);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + text);
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
