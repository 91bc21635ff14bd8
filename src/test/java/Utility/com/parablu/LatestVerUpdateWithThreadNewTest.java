package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import utility.thread.LatestVerUpdateWithThreadNew;

class LatestVerUpdateWithThreadNewTest extends MongoJobTest
{
   @Test
   void recordsEveryDeviceOverThePoolTheTimerAndTheMainThread() throws Exception
   {
      for (int i = 1; i <= 5; i++)
      {
         StandIns.device(db, "d" + i);
      }

      // it keeps running after the last device by design: wait, bounded, for every record
      StandIns.output(() -> LatestVerUpdateWithThreadNew.main(new String[] { StandIns.config(dir, "startOver=false\nthread=2\n") }));
      long deadline = System.currentTimeMillis() + 30000;
      while (db.getCollection("LATEST_DEVICE_BACKUP_INFO").count() < 5 && System.currentTimeMillis() < deadline)
      {
         Thread.sleep(200);
      }

      assertEquals(5, db.getCollection("LATEST_DEVICE_BACKUP_INFO").count());
      for (Document record : db.getCollection("LATEST_DEVICE_BACKUP_INFO").find())
      {
         assertEquals(350L, record.getLong("latestVersionsSize"), record.toJson());
      }
   }
}
