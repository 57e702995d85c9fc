package unnamed;

public final class TimedFrame
{
    public long startTime;
    public long endTime;
    public DataVector payload;
    
    public TimedFrame(final long startTime, final long endTime, final DataVector payload) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.payload = payload;
    }
}
