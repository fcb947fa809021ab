package org.apache.hadoop.security.authentication.server;

import com.galvitor.security.callback.MaprSaslCallbackHandler;
import com.galvitor.security.maprsasl.MaprSaslServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.security.sasl.SaslException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.hadoop.security.authentication.client.AuthenticationException;

/**
 * Authenticates REST requests with the MAPR-Negotiate mechanism: the client's challenge in an
 * "Authorization: MAPR-Negotiate" header is checked by the server side of the MAPR-SECURITY
 * exchange, and the answer goes back in the same header. Without the header the client is asked
 * to negotiate; a bad challenge is refused with the reason in WWW-MAPR-Err-Authenticate.
 */
public class MultiMechsAuthenticationHandler implements AuthenticationHandler {
  public static final String TYPE = "multiauth";
  public static final String NEGOTIATE = "MAPR-Negotiate";
  public static final String ERROR_HEADER = "WWW-MAPR-Err-Authenticate";
  private static final String AUTHORIZATION = "Authorization";

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void init(Properties config) {
  }

  @Override
  public void destroy() {
  }

  @Override
  public boolean managementOperation(AuthenticationToken token, HttpServletRequest request,
      HttpServletResponse response) {
    return true;
  }

  @Override
  public AuthenticationToken authenticate(HttpServletRequest request, HttpServletResponse response)
      throws IOException, AuthenticationException {
    String header = request.getHeader(AUTHORIZATION);
    if (header == null || !header.trim().startsWith(NEGOTIATE)) {
      response.setHeader(WWW_AUTHENTICATE, NEGOTIATE);
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    String challenge = header.trim().substring(NEGOTIATE.length()).trim();
    try {
      MaprSaslServer server = new MaprSaslServer(new MaprSaslCallbackHandler(), "HTTP", null);
      byte[] answer = server.evaluateResponse(challenge.getBytes(StandardCharsets.UTF_8));
      response.setHeader(AUTHORIZATION, NEGOTIATE + " " + new String(answer, StandardCharsets.UTF_8));
      String user = server.getAuthorizationID();
      return new AuthenticationToken(user, user, getType());
    } catch (SaslException e) {
      String reason = e.getCause() == null ? e.getMessage() : e.getMessage() + ": " + e.getCause().getMessage();
      response.setHeader(ERROR_HEADER, reason);
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
  }
}
