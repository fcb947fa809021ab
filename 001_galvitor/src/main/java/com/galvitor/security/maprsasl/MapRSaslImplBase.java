package com.galvitor.security.maprsasl;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

/**
 * Shared state and the wrap/unwrap logic for both sides. Subclasses set completed,
 * negotiatedQOPProperty and sessionKey during the exchange.
 */
public class MapRSaslImplBase {

    protected boolean completed = false;

    protected String negotiatedQOPProperty;

    protected Security.Key sessionKey;

    protected int rawSendSize;
    protected int recvMaxBufSize;

    /**
     * A constructor for the object.
     *
     * @param props The props to use.
     * @throws SaslException If the props is not valid.
     */
    public MapRSaslImplBase(final Map<String, ?> props) throws SaslException {
        recvMaxBufSize = parseInt(props, Sasl.MAX_BUFFER, MapRSaslConst.DEFAULT_BUFFER_SIZE);
        // rawSendSize is derived from recvMaxBufSize by the native library, so both follow the
        // maxbuffer property. getNegotiatedProperty reports it as rawsendsize.
        rawSendSize = JNISecurity.GetDecryptedSize(recvMaxBufSize);
    }

    /**
     * Gets the mechanism name.
     * @see SaslClient#getMechanismName()
     * @see SaslServer#getMechanismName()
     */
    public String getMechanismName() {
        return MapRSaslConst.MECHANISM_NAME;
    }

    /**
     * The isComplete
     *
     * @see SaslClient#isComplete()
     * @see SaslServer#isComplete()
     */
    public boolean isComplete() {
        return completed;
    }

    /**
     * Obtains the value of the property associated with <tt>propName</tt>.
     * Valid named properties are:
     * <ul>
     * <li>Sasl.QOP (<tt>javax.security.sasl.qop</tt>): auth, auth-int or auth-conf
     * <li><tt>javax.security.sasl.rawsendsize</tt>: integer derived from the receive buffer size.
     * <li>Sasl.MAX_BUFFER (<tt>javax.security.sasl.maxbuffer</tt>): integer representing the receive buffer size.
     * </ul>
     *
     * @return null if the property does not exist; else a string representing the property value.
     * @throws IllegalStateException if context not established.
     * @see SaslClient#getNegotiatedProperty(String)
     * @see SaslServer#getNegotiatedProperty(String)
     */
    public Object getNegotiatedProperty(final String propName) {
        // Every property name, known or not, throws until the exchange completes.
        ensureComplete();

        switch (propName) {
            case Sasl.QOP:
                return negotiatedQOPProperty;
            case Sasl.RAW_SEND_SIZE:
                // Values are returned as strings, not Integer objects.
                return String.valueOf(rawSendSize);
            case Sasl.MAX_BUFFER:
                return String.valueOf(recvMaxBufSize);
            default:
                return null;
        }
    }

    /**
     * Decrypts the data using session key. This method can be called
     * only after the authentication exchange has completed (i.e., when
     * {@link #isComplete()} returns true); an
     * {@link IllegalStateException} is thrown if it is called before
     * the exchange has completed.
     *
     * @throws IllegalStateException if called before authentication completes
     */
    public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
        ensureComplete();
        // Only the slice from offset to offset+len is passed on. Bounds outside the array throw
        // from System.arraycopy.
        final byte[] data = new byte[len];
        System.arraycopy(incoming, offset, data, 0, len);
        final MutableInt err = new MutableInt();
        final byte[] decrypted = com.galvitor.security.Security.Decrypt(sessionKey, data, err);
        // A null result counts as failure even when the error code is zero.
        if (err.GetValue() != 0 || decrypted == null) {
            throw new SaslException("Error while decrypting data: " + err.GetValue());
        }
        return decrypted;
    }

    /**
     * Encrypts the data using session key. This method can be called
     * only after the authentication exchange has completed (i.e., when
     * {@link #isComplete()} returns true); an
     * {@link IllegalStateException} is thrown if it is called before
     * the exchange has completed.
     *
     * @throws IllegalStateException if called before authentication completes
     */
    public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
        ensureComplete();
        final byte[] data = new byte[len];
        System.arraycopy(outgoing, offset, data, 0, len);
        final MutableInt err = new MutableInt();
        final byte[] encrypted = com.galvitor.security.Security.Encrypt(sessionKey, data, err);
        if (err.GetValue() != 0 || encrypted == null) {
            throw new SaslException("Error while encrypting data: " + err.GetValue());
        }
        return encrypted;
    }

    /**
     * Guards every post-handshake call. It throws IllegalStateException, not SaslException, as the
     * SaslClient and SaslServer contracts require.
     */
    private void ensureComplete() {
        if (!completed) {
            throw new IllegalStateException("MAPR-SECURITY authentication is not complete.");
        }
    }

    private int parseInt(final Map<String, ?> props, final String propKey, final int defaultValue)
            throws SaslException {
        int value = defaultValue;
        String propValue = null;
        // A null map or an absent key keeps the default. The value must be a String, for example
        // "32768".
        if (props != null && (propValue = (String) props.get(propKey)) != null) {
            try {
                value = Integer.parseInt(propValue);
            } catch (final NumberFormatException e) {
                // Text such as "64k" is rethrown as SaslException, so the constructor fails.
                throw new SaslException(String.format("Property `%s` must be string representation of integer", propKey),
                        e);
            }
        }
        return value;
    }
}
