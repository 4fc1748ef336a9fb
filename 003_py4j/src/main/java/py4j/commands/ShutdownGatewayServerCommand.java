/*
 * Shuts down the gateway server when the "s" command arrives, after the gateway's security manager
 * allows it. init must run before execute, because execute uses the server reference that init
 * looks up; the reader and writer are not used.
 */
package py4j.commands;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import py4j.Gateway;
import py4j.GatewayEdge;
import py4j.Py4JException;
import py4j.Py4JJavaServer;
import py4j.Py4JServerConnection;

/**
 * <p>Shutdown the Gateway server.</p>
 *
 */
public class ShutdownGatewayServerCommand extends AbstractCommand {

	private Py4JJavaServer gatewayServer; 
	
	public static final String SHUTDOWN_GATEWAY_SERVER_COMMAND_NAME = "s";

	public ShutdownGatewayServerCommand() {
		this.commandName = SHUTDOWN_GATEWAY_SERVER_COMMAND_NAME;
	}

    @Override
	public void execute(String commandName, BufferedReader reader,
			BufferedWriter writer) throws Py4JException, IOException {
        // If this check throws, shutdown is never reached.
        GatewayEdge.securityManager(gateway).checkShutdownGatewayServer();
		gatewayServer.shutdown();
	}
	
    @Override
    public void init(Gateway gateway, Py4JServerConnection connection) {
    	super.init(gateway, connection);
    	// The object stored under this key must be a Py4JJavaServer, or the cast throws
    	// ClassCastException.
    	this.gatewayServer = (Py4JJavaServer) gateway.getObject("GATEWAY_SERVER");
    }
	
}
