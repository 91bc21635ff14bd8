package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalluculateRestoreSizePerDeviceTest extends MongoJobTest
{
   @BeforeEach
   void deviceWithTwoFolders()
   {
      StandIns.device(db, "d1");
      db.getCollection("BACKUP_d1").insertOne(StandIns.entry("d1", "D:", "other", true, true, 0L, 0L));
      db.getCollection("BACKUP_d1").insertOne(StandIns.entry("d1", "D:/other", "c.txt", false, true, 100L, 40L));
   }

   @Test
   void printsEachFoldersSizeAndTheDevicesTotal() throws Exception
   {
      String all = StandIns.output(() -> CalluculateRestoreSizePerDevice
               .main(new String[] { StandIns.config(dir, "deviceUUID=\nfolder=\nonlyLatestVersion=false\n") }));

      assertTrue(all.contains("C:/docs #$#$#$# 3 #$#$#$# 450 #$#$#$# 1/2"), all);
      assertTrue(all.contains("D:/other #$#$#$# 1 #$#$#$# 40 #$#$#$# 2/2"), all);
      assertTrue(all.contains("Completed total size :490 "), all);
   }

   @Test
   void folderPrefixAndOnlyLatestVersionKeepTheNewestVersionUnderThePrefix() throws Exception
   {
      String latest = StandIns.output(() -> CalluculateRestoreSizePerDevice
               .main(new String[] { StandIns.config(dir, "deviceUUID=d1\nfolder=C:\nonlyLatestVersion=true\n") }));

      assertTrue(latest.contains("C:/docs #$#$#$# 2 #$#$#$# 350 #$#$#$# 1/2"), latest);
      assertFalse(latest.contains("D:/other"), latest);
      assertTrue(latest.contains("Completed total size :350 "), latest);
   }
}
