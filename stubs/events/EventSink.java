// Stand-in for the audio player plugin internals this code touches
package events;

public class EventSink {
    public Object attributes;
    public Object routedDevice;
    public Object value;

    public void accept(Object value) {
        this.value = value;
    }
}
