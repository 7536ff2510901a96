/*
 * Reads a starting colour from the cursor line of the owner's current document and splits it into
 * three 0–255 channels in rgb. drawContent shows a preview box, the value in decimal and hex, and
 * one bar per channel with a frame around the chosen channel. onKeyAction moves the channel
 * choice, nudges the chosen value, or inserts the packed value at the cursor and returns to the
 * owner's screen 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Picks an RGB colour and inserts its value at the editor's cursor. Up/down (2/8) choose the red,
 * green or blue channel, left/right change it by 1 (4/6 by 16). OK inserts, Back returns.
 */
final class ColorPickerCanvas extends BaseCanvas {
	private MethodEditor owner;
	/** Red, green and blue, 0 to 255 each */
	private int[] rgb = new int[3];
	private int channel;

	/**
	 * Starts from the last integer operand on the cursor line, else black.
	 */
	ColorPickerCanvas(MethodEditor owner) {
		this.owner = owner;
		this.setFullScreenMode(true);
		AssemblyEditor doc = owner.editor.currentPage;
		String[] tokens = Util.split(doc.lines.elementAt(doc.getCurrentLine()).toString().trim(), " ");
		int value = 0;
		// Scanning from the right makes the last token that parses as an integer win; with none,
		// value stays 0 (black). For example, "sipush 255" gives blue 255.
		for (int i = tokens.length - 1; i >= 0; i--) {
			try {
				value = Integer.parseInt(tokens[i]);
				break;
			} catch (NumberFormatException e) {
			}
		}
		// Only the low 24 bits are used, so 0x12345678 gives red 0x34, green 0x56 and blue 0x78.
		this.rgb[0] = value >> 16 & 0xFF;
		this.rgb[1] = value >> 8 & 0xFF;
		this.rgb[2] = value & 0xFF;
	}

	private int getColor() {
		return this.rgb[0] << 16 | this.rgb[1] << 8 | this.rgb[2];
	}

	protected final void drawContent(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();
		int row = this.getRowHeight();
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, w, h);
		g.setFont(this.font);
		Util.drawGradient(g, 0, 0, w, row, 0x00127FD0, row, true);
		Util.drawGradient(g, 0, h - row, w, row, 0x00127FD0, 0, true);
		g.setColor(0x00FFFFFF);
		g.drawString(Main.strings.getString(26), 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(Main.strings.getString(27), 1, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(Main.strings.getString(29), w - 1, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
		// preview and value, decimal as inserted and hex
		g.setColor(this.getColor());
		g.fillRect(8, row + 8, w - 16, row * 2);
		g.setColor(0x00000000);
		g.drawRect(8, row + 8, w - 16, row * 2);
		// OR-ing in 0x1000000 forces seven hex digits, and dropping the first leaves six
		// zero-padded ones, so 255 shows as "#0000FF".
		g.drawString(this.getColor() + "  #" + Integer.toHexString(this.getColor() | 0x1000000).substring(1).toUpperCase(),
				w / 2, row * 3 + 12, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			int y = row * (5 + 2 * i);
			// Shifting 0xFF0000 right by 8 per channel gives pure red, green and blue for i = 0,
			// 1, 2.
			g.setColor(0x00FF0000 >> (8 * i));
			// The bar scales the value to the frame width w - 32; for example, 128 with w = 160
			// gives 64 pixels.
			g.fillRect(24, y, (w - 32) * this.rgb[i] / 255, row - 4);
			g.setColor(0x00000000);
			g.drawRect(24, y, w - 32, row - 4);
			g.drawString("RGB".substring(i, i + 1), 12, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(String.valueOf(this.rgb[i]), w - 10, y, Graphics.TOP | Graphics.RIGHT);
			if (i == this.channel) {
				g.drawRect(21, y - 3, w - 26, row + 2);
			}
		}
	}

	protected final void onKeyAction(int code) {
		if (code == -5 || code == -6) {
			this.owner.editor.currentPage.insertText(String.valueOf(this.getColor()));
			this.owner.showScreen(0);
		} else if (code == -7) {
			this.owner.showScreen(0);
		} else if (code == -1 || code == '2') {
			// Adding 2 modulo 3 steps back one channel with wrap-around, so red (0) goes to blue
			// (2).
			this.channel = (this.channel + 2) % 3;
		} else if (code == -2 || code == '8') {
			this.channel = (this.channel + 1) % 3;
		} else if (code == -3 || code == '4') {
			// The value is clamped at 0, so a step of 16 from blue 10 stops at 0.
			this.rgb[this.channel] = Math.max(0, this.rgb[this.channel] - (code == -3 ? 1 : 16));
		} else if (code == -4 || code == '6') {
			this.rgb[this.channel] = Math.min(255, this.rgb[this.channel] + (code == -4 ? 1 : 16));
		}
	}
}
