// Stand-in for the remote thinking server of the server game (http://think.example/cgi-bin/
// ankshogi_ausp/think.cgi for Lv300, think_4dan.cgi for expert), which Shogi.Think.thinkRemote
// posts to. No search: like stubs/native/Think.c it plays a legal move for the side to move,
// computed from the request's board with the app's own ShogiRules.generateMoves: the most
// valuable capture, else the first legal move, promoting only when getPromotionType says forced.
// Request: "SHIP0100", ver 1, size 112 (LE16), board[95], side, level LE16, count LE16 (think.cgi)
// or "SHUT0100", ver 1, size 110, board[95], side, thinkType, level (think_4dan.cgi).
// Reply: the request's 8-byte header, code 2 (LE16), size 16 (LE16), move (LE32); 400 otherwise.
// Start (after mvn compile, for the app's ShogiRules): java -cp target/classes
// stubs/server/think/example/ThinkServer.java [port] (loopback only); the app's JVM reaches it
// through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package think.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;

public class ThinkServer implements HttpHandler {
	private static final int[] VALUE = {0, 1, 3, 4, 5, 6, 8, 10, 50, 6, 6, 6, 6, 0, 10, 12};

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new ThinkServer());
		System.out.println("think server on " + server.getAddress());
	}

	/** Serves the handler on the loopback address (port 0: any free port). */
	public static HttpServer start(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cgi-bin/ankshogi_ausp/", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String header = new String(request, 0, Math.min(8, request.length), StandardCharsets.US_ASCII);
		boolean lv300 = header.equals("SHIP0100") && request.length == 112 && path.endsWith("/think.cgi");
		boolean expert = header.equals("SHUT0100") && request.length == 110 && path.endsWith("/think_4dan.cgi");
		if (!lv300 && !expert) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		int move = bestMove(Arrays.copyOfRange(request, 12, 107), request[107]);
		ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		reply.put(request, 0, 8).putShort((short) 2).putShort((short) 16).putInt(move);
		exchange.sendResponseHeaders(200, 16);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.array());
		}
	}

	/** The move for side on board (0 when it has none). */
	static int bestMove(byte[] board, int side) {
		byte[] moves = new byte[81];
		int best = 0, bestValue = -1;
		for (int from = 0; from < 95; from++) {
			if (from < 81 ? (board[from] == 0 || ((board[from] >> 7) & 1) != side)
					: ((from - 81) / 7 != side || board[from] <= 0)) continue;
			ShogiRules.generateMoves(from, board, moves, true, true, null);
			for (int to = 0; to < 81; to++) {
				int value = VALUE[board[to] & 0x0F];
				if (moves[to] != 1 || value <= bestValue) continue;
				int forced = ShogiRules.getPromotionType(from, to, board) == 1 ? 1 : 0;
				best = from << 8 | forced << 7 | to;
				bestValue = value;
			}
		}
		return best;
	}
}
