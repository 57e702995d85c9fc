package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * These types of vector provides leverage against normal Vector where we are using casting evrywhere.
 * These vectors are use for storing the common data type of vector for any JavaME application. 
 */
public final class TypedVector extends Vector {
    
    /**
     * Cretae an empty TypedVector.
     */
    public TypedVector() {
        super();
    }
    
    /**
     * Create a TypedVector with the same content as the specified vector. 
     */
    public TypedVector(TypedVector v) {
        // Capacity is preset to the source size; nested vectors and hashtables are copied deeply.
        super(v.size());
        this.copyFrom(v);
        this.elementCount = v.elementCount;
    }
    
    /**
     * Create a TypedVector which has the initial capacity specified as param.
     */
    public TypedVector(int initialCapacity) {
        super(initialCapacity);
    }
    
    /**
     * Returns the short at the specified position in this Vector.
     * 
     * @param index int
     * @return short
     */
    public final short getShort(int index) {
        // A null element throws NullPointerException on unboxing.
        return ((Short) super.elementAt(index)).shortValue();
    }
    
    /**
     * Adds the short specified as the argument to the end of this Vector.
     * 
     * @param i short
     */
    public final void addShort(short i) {
        addElement(new Short(i));
    }
    
    
    /**
     * Returns the int at the specified position of this Vector.
     * 
     * @param index int
     * @return int
     */
    public final int getInt(int index) {
        return ((Integer) super.elementAt(index)).intValue();
    }
    
    /**
     * Adds the int specified as the argument to the end of this Vector.

     * @param i int
     */
    public final void  addInt(int i) {
        addElement(new Integer(i));
    }
    
    /**
     * Returns the long at the specified position of this Vector.
     * 
     * @param index int
     * @return long
     */
    public final long getLong(int index) {
        return ((Long) super.elementAt(index)).longValue();
    }
    
    /**
     * Adds the long specified as the argument to the end of this Vector.
     * 
     * @param l long
     */
    public final void addLong(long l) {
        addElement(new Long(l));
    }
    
    /**
     * Returns the date at the specified position of this Vector.
     * 
     * @param index int
     * @return java.util.Date
     */
    public final Date getDate(int index) {
        return (Date) super.elementAt(index);
    }
    
    /**
     * Returns string at the specified position of this Vector.
     * 
     * @param index int
     * @return String
     */
    public final String getString(int index) {
        return (String) super.elementAt(index);
    }

    /**
     * Returns byte[] at the specified position of this Vector.
     * 
     * @param index int
     * @return byte[]
     */
    public final byte[] getBytes(int index) {
        return (byte []) super.elementAt(index);
    }
    
    /**
     * Returns nested TypedVector at the specified position of this Vector.
     * 
     * @param index int
     * @return TypedVector
     */
    public final TypedVector getVector(int index) {
        return (TypedVector) super.elementAt(index);
    }
    
    /**
     * Returns the hashtable at the specified position in this Vector.
     * 
     * @param index int
     * @return java.util.Hashtable
     */
    public final Hashtable getHashtable(int index) {
        return (Hashtable) super.elementAt(index);
    }
    
    /**
     * Returns the Object at the specified position in this Vector.
     * 
     * @param index int
     * @return java.lang.Object
     */
    public final Object getObject(int index) {
        return super.elementAt(index);
    }
    
    /**
     * Return boolean value for the null object present at position specified. 
     * 
     * @param i int
     * @return boolean true if the vector[index] is null else false.
     */
    public boolean isNull(int i) {
        // Reads elementData without a size check; an index past size but within capacity reads as
        // null.
        return ((elementData[i] == null) ? true: false);
    }
    
    // Copies the elements of the given vector; nested vectors and hashtables are copied too.
    private void copyFrom(TypedVector v) {
        for (int i = 0; i < v.size(); i++) 
        {
            // Every nested Vector is cast to TypedVector, so a plain Vector element throws
            // ClassCastException.
            if (v.elementAt(i) instanceof Vector) {
                TypedVector temp = new TypedVector();
                temp.copyFrom((TypedVector)v.elementAt(i));
                this.addElement(temp);
            }
            else if (v.elementAt(i) instanceof Hashtable) {
                Hashtable temp = new Hashtable();
                AppSettings.copyHashtable((Hashtable) v.elementAt(i) , temp);
                this.addElement(temp);
            }
            else {
                // Strings, boxed numbers and byte arrays are shared with the source, not copied.
                this.addElement(v.elementAt(i));
            }
           
        }
        
        this.elementCount = v.elementCount;
    }
    
    
}
