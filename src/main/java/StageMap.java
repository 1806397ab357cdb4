/*
 * Loads one stage's piece table and placement list from a .dat resource, then draws the scrolling
 * scene into a 128x128 view, plus an opening fade. Changing stage clears loaded, so the next
 * drawScene call only unloads cached images and preloads that stage's images, and draws nothing
 * that frame. Later calls draw a background for the stage, then each placement repeated every
 * widthStage pixels and shifted by the camera. fadeOffset and fadeDone advance over successive
 * drawFade calls, and loadStage resets them.
 */
import java.io.DataInputStream;

public final class StageMap {
	/**
	 * -1 never matches a real stage, so the first loadStage always reads a file.
	 */
	private int stage = -1;
	private int[][] pieces;
	private int totalPieces;
	private int[][] map;
	private int totalMap;
	/**
	 * Scroll offset for stage 1, moved 3 pixels left each frame and wrapped by one image width.
	 */
	int scrollBg = 0;
	int fadeOffset = 0;
	boolean fadeDone = false;
	public StageMap(int stage) {
		loadStage(stage);
	}
	public final void loadStage(int stage) {
		// The fade restarts even when the same stage is loaded again; in that case the map data
		// and the loaded flag are kept.
		fadeOffset = 0;
		fadeDone = false;
		if (this.stage == stage) {
			return;
		}
		this.stage = stage;
		try {
			DataInputStream dis;
			switch (stage) {
				case 0:
					dis = RecordStoreHelper.openResource("/mapStreet.dat");
			        break;
				case 1:
					dis = RecordStoreHelper.openResource("/mapTruck.dat");
			        break;
				case 2:
					dis = RecordStoreHelper.openResource("/mapTrain.dat");
			        break;
				case 3:
					dis = RecordStoreHelper.openResource("/mapCompartment.dat");
			        break;
				case 4:
					dis = RecordStoreHelper.openResource("/mapNight.dat");
			        break;
				default:
					dis = RecordStoreHelper.openResource("/mapStreet.dat");
			        break;
			}
			// Format: a piece count, four ints per piece (source x, source y, width, height), then
			// a placement count and four ints per placement (image, piece or -1 for the whole
			// image, world x, world y).
			totalPieces = dis.readInt();
			if (totalPieces != 0) {
				pieces  = new int[totalPieces][4];
				for (int i = 0; i < totalPieces; i++) {
					for (int j = 0; j < 4; j++) {
						pieces[i][j] = dis.readInt();
					}
				}
			} else {
				// An empty table still gets one zero-sized row, so pieces is never null.
				pieces  = new int[1][4];
			}
			totalMap = dis.readInt();
			map = new int[totalMap][4];
			for (int i = 0; i < totalMap; i++) {
				for (int j = 0; j < 4; j++) {
					map[i][j] = dis.readInt();
				}
			}
			dis.close();
		} catch (Exception e) {
		}
		// This is set even when reading fails, so the next frame still reloads images.
		loaded = false;
	}

	/**
	 * Field initializers run before the constructor body, so the loadStage call in the constructor
	 * overwrites this true.
	 */
	boolean loaded = true;
	public final void drawScene(GameGraphics gc, int cameraX, int cameraY) {
		if (loaded == false) {
			// Preloading fills the cache; any image not listed is loaded by GameGraphics the first
			// time it is drawn.
			gc.unloadAll();
			switch (stage) {
				case 0:
					gc.loadImage(9);
					gc.loadImage(10);
					gc.loadImage(11);
					gc.loadImage(14);
			        break;
				case 1:
					gc.loadImage(26);
					gc.loadImage(27);
					gc.loadImage(17);
			        break;
				case 2:
					gc.loadImage(28);
					gc.loadImage(29);
					gc.loadImage(30);
			        break;
				case 3:
					gc.loadImage(32);
					gc.loadImage(33);
			        break;
				case 4:
					gc.loadImage(36);
			        break;
			}
			loaded = true;
			return ;
		}

		//bg
		gc.setClip(0, 0, 128, 128);
		int height = 0;
		int width = 0;
		switch (stage) {
			case 0:
				width = gc.imageWidth(9);
				height = gc.imageHeight(9);

				// The background scrolls at a quarter of camera speed: with width 64 and cameraX
				// 300, cameraX/4 is 75, so the first tile starts at 64 and lands on screen at -11,
				// then 53 and 117.
				for (int x = cameraX / 4 / width * width;
						x < cameraX / 4 + 128;
						x += width) {
					gc.drawImage(9, x - cameraX / 4, 10 - cameraY);
				}

				// The image is dropped after drawing, so the next frame loads image 9 again
				// through the lazy cache.
				gc.unloadImage(9);

				gc.setRgbColor(80, 79, 79);
				gc.fillRect(0, height - cameraY, 128, 96 - height);

				//floor
				gc.setRgbColor(102, 102, 102);
				gc.fillRect(0, 96 - cameraY, 128, 128 - (96 - cameraY));
		        break;
			case 1:
				//sky
				gc.setRgbColor(90, 186, 255);
				gc.fillRect(0, 0, 128, 30);

				

				//floor
				gc.setRgbColor(102, 102, 102);
				gc.fillRect(0, gc.imageHeight(9) - cameraY , 128, 96);

				width = gc.imageWidth(9);
				// Tiles start at scrollBg, which runs from 0 down past -width and then jumps back
				// by width, so the strip moves left 3 pixels a frame.
				for (int x = scrollBg;
						x < cameraX + 128;
						x += width) {
					gc.drawImage(9, x - cameraX / 4, 10 - cameraY);
				}

				if (scrollBg > -width) {
					scrollBg -= 3;
				} else {
					scrollBg += width;
				}
		        break;
			case 2:
				gc.setRgbColor(102, 102, 102); //floor
				gc.fillRect(0, 40 - cameraY, 128, 128);

				gc.setRgbColor(250, 250, 250);
				gc.fillRect(0, 100+10 - cameraY, 128, 6);
				gc.setRgbColor(0, 0, 0);
				gc.drawRect(0, 100+10 - cameraY, 128, 6);

				// Window boxes repeat every 80 world pixels, starting at the last multiple of 80
				// at or left of the camera.
				int s = cameraX / 80 * 80;
				for (int x = s;
						x < cameraX + 128;
						x += 80) {
					int sx = x - cameraX;
					int sy = 10 + 40 - cameraY;
					gc.setRgbColor(250, 250, 250);
					gc.fillRect(sx, sy, 65, 35);
					gc.setRgbColor(0, 0, 0);
					gc.drawRect(sx, sy, 65, 35);

					gc.setRgbColor(150, 0, 0);
				}
		        break;
			case 3:
				// Only this stage shifts the view up 10 pixels; the changed cameraY also carries
				// into the scene drawn below.
				cameraY += 10;
				//floor
				gc.setRgbColor(102, 102, 102);
				gc.fillRect(0, 85+10 - cameraY, 128, 128 - (85+10 - cameraY));

				gc.setRgbColor(220, 220, 220);
				gc.fillRect(0, 0 - cameraY, 128, 85+20);
		        break;
			case 4:
				//floor
				gc.setRgbColor(102, 102, 102);
				gc.fillRect(0, gc.imageHeight(36) - cameraY, 128, 128 - (gc.imageHeight(36) - cameraY));

				//bg
				gc.setRgbColor(0, 0, 100);
				gc.fillRect(0, 0 - cameraY, 128, 40);
				gc.setRgbColor(100, 100, 100);
				gc.fillRect(0, 40 - cameraY, 128, 55);
				gc.setRgbColor(200, 200, 200);
				gc.fillRect(0, 95 - cameraY, 128, 3);

				//floor
				gc.setRgbColor(200, 200, 200);
				// s is the variable declared in the stage 2 case; switch cases share one scope,
				// and s is assigned here before use. Dashes are 20 wide, every 30 pixels, offset
				// by 10.
				for (int x = s = cameraX / 30 * 30 + 10;
						x < cameraX + 128;
						x += 30) {
					gc.fillRect(x - cameraX, 100 - cameraY, 20, 3);
				}
				//bg
				width = gc.imageWidth(36);
				height = gc.imageHeight(36);
				for (int x = cameraX / 4 / width * width;
						x < cameraX / 4 + 128;
						x += width) {
					gc.drawImage(36, x - cameraX / 4, 0 - cameraY);
				}
				break;
		}

		//scene
		int dw = 0, dh = 0;
		// This is the period after which the whole placement list repeats horizontally, chosen per
		// stage.
		int widthStage = 600;
		if (stage == 2) {
			widthStage = 330;

			gc.setRgbColor(255, 255, 255);
			gc.fillRect(0, 0 - cameraY, 128, 43);
			gc.setRgbColor(0, 0, 0);
			gc.setClip(0, 0, 128, 128);
			// Vertical lines every 68 pixels within each period sit on a white band across the
			// top; copies stop at world x 2000.
			for (int s = 66 - (cameraX / widthStage); s < 2000; s += widthStage) {
				for (int x = s; x < s + widthStage; x = x + 68) {
					if (x + 68 > cameraX && x < cameraX + 128) {
						gc.drawLine(x - cameraX, (0 - cameraY), x - cameraX, (40 - cameraY));
					}
				}
			}
		} else if (stage == 3) {
			widthStage = 280;
		} else if (stage == 4) {
			widthStage = 700;
		}
		boolean flipped = false;
		boolean st = false;
		for (int ii = 0; ii < map.length; ii++) {
			int index = map[ii][0];
			int pieceIndex = map[ii][1];
			int x = map[ii][2];
			int y = map[ii][3];

			// on stage 2 every second piece 4 of image 29 is drawn flipped
			if (stage == 2 && index == 29 && pieceIndex == 4) {
				if (st == false) {
					st = true;
				} else {
					flipped = true;
					st = false;
				}
			} else if (stage == 3 && (pieceIndex == 6 || pieceIndex == 8)) {
				flipped = true;
			} else {
				flipped = false;
			}
			// Piece -1 draws the whole image, repeated each period up to world x 2000, but only
			// where a copy overlaps the 128-pixel view.
			if (pieceIndex == -1) {
				gc.setClip(0, 0, 128, 128);
				for (int s = x - (cameraX / widthStage); s < 2000; s += widthStage) {
					if (s + gc.imageWidth(index) > cameraX &&
						s < cameraX + 128) {
						if (flipped == false) {
							gc.drawImage(index, s - cameraX, y - cameraY);
						} else {
							gc.drawImageClippedFlipped(index, s - cameraX, y - cameraY, gc.imageWidth(index), gc.imageHeight(index), 0, 0, 0);
						}
						// Image 14 on stage 0 gets a 20-pixel grey block beneath it.
						if (stage == 0 && index == 14) {
							gc.setRgbColor(100, 100, 100);
							gc.fillRect(s - cameraX, y + gc.imageHeight(index) - cameraY, gc.imageWidth(index), 20);
						}
					}
				}
				continue;
			}


			dw = pieces[pieceIndex][2];
			dh = pieces[pieceIndex][3];
			// Negating the piece origin shifts the image so the piece's top-left meets the clip
			// corner: piece {40,16,24,32} draws the image at screen x minus 40 inside a 24x32
			// clip.
			int sx = pieces[pieceIndex][0] * -1;
			int sy = pieces[pieceIndex][1] * -1;

			// Copies run from about one period left of x until past the view's right edge.
			for (int s = x - (cameraX / widthStage + widthStage); s < cameraX + 128; s += widthStage) {
				if (stage == 2 && index == 29) {
					//stripe box
					gc.setClip(s - cameraX, y - cameraY, dw, dh - 8);
					gc.setRgbColor(179, 199, 228);
					int ss = s - cameraX;
					int ee = s + pieces[5][2] - cameraX;
					int eey = y - cameraY;
					for (int xi = 22; xi < 26; xi++) {
						gc.drawLine(ss, 49 + xi + eey, ee, 10+xi + eey);
					}
					gc.setRgbColor(209, 223, 242);

					for (int xi = 30; xi < 34; xi++) {
						gc.drawLine(ss, 49 + xi + eey, ee, 10+xi + eey);
					}

				} else if (stage == 3 && index == 32 && pieceIndex == 2) {
					gc.setClip(0, 0, 128, 128);
					gc.setRgbColor(222, 222, 222);
					// A 120-wide light bar with a dark outline is drawn at the placement.
					gc.fillRect(s + 3 - cameraX, y - cameraY, 120, 4);
					gc.setRgbColor(0, 0, 0);
					gc.drawRect(s + 3 - cameraX, y - cameraY, 120, 3);
				}
				if (stage == 0 && index == 12) {
					if (pieceIndex == 6) {
						int ttx = s - cameraX;
						gc.setRgbColor(149, 149, 149);
						// This lattice uses fixed screen rows 40 to 95 and ignores cameraY;
						// crossing diagonals every 10 pixels are clipped to a 40x55 box, then
						// framed by two 5-pixel posts.
						gc.setClip(ttx, 40, 40, 40 + 15);
						for (int xx = -90; xx < 90; xx += 10) {
							gc.drawLine(ttx, 40 + xx, ttx + 40, 40 + 55 + xx);
							gc.drawLine(ttx + 40, 40 + xx, ttx, 40 + 55 + xx);
						}
						gc.setClip(0, 0, 128, 128);
						gc.setRgbColor(107, 126, 160);
						gc.fillRect(ttx, 40, 3, 40 + 15);
						gc.setRgbColor(64, 51, 82);
						ttx += 3;
						gc.fillRect(ttx, 40, 2, 40 + 15);
						gc.setRgbColor(0, 0, 0);
						gc.drawRect(ttx - 3, 40, 5, 40 + 15);

						ttx = (s - cameraX) + 40;
						gc.setRgbColor(107, 126, 160);
						gc.fillRect(ttx, 40, 3, 40 + 15);
						gc.setRgbColor(64, 51, 82);
						ttx += 3;
						gc.fillRect(ttx, 40, 2, 40 + 15);
						gc.setRgbColor(0, 0, 0);
						gc.drawRect(ttx - 3, 40, 5, 40 + 15);
					}
				} else if (stage == 4) {
					// On stage 4 every placement is drawn as a vector shape about 130 pixels wide
					// instead of an image, with no overlap test, so it relies on the clip. Index
					// 37 keeps the red palette; every other index switches to blue-grey.
					int []outC = {133, 28, 28};
					int []inC = {95, 17, 20};

					if (index != 37) {
						outC[0] = 54;
						outC[1] = 87;
						outC[2] = 105;
						inC[0] = 36;
						inC[1] = 61;
						inC[2] = 74;
					}

					int ttx = s - cameraX;
					int []xx = new int[4];
					int []yy = new int[4];

					//out1
					xx[0] = ttx;//from
					xx[1] = ttx + 25;
					xx[2] = ttx + 130;//to
					xx[3] = ttx + 130 - 25;
					yy[0] = 25 - cameraY;
					yy[1] = 0 - cameraY;
					yy[2] = 0 - cameraY;
					yy[3] = 25 - cameraY;
					gc.setRgbColor(outC[0], outC[1], outC[2]);
					gc.fillPolygon(xx, yy);
					gc.setRgbColor(0, 0, 0);
					gc.drawPolygon(xx, yy);

					//out1d
					xx[0] = ttx + 9;//from
					xx[1] =  ttx + 9 + 19;
					xx[2] = ttx + 130 - 8;//to
					xx[3] = ttx + 130 - 8 - 19;
					yy[0] = 20+2 - cameraY;
					yy[1] = 01+2 - cameraY;
					yy[2] = 01+2 - cameraY;
					yy[3] = 20+2 - cameraY;
					gc.drawPolygon(xx, yy);

					//out2
					gc.setRgbColor(outC[0], outC[1], outC[2]);
					gc.fillRect(ttx, 25 - cameraY, 105, 65);
					gc.setRgbColor(0, 0, 0);
					gc.drawRect(ttx, 25 - cameraY, 105, 65);

					//in
					gc.setRgbColor(inC[0], inC[1], inC[2]);
					gc.fillRect(ttx + 5, 25 + 5 - cameraY, 95, 55);
					gc.setRgbColor(0, 0, 0);
					gc.drawRect(ttx + 5, 25 + 5 - cameraY, 95, 55);

					//line
					gc.setRgbColor(outC[0], outC[1], outC[2]);
					for (int xi = ttx + 5 + 3; xi < (ttx + 130 - 25 - 7); xi += 7) {
						gc.fillRoundedRect(xi, 25 + 8 - cameraY, 5, 50, 2, 2);
					}

					//right
					gc.setRgbColor(inC[0], inC[1], inC[2]);

					xx[0] = ttx + 130 - 25;
					xx[1] = ttx + 130;
					xx[2] = ttx + 130;
					xx[3] = ttx + 130 - 25;
					yy[0] = 25 - cameraY;
					yy[1] = 0 - cameraY;
					yy[2] = 65 - cameraY;
					yy[3] = 90 - cameraY;
					gc.fillPolygon(xx, yy);
					gc.setRgbColor(0, 0, 0);
					gc.drawPolygon(xx, yy);

					//gun
					//g_l
					xx[0] = ttx + 130 - 25 + 5;//from
					xx[1] =  ttx + 130 - 25 + 7;
					xx[2] = ttx + 130 - 25 + 7;//to
					xx[3] = ttx + 130 - 25 + 5;
					yy[0] = 20 - cameraY;
					yy[1] = 18 - cameraY;
					yy[2] = 64+18 - cameraY;
					yy[3] = 67+18 - cameraY;
					gc.setRgbColor(114, 114, 114);
					gc.fillPolygon(xx, yy);
					gc.setRgbColor(0, 0, 0);
					gc.drawPolygon(xx, yy);

					//g_r
					xx[0] = ttx + 130 - 7;
					xx[1] = ttx + 130 - 5;
					xx[2] = ttx + 130 - 5;
					xx[3] = ttx + 130 - 7;
					yy[0] = 10 - cameraY;
					yy[1] = 6 - cameraY;
					yy[2] = 68 - cameraY;
					yy[3] = 72 - cameraY;
					gc.setRgbColor(114, 114, 114);
					gc.fillPolygon(xx, yy);
					gc.setRgbColor(0, 0, 0);
					gc.drawPolygon(xx, yy);

					//g1
					xx[0] = ttx + 130 - 25;//from
					xx[1] = ttx + 130;
					xx[2] = ttx + 130;//to
					xx[3] = ttx + 130 - 25;
					yy[0] = 55 - cameraY;
					yy[1] = 30 - cameraY;
					yy[2] = 35 - cameraY;
					yy[3] = 60 - cameraY;
					gc.setRgbColor(114, 114, 114);
					gc.fillPolygon(xx, yy);
					gc.setRgbColor(0, 0, 0);
					gc.drawPolygon(xx, yy);
				} else if (s + dw > cameraX && s < cameraX + 128) {
					// The piece is trimmed at the view's right edge. For a flipped piece, sx moves
					// by the cut width so each kept column shows the same image column: dw 30 cut
					// to 20 with sx -40 gives sx -50, and column 0 still shows image column 69.
					if (s - cameraX + dw > 128) {
						int _w = 128 - (s - cameraX);
						if (flipped == true) {
							sx = -1 * (dw - _w) + sx;
						}
						dw = _w;
					}
					if (y - cameraY + dh > 128) {
						dh = 128 - (y - cameraY);
					}
					if (flipped == false) {
						gc.drawImageClipped(index, s - cameraX, y - cameraY, dw, dh, sx, sy);
					} else {
						gc.drawImageClippedFlipped(index, s - cameraX, y - cameraY, dw, dh, sx, sy, 0);
					}
				}
			}
		}
		gc.setClip(0, 0, 128, 128);
	}
	public final void drawFade(GameGraphics gc) {
		// Black bars above and below the middle shrink by 10 pixels per call; offsets 0 to 70 give
		// eight drawing calls, after which fadeDone stops any further drawing.
		if (fadeDone == false) {
			gc.setClip(0, 0, 128, 128);
			gc.setRgbColor(0, 0, 0);
			gc.fillRect(0, 0, 128, 64 - fadeOffset);
			gc.fillRect(0, 64 + fadeOffset, 128, 128 - fadeOffset);
			if (fadeOffset > 64) {
				fadeDone = true;
				return;
			}
			fadeOffset += 10;
		}
	}
}
