/*
 * Reads lines from a server on port 9999 and counts how often each trimmed line occurs. It then
 * starts worker threads that each send every count back as "text:count" lines over a socket. The
 * sockets are taken from a shared stack and returned to it. getSocket and returnSocket replace
 * that stack only while holding the object's lock, and each opens a new connection to host and
 * port when the stack is empty.
 */
package com.cyvolio.demo.io

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import scala.collection.immutable.Stack
import java.net.Socket

object ClientSocket {

  /**
   * Idle connections kept for reuse; being immutable, each push or pop assigns a new stack.
   */
  var stack = Stack[Socket]()

  var host = "192.168.108.84"

  var port = 9999

  def main(args: Array[String]): Unit = {
    // Resolves to the host(String) overload, so the first argument replaces the default target
    // used by createSocket.
    if (args.length > 0) host(args(0))
    if (args.length > 1) port(args(1).toInt)
    val socket = new Socket()
    socket.connect(new InetSocketAddress("127.0.0.1", 9999))
    val in = socket.getInputStream()
    val reader = new BufferedReader(new InputStreamReader(in))
    var line = reader.readLine()
    var i = 0

    // count occurrences of each trimmed line
    var map = Map[String, Int]()
    // Reading ends at end of stream or after 1,000,000 lines, whichever comes first.
    while (line != null && i < 1000000) {
      i += 1
      val key = line.trim()
      // For example, lines "a ", "a", "b" give Map(a -> 2, b -> 1).
      map += (key -> (map.getOrElse(key, 0) + 1))
      line = reader.readLine()
    }
    socket.close()

    // The range 0 to 100 is inclusive, so 101 threads each send the whole map.
    for (i <- 0 to 100) {
      val thread = new Thread {
        override def run = {
          val socket = getSocket
          for (entry <- map) {
            sendResult(socket, entry._1, entry._2)
          }
          returnSocket(socket)
        }
      }
      thread.start()
    }
  }

  def createSocket(): Socket = {
    val socket = new Socket()
    socket.connect(new InetSocketAddress(host, port))
    socket
  }

  /**
   * Creating a new socket here happens while holding the lock, so other callers wait on the
   * connect.
   */
  def getSocket(): Socket = synchronized {
    if (stack.isEmpty) {
      createSocket
    } else {
      // The old reference is kept because the next line reassigns stack before head is read.
      val outStack = stack
      stack = stack.pop
      outStack.head
    }
  }

  def getSocket(host: String, port: Int): Socket = {
    val socket = new Socket()
    socket.connect(new InetSocketAddress(host, port))
    socket
  }

  def host(host: String): Unit = {
    this.host = host
  }

  def port(port: Int): Unit = {
    this.port = port
  }

  def returnSocket(socket: Socket): Unit = if (socket.isConnected()) synchronized {
    stack = stack.push(socket)
  }

  def sendResult(socket: Socket, value: String, count: Int): Unit = {
    val out = socket.getOutputStream()
    // For example, value "abc" with count 3 writes "abc:3\n" in the platform default charset.
    val result = value + ":" + count + "\n"
    out.write(result.getBytes)
    out.flush()
  }

}
