/*
 * Stand-in for the cluster's REST server, which this machine lacks: HTTPS on 127.0.0.1 with a
 * self-signed certificate for 127.0.0.1 that keytool makes at start into rest-server.p12 of the
 * configuration folder (clients trust it with -Djavax.net.ssl.trustStore), Hadoop's
 * AuthenticationFilter with MaprDelegationTokenAuthenticationHandler in front of one plain REST
 * path, /rest/*, that answers with the authenticated user and the path asked.
 * Usage: RestServer [PORT]   (0 or none: a free port; the URL and the client's flags are printed)
 */
package com.galvitor.rest;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;
import org.apache.hadoop.security.token.delegation.web.DelegationTokenAuthenticationHandler;
import org.apache.hadoop.security.token.delegation.web.MaprDelegationTokenAuthenticationHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class RestServer {
  private static final String PASSWORD = "changeit";

  /** Answers with the authenticated user and the path asked. */
  public static class EchoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      if ("OPTIONS".equals(req.getMethod())) {
        return;
      }
      resp.setContentType("text/plain");
      resp.getWriter().println("user=" + req.getRemoteUser() + " path=" + req.getRequestURI());
    }
  }

  /** The server's key and certificate; also the client's trust store. */
  public static File keystore() {
    return new File(CLDBRpcCommonUtils.getConfDir(), "rest-server.p12");
  }

  public static Server start(int port) throws Exception {
    File keystore = keystore();
    keystore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "rest", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool could not make a certificate");
    }
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keystore.getPath());
    ssl.setKeyStorePassword(PASSWORD);
    ssl.setKeyStoreType("PKCS12");

    Server server = new Server();
    HttpConfiguration https = new HttpConfiguration();
    https.addCustomizer(new SecureRequestCustomizer(false));
    ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
        new HttpConnectionFactory(https));
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler();
    FilterHolder auth = new FilterHolder(AuthenticationFilter.class);
    auth.setInitParameter(AuthenticationFilter.AUTH_TYPE, MaprDelegationTokenAuthenticationHandler.class.getName());
    auth.setInitParameter(DelegationTokenAuthenticationHandler.TOKEN_KIND, "REST_DELEGATION_TOKEN");
    auth.setInitParameter(AuthenticationFilter.COOKIE_PATH, "/");
    context.addFilter(auth, "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(EchoServlet.class, "/rest/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  public static int getPort(Server server) {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("REST server listening on https://127.0.0.1:" + getPort(server) + "/rest");
    System.out.println("Clients trust it with -Djavax.net.ssl.trustStore=" + keystore()
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    server.join();
  }
}
