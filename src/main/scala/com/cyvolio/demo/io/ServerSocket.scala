/*
 * Listens on port 9999 on all interfaces and accepts connections forever, handing each one to a
 * new thread. That thread starts a reader thread that prints every received line, then writes
 * random lowercase words, one per line. Both threads share the accepted socket. When the peer ends
 * the stream, the reader closes the socket, which stops the writer loop or fails its next write.
 * The writer's finally block closes the socket as well.
 */
package com.cyvolio.demo.io

import java.net.InetSocketAddress
import java.util.Random
import java.io.InputStreamReader
import java.io.BufferedReader
import java.io.IOException

object ServerSocket {

  def main(args: Array[String]): Unit = {
    val socket = new java.net.ServerSocket
    val point = new InetSocketAddress(9999)
    socket.bind(point)
    while (true) {
      println("sleeping for socket connecting...")
      val accepted = socket.accept
      // Keep-alive lets an idle peer that has vanished eventually be detected.
      accepted.setKeepAlive(true)
      val thread = new Thread {
        var isRun = true
        override def run: Unit = {
          new Thread {
            override def run: Unit = {
              val in = accepted.getInputStream()
              println("accept input...")
              while (!accepted.isClosed()) {
                // The loop re-checks isClosed only after readLine returns null, so in practice it
                // makes one pass.
                val reader = new BufferedReader(new InputStreamReader(in))
                var line = reader.readLine()
                while (line != null) {
                  println("received: " + line)
                  line = reader.readLine()
                }
                // End of stream: the client closed its end, so the connection is done.
                accepted.close()
              }
            }
          }.start
          val out = accepted.getOutputStream()
          // Writes with no pause until the socket is closed, isRun is cleared or a write fails.
          try {
            while (isRun && !accepted.isClosed()) {
              // The trailing space is sent even for an empty word, so a line is never blank.
              val str = randomString() + " \n"
              out.write(str.getBytes())
              out.flush()
            }
          } catch {
            // A failed write, such as after the peer closes, just ends the loop; finally then
            // closes the socket.
            case e: IOException =>
          } finally {
            accepted.close()
          }
          println("shutdown...")
        }
      }
      thread.start()
      println("accept socket...with thread" + thread)
    }
  }

  /**
   * A new Random is made on each call.
   */
  def randomString(): String = {
    val random = new Random()
    // nextInt(10) gives a length from 0 to 9, so the result may be empty.
    val length = random.nextInt(10)
    var i = 0
    val builder = new StringBuilder
    while (i < length) {
      i += 1
      // 'a' plus 0..25 covers 'a' through 'z'.
      val nextLetter = ('a' + random.nextInt(26)).toChar
      builder.append(nextLetter)
    }
    builder.toString()
  }
}
