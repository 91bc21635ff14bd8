package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class DeleteAzureBlobeTest extends MongoJobTest
{
   @Test
   void printsTwoRemoveCommandsPerChunkOfFilesWithAStoragePlace() throws Exception
   {
      db.getCollection("BACKUP_143").insertOne(new Document("storagePlace", "azure").append("chunkFiles",
               Arrays.asList(new Document("md5", "0cc175b9c0f1b6a831c399e269772661"),
                        new Document("md5", "92eb5ffee6ae2fec3ad71c777531578f"))));
      db.getCollection("BACKUP_143").insertOne(new Document("chunkFiles",
               Arrays.asList(new Document("md5", "4a8a08f09d37b73795649038408b5f33"))));

      String output = StandIns.output(() -> DeleteAzureBlobe.main(new String[0]));

      assertEquals(String.join("\n",
               "db.CHUNK_DETAIL.remove({\"md5\":\"0cc175b9c0f1b6a831c399e269772661\"})",
               "db.CHUNK_DETAIL_124.remove({\"md5\":\"0cc175b9c0f1b6a831c399e269772661\"})",
               "db.CHUNK_DETAIL.remove({\"md5\":\"92eb5ffee6ae2fec3ad71c777531578f\"})",
               "db.CHUNK_DETAIL_109.remove({\"md5\":\"92eb5ffee6ae2fec3ad71c777531578f\"})"),
               output.lines().filter(line -> line.startsWith("db.")).collect(Collectors.joining("\n")));
   }
}
