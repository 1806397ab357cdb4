public final class Ship extends Actor {

	public int type;
	private int direction;
	private int frame2;
	private GameGraphics image;
	public int speed;

	public Ship(int x, int y, int t, int dir) {
		super(x, y, 1);
		frame2 = 0;
		speed = 3;
		type = t;
		direction = dir;
		attacking = true;
		image = null;
		frame = 5;
		switch(type) {
			case 0: case 2: frame2 = 16; EffectManager.play(10, false); break;
			case 1: frame2 = 17; EffectManager.play(13, false); break;
			default: break;
		}
	}

	public final void update() {
		if(type == 1 && flipped) {
			flipped = false;
			speed++;
			if(direction == 0) {
				direction = 1;
			} else {
				direction = 0;
			}
		}
		if(image != null) {
			if(direction == 1) {x += speed;} else {x -= speed;}
			if(direction == 1) {
				attackBox[0] = x;
				attackBox[1] = y;
				attackBox[2] = image.imageWidth(frame2);
				attackBox[3] = image.imageHeight(frame2);
			} else {
				//The flipped sprite is drawn 30 pixels to the left
				attackBox[0] = (x-30);
			}
			attackBox[1] = y;
			attackBox[2] = image.imageWidth(frame2);
			attackBox[3] = image.imageHeight(frame2);
		}
	}

	public final void draw(GameGraphics g, int xPos, int yPos) {
		image = g;
		if(direction == 1) {
			g.drawImage(frame2, x - xPos, y - yPos);
		} else {
			g.drawImageFlipped(frame2, (x-30) - xPos, y - yPos, 0);
		}
		g.setClip(0, 0, 128, 128);
	}
}
