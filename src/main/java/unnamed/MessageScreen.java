/*
 * Builds and draws a modal message screen: a title, the message wrapped into lines around the
 * vertical centre, and a popup of one or two buttons. The text constructor wraps a plain string,
 * with a fixed fallback message when the details are blank, while the exception constructors take
 * the title, severity, code and details from a ServiceException. setup chooses button labels by
 * severity and, for severity 1 without a given action, a default request from the navigation
 * state. If any of that fails, the screen falls back to a single Exit button. paint draws
 * everything into the shared canvas and flushes it, and show displays the screen unless offline
 * mode is forced.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends FormScreen
{
    private String title2;
    private int titleAlign;
    private String lines[];
    private TypedVector action;
    private TypedVector retryData;

    public MessageScreen(String text, int severity, String errorDetails, int parent)
    {
    	this(text, severity, errorDetails, null, null, parent);
    }

    public MessageScreen(String text, int severity, String errorDetails, TypedVector payload, TypedVector origin, int parent)
    {
    	super(true);

    	TypedVector subrecord = new TypedVector();

        String message;
        // Whitespace-only details count as blank, so the fallback message is shown.
        if(errorDetails != null && errorDetails.trim().length() > 0)
        {
            message = errorDetails;
        } else
        {
            message = "System is unable to process your request. Please try again later.";
        }
        // wrapText reads the last element of the details vector, so this one-element vector yields
        // exactly this message.
        subrecord.addElement(message);
        setup(text, severity, errorDetails, 0L, subrecord, payload, origin, parent);
    }

    public MessageScreen(ServiceException serviceException, TypedVector mainAction, TypedVector retryAction, int parent)
    {
    	super(true);

    	// A null tag gives the title "Error".
    	String title = (serviceException.tag != null)
    	            ? serviceException.tag : "Error";

    	setup(title, serviceException.severity, null, serviceException.code, serviceException.details, mainAction, retryAction, parent);
    }

    public MessageScreen(ServiceException serviceException, int parent)
    {
    	super(true);

    	String title = (serviceException.tag != null)
    	            ? serviceException.tag : "Error";

    	setup(title, serviceException.severity, null, serviceException.code, serviceException.details, null, null, parent);
    }

    private void setup(String title, int severity, String errorDetails, long code, TypedVector details, TypedVector mainAction, TypedVector retryAction, int parent)
    {
        // The screen showing before this one decides the default main action for severity 1.
        FormScreen head = ScreenNavigator.instance.currentScreen();
        TypedVector buttons;
        buttons = new TypedVector();
        try
        {
        	this.title2 = title;
            screenName = "Message Screen";
            // Set before wrapText, which takes its label font from it; if this fails, softKeyBar
            // stays null and the Exception handler rebuilds the lines with the default theme.
            softKeyBar = UiTheme.getInstance();

            this.titleAlign = 2;
            String mainLabel = null;
            String retryLabel = null;
            String wrapped[] = wrapText(details);

            // Code 0 means no code line; for example, code 262 puts "Error 262:" first, then the
            // wrapped lines.
            if(code == 0L)
            {
                lines = wrapped;
            } else
            {
                lines = new String[wrapped.length + 1];
                lines[0] = new StringBuffer().append("Error ").append(code).append(":").toString();
                System.arraycopy(wrapped, 0, lines, 1, wrapped.length);
            }

            switch(severity)
            {
            default:
                break;

            // Severity 1 has one OK button whose default action depends on where the user came
            // from.
            case 1: // '\001'
                mainLabel = "OK";
                if(mainAction == null)
                {
                    // Throwing here jumps to the Exception handler, which gives a single Exit
                    // button with request 1; the lines are already set by then.
                    if(head instanceof SplashScreen && ScreenNavigator.instance.isStackEmpty())
                    {
                        throw new Exception();
                    }
                    // A progress bar or a screen already on the stack leaves mainAction null, so request
                    // 2 is used below.
                    if(head.screenName.equals("progressbar screen") || ScreenNavigator.instance.stackContains(head))
                    {
                        break;
                    }
                    // A previous screen makes the main action request 12.
                    if(ScreenNavigator.instance.previousScreen != null)
                    {
                        mainAction = RequestDispatcher.buildRequest(12, null);
                        break;
                    }
                    // Exit with request 1 only when the stack is empty; any other case gets
                    // request 2 below.
                    if(ScreenNavigator.instance.isStackEmpty())
                    {
                        mainLabel = "Exit";
                        mainAction = RequestDispatcher.buildRequest(1, null);
                    }
                }
                break;

            // Severities 2 and 3 label both buttons, but the retry button appears only when a
            // retry action is given; other severities leave mainLabel null.
            case 2: // '\002'
                retryLabel = "Retry";
                mainLabel = "Cancel";
                break;

            case 3: // '\003'
                retryLabel = "Yes";
                mainLabel = "No";
                break;
            }
            if(mainAction == null)
            {
                mainAction = RequestDispatcher.buildRequest(2, null);
            }
            // Each button is a vector of label and request, and the retry button comes before the
            // main one.
            if(retryAction != null)
            {
                TypedVector retryButton = new TypedVector();
                retryButton.addElement(retryLabel);
                retryData = retryAction;
                retryButton.addElement(retryData);
                buttons.addElement(retryButton);
            }
            TypedVector mainButton = new TypedVector();
            mainButton.addElement(mainLabel);
            action = mainAction;
            mainButton.addElement(action);
            buttons.addElement(mainButton);
            popup = new PopupMenu(this, buttons);
            // Returning skips the fallback popup built after the handlers.
            return;
        }
        catch(ServiceException _ex)
        {
            // Here the theme is replaced with the default, the lines are rebuilt, and the screen
            // gets a single Exit button with request 1.
            buildLines(code, details);
            TypedVector exitButton = new TypedVector();
            exitButton.addElement("Exit");
            action = RequestDispatcher.buildRequest(1, null);
            exitButton.addElement(action);
            buttons.addElement(exitButton);
        }
        catch(Exception _ex)
        {
            TypedVector exitButton = new TypedVector();
            // Lines are rebuilt only when no theme was set, because wrapping needs its font.
            if(softKeyBar == null)
            {
                buildLines(code, details);
            }
            exitButton.addElement("Exit");
            action = RequestDispatcher.buildRequest(1, null);
            exitButton.addElement(action);
            buttons.addElement(exitButton);
        }
        popup = new PopupMenu(this, buttons);
    }

    private void buildLines(long code, TypedVector details)
    {
        softKeyBar = UiTheme.createDefault();
        String wrapped[] = wrapText(details);

        if(code == 0L)
        {
            lines = wrapped;
        } else
        {
            lines = new String[wrapped.length + 1];
            lines[0] = new StringBuffer().append("Error ").append(code).append(":").toString();
            System.arraycopy(wrapped, 0, lines, 1, wrapped.length);
        }
    }

    private String[] wrapText(TypedVector details)
    {
        // Only the last element of details is shown, wrapped with the limit 32, the screen width
        // and the label font.
        String text = details.getString(details.size() - 1);
        TypedVector lineVector = new TypedVector();
        Font font = softKeyBar.getLabelFont();
        String wrapped[] = AppSettings.wrapText(text, 32, width, font);
        for(int i = 0; i < wrapped.length; i++)
        {
            lineVector.addElement(wrapped[i]);
        }
        String result[] = new String[lineVector.size()];
        lineVector.copyInto(result);
        lineVector.removeAllElements();
        return result;
    }

    public final void onHide()
    {
    }

    public final void dispose()
    {
        lines = null;
    }

    public final void collectValues()
    {
    }

    public final void paint()
    {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;

        softKeyBar.paintClipped(g, 0, 0, width, height);
        softKeyBar.paintBackground(g);

        g.setColor(softKeyBar.getSmallTextColor());
        g.setFont(softKeyBar.getSmallFont());

        // Centres the small title font in the top bar; for example, a 30-pixel bar with a 14-pixel
        // font gives an offset of 8.
        int offset = (softKeyBar.getTopBarHeight() - softKeyBar.getSmallFont().getHeight()) / 2;
        int x = 0;
        // 1 centres the title and 2 right-aligns it; any other value leaves it at x 0. setup
        // always sets 2.
        switch(titleAlign)
        {
        default:
            break;

        case 1: // '\001'
            x = (width - softKeyBar.getSmallFont().stringWidth(title2)) / 2;
            break;

        case 2: // '\002'
            x = width - softKeyBar.getSmallFont().stringWidth(title2);
            break;
        }
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT.
        g.drawString(title2, x, offset, 20);
        g.setColor(softKeyBar.getLabelColor());

        Font font = softKeyBar.getLabelFont();
        g.setFont(font);
        int lineHeight = font.getHeight();
        // lines are laid out upwards and downwards from the vertical centre
        int lineY = (height - lineHeight) / 2;
        // Example: height 320, font height 20, so lineY is 150. With three lines, line 1 goes at 150,
        // line 0 at 130 and line 2 at 170. With four lines, lines 1 and 0 go at 150 and 130, and
        // lines 2 and 3 at 170 and 190.
        if(lines.length % 2 != 0)
        {
            // With an odd count, the middle line sits at the centre before the upper half is drawn
            // upward from it.
            g.drawString(lines[lines.length / 2], 3, lineY, 20);
            lineY -= lineHeight;
        }
        for(int i = (lines.length / 2) - 1; i >= 0; i--)
        {
            g.drawString(lines[i], 3, lineY, 20);
            lineY -= lineHeight;
        }

        // The lower half starts one line below the centre and skips the middle line when the count
        // is odd.
        lineY = (height - lineHeight) / 2 + lineHeight;
        int i = lines.length % 2 != 0 ? (lines.length / 2) + 1
                                      : lines.length / 2;
        while(i < lines.length)
        {
            g.drawString(lines[i], 3, lineY, 20);
            lineY += lineHeight;
            i++;
        }

        // Limits drawing to the bottom band, one menu icon high, for the icon and popup.
        g.setClip(0, height - softKeyBar.getMenuIconHeight(), width, softKeyBar.getMenuIconHeight());
        softKeyBar.paintMenuIcon(g);
        popup.paintMenu();
        // The canvas flushes at once during key handling and otherwise queues a repaint.
        canvas.flushGraphics();
    }

    public final void show()
    {
        // Forced offline mode keeps the screen from being shown at all.
        if(!AppSettings.forceOffline)
            ScreenNavigator.instance.switchScreen(this);
    }
}
