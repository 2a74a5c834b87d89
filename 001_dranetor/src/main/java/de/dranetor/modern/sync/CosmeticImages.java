/*
 * Converts images to and from the PNG-plus-hex-id form used for cosmetics. encode() scales the
 * image down so its longer side is at most 512 px and writes it as ARGB PNG. It then returns the
 * hex of JsonStore.sha over the bytes together with the Base64 text. decode() checks size,
 * checksum, PNG signature and IHDR dimensions before it fully decodes the image.
 */
package de.dranetor.modern.sync;

import de.dranetor.modern.core.JsonStore;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HexFormat;

import javax.imageio.ImageIO;

public final class CosmeticImages {
	private CosmeticImages() { }
	public record Encoded(String id, String png) { }

	public static Encoded encode(BufferedImage original) throws IOException {
		// The image is never upscaled: 1024×256 gets a scale of 0.5 and becomes 512×128, while
		// 300×200 keeps a scale of 1.
		double scale = Math.min(1, 512d / Math.max(original.getWidth(), original.getHeight()));
		// Clamping to 1 keeps thin images valid: 2000×1 scales by 0.256 and rounds to a height of
		// 0, which becomes 1.
		int w = Math.max(1, (int) Math.round(original.getWidth() * scale)), h = Math.max(1, (int) Math.round(original.getHeight() * scale));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); Graphics2D graphics = image.createGraphics();
		try {
			// The Src composite copies source alpha exactly instead of blending it onto the blank
			// target.
			graphics.setComposite(AlphaComposite.Src); graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); graphics.drawImage(original, 0, 0, w, h, null);
		} finally { graphics.dispose(); }
		ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "PNG", out); byte[] data = out.toByteArray();
		// This is the same 600,000-byte limit that decode() enforces.
		if (data.length > 600_000) throw new IOException("Cape-Bild ist zu groß");
		return new Encoded(HexFormat.of().formatHex(JsonStore.sha(data)), Base64.getEncoder().encodeToString(data));
	}

	public static byte[] decode(String id, String png) throws IOException {
		// Base64 of 600,000 bytes is 800,000 characters, so longer text is rejected before any
		// decoding.
		if (!id.matches("[a-f0-9]{64}") || png.length() > 820_000) throw new IOException("Ungültiges Kosmetikbild");
		byte[] data;
		try { data = Base64.getDecoder().decode(png); } catch (IllegalArgumentException e) { throw new IOException("Ungültiges PNG", e); }
		// At least 24 bytes are needed so that the header reads at offsets 16 to 23 stay in
		// bounds.
		if (data.length < 24 || data.length > 600_000 || !id.equals(HexFormat.of().formatHex(JsonStore.sha(data)))) throw new IOException("Kosmetik-Prüfsumme falsch");
		// This is the standard eight-byte PNG file signature.
		byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
		for (int i = 0; i < 8; i++) if (data[i] != signature[i]) throw new IOException("Kein PNG");
		if (data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R') throw new IOException("Ungültiger PNG-Header");
		// Bytes 12 to 15 hold the first chunk type, IHDR; its big-endian width and height follow
		// at offsets 16 and 20.
		int w = ByteBuffer.wrap(data, 16, 4).getInt(), h = ByteBuffer.wrap(data, 20, 4).getInt();
		if (w < 1 || h < 1 || w > 512 || h > 512) throw new IOException("Kosmetikbild überschreitet 512×512");
		// The dimensions are checked first, so an oversized image is never fully decoded;
		// ImageIO.read returns null when no reader accepts the data.
		if (ImageIO.read(new ByteArrayInputStream(data)) == null) throw new IOException("PNG nicht lesbar");
		return data;
	}
}
