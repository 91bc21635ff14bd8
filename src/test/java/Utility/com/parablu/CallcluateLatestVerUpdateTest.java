package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

class CallcluateLatestVerUpdateTest extends MongoJobTest
{
   @Test
   void insertsTheNamedDecoupledDevicesRecordThenUpdatesIt() throws Exception
   {
      StandIns.device(db, "d1");
      db.getCollection("DEVICE").updateOne(new BasicDBObject("deviceUUID", "d1"), new BasicDBObject("$set", new BasicDBObject("decoupled", true)));
      StandIns.device(db, "d2");
      StandIns.overview(db, "d1", 999L);
      MongoCollection<Document> info = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
      String config = StandIns.config(dir, "deviceUUID=d1\n");

      String output = StandIns.output(() -> CallcluateLatestVerUpdate.main(new String[] { config }));

      assertTrue(output.contains("2 .... path and size .... C:/docs.....350 for deviceUUID d1"), output);
      Document record = info.find().first();
      assertEquals("d1", record.getString("deviceUUID"));
      assertEquals(350L, record.getLong("latestVersionsSize"));
      assertEquals(999L, record.getLong("storageUtilized"));

      StandIns.file(db, "d1", "b.txt", 300L, 70L);
      db.getCollection("DEVICE_BACKUP_OVERVIEW").updateOne(new BasicDBObject("deviceUUID", "d1"),
               new BasicDBObject("$set", new BasicDBObject("storageUtilized", 1200L)));
      StandIns.output(() -> CallcluateLatestVerUpdate.main(new String[] { config }));

      assertEquals(1, info.count());
      record = info.find().first();
      assertEquals(370L, record.getLong("latestVersionsSize"));
      assertEquals(1200L, record.getLong("storageUtilized"));
   }
}
