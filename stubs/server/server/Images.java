/*
 * Stand-in for the image-resize service the app names in ImageRecord.URL_MANICURE
 * (http://manicure.imageservice.example/?size=<W>x<H>[&mode=match|clip|wrap][&bg=..][&q=..]&src=<url>),
 * answered by Backend on port 80, plus the picture helpers of Backend. Built on javax.imageio.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Images {

	/**
	 * Fetches src over HTTP and answers it at the requested size, as PNG when src ends in .png and
	 * as JPEG otherwise. An empty W or H keeps the aspect. match (the default) fills W x H and crops,
	 * clip fits inside W x H, wrap fits inside and pads to W x H with bg (hex, white by default).
	 */
	static void manicure(HttpExchange ex) throws IOException {
		// src is the rest of the query: only its '&' arrive escaped (%26).
		String query = ex.getRequestURI().getRawQuery();
		int at = query.indexOf("src=");
		if (at < 0) {
			Backend.send(ex, 400, "text/plain", "src is missing".getBytes(UTF_8));
			return;
		}
		String src = query.substring(at + 4).replace("%26", "&");
		if (src.matches("(?i)^https?%3A.*"))
			src = URLDecoder.decode(src, UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : query.substring(0, at).split("&"))
			if (pair.indexOf('=') > 0)
				params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));

		BufferedImage in;
		try {
			URLConnection c = new URL(src).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			try (InputStream is = c.getInputStream()) {
				in = ImageIO.read(is);
			}
		} catch (IOException e) {
			in = null;
		}
		if (in == null) {
			Backend.send(ex, 404, "text/plain", ("no image at " + src).getBytes(UTF_8));
			return;
		}

		String[] size = params.getOrDefault("size", "x").split("x", -1);
		int w = number(size[0]), h = size.length > 1 ? number(size[1]) : 0;
		if (w == 0 && h == 0) {
			w = in.getWidth();
			h = in.getHeight();
		} else if (w == 0) {
			w = Math.max(1, Math.round((float) h * in.getWidth() / in.getHeight()));
		} else if (h == 0) {
			h = Math.max(1, Math.round((float) w * in.getHeight() / in.getWidth()));
		}
		boolean png = src.replaceAll("[?#].*", "").toLowerCase().endsWith(".png");
		String mode = params.getOrDefault("mode", "match");
		float scale = mode.equals("match") ? Math.max((float) w / in.getWidth(), (float) h / in.getHeight())
				: Math.min((float) w / in.getWidth(), (float) h / in.getHeight());
		int sw = Math.max(1, Math.round(in.getWidth() * scale)), sh = Math.max(1, Math.round(in.getHeight() * scale));
		if (mode.equals("clip")) {
			w = sw;
			h = sh;
		}

		BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (!png || params.containsKey("bg")) {
			g.setColor(color(params.get("bg")));
			g.fillRect(0, 0, w, h);
		}
		g.drawImage(in, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
		g.dispose();
		Backend.send(ex, 200, png ? "image/png" : "image/jpeg", encode(out, png, params.containsKey("q") ? number(params.get("q")) / 100f : .9f));
	}

	static byte[] encode(BufferedImage image, boolean png, float quality) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (png) {
			ImageIO.write(image, "png", bytes);
		} else {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(.05f, Math.min(1f, quality)));
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
			}
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	/** A solid JPEG whose colour follows seed, e.g. a video thumbnail. */
	static byte[] placeholder(int w, int h, int seed) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((seed & 0xffff) / 65535f, .6f, .7f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		try {
			return encode(image, false, .9f);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** {width, height} of JPEG/PNG bytes, null when they are no picture. */
	static int[] size(byte[] bytes) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			return image == null ? null : new int[] { image.getWidth(), image.getHeight() };
		} catch (IOException e) {
			return null;
		}
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static Color color(String hex) {
		try {
			return new Color(Integer.parseInt(hex.replace("#", ""), 16));
		} catch (RuntimeException e) {
			return Color.WHITE;
		}
	}
}
