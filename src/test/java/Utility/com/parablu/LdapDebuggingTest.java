package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class LdapDebuggingTest extends MongoJobTest
{
   @Test
   void printsTheUserCountAndTheUidOfTheGroupFoundInTheDomain() throws Exception
   {
      MongoCollection<Document> users = client.getDatabase("sampledb").getCollection("USER");
      users.drop();
      users.insertMany(Arrays.asList(new Document("name", "a"), new Document("name", "b")));
      InMemoryDirectoryServer directory = StandIns.startDirectory();
      try
      {
         String output = StandIns.output(() -> LdapDebugging.main(new String[0]));

         assertTrue(output.contains("connectivity success  \n2\nLDAP Connection: COMPLETE11\nwhile loop11uid: adusers\n"), output);
      } finally
      {
         directory.shutDown(true);
      }
   }
}
