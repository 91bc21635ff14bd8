package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

class LatestVerUpdateTest extends MongoJobTest
{
   @Test
   void storesNewestVersionsSizePerDeviceAndSkipsRecordedDevicesUnlessStartingOver() throws Exception
   {
      StandIns.device(db, "d1");
      StandIns.device(db, "d2");
      StandIns.overview(db, "d1", 999L);
      MongoCollection<Document> info = db.getCollection("LATEST_DEVICE_BACKUP_INFO");

      StandIns.output(() -> LatestVerUpdate.main(new String[] { StandIns.config(dir, "startOver=false\n") }));

      Document d1 = info.find(new BasicDBObject("deviceUUID", "d1")).first();
      assertEquals(350L, d1.getLong("latestVersionsSize"));
      assertEquals(999L, d1.getLong("storageUtilized"));
      assertEquals(false, d1.getBoolean("isDecoupled"));
      Document d2 = info.find(new BasicDBObject("deviceUUID", "d2")).first();
      assertEquals(350L, d2.getLong("latestVersionsSize"));
      assertFalse(d2.containsKey("storageUtilized"));

      StandIns.file(db, "d2", "b.txt", 300L, 70L);
      String skipped = StandIns.output(() -> LatestVerUpdate.main(new String[] { StandIns.config(dir, "startOver=false\n") }));
      assertTrue(skipped.contains("total device size is....0"), skipped);
      assertEquals(350L, info.find(new BasicDBObject("deviceUUID", "d2")).first().getLong("latestVersionsSize"));

      StandIns.output(() -> LatestVerUpdate.main(new String[] { StandIns.config(dir, "startOver=true\n") }));
      assertEquals(370L, info.find(new BasicDBObject("deviceUUID", "d2")).first().getLong("latestVersionsSize"));
      assertEquals(2, info.count());
   }

   @Test
   void startingOverKeepsOneRecordOfADecoupledDeviceAndCountsAFileOnceAcrossPages() throws Exception
   {
      StandIns.device(db, "d1");
      db.getCollection("DEVICE").updateOne(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("decoupled", true)));
      // 503 files in the folder: the versions of c.txt span two pages of 500
      for (int i = 0; i < 500; i++)
      {
         StandIns.file(db, "d1", "c.txt", i, 7L);
      }
      String config = StandIns.config(dir, "startOver=true\n");

      StandIns.output(() -> LatestVerUpdate.main(new String[] { config }));
      StandIns.output(() -> LatestVerUpdate.main(new String[] { config }));

      MongoCollection<Document> info = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
      assertEquals(1, info.count());
      assertEquals(357L, info.find().first().getLong("latestVersionsSize"));
      assertEquals(true, info.find().first().getBoolean("isDecoupled"));
   }

   @Test
   void emptyMongoIPStopsBeforeConnecting() throws Exception
   {
      StandIns.device(db, "d1");
      Path config = Files.writeString(dir.resolve("empty.properties"), "mongoIP=\nmongoPort=27017\nstartOver=true\n");

      String output = StandIns.output(() -> assertThrows(ArrayIndexOutOfBoundsException.class,
               () -> LatestVerUpdate.main(new String[] { config.toString() })));

      assertTrue(output.contains("mongoIP or port cannot be empty in config file"), output);
      assertEquals(0, db.getCollection("LATEST_DEVICE_BACKUP_INFO").count());
   }
}
