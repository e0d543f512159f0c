/*
 * Shows a prompt whose behaviour comes from device properties: property 10 supplies the link (its
 * absence disables the prompt, "nolink" hides the link), 11 a time in seconds and 12 a launch
 * limit. The constructor counts launches in the "pc" record, handleCommand chooses one of three
 * menus, and processKey builds them on demand, passes keys to the open one and turns the chosen
 * command into a return code, a link open or an application shutdown.
 */
import javax.microedition.lcdui.Image;

public final class RatePrompt
    implements Runnable
{

    public RatePrompt()
    {
        menuIndex = 0;
        // With property 10 absent, handleCommand returns false and processKey returns 2 on every
        // call.
        enabled = (linkUrl = DeviceScreen.getProperty(10)) != null;
        linkEnabled = !"nolink".equals(linkUrl);
        String timerStr = DeviceScreen.getProperty(11);
        if(timerStr != null)
            limitMs = Integer.parseInt(timerStr) * 1000;
        timerStr = DeviceScreen.getProperty(12);
        if(timerStr != null)
        {
            maxLaunches = Integer.parseInt(timerStr);
            if(maxLaunches != 0)
            {
                // launch counter kept in the "pc" record
                byte data[];
                if((data = DeviceScreen.loadRecord("pc")) != null)
                    launchCount = data[0];
                else
                    data = new byte[1];
                launchCount++;
                // The cast keeps only the low 8 bits, so a count of 128 is saved as -128 and read
                // back as -128.
                data[0] = (byte)launchCount;
                DeviceScreen.saveRecord("pc", data, 1);
                // With maxLaunches 3 the fourth launch opens menu 1 instead of menu 0.
                if(launchCount > maxLaunches)
                    menuIndex = 1;
            }
        }
    }

    public final boolean handleCommand(int commandCode)
    {
        if(!enabled)
            return false;
        // Command 2 goes back to menu 0, or to menu 1 once launches exceed the limit; command 4
        // shows menu 2.
        if(commandCode == 2)
        {
            DeviceScreen.refresh();
            if(launchCount > maxLaunches)
                menuIndex = 1;
            else
                menuIndex = 0;
            return true;
        }
        if(commandCode == 4)
        {
            exitRequested = false;
            menuIndex = 2;
            return true;
        } else
        {
            return false;
        }
    }

    public final int processKey(int keyCode)
    {
        if(!enabled)
            return 2;
        if(quitRequested)
            return 0;
        int returnCode = 0;
        if(menus == null)
            buildMenus();
        // Menus are compared by identity, so the first key after menuIndex changes only opens the
        // new menu and is not handled by it.
        if(currentMenu == null || currentMenu != menus[menuIndex])
        {
            currentMenu = menus[menuIndex];
            currentMenu.open();
        } else
        {
            int results[];
            if((results = currentMenu.update(keyCode)) != null)
            {
                // results[1] is the chosen command: 1 or 5 yields return code 4, 24 opens the link
                // and quits, 6 quits with code 0.
                if(results[1] == 1)
                {
                    exitRequested = true;
                    returnCode = 4;
                } else
                if(results[1] == 24)
                {
                    Flags.openUrl(linkUrl);
                    quitRequested = true;
                } else
                if(results[1] == 5)
                {
                    exitRequested = true;
                    returnCode = 4;
                } else
                if(results[1] == 6)
                    quitRequested = true;
            }
        }
        // Clearing menus makes the next key rebuild them with fresh strings.
        if(returnCode != 0)
        {
            menuIndex = 0;
            DeviceScreen.clearSoftKeys();
            currentMenu = null;
            menus = null;
        }
        if(quitRequested)
            try
            {
                Flags.instance.destroyApp(false);
            }
            catch(Exception exception) 
			{

			}
        return returnCode;
    }

    public final void run()
    {
    }

    public final void buildMenus()
    {
        String body = DeviceScreen.getString(178);
        String label2;
        if(maxLaunches > 0)
        {
            // The remaining count includes this launch: maxLaunches 5 and launchCount 3 show 3.
            body += "\\n" + DeviceScreen.format(DeviceScreen.getString(179), new String[] {
                ((maxLaunches - launchCount) + 1) + ""
            });
            if(launchCount > maxLaunches)
                label2 = DeviceScreen.getString(180);
            else
                label2 = DeviceScreen.getString(181);
        } else
        {
            label2 = DeviceScreen.getString(181);
        }
        String label3;
        if(linkEnabled)
        {
			DeviceScreen.defineSoftKey(24, 182, null, 0);
            // label3, used by menu 1, joins label2 with the link or exit line; label2 then becomes
            // the single line of menu 2.
            label3 = label2 + "\\n" + DeviceScreen.getString(183);
            label2 = DeviceScreen.getString(184);
        } else
        {
            String exitText = DeviceScreen.getString(185);
            label3 = label2 + "\\n" + exitText;
            label2 = exitText;
        }
        menus = new Container[3];
        String title = DeviceScreen.getString(186);
        menus[0] = new Container();
        menus[0].init(1, 2, 0);
        menus[0].setHeader(title, (Image) null, 1);
        menus[0].setItem(1, 1, body, 0);
        menus[0].addCommand(1, 0);
        menus[0].setSize(DeviceScreen.getWidth(), DeviceScreen.getHeight());
        menus[1] = new Container();
        menus[1].init(1, 2, 0);
        menus[1].setHeader(title, (Image) null, 1);
        menus[1].setItem(1, 1, label3, 0);
        if(linkEnabled)
            menus[1].addCommand(24, 0);
        menus[1].addCommand(6, 1);
        menus[1].setSize(DeviceScreen.getWidth(), DeviceScreen.getHeight());
        menus[2] = new Container();
        menus[2].init(1, 2, 0);
        menus[2].setHeader(title, (Image) null, 1);
        menus[2].setItem(1, 1, label2, 0);
        if(linkEnabled)
            menus[2].addCommand(24, 0);
        // Past the limit menu 2 offers command 6, which quits, instead of command 5, which returns
        // code 4.
        if(launchCount > maxLaunches)
            menus[2].addCommand(6, 1);
        else
            menus[2].addCommand(5, 1);
        menus[2].setSize(DeviceScreen.getWidth(), DeviceScreen.getHeight());
    }

    public final String getLinkUrl()
    {
        if(!enabled)
            return null;
        else
            return DeviceScreen.getString(44);
    }

    Container currentMenu;
    private Container menus[];
    private String linkUrl;
    int menuIndex;
    int extra;
    int limitMs;
    boolean exitRequested;
    private int launchCount;
    private int maxLaunches;
    private boolean linkEnabled;
    boolean enabled;
    boolean quitRequested;
}
