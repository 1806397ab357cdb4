/**
 * Holds the shared position, hit points, damage and combat flags of an abstract game actor, with
 * hit and attack boxes of four ints each. overlaps reads each box as x, y, width, height and
 * counts touching edges as overlap. moveX applies only while movable is true, whereas moveY always
 * applies.
 */
public abstract class Actor {
  public int hp;
  public int x;
  public int y;
  public int damage;
  public int riseSpeed = 0;
  public boolean hit;
  public boolean finished;
  public boolean attacking;
  public int[] hitBox;
  public int[] attackBox;
  public boolean movable;

  protected Actor(int x, int y, int hp) {
    this.x = x;
    this.y = y;
    this.hp = hp;
    this.damage = 0;
    this.attacking = false;
    this.hit = false;
    this.finished = false;
    this.hitBox = new int[4];
    this.attackBox = new int[4];
    this.movable = true;
  }

  public final boolean overlaps(int[] a, int[] b) {
    if (a[0] > (b[0] + b[2]) || (a[0] + a[2]) < b[0]) {
      return false;
    }
    if (a[1] > (b[1] + b[3]) || (a[1] + a[3]) < b[1]) {
      return false;
    }
    return true;
  }

  public final boolean moveX(int dx) {
    if (movable) {
      x += dx;
    }
    return movable;
  }

  public final boolean moveY(int dy) {
    y += dy;
    return true;
  }


}// End of class Actor
