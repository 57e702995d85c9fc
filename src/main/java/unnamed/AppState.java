package unnamed;

import java.util.Hashtable;

/**
 * Manage the state of the application. It has two generic lists, and it can hold a catalog of instruments.
 * 
 */
public final class AppState {

    private static AppState instance;

    public String title;

    public TypedVector data;

    public TypedVector cache;

    public long timestampA;

    public long timestampB;

    public Integer code;

    public Hashtable properties = new Hashtable();

    public TypedVector extraA;

    public TypedVector extraB;
    
    public String dataJson;
    
    public String cacheJson;

    /**Public lists on the AppState */
    public TypedVector listA;
    public TypedVector listB;
    
    /**
     * A pending JSON string is parsed once into data and then cleared. Later calls return the
     * parsed vector.
     */
    public final TypedVector getData(){
      
      if(dataJson != null){
        data  = InstrumentStore.loadInstrument(dataJson);
        dataJson = null;
      }
      
      return data;
    }
    
    public final TypedVector getCache(){
      
      if(cacheJson != null){
        cache  = InstrumentStore.loadInstrument(cacheJson);
        cacheJson = null;
      }
      
      return cache;
    }

    /** Properties wrapped in a vector, or null when there are none. */

    public final TypedVector getProperties() {

        // An empty table gives null, which deserialize treats as keep current properties.
        if (properties == null || properties.isEmpty()) {
            return null;
        } else {
            TypedVector props = new TypedVector();
            props.addElement(properties);
            return props;
        }
    }

    public final void setCode(int code) {
        this.code = new Integer(code);
    }

    /**
     * @return true if the service log record store exists and holds records.
     */

    public final boolean hasServiceLog() {
        try {
            // Any failure here surfaces as ServiceException carrying the original message.
            boolean found = RecordStoreManager.openStore("Service Log");
            if (found && RecordStoreManager.countRecords("Service Log") > 0) {
                return true;
            }
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
        return false;
    }

    public static final AppState getInstance() {
        if (instance == null) {
            reset();
        }
        return instance; // Return instance
    }

    /**
     * Recreates the instance, keeping data, cache, title and code.
     */
    public static final void reload() {
        // Requires an existing instance. Pending JSON is parsed first, so reset does not lose it.
        // Lists, timestamps, extras and properties are dropped.
        TypedVector data = instance.getData();
        TypedVector cache = instance.getCache();
        String title = instance.title;
        Integer code = instance.code;
        reset();
        instance.data = data;
        instance.cache = cache;
        if (title != null)
            instance.title = title;
        if (code != null)
            instance.setCode(code.intValue());
    }

    /**
     * Returns a package containing the current state.
     * 
     * @return
     */
    public final TypedVector serialize() {
        // Reads the singleton, not this. Indices must match deserialize: title, listA, listB, two
        // timestamps, code, properties wrapper, extraA, extraB.
        TypedVector catalog = new TypedVector();
        // The public collection A & B
        catalog.addElement(instance.title);
        catalog.addElement(instance.listA);
        catalog.addElement(instance.listB);

        catalog.addLong(instance.timestampA);
        catalog.addLong(instance.timestampB);

        catalog.addElement(instance.code);

        catalog.addElement(instance.getProperties());
        catalog.addElement(instance.extraA);
        catalog.addElement(instance.extraB);

        return catalog;
    }

    /**
     * Restores the state from a catalog previously saved with serialize()
     * 
     * @param catalog
     */
    public static final void deserialize(TypedVector catalog) {
        instance.title = catalog.getString(0);
        instance.listA = catalog.getVector(1);
        instance.listB = catalog.getVector(2);

        instance.timestampA = catalog.getLong(3);
        instance.timestampB = catalog.getLong(4);
        instance.code = (Integer) catalog.elementAt(5);

        // A null wrapper leaves the existing properties in place.
        if (catalog.getVector(6) != null)
            instance.properties = catalog.getVector(6).getHashtable(0);

        instance.extraA = catalog.getVector(7);
        instance.extraB = catalog.getVector(8);
    }

    private static AppState reset() {
        instance = new AppState();
        return instance;
    }

}
