/*
 * Draws and moves a projectile shaped as a line figure. Ten model points are rotated by rotation,
 * offset by position, scaled horizontally and turned into pixels, and each edge joining two points
 * is drawn unless it lies wholly off the view. launch sets the start state, colour and damage by
 * mode: mode 1 flies straight under a constant force, and the other modes fall under gravity. On
 * each update the inherited loop recomputes rotation from velocity, moves the entity, then checks
 * whether it has left the bottom of the view or hit one of the screen's ten enemy slots. Mode 2
 * explodes, widening its bounds and starting screen shake, vibration and smoke.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Wireframe projectile drawn from line segments.
 * Moves by its velocity, optionally under gravity, and hits the screen's entities.
 */
class WireModel extends Entity {
  Point[] points;
  short red;
  short green;
  short blue;
  short rotation;
  Point pointA;
  Point pointB;
  final int unitScale;
  final int[] baseX;
  final int[] baseY;
  final byte[] edgeFrom;
  final byte[] edgeTo;
  /**
   * Enemies whose allied value equals this flag are never hit, so it picks the side; it also
   * halves the launch's vertical speed.
   */
  boolean fromCastle;
  int mode;
  int damage;

  void initModel() {
    this.pointA = new Point();
    this.pointB = new Point();
    this.rotation = 0;
    this.updated = true;
  }

  void draw(Graphics g) {
    if (!this.active) return;

    short i;
    // All ten points are transformed on every draw, whatever the updated flag says.
    for (i = 9; i >= 0; i--) {
      transformPoint(i);
    }
    this.updated = false;

    int viewW = world.host.timer.screen.posX;
    int viewH = world.host.timer.screen.posY;

    g.setColor(red, green, blue);

    int x1, x2, y1, y2;
    for (short eIdx = (short) (edgeFrom.length - 1); eIdx >= 0; eIdx--) {
      byte fromIdx = edgeFrom[eIdx];
      byte toIdx = edgeTo[eIdx];
      this.pointA = points[fromIdx];
      this.pointB = points[toIdx];

      x1 = this.pointA.posX;
      x2 = this.pointB.posX;
      y1 = this.pointA.posY;
      y2 = this.pointB.posY;

      // Skip edges lying wholly beyond one side of the view
      boolean xVisible = (x1 >= 0 || x2 >= 0) && (x1 < viewW || x2 < viewW);
      boolean yVisible = (y1 >= 0 || y2 >= 0) && (y1 < viewH || y2 < viewH);

      if (xVisible && yVisible) {
        g.drawLine(x1, y1, x2, y2);
      }
    }
  }

  /**
   * Transforms a single point of the model using current angle & position.
   */
  void transformPoint(short idx) {
    int lx = this.baseX[idx];
    int ly = this.baseY[idx];
    int rx, ry;

    if (this.rotation == 0) {
      rx = lx;
      ry = ly;
    } else {
      // A zero rotation skips the trig; any other value is offset by 90 degrees and wrapped into
      // 0-359.
      short tempAngle = (short) ((this.rotation + 90) % 360);

      // Rotate the model point by the heading
      int cosA = GameUtil.cosScaled(tempAngle) >> 6;
      int sinA = GameUtil.sinScaled(tempAngle) >> 6;
      rx = GameUtil.fixedMul(sinA, lx) - GameUtil.fixedMul(cosA, ly);
      ry = GameUtil.fixedMul(cosA, lx) + GameUtil.fixedMul(sinA, ly);
    }

    // Convert to screen space
    int screenX = rx + this.position.posX;
    int screenY = ry + this.position.posY;

    // Apply the horizontal view scaling
    int mapPx = GameUtil.fixedMul(screenX, world.host.midlet.controller.viewScale.posX);

    // Store final position
    this.points[idx].posX = GameUtil.fromFixed(mapPx);
    this.points[idx].posY = GameUtil.fromFixed(screenY);
  }

  WireModel(SplashCanvas c) {
    super(c);
    this.unitScale = 2048;
    this.baseX = new int[]{
      0, -unitScale, unitScale, 0, 0,
      -unitScale, unitScale, 0, -unitScale, unitScale
    };
    this.baseY = new int[]{
      -unitScale, unitScale, unitScale, unitScale,
      10240, 12288, 12288, 14336, 16384, 16384
    };
    // The two arrays pair by index: edge k joins point edgeFrom[k] to point edgeTo[k], which gives
    // eight edges.
    this.edgeFrom = new byte[]{0, 1, 2, 3, 4, 4, 7, 7};
    this.edgeTo = new byte[]{1, 2, 0, 7, 5, 6, 8, 9};
    initModel();
    this.points = new Point[10];
    for (int i = 0; i != 10; i++) {
      this.points[i] = new Point();
    }
  }

  void launch(Point startPos, int speed, int launchMode) {
    // Indexed by mode: modes 0, 1 and 3 deal 1 and mode 2 deals 2; a mode outside 0-3 throws.
    byte[] damages = new byte[]{1, 1, 2, 1};
    this.mode = launchMode;

    setPosition(startPos.posX, startPos.posY);
    setScreenSize(3, 3);
    setBounds(-this.halfSize.posX, this.halfSize.posX, -this.halfSize.posY, this.halfSize.posY);

    if (this.mode == 1) {
      this.velocity.posY = 1000;
      this.force.posY = 1000;
      // Mode 1 sets falling to false, so applyVelocity keeps velocity equal to this force: twice
      // the speed across and 1000 down.
      this.velocity.posX= this.force.posX = speed << 1;
      this.falling = false;
    } else {
      this.velocity.posX = speed;
      // For example, speed 96 gives 96/4 = 24, 96*24 = 2304 and 2304/96 = 24, so yJump = -24; with
      // jump = -40 the clamps keep it between -40 and -20, so -24 stands.
      int yJump = -((speed * (speed / 4)) / 96);

      if (yJump > world.host.midlet.controller.jump / 2) {
        yJump = world.host.midlet.controller.jump / 2;
      }
      if (yJump < world.host.midlet.controller.jump) {
        yJump = world.host.midlet.controller.jump;
      }

      if (this.fromCastle == true) {
        this.velocity.posY = yJump;
      } else {
        // Shots not from the castle get twice the vertical launch speed.
        this.velocity.posY = yJump << 1;
      }

      this.force.posY = this.force.posX = 0;
      this.falling = true;
    }

    if (this.mode != 2) {
      this.blue = 0;
      this.green = 0;
      // Every mode other than 2 is drawn black.
      this.red= this.blue;
    } else {
      this.red = 220;
      this.green = 0;
      this.blue = 100;
    }

    this.damage = damages[this.mode];
    updateHeading();
    activate();
  }

  void ai() {
    updateHeading();
  }

  /**
   * The quadrant comes from the velocity signs. The ratio |vy|/length, shifted left by 5, is then
   * matched against sinTable to get a table angle i from 0 to 89. Values at or above entry 0 give
   * 0, values at or below entry 89 give 89, and a value that no pair brackets leaves i at 0.
   */
  void updateHeading() {
    int quadrant;

    int vx = this.velocity.posX;
    int vy = this.velocity.posY;

    if (vx >= 0 && vy >= 0) {
      quadrant = 0;
    } else if (vx >= 0 && vy < 0) {
      quadrant = 90;
    } else if (vx < 0 && vy > 0) {
      quadrant = 180;
    } else {
      quadrant = 270;
    }

    int absVx = GameUtil.abs(vx);
    int absVy = GameUtil.abs(vy);
    int maxComp = GameUtil.approxLength(absVx, absVy);
    // A zero velocity would divide by zero, so the length is forced to 1.
    if (maxComp == 0) {
      maxComp = 1;
    }

    int div = GameUtil.fixedDiv(absVy, maxComp);
    div <<= 5;

    // Find the table angle matching the slope
    short i = 0;
    if (div >= GameUtil.sinTable[0]) {
      i = 0;
    } else if (div > GameUtil.sinTable[89]) {
      for (short step = 0; step != 89; step++) {
        if (GameUtil.sinTable[step] >= div && GameUtil.sinTable[step + 1] <= div) {
          i = step;
          break;
        }
      }
    } else {
      i = 89;
    }

    // In quadrants 90 and 270 the angle is counted from the other axis.
    if (quadrant != 90 && quadrant != 270) {
      this.rotation = (short) (i + quadrant);
    } else {
      this.rotation = (short) (90 - i + quadrant);
    }

    // Quadrants 0 and 90 are mirrored; for example, quadrant 0 with i = 30 gives 30, then 180 - 30
    // = 150.
    if (quadrant < 180) {
      this.rotation = (short) (180 - this.rotation);
    }

    this.updated = true;
  }

  void updateAnimation() {
    int i;
    // Hit tests wait until the screen has its enemy array.
    if (world.enemies == null) return;

    // Dropping below the bottom of the view deactivates the shot; a mode 2 shot explodes there.
    if (this.screenPosition.posY > world.host.timer.screen.posY) {
      this.active = false;
      if (this.mode == 2) {
        explode();
      }
    }

    // Ten entity slots
    for (i = 0; i != 10; i++) {
      // A non-explosive shot damages the first eligible enemy and stops. A mode 2 shot first
      // explodes, widening its bounds, then restarts the scan so the other slots are checked
      // against the blast; every overlapping enemy on that pass takes damage.
      if (world.enemies[i].active && world.enemies[i].allied != this.fromCastle
          && world.enemies[i].life > 0 && collidesWith(world.enemies[i])) {
        if (this.mode != 2) {
          world.enemies[i].hit(this.damage);
          this.active = false;
          return;
        }
        if (this.active) {
          explode();
          this.active = false;
          i = 0;
        } else {
          world.enemies[i].hit(this.damage);
        }
      }
    }
  }

  /**
   * Moves the shot to the ground line at its current screen x and widens its bounds to ±30000 on
   * each axis. The smoke position is copied after the move, so the smoke starts on the ground.
   */
  void explode() {
    int range = 30000;
    setWorldPosition(this.screenPosition.posX, world.host.midlet.controller.groundY);
    setBounds(-range, range, -range, range);

    world.shakeOffset = 16;
    world.host.midlet.controller.vibrate(50, 10, world.now);
    world.smokeActive = true;
    world.smokePos.posX = this.screenPosition.posX;
    world.smokePos.posY = this.screenPosition.posY;
    world.smokeFrame = 29;
    world.smokeStart = world.now;
  }
}
