/*
 * STAND-IN for the SAP integration server, for running and testing the routine on this machine.
 * It is not the real server: it answers only the two calls that the routine makes, keeping the
 * cancelled documents in memory.
 *
 * Start: java stubs/SapIntegracaoStub.java PORT LOGIN SENHA
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves two JSON endpoints on localhost with eight threads: login always succeeds, while cancel
 * requires Basic credentials built from the arguments, takes a numeric docEntry query, and records
 * each docEntry in a concurrent set, so a repeat gets 400.
 */
public class SapIntegracaoStub {

	private static final Set<String> documentosCancelados = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int porta = Integer.parseInt(args[0]);
		String autorizacao = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
		server.createContext("/api/Login/Login", exchange -> responder(exchange, 200, "0", "Login efetuado", ""));
		server.createContext("/api/Invoice/CancelarNotaSaida", exchange -> {
			if (!autorizacao.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				responder(exchange, 401, "1", "Usuario ou senha invalidos", "");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String docEntry = query != null && query.startsWith("docEntry=") ? query.substring("docEntry=".length()) : "";
			if (!docEntry.matches("\\d+")) {
				responder(exchange, 400, "1", "Invalid docEntry: " + docEntry, "");
			} else if (documentosCancelados.add(docEntry)) {
				responder(exchange, 200, "0", "Nota de saida cancelada", docEntry);
			} else {
				responder(exchange, 400, "1", "Document is already cancelled: " + docEntry, docEntry);
			}
		});
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("SAP integration stand-in on http://localhost:" + porta);
	}

	private static void responder(HttpExchange exchange, int codigo, String status, String mensagem, String data) throws IOException {
		String json = "{\"status\": \"" + status + "\", \"message\": \"" + mensagem.replace("\\", "\\\\").replace("\"", "\\\"")
				+ "\", \"data\": \"" + data + "\"}";
		byte[] corpo = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(codigo, corpo.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(corpo);
		}
	}
}
