/*
 * Accepts worker connections on the loopback interface and hands each one to whoever asked for the
 * worker's UUID. Each socket is keyed by the two longs a worker sends first. A future is created
 * on first use by either side, so the order in which the runner asks and the worker connects does
 * not matter.
 */
package com.google.caliper.runner.server;

import com.google.caliper.bridge.*;
import com.google.caliper.runner.options.*;
import com.google.common.util.concurrent.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import javax.inject.*;

public class ServerSocketService extends AbstractExecutionThreadService {
  private final int port;
  /**
   * Shared between the accept thread and callers, hence the concurrent map; entries are never
   * removed.
   */
  private final Map<UUID, SettableFuture<OpenedSocket>> sockets = new ConcurrentHashMap<>();
  private ServerSocket server;
  @Inject public ServerSocketService(CaliperOptions options) { this.port = options.localPort(); }
  @Override protected void startUp() throws IOException {
    // Port 0 from the options lets the system pick a free port, with a backlog of 50 pending
    // connections.
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  @Override protected void run() throws IOException {
    while (!server.isClosed()) {
      try {
        var socket = server.accept();
        var in = new DataInputStream(socket.getInputStream());
        // The first 16 bytes are read as the high and low halves of the worker's UUID.
        socket(new UUID(in.readLong(), in.readLong())).set(new OpenedSocket(socket));
      } catch (IOException e) {
        // closed at shutdown, or a connection that did not say who it is
      }
    }
  }

  /**
   * Closing the server socket makes the blocked accept throw, which ends the loop in run.
   */
  @Override protected void triggerShutdown() {
    try {
      server.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  private SettableFuture<OpenedSocket> socket(UUID id) { return sockets.computeIfAbsent(id, k -> SettableFuture.create()); }

  /**
   * Blocks until startUp has bound the socket, so the real port is known even when 0 was
   * requested.
   */
  public int getPort() {
    awaitRunning();
    return server.getLocalPort();
  }

  public ListenableFuture<OpenedSocket> getConnection(UUID id) {
    return socket(id);
  }
}

@Module
abstract class ServerModule {
  @Provides static int providePortNumber(ServerSocketService server) { return server.getPort(); }
}
