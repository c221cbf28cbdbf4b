/*
 * Draws a unit as one 24x24 cell cut from one of 19 shared sprite sheets, picking a frame sequence
 * from the inherited kind field and the facing. loadImages must run before any draw, since it
 * fills the static table with a normal image and an enemy image for each sheet. Each draw call
 * both paints the current frame and advances the tick and frame counters, so animation speed
 * follows the draw rate. A one-shot sequence ends with tick at -1, which restartIfDone turns back
 * into action 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Cursor
{

    protected int sheetIndex;
    /**
     * Maps the type index given to the constructor to a sheet number from 0 to 18; with 34
     * entries, type indices run from 0 to 33.
     */
    public static final int sheetIndices[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 18, 8, 9, 6, 10, 11, 12, 9, 13, 14, 13, 13,
        13, 17, 14, 13, 13, 6, 15, 7, 16, 10, 14, 13, 17, 18
    };
    private static Image sheetImages[];
    /**
     * Rows come in groups of four, one per facing, so a row is found as animIndex * 4 + facing;
     * element 0 flags a looping sequence and the rest are packed frame bytes.
     */
    private static final byte STATE_DATA[][] = {
{
            1, 50, 54, 58
        }, {
            1, 48, 52, 56
        }, {
            1, -79, -75, -71
        }, {
            1, 49, 53, 57
        }, {
            0, 50, 54, 51, 55
        }, {
            0, 48, 52, 62, 61
        }, {
            0, -79, -75, -65, -69
        }, {
            0, 49, 53, 63, 59
        }, {
            0, 50, 54, 58, 50, 54, 58
        }, {
            0, 48, 52, 56, 48, 52, 56
        }, {
            0, -79, -75, -71, -79, -75, -71
        }, {
            0, 49, 53, 57, 49, 53, 57
        }, {
            1, 60, 60, 60
        }, {
            1, 60, 60, 60
        }, {
            1, 60, 60, 60
        }, {
            1, 60, 60, 60
        }
    };
    protected int frame;
    protected int facing;
    protected boolean enemy;
    protected int id;

    public static void loadImages()
    {
        // Images load only once; later calls keep the existing table.
        if(sheetImages == null)
        {
            sheetImages = new Image[MAX_IMAGES];
            // AVAILABLE_FRAMES has its low 19 bits set, so every sheet passes the test; sheet i is
            // read from resource 14 + i.
            for(int i = 0; i < 19; i++)
                if((AVAILABLE_FRAMES & 1 << i) != 0)
                {
                    byte imageData[] = GameScreen.loadResource(14 + i);
                    sheetImages[i * 2] = GameScreen.createImage(imageData);
                    // Slot i * 2 holds the plain image and slot i * 2 + 1 the enemy image; the
                    // listed sheets get a recolored copy, while the others share one Image object
                    // in both slots.
                    switch(i)
                    {
                    case 6:
                    case 7:
                    case 10:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        sheetImages[i * 2 + 1] = GameScreen.recolorImage(imageData);
                        break;

                    default:
                        sheetImages[i * 2 + 1] = sheetImages[i * 2];
                        break;
                    }
                }
        }
    }

    public AnimatedSprite(int animState, int typeIndex, int facing, boolean enemy)
    {
        kind = animState;
        this.id = typeIndex;
        // Facing arrives as 1 to 4 and is kept 0-based so it can pick a row within a group of
        // four; getFacing adds the 1 back.
        this.facing = facing - 1;
        sheetIndex = sheetIndices[this.id];
        this.enemy = enemy;
    }

    public AnimatedSprite()
    {
    }

    public final void restartIfDone()
    {
        // Only draw sets a negative tick, once a non-looping sequence has shown its last frame.
        if(tick < 0)
            setAction(0);
    }

    public final void setAction(int animState)
    {
        kind = animState;
        // Resetting both counters starts the new sequence from its first frame.
        tick = 0;
        frame = 0;
    }

    public final void setFacing(int facing)
    {
        this.facing = facing - 1;
    }

    public final int getAction()
    {
        return kind;
    }

    public final void draw(Graphics g, int screenX, int screenY, boolean playerTurn)
    {
        // Clipping to one cell hides the neighbouring frames of the sheet passed to drawSprite.
        g.setClip(screenX, screenY, 24, 24);
        int animIndex;
        // Several kinds share rows; for example kinds 0, 1 and 5 all use group 0.
        switch(kind)
        {
        case 1:
            animIndex = 0;
            break;

        case 2:
            animIndex = 1;
            break;

        case 0:
        case 5:
            animIndex = 0;
            break;

        case 3:
            // This reads as (!enemy) == playerTurn, so the group 3 rows play for the side whose
            // turn it is, and group 0 plays otherwise.
            if(!this.enemy == playerTurn)
                animIndex = 3;
            else
                animIndex = 0;
            break;

        default:
            animIndex = 2;
            break;
        }
        // Example: animIndex 2 with a stored facing of 1 reads row 9.
        boolean loops = STATE_DATA[animIndex * 4 + facing][0] > 0;
        int frameCount = STATE_DATA[animIndex * 4 + facing].length - 1;
        // frame byte: bit 7 = mirror, bits 4-6 = delay, bits 2-3 = sheet row, bits 0-1 = sheet column
        byte frameData = STATE_DATA[animIndex * 4 + facing][frame + 1];
        // When the mirror bit is set, 8192 goes straight to drawSprite as the transform.
        int flipMask = (frameData & 0x80) == 0 ? 0 : 8192;
        int frameDelay = (frameData & 0x70) >> 4;
        int sheetY = (frameData & 0xc) >> 2;
        int sheetX = frameData & 3;
        switch(kind)
        {
        // Kind 7 paints only on even frames, so the sprite flickers; the counters still advance on
        // odd frames.
        case 7:
            if(frame % 2 == 0)
                GameScreen.drawSprite(g, sheetImages[sheetIndex * 2 + (this.enemy ? 1 : 0)], sheetX * 24, sheetY * 24, 24, 24, flipMask, screenX, screenY);
            break;

        default:
            GameScreen.drawSprite(g, sheetImages[sheetIndex * 2 + (this.enemy ? 1 : 0)], sheetX * 24, sheetY * 24, 24, 24, flipMask, screenX, screenY);
            break;
        }
        // A frame stays up for frameDelay draw calls; after the last frame a looping sequence
        // wraps to frame 0, and a one-shot sequence sets tick to -1 for restartIfDone.
        if(++tick == frameDelay)
            if(frame == frameCount - 1)
                if(loops)
                {
                    tick = 0;
                    frame = 0;
                } else
                {
                    tick = -1;
                }
            else
            {
                tick = 0;
                frame++;
            }
    }

    public final int getProgress()
    {
        // Counts three ticks per frame; for example, frame 2 with tick 1 gives 7.
        return tick + frame * 3;
    }

    public final int getFacing()
    {
        return facing + 1;
    }

    private static final int MAX_IMAGES = 38;
    private static final int AVAILABLE_FRAMES = 0x7ffff;
}
