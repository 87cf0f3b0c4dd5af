package com.fenrelia.digicaisse;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection of a tabletto (or remote delivery) client to the TCPServer of the main register.
 * Everything the server sends is posted on the Bus. The connection is made, and made again after a
 * loss, in the background; what is sent meanwhile waits for it.
 */
public class TCPClient {

    // same port and buffer sizes as TCPServer
    private static final int PORT = 4444;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int RETRY_DELAY = 2000;

    private final String serverIp;
    private final Client client;
    private final List<Object> pending = new ArrayList<>();
    private volatile boolean closed;

    public TCPClient(String serverIp) {
        this.serverIp = serverIp;
        client = new Client(400 * 1024, 100 * 1024);
        TCPServer.registerClasses(client.getKryo());
        client.addListener(new Listener.ThreadedListener(listener));
        client.start();

        connect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void sendToServer(Object object) {
        synchronized (pending) {
            if (!client.isConnected() || !pending.isEmpty()) {
                pending.add(object);
                return;
            }
            client.sendTCP(object);
        }
    }

    public void close() {
        closed = true;
        client.stop();
    }

    private void connect() {
        BackgroundTask.execute(() -> {
            while (!closed && !client.isConnected()) {
                try {
                    client.connect(CONNECT_TIMEOUT, serverIp, PORT);
                } catch (IOException e) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        });
    }

    private final Listener listener = new Listener() {
        @Override
        public void connected(Connection connection) {
            List<Object> toSend;
            synchronized (pending) {
                toSend = new ArrayList<>(pending);
                pending.clear();
                for (Object object : toSend) {
                    connection.sendTCP(object);
                }
            }
        }

        @Override
        public void disconnected(Connection connection) {
            connect();
        }

        @Override
        public void received(Connection connection, Object object) {
            // KeepAlive and the other framework messages are kryonet's own
            if (!(object instanceof FrameworkMessage)) {
                Bus.post(object);
            }
        }
    };
}
