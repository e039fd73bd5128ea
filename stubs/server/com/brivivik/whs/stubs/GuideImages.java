// Stand-in for the portal's station logo (/logo/1?station=<id>) and programme art
// (/posterart/<programId>/art/v5) servers: a plain PNG in a colour drawn from the id.
package com.brivivik.whs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GuideImages implements HttpHandler {
	@Override
	public void handle(HttpExchange x) throws IOException {
		String id = StandInServers.query(x.getRequestURI().getRawQuery()).getOrDefault("station", x.getRequestURI().getPath());
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++)
			for (int i = 0; i < 80; i++) image.setRGB(i, y, id.hashCode() | 0x404040);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		StandInServers.send(x, 200, "image/png", png.toByteArray());
	}
}
