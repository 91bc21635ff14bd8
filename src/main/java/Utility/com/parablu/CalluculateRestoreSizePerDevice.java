/*
 * Reports restore sizes for one device or, when no deviceUUID is configured, for every device, and
 * only prints results. main reads settings from a properties file and pages through each device's
 * present folders in its backup collection. It can keep only folders under a path prefix, then
 * sums the sizes of the present files directly inside each folder. With onlyLatestVersion set,
 * getFilteredBackupImageList first reduces each file to its newest version; otherwise every stored
 * version counts. One line per folder and a total per device are printed, with epoch-millisecond
 * timestamps.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CalluculateRestoreSizePerDevice
{

   public static void main(String[] args) throws ConfigurationException
   {
      // args[0] names the properties file; folder and onlyLatestVersion may be left unset.
      PropertiesConfiguration config = new PropertiesConfiguration(args[0]);

      String mongoIP = config.getString("mongoIP");
      String mongoPort = config.getString("mongoPort");      
      String deviceUUIDValue = config.getString("deviceUUID");
      String folderValue = config.getString("folder");
      // parseBoolean yields true only for "true" in any letter case; a missing or other value
      // means all versions are summed.
      boolean onlyLatestVersion = Boolean.parseBoolean(config.getString("onlyLatestVersion"));

      // Only the IP is checked before connecting; an empty port goes into the connection string as
      // is.
      if (StringUtils.isEmpty(mongoIP))
      {
         System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
         throw new ArrayIndexOutOfBoundsException();
      }
      
      // Mongo Client Creation
      
      
      
      
      
      MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort+ "/parablu001");
      
      MongoClient client = new MongoClient(uri);      
      MongoDatabase db = client.getDatabase(uri.getDatabase());
      
      
      MongoCollection deviceColl = db.getCollection("DEVICE");
      MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
      MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
      FindIterable<Document> devices = null;
      
      System.out.println("Started on time "+System.currentTimeMillis());
      
      // An empty or unset deviceUUID processes every device document.
      if (StringUtils.isEmpty(deviceUUIDValue))
      {
         devices = deviceColl.find();
      }
      else
      {
         devices = deviceColl.find(new BasicDBObject("deviceUUID", deviceUUIDValue));
      }
      
      for (Document device : devices)
      {
        // Reads fields straight from the device document instead of copying them into a Device.
        MongoCollection bkpColl = db.getCollection(device.getString("destCollection"));
         String deviceUUID = device.getString("deviceUUID");        
         
         
         BasicDBObject andQuery = new BasicDBObject();
         List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
         whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
         whereQuery.add(new BasicDBObject("folder", true));
         whereQuery.add(new BasicDBObject("present", true));
         
         andQuery.put("$and", whereQuery);
         
         FindIterable<Document> folders;
         
         int skip = 0;
         List<Document> allFoldersList = new ArrayList<Document>();
         
         while (true)
         {
            // Same 500-entry paging as in the latest-version tool: the loop stops at the first
            // empty page.
            folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
            
            if (folders.first() == null)
            {
               System.out.println("Done total folders   "+allFoldersList.size()+" for deviceUUID "+deviceUUID);               
               break;
            }
            else
            {
               for (Document document : folders)
               {
                  allFoldersList.add(document);
               }
            }
            skip++;
         }
         
         // Taken before the prefix filter, so the progress denominator counts every present folder
         // of the device.
         int totalFolderSize = allFoldersList.size();
         if(!StringUtils.isEmpty(folderValue)){            
            // Keeps folders whose parent devicePath starts with folderValue and drops top-level
            // folders with an empty path. With folderValue "C:/Users", a folder "docs" under
            // "C:/Users" stays, but the "Users" folder itself, whose devicePath is "C:", does not.
            // "C:/Users2" also matches, since this is a plain prefix test.
            allFoldersList = allFoldersList.stream().filter(line -> (StringUtils.isNotEmpty(line.getString("devicePath"))&& line.getString("devicePath").startsWith(folderValue))).collect(Collectors.toList());            
         }
         // Per-device totals, reset for each device.
         long fileSizes = 0l;
         int completedFolderSize = 0;         
         for (Document folder : allFoldersList)
         {
           String folderName = "";
            if (StringUtils.isEmpty(folder.getString("devicePath")))
            {
               folderName = folder.getString("fileName");
            }
            else
            {
               folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
            }
            
            andQuery = new BasicDBObject();
            whereQuery = new ArrayList<BasicDBObject>();
            whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
            whereQuery.add(new BasicDBObject("folder", false));
            whereQuery.add(new BasicDBObject("present", true));
            // Exact parent-path match, so each file is counted once, under its own folder.
            whereQuery.add(new BasicDBObject("devicePath", folderName));
            
            andQuery.put("$and", whereQuery);
            
            FindIterable<Document> files = bkpColl.find(andQuery);
            
            List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
            
            for (Document document : files)
            {
               BackUpImage backUpImage = new BackUpImage();
               backUpImage.setDevicePath(document.getString("devicePath"));
               backUpImage.setFileName(document.getString("fileName"));
               backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
               // Drops entries with an empty path or name; this keeps null keys out of the
               // grouping when only latest versions are wanted.
               if (!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName()))
               {               
                  backUpImage.setSize(document.getLong("size"));
                  allFilesList.add(backUpImage);
               }
               
            }
            
            List<BackUpImage> list = allFilesList;
            // Without this flag every stored version of a file adds to the total.
            if(onlyLatestVersion){
               list = getFilteredBackupImageList(allFilesList);
            }
            long folderSize = 0l;
            for (BackUpImage image : list)
            {
               fileSizes = fileSizes + image.getSize();
               folderSize = folderSize + image.getSize();
            }
            completedFolderSize++;
            // Fields are separated by " #$#$#$# ": folder path, file count, bytes, and progress
            // such as 12/40.
            System.out.println(folderName +" #$#$#$# "+list.size() + " #$#$#$# " + folderSize+" #$#$#$# "+completedFolderSize+"/"+totalFolderSize);
            
            
            
         }         
         // Timestamps are epoch milliseconds, so subtracting the start value gives the elapsed
         // time.
         System.out.println("Completed total size :"+fileSizes +" on time "+System.currentTimeMillis());
      }
      client.close();
   }

   /**
    * Same newest-per-path-and-name reduction as in the latest-version tool. For versions of
    * "a.txt" modified at 100, 300 and 200, only the one at 300 remains, and the output order
    * follows the grouping map.
    */
   private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages)
   {
      List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
      Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
               .collect(Collectors.groupingBy(BackUpImage::getDevicePath,
                        Collectors.groupingBy(BackUpImage::getFileName)));
      
      for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet())
      {
         entry
                  .getValue()
                  .entrySet()
                  .stream()
                  .forEach(
                           p -> filteredBackUpImages
                                    .add(
                                             p.getValue().stream()
                                                      .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
                                                      .findFirst().get()));
      }
      
      return filteredBackUpImages;
      
   }
   
}
