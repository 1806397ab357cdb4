/**
 * Horizontally moving actor whose type picks its sprite and launch sound. Direction 1 moves right,
 * and any other value moves left with a flipped sprite drawn 30 pixels left of x. Type 1 reverses
 * and gains one speed each time it is hit. Movement and the attack box update only after draw has
 * supplied the graphics used for sizing.
 */
public final class Ship extends Actor {

	public int type;
	private int direction;
	private int imageIndex;
	private GameGraphics graphics;
	public int speed;

	public Ship(int x, int y, int t, int dir) {
		super(x, y, 1);
		imageIndex = 0;
		speed = 3;
		type = t;
		direction = dir;
		attacking = true;
		graphics = null;
		damage = 5;
		switch(type) {
			case 0: case 2: imageIndex = 16; EffectManager.play(10, false); break;
			case 1: imageIndex = 17; EffectManager.play(13, false); break;
			default: break;
		}
	}

	public final void update() {
		if(type == 1 && hit) {
			hit = false;
			speed++;
			if(direction == 0) {
				direction = 1;
			} else {
				direction = 0;
			}
		}
		if(graphics != null) {
			if(direction == 1) {x += speed;} else {x -= speed;}
			if(direction == 1) {
				attackBox[0] = x;
				attackBox[1] = y;
				attackBox[2] = graphics.imageWidth(imageIndex);
				attackBox[3] = graphics.imageHeight(imageIndex);
			} else {
				//The flipped sprite is drawn 30 pixels to the left
				attackBox[0] = (x-30);
			}
			attackBox[1] = y;
			attackBox[2] = graphics.imageWidth(imageIndex);
			attackBox[3] = graphics.imageHeight(imageIndex);
		}
	}

	public final void draw(GameGraphics g, int xPos, int yPos) {
		graphics = g;
		if(direction == 1) {
			g.drawImage(imageIndex, x - xPos, y - yPos);
		} else {
			g.drawImageFlipped(imageIndex, (x-30) - xPos, y - yPos, 0);
		}
		g.setClip(0, 0, 128, 128);
	}
}
