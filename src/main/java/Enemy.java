/*
 * Runs every unit on the field from one class, choosing its behaviour by kind. Kinds below 6 are
 * attackers that walk or drop in toward the wall on the right, strike it and may shoot. Kinds 6 to
 * 8 are allies that enter past the right edge and walk left to block, bite or blow up attackers.
 * Kind 9 is the archer set at the castle, which shoots arrows on demand. spawn sets a unit up, and
 * update runs the matching per-tick routine against the shared timer clock. state doubles as the
 * sprite frame that draw cuts from a strip, and hit handles damage, rewards and what each death
 * sets off.
 */
import javax.microedition.lcdui.Graphics;

class Enemy extends Entity
{

    int kind = 0;
    int life = 0;
    /**
     * Sprite frame and phase at once: 0 and 1 alternate while walking, 2 and 3 are strike or shot
     * poses, and hit sets 4 on death.
     */
    private int state;
    boolean entering;
    boolean blocked;
    /**
     * Timer-clock time after which a dead unit is switched off by advance or attack.
     */
    private int removeAt;
    /**
     * Zero while an attacker is still walking; once it reaches the wall, the clock time of its
     * next strike.
     */
    private int attackAt;
    /**
     * Until this clock time an attacker neither walks nor strikes; shots and non-lethal hits on
     * kind 2 set it.
     */
    private int pauseUntil;
    /**
     * Fixed-point x at which an attacker stops walking, computed in enterAttacker.
     */
    private int stopX;
    /**
     * aimTime starts a shot's wind-up and shootTime releases it; each release moves both one fire
     * interval ahead.
     */
    private int aimTime;
    private int shootTime;
    /**
     * End of the one-second entry phase of kinds 3 and 4.
     */
    private int enterUntil;
    boolean fired;
    boolean visible;
    /**
     * True for allies and the archer; allied deaths give no reward, and ally scans skip allied
     * units.
     */
    boolean allied;
    /**
     * Summed unitWeights of the attackers a kind 7 ally has stopped, with blockCount as their
     * number; a weight of 3 releases them all and kills the ally.
     */
    int blockWeight;
    int blockCount;
    /**
     * Clock time a kind 6 ally went off; its explosion frames are timed from it.
     */
    int explodeTime;
    int pos;
    int cooldown;
    int deadline;
    /**
     * Time until which the archer keeps its shot or hit frame before recover puts it back to frame
     * 0.
     */
    int shotPoseUntil;
    int nextFire;

    Enemy(SplashCanvas canvas)
    {
        super(canvas);
    }

    /**
     * Kind 9 only gets the archer setup in appear. Other kinds take their life from lifeTable for
     * the current difficulty and enter as attackers (below 6) or allies. unitCounts rises for
     * every kind here, but hit lowers it only for non-allied deaths.
     */
    void spawn(int kind)
    {
        this.kind = kind;
        if(this.kind == 9)
        {
            appear();
        }
        else
        {
            life = world.lifeTable[world.difficultyMode][kind];
            state = 0;
            if(this.kind < 6)
                enterAttacker();
            else
                enterAlly();
        }
        world.unitCounts[kind]++;
        activate();
    }

    void update()
    {
        if(!active)
        {
            return;
        }
        if(kind < 6)
            advance();
        else
        if(kind != 9)
            attack();
        else
            recover();
    }

    /**
     * Damage to a unit already at zero life is ignored, so each kill is rewarded and counted once.
     * The killing hit stops the unit, shows frame 4 and schedules its removal one second later.
     */
    void hit(int damage)
    {
        if(life <= 0)
            return;
        life -= damage;
        if(life <= 0)
        {
            setAngle((short)0, 0);
            state = 4;
            removeAt = world.host.timer.clock + 1000;
            if(!allied)
            {
                world.addGold(world.unitRewards[kind]);
                world.unitCounts[kind]--;
            }
            switch(kind)
            {
            // Kind 4 prepares the shared world.projectile during its wind-up and launches it
            // later; when it dies, an active projectile with heading 0 is switched off.
            case 4:
                if(world.projectile.active && world.projectile.heading == 0)
                    world.projectile.active = false;
                break;

            case 9:
                // While more than one archer remains the count drops; for the last one life is set
                // back to 1, so later hits run this path again. Either way the hit frame shows for
                // 200 ms before recover clears it.
                if(world.archerCount > 1)
                    world.archerCount--;
                else
                    life = 1;
                shotPoseUntil = world.now + 200;
                break;

            case 5:
                world.host.midlet.controller.vibrate(70, 100, world.now);
                // From day 100 on, killing kind 5 runs a blocking end sequence. Each pass repaints
                // at once, sets timer.clock to 0 and busy-waits: first 2000 ms without showEnd,
                // then 4000 ms with it set. After that the images are dropped and the day ends.
                if(world.day >= 100)
                {
                    world.powerupActive = false;
                    for(int j = 0; j < 2; j++)
                    {
                        world.host.repaint();
                        world.host.serviceRepaints();
                        world.host.timer.clock = 0;
                        do
                            world.host.timer.updateClock();
                        while(world.host.timer.clock < 2000 + j * 2000);
                        world.showEnd = true;
                    }

                    world.showEnd = false;
                    world.bgImage = null;
                    world.specialsImage = null;
                    System.gc();
                    world.endDay();
                }
                break;

            case 7:
                // Kind 7's death releases every blocked unit in slots 1 to 8.
                for(int k = 1; k != 10 - 1; k++)
                    if(world.enemies[k].blocked)
                        world.enemies[k].unblock();

                break;
            }
            // A blocked attacker counts against the ally in allySlot; when that ally's last
            // blocked unit dies, it walks again at angle 270.
            if(blocked)
            {
                world.enemies[world.allySlot].blockCount--;
                world.enemies[world.allySlot].blockWeight -= world.unitWeights[kind];
                if(world.enemies[world.allySlot].blockCount == 0)
                    world.enemies[world.allySlot].setAngle((short)270, world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift);
            }
        } else
        if(kind == 2)
        {
            // A non-lethal hit on kind 2 freezes it on frame 2 for 1500 ms.
            pauseUntil = world.host.timer.clock + 1500;
            state = 2;
        }
    }

    void block()
    {
        // Stops the unit and marks it, so advance no longer changes its walk frame and hit reports
        // its death to the blocking ally.
        setHeading(0, 0);
        blocked = true;
    }

    /**
     * Resumes walking toward the wall at angle 90 at the kind's base speed.
     */
    void unblock()
    {
        setAngle((short)90, world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift);
        blocked = false;
    }

    void draw(Graphics graphics)
    {
        // Nothing is drawn until the sprites for this kind are loaded.
        if(world.sprites == null || world.sprites[kind] == null)
            return;
        if(active)
        {
            int frame = state;
            // Kinds 3 and 4 have three frames: states 0 to 2 show frame 0, state 3 shows frame 1
            // and state 4 shows frame 2.
            if(kind == 3 || kind == 4)
            {
                if(state <= 2)
                    frame = 0;
                else
                if(state == 3)
                    frame = 1;
                else
                    frame = 2;
            }
            // The sheet is a horizontal strip. The clip keeps one frame-wide box whose bottom is
            // the unit's y, and the strip is drawn shifted left by frame widths so the chosen
            // frame lands in it. The second clip also cuts off anything at or below groundY.
            int left = screenPosition.posX - (world.frameWidths[kind] >> 1);
            int top = screenPosition.posY - world.sprites[kind].getHeight();
            graphics.setClip(left, top, world.frameWidths[kind], world.sprites[kind].getHeight());
            graphics.clipRect(0, 0, world.host.getWidth(), world.host.midlet.controller.groundY);
            graphics.drawImage(world.sprites[kind], left - frame * world.frameWidths[kind], screenPosition.posY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Resets timers and flags, then places the attacker by kind and raises attackerCount.
     */
    void enterAttacker()
    {
        state = 0;
        allied = false;
        attackAt = 0;
        pauseUntil = 0;
        blocked = false;
        int screenWidth = world.host.timer.screen.posX;
        // stopX lies stopPercents of the screen width in from the right edge. With a 200-pixel
        // screen and stopPercents 25, toFixed(200 * 75) / 100 = 153600, which is 150 pixels in
        // fixed point.
        stopX = GameUtil.toFixed(screenWidth * (100 - world.stopPercents[kind])) / 100;
        int x;
        int y;
        int angle;
        int speed;
        switch(kind)
        {
        // Kind 0 starts below the ground at a random x from 20 up to half the wall's pixel x, and
        // moves at angle 0 until advance sees it reach groundY. Its speed grows with the day: day
        // 25 gives (2 + 10) << 3 = 96 with fixedShift 3.
        case 0:
            x = 20 + world.host.timer.randomInt(GameUtil.fromFixed(world.host.midlet.controller.wallX / 2));
            y = world.host.midlet.controller.groundY + world.sprites[kind].getHeight();
            angle = 0;
            speed = world.day / 10 + 10 << world.host.midlet.controller.fixedShift;
            entering = true;
            break;

        // Kind 3 also starts on state 4 (its third frame), then shares kind 4's setup: on the
        // ground, not moving, in entry for one second, with a first shot scheduled 7 s ahead.
        case 3:
            state = 4;
            // fall through

        case 4:
            x = 20 + world.host.timer.randomInt(GameUtil.fromFixed(world.host.midlet.controller.wallX / 2));
            y = world.host.midlet.controller.groundY;
            angle = 0;
            shootTime = aimTime = world.host.timer.clock + 7000;
            enterUntil = world.host.timer.clock + 1000;
            speed = 0;
            entering = true;
            break;

        // Kind 5 gets its shot times, then walks in like the default kinds.
        case 5:
            shootTime = aimTime = world.host.timer.clock + 7000;
            // fall through

        default:
            // Walking kinds start just off the left edge and head right at angle 90.
            x = -10;
            y = world.host.midlet.controller.groundY;
            angle = 90;
            speed = world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift;
            entering = false;
            break;
        }
        setWorldPosition(x, y);
        setAngle((short)angle, speed);
        // Attacker sheets hold five frames across, so one frame is a fifth of the image width.
        setScreenSize(world.sprites[kind].getWidth() / 5, world.sprites[kind].getHeight());
        setBounds(-(screenSize.posX * 2 / 3), screenSize.posX / 3, -screenSize.posY * 2 / 4, 0);
        world.attackerCount++;
    }

    /**
     * Per-tick attacker logic: entry, walking to stopX or the wall, striking the wall, and firing
     * for kinds with a fire interval. A dead attacker only waits for removeAt.
     */
    void advance()
    {
        int clock = world.host.timer.clock;
        if(life > 0)
        {
            if(entering)
            {
                applyVelocity();
                switch(kind)
                {
                case 0:
                    // Kind 0 lands when it reaches groundY, snaps onto it and turns to walk right.
                    if(GameUtil.fromFixed(position.posY) <= world.host.midlet.controller.groundY)
                    {
                        setWorldPosition(GameUtil.fromFixed(position.posX), world.host.midlet.controller.groundY);
                        setAngle((short)90, world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift);
                        entering = false;
                    }
                    break;

                case 3:
                case 4:
                    // After the entry second, kinds 3 and 4 move their first shot to one fire
                    // interval ahead.
                    if(clock > enterUntil)
                    {
                        entering = false;
                        shootTime = aimTime = clock + world.fireIntervals[kind];
                    }
                    break;
                }
            }
            else
            if(attackAt == 0)
            {
                if(pauseUntil < clock)
                {
                    applyVelocity();
                    // Walk frames alternate between 0 and 1 every 128 ms; a blocked unit keeps its
                    // frame.
                    if(!blocked)
                        state = clock >> 7 & 1;

                    if(position.posX > stopX)
                    {
                        setAngle((short)0, 0);
                        state = 0;
                    }
                    // Touching the wall ends walking and schedules the first strike one attack
                    // interval later.
                    if(position.posX + halfSize.posX >= world.host.midlet.controller.wallX)
                    {
                        setAngle((short)0, 0);
                        attackAt = clock + world.attackIntervals[kind];
                        state = 0;
                    }
                }
            } else
            if(pauseUntil < clock)
            {
                // phase counts 128 ms steps since attackAt and stays negative before it, since the
                // shift keeps the sign. With attackAt 5000, clock 5100 gives phase 0 and frame 2,
                // and 5200 gives frame 3. At 5300 phase is 2, which deals damageTable damage and
                // schedules the next strike.
                int phase = clock - attackAt;
                phase >>= 7;
                if(phase >= 0)
                {
                    if(phase > 1)
                    {
                        attackAt = clock + world.attackIntervals[kind];
                        world.takeDamage(world.damageTable[world.difficultyMode][kind]);
                        state = 0;
                    } else
                    {
                        state = 2 + phase;
                    }
                }
            }
            // Shots take two steps. When aimTime passes, the unit pauses 800 ms on frame 2 and
            // sets the release 200 ms ahead. When shootTime passes it fires, and both times move
            // one fire interval on, replacing the 1000 ms aimTime set here.
            if(world.fireIntervals[kind] > 0)
            {
                if(aimTime < clock)
                {
                    Point point = new Point();
                    point.posX = position.posX + GameUtil.toFixed(world.shotOffsetX[kind]);
                    point.posY = position.posY + GameUtil.toFixed(world.shotOffsetY[kind]);
                    pauseUntil = clock + 800;
                    aimTime = clock + 1000;
                    state = 2;
                    shootTime = clock + 200;
                    // Kind 4 creates the shared projectile at once and releases it after 750 ms
                    // instead of 200.
                    if(kind == 4)
                    {
                        world.fireProjectile(point, 0, (short)90);
                        shootTime = clock + 750;
                        state = 3;
                    }
                }
                if(shootTime < world.host.timer.clock)
                {
                    Point point1 = new Point();
                    point1.posX = position.posX + GameUtil.toFixed(world.shotOffsetX[kind]);
                    point1.posY = position.posY + GameUtil.toFixed(world.shotOffsetY[kind]);
                    state = 3;
                    switch(kind)
                    {
                    case 3:
                        // Kind 3 aims beyond the wall unless an ally exists and this unit is more
                        // than 20000 fixed units left of the ally in allySlot. In that case it
                        // aims where the ally will be after 200 of its velocity steps. With a
                        // spread of 1, randomInt returns 0 and spread / 2 is 0, so aimX equals
                        // baseX.
                        int baseX = world.allyCount <= 0 || position.posX >= (world.enemies[world.allySlot].position.posX - 20000) ? world.host.midlet.controller.wallX + 30000 : world.enemies[world.allySlot].position.posX + world.enemies[world.allySlot].velocity.posX * 200;
                        int spread = 1;
                        int aimX = (baseX + world.host.timer.randomInt(spread)) - spread / 2;
                        world.launchArrow(point1, false, aimX, 0);
                        break;

                    case 5:
                        state = 3;
                        pauseUntil = clock + 300;
                        world.fireProjectile(point1, 80, (short)90);
                        break;

                    case 4:
                        // Kind 4 launches the projectile it has held since its wind-up at angle
                        // 90.
                        world.projectile.setAngle((short)90, 50 << world.host.midlet.controller.fixedShift);
                        break;
                    }
                    shootTime = aimTime = clock + world.fireIntervals[kind];
                }
            }
        }
        else if(removeAt < clock)
        {
            // A dead attacker is switched off once removeAt passes.
            active = false;
            world.attackerCount--;
        }
    }

    /**
     * Allies always get one life and start just past the right edge, moving left at angle 270;
     * kind 8 also gets a deadline 20 s ahead.
     */
    void enterAlly()
    {
        world.allyCount++;
        allied = true;
        life = 1;
        fired = false;
        visible = false;
        blockWeight = 0;
        blockCount = 0;
        pos = -1;
        setPosition(world.host.timer.fixedScreen.posX + screenSize.posX, GameUtil.toFixed(world.host.midlet.controller.groundY));
        setAngle((short)270, world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift);
        setScreenSize(world.frameWidths[kind], world.sprites[kind].getHeight());
        int clock = world.host.timer.clock;
        setBounds(-halfSize.posX / 2, halfSize.posX / 2, -screenSize.posY, 0);
        switch(kind)
        {
        case 8:
            deadline = clock + 20000;
            break;
        }
    }

    /**
     * Per-tick ally logic. Until a kind 6 ally fires, it walks and scans slots 1 to 9 for live
     * attackers it overlaps; after firing it only plays the explosion.
     */
    void attack()
    {
        int clock = world.host.timer.clock;
        if(life > 0)
        {
            if(!fired)
            {
                applyVelocity();
                // Walk frames play only while heading is above 0.
                if(heading > 0)
                    state = clock >> 7 & 1;
                // Walking out past the left edge switches the ally off.
                if(position.posX + halfSize.posX < 0)
                    active = false;
                // Kind 7 halts once it is inside the left two thirds of the screen.
                if(kind == 7 && moving && position.posX < (world.host.timer.fixedScreen.posX * 2) / 3)
                    setAngle((short)0, 0);
                // Kind 8 walks on again once its strike cooldown has passed.
                if(state == 2 && cooldown < clock)
                    setAngle((short)270, world.unitSpeeds[kind] << world.host.midlet.controller.fixedShift);
                for(int j = 1; j != 10; j++)
                    if(world.enemies[j].active && world.enemies[j].life > 0 && !world.enemies[j].allied && collidesWith(world.enemies[j]))
                        switch(kind)
                        {
                        // The first overlap sets kind 6 off. It widens its box to a frame width on
                        // each side and above, shakes the screen and vibrates. It then rescans, so
                        // every overlapping attacker takes 4 damage in the else branch.
                        case 6:
                            if(!fired)
                            {
                                explodeTime = clock;
                                fired = true;
                                setBounds(-screenSize.posX, screenSize.posX, -screenSize.posX, 0);
                                world.shakeOffset = 16;
                                world.host.midlet.controller.vibrate(30, 100, world.now);
                                // restarts the scan from the first slot
                                j = -1;
                            } else
                            {
                                world.enemies[j].hit(4);
                            }
                            break;

                        // At first contact, while on state 0, kind 8 stops on frame 3 for 100 ms.
                        // The next overlap bites once, sets frame 2 and a 200 ms cooldown, after
                        // which the code above sets it walking. Damage depends on the target's
                        // kind: 1 for kinds 0 to 4 and 0 for kind 5. Only kinds 0 to 5 are
                        // non-allied, so the index stays in range.
                        case 8:
                            if(state == 0)
                            {
                                setAngle((short)0, 0);
                                state = 3;
                                cooldown = clock + 100;
                            } else
                            {
                                byte damage[] = {
                                    1, 1, 1, 1, 1, 0
                                };
                                if(cooldown < clock && state == 3)
                                {
                                    cooldown = clock + 200;
                                    state = 2;
                                    world.enemies[j].hit(damage[world.enemies[j].kind]);
                                }
                            }
                            break;

                        // Kind 7 only stops moving attackers of kinds 0 to 2. Each one that has
                        // finished entering adds its unitWeights entry. If the total reaches 3,
                        // every blocked unit is released and the ally dies through hit(1), removed
                        // 1500 ms later; otherwise the attacker is blocked and counted. For
                        // example, weights 1 and 2 reach 3 on the second attacker.
                        case 7:
                            if(world.enemies[j].moving && world.enemies[j].kind < 3)
                            {
                                if(blockCount >= 0)
                                {
                                    setAngle((short)0, 0);
                                    state = 0;
                                }
                                if(!world.enemies[j].entering)
                                {
                                    blockWeight += world.unitWeights[world.enemies[j].kind];
                                    if(blockWeight >= 3)
                                    {
                                        for(int k = 1; k != 10; k++)
                                        {
                                            if(world.enemies[k].active && world.enemies[k].blocked)
                                                world.enemies[k].unblock();
                                        }

                                        hit(1);
                                        removeAt = clock + 1500;
                                        break;
                                    }
                                    world.enemies[j].block();
                                    blockCount++;
                                }
                            }
                            break;

                        default:
                            break;
                        }

                return;
            }
            // After firing, frames 2 and 3 show for 200 ms each from explodeTime: 250 ms later
            // gives state 3. At 400 ms state reaches 4 and the ally is removed.
            state = 2 + (clock - explodeTime) / 200;
            if(state >= 4)
            {
                world.allyCount--;
                active = false;
            }
        } else if(removeAt <= clock)
        {
            // A dead ally goes once removeAt passes.
            world.allyCount--;
            active = false;
        }
    }

    /**
     * Places the archer at the castle, allied, with two lives and ready to fire at once.
     */
    void appear()
    {
        state = 0;
        setWorldPosition(world.host.midlet.controller.castleX, world.host.midlet.controller.castleY);
        setBounds(-5000, 5000, -15000, 0);
        nextFire = world.host.timer.clock;
        allied = true;
        life = 2;
    }

    /**
     * Returns the archer to frame 0 once its shot or hit pose has run out.
     */
    void recover()
    {
        if(state != 0 && shotPoseUntil < world.host.timer.clock)
            state = 0;
    }

    /**
     * Shoots an arrow toward the crosshair when the rate limit allows. The powerup type is passed
     * as the arrow mode only for an active powerup of type 3 or below. The interval is 1000 ms
     * split over the archers, so 2 archers allow one shot per 500 ms; the guard avoids dividing by
     * zero.
     */
    void fire()
    {
        int mode = 0;
        if(world.powerupActive && world.powerupType <= 3)
            mode = world.powerupType;
        if(nextFire < world.host.timer.clock)
        {
            Point point = new Point();
            point.posX = position.posX - 20572 + 12000;
            point.posY = position.posY - 26560 + 12000;
            int aimX = world.crosshairX - 7000;
            world.launchArrow(point, true, aimX, mode);
            state = 1;
            shotPoseUntil = world.host.timer.clock + 300;
            if(world.archerCount > 0)
                nextFire = world.host.timer.clock + 1000 / world.archerCount;
        }
    }
}
