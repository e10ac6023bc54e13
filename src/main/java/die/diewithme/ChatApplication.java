/*
 * Keeps one Socket.IO client for the whole process, built in an instance initializer as the
 * Application object is created, so every caller of getSocket gets that same client.
 */
package die.diewithme;

import android.app.Application;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class ChatApplication extends Application {

    private Socket mSocket;
    {
        try {
            // The system property chat.server points runs and tests at another server.
            mSocket = IO.socket(System.getProperty("chat.server", "https://api.chat-server.example"));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public Socket getSocket() {
        return mSocket;
    }


}
