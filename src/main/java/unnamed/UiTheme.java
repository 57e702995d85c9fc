package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Singleton theme that reads sizes, colours, fonts and images from a resource vector by index,
 * loading each on first use and caching it.
 */
public final class UiTheme
{

    private static UiTheme instance;

    public int screenWidth, screenHeight;

    private int bgColor;

    // the top bar's height, and the colour of small text
    public int topBarHeight;
    public int smallTextColor;

    public Font labelFont;
    public Font titleFont;
    public Font smallFont;
    public int labelColor;
    public int titleColor;

    private int highlightColor;
    private int menuColor;
    private int menuSelectionColor;
    private int borderColor;

    public Image topBar;
    public int menuIconHeight;
    private Image radioCheckedImage;
    private Image radioUncheckedImage;
    private Image checkboxCheckedImage;
    private Image checkboxUncheckedImage;
    private Image upArrowImage;
    private Image downArrowImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    public Image menuIcon;

    public Image fullScreenBuffer;

    private TypedVector resources;

    private int selectedColor;

    public final static UiTheme getInstance()
    {
        return instance;
    }

    /**
     * Only the first call takes effect. The screen size is captured from the canvas at this
     * moment.
     */
    public final static void initialize(TypedVector extracted)
    {
        if(instance == null)
        {
            instance = new UiTheme();
            instance.resources = extracted;
            instance.bgColor = extracted.getInt(3);
            extracted.getInt(18);
            MainCanvas mainCanvas =  MainCanvas.getInstance();
            instance.screenWidth = mainCanvas.getWidth();
            instance.screenHeight = mainCanvas.getHeight();
        }
    }

    /**
     * Missing bytes give null; ensureImage replaces that with a solid image, other getters return
     * it.
     */
    private Image loadImage(int index)
    {
        byte[] imageBytes = resources.getBytes(index);
        if(imageBytes == null)
        {
            return null;
        }
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    public final Image getFullScreenBuffer()
    {
        // Image at index 6, or a screen-sized solid fill of the colour at index 7.
        fullScreenBuffer = ensureImage(fullScreenBuffer,
                6, screenHeight,
                7);
        return fullScreenBuffer;
    }

    public final void paintClipped(Graphics g, int clipX, int clipY,
            int clipWidth, int clipHeight)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        paintTiledBackground(g);
    }

    public final void paintMenuIcon(Graphics g)
    {
        // loadMode 2 anchors right, 0 left, any other value centres.
        switch(AppSettings.loadMode)
        {
            case 2:
                g.drawImage(getMenuIcon(), screenWidth, screenHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                g.drawImage(getMenuIcon(), screenWidth / 2, screenHeight,
                        Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 0:
                g.drawImage(getMenuIcon(), 0, screenHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;

        }
    }

    public final void paintBackground(Graphics g)
    {
        // fill the area beside a top bar narrower than the screen
        if(getTopBar().getWidth() < screenWidth)
        {
            g.setColor(getBackgroundColor());
            g.fillRect(0, 0, screenWidth, getTopBar().getHeight());
        }

        // A theme from createDefault has no resources, so only the top bar fill above runs.
        if(resources == null)
        {
            return;
        }
        // Index 1 is also the image getTopBar loads.
        Image background = loadImage(1);
        if(background != null)
        {
            // screenMode 1 centres, 2 aligns right, anything else aligns left.
            switch(AppSettings.screenMode)
            {
                case 1:
                    g.drawImage(
                            background,
                            screenWidth / 2,
                            0,
                            Graphics.HCENTER | Graphics.TOP);
                    break;
                case 2:
                    g.drawImage(background, screenWidth, 0,
                            Graphics.RIGHT | Graphics.TOP);
                    break;
                default:
                    g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

        }
    }

    public final void paintTiledBackground(Graphics g)
    {
        tileImage(g, getFullScreenBuffer(), false, false, 0, 0);
    }

    private void tileImage(Graphics g, Image image, boolean isHorizontal,
            boolean isVertical, int xTranslation, int yTranslation)
    {
        if(image != null)
        {
            int imageHeight = image.getHeight();
            int imageWidth = image.getWidth();

            // One extra tile per axis covers the remainder: a 240-pixel screen with 64-pixel tiles
            // gives 240/64+1 = 4 columns, 256 pixels.
            int vRepeat = (screenHeight / imageHeight) + 1;
            int hRepeat = (screenWidth / imageWidth) + 1;
            if(isHorizontal)
                vRepeat = 1;
            if(isVertical)
                hRepeat = 1;
            // TiledLayer cells are 1-based and tile size equals the image size, so cell value 1 is
            // the whole image.
            TiledLayer tiledLayer = new TiledLayer(hRepeat, vRepeat, image,
                    imageWidth, imageHeight);
            for(int i = 0; i < vRepeat; i++)
            {
                for(int j = 0; j < hRepeat; j++)
                {
                    tiledLayer.setCell(j, i, 1);
                }
            }
            LayerManager lm = new LayerManager();
            lm.append(tiledLayer);
            lm.paint(g, xTranslation, yTranslation);
        }
    }

    /**
     * The fallback is screen-wide with the given height, in the colour at colorIndex in resources.
     */
    public final Image ensureImage(Image image, int index, int height,
            int colorIndex)
    {
        if(image == null)
        {
            image = loadImage(index);
        }
        if(image == null)
        {
            image = createSolidImage(height,
                    resources.getInt(colorIndex));
        }
        return image;
    }

    private Image createSolidImage(int height, int color)
    {
        // One int per pixel, e.g. 240x320 gives 76,800 ints.
        int[] rgbBackground = new int[screenWidth * height];
        int length = rgbBackground.length;
        for(int i = 0; i < length; i++)
        {
            rgbBackground[i] = color;
        }
        // processAlpha false makes the image fully opaque.
        return Image.createRGBImage(rgbBackground, screenWidth, height, false);
    }

    /**
     * 0 or null means unset, so a stored 0 is read from resources again on every call.
     */
    public final int getMenuColor()
    {
        if(menuColor == 0)
        {
            menuColor = resources.getInt(14);
        }
        return menuColor;
    }

    public final Font getTitleFont()
    {
        if(titleFont == null)
        {
            titleFont = AppSettings.getFontByStyle(resources
                    .getShort(12));
        }
        return titleFont;
    }

    public final int getTitleColor()
    {
        if(titleColor == 0)
        {
            titleColor = resources.getInt(13);
        }
        return titleColor;
    }

    public final int getMenuSelectionColor()
    {
        if(menuSelectionColor == 0)
        {
            menuSelectionColor = resources.getInt(15);
        }
        return menuSelectionColor;
    }

    public final Font getSmallFont()
    {
        if(smallFont == null)
        {
            smallFont = AppSettings
                    .getFontByStyle(resources
                            .getShort(4));
        }
        return smallFont;
    }

    public final int getSmallTextColor()
    {
        if(smallTextColor == 0)
        {
            smallTextColor = resources.getInt(5);
        }
        return smallTextColor;
    }

    public final int getHighlightColor()
    {
        if(highlightColor == 0)
        {
            highlightColor = resources
                    .getInt(10);
        }
        return highlightColor;
    }

    public final Font getLabelFont()
    {
        if(labelFont == null)
        {
            labelFont = AppSettings.getFontByStyle(resources
                    .getShort(8));
        }
        return labelFont;
    }

    public final int getLabelColor()
    {
        if(labelColor == 0)
        {
            labelColor = resources.getInt(9);
        }
        return labelColor;
    }

    public final int getSelectedColor()
    {
        if(selectedColor == 0)
        {
            selectedColor = resources.getInt(11);
        }
        return selectedColor;
    }

    public final int getMenuIconHeight()
    {
        if(menuIconHeight == 0)
            menuIconHeight = getMenuIcon().getHeight();
        return menuIconHeight;
    }

    private Image getMenuIcon()
    {
        menuIcon = ensureImage(menuIcon, 17,
                getTitleHeight(), 18);
        return menuIcon;
    }

    public final int getTopBarHeight()
    {
        if(topBarHeight == 0)
        {
            topBarHeight = getTopBar().getHeight();
        }
        return topBarHeight;
    }

    

    private Image getTopBar()
    {
        topBar = ensureImage(topBar, 1,
                getLabelHeight(), 3);
        return topBar;
    }

    public final int getBackgroundColor()
    {
        if(bgColor == 0)
        {
            bgColor = resources.getInt(3);
        }
        return bgColor;
    }

    

    public final Image getDownArrowImage()
    {
        if(downArrowImage == null)
        {
            downArrowImage = loadImage(24);
        }
        return downArrowImage;
    }

    public final Image getLeftArrowImage()
    {
        if(leftArrowImage == null)
        {
            leftArrowImage = loadImage(25);
        }
        return leftArrowImage;
    }

    public final Image getRightArrowImage()
    {
        if(rightArrowImage == null)
        {
            rightArrowImage = loadImage(26);
        }
        return rightArrowImage;
    }

    public final Image getUpArrowImage()
    {
        if(upArrowImage == null)
        {
            upArrowImage = loadImage(23);
        }
        return upArrowImage;
    }

    public final Image getCheckboxUncheckedImage()
    {
        if(checkboxUncheckedImage == null)
        {
            checkboxUncheckedImage = loadImage(22);
        }
        return checkboxUncheckedImage;
    }

    public final Image getCheckboxCheckedImage()
    {
        if(checkboxCheckedImage == null)
        {
            checkboxCheckedImage = loadImage(21);
        }
        return checkboxCheckedImage;
    }

    public final Image getRadioUncheckedImage()
    {
        if(radioUncheckedImage == null)
        {
            radioUncheckedImage = loadImage(20);
        }
        return radioUncheckedImage;
    }

    public final Image getRadioCheckedImage()
    {
        if(radioCheckedImage == null)
        {
            radioCheckedImage = loadImage(19);
        }
        return radioCheckedImage;
    }

    public final int getBorderColor()
    {
        if(borderColor == 0)
        {
            borderColor = resources.getInt(16);
        }
        return borderColor;
    }

    /**
     * Fallback theme with no resource vector. Getters for values not set here read resources,
     * which stays null.
     */
    public final static UiTheme createDefault()
    {
        UiTheme theme = new UiTheme();
        theme.labelFont = AppSettings.getFontByStyle((short) 3);
        theme.labelColor = 255;
        theme.titleFont = AppSettings.getFontByStyle((short) 5);
        theme.titleColor = 16711680;
        MainCanvas mainCanvas =  MainCanvas.getInstance();
        int[] background = new int[mainCanvas.getWidth()*mainCanvas.getHeight()];
        int length = background.length;
        for(int i =0; i< length; i++)
        {
            background[i] = -888888;
        }
        Image fullScreen = Image.createRGBImage(background, mainCanvas.getWidth(), mainCanvas.getHeight(), false);
        theme.fullScreenBuffer = fullScreen;
        theme.bgColor = 8943462;
        theme.smallFont = theme.getLabelFont();
        theme.smallTextColor = 255;
        // menuIcon and topBar are preset, so ensureImage returns them without loading.
        Image img = Image.createImage(319, 31);
        theme.menuIcon = img;
        Image menuImg = theme.getMenuIcon();
        theme.menuIconHeight = menuImg.getHeight();
        theme.topBar = Image.createImage(319, 31);
        theme.topBarHeight = theme.getTopBar().getHeight();

        Image.createImage(319, 31);
        return theme;
    }

    public int getTitleHeight()
    {
        int textHeight = getTitleFont().getHeight();
        // 1.5 times the font height with integer division: 13 gives 19.
        int height = textHeight + (textHeight / 2);
        return height;
    }

    public int getLabelHeight()
    {
        int textHeight = getSmallFont().getHeight();
        int height = textHeight + (textHeight / 2);
        return height;
    }

    public int getCenteredX()
    {
        // Centres the icon row: up arrow 10, left arrow 20 and padding 2 give 58 pixels, so x = 91
        // on a 240-pixel screen.
        int contentWidth = getUpArrowImage().getWidth() + 2
                * getLeftArrowImage().getWidth() + 4 * getPadding();
        return (screenWidth - contentWidth) / 2;
    }

    public int getPadding()
    {
        return 2;
    }

    public int getIconsWidth()
    {
        return getUpArrowImage().getWidth() + 2 * getLeftArrowImage().getWidth()
                + 4 * getPadding();
    }

    public int getBottomY()
    {
        // Half the menu icon height above the screen bottom.
        return this.screenHeight - (this.getMenuIconHeight() / 2);

    }
}
