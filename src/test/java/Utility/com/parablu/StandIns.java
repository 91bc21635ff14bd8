package Utility.com.parablu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;

import com.mongodb.client.MongoDatabase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

/** Starts the stand-ins of stubs/ and runs a program's main with its output captured. */
final class StandIns
{
   static final String PARABLU_URI = "mongodb://USERNAME:PASSWORD@127.0.0.1:27017/parablu001";

   interface Main
   {
      void run() throws Exception;
   }

   static MongoServer startMongo() throws IOException
   {
      return MongoStandIn.start("127.0.0.1", 27017);
   }

   /** The directory stand-in from stubs/directory.ldif over LDAPS on 127.0.0.1:636, as the README starts it. */
   static InMemoryDirectoryServer startDirectory() throws Exception
   {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=acme,DC=example",
               "DC=mycompany,DC=com");
      config.setSchema(null);
      SSLUtil tls = new SSLUtil(new KeyStoreKeyManager("stubs/directory.p12", "changeit".toCharArray(), "PKCS12", null), null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 636,
               tls.createSSLServerSocketFactory(), null));
      InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
      directory.importFromLDIF(true, "stubs/directory.ldif");
      directory.startListening();
      return directory;
   }

   /** What main printed to System.out and System.err. */
   static String output(Main main) throws Exception
   {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream capture = new PrintStream(buffer, true, "UTF-8");
      System.setOut(capture);
      System.setErr(capture);
      try
      {
         main.run();
      } finally
      {
         System.setOut(out);
         System.setErr(err);
      }
      return buffer.toString("UTF-8");
   }

   static String config(Path dir, String settings) throws IOException
   {
      Path file = dir.resolve("config.properties");
      Files.writeString(file, "mongoIP=127.0.0.1\nmongoPort=27017\n" + settings);
      return file.toString();
   }

   /**
    * A device backed up into BACKUP_&lt;uuid&gt;: folder C:/docs holds a.txt at 100 bytes (older)
    * and 300 bytes (newer), b.txt at 50 and a file no longer present; its newest versions make
    * 350 bytes, all its present versions 450.
    */
   static void device(MongoDatabase db, String uuid)
   {
      db.getCollection("DEVICE").insertOne(new Document("deviceUUID", uuid)
               .append("destCollection", "BACKUP_" + uuid).append("decoupled", false));
      db.getCollection("BACKUP_" + uuid).insertOne(entry(uuid, "C:", "docs", true, true, 0L, 0L));
      file(db, uuid, "a.txt", 100L, 100L);
      file(db, uuid, "a.txt", 200L, 300L);
      file(db, uuid, "b.txt", 100L, 50L);
      db.getCollection("BACKUP_" + uuid).insertOne(entry(uuid, "C:/docs", "gone.txt", false, false, 100L, 1000L));
   }

   static void overview(MongoDatabase db, String uuid, long storageUtilized)
   {
      db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", uuid).append("storageUtilized", storageUtilized));
   }

   static void file(MongoDatabase db, String uuid, String name, long time, long size)
   {
      db.getCollection("BACKUP_" + uuid).insertOne(entry(uuid, "C:/docs", name, false, true, time, size));
   }

   static Document entry(String uuid, String devicePath, String fileName, boolean folder, boolean present,
            long time, long size)
   {
      return new Document("deviceUUID", uuid).append("devicePath", devicePath).append("fileName", fileName)
               .append("folder", folder).append("present", present).append("lastServerModifiedTime", time)
               .append("size", size);
   }

   private StandIns()
   {
   }
}
