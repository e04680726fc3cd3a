/*
 * Serves a file over TLS from an embedded Jetty server on the loopback address and checks that the
 * download manager fetches it byte for byte with three connections. setUp makes a key pair and
 * certificate with the JDK's keytool, exports the certificate into a separate trust store, and
 * points the JVM's default trust store properties at it. Only then does it start the server with
 * the key store. The properties have to be set before the client's first TLS connection, when the
 * default trust store is read.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTPS with a self-signed key made here, trusted through javax.net.ssl.trustStore. */
public class HttpsDownloadTest
{
   static Path home;
   static Server server;

   static void keytool(String... args) throws Exception
   {
      String[] cmd = new String[args.length + 1];
      // Runs the keytool of the running JDK rather than one found on the PATH, with its output
      // shown in the test log.
      cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
      System.arraycopy(args, 0, cmd, 1, args.length);
      Process p = new ProcessBuilder(cmd).inheritIO().start();
      // A non-zero exit stops setUp at once, so a failed key step does not surface later as a TLS
      // handshake error.
      if (p.waitFor() != 0)
         throw new IllegalStateException("keytool failed");
   }

   @BeforeAll
   static void setUp() throws Exception
   {
      home = TestSupport.freshHome();
      String keys = home.resolve("keys.p12").toString(), trust = home.resolve("trust.p12").toString();
      String cert = home.resolve("server.cer").toString();
      keytool("-genkeypair", "-alias", "dm", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys,
            "-storepass", "secret", "-keypass", "secret");
      keytool("-exportcert", "-alias", "dm", "-keystore", keys, "-storepass", "secret", "-file", cert);
      keytool("-importcert", "-noprompt", "-alias", "dm", "-file", cert, "-storetype", "PKCS12",
            "-keystore", trust, "-storepass", "secret");
      System.setProperty("javax.net.ssl.trustStore", trust);
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");

      SslContextFactory.Server tls = new SslContextFactory.Server();
      tls.setKeyStorePath(keys);
      tls.setKeyStorePassword("secret");
      server = new Server();
      ServerConnector connector = new ServerConnector(server, tls);
      // Bound to loopback with no port set, so the connector takes a free port, read back in the
      // test.
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      ResourceHandler files = new ResourceHandler();
      files.setBaseResource(ResourceFactory.of(files).newResource(home.resolve("www")));
      server.setHandler(files);
      // 2 MiB plus 5 bytes, so the last block is short.
      TestSupport.randomFile(home.resolve("www"), "secure.bin", 2 * 1024 * 1024 + 5);
      server.start();
   }

   @AfterAll
   static void tearDown() throws Exception
   {
      server.stop();
   }

   @Test
   void downloadsOverTls() throws Exception
   {
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      DownloadRequestParams req = new DownloadRequestParams("https://127.0.0.1:" + port + "/secure.bin", true);
      req.setTarget("Auto");
      req.setMaximumConnections("3");
      req.setRequestSize("256");
      SwingUtilities.invokeLater(() -> DownloadListManager.getDownloadListManager("en").startDownload(req, true, null));
      // Waits for status 0 only, so a failed download shows up as a timeout after 60 seconds.
      TestSupport.waitFor("finished", 60000, () -> req.getDownloadStatus() == 0);
      assertArrayEquals(TestSupport.read(home.resolve("www/secure.bin").toString()), TestSupport.read(req.getTargetView()));
   }
}
