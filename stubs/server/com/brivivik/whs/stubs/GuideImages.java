// Stand-in for the portal's station logo (/logo/1?station=<id>) and programme art
// (/posterart/<programId>/art/v5) servers: a plain PNG in a colour drawn from the id (the portal's
// operator icons are drawn the same way, carrying the operator's name).
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GuideImages implements HttpHandler {
	@Override
	public void handle(HttpExchange x) throws IOException {
		String id = StandInServers.query(x.getRequestURI().getRawQuery()).getOrDefault("station", x.getRequestURI().getPath());
		StandInServers.send(x, 200, "image/png", png(id, 80, 60, null));
	}

	/** A plain PNG in a colour drawn from the id, carrying the text (if any) in black or white, whichever reads on it. */
	static byte[] png(String id, int width, int height, String text) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Color colour = new Color(id.hashCode() * 0x9E3779B9 >>> 8 | 0x404040); // the hash spread, so that like ids get unlike colours
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		if (text != null) {
			g.setColor(colour.getRed() * 299 + colour.getGreen() * 587 + colour.getBlue() * 114 > 150000 ? Color.BLACK : Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 3));
			g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, (height + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
