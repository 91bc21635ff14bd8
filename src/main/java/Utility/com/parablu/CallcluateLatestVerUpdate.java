/*
 * Recomputes, for the configured device, the total size of the newest version of each backed-up
 * file and stores it in LATEST_DEVICE_BACKUP_INFO. main reads connection settings from a
 * properties file and loads matching DEVICE records. For each device it pages through the present
 * folders in its backup collection, queries the present files directly inside each folder, and
 * keeps one newest version per path and name through getFilteredBackupImageList. The per-device
 * sum is written together with the device's storageUtilized from DEVICE_BACKUP_OVERVIEW: a record
 * is inserted when none exists for the UUID and decoupled flag, and updated otherwise. Progress
 * and totals go to standard output.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CallcluateLatestVerUpdate
{

   /**
    * args[0] is the path of a properties file with mongoIP, mongoPort and deviceUUID; running with
    * no argument throws ArrayIndexOutOfBoundsException when it is read.
    */
   public static void main(String[] args) throws ConfigurationException
   {
      PropertiesConfiguration config = new PropertiesConfiguration(args[0]);

      String mongoIP = config.getString("mongoIP");
      String mongoPort = config.getString("mongoPort");      
      String deviceUUIDValue = config.getString("deviceUUID");

      // Only the IP is checked, so an empty port still reaches the connection string. The explicit
      // throw stops the run with the same exception type as a missing argument.
      if (StringUtils.isEmpty(mongoIP))
      {
         System.out
                  .println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
         throw new ArrayIndexOutOfBoundsException();
      }
      System.out.println("mongo IP:"+mongoIP);
      // Mongo Client Creation
      
      
      
      
      
      MongoClientURI uri = new MongoClientURI(
               "mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort
                        + "/parablu001");
      
      // The connection string names database parablu001, which getDatabase then opens.
      MongoClient client = new MongoClient(uri);      
      MongoDatabase db = client.getDatabase(uri.getDatabase());
      System.out.println("connectivity success  ");
      
      MongoCollection deviceColl = db.getCollection("DEVICE");
      MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
      MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
      // Matches on deviceUUID equality; an unset deviceUUID makes this a query for a null value,
      // which MongoDB also matches against documents lacking the field.
      FindIterable<Document> devices = deviceColl.find(new BasicDBObject("deviceUUID", deviceUUIDValue));
      
      System.out.println("Converting device Db object to list of  device ...");
      // Copies only the three fields used later: UUID, destination collection and decoupled flag.
      List<Device> devList = new ArrayList<Device>();
      
      for (Document dev : devices)
      {
         Device device = new Device();
         device.setDeviceUUID(dev.getString("deviceUUID"));
         device.setDestCollection(dev.getString("destCollection"));
         device.setDecoupled((Boolean) dev.get("decoupled"));
         
         devList.add(device);         
      }
      System.out.println("total device size is...."+devList.size());
      
      for (Device device : devList)
      {
         // Each device records the name of the collection that holds its backup entries.
         MongoCollection bkpColl = db.getCollection(device.getDestCollection());
         String deviceUUID = device.getDeviceUUID();
         
         // May be null when the device has no overview; the later write then leaves
         // storageUtilized out.
         Document deviceBkpOverview = (Document)deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
         
         // Selects folder entries of this device that are still present.
         BasicDBObject andQuery = new BasicDBObject();
         List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
         whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
         whereQuery.add(new BasicDBObject("folder", true));
         whereQuery.add(new BasicDBObject("present", true));
         
         andQuery.put("$and", whereQuery);
         
         FindIterable<Document> folders;
         
         int skip = 0;
         List<Document> allFoldersList = new ArrayList<Document>();
         
         System.out.println("getting folders................");
         
         while (true)
         {
            // Pages 500 entries at a time. With 1,200 folders, pages 0 to 2 return 500, 500 and
            // 200; page 3 starts at 1,500, finds nothing and ends the loop with 1,200 collected.
            folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);         
            
            
            if (folders.first() == null)
            {
               System.out.println("Done folders   "+allFoldersList.size()+" for deviceUUID "+deviceUUID);               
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
         
         // Grand total of newest-version bytes across all folders of this device.
         long latestFileSizes = 0l;
         
         for (Document folder : allFoldersList)
         {
            
            
            
            
            String folderName = "";
            // Top-level folders have an empty devicePath, so their full path is the file name
            // alone. Otherwise devicePath "C:/Users" and name "docs" give "C:/Users/docs".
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
            // Exact match on devicePath, so only files directly in this folder are counted; files
            // in subfolders are counted when their own folder is visited.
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
               // Entries with an empty path or name are dropped, which also keeps null keys out of
               // the grouping in getFilteredBackupImageList.
               if (!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName()))
               {
                  backUpImage.setSize(document.getLong("size"));
                  allFilesList.add(backUpImage);
               }
               
            }
            
            // Reduces several stored versions of one file to the newest before summing, so each
            // file's size counts once.
            List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
            long folderSize = 0l;
            for (BackUpImage image : list)
            {
               latestFileSizes = latestFileSizes + image.getSize();
               folderSize = folderSize + image.getSize();
            }
            System.out
                     .println(list.size() + " .... path and size .... " + folderName + "....." + folderSize +" for deviceUUID "+deviceUUID);            
         }         
         System.out.println("Total size...................................... :"+latestFileSizes +" for deviceUUID "+deviceUUID);   
         
         
          // The device's decoupled flag is part of the key, so one UUID can have separate coupled
          // and decoupled records.
          andQuery = new BasicDBObject();
          whereQuery = new ArrayList<BasicDBObject>();
         whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
         whereQuery.add(new BasicDBObject("isDecoupled", device.isDecoupled()));
         andQuery.put("$and", whereQuery);
         
         Document latestDeviceBkpInfo= (Document) latestDeviceBkpInfoColl.find(andQuery).first();
         // No record yet: insert one with the UUID, the computed size, the decoupled flag and,
         // when an overview exists, storageUtilized.
         if(latestDeviceBkpInfo==null){
            Document latestBkpOverviewInfo =new Document();
            latestBkpOverviewInfo.put("deviceUUID", deviceUUID);
            latestBkpOverviewInfo.put("latestVersionsSize", latestFileSizes);
            BasicDBObject bkpOverviewAnd = new BasicDBObject();
            List<BasicDBObject> bkpOverviewQuery = new ArrayList<BasicDBObject>();
            bkpOverviewQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
            bkpOverviewQuery.add(new BasicDBObject("createdTimeStamp", System.currentTimeMillis()));
            bkpOverviewQuery.add(new BasicDBObject("isDecoupled", false));            
            bkpOverviewAnd.put("$and", bkpOverviewQuery);
            if(deviceBkpOverview!=null){
               latestBkpOverviewInfo.put("storageUtilized", deviceBkpOverview.get("storageUtilized"));
            }
            latestBkpOverviewInfo.put("isDecoupled", device.isDecoupled());
            latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);
         }else{
            // Existing record: $set changes only latestVersionsSize and storageUtilized, and
            // updateOne touches only the first record matching the same UUID and flag key.
            BasicDBObject updateFields = new BasicDBObject();
            BasicDBObject updateQuery = new BasicDBObject();
            updateFields.append("latestVersionsSize", latestFileSizes);
            if(deviceBkpOverview!=null){
            updateFields.put("storageUtilized",deviceBkpOverview.get("storageUtilized"));
            }
            updateFields.append("latestVersionsSize", latestFileSizes);
            
            updateQuery.append("$set",updateFields);
            
            latestDeviceBkpInfoColl.updateOne(andQuery, updateQuery);
         }        
      }
      // Closes the client once every matching device has been processed.
      client.close();
   }

   /**
    * Groups images by devicePath and then by fileName, and keeps the one with the largest
    * lastServerModifiedTime from each group. For versions of "a.txt" modified at 100, 300 and 200,
    * it keeps the one at 300. Every group has at least one element, so get() cannot fail. Sorting
    * is stable, so ties keep the earlier element, and the result follows map iteration order
    * rather than input order.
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
