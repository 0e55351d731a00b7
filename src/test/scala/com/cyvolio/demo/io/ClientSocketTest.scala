/*
 * Tests ClientSocket against loopback listeners: one serves a fixed line stream on port 9999 and
 * gathers what the client sends to a second listener through a shared queue, the other checks that
 * returned sockets are reused.
 */
package com.cyvolio.demo.io

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert._
import org.junit.Test
import scala.collection.immutable.Stack

class ClientSocketTest {

  /**
   * Daemon threads keep listeners still blocked in accept or readLine from holding the JVM open.
   */
  def background(body: => Unit): Unit = {
    val thread = new Thread { override def run = body }
    thread.setDaemon(true)
    thread.start()
  }

  @Test
  def countsTrimmedLinesAndSendsThemFrom101Threads(): Unit = {
    val source = new java.net.ServerSocket(9999, 50, InetAddress.getByName("127.0.0.1"))
    val cdLines = 1000000 - 2
    background {
      val socket = source.accept()
      val out = new PrintWriter(socket.getOutputStream())
      // The trailing space on the second ab is why the expected count is ab:2.
      out.print("ab\nab \n")
      for (i <- 1 to cdLines) out.print("cd\n")
      out.print("ef\n")
      out.close()
    }
    val sink = new java.net.ServerSocket(0, 200, InetAddress.getByName("127.0.0.1"))
    val lines = new LinkedBlockingQueue[String]()
    background {
      while (true) {
        val reader = new BufferedReader(new InputStreamReader(sink.accept().getInputStream()))
        background {
          var line = reader.readLine()
          while (line != null) { lines.put(line); line = reader.readLine() }
        }
      }
    }
    ClientSocket.main(Array("127.0.0.1", sink.getLocalPort.toString))
    val deadline = System.currentTimeMillis + 30000
    // Each poll waits only for the time left before the shared deadline; a timeout yields null and
    // fails the map comparison.
    val received = for (i <- 1 to 202) yield lines.poll(deadline - System.currentTimeMillis, TimeUnit.MILLISECONDS)
    // Any extra line within a second means more than 202 were sent.
    assertNull(lines.poll(1, TimeUnit.SECONDS))
    assertEquals(Map("ab:2" -> 101, ("cd:" + cdLines) -> 101), received.groupBy(identity).mapValues(_.size))
  }

  @Test
  def poolHandsTheReturnedSocketOutAgain(): Unit = {
    val listener = new java.net.ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    ClientSocket.host("127.0.0.1")
    ClientSocket.port(listener.getLocalPort)
    ClientSocket.stack = Stack[Socket]()
    val socket = ClientSocket.getSocket()
    ClientSocket.returnSocket(socket)
    assertSame(socket, ClientSocket.getSocket())
    val fresh = ClientSocket.getSocket()
    assertNotSame(socket, fresh)
    assertEquals(listener.getLocalPort, fresh.getPort)
    // The assertion expects an unconnected socket not to be pooled.
    ClientSocket.returnSocket(new Socket())
    assertTrue(ClientSocket.stack.isEmpty)
  }
}
