/*
 * Holds a payload record with a start and an end time; it carries data and has no behaviour.
 */
package unnamed;

public final class TimedFrame
{
    public long startTime;
    public long endTime;
    public TypedVector payload;
    
    public TimedFrame(final long startTime, final long endTime, final TypedVector payload) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.payload = payload;
    }
}
