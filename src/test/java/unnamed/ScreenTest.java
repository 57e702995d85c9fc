package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 3: screens built from their records, painted on MainCanvas, driven by keys and taps. */
public class ScreenTest {

    static byte[] icon;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
        icon = png(8, 8, 0x000000);
    }

    /** A PNG all of one colour. */
    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The pixels the phone shows in the rows from y, height rows. */
    static int[] rows(int y, int height) throws Exception {
        Image shown = (Image) ServerPhone.field(MainCanvas.getInstance(), GameCanvas.class, "offscreenBuffer");
        int[] rgb = new int[shown.getWidth() * height];
        shown.getRGB(rgb, 0, shown.getWidth(), 0, y, shown.getWidth(), height);
        return rgb;
    }

    static boolean shows(int[] pixels, int rgb) {
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    static TypedVector v(Object... items) {
        TypedVector vector = new TypedVector();
        for (Object item : items) {
            vector.addElement(item);
        }
        return vector;
    }

    /** A widget item of a screen record: [Integer type, bytes cfg]. */
    static TypedVector widget(int type, Object... cfg) {
        return v(type, TylvCodec.encode(v(cfg)));
    }

    static TypedVector packet(int type, Hashtable params) {
        return v(null, type, params, (short) 0);
    }

    static Hashtable info(String header) {
        Hashtable params = new Hashtable();
        params.put("INFO_HEADER", header);
        params.put("INFO_DESCRIPTION", header + " text");
        return params;
    }

    static TypedVector label(String text) {
        return widget(9, 0, (short) 0, -1, 1, text);
    }

    static TypedVector list(int dataIndex, int percent) {
        return widget(3, percent, (short) 1, dataIndex, (short) -1, 0, (short) -1, 0, (short) -1, 0, -1, null,
                v(packet(8, info("Item"))), (short) 1);
    }

    static TypedVector listData() {
        return v("No items", "Menu", v(v("One", "first", null, info("One"))), null);
    }

    /** A form with a text block and a text field (form children 1 and 2). */
    static TypedVector form(int dataIndex) {
        TypedVector children = v(v(1, TylvCodec.encode(v(0, (short) 0, -1, (short) -1, 0, "Your name:", 0))),
                v(2, TylvCodec.encode(v(0, (short) 1, -1, "name", 0, 20, 0, "Name", null))));
        return widget(10, 50, (short) 1, dataIndex, (short) -1, 0, (short) -1, 0, children);
    }

    static TypedVector screen(String name, TypedVector softKeys, TypedVector top, TypedVector body,
            TypedVector bottom) {
        return v(name, (short) 1, softKeys, top, body, bottom);
    }

    static TypedVector content(Object... payload) {
        return v("test", "content", 2, v(payload));
    }

    static FormScreen show(TypedVector screen, TypedVector content) {
        ScreenNavigator.instance.navigate(screen, content);
        return ScreenNavigator.instance.currentScreen();
    }

    @Test
    public void screenRecordPaintsOnMainCanvasAndDownMovesFocus() throws Exception {
        FormScreen screen = show(screen("form screen", v(v("Back", packet(2, null))), v(label("Form")),
                v(list(0, 40), form(1)), null), content(listData(), v(v(), new Hashtable(info("x")))));

        assertEquals("form screen", screen.screenName);
        assertSame(screen, MainCanvas.getInstance().screen);
        assertTrue(screen.components[0] instanceof TextLabel);
        assertTrue(screen.getFocusedComponent() instanceof ListWidget);

        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));

        assertTrue(screen.getFocusedComponent() instanceof FormPanel);
    }

    @Test
    public void everyWidgetTypeBuildsAndPaints() {
        Hashtable none = new Hashtable();
        none.put("k", "v");
        TypedVector childData = v(null, null, v("Pick", -1, v(v("A", (short) 1, "a"), v("B", (short) 0, "b"))),
                v("Date", "dd/MM/yyyy", "/", ""));
        TypedVector children = v(v(0, TylvCodec.encode(v(0, (short) 1, -1, "splash.png"))),
                v(1, TylvCodec.encode(v(0, (short) 0, -1, (short) -1, 0, "Text block", 1))),
                v(2, TylvCodec.encode(v(0, (short) 1, -1, "pin", 2, 4, 0, "PIN", null))),
                v(11, TylvCodec.encode(v(0, (short) 1, 2, 1, "pick", "Pick", -1))),
                v(12, TylvCodec.encode(v(0, (short) 1, 3, "dob", "ddMMyyyy", "Date"))));
        TypedVector top = v(label("All widgets"), widget(6, 0, (short) 0, 0, (short) -1, 0, -1),
                widget(14, 0, (short) 0, 1));
        TypedVector body = v(list(2, 60), widget(4, 40, (short) 1, 3, (short) -1, 0, v(packet(8, info("Image")))));
        TypedVector bottom = v(widget(5, 0, (short) 1, -1, (short) 1, 1));
        TypedVector data = content(v("Scrolling text"), v(icon, v(v(2, 2, "on image", (short) -1, 0))), listData(),
                v(1, 1, v(v("Picture", null, icon, info("Picture"))), "No images"));
        TypedVector body2 = v(widget(7, 20, (short) 0, -1, (short) -1, 0, -1, 0),
                widget(8, 30, (short) 1, 0, (short) -1, 0, (short) -1, 0, 0),
                widget(13, 50, (short) 1, 1, -1, (short) -1, 0, (short) -1, 0, (short) -1, 0));
        TypedVector data2 = content(v(v(v(2, null, "A paragraph of text.", null, null)), none),
                v("Table", 1, v(v((short) 0, 0, "Col")), v(v((short) 0, 0, v(v("cell", 0)))), null));
        TypedVector body3 = v(widget(10, 60, (short) 1, 0, (short) -1, 0, (short) -1, 0, children),
                widget(15, 40, (short) 1, 1, "seat", -1, (short) -1, 0, 0,
                        v(v((short) 1, 0x00AA00, null, (short) 1), v((short) 2, 0xAA0000, null, (short) 2)), null, -1, -1));
        TypedVector data3 = content(v(childData, none),
                v(2, (short) 0, null, null, null, null, v(v(v(v("1", (short) 1), v("2", (short) 2))))));

        // navigate paints each screen on MainCanvas; a widget's paint failure is thrown from it
        String types = "";
        FormScreen[] screens = { show(screen("bands", null, top, body, bottom), data),
                show(screen("bodies", null, null, body2, null), data2),
                show(screen("form", null, null, body3, null), data3) };
        assertSame(screens[2], MainCanvas.getInstance().screen);
        for (FormScreen screen : screens) {
            for (Widget widget : screen.components) {
                types += widget.getClass().getSimpleName() + " ";
            }
        }
        assertEquals("TextLabel MarqueeText ImageItem ListWidget ImagePager AdWidget ProgressScreen "
                + "PagedContentScreen TextListScreen FormPanel GridSelector ", types);
    }

    /**
     * A seat grid (GridSelector) with a left icon and more columns than fit: FIRE on a cell whose item
     * has neither image nor colour (tile 0) selects nothing; paging back left shows whole, at the
     * right edge, the column that was first.
     */
    @Test
    public void gridIgnoresFireOnABlankCellAndPagesBackToItsFirstColumn() throws Exception {
        TypedVector cells = v(v("-", (short) 3));
        for (int i = 1; i < 60; i++) {
            cells.addElement(v("S" + i, (short) 4));
        }
        FormScreen screen = show(screen("grid", null, null, v(widget(15, 100, (short) 1, 0, "seat", -1, (short) -1, 0,
                0, v(v((short) 1, 0x00AA00, null, (short) 1), v((short) 2, 0xAA0000, null, (short) 0),
                        v((short) 3, -1, null, (short) 0), v((short) 4, 0xFFFFFF, null, (short) 1)), null, 10, 10)),
                null), content(v(60, (short) 0, icon, null, null, null, v(v(cells)))));
        GridSelector grid = (GridSelector) screen.components[0];
        Phone.press(ServerPhone.key(Canvas.FIRE));
        Phone.press(ServerPhone.key(Canvas.RIGHT));
        Phone.press(ServerPhone.key(Canvas.FIRE));
        assertEquals("S1", grid.getProperties().get("seat"));

        while ((Integer) ServerPhone.field(grid, GridSelector.class, "firstCol") < 30) { // the third page
            Phone.press(ServerPhone.key(Canvas.RIGHT));
        }
        Object first = ServerPhone.field(grid, GridSelector.class, "firstCol");
        Phone.press(ServerPhone.key(Canvas.LEFT)); // to the column before it, which pages back
        assertEquals(first, ServerPhone.field(grid, GridSelector.class, "lastCol"));
    }

    @Test
    public void pagedImageThatOverflowsItsPageShowsOnTheNextOnly() throws Exception {
        int half = MainCanvas.getInstance().getHeight() / 2;
        TypedVector items = v(v(0, png(20, half, 0x0000FF), null, null, null),
                v(0, png(20, half, 0xFF0000), null, null, null));
        show(screen("paged", null, null, v(widget(8, 100, (short) 1, 0, (short) -1, 0, (short) -1, 0, 0)), null),
                content(v(items, new Hashtable())));
        assertFalse(shows(rows(0, half * 2), 0xFF0000)); // the second image waits for page 2

        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));
        assertTrue(shows(rows(0, half * 2), 0xFF0000));
    }

    /** Without items, or when pagination fails (here on an image that does not decode), paint ends its wait. */
    @Test(timeout = 20000)
    public void pagedScreenWithNoItemsOrAFailingPaginationShows() throws Exception {
        TypedVector body = v(widget(8, 100, (short) 1, 0, (short) -1, 0, (short) -1, 0, 0));
        FormScreen screen = show(screen("no items", null, null, body, null), content(v(v(), new Hashtable())));
        assertSame(screen, MainCanvas.getInstance().screen);

        String text = "";
        for (int i = 0; i < 40; i++) {
            text += "Line " + i + "\n";
        }
        TypedVector items = v(v(2, null, text, null, null), v(0, new byte[] { 1, 2, 3 }, null, null, null));
        screen = show(screen("bad image", null, null, body, null), content(v(items, new Hashtable())));
        assertSame(screen, MainCanvas.getInstance().screen);
    }

    @Test
    public void unfocusErasesTheFocusFrameAndAChildAboveItsFormIsClippedToWhatShows() throws Exception {
        FormScreen screen = show(screen("frame", null, v(widget(14, 0, (short) 1, 0)), v(list(1, 50)), null),
                content(v(icon, null), listData()));
        Widget image = screen.components[0];
        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN)); // focus leaves the image
        int[] left = rows(image.top + image.height, 1);
        screen.paint();
        assertArrayEquals(rows(image.top + image.height, 1), left);

        screen = show(screen("clip", null, null, v(form(0)), null), content(v(v(), new Hashtable())));
        BaseComponent child = ((FormPanel) screen.components[0]).items[0];
        synchronized (MainCanvas.getInstance()) {
            assertTrue(child.clipTo(child.left, child.clipTop - 5, child.width, 20));
            assertEquals(15, MainCanvas.getInstance().graphics.getClipHeight());
        }
    }

    static TypedVector page(String title, TypedVector items) {
        return v("No items", title, items, null);
    }

    static TypedVector row(String text) {
        return v(text, null, null, info(text));
    }

    @Test
    public void listTapsTheRowItPaintsAndAMessageTakesNoTap() throws Exception {
        // a focused top label leaves the list unfocused; its first row, too long for one line, is
        // drawn two lines high only while focused
        FormScreen screen = show(screen("list taps", null, v(widget(9, 0, (short) 1, -1, 1, "Top")), v(list(0, 80)),
                null), content(page("Menu", v(row("A first item far too long to be shown on one line"),
                        row("Two"), row("Three")))));
        ListWidget list = (ListWidget) screen.components[1];
        int rows = list.top + (Integer) ServerPhone.field(list, ListWidget.class, "titleAreaHeight");
        int row = (Integer) ServerPhone.field(list, ListWidget.class, "itemHeight");
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(10, rows + 2 * row + 3);
        Phone.handled();
        assertEquals(2, ServerPhone.field(list, ListWidget.class, "selectedIndex"));

        // a page whose items all fit draws its selected row on one line
        screen.setData(content(page("Menu", v(row("One")))));
        assertEquals(false, ServerPhone.field(list, ListWidget.class, "selectedWrapped"));

        // scrolled to the end of a page, a page two rows shorter paints from its own end
        TypedVector items = v();
        for (int i = 0; i < 20; i++) {
            items.addElement(row("Row " + i));
        }
        screen.setData(content(page("Menu", items)));
        for (int i = 0; i < 19; i++) {
            Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));
        }
        assertEquals(19, ServerPhone.field(list, ListWidget.class, "selectedIndex"));
        items.setSize(18);
        screen.setData(content(page("Menu", items)));
        screen.paint();

        // a page with no list shows its message, and a tap on it selects and sends nothing
        screen.setData(content(page("Menu", null)));
        tap(10, list.top + list.height / 2);
        assertSame(screen, ScreenNavigator.instance.currentScreen());
    }

    @Test(timeout = 10000)
    public void tableTooShortForItsTitleAndARowPaints() {
        show(screen("short table", null, null, v(widget(13, 5, (short) 1, 0, -1, (short) -1, 0, (short) -1, 0,
                (short) -1, 0)), null), content(v("Table", 1, v(v((short) 0, 0, "Col")),
                        v(v((short) 0, 0, v(v("cell", 0)))), null)));
    }

    @Test
    public void choiceListsWithoutItemsPaintAndTakeTapsAndLongerReloads() throws Exception {
        TypedVector children = v(v(11, TylvCodec.encode(v(0, (short) 0, 0, 1, "none", null, -1))),
                v(11, TylvCodec.encode(v(0, (short) 1, 1, 1, "pick", "Pick", -1))));
        // painting a list with no title and no items, then a press on a list with no items
        FormScreen screen = show(screen("choices", null, null,
                v(widget(10, 80, (short) 1, 0, (short) -1, 0, (short) -1, 0, children)), null),
                content(v(v(v(null, -1, null), v("Pick", -1, null)), null)));
        FormPanel form = (FormPanel) screen.components[0];
        BaseComponent pick = form.items[1];
        MainCanvas.getInstance().pointerPressed(pick.left + 10, pick.top + 3); // on this thread: a failure fails the test

        TypedVector items = v(v("A0", (short) 0, "0"));
        screen.setData(content(v(v(v(null, -1, null), v("Pick", -1, items)), null)));
        for (int i = 1; i < 20; i++) {
            items.addElement(v("A" + i, (short) 0, String.valueOf(i)));
        }
        screen.setData(content(v(v(v(null, -1, null), v("Pick", -1, items)), null)));
        screen.paint();

        // scrolled down, the list no longer draws its title: a tap on its first row selects that row
        for (int i = 0; i < 21; i++) {
            Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));
        }
        int first = (Integer) ServerPhone.field(pick, SelectionList.class, "scrollOffset");
        assertTrue(first > 0);
        tap(pick.left + 20, pick.top + 4 + (Integer) ServerPhone.field(pick, SelectionList.class, "rowHeight") / 2);
        assertEquals(first, ServerPhone.field(pick, SelectionList.class, "selectedIndex"));
    }

    @Test
    public void marqueeScrollsItsNewText() throws Exception {
        FormScreen screen = show(screen("marquee", null, v(widget(6, 0, (short) 0, 0, (short) -1, 0, -1)), null, null),
                content(v("Short")));
        screen.setData(content(v("Breaking news scrolls across the whole width of the screen")));
        screen.paint();
        String shown = "Short";
        for (int i = 0; i < 50 && (shown == null || shown.equals("Short")); i++) {
            Thread.sleep(100);
            shown = (String) ServerPhone.field(screen.components[0], MarqueeText.class, "visibleText");
        }
        assertTrue(shown.contains("news scrolls"));
    }

    @Test
    public void phoneFieldScrolledByItsTextTakesAShorterOne() throws Exception {
        TypedVector children = v(v(2, TylvCodec.encode(v(0, (short) 1, 0, "mobile", 3, 40, 0, "Mobile", null))));
        FormScreen screen = show(screen("phone field", null, null,
                v(widget(10, 50, (short) 1, 0, (short) -1, 0, (short) -1, 0, children)), null),
                content(v(v(v("Mobile", "98000000019800000001980000000198")), null)));
        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.FIRE));
        ServerPhone.enterText("12");
        screen.paint();
        assertEquals("12", screen.getFocusedComponent().getProperties().get("mobile"));
    }

    @Test
    public void widgetWithDataIndexAndNoContentFails() {
        try {
            show(screen("no content", null, null, v(list(0, 40)), null), null);
            fail("built without content");
        } catch (ServiceException e) {
            assertTrue(e.details.contains("Could Not Create Widget :3"));
        }
    }

    @Test
    public void softKeysTwoEntriesLeftAndRightThreeUnderOptions() throws Exception {
        show(screen("two keys", v(v("Left", packet(8, info("Left"))), v("Right", packet(8, info("Right")))),
                v(label("Keys")), null, null), null);
        Phone.press(-6);
        assertTrue(ScreenNavigator.instance.currentScreen() instanceof MessageScreen);
        assertEquals("Left", title(ScreenNavigator.instance.currentScreen()));

        TypedVector threeKeys = screen("three keys", v(v("First", packet(8, info("First"))),
                v("Second", packet(8, info("Second"))), v("Last", packet(8, info("Last")))), v(label("Keys")), null, null);
        show(threeKeys, null);
        Phone.press(-6); // opens "Options"
        assertEquals("three keys", ScreenNavigator.instance.currentScreen().screenName);
        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));
        Phone.press(MainCanvas.getInstance().getKeyCode(Canvas.FIRE));
        assertEquals("Second", title(ScreenNavigator.instance.currentScreen()));

        show(threeKeys, null);
        Phone.press(-7);
        assertEquals("Last", title(ScreenNavigator.instance.currentScreen()));
    }

    static String title(FormScreen screen) throws Exception {
        java.lang.reflect.Field field = MessageScreen.class.getDeclaredField("title2");
        field.setAccessible(true);
        return (String) field.get(screen);
    }

    static int completed;

    @Test
    public void alertSaveAndDiscardFireOnRelease() throws Exception {
        AsyncActionTask job = new AsyncActionTask() {
            public int getActionId() {
                return 0;
            }

            public void onComplete(Hashtable request, Hashtable response) {
                completed++;
            }

            public void execute(Hashtable request, Hashtable response) {
            }
        };
        MainCanvas canvas = MainCanvas.getInstance();

        ActionHandler2.initialize(alert("1", "Saved alert"), job);
        assertTrue(ScreenNavigator.instance.currentScreen() instanceof AlertScreen);
        tap(2, canvas.getHeight() - 2); // "Save", bottom left
        assertEquals(1, completed);
        assertEquals(1, AlertManager.listAlerts().size());

        ActionHandler2.initialize(alert("2", "Dropped alert"), job);
        tap(canvas.getWidth() - 2, canvas.getHeight() - 2); // "Discard", bottom right
        assertEquals(2, completed);
        assertEquals(1, AlertManager.listAlerts().size());
    }

    static void tap(int x, int y) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Phone.handled();
    }

    /** A pushed alert entry (GAPS §2.8) whose screen offers Save and Discard. */
    static TypedVector alert(String id, String title) {
        Hashtable props = new Hashtable();
        props.put("ALERT_TYPE", "news");
        props.put("ALLOW_MULTIPLE_ALERTS", "true");
        props.put("ALERT_EXPIRY_DATE", String.valueOf(System.currentTimeMillis() + 3600000L));
        props.put("Alert Screen Type", "2");
        props.put("Header Alignment", "1");
        byte[] head = TylvCodec.encode(v(title));
        byte[] body = TylvCodec.encode(v(v(v(null, null, title + " text", null, null)), props));
        return v(id, String.valueOf(System.currentTimeMillis()), null, v(head, body));
    }
}
