/*
 * Command-line client that proves a user's MapR credentials to an HTTPS REST server, then calls
 * that server with the resulting cookie token. main hands the arguments to execute, which parses
 * options, builds the shared ClientSecurity instance and dispatches one of four commands. In a
 * handshake, doMaprHandshake asks ClientSecurity for a challenge, sendChallenge sends it in an
 * OPTIONS request, readResponse pulls the server's reply out of the Authorization header for
 * ClientSecurity to validate, and extractToken takes the hadoop.auth cookie as the token. The exec
 * command sends a token back as a cookie through injectToken and prints the response body. Static
 * methods that use the shared ClientSecurity need execute to have set it first.
 */
package com.galvitor.security.client.examples;

import com.galvitor.security.client.ClientSecurity;
import com.galvitor.security.client.MapRClientSecurityException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/*
 * Example client that performs the MapR challenge-response handshake against a REST server,
 * obtains a MAPR-Negotiate token, and uses that token in REST API calls.
 *
 * To obtain a MAPR-Negotiate token:
 *
 *   java -cp $CLASSPATH com.galvitor.security.client.examples.MapRClient gettoken -url https://cluster.example/rest
 *
 * The token is printed on stdout. To use it in a REST API call:
 *
 *   java -cp $CLASSPATH com.galvitor.security.client.examples.MapRClient exec -url https://cluster.example/rest/node/list?columns=svc -token <token>
 *
 * The response of the REST API is printed on stdout.
 */
public class MapRClient {
	
	// Commands
	private static final String    EXEC = "exec";
	private static final String    EXEC_HELP = 
			"Calls the REST API given"
			+ " in the URL, given the token";
	private static final String    GET_TOKEN = "gettoken";
	private static final String    GET_TOKEN_HELP = 
			"Performs the MapR challenge-response handshake, and retrieves an \n\t\t\t" + 
					"authentication token that can be used in REST API authentication requests";
	private static final String    DO_CHALLENGE_RESPONSE = "challengeresponse";
	private static final String    DO_CHALLENGE_RESPONSE_HELP = 
			"Performs the MapR challenge-response handshake only";
	private static final String    AUTHTEST = "authtest";
	private static final String    AUTHTEST_HELP = "test authentication as a generic client";
	
	/**
	 * Set only by -v or --verbose and reset at the start of each execute; when set, commands print
	 * the ticket file location and the chosen request.
	 */
	private static boolean debug = false;
	/**
	 * Holds the -cluster value during parsing, then is replaced by the name the ClientSecurity
	 * instance reports; used only in messages.
	 */
	private static String clusterName;
	public static final String AUTH_COOKIE = "hadoop.auth";
    /**
     * Prefix hadoop.auth= used both to find the token in Set-Cookie headers and to send it back in
     * a Cookie header.
     */
    private static final String AUTH_COOKIE_EQ = AUTH_COOKIE + "=";	
	private HttpURLConnection conn;

	/**
	 * Shared by every static handshake method; it is null until execute builds it, so calling
	 * doMaprHandshake or getTokenFromResponseMessage before then throws a NullPointerException.
	 */
	private static ClientSecurity cs;
		
	/**
	 * Mutable holder for the hadoop.auth cookie value; extractToken fills it, and a null value
	 * means no token.
	 */
	public static class Token {
	    private String token;

	    public Token() {
	    }
	    
	    /**
	     * Null is rejected here, though set itself accepts null so that extractToken can clear a
	     * token after a failed request.
	     */
	    public Token(String tokenStr) {
	    	if (tokenStr == null) {
	            throw new IllegalArgumentException("tokenStr cannot be null");
	    	}
	        set(tokenStr);
	    }

	    /**
	     * Returns if a token from the server has been set.
	     * 
	     * @return if a token from the server has been set.
	     */
	    public boolean isSet() {
	        return token != null;
	    }

	    /**
	     * Sets a token.
	     * 
	     * @param tokenStr string representing the token.
	     */
	    void set(String tokenStr) {
	        token = tokenStr;
	    }
	    
	    /**
	     * Returns the string representation of the token.
	     * 
	     * @return the string representation of the token.
	     */
	    @Override
	    public String toString() {
	        return token;
	    }

	}
		
    private MapRClient() {
    }

	/**
	 * Reads and validates the server's answer to a challenge, then copies the cookie token into
	 * token only when one is passed. With a null connection it opens its own connection from the
	 * URL.
	 */
	public static void getTokenFromResponseMessage(HttpURLConnection conn, URL url, Token token) throws MapRClientSecurityException, IOException {
		String base64EncodedAuthResponse;
    	if (conn == null) {
    		conn = (HttpsURLConnection)url.openConnection();
    	}
		base64EncodedAuthResponse = readResponse(conn);
		System.out.println("Obtained Base-64 encoded response " + base64EncodedAuthResponse);
		// Runs before token extraction, so if validation throws, no token is stored.
		cs.validateServerResponseToChallenge(base64EncodedAuthResponse);
		if (token != null) {
			System.out.println("Extracting token from response message");
			extractToken(conn, token);
		}
	}
	
    private static String readResponse(HttpURLConnection conn) throws IOException, MapRClientSecurityException {
        	// Reading the status sends the request if it has not been sent yet. An error header
        	// from the server takes precedence over the status: it is trimmed and thrown even on a
        	// 200 reply.
        	int status = conn.getResponseCode();
        	String authorizationError = conn.getHeaderField("WWW-MAPR-Err-Authenticate");
        	if (authorizationError != null) {
        		String err = authorizationError.trim();
        		throw new MapRClientSecurityException("Exception in server: " + err);
        	}        	
        	if (status == HttpURLConnection.HTTP_OK) {
	        	String authHeader = null;
				Map<String, List<String>> headers = conn.getHeaderFields();
                // Only a 200 reply gets here, and it must carry an Authorization response header.
                List<String> wwwAuthHeaders = headers.get("Authorization");
                if (wwwAuthHeaders == null) {
                	throw new MapRClientSecurityException("No header : Authorization is present");
                }
                // When several Authorization values start with MAPR-Negotiate, the last one is
                // kept.
                for (String header : wwwAuthHeaders) {
                	if (header != null && header.trim().startsWith("MAPR-Negotiate")) {
                		authHeader = header;
                	}
                }
                if (authHeader == null) {
                	throw new MapRClientSecurityException("Invalid sequence, incorrect header" + wwwAuthHeaders);
                }
                // Strips the scheme and its following space: for "  MAPR-Negotiate abc== ", trim
                // gives "MAPR-Negotiate abc==" and substring(15) gives "abc==".
                return authHeader.trim().substring("MAPR-Negotiate ".length()).trim();
        	} else {
        		throw new MapRClientSecurityException("Incorrect status" + status);
        	}
    }

    private static void extractToken(HttpURLConnection conn, Token token) throws IOException, MapRClientSecurityException {
        int respCode = conn.getResponseCode();
        // Any status other than 200, 201 or 202 clears the token before throwing, so callers then
        // see isSet return false.
        if ((respCode != HttpURLConnection.HTTP_OK) &&
            (respCode != HttpURLConnection.HTTP_CREATED) &&
            (respCode != HttpURLConnection.HTTP_ACCEPTED)) {
            token.set(null);
            throw new MapRClientSecurityException("Authentication failed, status: " + conn.getResponseCode() + ", message: "
                    + conn.getResponseMessage());
        }
        Map<String, List<String>> headers = conn.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                // Only cookies whose text starts exactly with hadoop.auth= count; the value ends
                // at the first semicolon, so hadoop.auth=abc; Path=/; HttpOnly gives abc. An empty
                // value is skipped, and a later matching cookie overwrites an earlier one.
                if (cookie.startsWith(AUTH_COOKIE_EQ)) {
                    String value = cookie.substring(AUTH_COOKIE_EQ.length());
                    int separator = value.indexOf(";");
                    if (separator > -1) {
                        value = value.substring(0, separator);
                    }
                    if (value.length() > 0) {
                    	System.out.println("Found token in response message");
                        token.set(value);            
                    }
                }
            }
        }
    }

    /**
     * Adds the token as a hadoop.auth cookie request header, quoting it unless it already starts
     * with a quote: abc becomes hadoop.auth="abc". An unset token adds nothing. This must be
     * called before the connection connects.
     */
    public static void injectToken(HttpURLConnection conn, Token token) {
        String t = token.token;
        if (t != null) {
            if (!t.startsWith("\"")) {
                t = "\"" + t + "\"";
            }
            conn.addRequestProperty("Cookie", AUTH_COOKIE_EQ + t);            
        }
    }

    /**
     * Returns true only when the instance connection answered 401 and one of its WWW-Authenticate
     * headers starts with MAPR-Negotiate; any other status gives false.
     */
    public boolean isNegotiate() throws IOException {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Map<String, List<String>> headers = conn.getHeaderFields();
            List<String> wwwAuthHeaders = headers.get("WWW-Authenticate");
            if (wwwAuthHeaders != null) {
                for (String authHeader : wwwAuthHeaders) {
                	if (authHeader != null && authHeader.trim().startsWith("MAPR-Negotiate")) {
                		return true;
                	}
                }
            }
        }
        return false;
    }


    /**
     * Turns the connection into an OPTIONS request that carries the challenge in an Authorization
     * header, then connects it. The method and header must be set before connect, because a
     * connected URLConnection rejects new request properties.
     */
    private static void sendChallenge(HttpURLConnection conn, URL url, String authorizationToken) throws IOException, MapRClientSecurityException {
		System.out.println("Sending challenge to server");
    	if (conn == null) {
    		conn = (HttpsURLConnection)url.openConnection();
    	}
		conn.setRequestMethod("OPTIONS");
    	conn.setRequestProperty("Authorization", "MAPR-Negotiate " + authorizationToken);
		conn.connect();
    }

    /**
     * Runs one challenge-response round: the challenge goes out on conn and the reply is read back
     * from the same conn. With getToken false, the token argument is ignored and the reply is only
     * validated.
     */
    public static void doMaprHandshake(HttpURLConnection conn, URL url, boolean getToken, Token token) throws IOException, MapRClientSecurityException{
		String challengeString = cs.generateChallenge();
		System.out.println("Obtained challenge string " + challengeString);
    	sendChallenge(conn, url, challengeString); 
    	if (getToken) {
    		getTokenFromResponseMessage(conn, url, token);
    	} else {
    		// Handshake only
    		getTokenFromResponseMessage(conn, url, null);
    	}

    }
	
	private static void printGetTokenHelp() {
		StringBuilder builder = new StringBuilder();
    builder.append(GET_TOKEN);
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -cluster mapr cluster name ]");
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -url rest-URL ]");
		System.out.println(builder.toString());
	}
	
	private static void printDoChallengeResponseHelp() {
		StringBuilder builder = new StringBuilder();
    builder.append(DO_CHALLENGE_RESPONSE);
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -cluster mapr cluster name ]");
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -url rest-URL ]");
		System.out.println(builder.toString());
	}

	private static void printExecHelp() {
		StringBuilder builder = new StringBuilder();
    builder.append(EXEC);
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -cluster mapr cluster name ]");
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -url rest-URL -token auth-token -request GET|POST|PUT|DELETE ]");
		System.out.println(builder.toString());
	}
	
	private static void printAuthTestHelp() {
		StringBuilder builder = new StringBuilder();
    builder.append(AUTHTEST);
    builder.append("\n");
    builder.append("\t");
		builder.append("[ -cluster mapr cluster name ]");
		System.out.println(builder.toString());
	}
		
	/**
	 * Prints the option list for a known command; any other command falls back to the full command
	 * list.
	 */
	private static void printHelp(String command) {
		if (command.equals(GET_TOKEN)) {
			printGetTokenHelp();
		} else if (command.equals(DO_CHALLENGE_RESPONSE)) {
			printDoChallengeResponseHelp();
		} else if (command.equals(EXEC)) {
			printExecHelp();
		} else if (command.equals(AUTHTEST)) {
			printAuthTestHelp();
		} else {
			printUsage();
		}
	}

	/**
	 * Returns the token string for gettoken. It returns null for challengeresponse, for an invalid
	 * cluster and for any exception, which is printed rather than thrown. If the reply holds no
	 * usable hadoop.auth cookie, the token stays unset and null is returned as well.
	 */
	private static String doHandshakeWithToken(String restURL, boolean getToken, boolean verbose) {
		if (!cs.isClusterNameValid()) {
			System.out.println("ERROR: Invalid cluster name " + clusterName);
			return null;
		}
		/*
		 * Set up an SSL context that trusts the default trust store, or the one named by
		 * javax.net.ssl.trustStore.
		 */
		try {
		    // init with null key and trust managers uses the JVM defaults. The context becomes the
		    // default socket factory for every later HttpsURLConnection in the process. If this
		    // fails, only a message is printed and the previous default stays in place.
		    SSLContext sc = SSLContext.getInstance("SSL");
		    sc.init(null, null, new java.security.SecureRandom());
		    HttpsURLConnection.
		    setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println("SSL exception: " + e.getMessage());
		}	
	
		/*
		 * Refuse host names that the server's certificate does not name.
		 */
		HostnameVerifier hostVerifier = new DefaultHostVerifier();
		// This is also process-wide: every later HttpsURLConnection uses this verifier, which
		// rejects any host name that the certificate check did not already accept.
		HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
		
		try {
			URL url = new URL(restURL);
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			if (getToken) {
				Token token = new Token();
				doMaprHandshake(connection, url, true, token);
				System.out.println("Obtained token: " + token.toString());
				return token.toString();
			} else {
				doMaprHandshake(connection, url, false, null);
				return null;
			}
		} catch (Exception e) {
			System.out.println("Exception occurred: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sends one request with the given method and token cookie, then prints the whole body, with
	 * lines joined without separators. A status that makes getInputStream throw, such as 401, is
	 * printed as an exception message rather than thrown.
	 */
	private static void execurl(String restURL, String restRequest, String authToken, boolean verbose) {
		if (!cs.isClusterNameValid()) {
			System.out.println("ERROR: Invalid cluster name " + clusterName);
			return;
		}
		/*
		 * Set up an SSL context that trusts the default trust store, or the one named by
		 * javax.net.ssl.trustStore.
		 */
		try {
		    SSLContext sc = SSLContext.getInstance("SSL");
		    sc.init(null, null, new java.security.SecureRandom());
		    HttpsURLConnection.
		    setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		    System.out.println("SSL exception");
		    e.printStackTrace();
		}	
	
		/*
		 * Refuse host names that the server's certificate does not name.
		 */
		HostnameVerifier hostVerifier = new DefaultHostVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
		
		try {
			Token token = new Token();
			token.set(authToken);
			URL url = new URL(restURL);
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod(restRequest);
			injectToken(connection, token);
			connection.connect();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));

			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}
			System.out.println(response);
		} catch (Exception e) {
			System.out.println("Exception occurred: " + e.getMessage());
		}
	}

    // Program execution entry points
	private static void execute(String[] args) throws MapRClientSecurityException {
		// args[0] is the command and the rest are options; the options are parsed even for an
		// unknown command.
		String     command          = args[0];
		boolean    clusterNameSpecified = false;

		boolean		urlStringSet = false;
		
		boolean		restRequestSet = false;
		String		restRequestString = null;
		
		boolean		authTokenSet = false;
		String		authTokenString = null;
		
		String		urlString = null;
		debug = false;
		for (int i=1; i<args.length; ++i) {
			// An option that takes a value is matched only if a value follows it; otherwise it
			// falls through to the invalid-option branch, so "gettoken -url" exits with status 1.
			if (args[i].equals("-cluster") && i != (args.length - 1)) {
				clusterName = args[i+1];
				clusterNameSpecified = true;
				i = i+1;
			} else if (args[i].equals("-url") && i != (args.length - 1)) {
				urlString = args[i+1];
				urlStringSet = true;
				i++;
			} else if (args[i].equals("-token") && i != (args.length - 1)) {
				authTokenString = args[i+1];
				authTokenSet = true;
				i++;
			} else if (args[i].equals("-request") && i != (args.length - 1)) {
				restRequestString = args[i+1];
				restRequestSet = true;
				i++;
			} else if (args[i].equals("-v") || args[i].equals("--verbose")) {
				debug = true;
			} else {
				System.out.println("Invalid option: " + args[i]);
				printHelp(command);
				System.exit(1);
			}
		}		
		// The ClientSecurity instance is built only after all options are read, so the -cluster
		// value, if given, is passed in; without it, the no-argument constructor picks the name.
		if (!clusterNameSpecified) {
			cs = new ClientSecurity();
		} else {
			cs = new ClientSecurity(clusterName);
		}
		clusterName = cs.getClusterName();
		System.out.println("Using cluster name " + clusterName);
		// authtest only reports; it never contacts the server and returns normally whether or not
		// a valid ticket is found.
		if (command.equals(AUTHTEST)) {
			System.out.println("Attempting to pick up credentials for cluster " + clusterName);
			System.out.println("Using ticket file at " + cs.getUserTicketAndKeyFileLocation());
			if (!cs.isClusterNameValid()) {
				System.out.println("Invalid cluster name " + clusterName);
				return;
			}
			if (cs.hasValidTicket()) {
				System.out.println("Found a ticket that appears valid.");
			}
			return;
		} else if (command.equals(DO_CHALLENGE_RESPONSE)) {
			if (debug) {
				System.out.println("Using ticket file at " + cs.getUserTicketAndKeyFileLocation());
			}
			if (urlStringSet) {
				doHandshakeWithToken(urlString, false, debug);
			} else {
				printDoChallengeResponseHelp();
				System.exit(1);
			}
		} else if (command.equals(GET_TOKEN)) {
			if (debug) {
				System.out.println("Using ticket file at " + cs.getUserTicketAndKeyFileLocation());
			}
			if (urlStringSet) {
				doHandshakeWithToken(urlString, true, debug);
			} else {
				printGetTokenHelp();
				System.exit(1);
			}
		} else if (command.equals(EXEC)) {
			if (debug) {
				System.out.println("Using ticket file at " + cs.getUserTicketAndKeyFileLocation());
			}
			// exec needs both -url and -token; the request method defaults to GET.
			if (urlStringSet && authTokenSet) {
				if (!restRequestSet) {
					restRequestString = "GET";
				}
				if (debug) {
					System.out.println("Using REST request " + restRequestString + " for URL " + urlString);
				}
				execurl(urlString, restRequestString, authTokenString, debug);
			} else {
				printExecHelp();
				System.exit(1);
			}
		} else {
			printHelp(command);
			System.exit(1);
		}
	}

    private static void printUsage() {
		StringBuilder builder = new StringBuilder();
	    builder.append("List of commands: \n");
        builder.append("\n");
	    builder.append("  ");
	    builder.append(DO_CHALLENGE_RESPONSE + "  ");
	    builder.append("\t");
	    builder.append(DO_CHALLENGE_RESPONSE_HELP);
	    builder.append("\n");
	    builder.append("  ");
	    builder.append(GET_TOKEN + "  ");
	    builder.append("\t\t");
	    builder.append(GET_TOKEN_HELP);
	    builder.append("\n");
	    builder.append("  ");
	    builder.append(EXEC + "  ");
	    builder.append("\t\t");
	    builder.append(EXEC_HELP);
	    builder.append("\n");
	    builder.append("  ");
	    builder.append(AUTHTEST + "  ");
	    builder.append("\t\t");
	    builder.append(AUTHTEST_HELP);
		System.out.println(builder.toString());
	}

	public static void main(String[] args) {

		// A missing command prints the command list and returns without an error status.
		if (args == null || args.length < 1) {
			printUsage();
			return;
		}
		try {
			execute(args);
		} catch (MapRClientSecurityException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
