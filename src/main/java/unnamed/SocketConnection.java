package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketConnection {
    private Socket socket;
    
    public SocketConnection(String url) throws IOException {
        url = url.replace("socket://", "");
        int n = url.indexOf(':');
        socket = new Socket(url.substring(0, n), Integer.parseInt(url.substring(n + 1)));
    }

    public DataInputStream openInput() throws IOException {
        return new DataInputStream(socket.getInputStream());
    }

    public void sendByte(byte b, int state) {
        
    }

    public DataOutputStream openOutput() throws IOException {
        return new DataOutputStream(socket.getOutputStream());
    }

    public void close() throws IOException {
        socket.close();
    }
}
