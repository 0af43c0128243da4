/**
 * Base game entity with position, velocity and box collision.
 */
class Entity {

  /**
   * Fixed-point position; setPosition and setWorldPosition keep screenPosition equal to its
   * whole-pixel value.
   */
  Point position = new Point();

  Point screenPosition = new Point();
  Point screenSize = new Point();
  Point halfSize = new Point();
  Point force = new Point();

  Point velocity = new Point();
  Point center = new Point();
  /**
   * Half-widths of the collision box, in the same units as position; center is an offset from
   * position.
   */
  Point extent = new Point();
  int speed;
  short heading;
  boolean active;
  boolean moving;
  boolean stopped;
  boolean falling;
  boolean updated;
  boolean collidable;
  /**
   * Shared by every entity; each constructor overwrites it with its owner's screen.
   */
  static GameScreen world;

  Entity(SplashCanvas owner) {
    world = owner.screen;
    this.active = false;
    this.moving = false;
    this.stopped = false;
    this.collidable = false;
    // Also calls setHeading(0, 0), which zeroes force and clears moving.
    resetVelocity();
  }

  void resetVelocity() {
    this.velocity.posX = 0;
    this.velocity.posY = 0;
    setHeading(0, 0);
  }

  void activate() {
    this.active = true;
    this.collidable = true;
  }

  /**
   * The order matters: ai reads the previous frame's position and velocity, and updateAnimation
   * sees the position after the move.
   */
  void update() {
    if (this.active) {
      ai();
      applyVelocity();
      updateAnimation();
    }
  }

  void ai() {}

  void updateAnimation() {}

  void setPosition(int x, int y) {
    this.position.posX = x;
    this.position.posY = y;
    this.screenPosition.posX = GameUtil.fromFixed(this.position.posX);
    this.screenPosition.posY = GameUtil.fromFixed(this.position.posY);
  }

  void setWorldPosition(int posX, int posY) {
    this.position.posX = GameUtil.toFixed(posX);
    this.position.posY = GameUtil.toFixed(posY);
    this.screenPosition.posX = posX;
    this.screenPosition.posY = posY;
  }

  void setScreenSize(int widthPx, int heightPx) {
    this.screenSize.posX = GameUtil.toFixed(widthPx);
    this.screenSize.posY = GameUtil.toFixed(heightPx);
    // Halved by a shift on the fixed-point size, so any odd remainder is dropped.
    this.halfSize.posX = this.screenSize.posX >> 1;
    this.halfSize.posY = this.screenSize.posY >> 1;
  }

  void setBounds(int left, int right, int top, int bottom) {
    // For example, left -10 and right 10 give center 0 and extent 10.
    this.center.posX = (right + left) / 2;
    this.center.posY = (bottom + top) / 2;
    this.extent.posX = GameUtil.abs(left - right) / 2;
    this.extent.posY = GameUtil.abs(top - bottom) / 2;
  }

  void setHeading(int fixedAngle, int speed) {
    // The fixed-point angle is cut to whole degrees; force is speed times the sine (X) and cosine
    // (Y) of that angle.
    short angle = (short) GameUtil.fromFixed(fixedAngle);

    if (speed == 0) {
      this.force.posX = 0;
      this.force.posY = 0;
      this.moving = false;
    } else {
      this.force.posX = GameUtil.mulSin(speed, angle);
      this.force.posY = GameUtil.mulCos(speed, angle);
      this.moving = true;
    }

    this.heading = angle;
    this.speed = speed;
  }

  void setAngle(short angle, int speed) {
    setHeading(GameUtil.toFixed(angle), speed);
  }

  boolean collidesWith(Entity other) {
    boolean result = false;
    // Only this entity's collidable flag is checked, not the other's. Boxes that touch exactly
    // count as overlapping, because the test uses <=.
    if (this.collidable) {
      int dx = GameUtil.abs(this.position.posX + this.center.posX - (other.position.posX + other.center.posX));
      int dy = GameUtil.abs(this.position.posY + this.center.posY - (other.position.posY + other.center.posY));
      if (dx <= this.extent.posX + other.extent.posX && dy <= this.extent.posY + other.extent.posY) {
        result = true;
      }
    }
    return result;
  }

  void applyVelocity() {
    Point delta = new Point();

    if (!this.active || this.stopped) return;

    int dt = world.host.timer.frameDelta;
    // A falling entity adds gravity plus force to its velocity, scaled by the frame time; any
    // other entity takes its force as its velocity directly.
    if (this.falling == true) {
      this.velocity.posY += (world.host.screen.gravity.posY + this.force.posY) * dt;
      this.velocity.posX += this.force.posX * dt;
    } else {
      this.velocity.posX = this.force.posX;
      this.velocity.posY = this.force.posY;
    }

    // The bitwise OR is non-zero when either component is, so a still entity neither moves nor
    // sets updated.
    if ((this.velocity.posX | this.velocity.posY) != 0) {
      delta.posX = this.velocity.posX * dt >> world.host.midlet.controller.fixedShift;
      delta.posY = this.velocity.posY * dt >> world.host.midlet.controller.fixedShift;

      if (this.falling == false) {
        // Only non-falling motion is scaled by the timer's motionScale.
        delta.posX = GameUtil.fixedMul(delta.posX, world.host.timer.motionScale.posX);
        delta.posY = GameUtil.fixedMul(delta.posY, world.host.timer.motionScale.posY);
      }

      setPosition(this.position.posX + delta.posX, this.position.posY + delta.posY);

      this.updated = true;
    }
  }
}
