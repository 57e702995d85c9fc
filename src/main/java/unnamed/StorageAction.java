/*
 * Saves a form's entered values as a stored data set. handle chooses the content id.
 * buildScreenStorage walks the form's panels and writes the current values into their data
 * vectors. makeStorageEntry wraps the result with the type, the id and status 1, and the entry is
 * stored before an optional next action is dispatched. Each saved panel is marked as an edit with
 * its content id, so a later request carrying those values reuses the same id.
 */
package unnamed;

import java.util.Hashtable;

public final class StorageAction
        implements CommandHandler {

    public final void handle(Hashtable responseParams, Hashtable dataParams) {
        String contentId = "";
        boolean isAdd = false;
        // Without STORAGE_OPERATION_TYPE the request is an add, and the id is the given
        // Storage_Content Id or a value from AppSettings.randomInt(1000000000). With that key, the
        // given id is used, and string concatenation turns a missing one into "null".
        if (!responseParams.containsKey("STORAGE_OPERATION_TYPE")) {
            isAdd = true;
        }
        if (isAdd) {
            if (responseParams.containsKey("Storage_Content Id")) {
				contentId = contentId + responseParams.get("Storage_Content Id");
			} else {
				contentId = contentId + AppSettings.randomInt(1000000000);
			}
        } else {
			contentId = contentId + responseParams.get("Storage_Content Id");
		}
        String contentType = (String) responseParams.get("Storage_Content Type");
        boolean isServerOp = false;
        // SERVER_STORAGE_OPERATION builds a fresh screen from Storage_Screen Id in the data
        // parameters instead of using the screen on display.
        if (responseParams.containsKey("SERVER_STORAGE_OPERATION")) {
        	isServerOp = true;
        }
        TypedVector data = buildScreenStorage(dataParams, 
        		contentId, 
        		contentType, 
        		isServerOp);
        TypedVector guiData = makeStorageEntry(contentType, 
        		contentId, 
        		1, 
        		data);
        AppSettings.storeRecord(guiData);
        Object nextActionId = null;
        // Dispatch happens only when Next_Action Id_Add is present, and that value must parse as
        // an integer.
        if (responseParams != null && (nextActionId = responseParams.get("Next_Action Id_Add")) != null) {
			RequestDispatcher.dispatch(Integer.parseInt((String)nextActionId), responseParams);
		}
    }

    private TypedVector buildScreenStorage(Hashtable params, 
    		String contentId,
    		String contentType, 
    		boolean isServerOp) {
        FormScreen screen = null;
        if (isServerOp) {
            // If the stored item fails to load, the error is ignored and the screen is built with
            // null defaults.
            TypedVector sc = AppSettings
                    .loadScreen((String) params.get("Storage_Screen Id"));
            TypedVector item = null;
            try {
                Hashtable dataProps = new Hashtable();
                dataProps.put("Content Type", contentType);
                dataProps.put("Content Id", contentId);
                item = AppSettings.loadItem(dataProps);
            } catch (Exception ex) {
            }
            screen = new FormScreen(sc, item);
        } else {
            screen = ScreenNavigator.instance.currentScreen();
        }
        // The screen's actionTable is changed in place and returned.
        TypedVector dataSet = screen.actionTable;

        Widget[] panels = screen.components;
        for (int i = 0; i < panels.length; i++) {
            Widget comp = panels[i];
            if (comp instanceof FormPanel) {
                // Each panel's and each item's data vector is found by its style index. Index 0 of
                // a panel's data holds the item vectors and index 1 holds its property table.
                TypedVector panelData = WidgetBuilder.toDataSet(comp.style,
                        dataSet);
                FormPanel fp = ((FormPanel) comp);
                TypedVector userInputs = panelData.getVector(0);
                for (int j = 0; j < fp.items.length; j++) {
                    BaseComponent uc = fp.items[j];
                    TypedVector vec = WidgetBuilder.toDataSet(uc.style,
                            userInputs);
                    if (uc instanceof TextInputWidget || uc instanceof
							SelectionList || uc instanceof DateItem) {
                        // Text inputs take the value named by widgetName into slot 1, and date
                        // items take the value under key into slot 3. Selection lists get 1 or 0
                        // for each option in slot 1 of that option's vector, e.g. selected [true,
                        // false] writes 1 and then 0.
                        fillFromParams(params, uc, vec);
                        setBooleanStates(uc, vec);
                        fillChoiceParam(params, uc, vec);
                    }
                    // For items that are not inputs, a null vec leaves their slot as it was.
                    if (vec != null) {
						userInputs.setElementAt(vec,
								uc.style);
					}
                }

                // A missing property table is created so that the id and the edit marker can be
                // added.
                if (panelData.getHashtable(1) == null) {
					panelData.setElementAt(new Hashtable(), 1);
				}
                panelData.getHashtable(1)
                        .put("Storage_Content Id", contentId);
                panelData.getHashtable(1)
                        .put("STORAGE_OPERATION_TYPE", "edit");
                panelData.setElementAt(userInputs, 0);
                dataSet.setElementAt(panelData, comp.style);
            }
        }
        return dataSet;
    }

    private void fillFromParams(Hashtable params, BaseComponent uc, TypedVector vec) {
        if (uc instanceof TextInputWidget) {
            vec.setElementAt(params
                    .get(((TextInputWidget) uc).widgetName), 1);
        }
    }

    private void fillChoiceParam(Hashtable params, BaseComponent uc,
                                 TypedVector vec) {
        if (uc instanceof DateItem) {
            vec.setElementAt(params
                    .get(((DateItem) uc).key), 3);
        }
    }

    private void setBooleanStates(BaseComponent comp, TypedVector vec) {
        if (comp instanceof SelectionList) {
            SelectionList pl = (SelectionList) comp;
            TypedVector vals = vec.getVector(2);
            boolean[] bvals = pl.selected;
            for (int j = 0; j < bvals.length; j++) {
                Short value = new Short((short) 0);
                if (bvals[j]) {
					value = new Short((short) 1);
				}
                vals.getVector(j).setElementAt(value, 1);
            }
        }

    }

    /**
     * Entry layout: content type, content id, int status, data set.
     */
    private TypedVector makeStorageEntry(String contentType, String contentId,
                                         int localStatus, TypedVector dataSet) {
        TypedVector entry = new TypedVector();
        entry.addElement(contentType);
        entry.addElement(contentId);
        entry.addInt(localStatus);
        entry.addElement(dataSet);
        return entry;
    }

}
