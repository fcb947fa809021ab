/*
 * Runs an in-process ZooKeeper server on a local port and drives two watcher clients against it.
 * The generic watcher creates, reads, lists and deletes nodes. The job-tracker watcher reads a
 * service address from a node. Each watcher is made to reconnect while the server is down, and the
 * server is restarted on the same port so the pending reconnect can finish. All tests share the
 * one server, data directory and connect string set up once for the class.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.proto.Common;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZooKeeperWatchersTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * This is replaced on each restart, and stopServer shuts down whichever factory is current.
   */
  private static ServerCnxnFactory factory;
  private static String connect;
  private static File dir;

  @BeforeClass
  public static void startServer() throws Exception {
    dir = tmp.newFolder();
    // Port 0 lets the system choose a free port; it is read back for the connect string and reused
    // on restart.
    startServer(0);
    connect = "127.0.0.1:" + factory.getLocalPort();
  }

  private static void startServer(int port) throws Exception {
    // The same directory holds snapshots and logs, so nodes created before a restart are still
    // there after it. 2000 is the tick time in milliseconds.
    ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
    // The factory accepts at most 10 connections per client.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 10);
    factory.startup(server);
  }

  /** Stops the server, reconnects while it is down, and starts it again on the same port. */
  private static boolean reconnectAcrossARestart(Callable<Boolean> reconnect) throws Exception {
    // The port is kept so the restarted server binds the one that clients already know.
    int port = factory.getLocalPort();
    factory.shutdown();
    FutureTask<Boolean> task = new FutureTask<>(reconnect);
    // Reconnect runs on its own thread because it blocks until a session exists.
    new Thread(task).start();
    try {
      // reconnect waits for the new session.
      Thread.sleep(500);
      // Half a second in, reconnect must still be waiting, since no server is up.
      assertFalse(task.isDone());
    } finally {
      // The server is restarted in finally, so it comes back even if the assertion fails, and the
      // task and later tests can still finish.
      startServer(port);
    }
    // Waits up to a minute for the reconnect result once the server is back.
    return task.get(60, TimeUnit.SECONDS);
  }

  @AfterClass
  public static void stopServer() {
    factory.shutdown();
  }

  private static byte[] serviceData(int port) {
    return Common.ServiceData.newBuilder().setIsRunning(true).setHost("127.0.0.1").setPort(port)
        .build().toByteArray();
  }

  @Test(timeout = 120_000)
  public void serviceWatcherOperations() throws Exception {
    ServiceWatcher watcher = new ServiceWatcher(connect, "my.cluster");
    assertTrue(watcher.connect());
    assertTrue(watcher.isConnected());
    watcher.create("/sw", new byte[] {1}, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    watcher.create("/sw/child", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    assertArrayEquals(new byte[] {1}, watcher.getData("/sw"));
    assertEquals(Collections.singletonList("child"), watcher.getChildren("/sw"));
    watcher.delete("/sw/child");
    // Reading a deleted node raises FileNotFoundException.
    try {
      watcher.getData("/sw/child");
      fail();
    } catch (FileNotFoundException expected) {
    }
    assertTrue(reconnectAcrossARestart(watcher::reconnect));
    assertTrue(watcher.isConnected());
    // The child deleted before the restart is still gone after it.
    assertTrue(watcher.getChildren("/sw").isEmpty());
    watcher.close();
    assertFalse(watcher.isConnected());
  }

  @Test(timeout = 120_000)
  public void jobTrackerAddressFromNewAndOldPath() throws Exception {
    // With a null connect string, connect returns false.
    assertFalse(new JobTrackerWatcher(null).connect());
    ServiceWatcher setup = new ServiceWatcher(connect, null);
    assertTrue(setup.connect());
    setup.create("/services", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    setup.create("/services/jobtracker", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    // Only the old service path exists at first, so the address comes from it: port 9001.
    setup.create(JobTrackerWatcher.JT_ZK_SERVICE_PATH_OLD, serviceData(9001),
        ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

    JobTrackerWatcher watcher = new JobTrackerWatcher(connect);
    assertTrue(watcher.connect());
    assertEquals(9001, watcher.findJobTrackerAddr().getPort());
    // Once the new path exists it is preferred, giving port 9002 after the reconnect.
    setup.create(JobTrackerWatcher.JT_ZK_SERVICE_PATH, serviceData(9002),
        ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    assertTrue(reconnectAcrossARestart(watcher::reconnect));
    assertEquals(9002, watcher.findJobTrackerAddr().getPort());
    // The count starts above zero here: one inc and one dec cancel out, and a further dec reaches
    // zero.
    watcher.incCount();
    watcher.decCount();
    assertFalse(watcher.isZeroReference());
    watcher.decCount();
    assertTrue(watcher.isZeroReference());
    watcher.close();
    setup.close();
  }
}
