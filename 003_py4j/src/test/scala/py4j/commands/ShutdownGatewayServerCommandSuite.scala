/*
 * Starts a gateway server on a free local port, sends the shutdown command over a raw socket, and
 * uses a latch released by the server's post-shutdown listener to tell whether it stopped.
 * Managers that allow the shutdown check must release the latch within 10 seconds. A manager that
 * throws from checkShutdownGatewayServer must leave the server running and accepting connections
 * until the test shuts it down itself.
 */
package py4j.commands

import java.io.IOException
import java.net.{InetAddress, Socket}
import java.nio.charset.StandardCharsets
import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import py4j.{CallbackClient, DefaultGatewayServerListener, GatewayEdge, GatewayServer}
import py4j.security.{NoOpPy4JSecurityManager, Py4JSecurityException, Py4JSecurityManager,
  RecordingPy4JSecurityManager, WhitelistingPy4JSecurityManager}

/**
 * A shutdown request sent to a running gateway server goes through the gateway's security
 * manager.
 */
class ShutdownGatewayServerCommandSuite {

  /** A gateway server on 127.0.0.1 and a latch released once it has shut down. */
  private def startServer(securityManager: Py4JSecurityManager): (GatewayServer, CountDownLatch) = {
    val localhost = InetAddress.getByName("127.0.0.1")
    val callbackClient = new CallbackClient(GatewayServer.DEFAULT_PYTHON_PORT, localhost)
    // Java port 0 lets the OS pick a free port, read back later through getListeningPort.
    val server = new GatewayServer.GatewayServerBuilder()
      .gateway(new GatewayEdge(null, callbackClient, securityManager))
      .javaAddress(localhost)
      .javaPort(0)
      .build()
    val shutDown = new CountDownLatch(1)
    // The listener is added before start, so no shutdown can happen before it is in place.
    server.addListener(new DefaultGatewayServerListener {
      override def serverPostShutdown(): Unit = shutDown.countDown()
    })
    server.start()
    (server, shutDown)
  }

  /** Sends the shutdown command and waits until the server closes the connection. */
  private def sendShutdown(server: GatewayServer): Unit = {
    val socket = new Socket("127.0.0.1", server.getListeningPort)
    try {
      socket.setSoTimeout(10000)
      val out = socket.getOutputStream
      // The request is just the command name on one newline-terminated line.
      out.write(s"${ShutdownGatewayServerCommand.SHUTDOWN_GATEWAY_SERVER_COMMAND_NAME}\n"
        .getBytes(StandardCharsets.UTF_8))
      out.flush()
      val in = socket.getInputStream
      try {
        // Reading to end of stream blocks until the server closes the socket; the 10 second socket
        // timeout bounds the wait.
        while (in.read() != -1) {}
      } catch {
        case _: IOException => // the server reset the connection while closing it
      }
    } finally {
      socket.close()
    }
  }

  private def assertShutsDown(securityManager: Py4JSecurityManager): Unit = {
    val (server, shutDown) = startServer(securityManager)
    try {
      sendShutdown(server)
      assertTrue(shutDown.await(10, TimeUnit.SECONDS), "the gateway server did not shut down")
    } finally {
      // Runs even when the assertion fails, so the server is shut down either way.
      server.shutdown()
    }
  }

  @Test
  def noOpManagerLetsTheGatewayShutDown(): Unit = {
    assertShutsDown(new NoOpPy4JSecurityManager)
  }

  @Test
  def refusingManagerKeepsTheGatewayUp(): Unit = {
    // Volatile because the check may run on a server thread rather than the test thread.
    @volatile var asked = false
    val refusing = new NoOpPy4JSecurityManager {
      override def checkShutdownGatewayServer(): Unit = {
        asked = true
        throw new Py4JSecurityException("shutdown refused")
      }
    }
    val (server, shutDown) = startServer(refusing)
    try {
      sendShutdown(server)
      assertTrue(asked, "the security manager was not asked")
      // Half a second without the latch being released is taken to mean the server is still
      // running.
      assertFalse(shutDown.await(500, TimeUnit.MILLISECONDS), "the gateway server shut down")
      // The server still takes connections.
      new Socket("127.0.0.1", server.getListeningPort).close()
    } finally {
      server.shutdown()
    }
    // Once the server is shut down directly, the latch must be released, which shows the listener
    // itself works.
    assertTrue(shutDown.await(10, TimeUnit.SECONDS))
  }

  @Test
  def whitelistingManagerLetsTheGatewayShutDown(): Unit = {
    assertShutsDown(new WhitelistingPy4JSecurityManager)
  }

  @Test
  def recordingManagerLetsTheGatewayShutDown(): Unit = {
    assertShutsDown(new RecordingPy4JSecurityManager)
  }
}
