package unnamed;

/**
 * Something that stands on the map: a party member or a map object. It walks tile by tile, four
 * pixels a tick, plays the animations of its sprite set and shows a balloon above its head.
 * Animation rows of a set: action + direction for standing, four more for walking; animId, when
 * set, plays that row instead.
 */
public abstract class Actor {
    public short tileX;
    public short tileY;
    public short pixelX;
    public short pixelY;
    public byte direction;
    public byte motionState;
    public byte action;
    public byte idleAction;
    public byte animId = -1;
    public byte animMode;
    public int frame;
    public short repeatCount = -1;
    public byte endMode;
    public int spriteId;
    public short[][] path;
    public int pathIndex;
    public byte balloon = -1;
    public short balloonTime = -1;
    public int balloonFrame;
    public boolean visible = true;

    public void setAction(byte action, boolean restart) {
        this.action = action;
        if (restart) {
            frame = 0;
        }
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /** 1 walks on in the facing direction, 0 stops at the next tile; restart starts the animation over. */
    public void setMotion(byte motion, boolean restart) {
        motionState = motion;
        if (restart) {
            frame = 0;
        }
    }

    public void restartMotion() {
        frame = 0;
    }

    public void setAnimation(byte id, byte mode) {
        if (animId != id) {
            frame = 0;
        }
        animId = id;
        animMode = mode;
    }

    public void placeAtTile(short x, short y) {
        tileX = x;
        tileY = y;
        refreshPosition();
    }

    public void refreshPosition() {
        pixelX = (short) (tileX * 16);
        pixelY = (short) (tileY * 16);
    }

    public boolean isAtPixel(int x, int y) {
        return pixelX == x && pixelY == y;
    }

    /** A path of tiles, first along x and then along y, each step with the facing it takes. */
    public void computePathTo(short x, short y) {
        int steps = Math.abs(x - tileX) + Math.abs(y - tileY);
        path = new short[steps][3];
        int cx = tileX;
        int cy = tileY;
        for (int i = 0; i < steps; i++) {
            byte dir;
            if (cx != x) {
                dir = (byte) (x > cx ? 1 : 3);
            } else {
                dir = (byte) (y > cy ? 2 : 0);
            }
            cx += GameData.dirX[dir];
            cy += GameData.dirY[dir];
            path[i][0] = (short) cx;
            path[i][1] = (short) cy;
            path[i][2] = dir;
        }
    }

    public void beginPath() {
        pathIndex = 0;
    }

    /** One tick along the path; a step is done when the tile is reached. */
    public void followPath() {
        int x = path[pathIndex][0] * 16;
        int y = path[pathIndex][1] * 16;
        pixelX += sign(x - pixelX) * Math.min(4, Math.abs(x - pixelX));
        pixelY += sign(y - pixelY) * Math.min(4, Math.abs(y - pixelY));
        if (isAtPixel(x, y)) {
            tileX = path[pathIndex][0];
            tileY = path[pathIndex][1];
            pathIndex++;
        }
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public int animation() {
        return animId >= 0 ? animId : action + direction + (motionState == 1 ? 4 : 0);
    }

    /** One frame of animation, at each draw: repeats are counted at the end of each run; mode 1 holds the last frame once the repeats are used up. */
    public void animate() {
        int count = Engine.loader.frameCount(spriteId, animation());
        if (count > 0) {
            if (frame >= count - 1 && animId >= 0 && animMode == 1 && repeatCount <= 0) {
                frame = count - 1;
            } else if (++frame >= count) {
                frame = 0;
                if (repeatCount > 0) {
                    repeatCount--;
                }
            }
        }
        if (balloon >= 0) {
            balloonFrame = (balloonFrame + 1) % 4;
            if (balloonTime > 0) {
                balloonTime--;
            }
        }
    }

    public void draw() {
        if (!visible) {
            return;
        }
        int x = pixelX - Counters.cameraX;
        int y = pixelY - Counters.cameraY;
        Engine.loader.drawSprite(x, y, spriteId, animation(), frame, false);
        if (balloon >= 0) {
            Engine.loader.drawSprite(x, y - 16, 399, balloon, balloonFrame, false);
        }
        animate();
    }
}
