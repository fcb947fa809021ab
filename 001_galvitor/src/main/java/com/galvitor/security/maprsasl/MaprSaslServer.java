package com.galvitor.security.maprsasl;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;
import com.galvitor.security.callback.MaprSaslCallbackHandler;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of the exchange. It reads the client's ticket and encrypted secret. It replies with
 * the secret, the QOP and an optional session key, encrypted under the ticket's user key. It
 * completes on the client's empty final message.
 */
public class MaprSaslServer extends MapRSaslImplBase implements SaslServer {

    /** The Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(MaprSaslServer.class);

    /** Flag showing that first pass is done. */
    private boolean firstPassDone;

    /** The callback handler. */
    private CallbackHandler cbh;

    /** The authorization ID of the client. */
    private String authorizationId;

    /** The authentication ID of the client. */
    private String authenticationId;

    /** The QOP properties; "auth" unless the props name another */
    private String localqopProperty = QOP.AUTHENTICATION.getQopString();

    /**
     *
     * Constants for various options of QOP.
     */
    enum QOP {
        /** Authentication only. */
        AUTHENTICATION("auth", 1),

        /** Authentication and integrity. */
        INTEGRITY("auth-int", 2),

        /** Authentication, integrity and privacy. */
        PRIVACY("auth-conf", 4);

        /**
         * Codes 1, 2 and 4 are the encodingType values sent on the wire. The client maps them back
         * with getStringFromQOPInt.
         */
        private final int optionInt;
        private final String qopString;

        private QOP(final String qopString, final int optionInt) {
            this.qopString = qopString;
            this.optionInt = optionInt;
        }

        public int getOptionInt() {
            return optionInt;
        }

        public String getQopString() {
            return qopString;
        }

        public static int getIntFromQOPString(final String option) {
            for (final QOP value : QOP.values()) {
                if (value.getQopString().equals(option)) {
                    return value.getOptionInt();
                }
            }
            // Returns -1 for an unknown or null string. evaluateResponse rejects that.
            return -1;
        }

        public static String getStringFromQOPInt(final int intOption) {
            for (final QOP value : QOP.values()) {
                if (value.getOptionInt() == intOption) {
                    return value.getQopString();
                }
            }
            // Returns null for an unknown code.
            return null;
        }
    }

    /**
     * Instantiates a new maprSasl server.
     *
     * @param cbh
     *            The cbh to use.
     * @param protocol
     *            The protocol to use.
     * @param props
     *            The props to use (QOP).
     * @throws SaslException
     *             The SaslException
     */
    public MaprSaslServer(final CallbackHandler cbh, final String protocol, final Map<String, ?> props)
            throws SaslException {
        super(props);
        // As on the client, a map without a QOP entry leaves localqopProperty at "auth".
        if (props != null && !props.isEmpty()) {
            Object valueO;
            for (final Map.Entry<String, ?> entry : props.entrySet()) {
                final String key = entry.getKey();
                if (key.equals(Sasl.QOP)) {
                    valueO = entry.getValue();
                    if (valueO instanceof String) {
                        this.localqopProperty = (String) entry.getValue();
                    }
                }
            }
        }
        else {
            localqopProperty = QOP.AUTHENTICATION.getQopString();
        }
        this.cbh = cbh;
    }

    /**
     * @see javax.security.sasl.SaslServer#dispose()
     */
    public void dispose() throws SaslException {
        // just clear in memory references
        sessionKey = null;
        authorizationId = null;
        authenticationId = null;
    }

    /**
     * @see javax.security.sasl.SaslServer#evaluateResponse(byte[])
     */
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        /*
         * The first pass processes the client's ticket and encrypted random secret and builds the response to the
         * client. The following empty message from the client marks the authentication as complete.
         */
        if (!firstPassDone) {
            // The first message must carry the request. Empty input fails before the callback
            // runs.
            if (response == null || response.length < 1) {
                throw new SaslException("Received challenge is empty when secret expected");
            }

            final MaprSaslCallbackHandler.MaprCallback mc = new MaprSaslCallbackHandler.MaprCallback();
            try {
                cbh.handle(new Callback[] { mc });
            } catch (final IOException e) {
                throw new SaslException("MaprSaslClient IO Exception while handling callback");
            } catch (final UnsupportedCallbackException e) {
                throw new SaslException("MaprSaslClient Error acquiring Subject");
            }

            try {
                /*
                 * base64 decode the encrypted ticket and random secret sent by the client
                 */
                response = Base64.decodeBase64(response);

                // parse into AuthenticationReqFull
                final Security.AuthenticationReqFull reply = Security.AuthenticationReqFull
                        .parseFrom(response);

                if (reply == null || reply.getEncryptedTicket() == null) {
                    LOG.error("Malformed client response");
                    throw new SaslException("Malformed client response");
                }

                final byte[] encryptedTicket = reply.getEncryptedTicket().toByteArray();
                final MutableInt err = new MutableInt();
                // DecryptTicket takes no key argument here. The user key and user name are read
                // from inside the decrypted ticket, not from the client message.
                final Security.Ticket decryptedTicket = com.galvitor.security.Security.DecryptTicket(encryptedTicket, err);

                // Return if an error occurred.
                if (err.GetValue() != 0 || decryptedTicket == null) {
                    throw new SaslException("Error while trying to decrypt ticket: " + err.GetValue());
                }

                final Security.CredentialsMsg userCreds = decryptedTicket.getUserCreds();
                final Security.Key userKey = decryptedTicket.getUserKey();

                // The user name from the ticket becomes the authorization ID.
                authorizationId = userCreds.getUserName();
                final byte[] secretNumberBytes = reply.getEncryptedRandomSecret().toByteArray();
                final byte[] secretNumberBytesDecrypted = com.galvitor.security.Security.Decrypt(userKey, secretNumberBytes,
                        err);

                if (err.GetValue() != 0 || secretNumberBytesDecrypted == null) {
                    throw new SaslException("Error while decrypting data: " + err.GetValue());
                }

                // The secret must be exactly 8 bytes, matching the client's big-endian encoding.
                if (secretNumberBytesDecrypted.length != 8) {
                    throw new SaslException("Bad random ticket");
                }

                // Rebuilds the big-endian long. Masking with 255 stops sign extension of bytes 1
                // to 7. Byte 0 stays signed because its extended bits shift out. For example,
                // bytes 80 00 00 00 00 00 00 01 give 0x8000000000000001.
                final long returnLong = (((long) secretNumberBytesDecrypted[0] << 56) + ((long) (secretNumberBytesDecrypted[1] & 255) << 48)
                        + ((long) (secretNumberBytesDecrypted[2] & 255) << 40) + ((long) (secretNumberBytesDecrypted[3] & 255) << 32)
                        + ((long) (secretNumberBytesDecrypted[4] & 255) << 24) + ((secretNumberBytesDecrypted[5] & 255) << 16)
                        + ((secretNumberBytesDecrypted[6] & 255) << 8) + ((secretNumberBytesDecrypted[7] & 255) << 0));

                final Security.AuthenticationResp.Builder authResp = Security.AuthenticationResp.newBuilder();
                // Sending the secret back shows the client that this server could open its ticket.
                authResp.setChallengeResponse(returnLong);

                // A fresh session key is created for any QOP other than auth. It travels inside
                // the encrypted response.
                if (!QOP.AUTHENTICATION.getQopString().equals(this.localqopProperty)) {
                    sessionKey = com.galvitor.security.Security.GenerateRandomKey();
                    authResp.setSessionKey(sessionKey);
                }

                authResp.setStatus(0);

                // localqopProperty must be auth, auth-int or auth-conf. Otherwise the exchange
                // fails here.
                final int qopIntOption = QOP.getIntFromQOPString(this.localqopProperty);
                if (qopIntOption < 0) {
                    throw new SaslException("Invalid QOP option: " + localqopProperty);
                }
                authResp.setEncodingType(qopIntOption);

                // serialize AuthenticationResp to byte[]
                byte[] resp = authResp.build().toByteArray();
                // encrypt resp with userKey
                final byte[] respEncrypted = com.galvitor.security.Security.Encrypt(userKey, resp, err);

                // Set only when the reply is ready, so a failed first pass can be retried with a
                // new request.
                firstPassDone = true;
                // return base64 encoding

                return Base64.encodeBase64(respEncrypted);
            } catch (final Throwable t) {
                // Every failure in this block, including the SaslExceptions above, is rewrapped
                // with this message. The original is kept as the cause.
                throw new SaslException("Bad server key ", t);
            }
        }
        else {
            // The client's empty final message completes the exchange.
            if (response.length == 0) {
                // The empty message is the client's completion signal. The negotiated QOP is this
                // server's own setting.
                completed = true;
                negotiatedQOPProperty = this.localqopProperty;
                // null means no further data goes to the client.
                return null;
            }
            else {
                // response should not come in this state.
                throw new SaslException("Unexpected evaluation requested");
            }
        }
    }

    /**
     * Gets the authorization ID.
     *
     * @see javax.security.sasl.SaslServer#getAuthorizationID()
     */
    public String getAuthorizationID() {
        // This is null before the first pass has read the ticket and after dispose.
        return authorizationId;
    }

    /**
     * A class for allowing us to load the MaprSASL server library explicitly.
     */
    public static class SaslMaprServerFactory implements SaslServerFactory {

        public SaslServer createSaslServer(final String mechanism, final String protocol, final String serverName,
                final Map<String, ?> props, final CallbackHandler cbh) {
            if (MapRSaslConst.MECHANISM_NAME.equals(mechanism)) {
                try {
                    return new MaprSaslServer(cbh, protocol, props);
                } catch (final SaslException e) {
                    // A constructor failure, such as an unparsable maxbuffer, yields null. Callers
                    // see the same result as for an unsupported mechanism.
                    return null;
                }
            }
            return null;
        }

        public String[] getMechanismNames(final Map<String, ?> props) {
            return new String[] { MapRSaslConst.MECHANISM_NAME };
        }
    }
}
