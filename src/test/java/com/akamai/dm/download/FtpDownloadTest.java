/*
 * Runs the download manager against an embedded Apache FtpServer on a loopback port found free
 * beforehand. setUp creates users whose names pick a behaviour: plain, anonymous, rate-limited,
 * limited to one login, or refused by the Refusing ftplet on REST, RETR or PASV. Each test writes
 * a random file under dir and starts its download on the Swing thread. It then polls the request's
 * status, using 0 for finished, 1 for paused, 9 for fatal and 13 for waiting to retry.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FTP downloads against Apache FtpServer on a free loopback port; files in a subdirectory. */
public class FtpDownloadTest
{
   static Path home;
   static Path root;
   static FtpServer server;
   static int port;
   static DownloadListManager dlm;

   static void user(UserManager users, String name, String password, int downloadRate) throws Exception
   {
      // Defaults to 100 logins, the same as the server-wide limit set in setUp.
      user(users, name, password, downloadRate, 100);
   }

   static void user(UserManager users, String name, String password, int downloadRate, int logins) throws Exception
   {
      BaseUser user = new BaseUser();
      user.setName(name);
      user.setPassword(password);
      // All users share root as their home, so a url path such as /dir/name is resolved under it.
      user.setHomeDirectory(root.toString());
      // ConcurrentLoginPermission caps a user's logins in total and per address, both at logins.
      // TransferRatePermission takes the download rate in bytes per second first, where 0 means no
      // limit, then the upload rate.
      user.setAuthorities(List.<Authority>of(new ConcurrentLoginPermission(logins, logins),
            new TransferRatePermission(downloadRate, 0)));
      users.save(user);
   }

   @BeforeAll
   static void setUp() throws Exception
   {
      home = TestSupport.freshHome();
      root = Files.createDirectories(home.resolve("ftp"));
      // Binding port 0 lets the system pick a free port; the socket is closed so the FTP listener
      // can bind that port.
      try (ServerSocket free = new ServerSocket(0))
      {
         port = free.getLocalPort();
      }
      FtpServerFactory factory = new FtpServerFactory();
      ListenerFactory listener = new ListenerFactory();
      listener.setServerAddress("127.0.0.1");
      listener.setPort(port);
      factory.addListener("default", listener.createListener());
      ConnectionConfigFactory connections = new ConnectionConfigFactory();
      connections.setMaxLogins(100);
      connections.setMaxAnonymousLogins(100);
      connections.setAnonymousLoginEnabled(true);
      factory.setConnectionConfig(connections.createConnectionConfig());
      PropertiesUserManagerFactory usersFactory = new PropertiesUserManagerFactory();
      // Users are saved with plain passwords to a new users.properties under the temp home, so
      // logins compare the exact strings given below.
      usersFactory.setFile(Files.createFile(home.resolve("users.properties")).toFile());
      usersFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
      UserManager users = usersFactory.createUserManager();
      user(users, "bob", "secret", 0);
      user(users, "anonymous", "", 0);
      // 300 KB per second slows slow.bin enough for a pause to land before the transfer ends.
      user(users, "slow", "slow", 300 * 1024);
      user(users, "single", "single", 0, 1);
      user(users, "norest", "norest", 0);
      user(users, "noretr", "noretr", 0);
      user(users, "badpasv", "badpasv", 0);
      factory.setUserManager(users);
      // Installs Refusing, which sees each command before the server handles it.
      factory.setFtplets(new java.util.HashMap<>(java.util.Map.<String, Ftplet>of("refusing", new Refusing())));
      server = factory.createServer();
      server.start();
      // Fetched only after freshHome, whose home must be set before the code's classes load.
      dlm = DownloadListManager.getDownloadListManager("en");
   }

   @AfterAll
   static void tearDown()
   {
      server.stop();
   }

   /** Servers that lack a command, refuse a file or answer PASV with no port, by user name. */
   static class Refusing extends DefaultFtplet
   {
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException
      {
         // Commands sent before login have no user, so they map to the empty name and fall through
         // to the default handling.
         String user = session.getUser() == null ? "" : session.getUser().getName();
         String command = request.getCommand();
         // Each refusal is matched by user name and command: REST gets 502 and RETR gets 550. PASV
         // gets a 227 whose port bytes of 999 exceed the 0..255 each may take, so no data
         // connection can open.
         if (user.equals("norest") && command.equals("REST"))
            session.write(new DefaultFtpReply(502, "Command not implemented."));
         else if (user.equals("noretr") && command.equals("RETR"))
            session.write(new DefaultFtpReply(550, "No such file."));
         else if (user.equals("badpasv") && command.equals("PASV"))
            session.write(new DefaultFtpReply(227, "Entering Passive Mode (127,0,0,1,999,999)"));
         else
            return super.beforeCommand(session, request);
         // SKIP keeps the server from running the command itself, so the reply written above is
         // the only answer.
         return FtpletResult.SKIP;
      }
   }

   static DownloadRequestParams start(String userInfo, String name, int size) throws Exception
   {
      TestSupport.randomFile(root.resolve("dir"), name, size);
      // userInfo is "name:password@", or empty for an anonymous login.
      DownloadRequestParams req = new DownloadRequestParams("ftp://" + userInfo + "127.0.0.1:" + port + "/dir/" + name, true);
      req.setTarget("Auto");
      // These give 256 KB requests and 16 KB blocks, so a file of a few hundred KB spans several
      // ranges for the four connections.
      req.setMaximumConnections("4");
      req.setRequestSize("256");
      req.setFlushSize("16");
      // The download is started on the Swing event thread and not awaited, so the test goes on at
      // once and later polls the status.
      SwingUtilities.invokeLater(() -> dlm.startDownload(req, true, null));
      return req;
   }

   /** Answers the fatal error's dialog and waits for the download to end in it. */
   static void assertFatal(DownloadRequestParams req, String dialogText) throws Exception
   {
      TestSupport.answer(dialogText, "OK");
      TestSupport.waitFor("fatal", 30000, () -> req.getDownloadStatus() == 9);
   }

   static void assertFinishedExact(DownloadRequestParams req, String name) throws Exception
   {
      // The wait ends on either end state, so a fatal error fails the assertion at once instead of
      // timing out.
      TestSupport.waitFor(name + " finished", 60000, () -> req.getDownloadStatus() == 0 || req.getDownloadStatus() == 9);
      assertEquals(0, req.getDownloadStatus());
      // Compares the served file with the bytes written at the target path.
      assertArrayEquals(Files.readAllBytes(root.resolve("dir").resolve(name)), TestSupport.read(req.getTargetView()));
   }

   @Test
   void downloadsWithUserAndPasswordOverSeveralConnections() throws Exception
   {
      // 1500 KB is 93.75 blocks of 16 KB, so the last block holds 12288 + 9 = 12297 bytes.
      assertFinishedExact(start("bob:secret@", "user.bin", 1500 * 1024 + 9), "user.bin");
   }

   @Test
   void downloadsAnonymously() throws Exception
   {
      assertFinishedExact(start("", "anon.bin", 700 * 1024), "anon.bin");
   }

   @Test
   void pausedFtpDownloadResumes() throws Exception
   {
      DownloadRequestParams req = start("slow:slow@", "slow.bin", 1200 * 1024);
      // Waiting for block metadata makes the pause land after some data is saved, so the resume
      // has blocks to keep.
      TestSupport.waitFor("some blocks", 30000, () -> !req.getBlocksTableMetadata().isEmpty());
      dlm.pauseDownload(req.getSource());
      TestSupport.waitFor("paused", 30000, () -> req.getDownloadStatus() == 1);
      // The byte-for-byte check after the resume shows that the saved and the newly fetched ranges
      // line up.
      SwingUtilities.invokeLater(() -> dlm.resumeDownload(req.getSource()));
      assertFinishedExact(req, "slow.bin");
   }

   @Test
   void failedLoginsEndTheDownloadInsteadOfHanging() throws Exception
   {
      // A wrong password is fatal; the text is matched against the labels of the error dialog.
      assertFatal(start("bob:wrong@", "denied.bin", 100 * 1024), "refused the user name or password");
      // one login at a time: the agents are refused while the butler's session is open; their
      // failures must reach the download, which then waits to retry
      DownloadRequestParams single = start("single:single@", "single.bin", 600 * 1024);
      TestSupport.waitFor("retry", 30000, () -> single.getDownloadStatus() == 13);
   }

   @Test
   void refusedTransfersEndOrRetryInsteadOfHangingOrMixingBytes() throws Exception
   {
      // A RETR refused with 550 ends the download with a not-found dialog.
      assertFatal(start("noretr:noretr@", "gone.bin", 100 * 1024), "not found");
      // the second range would start at byte 0
      assertFatal(start("norest:norest@", "norest.bin", 300 * 1024), "internal error");
      // An unusable PASV port does not end the download: it waits to retry (13).
      DownloadRequestParams noport = start("badpasv:badpasv@", "noport.bin", 100 * 1024);
      TestSupport.waitFor("retry", 30000, () -> noport.getDownloadStatus() == 13);
   }
}
