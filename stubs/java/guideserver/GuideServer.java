/*
 * Stand-in for the guide server, which can't be had here: a small HTTP server that answers
 * <any prefix>/<city code>/<provider code>/ with the guide that TvGuideController reads, computed
 * from a schedule file for the day before, the day of and the day after the request, so the guide
 * is current whenever it runs. Times of day in the schedule are Melbourne time (daylight saving
 * included, the zone the app shows); each programme runs until the next one starts. It also serves each
 * channel's logo, a plain square in the channel's colour, at /logos/<n>.png. Anything else: 404.
 *
 * Start: java -cp <class path> guideserver.GuideServer <port, 0 for a free one> <schedule file>
 */
package guideserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideServer {

	private static final ZoneId MELBOURNE = ZoneId.of("Australia/Melbourne");
	private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static final Pattern GUIDE_PATH = Pattern.compile(".*/([^/]+)/([^/]+)/?");
	private static final Pattern LOGO_PATH = Pattern.compile("/logos/(\\d+)\\.png");

	private final JSONObject schedule;
	private final HttpServer server;

	public GuideServer(int port, String scheduleFile) throws IOException, JSONException {
		schedule = new JSONObject(new String(Files.readAllBytes(Paths.get(scheduleFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		GuideServer guideServer = new GuideServer(Integer.parseInt(args[0]), args[1]);
		guideServer.start();
		System.out.println("Guide server on http://127.0.0.1:" + guideServer.getPort() + "/tv-guide/data/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher logo = LOGO_PATH.matcher(path);
		Matcher guide = GUIDE_PATH.matcher(path);
		try {
			if (logo.matches() && Integer.parseInt(logo.group(1)) < channels().length()) {
				send(exchange, "image/png", logo(channels().getJSONObject(Integer.parseInt(logo.group(1)))));
			} else if (guide.matches() && guide.group(1).equals(schedule.getString("city"))
					&& guide.group(2).equals(schedule.getString("provider"))) {
				String logoRoot = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/logos/";
				String json = guide(LocalDate.now(MELBOURNE), logoRoot).toString();
				send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
	}

	private JSONArray channels() throws JSONException {
		return schedule.getJSONArray("channels");
	}

	/**
	 * The guide for the day before, the day of and the day after today (Melbourne dates).
	 */
	JSONObject guide(LocalDate today, String logoRoot) throws JSONException {
		JSONArray channelList = new JSONArray();
		JSONArray programs = new JSONArray();
		for (int c = 0; c < channels().length(); c++) {
			JSONObject channel = channels().getJSONObject(c);
			channelList.put(new JSONObject().put("name", channel.getString("name")).put("logo", logoRoot + c + ".png"));

			JSONArray day = channel.getJSONArray("programs");
			List<ZonedDateTime> starts = new ArrayList<ZonedDateTime>();
			for (LocalDate date = today.minusDays(1); !date.isAfter(today.plusDays(2)); date = date.plusDays(1)) {
				for (int p = 0; p < day.length(); p++)
					starts.add(ZonedDateTime.of(date, LocalTime.parse(day.getJSONObject(p).getString("time")), MELBOURNE));
			}
			// The day after tomorrow only gives the end of tomorrow's last programme.
			for (int i = 0; i < 3 * day.length(); i++) {
				JSONObject entry = day.getJSONObject(i % day.length());
				ZonedDateTime start = starts.get(i);
				ZonedDateTime end = starts.get(i + 1);
				programs.put(new JSONObject()
						.put("channel", channel.getString("name"))
						.put("name", entry.getString("name"))
						.put("episode", entry.optString("episode", ""))
						.put("desc", entry.optString("desc", ""))
						.put("start", UTC_TIME.format(start.withZoneSameInstant(ZoneOffset.UTC)))
						.put("end", UTC_TIME.format(end.withZoneSameInstant(ZoneOffset.UTC)))
						.put("duration", (end.toEpochSecond() - start.toEpochSecond()) / 60));
			}
		}
		return new JSONObject().put("channels", channelList).put("programs", programs);
	}

	private static byte[] logo(JSONObject channel) throws IOException, JSONException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(channel.getString("logo")).getRGB();
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
