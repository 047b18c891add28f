import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * BufferedCanvas.
 * Uses double-buffering with screenBuffer and scrollBuffer images.
 */

public abstract class BufferedCanvas extends FullCanvas implements CommandListener
{
    /* Cheats */
    public boolean unlocked = false;

    /* Buffer and scroll buffer */
    public static Image screenBuffer = null;
    public static Image scrollBuffer = null;

    public Graphics    bufferGraphics;
    public Graphics    scrollGraphics;

    /* Offset of screenBuffer from top left */
    public static int offsetX;
    public static int offsetY;

    public static int canvasHeight;
    public static int canvasWidth;

    /* Panel width and height */
    public static int panelWidth = 146;
    public static int panelHeight = 179;

    /* Array of source tiles */
    public Image[]     tiles = null;

    /* Commands */
    public Command leftCommand;
    public Command rightCommand;
    public CommandListener commandListener;

    /* Initialized flag */
    public boolean    initialized;

    /* Secret code */
    public String secretCode = "*#0000#";
    public int codeIndex = 0;

    /* Key state bits */
    private int keyState = 0;

    public BufferedCanvas()
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        /* Get the buffer graphics */
        createBuffer(canvasWidth, canvasHeight);
        bufferGraphics = getBufferGraphics();

        offsetX = 15;
        offsetY = 15;

        /* Clear screen */
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

        /* Correct position */
        bufferGraphics.translate(offsetX, offsetY);

        /* Set scroll buffer */
        if (scrollBuffer == null)
        {
            scrollBuffer = Image.createImage(canvasWidth + 24, canvasHeight + 24);
        }
        scrollGraphics = scrollBuffer.getGraphics();

        /* Set the initialized state */
        initialized = false;
    }

    /* Get the buffer graphics */
    private Graphics getBufferGraphics()
    {
        if (screenBuffer == null)
            this.createBuffer(getWidth(), getHeight());

        return screenBuffer.getGraphics();
    }

    /**
     * Poll key state. The soft key bits are cleared after one
     * poll and reported to onKeyChange.
     */
    public final int pollKeys()
    {
        int ks = keyState;
        /* Fire soft keys as single pulses */
        if ((keyState & 0x40) != 0)
        {
            keyState &= ~0x40;
            onKeyChange(1, 64);
        }
        if ((keyState & 0x80) != 0)
        {
            keyState &= ~0x80;
            onKeyChange(1, 128);
        }
        return ks;
    }

    /**
     * Clear all key state.
     */
    public final void clearKeys()
    {
        keyState = 0;
    }

    /** Draw onto the screen */
    public void paint(Graphics g)
    {
        if (screenBuffer == null)
        {
            this.createBuffer(this.getWidth(), this.getHeight());
        }
        else
        {
            /* Draw buffer */
            g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Key pressed - updates the key state */
    public final void keyPressed(int keyCode)
    {
        updateKeyState(keyCode, true);
    }

    /** Key released - updates the key state */
    public final void keyReleased(int keyCode)
    {
        updateKeyState(keyCode, false);
    }

    private void updateKeyState(int keyCode, boolean pressed)
    {
        int bit = 0;
        int ga = 0;
        boolean isCodeKey = false;

        try { ga = getGameAction(keyCode); } catch (Exception e) {}

        /* Soft keys carry no game action */
        if (keyCode != -6 && keyCode != -7)
        {
            switch (ga)
            {
                case Canvas.UP:    bit = 1; break;
                case Canvas.LEFT:  bit = 4; break;
                case Canvas.RIGHT: bit = 8; break;
                case Canvas.DOWN:  bit = 2; break;
                case Canvas.FIRE:  bit = 16; break;
            }
        }

        /* Soft keys, secret code keys and keypad directions */
        switch (keyCode)
        {
            case -7:
                if (pressed && commandListener != null && rightCommand != null)
                    commandListener.commandAction(rightCommand, this);
                bit |= 0x80;
                break;
            case -6:
                if (pressed && commandListener != null && leftCommand != null)
                    commandListener.commandAction(leftCommand, this);
                bit |= 0x40;
                break;
            case KEY_POUND: bit |= 0x200; matchCode('#', pressed); isCodeKey = true; break;
            case KEY_STAR: bit |= 0x100; matchCode('*', pressed); isCodeKey = true; break;
            case KEY_NUM0: bit |= 0x20; matchCode('0', pressed); isCodeKey = true; break;
            case KEY_NUM1: bit |= 5; break;
            case KEY_NUM2: bit |= 1; break;
            case KEY_NUM3: bit |= 9; break;
            case KEY_NUM4: bit |= 4; break;
            case KEY_NUM5: bit |= 0x10; break;
            case KEY_NUM6: bit |= 8; break;
            case KEY_NUM7: bit |= 6; break;
            case KEY_NUM8: bit |= 2; break;
            case KEY_NUM9: bit |= 0xa; break;
        }

        if (pressed)
            keyState |= bit;
        else
            keyState &= ~bit;

        if (!isCodeKey)
        {
            codeIndex = 0;
        }
    }

    public void matchCode(char c, boolean pressed)
    {
        if (pressed)
        {
            if (secretCode.charAt(codeIndex++) == c)
            {
                if (codeIndex == secretCode.length())
                {
                    this.unlocked = !this.unlocked;
                    codeIndex = 0;
                }
            }
            else
            {
                codeIndex = 0;
            }
        }
    }

    /**
     * Override in subclass to handle key changes.
     * Called by pollKeys when a soft key pulse is consumed.
     */
    public void onKeyChange(int type, int nr)
    {
        /* default: do nothing */
    }

    /** Command action - base method */
    public void commandAction(Command command, Displayable displayable)
    {
    }

    /** Create the buffer - base method */
    public void createBuffer(int w, int h)
    {
        screenBuffer = Image.createImage(w, h);
    }

    /** Draw a tile - base method */
    public void drawTile(int index, int x, int y)
    {
        /* Position scaled at 100 percent */
        bufferGraphics.drawImage(tiles[index], (100 * x) / 100,
            (100 * y) / 100, Graphics.LEFT | Graphics.TOP);
    }

    /** Draw a tile - base method */
    public void drawTileNow(int index, int x, int y)
    {
        drawTile(index, x, y);
    }

    /** Draw onto the scroll buffer */
    public void drawTileToScroll(int index, int x, int y)
    {
        if (scrollBuffer == null)
        {
            scrollBuffer = Image.createImage(canvasWidth + 24, 48);
        }

        scrollGraphics.drawImage(tiles[index], x, y,
            Graphics.LEFT | Graphics.TOP);
    }

    /** Blit the scroll buffer - base method */
    public void blitScroll(int x1, int y1, int w, int h, int x2, int y2)
    {
        if (scrollBuffer == null)
        {
            scrollBuffer = Image.createImage(canvasWidth + 24,
                canvasHeight + 24);
        }

        bufferGraphics.drawRegion(scrollBuffer, x1, y1, w, h,
            Sprite.TRANS_NONE, x2, y2, Graphics.LEFT | Graphics.TOP);
    }

    /** Adding commands - base method */
    public void addCommand(Command c)
    {
        if (c.getPriority() == 1)
        {
            leftCommand = c;
        }
        else if (c.getPriority() == 2)
        {
            rightCommand = c;
        }
    }

    /** Remove a command - base method */
    public void removeCommand(Command c)
    {
        if (leftCommand == c)
        {
            leftCommand = null;
        }
        else if (rightCommand == c)
        {
            rightCommand = null;
        }
    }

    /** Add a command listener - base method */
    public void setCommandListener(CommandListener cl)
    {
        this.commandListener = cl;
    }
}
