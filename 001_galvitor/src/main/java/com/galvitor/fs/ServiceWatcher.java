/*
 * Keeps one ZooKeeper client session for a fixed connect string and tracks whether it is connected
 * through its own Watcher callback. connect builds the client through init_zookeeper, then blocks
 * on a latch that process counts down once the session reaches SyncConnected. reconnect closes the
 * old client before connecting again. The data helpers getData, delete, create and getChildren
 * each wrap one client call in applyZooKeeperFunction, which turns KeeperException subtypes into
 * FileNotFoundException, RetryException or IOException, or rethrows them. The helpers use whatever
 * client the zookeeper field holds, so connect must have succeeded before any of them is called.
 */
package com.galvitor.fs;

import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceWatcher provides connection to ZooKeeper service. Supports
 * creation of ZooKeeper instance, reconnection to it and closing
 * connection to ZooKeeper.
 */
public class ServiceWatcher implements Watcher {
    private static final Logger logger = LoggerFactory.getLogger(ServiceWatcher.class);
    // Session timeout and wait interval for the connection to ZooKeeper
    private static final int ZK_CONNECTION_TIMEOUT_MS = 30000;

    private final String clusterName;
    private final String zkConnectString;
    private ZooKeeper zookeeper;
    /**
     * Volatile because process runs on the client's event thread, while isConnected() is read from
     * caller threads.
     */
    private volatile boolean isConnected = false;
    /**
     * Counted down by process() on SyncConnected; connect() blocks on it. Each connection gets a
     * new one.
     */
    private volatile CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * Only connectString is checked, and a null one throws NullPointerException here. clusterName
     * may be null and is passed as it is to the reflective constructor.
     */
    public ServiceWatcher(String connectString, String clusterName) {
        this.clusterName = clusterName;
        this.zkConnectString = Preconditions.checkNotNull(connectString);
        isConnected = false;
    }

    public String getZKString() {
        return zkConnectString;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public synchronized boolean connect() {
        try {
            // The fresh latch is made before the client exists, so the SyncConnected from the new
            // client counts down this latch. Reusing an old latch that is already at zero would
            // let await return at once after a reconnect.
            connectedLatch = new CountDownLatch(1);
            init_zookeeper();
            // Each 30000 ms timeout only logs and waits again. connect therefore returns true only
            // after SyncConnected, and returns false only when creating the client fails or the
            // thread is interrupted.
            while (!connectedLatch.await(ZK_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                logger.error("Could not connect to ZK within: {}ms. Check if ZK connection defined correctly: {}. No data from ZK will be returned.",
                        ZK_CONNECTION_TIMEOUT_MS, zkConnectString);
            }
            logger.debug("Connected to ZK: {}", zkConnectString);
        } catch (IOException e) {
            logger.error("Could not create ZooKeeper instance.", e);
            return false;
        } catch (InterruptedException e) {
            logger.error("InterruptedException during wait for ZK to be connected");
            return false;
        }
        return true;
    }

    public synchronized  boolean reconnect() {
        // connect and reconnect both lock this instance, so a reconnect runs as one step against
        // other connect or reconnect calls. close on its own takes no lock.
        close();
        return connect();
    }

    public void close() {
        if (zookeeper == null) {
            return;
        }
        try {
            zookeeper.close();
        } catch (InterruptedException e) {
            logger.error("Unable to close ZooKeeper connection", e);
        } finally {
            // This is in finally so the field and flag are cleared even when closing is
            // interrupted, and the next connect starts from a null client.
            zookeeper = null;
            isConnected = false;
        }
    }

    @Override
    public void process(WatchedEvent event) {
        String path = event.getPath();
        logger.trace("Process path: {}, Event state: {}, Event type: {}.",
                new Object[]{path, event.getState(), event.getType()});
        // Only SyncConnected releases waiters; a lost or expired session is no longer connected.
        if (event.getState() == Event.KeeperState.SyncConnected) {
            // The flag is set before the countDown, so a thread released from await in connect
            // already sees isConnected as true.
            isConnected = true;
            connectedLatch.countDown();
        } else if (event.getState() == Event.KeeperState.Disconnected
                || event.getState() == Event.KeeperState.Expired) {
            isConnected = false;
        }
    }

    protected byte[] getData(final String nodePath) throws InterruptedException, KeeperException,
            RetryException, FileNotFoundException, IOException {
        return applyZooKeeperFunction(new KeeperFunction<String, byte[]>() {
            @Override
            public byte[] apply(String nodePath)
                    throws InterruptedException, KeeperException {
                // Both calls pass false, so no watch is left on the node. A missing node makes
                // getData throw NoNodeException, which the mapper turns into
                // FileNotFoundException.
                Stat stat = zookeeper.exists(nodePath, false);
                return zookeeper.getData(nodePath, false, stat);
            }
        }, nodePath);
    }

    protected Void delete(final String path) throws InterruptedException, KeeperException,
            RetryException, FileNotFoundException, IOException {
        return applyZooKeeperFunction(new KeeperFunction<String, Void>() {
            @Override
            public Void apply(String path)
                    throws InterruptedException, KeeperException {
                zookeeper.delete(path, -1); // -1 => any version
                // The method always returns null; the Void type is there only to fit the shared
                // KeeperFunction shape.
                return null;
            }
        }, path);
    }

    protected String create(final String path, final byte[] data, final List<ACL> acl,
            final CreateMode createMode) throws InterruptedException, KeeperException,
            RetryException, FileNotFoundException, IOException {
        return applyZooKeeperFunction(new KeeperFunction<Object[] , String>() {
            @Override
            public String apply(Object[] params)
                    throws InterruptedException, KeeperException {
                // The four arguments travel in one Object array in the order path, data, acl,
                // createMode, and the casts below depend on that order.
                Preconditions.checkArgument(params.length == 4);
                return zookeeper.create((String)params[0],
                        (byte[])params[1], (List<ACL>)params[2], (CreateMode)params[3]);
            }
        }, new Object[] {path, data, acl, createMode});
    }

    protected List<String> getChildren(final String nodePath) throws RetryException,
            FileNotFoundException, IOException, InterruptedException, KeeperException {
        return applyZooKeeperFunction(new KeeperFunction<String, List<String>>() {
            @Override
            public List<String> apply(String nodePath)
                    throws InterruptedException, KeeperException {
                // Returns the child names rather than full paths, and sets no watch.
                return zookeeper.getChildren(nodePath, false);
            }
        }, nodePath);
    }

    /**
     * Runs one client call and maps its failure. For example, a missing node gives
     * FileNotFoundException with the NoNodeException as its cause, and an operation timeout gives
     * RetryException. Session expiry, session move and connection loss pass through unchanged,
     * while any other KeeperException is logged and becomes an IOException naming the connect
     * string. InterruptedException is not caught and passes through as well.
     */
    private <T, R> R applyZooKeeperFunction(KeeperFunction<T, R> function, T args)
            throws InterruptedException, IOException, RetryException, FileNotFoundException, KeeperException {
        try {
            return function.apply(args);
        } catch (KeeperException.NoNodeException bailoutException) {
            // initCause returns Throwable, hence the cast back to FileNotFoundException.
            throw (FileNotFoundException) new FileNotFoundException().initCause(bailoutException);
        } catch(KeeperException.OperationTimeoutException kto) {
            throw new RetryException(kto);
        } catch(KeeperException.SessionExpiredException |
                KeeperException.SessionMovedException | KeeperException.ConnectionLossException e) {
            // Session and connection errors are passed on unchanged
            throw e;
        } catch (KeeperException e) {
            String msg = String.format("While trying to apply Zookeeper operation, received %s. "
                    + "Can not reconnect to zookeeper service for %s. Bailing out.", e.getMessage(), getZKString());
            logger.error(msg);
            logger.debug(e.getMessage(), e);
            throw new IOException(msg, e);
        }
    }


    /**
     * Tries the constructor that takes the cluster name first, through reflection. A ZooKeeper
     * library without it has no such constructor, and the three-argument form is used instead.
     * The fallback only runs while the field is still null, so the client must be closed first,
     * as reconnect does.
     */
    private void init_zookeeper() throws IOException {
        try {
            zookeeper = ZooKeeper.class.getConstructor(String.class, int.class, Watcher.class, String.class)
                    .newInstance(zkConnectString, ZK_CONNECTION_TIMEOUT_MS, this, clusterName);
        } catch (NoSuchMethodException ex) {
            /* Constructor with cluster name not available, fall back below */
        } catch (ReflectiveOperationException ex) {
            // When the constructor itself throws, newInstance wraps the failure in
            // InvocationTargetException, and getCause unwraps it so the IOException carries the
            // real error.
            throw new IOException(ex.getCause());
        }
        if (zookeeper == null) {
            zookeeper = new ZooKeeper(zkConnectString, ZK_CONNECTION_TIMEOUT_MS, this);
        }
    }

    @FunctionalInterface
    private interface KeeperFunction<T, R> {
        R apply(T args)
                throws InterruptedException, KeeperException;
    }
}
