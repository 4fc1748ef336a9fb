// Stands in for the py4j fork's `Gateway.securityManager` member: stock py4j 0.10.9.7's Gateway
// holds no security manager. A GatewayEdge is a Gateway that holds one; a GatewayServer gets it
// through `new GatewayServer.GatewayServerBuilder().gateway(gatewayEdge)`, and the commands read
// it with `GatewayEdge.securityManager(gateway)`.
package py4j;

import py4j.security.NoOpPy4JSecurityManager;
import py4j.security.Py4JSecurityManager;

/**
 * A gateway that holds the security manager its commands consult.
 */
public class GatewayEdge extends Gateway {

  private static final Py4JSecurityManager NO_OP_SECURITY_MANAGER =
      new NoOpPy4JSecurityManager();

  /** The security manager that the commands of this gateway consult. */
  public final Py4JSecurityManager securityManager;

  public GatewayEdge(
      Object entryPoint, Py4JPythonClient cbClient, Py4JSecurityManager securityManager) {
    super(entryPoint, cbClient);
    this.securityManager = securityManager;
  }

  /**
   * The security manager of a gateway: its own for a GatewayEdge, and one that allows everything
   * for a stock Gateway, which checks nothing.
   */
  public static Py4JSecurityManager securityManager(Gateway gateway) {
    if (gateway instanceof GatewayEdge) {
      return ((GatewayEdge) gateway).securityManager;
    }
    return NO_OP_SECURITY_MANAGER;
  }
}
