/*
 * Singleton that moves between FormScreens on the MainCanvas and keeps a back stack of modal
 * screens. navigate first handles the outgoing screen: when its name matches currentScreenName the
 * screen is disposed and the stack cleared, a modal screen is saved and pushed, and any other
 * screen is disposed. switchScreen then shows the new screen. goBack and the pop methods restore a
 * stacked screen through displayScreen, which reloads its stored content. Screen definitions come
 * from the screen record store first, then from AppSettings.loadScreen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.rms.RecordStore;

public final class ScreenNavigator {

    /**
     * Holds the modal screens left by navigate, with the most recent on top. Lookups use contains,
     * so matching depends on FormScreen.equals.
     */
    private Stack screenStack;

    public String currentScreenName;

    private ScreenNavigator() {
        this.screenStack = new Stack();
        this.screenStore = RecordStoreManager.detachStore("screen");
    }

    private void displayScreen(FormScreen screen) {
        ScreenManager sm = ScreenManager.getInstance();
        sm.screen = screen;
        // Layout type 2 gets no data. Other screens load the record named by title under the
        // hashed subtitle, fall back to the bundled resource title_subtitle.cnt, and get null when
        // title or subtitle is null.
        if (screen.layoutType != 2) {
            TypedVector vec = null;
            if (screen.title != null && screen.subtitle != null) {
                vec = RecordStoreManager.getRecord(screen.title, AppSettings
                        .hashString(screen.subtitle));
                if (vec == null) {
                    vec = AppSettings.loadResourceRecord(screen.title + "_" +
                            screen.subtitle, ".cnt");
                }
            }
            screen.setData(vec);
        }else if (screen.layoutType == 2){
      		screen.setData((TypedVector)null);
      	}
        screen.onShow();
        MainCanvas.getInstance().setScreen(screen);
    }

    public static ScreenNavigator instance = new ScreenNavigator();

    /**
     * The last shown screen other than a MessageScreen or the progress bar screen. switchScreen
     * sets it and reloadPreviousScreen displays it again.
     */
    public FormScreen previousScreen;
    public RecordStore screenStore;

    public final void navigate(TypedVector screenData, TypedVector defaultValues) {
        try {
            FormScreen lastScreen = MainCanvas
                    .getInstance().screen;
            String currentScreen = screenData.getString(0);
            if(lastScreen != null){
                // Reopening the screen named in currentScreenName resets the history. The splash
                // frame shows only when no stacked screen matches that name, and then the stack is
                // emptied.
                if(!(lastScreen instanceof SplashScreen) && currentScreen.equals(currentScreenName)) {
                    if(isDifferentFromStack()) {
                        AppMidlet.showSplashFrame();
                    }
                    lastScreen.dispose();
                    screenStack.removeAllElements();
                }else if(lastScreen.modal) {
                    // A modal screen keeps its state: its values are collected, it is updated if
                    // it has a title and subtitle, and it is pushed unless the top of the stack is
                    // already the same screen.
                    lastScreen.onHide();
                    lastScreen.collectValues();
                    if (lastScreen.layoutType != 2 && lastScreen.title != null
                            && lastScreen.subtitle != null) {
                        lastScreen.update();
                    }
                    FormScreen fs = null;
                    if (screenStack.size() == 0) {
                        screenStack.push(lastScreen);
                    } else {
                        fs = (FormScreen) screenStack.lastElement();
                        if (!fs.isSameAs(lastScreen)) {
                            screenStack.push(lastScreen);
                        }
                    }
                }else {
                    lastScreen.dispose();
                }
            }
            FormScreen newScreen = new FormScreen(screenData, defaultValues);
            // In forced offline mode the new screen is built but not shown.
            if(!AppSettings.forceOffline) {
                switchScreen(newScreen);
            }
        }
        catch (ServiceException e) {
            throw e;
        } catch (Exception ex) {
        	throw new ServiceException(ex.getMessage());
        }
    }

    private boolean isDifferentFromStack() {
        // Builds a probe screen with only the name set, so the result depends on FormScreen.equals
        // matching by name.
        FormScreen screen =  new FormScreen(false);
        screen.screenName = currentScreenName;
        if(screenStack.contains(screen)) {
            return false;
        }
        return true;
    }

    public final void showScreen(String screen, TypedVector content) {
        try {
            TypedVector value = null;
            // The store is read only if it has records, and the lookup is by the hashed screen
            // name. If neither the store nor loadScreen returns a definition, nothing happens.
            if (screenStore.getNumRecords() != 0) {
				value = RecordStoreManager.getRecord(screenStore, AppSettings
						.hashString(screen));
			}
        	
            if (value == null) {
				value = AppSettings.loadScreen(screen);
			}

            if (value != null) {
				navigate(value, content);
			}
        } catch (ServiceException e) {
            // Adds the screen name to the error before rethrowing it.
            throw e.addDetail("Error while showing Screen :" + screen);
        } catch (Exception ex) {
        	throw new ServiceException(ex.getMessage());
        }
    }

    public final void goBack()
            throws InterruptedException {
        FormScreen lastScreen = MainCanvas.getInstance().screen;

        if (lastScreen != null) {
			lastScreen.dispose();
		}

        // The stack must not be empty, or pop throws EmptyStackException. If the top is the screen
        // just disposed, it is skipped and the one below is shown.
        FormScreen newScreen = (FormScreen) screenStack.pop();
        if (newScreen.isSameAs(lastScreen)) {
			newScreen = (FormScreen) screenStack.pop();
		}

        displayScreen(newScreen);
    }

    public final FormScreen currentScreen() {
        return MainCanvas.getInstance().screen;
    }

    public final void switchScreen(FormScreen scr) {
    	MainCanvas mc = MainCanvas.getInstance();
    	FormScreen cs = mc.screen;
    	if(cs!=null){
    		// Message screens and the progress bar screen are not remembered, so
    		// reloadPreviousScreen returns to the screen beneath them.
    		if(!(cs instanceof MessageScreen)){
    			if(!cs.screenName.equals("progressbar screen")){
    				previousScreen = cs;
    			}
    		}
    		cs.onHide();
    	}
    	mc.setScreen(scr);
    }

    public final void reloadPreviousScreen() {
        FormScreen lastScreen = MainCanvas.getInstance().screen;

        if (lastScreen != null) {
			lastScreen.dispose();
		}
        // previousScreen must have been set by an earlier switchScreen.
        displayScreen(previousScreen);
    }

    public final boolean stackContains(FormScreen screen) {
        return screenStack.contains(screen);
    }

    public final void popToScreen(String screenName) {
        FormScreen lastScreen = null;
        Stack tStack = new Stack();

        // When the target is found, the screens above it are dropped from the stack; e.g. stack
        // [A, B, C] with target B shows B and leaves [A].
        while (!screenStack.empty()) {
            lastScreen = (FormScreen) screenStack.pop();
            if (lastScreen.screenName.equals(screenName)) {
                MainCanvas mc = MainCanvas.getInstance();
                if (mc.screen != null) {
					mc.screen.dispose();
				}
                displayScreen(lastScreen);
                return;
            }
            tStack.push(lastScreen);
        }
        // Not found: the screens are put back, as popToScreenWithContent does, so Back still works.
        while (!tStack.isEmpty()) {
            screenStack.push(tStack.pop());
        }
        throw new ServiceException("Stack does not contain Screen :" +
                screenName);
    }

    public final boolean isStackEmpty() {
        return screenStack.empty();
    }

    public final Hashtable collectScreenParams() {
        Hashtable params = new Hashtable();
        FormScreen fs = null;
        // Values are merged from the bottom of the stack to the top and then from the current
        // screen, so later screens win on a shared key.
        for (int j = 0; j < screenStack.size(); j++) {
            fs = (FormScreen) screenStack.elementAt(j);
            AppSettings.copyHashtable(fs.collectedValues, params);
        }
        fs = MainCanvas.getInstance().screen;
        if (fs != null) {
			fs.collectValues();
			AppSettings.copyHashtable(fs.collectedValues, params);
		}
        return params;
    }

    public final void popToScreenWithContent(String screenName, String title,
                                             String subtitle) {
        FormScreen lastScreen = null;
        Stack tStack = new Stack();
        // A match needs the name plus an equal non-null title and subtitle. Otherwise the stack is
        // restored and popToScreen retries by name alone, and it throws if that also finds
        // nothing.
        while (!screenStack.empty()) {
            lastScreen = (FormScreen) screenStack.pop();
            if (lastScreen.screenName.equals(screenName)) {
                if (lastScreen.title != null && lastScreen.title.equals(title)) {
                    if (lastScreen.subtitle != null && lastScreen.subtitle.equals(subtitle)) {
                        MainCanvas mc = MainCanvas.getInstance();
                        if (mc.screen != null) {
							mc.screen.dispose();
						}
                        displayScreen(lastScreen);
                        return;
                    }
                }
            }
            tStack.push(lastScreen);
        }
        while (!tStack.isEmpty()) {
            screenStack.push(tStack.pop());
        }
        popToScreen(screenName);
    }

    public final FormScreen popScreen() {
        return ((FormScreen) screenStack.pop());
    }

    /**
     * Only the popup of the progress bar screen is switched on or off; on any other screen these
     * calls do nothing.
     */
    public final void showProgressBar(){
    	FormScreen fs = currentScreen();
    	if(fs.screenName.equals("progressbar screen")){
    		fs.popup.enable();
    	}
    }
    public final void hideProgressBar(){
    	FormScreen fs = currentScreen();
    	if(fs.screenName.equals("progressbar screen")){
    		fs.popup.disable();
    	}
    }

}
