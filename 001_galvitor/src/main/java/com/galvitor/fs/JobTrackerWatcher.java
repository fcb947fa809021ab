/*
 * Looks up the address of the running job tracker in a ZooKeeper service node and holds the
 * ZooKeeper session that the lookup uses. connect creates the client with this object as its
 * watcher and blocks until process() reports SyncConnected. findJobTrackerAddr then reads and
 * parses the node, retrying on transient failures and throwing the three session-level errors so
 * the caller can reconnect. reconnect is close followed by connect. incCount, decCount and
 * isZeroReference keep a use count for callers sharing one watcher; nothing here acts when it
 * reaches zero.
 */
package com.galvitor.fs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.net.NetUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class JobTrackerWatcher implements Watcher{
    public static final String SERVICE_MASTER_NODE = "$master$";
    public static final Log LOG = LogFactory.getLog(JobTrackerWatcher.class);
    public static final int ZK_CONNECTION_TIMEOUT = 30000;
    /**
     * Tried first; JT_ZK_SERVICE_PATH_OLD is read only when this node does not exist.
     */
    public static String JT_ZK_SERVICE_PATH = "/services/jobtracker/" + SERVICE_MASTER_NODE;
    public static String JT_ZK_SERVICE_PATH_OLD = "/services/jobtracker/master";

    private static final int TIMEOUT = 30000;
    private ZooKeeper s_zk;
    private InetSocketAddress jobTrackAddr;
    private volatile boolean isConnected = false;
    /**
     * Counted down by process() on SyncConnected; each connection gets a new one.
     */
    private volatile CountDownLatch connectedLatch = new CountDownLatch(1);

    private String zkConnectString;
    /**
     * Starts at 1 so the creator counts as the first user; one decCount with no incCount makes
     * isZeroReference true.
     */
    private int refCount = 1;

    public JobTrackerWatcher(String zkconnectstring){
        this.zkConnectString = zkconnectstring;
        isConnected = false;
        this.jobTrackAddr = null;
    }
    public String getZKString(){
        return zkConnectString;
    }
    public synchronized void incCount(){
        refCount++;
    }
    public synchronized void decCount(){
        refCount--;
    }
    public synchronized boolean isZeroReference(){
        return refCount == 0;
    }
    /**
     * Creates the ZooKeeper client and waits until it is connected.
     * @return <code>false</code> if no connect string is set or the
     * client could not be created or the wait was interrupted
     */
    public synchronized boolean connect(){
        if(zkConnectString == null){
            LOG.error("Zookeeper credentials were not specified. Client will not be able to " +
                    "reconnect on Jobtracker Failover.");
            return false;
        }
        try{
            // A CountDownLatch cannot be reset, so each attempt gets a new one. It is created
            // before the client because the client may call process() as soon as it exists.
            connectedLatch = new CountDownLatch(1);
            s_zk = new ZooKeeper(this.zkConnectString, TIMEOUT, this);
            // A timed-out wait only logs and then waits again, so this returns true only after
            // SyncConnected and can block for as long as the server stays unreachable.
            while(!connectedLatch.await(TIMEOUT, TimeUnit.MILLISECONDS)){
                LOG.error("Could not connect to ZK within: " + TIMEOUT +
                        " ms. Check if ZK connection defined correctly: " +
                        this.zkConnectString + ". No data from ZK will be returned.");
            }
            if(LOG.isDebugEnabled()){
            LOG.debug("Connected to ZK: " + zkConnectString);
            }
            return true;
        } catch(IOException e){
            LOG.error("Could not create ZooKeeper instance.", e);
            return false;
        } catch(InterruptedException e){
            LOG.error("InterruptedException during wait for ZK to be connected");
            return false;
        }
    }
    public synchronized boolean reconnect(){
        // Closing first releases the old client before connect replaces s_zk.
        close();
        return connect();
    }
    public void close(){
        if(s_zk == null) return;
        try{
            s_zk.close();
        } catch(InterruptedException e){
            LOG.error("Unable to close ZooKeeper connection", e);
        } finally{
            // Cleared even when close was interrupted, so the next connect starts a fresh client
            // and a second close does nothing.
            s_zk = null;
        }
    }
    /**
     * Reads the running jobtracker address from Zookeeper, retrying
     * until it is available.
     * @return the jobtracker address, or null on interrupt or an
     * unrecoverable Zookeeper error
     * @throws KeeperException.SessionExpiredException
     * @throws KeeperException.SessionMovedException
     * @throws KeeperException.ConnectionLossException
     */
    public InetSocketAddress findJobTrackerAddr()
            throws KeeperException.SessionExpiredException,
            KeeperException.SessionMovedException,KeeperException.ConnectionLossException{
        // Loops until an address is found, an unrecoverable error occurs or the thread is
        // interrupted. Missing nodes, timeouts, a job tracker that is not running
        // and bad data all retry.
        int attempts = 0;
        final boolean isInfoEnabled = LOG.isInfoEnabled();
        while(true){
            try{
                String jtMasterNode = JT_ZK_SERVICE_PATH;
                Stat stat = s_zk.exists(JT_ZK_SERVICE_PATH, false);
                // If the old node is missing too, getData below throws NoNodeException, which is
                // caught and retried.
                if(stat == null){
                    stat = s_zk.exists(JT_ZK_SERVICE_PATH_OLD, false);
                    jtMasterNode = JT_ZK_SERVICE_PATH_OLD;
                }
                byte[] byteData = s_zk.getData(jtMasterNode, false, stat);
                Common.ServiceData jtData = Common.ServiceData.parseFrom(byteData);
                // A record that is not running, or that lacks a host or a port, is skipped, and
                // the loop sleeps and reads again.
                if(jtData.getIsRunning() && jtData.hasHost() && jtData.hasPort()){
                    // Holds this object's lock, the same one that connect and the count methods
                    // hold, while jobTrackAddr is written.
                    synchronized(this){
                        // Example: host "jt1" and port 9001 give the address jt1:9001.
                        final String jtAddress = jtData.getHost() + ":" + jtData.getPort();
                        this.jobTrackAddr = NetUtils.createSocketAddr(jtAddress);
                        if(isInfoEnabled)
                        LOG.info("Current running JobTracker is: " + this.jobTrackAddr);
                        return this.jobTrackAddr;
                    }
                }
            } catch(InterruptedException ie){
                LOG.error("Interrupted Exception while waiting for ZooKeeper "
                        + "service to send jobtracker address",ie);
                return null;
            } catch(KeeperException.NoNodeException knne){
                if(isInfoEnabled)
                LOG.info("findJobTrackerAddr: NoNodeFound, Retrying... Current ZooKeeper Server: " + getZKString());
            } catch(KeeperException.OperationTimeoutException kto){
                if(isInfoEnabled)
                LOG.info("findJobTrackerAddr: TimedOut, Retrying... Current ZooKeeper Server: " + getZKString());
            } catch(KeeperException.SessionExpiredException kse){
                if(isInfoEnabled)
                LOG.info("findJobTrackerAddr: SessionExpired, Reconnecting... Current ZooKeeper Server: " + getZKString());
                // Session-level errors are not retried here; they propagate so the caller can
                // reconnect and call again.
                throw kse;
            } catch(KeeperException.SessionMovedException ksm){
                if(isInfoEnabled)
                LOG.info("findJobTrackerAddr: SessionMoved, Reconnecting... Current ZooKeeper Server: " + getZKString());
                throw ksm;
            } catch(KeeperException.ConnectionLossException kcle){
                if(isInfoEnabled)
                LOG.info("findJobTrackerAddr: ConnectionLost, Reconnecting... Current ZooKeeper Server: " + getZKString());
                throw kcle;
            } catch(KeeperException e){
                // Any other ZooKeeper error ends the search with null.
                LOG.error("While trying to get JobTracker address Zookeeper received " +
                        e + ". Can not reconnect to zookeeper service for " +getZKString() + ". Bailing out.");
                return null;
            } catch (InvalidProtocolBufferException e) {
                // Node data that does not parse is retried the same way as a missing node.
                LOG.info("Not a valid ProtoBuf in JobTrackerWatcher.findJobTrackerAddr(): "+ getZKString());
            }
            if(isInfoEnabled)
            LOG.info("Retrying to connect ZooKeeper "  + "Attempt# " + attempts + " Current ZooKeeper Server: " + getZKString());
            ++attempts;
            try{
                // back off by 2 seconds per attempt, capped at the connection timeout
                if(attempts*2 > 30){
                    Thread.sleep(ZK_CONNECTION_TIMEOUT);
                } else{
                    Thread.sleep(attempts*2*1000);
                }
            } catch(InterruptedException e){
                // interrupted while backing off: give up, as for an interrupt while reading
                return null;
            }
        }
    }
    /**
     * Interface for zookeeper client watchers
     */
    @Override
    public void process(WatchedEvent event){
        String path = event.getPath();
        if(LOG.isDebugEnabled()){
            LOG.debug("Process path: " + path + ". " + "Event state: " + event.getState() + ". Event type: " +
                    event.getType() );
        }
        // Only SyncConnected counts down the latch; other states are logged at debug level and
        // otherwise ignored.
        if(event.getState() == Event.KeeperState.SyncConnected){
            connectedLatch.countDown();
        }
    }
}
