package unnamed;

import java.util.Hashtable;

/**
 * Helpers for building, loading, merging and storing content entries.
 */
public final class ContentUtils {

    /**
     * Reads the content type, id and index from the application properties.
     */

    public static final void loadContentInfo() {
        // Each property must be present in the application descriptor, because a missing one
        // returns null and trim() then throws.
        ServiceActionHandler2.existingServicesType = AppMidlet.instance.getAppProperty("dsdcontenttype").trim();
        System.out.println(AppMidlet.instance.getAppProperty("dsdcontenttype").trim());
        ServiceActionHandler2.existingServicesId = AppMidlet.instance.getAppProperty("dsdcontentid").trim();
        ServiceActionHandler2.existingServicesCount = AppMidlet.instance.getAppProperty("dsdcontentindex").trim();
    }

    /**
     * Creates a generic content entry containing a name, identifier, payload bytes, and attributes.
     */

    public static final TypedVector buildEntry(String cName, String cID, byte[] content, Hashtable attributes) {
        // Entry layout is name, id, payload, attributes (slots 0 to 3). Other methods read the
        // attributes through getHashtable(3).
        TypedVector mnp = new TypedVector();
        mnp.addElement(cName);
        mnp.addElement(cID);
        mnp.addElement(content);
        mnp.addElement(attributes);
        return mnp;
    }

    /**
     * Builds an entry that includes nested child elements.
     */

    public static final TypedVector buildEntryWithChildren(String cName, String cID, TypedVector childElement) {
        TypedVector mnp = new TypedVector();
        mnp.addElement(cName);
        mnp.addElement(cID);
        mnp.addElement(childElement);
        // Slot 3 is left null so the entry keeps the same four-slot shape as the other builders.
        mnp.addElement(null);
        return mnp;
    }

    /**
     * Creates an entry with an explicit type indicator.
     */

    public static final TypedVector buildEntryWithType(String cName, String cID, int type, TypedVector childElement) {
        TypedVector mnp = new TypedVector();
        mnp.addElement(cName);
        mnp.addElement(cID);
        // The type goes in slot 2 and the children in slot 3. loadContent and mergeDetachedItem
        // read the child list through getVector(3).
        mnp.addInt(type);
        mnp.addElement(childElement);
        return mnp;
    }

    /**
     * Loads persisted content for the provided type and identifier, falling back to bundled resources when needed.
     * Encoded elements are decoded before the entry is returned.
     */

    public static final TypedVector loadContent(String contentName, String contentId) {
        // The record key is the hash of the id, so two ids with equal hashes share one record.
        TypedVector mnp = RecordStoreManager.getRecord(contentName, AppSettings.hashString(contentId));
        if (mnp == null) {
            byte[] content = null;
            try {
                // For contentName "menu" and contentId "5" the resource read is "/menu_5.cnt".
                content = AppSettings.readResource("/" + contentName + "_" + contentId + ".cnt");
            } catch (ServiceException r) {
                content = null;
            }
            if (content != null) {
                try {
                    mnp = TylvCodec.decode(content);
                    // Bundled content is written to the store, so the next load finds the record
                    // directly.
                    AppSettings.storeRecord(mnp);
                } catch (ServiceException r) {
                    throw r.addDetail("Error in getting content of " + contentName + ":" + contentId + " from jar");
                }
            } else {
                // With neither a record nor a resource, an empty type-1 entry is returned, so slot
                // 3 always holds a child list.
                mnp = new TypedVector();
                mnp.addElement(contentName);
                mnp.addElement(contentId);
                mnp.addInt(1);
                mnp.addElement(new TypedVector());
            }
        }

        // Encoded children are decoded into a new vector; children that are already vectors are
        // copied as they are.
        TypedVector children = mnp.getVector(3);
        TypedVector decodedChildren = new TypedVector();
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) instanceof byte[]) {
                decodedChildren.addElement(TylvCodec.decode((byte[]) children.elementAt(i)));
            } else {
                decodedChildren.addElement(children.elementAt(i));
            }
        }
        mnp.setElementAt(decodedChildren, 3);
        return mnp;
    }

    /**
     * Strips the "Orphan" tag from tagged entries and merges them into their parent content;
     * untagged entries are stored directly.
     */

    public static final void processOrphans(TypedVector servicesItems) {
        final String ORPHANTAG = "Orphan";
        TypedVector servicesItem = null;
        String reqID = null;
        for (int i = 0; i < servicesItems.size(); i++) {
            servicesItem = servicesItems.getVector(i);
            reqID = servicesItem.getString(0);
            // The tag is matched without regard to case anywhere in the id, and everything up to
            // the end of it is dropped. For example, "xOrphan42" becomes "42".
            if (reqID.toLowerCase().indexOf(ORPHANTAG.toLowerCase()) != -1) {
                reqID = reqID.substring(reqID.toLowerCase().indexOf(ORPHANTAG.toLowerCase()) + ORPHANTAG.length());
                servicesItem.setElementAt(reqID, 0);
                mergeDetachedItem(servicesItem);
                continue;
            } else {
                AppSettings.storeRecord(servicesItem);
            }

            }

    }

    /**
     * Merges a previously orphaned content node back into its parent listing and persists changes.
     */

    public static final void mergeDetachedItem(TypedVector detachedItem) {
        // The first child in slot 3 may be encoded bytes or an already decoded vector. The node
        // merged is the first element of that child's slot 2.
        final String contentName = detachedItem.elementAt(0).toString();
        String contentId = detachedItem.elementAt(1).toString();
        TypedVector content = null;
        if (detachedItem.getVector(3).elementAt(0) instanceof byte[]) {
            content = TylvCodec.decode(((detachedItem.getVector(3).getBytes(0))));
        } else {
            content = ((detachedItem.getVector(3)).getVector(0));
        }
        content = content.getVector(2).getVector(0);
        TypedVector mnp = loadContent(contentName, contentId);
        TypedVector content_ = mnp.getVector(3);
        TypedVector contentToAdd_;
        TypedVector contentItem = null;
        TypedVector detachedItem_ = null;
        int i = 0;
        try {
            // Any failure reaching the parent's first child list counts as absent, and a fresh
            // empty wrapper replaces it.
            contentToAdd_ = content_.getVector(0).getVector(2);
        } catch (Exception r) {
            contentToAdd_ = null;
        }
        if (contentToAdd_ == null) {
            detachedItem_ = buildEntryWithChildren(null, "", new TypedVector());
            content_ = new TypedVector();
            content_.addElement(detachedItem_);
            contentToAdd_ = content_.getVector(0).getVector(2);
        }
        // Replace the child with the same identity, or append it when none matches
        for (i = 0; i < contentToAdd_.size(); i++) {
            contentItem = contentToAdd_.getVector(i);
            // Every existing child and the new node must carry an "Identity" attribute, or equals
            // is called on null and throws.
            if ((contentItem.getHashtable(3)).get("Identity").equals((content.getHashtable(3)).get("Identity"))) {
                contentToAdd_.setElementAt(content, i);
                break;
            }

        }
        // i equals the size only when the loop ran to the end without a match.
        if (i == contentToAdd_.size()) {
            contentToAdd_.addElement(content);
        }
        // The whole child list is stored back as a type-1 entry under the parent's name and id.
        TypedVector detachedItem2 = buildEntryWithType(contentName, contentId, 1, content_);
        AppSettings.storeRecord(detachedItem2);

    }

    /**
     * Removes a child item from the persisted list, deleting backing records when necessary.
     * Returns the number of remaining children.
     */

    public static final int removeItem(String itemId, String contentName, String contentId) {
        TypedVector mnp = loadContent(contentName, contentId);
        TypedVector content_ = mnp.getVector(3);
        // The parent must already have a first child holding a child list.
        TypedVector contentToRemove_ = content_.getVector(0).getVector(2);
        int i = 0;
        String id = null;
        int size = -1;
        for (i = 0; i < contentToRemove_.size(); i++) {

            id = (String) (contentToRemove_.getVector(i)).getHashtable(3).get("Identity");
            if (id.equals(itemId)) {
                try {
                    // A failure deleting the backing record is ignored, so the child is still
                    // removed from the list.
                    RecordStoreManager.deleteRecord(contentName, AppSettings.hashString((String) (contentToRemove_.getVector(i)).getHashtable(3).get("Content Id")));
                } catch (Exception r) {
                }

                // Only the first match is removed. The break also stops the loop before the
                // shifted indexes are read.
                contentToRemove_.removeElementAt(i);
                break;
            }
        }

        // An empty list, including one that was empty before and had no match, deletes the parent
        // record and returns 0.
        if (contentToRemove_.size() == 0) {
            RecordStoreManager.deleteRecord(contentName, AppSettings.hashString(contentId));
            size = 0;
        } else {
            TypedVector detachedItem2 = buildEntryWithType(contentName, contentId, 1, content_);
            AppSettings.storeRecord(detachedItem2);
            size = contentToRemove_.size();
        }

        return size;
    }

    /**
     * Copies all elements from the source vector into the target one.
     */

    public static final void copyElements(final TypedVector vector1, final TypedVector vector2) {
        // Appends to vector2 without clearing it first.
        for (int i = 0; i < vector1.size(); i++) {
            vector2.addElement(vector1.getObject(i));
        }
    }

    /**
     * Locates the index of a detached item by its key, or -1 when it is not present.
     */

    public static final int indexOfDetachedItem(TypedVector servicesItems, String pk) {
        int index = -1;
        for (int i = 0; i < servicesItems.size(); i++) {
            // Every item needs a "detachedItemPk" attribute. The first match wins.
            if (((servicesItems.getVector(i)).getHashtable(3)).get("detachedItemPk").equals(pk)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
