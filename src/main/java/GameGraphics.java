/*
 * Caches images by number and wraps a Graphics, which must be given through setGraphics before any
 * draw call. Images load lazily: getImage calls loadImage on an empty slot, which tries /N.png
 * first and then a slice of a packed /image.dat. The drawing helpers add what Graphics lacks here:
 * polygon outline and fill built from lines and triangles, and mirrored drawing built from
 * one-pixel clipped strips. Several helpers leave the clip changed, so callers reset it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameGraphics {
	private Image[] images;
	private Graphics g = null;
	protected GameGraphics(short totalImages) {
		images = new Image[totalImages];
	}
	public final void loadImage(int index) {
		try {
			images[index] = Image.createImage("/" + index + ".png");
		} catch (Exception e) {
			try {
				DataInputStream dis = RecordStoreHelper.openResource("/image.dat");
				// The pack starts with an image count, then count+1 offsets measured from the end
				// of that table, and image i spans offsets[i] to offsets[i+1]. Example: offsets
				// {0,100,250} give image 1 as 150 bytes, read after skipping 100.
				int[] offsets = new int[dis.readInt() + 1];
				// An index past the count leaves the slot null, as does any read failure.
				if (index < offsets.length - 1) {
					for (int i = 0; i < offsets.length; i++) {
						offsets[i] = dis.readInt();
					}
					byte []t = new byte[offsets[index + 1] - offsets[index]];
					dis.skipBytes(offsets[index]);
					dis.readFully(t);
					images[index] = Image.createImage(t, 0, t.length);
				}
				dis.close();
			} catch (Exception ee) {
			}
		}
	}
	private Image getImage(int index) {
		if (null == images[index]) {
			loadImage(index);
		}
		return images[index];
	}
	public final int imageWidth(int index) {
		return getImage(index).getWidth();
	}
	public final int imageHeight(int index) {
		return getImage(index).getHeight();
	}
	public final void unloadImage(int index) {
		images[index] = null;
	}
	public final void unloadAll() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}
	protected final void setGraphics(Graphics g) {
		this.g = g;
	}
	public final void drawImage(int index, int x, int y) {
		// MIDP treats anchor 0 as top-left.
		g.drawImage(getImage(index), x, y, 0);
	}
	public final void drawImageClipped(int index, int x, int y,
			int wid, int hei, int sx, int sy) {
		// The clip stays set after the call; sx and sy are usually negative, so the wanted part of
		// the image lands at x, y.
		setClip(x, y, wid, hei);
		drawImage(index, x + sx, y + sy);
	}
	public final void drawRect(int x, int y, int wid, int hei) {
		g.drawRect(x, y, wid, hei);
	}
	public final void fillRect(int x, int y, int wid, int hei) {
		g.fillRect(x, y, wid, hei);
	}
	public final void setClip(int x, int y, int wid, int hei) {
		g.setClip(x, y, wid, hei);
	}
	public final void setRgbColor(int r, int gr, int b) {
		g.setColor(r, gr, b);
	}
	public final void setColor(int c) {
		g.setColor(c);
	}
	public final void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}
	public final void translate(int i, int j) {
		g.translate(i, j);
	}
	public final void drawPolygon(int[] xs, int[] ys) {
		if (xs.length < 1 || ys.length < 1 || xs.length != ys.length) {
			return;
		}
		for (int i = 1; i < xs.length; i++) {
			drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
		drawLine(xs[xs.length - 1], ys[ys.length - 1], xs[0], ys[0]);
	}
	public final void fillPolygon(int[] xs, int[] ys) {
		if (xs.length < 2 || ys.length < 2 || xs.length != ys.length) {
			return;
		}
		for (int i = 2; i < xs.length; i++) {
			// This builds a fan of triangles from vertex 0, which covers convex shapes, and then
			// outlines the shape in the same color.
			fillTriangle(xs[0], ys[0], xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
		drawPolygon(xs, ys);
	}
	// sorts the corners by x, then fills the triangle column by column
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	   int t, xpos;
	   int dy12, dx12, dy13, dx13, dy23, dx23;
	   if (x1 > x2) {
	      t = x1;    x1 = x2;    x2 = t;
	      t = y1;    y1 = y2;    y2 = t;
	   }
	   if (x2 > x3) {
	      t = x2;    x2 = x3;    x3 = t;
	      t = y2;    y2 = y3;    y3 = t;
	   }
	   if (x1 > x2) {
	      t = x1;    x1 = x2;    x2 = t;
	      t = y1;    y1 = y2;    y2 = t;
	   }
	   // Each slope is doubled plus one and the result halved, which rounds the y values: with
	   // y1=0, y2=10 and dx12=4, dy12 is 21, and column 2 reaches 21*2/4/2 = 5.
	   dy12 = (y2-y1)*2+1;  dx12 = x2-x1;
	   dy13 = (y3-y1)*2+1;  dx13 = x3-x1;
	   dy23 = (y3-y2)*2+1;  dx23 = x3-x2;
	   if (dx12!=0 && dx13!=0) {
	      for (xpos=0; xpos<dx12; xpos++) 
		      g.drawLine(xpos+x1, (dy12*xpos/dx12/2+y1), xpos+x1, (dy13*xpos/dx13/2+y1));
	   }
	   if (dx23!=0 && dx13!=0) {
	      // The second half starts at x2, includes x3, and keeps following the 1-3 edge by adding
	      // dx12 to xpos; if all three x values are equal, nothing is drawn.
	      for (xpos=0; xpos<=dx23; xpos++) 
		      g.drawLine(xpos+x2, (dy23*xpos/dx23/2+y2),  xpos+x2, (dy13*(xpos+dx12)/dx13/2+y1));
	   }
	}
	public final void drawImageClippedFlipped(int index, int x, int y, 
			int wid, int hei, int sx, int sy, int vertical) {
		// vertical == 1 stacks one-pixel rows upside down; any other value mirrors one-pixel
		// columns left to right, at a cost of hei or wid draw calls. Column i shows image column
		// wid-1-i-sx, so with sx=0 and wid=10, column 0 shows column 9.
		if (vertical == 1) {
			for (int i = 0; i < hei; i++) {
				drawImageClipped(index, x, y + i, wid, 1, sx, i - hei + 1 + sy);
			}
		} else {
			for (int i = 0; i < wid; i++) {
				drawImageClipped(index, x + i, y, 1, hei, i - wid + 1 + sx, sy);
			}
		}
		setClip(x, y, wid, hei);
	}
	public final void drawImageFlipped(int index, int x, int y, int vertical) {
		// The clip is saved and restored around the flipped draw, which on its own leaves the clip
		// set to the image box.
		int x2 = g.getClipX();
		int y2 = g.getClipY();
		int wid = g.getClipWidth();
		int hei = g.getClipHeight();
		drawImageClippedFlipped(index, x, y, 
			imageWidth(index), imageHeight(index), 0, 0, vertical);
		setClip(x2, y2, wid, hei);
	}
	public final void fillRoundedRect(int x, int y, int wid, int hei, int angleX, int angleY) {
		g.fillRoundRect(x, y, wid, hei, angleX, angleY);
	}
	public final void drawRoundedRect(int x, int y, int wid, int hei, int angleX, int angleY) {
		g.drawRoundRect(x, y, wid, hei, angleX, angleY);
	}
}
