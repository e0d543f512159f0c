import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It paints the MIDlet, its overlay and the soft-key bar, and hands input
 * to GameMidlet.onKey: a key press as (keyCode, 0), a release as (keyCode, 1), a repeat as
 * (keyCode, 2); a soft key (-6 left, -7 right) that carries a command on
 * the bar is sent as (command, 3) instead.
 */
public class DeviceCanvas extends Canvas
{
    private GameMidlet midlet;

    public DeviceCanvas(GameMidlet midlet, boolean fullScreen)
    {
        this.midlet = midlet;
        setFullScreenMode(fullScreen);
    }

    protected void paint(Graphics g)
    {
        midlet.paint(g);
        midlet.paintOverlay(g);
        Strings.drawSoftKeys(g, getWidth(), getHeight());
    }

    private int softCommand(int keyCode)
    {
        if(keyCode == -6)
            return Strings.getSoftCommand(0);
        if(keyCode == -7)
            return Strings.getSoftCommand(1);
        return -1;
    }

    protected void keyPressed(int keyCode)
    {
        int cmd = softCommand(keyCode);
        if(cmd != -1)
            midlet.onKey(cmd, 3);
        else
            midlet.onKey(keyCode, 0);
    }

    protected void keyReleased(int keyCode)
    {
        if(softCommand(keyCode) == -1)
            midlet.onKey(keyCode, 1);
    }

    protected void keyRepeated(int keyCode)
    {
        if(softCommand(keyCode) == -1)
            midlet.onKey(keyCode, 2);
    }
}
