/*
 * Runs ServerSocket.main on a daemon thread with stdout captured, then over port 9999 checks the
 * streamed word lines, the echo of sent lines, and that a half-close and an abortive close each
 * print a shutdown message.
 */
package com.cyvolio.demo.io

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.Socket
import org.junit.Assert._
import org.junit.Test

class ServerSocketTest {

  @Test
  def streamsWordsAndPrintsReceivedLines(): Unit = {
    val printed = new ByteArrayOutputStream
    val server = new Thread {
      override def run = Console.withOut(new PrintStream(printed, true)) {
        ServerSocket.main(Array())
      }
    }
    server.setDaemon(true)
    server.start()
    val deadline = System.currentTimeMillis + 10000
    var socket: Socket = null
    // Connects are retried every 50 ms until the server listens or the deadline passes.
    while (socket == null && System.currentTimeMillis < deadline) {
      try socket = new Socket("127.0.0.1", 9999)
      catch { case _: java.io.IOException => Thread.sleep(50) }
    }
    val reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))
    for (i <- 1 to 500) {
      val line = reader.readLine()
      assertTrue(line, line.matches("[a-z]{0,9} "))
    }
    socket.getOutputStream().write("first\nsecond\n".getBytes)
    val expected = "received: first\nreceived: second\n"
    while (!printed.toString.contains(expected) && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertTrue(printed.toString, printed.toString.contains(expected))
    // Half-closing the output lets the server see end of stream; the read loop then expects it to
    // close its side.
    socket.shutdownOutput()
    var line = reader.readLine()
    while (line != null && System.currentTimeMillis < deadline) line = reader.readLine()
    assertNull(line)
    val reset = new Socket("127.0.0.1", 9999)
    new BufferedReader(new InputStreamReader(reset.getInputStream())).readLine()
    // Linger zero makes close send a reset instead of a normal end of stream.
    reset.setSoLinger(true, 0)
    reset.close()
    def shutdowns = "shutdown...".r.findAllIn(printed.toString).size
    while (shutdowns < 2 && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertEquals(2, shutdowns)
  }
}
