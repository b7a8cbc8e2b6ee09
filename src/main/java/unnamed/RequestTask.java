package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Hands one queued request to the screen's handleEvent on the timer thread.
 */
public class RequestTask extends TimerTask {

    /** Event type of the requests the screens queue themselves */
    public static final int eventId = 1;

    private final NetworkListener listener;
    private final int eventType;
    private final String eventName;
    private final Hashtable params;

    public RequestTask(NetworkListener listener, int eventType, String eventName, Hashtable params) {
        this.listener = listener;
        this.eventType = eventType;
        this.eventName = eventName;
        this.params = params;
    }

    public void run() {
        listener.handleEvent(eventType, eventName, params);
    }
}
