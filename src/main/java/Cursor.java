import javax.microedition.lcdui.Graphics;

public class Cursor
{

    protected int x;
    protected int y;
    protected int kind;
    protected int mode;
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
        int delta = Math.min(step, remaining);
        switch(mode)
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
        if(remaining == 0)
            mode = 0;
    }

    public final void setMotion(int mode, int distance)
    {
        this.mode = mode;
        remaining = distance;
    }

    public final void draw(Graphics g, int screenX, int screenY)
    {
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

    public final int getMode()
    {
        return mode;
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
