package unnamed;

import java.util.Hashtable;

/**
 * What the session, the request tasks and the board call on the game screen.
 */
public interface NetworkListener {

    /** A request queued by sendRequest, run on its timer thread (RequestTask). */
    void handleEvent(int eventType, String eventName, Hashtable params);

    /** Queues request {@code event} with its data; GameBoard.update sends its reports here. */
    void sendRequest(int event, Hashtable data);

    /** A server packet {@code opCode?params}; only the params part is passed. */
    void handleMessage(int opCode, String packet);

    /** The server has started the round at the table. */
    void startMatch();

    /** The table's data has come and no round is under way there, so a start is allowed. */
    void endRound(int winnerIndex);
}
