/*
 * Recomputes, per device, the total size of the latest version of every backed-up file and records
 * it in LATEST_DEVICE_BACKUP_INFO. main reads connection settings from a properties file and
 * builds a Device for each DEVICE document. For each device it pages through the folders in its
 * backup collection, then through each folder's files, and adds up sizes, using
 * getFilteredBackupImageList to keep one version per file. The total, with storageUtilized copied
 * from DEVICE_BACKUP_OVERVIEW, is inserted as a new record or set on the device's existing one.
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

public class LatestVerUpdate {

	
	
	public static void main(String[] args) throws ConfigurationException {
		
		// args[0] is the path of a properties file supplying mongoIP, mongoPort and startOver;
		// startOver is false unless it reads true, in any case.
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		String mongoIP=config.getString("mongoIP");
		String mongoPort=config.getString("mongoPort");
		boolean startOver = Boolean.parseBoolean(config.getString("startOver"));
		// An empty mongoIP stops the run with this message and an exception.
		if(StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println(new StringBuilder("mongo IP:").append(mongoIP).toString());
		
		MongoClientURI uri = new MongoClientURI(new StringBuilder("mongodb://<db_user>:<db_password>@").append(mongoIP).append(":")
				.append(mongoPort).append("/parablu001").toString());
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");

		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		FindIterable<Document> devices = deviceColl.find();
		System.out.println("Converting device Db object to list of  device ...");
		List<Device> devList = new ArrayList<>();
		for (Document dev : devices) {
			Device device = new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setDecoupled((Boolean)dev.get("decoupled"));
			  // With startOver false, a device that has any LATEST_DEVICE_BACKUP_INFO record is
			  // skipped, so a rerun handles just the devices not yet written; with it true, every
			  // device is recalculated.
			  if (!startOver) {
				  BasicDBObject andQuery1 = new BasicDBObject();
			      List<BasicDBObject> whereQuery1 = new ArrayList<>();
			      whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
			      andQuery1.put("$and", whereQuery1);
				  Document latestDeviceBkpInfo = (Document)latestDeviceBkpInfoColl.find(andQuery1).first();
				  if(latestDeviceBkpInfo == null) {
					  devList.add(device);
				  }
			  }else {
				  devList.add(device);
			  }
		}

		System.out.println(new StringBuilder("total device size is....").append(devList.size()).toString());
		for (Device device : devList) {
			System.out.println(new StringBuilder("Satreted for device :").append(device.getDeviceUUID()).append(" on ")
					.append(System.currentTimeMillis()).toString());
			// Each device's backup entries live in the collection named by its destCollection.
			MongoCollection bkpColl = db.getCollection(device.getDestCollection());
			String deviceUUID = device.getDeviceUUID();
			Document deviceBkpOverview = (Document)deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("folder", true));
			whereQuery.add(new BasicDBObject("present", true));
			andQuery.put("$and", whereQuery);

			List<Document> allFoldersList = new ArrayList<>();
			FindIterable<Document> folders = null;
			int skip = 0;
			System.out.println("getting folders................");
			// Reads matching folders 500 at a time, page n skipping n*500 documents, and stops at
			// the first empty page, so all folders are gathered before any file is read.
			do {
				folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
				if (folders.first() == null)
					break;
				for (Document document : folders) {
					allFoldersList.add(document);
				}
				skip++;
			} while (true);
			System.out.println(new StringBuilder("Done folders   ").append(allFoldersList.size())
					.append(" for deviceUUID ").append(deviceUUID).toString());
			long latestFileSizes = 0;
			for (Document folder : allFoldersList) {
				String folderName = "";
				// Files carry their folder's full path as devicePath: a folder with no devicePath
				// is just its fileName, otherwise devicePath/fileName, so folder a under docs
				// gives docs/a.
				if (StringUtils.isEmpty(folder.getString("devicePath"))) {
					folderName = folder.getString("fileName");
				} else {
					folderName = new StringBuilder(String.valueOf(folder.getString("devicePath"))).append("/")
							.append(folder.getString("fileName")).toString();
				}

				andQuery = new BasicDBObject();
				whereQuery = new ArrayList<>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				andQuery.put("$and", whereQuery);

				FindIterable<Document> files = null;
				int skip2 = 0;
				List<BackUpImage> allFilesList = new ArrayList<>();
				// Running total before this folder, so each page can recompute the folder's share
				// from scratch.
				long sizeBeforeFolder = latestFileSizes;
				do {
					files = bkpColl.find(andQuery).skip(skip2 * 500).limit(500);
					if (files.first() == null)
						break;
					skip2++;
					int k = 0;
					for (Document document : files) {
						k++;
						BackUpImage backUpImage = new BackUpImage();
						backUpImage.setDevicePath(document.getString("devicePath"));
						backUpImage.setFileName(document.getString("fileName"));
						backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
						// Files lacking a path or name are not counted, which also keeps null keys
						// away from groupingBy, which rejects them.
						if (!StringUtils.isEmpty(backUpImage.getDevicePath())
								&& !StringUtils.isEmpty(backUpImage.getFileName())) {
							backUpImage.setSize(document.getLong("size"));
							allFilesList.add(backUpImage);
						}
					}
					// The latest version is chosen among all of the folder's pages read so far, so a
					// file whose versions span pages counts once.
					List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
					// Example: if page 1 holds a file version sized 10 and page 2 a newer version
					// of it sized 20, the total is before+10 after page 1 and before+20 after page
					// 2, not before+30.
					latestFileSizes = sizeBeforeFolder;
					for (BackUpImage image : list) {
						latestFileSizes += image.getSize();
					}
					System.out.println(new StringBuilder(String.valueOf(k)).append(" .... path and size .... ")
							.append(latestFileSizes).append(folderName).append("..... for deviceUUID ")
							.append(deviceUUID).toString());
				} while (true);
			}
			System.out.println(new StringBuilder("Total size...................................... :")
					.append(latestFileSizes).append(" for deviceUUID ").append(deviceUUID).toString());

			BasicDBObject andQuery1 = new BasicDBObject();
			List<BasicDBObject> whereQuery1 = new ArrayList<>();
			whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery1.add(new BasicDBObject("isDecoupled", device.isDecoupled()));
			andQuery1.put("$and", whereQuery1);
			// The record carrying the device's own decoupled flag is looked up. When it is
			// missing, a new record is inserted with that flag.
			Document latestDeviceBkpInfo = (Document)latestDeviceBkpInfoColl.find(andQuery1).first();
			if(latestDeviceBkpInfo == null) {
				Document latestBkpOverviewInfo = new Document();
				latestBkpOverviewInfo.put("deviceUUID", deviceUUID);
				latestBkpOverviewInfo.put("latestVersionsSize", latestFileSizes);
				
				BasicDBObject bkpOverviewAnd = new BasicDBObject();
				List<BasicDBObject> bkpOverviewQuery = new ArrayList<>();
				bkpOverviewQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				bkpOverviewQuery.add(new BasicDBObject("createdTimeStamp", System.currentTimeMillis()));
				bkpOverviewQuery.add(new BasicDBObject("isDecoupled", false));
				bkpOverviewAnd.put("$and", bkpOverviewQuery);
				
				// storageUtilized is copied only when the device has a DEVICE_BACKUP_OVERVIEW
				// entry; otherwise the field is left out.
				if(deviceBkpOverview != null) {
				latestBkpOverviewInfo.put("storageUtilized", deviceBkpOverview.get("storageUtilized"));
			    }
				latestBkpOverviewInfo.put("isDecoupled", device.isDecoupled());
				latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);
			}else {
				// The update matches with the same deviceUUID and isDecoupled query as the lookup,
				// so it changes only that record, setting latestVersionsSize and, when an overview
				// exists, storageUtilized.
				BasicDBObject updateFields = new BasicDBObject();
				BasicDBObject updateQuery = new BasicDBObject();
				updateFields.append("latestVersionsSize", latestFileSizes);
				if(deviceBkpOverview != null) {
				updateFields.put("storageUtilized", deviceBkpOverview.get("storageUtilized"));
				}else {
					updateFields.append("latestVersionsSize", latestFileSizes);
				}
				updateQuery.append("$set", updateFields);
				latestDeviceBkpInfoColl.updateOne(andQuery1, updateQuery);
			}
			System.out.println(new StringBuilder("Ended for device :").append(device.getDeviceUUID()).append(" on ")
					.append(System.currentTimeMillis()).toString());
		}
		client.close();

	}

	// keeps only the most recently modified version of each file
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		// Groups by devicePath and then fileName, sorts each group newest first by
		// lastServerModifiedTime and keeps the head, giving one entry per distinct path and name;
		// since the sort is stable, on equal times the one read first wins.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet())
			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
							.get()));
		return filteredBackUpImages;
	}

}
