/**
 * Draws text from one image sheet that holds every glyph side by side. Each glyph is shown by
 * clipping to its cell and shifting the sheet so that glyph's slice lands under the clip. charSet
 * and charWidths are parallel arrays, and running sums of the widths locate each slice on the
 * sheet. Measuring, alignment and wrapping use the same widths less letterGap, so measured and
 * drawn text agree.
 */
public final class BitmapFont {
	private byte[] charWidths;
	private short[] charOffsets;
	private byte charHeight;
	private char[] charSet;
	private short sheetIndex;
	private int letterGap;

	public BitmapFont(short sheetIndex, byte[] charWidths, byte charHeight, char[] charSet) {
		this.sheetIndex = sheetIndex;
		this.charWidths = charWidths;
		this.charHeight = charHeight;
		this.charSet = charSet;
		this.charOffsets = new short[charWidths.length];
		// Offsets are running sums of the earlier widths, so widths 7, 7, 4 give offsets 0, 7, 14.
		for (int i = 1; i < charWidths.length; i++)
			charOffsets[i] += charOffsets[i-1] + charWidths[i-1];
		return;
	}

	public final void drawText(GameGraphics g, int x, int y, String str) {
		drawChars(g, x, y, str.toCharArray(), 0, str.length());
	}

	public final void drawChars(GameGraphics g, int x, int y, char[] t, int offset, int length) {
		int charX = 0;
		int index;
		// length acts as an exclusive end index here. Characters absent from charSet are skipped
		// without advancing the pen.
		for (int i = offset; i < length; i++)
			if ((index = indexOf(t[i])) != -1) {
				g.setClip(x+charX, y, charWidths[index], charHeight);
				g.drawImage(this.sheetIndex, x+charX-charOffsets[index], y);
				charX += charWidths[index];
				charX -= letterGap;
			}
		// Restores the full 128 by 128 clip so later drawing is not confined to the last glyph's
		// cell.
		g.setClip(0, 0, 128, 128);
		return;
	}

	public final void drawTextAligned(GameGraphics g, int x, int y, String str, byte alignment) {
		drawCharsAligned(g, x, y, str.toCharArray(), 0, str.length(), alignment);
		return;
	}

	public final void drawCharsAligned(GameGraphics g, int x, int y, char[] t, int offset, int length, byte alignment) {
		switch (alignment) {
			case 0: break;
			case 1: x -= textWidth(t, offset, length)/2; break;
			case 2: x -= textWidth(t, offset, length); break;
		}
		drawChars(g, x, y, t, offset, length);
		return;
	}

	private int indexOf(char c) {
		int index = -1;
		for (int i = 0; i < this.charSet.length; i++)
			if (this.charSet[i] == c) {
				index = i;
				break;
			}
		return index;
	}

	public final int charWidth(char c) {
		int width = -1;
		int index;
		if ((index = indexOf(c)) != -1)
			width = charWidths[index];
		return width;
	}

	public final int textWidth(char[] t) {
		return textWidth(t, 0, t.length);
	}

	public final int textWidth(char[] t, int offset, int length) {
		int width = 0;
		int charWidth;
		for (int i = offset; i < length; i++)
			if ((charWidth = charWidth(t[i])) != -1)
				width += charWidth;
		if (t.length > 0)
			width -= (t.length-1) * letterGap;
		return width;
	}

	public final int textWidth(String str) {
		return textWidth(str.toCharArray());
	}

	public final int getHeight() {
		return charHeight;
	}

	public final String[] wrapText(char[] t, int width) {
		int[] offsets = new int[t.length];
		int offset = 0;
		int wordStart = 0;
		int wordOffset = 0;
		int lineWidth = 0;
		while (wordStart < t.length) {
			lineWidth = 0;
			wordOffset = 0;
			int c;
			// Scans from the current line start and accumulates width. With width 30, 7-pixel
			// glyphs and no letterGap, "AB CD" overflows at D and breaks after the space, giving
			// "AB " and "CD".
			for (c = wordStart; c < t.length; c++) {
				if (t[c] == '\n') {
					// This modifies the caller's array: the newline becomes a space that ends its
					// line.
					t[c] = ' ';
					offsets[offset++] = c+1;
					wordStart = c+1;
					break;
				}
				lineWidth += charWidth(t[c]) - letterGap;
				if (lineWidth <= width) {
					if (t[c] == ' ')
						wordOffset = c;
				} else {
					if (wordOffset > wordStart) {
						offsets[offset++] = wordOffset+1;
						wordStart = wordOffset+1;
					} else {
						// A first character that overflows on its own still gets a line of its
						// own, so each pass moves forward.
						if (c == wordStart)
							c++;
						offsets[offset++] = c;
						wordStart = c;
					}
					break;
				}
			}
			if(c == t.length) 
				break;
		}
		// The unfinished tail becomes the last line.
		if (wordStart != t.length)
			offsets[offset++] = t.length;
		String[] lines = new String[offset];
		int i = 0;
		for (int j = 0; j < offset; j++) {
			int k = offsets[j];
			lines[j] = new String(t, i, k-i);
			i = k;
		}
		return lines;
	}
}
