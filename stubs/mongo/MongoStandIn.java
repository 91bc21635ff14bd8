/*
 * Stand-in for the backup server's MongoDB, for tests and tries on this machine only; it is
 * compiled with the tests and never goes into the utilities' classes. The database work is
 * mongo-java-server's in-memory backend; this class adds only the SCRAM-SHA-1 sign-in that the
 * utilities' connection strings ask for, checked against the users in stubs/mongo-users.properties.
 * Start: java -cp "target/test-classes:target/lib/*" mongo.MongoStandIn [port]   (127.0.0.1, port 27017)
 */
package mongo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend
{
   public static final String USERS_FILE = "stubs/mongo-users.properties";

   private static final int ITERATIONS = 10000;

   private static final int AUTHENTICATION_FAILED = 18;

   private final Properties users = new Properties();

   private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

   private final SecureRandom random = new SecureRandom();

   public MongoStandIn(String usersFile) throws IOException
   {
      try (InputStream in = new FileInputStream(usersFile))
      {
         users.load(in);
      }
   }

   public static MongoServer start(String host, int port) throws IOException
   {
      MongoServer server = new MongoServer(new MongoStandIn(USERS_FILE));
      server.bind(host, port);
      return server;
   }

   public static void main(String[] args) throws IOException
   {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
      start("127.0.0.1", port);
      System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
   }

   @Override
   public Document handleCommand(Channel channel, String databaseName, String command, Document query)
   {
      if ("saslStart".equals(command))
      {
         return saslStart(channel, query);
      }
      if ("saslContinue".equals(command))
      {
         return saslContinue(channel, query);
      }
      return super.handleCommand(channel, databaseName, command, query);
   }

   @Override
   public void handleClose(Channel channel)
   {
      conversations.remove(channel);
      super.handleClose(channel);
   }

   // client-first "n,,n=user,r=nonce"; answers "r=nonce+ours,s=salt,i=iterations"
   private Document saslStart(Channel channel, Document query)
   {
      // Any mechanism other than SCRAM-SHA-1 is refused here, unlike MongoDB, which also offers
      // SCRAM-SHA-256.
      if (!"SCRAM-SHA-1".equals(query.get("mechanism")))
      {
         throw new MongoServerError(AUTHENTICATION_FAILED, "only SCRAM-SHA-1 is supported");
      }
      String clientFirstBare = payload(query).substring("n,,".length());
      String user = attribute(clientFirstBare, 'n').replace("=2C", ",").replace("=3D", "=");
      // A new random salt is made for each sign-in, while MongoDB keeps one salt per user in the
      // stored credentials.
      byte[] salt = new byte[16];
      random.nextBytes(salt);
      byte[] serverNonce = new byte[24];
      random.nextBytes(serverNonce);
      String nonce = attribute(clientFirstBare, 'r') + Base64.getEncoder().encodeToString(serverNonce);
      String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
      conversations.put(channel, new String[] { user, clientFirstBare, serverFirst, nonce });
      return reply(false, serverFirst);
   }

   // client-final "c=biws,r=nonce,p=proof"; answers the server signature, then done
   private Document saslContinue(Channel channel, Document query)
   {
      String[] conversation = conversations.remove(channel);
      if (conversation == null)
      {
         return reply(true, "");
      }
      String clientFinal = payload(query);
      String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
      // The user is looked up by name alone, whatever database the command ran against, unlike
      // MongoDB, where each user belongs to its authentication database.
      String password = users.getProperty(conversation[0]);
      if (password == null || !conversation[3].equals(attribute(clientFinal, 'r')))
      {
         throw new MongoServerError(AUTHENTICATION_FAILED, "Authentication failed.");
      }
      try
      {
         String authMessage = conversation[1] + "," + conversation[2] + "," + withoutProof;
         byte[] salt = Base64.getDecoder().decode(attribute(conversation[2], 's'));
         String mongoPassword = hex(MessageDigest.getInstance("MD5")
                  .digest((conversation[0] + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
         byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                  .generateSecret(new PBEKeySpec(mongoPassword.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
         byte[] clientKey = hmac(saltedPassword, "Client Key");
         byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
         byte[] clientSignature = hmac(storedKey, authMessage);
         byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, 'p'));
         byte[] expected = new byte[clientKey.length];
         for (int i = 0; i < expected.length; i++)
         {
            expected[i] = (byte) (clientKey[i] ^ clientSignature[i]);
         }
         if (!MessageDigest.isEqual(expected, proof))
         {
            throw new MongoServerError(AUTHENTICATION_FAILED, "Authentication failed.");
         }
         byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
         return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
      } catch (GeneralSecurityException e)
      {
         throw new MongoServerError(AUTHENTICATION_FAILED, e.toString());
      }
   }

   private static Document reply(boolean done, String payload)
   {
      Document reply = new Document("conversationId", 1);
      reply.put("done", done);
      reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
      reply.put("ok", 1.0);
      return reply;
   }

   private static String payload(Document query)
   {
      return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
   }

   private static String attribute(String message, char name)
   {
      for (String part : message.split(","))
      {
         if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=')
         {
            return part.substring(2);
         }
      }
      throw new MongoServerError(AUTHENTICATION_FAILED, "missing " + name + " in " + message);
   }

   private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException
   {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
   }

   private static String hex(byte[] bytes)
   {
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes)
      {
         hex.append(String.format("%02x", b));
      }
      return hex.toString();
   }
}
