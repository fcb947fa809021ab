package com.galvitor.security.maprsasl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the MAPR-SECURITY SASL client-side MECHANISM.
 *
 */
public class MaprSaslClient extends MapRSaslImplBase implements SaslClient {

    /** The Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(MaprSaslClient.class);

    /** Flag showing that first pass is done. */
    private boolean firstPassDone;

    /** The callback handler. */
    private CallbackHandler cbh;

    /** The random secret. */
    private long randomSecret;

    /** The authorization ID of the client. */
    private String authorizationId;

    /** The authentication ID of the client. */
    private String authenticationId;

    /** The user key from the ticket */
    private Security.Key userKey;

    /** The QOP properties; "auth" unless the props name another */
    private String localqopProperty = MaprSaslServer.QOP.AUTHENTICATION.getQopString();

    /**
     * An empty name selects the no-argument authenticateIfNeeded().
     */
    private String clusterName;

    /**
     * Instantiates a new maprSasl client.
     *
     * @param props
     *            The props to use (QOP and cluster name).
     * @param cbh
     *            The cbh to use.
     * @throws SaslException
     *             The SaslException
     */
    public MaprSaslClient(final Map<String, ?> props, final CallbackHandler cbh) throws SaslException {
        super(props);
        this.cbh = cbh;
        this.clusterName = "";
        // QOP and cluster name are read only from a non-empty map. A map without a QOP entry
        // leaves localqopProperty at "auth".
        if (props != null && !props.isEmpty()) {
            for (final Map.Entry<String, ?> entry : props.entrySet()) {
                Object valueO;
                final String key = entry.getKey();
                if (key.equals(Sasl.QOP)) {
                    valueO = entry.getValue();
                    if (valueO instanceof String) {
                        this.localqopProperty = (String) entry.getValue();
                    }
                }
                else if (key.equals("ClusterName")) {
                    valueO = entry.getValue();
                    if (valueO != null && valueO instanceof String) {
                        this.clusterName = (String) entry.getValue();
                    }
                }
            }
        }
        else {
            localqopProperty = MaprSaslServer.QOP.AUTHENTICATION.getQopString();
        }
    }

    /**
     * @see javax.security.sasl.SaslClient#dispose()
     */
    public void dispose() throws SaslException {
        // just clear in memory references
        sessionKey = null;
        randomSecret = -1;
        authorizationId = null;
        authenticationId = null;
    }

    /**
     * @see javax.security.sasl.SaslClient#evaluateChallenge(byte[])
     */
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        // A completed client accepts no more challenges. This is signalled as
        // IllegalStateException, not SaslException.
        if (completed) {
            throw new IllegalStateException("MaprSasl authentication already completed");
        }

        // This is a two-step exchange. The first call ignores challenge and sends the ticket plus
        // the encrypted secret. The second call checks the server's encrypted reply.
        if (!firstPassDone) {
            // The first pass ignores the input and returns the initial message for server

            try {
                MutableInt err = new MutableInt();
                MapRLoginClient client = new MapRLoginHttpsClient();
                Security.TicketAndKey ticketKey = null;

                // Server-ticket mode uses the CLDB key ticket for the current cluster and skips
                // the login client.
                if (MaprSecurityLoginModule.isUseMaprServerTicket()) {
                    final String currentClusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
                    ticketKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey,
                            currentClusterName, err);
                } else if (!clusterName.isEmpty())
                    ticketKey = client.authenticateIfNeeded(clusterName);
                else
                    ticketKey = client.authenticateIfNeeded();

                if (ticketKey == null) {
                    throw new SaslException("ServerTicketKey was not set");
                }
                // check if myticket is valid(non-expired)
                // in Java server time is in ms, but client timestamp is in secs
                // so convert to ms

                final long ticketExpTime = ticketKey.getExpiryTime() * 1000L;
                // Ticket expiry is in seconds, so it is scaled to milliseconds first. For example,
                // an expiry of 100 becomes 100000 ms.
                if (ticketExpTime < System.currentTimeMillis()) {
                    throw new SaslException("MaprSaslClient My ticket Expired");
                }

                // get the user key from the ticket.
                userKey = ticketKey.getUserKey();

                // The server must send this value back. That shows it could decrypt the ticket and
                // recover the user key.
                randomSecret = JNISecurity.GenerateRandomNumber();

                // Big-endian 8-byte layout. For example, 0x0102030405060708 becomes bytes 01 02 03
                // 04 05 06 07 08. The server rebuilds the long in the same order and rejects any
                // other length.
                final byte writeBuffer[] = new byte[8];
                final long v = randomSecret;
                writeBuffer[0] = (byte) (v >>> 56);
                writeBuffer[1] = (byte) (v >>> 48);
                writeBuffer[2] = (byte) (v >>> 40);
                writeBuffer[3] = (byte) (v >>> 32);
                writeBuffer[4] = (byte) (v >>> 24);
                writeBuffer[5] = (byte) (v >>> 16);
                writeBuffer[6] = (byte) (v >>> 8);
                writeBuffer[7] = (byte) (v >>> 0);

                final Security.AuthenticationReqFull.Builder bld = Security.AuthenticationReqFull.newBuilder();

                /*
                 * Encrypt the random secret using the user key and send it to server
                 */
                final byte[] secretBytesEncrypted = com.galvitor.security.Security.Encrypt(userKey, writeBuffer, err);

                if (err.GetValue() != 0) {
                    throw new SaslException("Error while encrypting data: " + err.GetValue());
                }

                bld.setEncryptedRandomSecret(ByteString.copyFrom(secretBytesEncrypted));
                bld.setEncryptedTicket(ticketKey.getEncryptedTicket());

                // The request is a serialized protobuf, Base64-encoded before sending.
                byte[] authRequestBytes = bld.build().toByteArray();
                authRequestBytes = Base64.encodeBase64(authRequestBytes);

                // Set only after the request is built, so a failure above lets a later call run
                // the first pass again.
                firstPassDone = true;
                return authRequestBytes;
            } catch (final Throwable t) {

                // SaslExceptions pass through unchanged. Anything else, including runtime errors
                // from the login client, is logged and wrapped.
                if (t instanceof SaslException) {
                    throw (SaslException) t;
                } else {
                    LOG.error("Exception while processing ticket data", t);
                    throw new SaslException("Exception while processing ticket data", t);
                }
            }
        }
        // After the first pass the server reply must be present.
        if (challenge == null || challenge.length < 1) {
            throw new SaslException("Received challenge is empty when secret expected");
        }
        if (userKey == null) {
            throw new SaslException("Bad userKey");
        }
        try {
            final MutableInt err = new MutableInt();

            /*
             * base64 decode data from server
             */
            challenge = Base64.decodeBase64(challenge);

            /*
             * decrypt the data from server with the user key
             */
            final byte[] decodedResponse = com.galvitor.security.Security.Decrypt(userKey, challenge, err);
            /*
             * Return if an error occurred.
             */
            if (err.GetValue() != 0) {
                throw new SaslException("Error while decrypting data: " + err.GetValue());
            }

            /*
             * Parse the out in to AuthenticationResponse format
             */
            Security.AuthenticationResp authResponse = null;
            try {
                authResponse = Security.AuthenticationResp.parseFrom(decodedResponse);
            } catch (final InvalidProtocolBufferException e) {
                throw new SaslException("Can not parse out the data from server response", e);
            }

            /*
             * Check the server's response in the decoded message contents.
             */
            if ((authResponse != null) && (authResponse.getStatus() == 0)) {
                // Status 0 means success. Any other status ends in "Bad response".
                if (authResponse.hasChallengeResponse()) {
                    final long respLong = authResponse.getChallengeResponse();
                    // A mismatch means the reply was not built from the secret this client sent.
                    if (randomSecret != respLong) {
                        throw new SaslException("Bad returned secret");
                    }
                    if (authResponse.hasEncodingType()) {
                        final int qopInt = authResponse.getEncodingType();
                        final String interimQOPOption = MaprSaslServer.QOP.getStringFromQOPInt(qopInt);
                        // An unknown code leaves negotiatedQOPProperty null, which the next check
                        // treats as needing a session key.
                        if (interimQOPOption != null) {
                            // The server's QOP wins. A mismatch is only logged.
                            if (!interimQOPOption.equals(localqopProperty)) {
                                LOG.warn("SASL Server qopProperty: " + interimQOPOption + "is different from Client: "
                                        + localqopProperty + ".Using Server one");
                            }
                            this.negotiatedQOPProperty = interimQOPOption;
                        }
                        // Only auth-int and auth-conf carry a session key for wrap and unwrap.
                        // Plain auth does not.
                        if (!MaprSaslServer.QOP.AUTHENTICATION.getQopString().equals(negotiatedQOPProperty)) {
                            sessionKey = authResponse.getSessionKey();
                            if (sessionKey == null)
                                throw new SaslException("Bad returned sessionKey");
                        }
                        // The empty array is the final message the server waits for to complete
                        // its side.
                        completed = true;
                        return new byte[0];
                    }
                    throw new SaslException("No server QOP in response");
                }
                throw new SaslException("No returned secret");
            }

            throw new SaslException("Bad response");

        } catch (final Throwable t) {
            if (t instanceof SaslException) {
                throw (SaslException) t;
            } else {
                LOG.error("Exception while processing ticket data", t);
                throw new SaslException("Exception while processing ticket data", t);
            }
        }
    }

    /**
     * @see javax.security.sasl.SaslClient#hasInitialResponse()
     */
    public boolean hasInitialResponse() {
        // The client speaks first, so its first evaluateChallenge result is the initial response.
        return true;
    }

    /**
     * A class for allowing us to load the MaprSASL client library explicitly.
     *
     */
    public static class SaslMaprClientFactory implements SaslClientFactory {

        /** @see javax.security.sasl.SaslClientFactory#getMechanismNames(java.util.Map) */
        public String[] getMechanismNames(final Map<String, ?> props) {
            return new String[] { MapRSaslConst.MECHANISM_NAME };
        }

        /** @see javax.security.sasl.SaslClientFactory#createSaslClient(java.lang.String[],
         * java.lang.String, java.lang.String, java.lang.String, java.util.Map, javax.security.auth.callback.CallbackHandler) */
        public SaslClient createSaslClient(final String[] mechanisms, final String authorizationId,
                final String protocol, final String serverName, final Map<String, ?> props, final CallbackHandler cbh)
                        throws SaslException {
            // Returning null for other mechanisms lets the Sasl framework try other factories.
            if (mechanisms != null) {
                for (final String mechanism : mechanisms) {
                    if (MapRSaslConst.MECHANISM_NAME.equals(mechanism)) {
                        // authorizationId, protocol and serverName are not used.
                        return new MaprSaslClient(props, cbh);
                    }
                }
            }
            return null;
        }
    }

}
