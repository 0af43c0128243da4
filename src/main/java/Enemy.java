import javax.microedition.lcdui.Graphics;

class Enemy extends Entity
{

    int kind = 0;
    int life = 0;
    private int state;
    boolean entering;
    boolean selected;
    private int wakeTime;
    private int moveUntil;
    private int pauseUntil;
    private int limit;
    private int timeA;
    private int timeB;
    private int timeC;
    boolean fired;
    boolean visible;
    boolean fresh;
    int count;
    int hits;
    int startTime;
    int pos;
    int cooldown;
    int deadline;
    int nextShot;
    int nextMove;

    Enemy(SplashCanvas canvas)
    {
        super(canvas);
    }

    void spawn(int kind)
    {
        this.kind = kind;
        if(this.kind == 9)
        {
            appear();
        }
        else
        {
            life = world.lifeTable[world.level][kind];
            state = 0;
            if(this.kind < 6)
                reset2();
            else
                enter();
        }
        world.enemyCounts[kind]++;
        refresh();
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

    void tick(int i)
    {
        if(life <= 0)
            return;
        life -= i;
        if(life <= 0)
        {
            setAngle((short)0, 0);
            state = 4;
            wakeTime = world.canvas.timer.clock + 1000;
            if(!fresh)
            {
                world.addGold(world.rewards[kind]);
                world.enemyCounts[kind]--;
            }
            switch(kind)
            {
            case 4: // '\004'
                if(world.bomb.active && world.bomb.heading == 0)
                    world.bomb.active = false;
                break;

            case 9: // '\t'
                if(world.cannonCount > 1)
                    world.cannonCount--;
                else
                    life = 1;
                nextShot = world.gameTime + 200;
                break;

            case 5: // '\005'
                world.canvas.midlet.controller.playTone(70, 100, world.gameTime);
                if(world.progress >= 100)
                {
                    world.inPlay = false;
                    for(int j = 0; j < 2; j++)
                    {
                        world.canvas.repaint();
                        world.canvas.serviceRepaints();
                        world.canvas.timer.clock = 0;
                        do
                            world.canvas.timer.updateClock();
                        while(world.canvas.timer.clock < 2000 + j * 2000);
                        world.finalFlash = true;
                    }

                    world.finalFlash = false;
                    world.backImage = null;
                    world.frontImage = null;
                    System.gc();
                    world.finishLevel();
                }
                break;

            case 7: // '\007'
                for(int k = 1; k != 10 - 1; k++)
                    if(world.enemies[k].selected)
                        world.enemies[k].deselect();

                break;
            }
            if(selected)
            {
                world.enemies[world.targetIndex].hits--;
                world.enemies[world.targetIndex].count -= world.weights[kind];
                if(world.enemies[world.targetIndex].hits == 0)
                    world.enemies[world.targetIndex].setAngle((short)270, world.speeds[kind] << world.canvas.midlet.controller.speed);
            }
        } else
        if(kind == 2)
        {
            pauseUntil = world.canvas.timer.clock + 1500;
            state = 2;
        }
    }

    void select()
    {
        setHeading(0, 0);
        selected = true;
    }

    void deselect()
    {
        setAngle((short)90, world.speeds[kind] << world.canvas.midlet.controller.speed);
        selected = false;
    }

    void draw(Graphics graphics)
    {
        if(world.enemyImages == null || world.enemyImages[kind] == null)
            return;
        if(active)
        {
            int i = state;
            if(kind == 3 || kind == 4)
            {
                if(state <= 2)
                    i = 0;
                else
                if(state == 3)
                    i = 1;
                else
                    i = 2;
            }
            int j = screenPos.posX - (world.frameWidths[kind] >> 1);
            int k = screenPos.posY - world.enemyImages[kind].getHeight();
            graphics.setClip(j, k, world.frameWidths[kind], world.enemyImages[kind].getHeight());
            graphics.clipRect(0, 0, world.canvas.getWidth(), world.canvas.midlet.controller.hudY);
            graphics.drawImage(world.enemyImages[kind], (screenPos.posX - (world.frameWidths[kind] >> 1)) - state * world.frameWidths[kind], screenPos.posY, 36);
        }
    }

    void reset2()
    {
        state = 0;
        fresh = false;
        moveUntil = 0;
        pauseUntil = 0;
        selected = false;
        int i1 = world.canvas.timer.screen.posX;
        limit = GameUtil.toFixed(i1 * (100 - world.stopPercents[kind])) / 100;
        int i;
        int j;
        int k;
        int l;
        switch(kind)
        {
        case 0: // '\0'
            i = 20 + world.canvas.timer.randomInt(GameUtil.fromFixed(world.canvas.midlet.controller.hudX / 2));
            j = world.canvas.midlet.controller.hudY + world.enemyImages[kind].getHeight();
            k = 0;
            l = world.progress / 10 + 10 << world.canvas.midlet.controller.speed;
            entering = true;
            break;

        case 3: // '\003'
            state = 4;
            // fall through

        case 4: // '\004'
            i = 20 + world.canvas.timer.randomInt(GameUtil.fromFixed(world.canvas.midlet.controller.hudX / 2));
            j = world.canvas.midlet.controller.hudY;
            k = 0;
            timeB = timeA = world.canvas.timer.clock + 7000;
            timeC = world.canvas.timer.clock + 1000;
            l = 0;
            entering = true;
            break;

        case 5: // '\005'
            timeB = timeA = world.canvas.timer.clock + 7000;
            // fall through

        default:
            i = -10;
            j = world.canvas.midlet.controller.hudY;
            k = 90;
            l = world.speeds[kind] << world.canvas.midlet.controller.speed;
            entering = false;
            break;
        }
        setWorldPosition(i, j);
        setAngle((short)k, l);
        setScreenSize(world.enemyImages[kind].getWidth() / 5, world.enemyImages[kind].getHeight());
        setBounds(-(size.posX * 2 / 3), size.posX / 3, -size.posY * 2 / 4, 0);
        world.walkerCount++;
    }

    void advance()
    {
        int i = world.canvas.timer.clock;
        if(life > 0)
        {
            if(entering)
            {
                applyVelocity();
                switch(kind)
                {
                case 0: // '\0'
                    if(GameUtil.fromFixed(position.posY) <= world.canvas.midlet.controller.hudY)
                    {
                        setWorldPosition(GameUtil.fromFixed(position.posX), world.canvas.midlet.controller.hudY);
                        setAngle((short)90, world.speeds[kind] << world.canvas.midlet.controller.speed);
                        entering = false;
                    }
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    if(i > timeC)
                    {
                        entering = false;
                        timeB = timeA = i + world.fireIntervals[kind];
                    }
                    break;
                }
            }
            else
            if(moveUntil == 0)
            {
                if(pauseUntil < i)
                {
                    applyVelocity();
                    if(!selected)
                        state = i >> 7 & 1;

                    if(position.posX > limit)
                    {
                        setAngle((short)0, 0);
                        state = 0;
                    }
                    if(position.posX + halfSize.posX >= world.canvas.midlet.controller.hudX)
                    {
                        setAngle((short)0, 0);
                        moveUntil = i + world.actionIntervals[kind];
                        state = 0;
                    }
                }
            } else
            if(pauseUntil < i)
            {
                int j = i - moveUntil;
                j >>= 7;
                if(j >= 0)
                {
                    if(j > 1)
                    {
                        moveUntil = i + world.actionIntervals[kind];
                        world.applyDamage(world.damageTable[world.level][kind]);
                        state = 0;
                    } else
                    {
                        state = 2 + j;
                    }
                }
            }
            if(world.fireIntervals[kind] > 0)
            {
                if(timeA < i)
                {
                    Point point = new Point();
                    point.posX = position.posX + GameUtil.toFixed((int)world.shotOffsetX[kind]);
                    point.posY = position.posY + GameUtil.toFixed((int)world.shotOffsetY[kind]);
                    pauseUntil = i + 800;
                    timeB = i + 500;
                    timeA = i + 1000;
                    state = 2;
                    timeB = i + 200;
                    if(kind == 4)
                    {
                        world.spawnShot(point, 0, (short)90);
                        timeB = i + 750;
                        state = 3;
                    }
                }
                if(timeB < world.canvas.timer.clock)
                {
                    Point point1 = new Point();
                    point1.posX = position.posX + GameUtil.toFixed((int)world.shotOffsetX[kind]);
                    point1.posY = position.posY + GameUtil.toFixed((int)world.shotOffsetY[kind]);
                    state = 3;
                    int k = world.canvas.midlet.controller.hudX;
                    switch(kind)
                    {
                    case 3: // '\003'
                        int baseX = world.attackerCount <= 0 || position.posX >= (world.enemies[world.targetIndex].position.posX - 20000) ? world.canvas.midlet.controller.hudX + 30000 : world.enemies[world.targetIndex].position.posX + world.enemies[world.targetIndex].velocity.posX * 200;
                        int spread = 1;
                        int aimX = (baseX + world.canvas.timer.randomInt(spread)) - spread / 2;
                        world.spawnProjectile(point1, false, aimX, 0);
                        break;

                    case 5: // '\005'
                        state = 3;
                        pauseUntil = i + 300;
                        world.spawnShot(point1, 80, (short)90);
                        break;

                    case 4: // '\004'
                        world.bomb.setAngle((short)90, 50 << world.canvas.midlet.controller.speed);
                        break;
                    }
                    timeB = timeA = i + world.fireIntervals[kind];
                }
            }
        }
        else if(wakeTime < i)
        {
            active = false;
            world.walkerCount--;
        }
    }

    void enter()
    {
        world.attackerCount++;
        fresh = true;
        life = 1;
        fired = false;
        visible = false;
        count = 0;
        hits = 0;
        pos = -1;
        setPosition(world.canvas.timer.delta.posX + size.posX, GameUtil.toFixed(world.canvas.midlet.controller.hudY));
        setAngle((short)270, world.speeds[kind] << world.canvas.midlet.controller.speed);
        setScreenSize(world.frameWidths[kind], world.enemyImages[kind].getHeight());
        int i = world.canvas.timer.clock;
        if(kind == 7)
            setBounds(-halfSize.posX / 2, halfSize.posX / 2, -size.posY, 0);
        else
            setBounds(-halfSize.posX / 2, halfSize.posX / 2, -size.posY, 0);
        switch(kind)
        {
        case 8: // '\b'
            deadline = i + 20000;
            break;
        }
    }

    void attack()
    {
        int i = world.canvas.timer.clock;
        if(life > 0)
        {
            if(!fired)
            {
                applyVelocity();
                if(heading > 0)
                    state = i >> 7 & 1;
                if(position.posX + halfSize.posX < 0)
                    active = false;
                if(kind == 7 && moving && position.posX < (world.canvas.timer.delta.posX * 2) / 3)
                    setAngle((short)0, 0);
                if(state == 2 && cooldown < i)
                    setAngle((short)270, world.speeds[kind] << world.canvas.midlet.controller.speed);
                for(int j = 1; j != 10; j++)
                    if(world.enemies[j].active && world.enemies[j].life > 0 && !world.enemies[j].fresh && collidesWith(world.enemies[j]))
                        switch(kind)
                        {
                        case 6: // '\006'
                            if(!fired)
                            {
                                startTime = i;
                                fired = true;
                                setBounds(-size.posX, size.posX, -size.posX, 0);
                                world.shakeTime = 16;
                                world.canvas.midlet.controller.playTone(30, 100, world.gameTime);
                                // restarts the scan from the first slot
                                j = -1;
                            } else
                            {
                                world.enemies[j].tick(4);
                            }
                            break;

                        case 8: // '\b'
                            if(state == 0)
                            {
                                setAngle((short)0, 0);
                                state = 3;
                                cooldown = i + 100;
                            } else
                            {
                                byte damage[] = {
                                    1, 1, 1, 1, 1, 0
                                };
                                if(cooldown < i && state == 3)
                                {
                                    cooldown = i + 200;
                                    state = 2;
                                    world.enemies[j].tick(damage[world.enemies[j].kind]);
                                }
                            }
                            break;

                        case 7: // '\007'
                            if(world.enemies[j].moving && world.enemies[j].kind < 3)
                            {
                                if(hits >= 0)
                                {
                                    setAngle((short)0, 0);
                                    state = 0;
                                }
                                if(!world.enemies[j].entering)
                                {
                                    count += world.weights[world.enemies[j].kind];
                                    if(count >= 3)
                                    {
                                        for(int k = 1; k != 10; k++)
                                        {
                                            if(world.enemies[k].active && world.enemies[k].selected)
                                                world.enemies[k].deselect();
                                        }

                                        tick(1);
                                        wakeTime = i + 1500;
                                        break;
                                    }
                                    world.enemies[j].select();
                                    hits++;
                                }
                            }
                            break;

                        default:
                            break;
                        }

                return;
            }
            state = 2 + (i - startTime) / 200;
            if(state >= 4)
            {
                world.attackerCount--;
                active = false;
            }
        } else if(wakeTime <= i)
        {
            world.attackerCount--;
            active = false;
        }
    }

    void appear()
    {
        state = 0;
        setWorldPosition(world.canvas.midlet.controller.iconX, world.canvas.midlet.controller.iconY);
        setBounds(-5000, 5000, -15000, 0);
        nextMove = world.canvas.timer.clock;
        fresh = true;
        life = 2;
    }

    void recover()
    {
        if(state != 0 && nextShot < world.canvas.timer.clock)
            state = 0;
    }

    void fire()
    {
        int i = 0;
        if(world.inPlay && world.bonusLevel <= 3)
            i = world.bonusLevel;
        if(nextMove < world.canvas.timer.clock)
        {
            Point point = new Point();
            point.posX = position.posX - 20572 + 12000;
            point.posY = position.posY - 26560 + 12000;
            int j = world.targetX - 7000;
            world.spawnProjectile(point, true, j, i);
            j -= 8000;
            state = 1;
            nextShot = world.canvas.timer.clock + 300;
            if(world.cannonCount > 0)
                nextMove = world.canvas.timer.clock + 1000 / world.cannonCount;
        }
    }
}
