/*
 * Wraps a socket in Java object streams for exchanging messages with a worker. connect opens a
 * loopback socket and first writes a UUID as two longs.
 */
package com.google.caliper.bridge;

import java.io.*;
import java.net.*;
import java.util.*;

public final class OpenedSocket {
  private final ObjectOutputStream out;
  private final ObjectInputStream in;

  public OpenedSocket(Socket socket) throws IOException {
    out = new ObjectOutputStream(socket.getOutputStream());
    // The output header must be flushed before the input stream is built: ObjectInputStream's
    // constructor blocks reading the peer's header, so both ends would otherwise wait forever.
    out.flush();
    in = new ObjectInputStream(socket.getInputStream());
  }

  public static Socket connect(int port, UUID id) throws IOException {
    var socket = new Socket(InetAddress.getLoopbackAddress(), port);
    var out = new DataOutputStream(socket.getOutputStream());
    out.writeLong(id.getMostSignificantBits());
    out.writeLong(id.getLeastSignificantBits());
    return socket;
  }

  /**
   * Synchronized so objects from concurrent writers cannot interleave on the stream.
   */
  public synchronized void write(Object message) throws IOException {
    out.writeObject(message);
    out.flush();
  }

  public Object read() throws IOException, ClassNotFoundException {
    try {
      return in.readObject();
    } catch (EOFException e) {
      // End of stream comes back as null, which WorkerRunner treats as the worker having gone
      // away.
      return null;
    }
  }
}
