/*
 * Holds a position, moves it a set distance in fixed-size steps, and draws a four-phase animated
 * marker there through TileSprites. setMotion sets a direction and a distance, setStep sets the
 * amount per update, and each update moves by at most the remaining distance until none is left.
 * AnimatedSprite builds on this class and reuses kind and tick for its own animation state.
 */
import javax.microedition.lcdui.Graphics;

public class Cursor
{

    protected int x;
    protected int y;
    protected int kind;
    protected int direction;
    protected int step;
    protected int remaining;
    protected int tick;

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void update()
    {
        // Clamping to remaining stops exactly on the target: step 4 with remaining 10 moves 4,
        // then 4, then 2.
        int delta = Math.min(step, remaining);
        // Direction 1 decreases y, 2 increases y, 3 decreases x and 4 increases x; 5 to 8 combine
        // these, moving both axes by delta, and any other value leaves the position unchanged.
        switch(direction)
        {
        case 1:
            y -= delta;
            break;

        case 2:
            y += delta;
            break;

        case 3:
            x -= delta;
            break;

        case 4:
            x += delta;
            break;

        case 5:
            y -= delta;
            x -= delta;
            break;

        case 6:
            y -= delta;
            x += delta;
            break;

        case 7:
            y += delta;
            x -= delta;
            break;

        case 8:
            y += delta;
            x += delta;
            break;
        }
        remaining -= delta;
        // Direction 0 marks the motion as finished, so getDirection can be polled; later updates
        // then move nothing.
        if(remaining == 0)
            direction = 0;
    }

    public final void setMotion(int direction, int distance)
    {
        this.direction = direction;
        remaining = distance;
    }

    public final void draw(Graphics g, int screenX, int screenY)
    {
        // Adding 12 passes the centre of the 24-pixel cell, and tick cycles through 0 to 3.
        TileSprites.drawCursor(g, kind, tick, screenX + 12, screenY + 12, 0);
        tick = (tick + 1) % 4;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final int getDirection()
    {
        return direction;
    }

    public final void setStep(int step)
    {
        this.step = step;
    }

    public final void moveTo(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }
}
