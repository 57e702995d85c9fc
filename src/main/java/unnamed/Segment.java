package unnamed;

/**
 * Holder of a start, an end and a payload; start and end are not checked against each other.
 */
public final class Segment {
    public long start;
    public long end;
    public TypedVector payload;

    public Segment(long start, long end, TypedVector payload) {
        this.start = start;
        this.end = end;
        this.payload = payload;
    }
}
