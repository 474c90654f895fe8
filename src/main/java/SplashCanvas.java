/*
 * Shows a logo and a bar image on a fixed 176x204 area. Without a title, a background thread
 * slides the bar leftward and repaints it, then asks the host to clear the screen and start the
 * app. With a title, it shows the text for two seconds and then ends the MIDlet. showExpired
 * starts with scrollX at Integer.MIN_VALUE, which paint treats as a static-bar mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

//遊戲引導頁面
public final class SplashCanvas extends Canvas implements Runnable
{
    private int width;
    private int height;

    private int centerX;
    private int centerY;
    private int leftEdge;
    private int rightEdge;
    private int barY;
    private int scrollX;
    private int barHeight;

    private Image logo;
    private Image bar;
    private String title;
    private AppHost midlet;
    
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static Canvas show(AppHost midlet, String title)
    {
        SplashCanvas splash = new SplashCanvas(midlet, title);
        new Thread(splash).start();
        return splash;
    }

    public static Canvas showExpired(AppHost midlet, String title)
    {
        SplashCanvas splash = new SplashCanvas(midlet, title);
        splash.scrollX = Integer.MIN_VALUE;
        new Thread(splash).start();
        return splash;
    }

    private SplashCanvas(AppHost midlet, String title)
    {
        setFullScreenMode(true);
        // Layout uses these fixed sizes rather than the canvas size, giving centerX 88, centerY
        // 102 and barY 85.
        width           = 176;
        height          = 204;
        centerX         = width >> 1;
        centerY         = height >> 1;
        try
        { 
           logo = Image.createImage("/mf0.png"); 
           bar  = Image.createImage("/mf1.png"); 
        } 
        catch (Exception e){}
        barY  			= centerY - 17;
        leftEdge        = centerX - (bar.getWidth() >> 1);
        rightEdge       = leftEdge + bar.getWidth() - 10;
        // The top 34 rows of the bar image form the strip; the remaining barHeight rows are
        // revealed below it later.
        barHeight       = bar.getHeight() - 34;
        this.title      = title;
        this.midlet     = midlet;
    }

    public final void run()
    {
        if (title != null)
        {
           TopGun3.sleep(2000);
           midlet.notifyDestroyed();
        }
        else
        {
           scrollX = width;
           repaint(0, 0, getWidth(), getHeight());
           // scrollX moves 3 pixels only while the canvas is shown, so starting from 176 it takes
           // 89 visible ticks of about 25 ms to pass -88.
           while (scrollX >= -centerX)
           {
              TopGun3.sleep(25);
              if (isShown())
              {
                 repaint(0, barY, width, 34 + barHeight);
                 scrollX -= 3;
              }
           }         
           // Clearing and the sleep together take at least 500 ms before startApp.
           long len = 500;
           long t = System.currentTimeMillis();
           midlet.clearScreen();
           t = System.currentTimeMillis() - t;
           if (t < len){TopGun3.sleep(len - t);}
           try {
				midlet.startApp();
			} catch (MIDletStateChangeException e) {
			}
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);
        g.drawImage(logo, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        if (title != null)
        {
           g.setColor(0xFFFFFF);
           g.setFont(titleFont);
           g.drawString(title, centerX, height - (centerY >> 2), Graphics.BOTTOM | Graphics.HCENTER);
           g.drawString("(C)2006 Acme Mobile", centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER);
           if (scrollX == Integer.MIN_VALUE)
           {
              g.setClip(0, 150 + (centerY >> 2), width, height - (centerY >> 2));
              g.drawImage(bar, centerX, 150 + ((centerY >> 2) - (34 + barHeight)), Graphics.TOP | Graphics.HCENTER);
           }
        }
        g.setClip(0, barY, width, 34);
        // While scrollX is at or right of leftEdge, the bar shows only between scrollX + 36 and
        // rightEdge, and its first 38 columns are drawn at scrollX as a moving piece. For a
        // 100-pixel bar, leftEdge is 38 and rightEdge 128, so at scrollX 60 the bar shows from 96
        // to 128.
        if (scrollX >= leftEdge)
        {
           g.clipRect(scrollX + 36, barY, rightEdge - (scrollX + 36), 34);
           g.drawImage(bar, centerX, barY, Graphics.TOP | Graphics.HCENTER);
           g.setClip(0, barY, width, 34);
           g.clipRect(scrollX, barY, 38, 34);
           g.drawImage(bar, scrollX, barY, Graphics.TOP | Graphics.LEFT);
        }
        else if (scrollX == Integer.MIN_VALUE)
        {
           g.drawImage(bar, centerX, barY, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
           // Past leftEdge, d = leftEdge - scrollX grows each tick, and two white lines at centerX
           // ± d open a window 2d+1 wide below the strip; d 8 gives lines at 80 and 96. Once d
           // reaches centerX, the clip covers the full width.
           if (leftEdge - scrollX < centerX)
           {
              g.drawImage(bar, centerX, barY, Graphics.TOP | Graphics.HCENTER);
              if (barHeight == 0)
              { 
                 // With no rows below the strip, scrollX jumps a further centerX so run's loop
                 // ends sooner.
                 scrollX -= centerX; return; 
              }
              g.setColor(0xFFFFFF);
              g.setClip(centerX - (leftEdge - scrollX), barY + 34, 1 + ((leftEdge - scrollX) << 1), barHeight);
              g.fillRect(centerX - (leftEdge - scrollX), barY + 34, 1, barHeight);
              g.fillRect(centerX + (leftEdge - scrollX), barY + 34, 1, barHeight);
           }
           else
           {
              g.setClip(0, barY, width, 34 + barHeight);
           }
           g.drawImage(bar, centerX, barY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
