/*
 * Stand-in for the web service behind AppURL + "Services/JSONP/MVWebservice.asmx", which can't be
 * had here. It listens on loopback, takes the SOAP calls the app makes, stores what each one
 * carries in a folder, and answers [{"status":"1"}], or "0" when the work could not be done.
 *
 *   java -cp target/classes:<android-all jar> server.MVWebservice <port> <folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MVWebservice {
	public final HttpServer server;
	public final File folder;
	private final AtomicInteger count = new AtomicInteger();

	public MVWebservice(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Services/JSONP/MVWebservice.asmx", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		String method = action == null ? "" : action.replace("\"", "");
		method = method.substring(method.lastIndexOf('/') + 1);
		String status;
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			NodeList data = request.getElementsByTagName("data");
			JSONObject fields = new JSONArray(data.item(0).getTextContent()).getJSONObject(0);
			status = store(method, fields) ? "1" : "0";
		} catch (Exception e) {
			status = "0";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ "[{\"status\":\"" + status + "\"}]"
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** Saves the call's fields as <n>-<method>.json and, for a photo, its image as <n>-<method>.jpg. */
	private boolean store(String method, JSONObject fields) throws Exception {
		String name = count.incrementAndGet() + "-" + method;
		switch (method) {
			case "upload_photos_offline":
			case "upload_photos_punchpoint":
			case "upload_photos_ptw":
				byte[] image = Base64.getMimeDecoder().decode(fields.optString("buffer"));
				if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
					return false;
				}
				Files.write(new File(folder, name + ".jpg").toPath(), image);
				fields.remove("buffer");
				break;
			case "PhotoDeleteMail":
			case "upload_location":
				break;
			default:
				return false;
		}
		Files.write(new File(folder, name + ".json").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	public static void main(String[] args) throws IOException {
		new MVWebservice(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("MVWebservice stand-in on 127.0.0.1:" + args[0] + ", storing in " + args[1]);
	}
}
