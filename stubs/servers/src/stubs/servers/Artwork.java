package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the image hosts (image.tmdb.org with any size segment, the Plex hosts, TheTVDB and
 * fanart.tv): every path is a small PNG of one colour, taken from the file name, so each title's
 * art differs; posters are upright, everything else is wide.
 */
final class Artwork implements Servers.Host {
    @Override public void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean upright = name.contains("poster");
        BufferedImage image = new BufferedImage(upright ? 40 : 64, upright ? 60 : 36, BufferedImage.TYPE_INT_RGB);
        int colour = 0x303030 | name.hashCode() & 0xC0C0C0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Servers.send(exchange, 200, "image/png", png.toByteArray());
    }
}
