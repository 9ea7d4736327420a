// Stand-in for the audio player plugin internals this code touches
package controller;

public class DeviceController {
    public void handleBroadcast() {
    }
}
