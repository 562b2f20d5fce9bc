// Stand-in for the TCP relay that utils/TcpClient2 talks to (remote open and remote PIN/card/face
// commands, forwarded to a lock that is online). There is no lock behind it here: it listens on
// 127.0.0.1, prints every command that arrives (e.g. "4_37": open lock 37) and answers each with
// the lock's result as TcpClient2's readers expect it: "1" done, anything else failed. The answer
// is the one given on the command line (default "1"), standing for the lock's.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Relay {

    private final ServerSocket server;
    private final String answer;

    public Relay(int port, String answer) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.answer = answer;
    }

    public Relay start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                System.out.println("[relay] " + new String(buf, 0, n, StandardCharsets.UTF_8) + " -> " + answer);
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("[relay] " + e);
        }
    }

    /** Relay [port] [answer]: port 8916 as the screens give it, answer "1". */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8916;
        new Relay(port, args.length > 1 ? args[1] : "1").start();
        System.out.println("[relay] listening on 127.0.0.1:" + port);
        synchronized (Relay.class) {
            try {
                Relay.class.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
