package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import utility.thread.LatestVerUpdateWithThreadNew;

class LatestVerUpdateWithThreadNewTest extends MongoJobTest
{
   @Test
   void recordsEveryDeviceOverThePoolTheTimerAndTheMainThreadThenStops() throws Exception
   {
      for (int i = 1; i <= 5; i++)
      {
         StandIns.device(db, "d" + i);
      }
      // 203 files in d1's folder: the versions of c.txt span two pages of 200
      for (int i = 0; i < 200; i++)
      {
         StandIns.file(db, "d1", "c.txt", i, 7L);
      }

      StandIns.output(() -> LatestVerUpdateWithThreadNew.main(new String[] { StandIns.config(dir, "startOver=false\nthread=2\n") }));
      long deadline = System.currentTimeMillis() + 30000;
      while (workersAlive() && System.currentTimeMillis() < deadline)
      {
         Thread.sleep(200);
      }

      assertFalse(workersAlive());
      assertEquals(5, db.getCollection("LATEST_DEVICE_BACKUP_INFO").count());
      for (Document record : db.getCollection("LATEST_DEVICE_BACKUP_INFO").find())
      {
         assertEquals(record.getString("deviceUUID").equals("d1") ? 357L : 350L, record.getLong("latestVersionsSize"), record.toJson());
      }
   }

   /** The timer's thread or a thread of the pool. */
   static boolean workersAlive()
   {
      return Thread.getAllStackTraces().keySet().stream()
               .anyMatch(thread -> thread.getName().startsWith("Timer-") || thread.getName().matches("pool-\\d+-thread-\\d+"));
   }
}
