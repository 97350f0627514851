// Stand-in for the library's server (not to be had): a plain Java program on loopback that
// accepts device sessions, stores twincodes and their attributes, issues invitation codes with a
// validity, answers twincode and code look-ups, and relays invocations and IQs to the device that
// owns the twincode, holding them while that device is offline. Frames as org.ixnonor.Session sends them
// (a 4-byte length, then a ServerMessage).
// Start: java -cp target/classes server.ServerStandIn [port]   (port 7474 as in res/raw/tool.properties)
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ServerMessage;

import serialization.SerializationException;

public class ServerStandIn {

    /**
     * The characters of an invitation code: none of those the app's code boxes refuse (0, 1, 5)
     * or that read like them (I, O).
     */
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ2346789";
    private static final int CODE_LENGTH = 6;

    private static final class Twincode {
        final UUID owner;
        final List<AttributeNameValue> attributes = new ArrayList<>();

        Twincode(UUID owner) {
            this.owner = owner;
        }
    }

    private static final class Code {
        final UUID twincodeId;
        final long expiry;

        Code(UUID twincodeId, long expiry) {
            this.twincodeId = twincodeId;
            this.expiry = expiry;
        }
    }

    /**
     * One device connection: reads requests and writes results and relayed invocations.
     */
    private final class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream output;
        UUID deviceId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        synchronized boolean write(ServerMessage message) {
            try {
                byte[] data = message.serialize();
                output.writeInt(data.length);
                output.write(data);
                output.flush();
                return true;
            } catch (IOException exception) {
                return false;
            }
        }

        @Override
        public void run() {
            try (DataInputStream input = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] data = new byte[input.readInt()];
                    input.readFully(data);
                    ServerMessage request = ServerMessage.deserialize(data);
                    ServerMessage result = handle(this, request);
                    if (result != null) {
                        write(result);
                    }
                    if (request.type == ServerMessage.Type.SESSION && result != null && result.result == CopyResult.SUCCESS) {
                        flushHeld(this);
                    }
                }
            } catch (IOException | SerializationException exception) {
                // The device went away or sent what is not a message.
            } finally {
                close();
            }
        }

        void close() {
            connections.remove(this);
            synchronized (ServerStandIn.this) {
                if (deviceId != null && sessions.get(deviceId) == this) {
                    sessions.remove(deviceId);
                }
            }
            try {
                socket.close();
            } catch (IOException exception) {
                // Already closed.
            }
        }
    }

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, Twincode> twincodes = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<UUID, Connection> sessions = new HashMap<>();
    private final Map<UUID, List<ServerMessage>> held = new HashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private int port;

    /**
     * Port 0 takes a free port (the first start keeps it for the next ones).
     */
    public ServerStandIn(int port) {

        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {

        ServerStandIn server = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7474);
        server.start();
        System.out.println("Server stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
    }

    /**
     * Listens on loopback; the stored twincodes, codes and held invocations survive a stop.
     */
    public synchronized void start() throws IOException {

        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // On a restart the port may still be held for a moment by the connections stop() closed.
        for (int attempt = 0; ; attempt++) {
            try {
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port != 0 ? port : requestedPort));
                break;
            } catch (java.net.BindException exception) {
                if (port == 0 || attempt == 50) {
                    serverSocket.close();
                    throw exception;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    serverSocket.close();
                    throw exception;
                }
            }
        }
        this.serverSocket = serverSocket;
        this.port = serverSocket.getLocalPort();
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Connection connection = new Connection(serverSocket.accept());
                    connections.add(connection);
                    new Thread(connection, "stand-in-device").start();
                } catch (IOException exception) {
                    // Closed by stop().
                }
            }
        }, "stand-in-accept");
        thread.start();
    }

    public synchronized int getPort() {

        return port;
    }

    /**
     * Stops listening and drops every device connection.
     */
    public void stop() throws IOException {

        synchronized (this) {
            serverSocket.close();
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private synchronized ServerMessage handle(Connection connection, ServerMessage request) {

        if (request.type == ServerMessage.Type.SESSION) {
            if (request.twincodeId == null) {
                return request.result(CopyResult.BAD_REQUEST, null, null, 0, null);
            }
            connection.deviceId = request.twincodeId;
            sessions.put(request.twincodeId, connection);
            return request.result(CopyResult.SUCCESS, null, null, 0, null);
        }
        UUID device = connection.deviceId;
        if (device == null) {
            return request.result(CopyResult.NOT_AUTHORIZED_OPERATION, null, null, 0, null);
        }
        long now = System.currentTimeMillis();
        Twincode twincode = request.twincodeId == null ? null : twincodes.get(request.twincodeId);
        switch (request.type) {
            case CREATE_TWINCODE: {
                UUID id = UUID.randomUUID();
                Twincode created = new Twincode(device);
                created.attributes.addAll(request.attributes);
                twincodes.put(id, created);
                return request.result(CopyResult.SUCCESS, id, null, 0, created.attributes);
            }

            case GET_TWINCODE:
                if (twincode == null) {
                    return request.result(CopyResult.ITEM_NOT_FOUND, null, null, 0, null);
                }
                return request.result(CopyResult.SUCCESS, request.twincodeId, null, 0, twincode.attributes);

            case UPDATE_TWINCODE:
            case DELETE_TWINCODE:
            case CREATE_INVITATION_CODE:
                if (twincode == null) {
                    return request.result(CopyResult.ITEM_NOT_FOUND, null, null, 0, null);
                }
                if (!twincode.owner.equals(device)) {
                    return request.result(CopyResult.NO_PERMISSION, null, null, 0, null);
                }
                if (request.type == ServerMessage.Type.UPDATE_TWINCODE) {
                    for (AttributeNameValue attribute : request.attributes) {
                        twincode.attributes.removeIf(old -> old.name.equals(attribute.name));
                        if (attribute.value != null) {
                            twincode.attributes.add(attribute);
                        }
                    }
                    return request.result(CopyResult.SUCCESS, request.twincodeId, null, 0, twincode.attributes);
                }
                if (request.type == ServerMessage.Type.DELETE_TWINCODE) {
                    twincodes.remove(request.twincodeId);
                    codes.values().removeIf(code -> code.twincodeId.equals(request.twincodeId));
                    return request.result(CopyResult.SUCCESS, request.twincodeId, null, 0, null);
                }
                if (request.value <= 0) {
                    return request.result(CopyResult.BAD_REQUEST, null, null, 0, null);
                }
                String newCode;
                do {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < CODE_LENGTH; i++) {
                        builder.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
                    }
                    newCode = builder.toString();
                } while (codes.containsKey(newCode));
                long expiry = now + request.value * 3600000L;
                codes.put(newCode, new Code(request.twincodeId, expiry));
                return request.result(CopyResult.SUCCESS, request.twincodeId, newCode, expiry, null);

            case GET_INVITATION_CODE: {
                String name = request.name == null ? "" : request.name.trim().toUpperCase();
                Code code = codes.get(name);
                if (code == null) {
                    return request.result(CopyResult.ITEM_NOT_FOUND, null, null, 0, null);
                }
                if (code.expiry <= now) {
                    codes.remove(name);
                    return request.result(CopyResult.EXPIRED, null, null, 0, null);
                }
                Twincode target = twincodes.get(code.twincodeId);
                if (target == null) {
                    return request.result(CopyResult.ITEM_NOT_FOUND, null, null, 0, null);
                }
                return request.result(CopyResult.SUCCESS, code.twincodeId, name, code.expiry, target.attributes);
            }

            case INVOKE:
            case IQ: {
                if (twincode == null || request.name == null || (request.type == ServerMessage.Type.IQ && request.data == null)) {
                    return request.result(twincode == null ? CopyResult.ITEM_NOT_FOUND : CopyResult.BAD_REQUEST, null, null, 0, null);
                }
                UUID invocationId = UUID.randomUUID();
                ServerMessage invocation = new ServerMessage(request.type == ServerMessage.Type.IQ ? ServerMessage.Type.IQ : ServerMessage.Type.INVOCATION,
                        0, CopyResult.SUCCESS, request.twincodeId, request.peerTwincodeId, request.name, request.value, request.attributes, request.data);
                Connection owner = sessions.get(twincode.owner);
                if (owner == null || !owner.write(invocation)) {
                    held.computeIfAbsent(twincode.owner, key -> new ArrayList<>()).add(invocation);
                }
                return request.result(CopyResult.SUCCESS, invocationId, null, 0, null);
            }

            default:
                return request.result(CopyResult.BAD_REQUEST, null, null, 0, null);
        }
    }

    /**
     * Hands a device the invocations that came while it was offline, after its session result.
     */
    private synchronized void flushHeld(Connection connection) {

        List<ServerMessage> messages = held.remove(connection.deviceId);
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (!connection.write(messages.get(i))) {
                held.put(connection.deviceId, new ArrayList<>(messages.subList(i, messages.size())));
                return;
            }
        }
    }
}
