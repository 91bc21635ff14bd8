package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

class MongoTestTest extends MongoJobTest
{
   @Test
   void deletesOneDocumentNumberedTwoAndOneNumberedThree() throws Exception
   {
      MongoCollection<Document> temp = client.getDatabase("sampledb").getCollection("TEMP");
      temp.drop();
      temp.insertMany(Arrays.asList(new Document("number", 2), new Document("number", 2),
               new Document("number", 3), new Document("number", 4)));

      String output = StandIns.output(() -> MongoTest.main(new String[0]));

      assertTrue(output.contains("connectivity success  \n1\n1\nDone\n"), output);
      assertEquals(1, temp.count(new Document("number", 2)));
      assertEquals(0, temp.count(new Document("number", 3)));
      assertEquals(1, temp.count(new Document("number", 4)));
   }
}
