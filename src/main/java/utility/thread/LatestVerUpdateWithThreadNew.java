/*
 * Computes, for each queued device, the total size of the newest version of every present file
 * under its present folders, and stores it with the device's storageUtilized figure in
 * LATEST_DEVICE_BACKUP_INFO. main reads a properties file, connects to MongoDB, fills the shared
 * static device list and starts a fixed thread pool. Devices leave the list one at a time through
 * a synchronized method. A timer waits for a finished job and submits the next device, until the
 * list is empty and the timer and pool are stopped. updateLatestSize pages through a device's
 * folders 200 at a time, and calculateSizeForPaths pages through each folder's files, keeping only
 * the latest version of each path and name.
 */
package utility.thread;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.util.CollectionUtils;

public class LatestVerUpdateWithThreadNew {
	private static int skipValue;
	/**
	 * Timer and task are created once and shared; callUpdateDBEntries cancels the timer when no
	 * device is left.
	 */
	private static TimerTask backupTimerTask ;
	private static Timer timer;
	private static int count;
	int deviceuuidCount;
     private static int  threads; 	
	 private static int limit;	
	  /**
	   * Work queue shared by the main thread, the timer thread and pool threads; after main fills
	   * it, it is read only through getDeviceFromList.
	   */
	  private static List<Device> devList = new ArrayList<>();
	/**
	 * Created in main and shut down from callUpdateDBEntries once the list is empty.
	 */
	private static ExecutorService executor;

		/**
		 * args[0] must be the properties file path; without it the array access throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static void main(String[] args) throws ConfigurationException {
		

				PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
				String mongoIP = config.getString("mongoIP");
				String mongoPort = config.getString("mongoPort");
				// parseBoolean yields false for anything but "true" in any case, including a
				// missing key, so resuming is the default.
				boolean startOver = Boolean.parseBoolean(config.getString("startOver"));
				String thread  =config.getString("thread");
			
				// A missing or non-numeric thread value throws NumberFormatException here, before
				// any connection is made.
				int threadCount = Integer.parseInt(thread);
				
				// Only the host is checked; the thrown exception ends the program.
				if(StringUtils.isEmpty(mongoIP)) {
					System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
					throw new ArrayIndexOutOfBoundsException();
				}
				System.out.println("mongo IP:"+mongoIP);
		
				MongoClientURI uri = new MongoClientURI(
						"mongodb://username:password@" + mongoIP + ":" + mongoPort + "/parablu001");

				MongoClient client = new MongoClient(uri);
				// The database name is the path part of the URI built above.
				MongoDatabase db = client.getDatabase(uri.getDatabase());
				System.out.println("connectivity success  ");
				MongoCollection deviceColl = db.getCollection("DEVICE");
				
				MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
				
				MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
				

					FindIterable<Document> devices = deviceColl.find();
				
					System.out.println("Converting device Db object to list of  device ...");
					devList = new ArrayList<>();
					for(Document dev : devices) {
					Device device = new Device();
					device.setDeviceUUID(dev.getString("deviceUUID"));
					device.setDestCollection(dev.getString("destCollection"));
					device.setDecoupled((Boolean)dev.get("decoupled"));
					// When not starting over, a device is queued only if no
					// LATEST_DEVICE_BACKUP_INFO record exists for its UUID, so a rerun skips
					// devices already done.
					if(!startOver) {
						BasicDBObject andQuery1 = new BasicDBObject();
						List<BasicDBObject> whereQuery1 = new ArrayList<>();
						whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
						andQuery1.put("$and", whereQuery1);
						Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery1).first();
						if(latestDeviceBkpInfo == null) {
							devList.add(device);
						}
					}else {
						devList.add(device);
					}
				}

					System.out.println("total device size is...."+ devList.size());
					// threadCount must be positive, or newFixedThreadPool throws
					// IllegalArgumentException.
					executor = Executors.newFixedThreadPool(threadCount);
					CompletionService<String> pool = new ExecutorCompletionService<>(executor);
					// The timer starts before the first jobs; its first run, after one second,
					// blocks in take until a job finishes.
					checkThreadStatusAndStartUpdate(db ,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
				
					// Submits up to threadCount jobs; if the list empties first, the timer is
					// cancelled and the pool shut down.
					for (int i = 0; i < threadCount; i++) {
						System.out.println("Creating thread for first time>>>>>>>>> i value::");
						callUpdateDBEntries(db ,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
					}
					
						// The main thread also takes one device and processes it itself, alongside
						// the pool jobs.
						Device device = getDeviceFromList();
						if(device != null) {
					
						updateLatestSize(db ,latestDeviceBkpInfoColl,deviceBkpOverviewColl,device);
						}
						
					
				
					
		}
		
		

		/**
		 * Class-level synchronization ensures no two threads get the same device. It returns null
		 * when the list is empty; with [A, B] it returns A and leaves [B].
		 */
		private static synchronized Device getDeviceFromList() {
			Device dev = null;
			try {
				if (!(CollectionUtils.isEmpty(devList)) && devList.get(0)!= null) {
					dev = devList.get(0);
					System.out.println(".............."+dev.getDeviceUUID());

					devList.remove(dev);
				}
			
			}catch(Exception e) {
				e.printStackTrace();
			}
				return dev;
			}
	
		// Every second, waits for a finished job and submits the next device to the pool.
		private static void checkThreadStatusAndStartUpdate(MongoDatabase db ,MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl,
				CompletionService<String> pool) {

			if(timer == null) {
				 timer = new Timer();
			}
		
			if(backupTimerTask == null) {
				// Timer.schedule uses fixed delay, so each run starts one second after the
				// previous run ends, including the time spent blocked in take. Each run therefore
				// submits at most one new job, even if several jobs finished together.
				backupTimerTask =	new TimerTask() {
				@Override
				public void run() {
				
					try {
						Future<String> future = pool.take();
						// take returns only completed futures, so this check passes whenever take
						// returns.
						if (future.isDone()) {
							System.out.println(Thread.currentThread().getName() +" future is done........");
							callUpdateDBEntries( db, latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool );
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			};
			
			timer.schedule(backupTimerTask,1000,1000);
			}
		

		
		}

		/**
		 * Submits one device job to the pool; when the list is empty the timer is cancelled and the
		 * pool shut down, so the program ends once the running jobs finish.
		 */
		private static void callUpdateDBEntries(MongoDatabase db ,MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl,
				CompletionService<String> pool) {
			Device device = getDeviceFromList();
			Runnable updateJob;
			if(device != null) {
				
	         // Exceptions are caught inside the job, so a failed device still completes its future
	         // and the timer still submits the next one.
	         updateJob = () -> {
				try {
					updateLatestSize(db ,latestDeviceBkpInfoColl,deviceBkpOverviewColl,device);
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		};
		// The empty string is only the future's result; the timer needs completion, not a value.
		pool.submit(updateJob, "");
			} else {
				timer.cancel();
				executor.shutdown();
			}

	
		}
		
		
		/**
		 * Groups images by devicePath, then by fileName, and keeps the one with the greatest
		 * lastServerModifiedTime in each group. For a/x at times 5 and 9 and a/y at time 3 it
		 * keeps x@9 and y@3. Callers add only images with non-empty path and name, so grouping
		 * keys are non-null.
		 */
		private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
			List<BackUpImage> filteredBackUpImages = new ArrayList<>();
			Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
					.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
				entry.getValue().entrySet().stream().forEach(p -> {
					filteredBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get());
				});
			}
			return filteredBackUpImages;
		}
	
		/**
		 * Pages through the device's present folders, adds up the latest-version file sizes, then
		 * inserts or updates its record once no folder page is left.
		 */
		private static void updateLatestSize(MongoDatabase db ,MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl, Device device) {
				
				if(device == null) {
					System.out.println(Thread.currentThread().getName() +".......Device is empty so return");
					return;
				}
				System.out.println(Thread.currentThread().getName() +"Satrted for device :"+device.getDeviceUUID() +" on "+System.currentTimeMillis());
				MongoCollection  bkpColl = db.getCollection(device.getDestCollection());
				String deviceUUID = device.getDeviceUUID();
				// Looked up once before paging; its storageUtilized is copied into the stored
				// record.
				Document deviceBkpOverview = (Document) deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID",deviceUUID)).first(); 
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", true));
				whereQuery.add(new BasicDBObject("present", true));
				andQuery.put("$and", whereQuery);
				List<Document> allFoldersList = new ArrayList<>();
				int skip = 0;
				System.out.println(Thread.currentThread().getName() +" getting folders................");
				long latestFileSizes = 0L;
			while(true) {
				// Page n covers matches n*200 through n*200+199; for example skip 2 gives
				// skip(400).limit(200).
				FindIterable < Document > folders = bkpColl.find(andQuery).skip(skip * 200).limit(200);
				// No more folder pages: store the accumulated size and finish this device
				if (folders.first() == null) {
					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<>();
					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery1.add(new BasicDBObject("isDecoupled", device.isDecoupled()));
					andQuery1.put("$and", whereQuery1);
					// Only a record with the device's own decoupled flag is updated; otherwise a new
					// record is inserted.
					Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery1).first();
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
					
					if(deviceBkpOverview != null) {
					// storageUtilized is written only when an overview document exists for the
					// device.
					latestBkpOverviewInfo.put("storageUtilized",deviceBkpOverview.get("storageUtilized") );
					}
					
					latestBkpOverviewInfo.put("isDecoupled",device.isDecoupled() );
					latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);
					}else {
						// $set changes only the size and storageUtilized fields and keeps the rest
						// of the record.
						BasicDBObject updateFields = new BasicDBObject();
						BasicDBObject updateQuery = new BasicDBObject();
						updateFields.append("latestVersionsSize", latestFileSizes);
						if(deviceBkpOverview != null) {
							updateFields.put("storageUtilized",deviceBkpOverview.get("storageUtilized") );	
						}
						updateFields.append("latestVersionsSize", latestFileSizes);
						updateQuery.append("$set", updateFields);
						latestDeviceBkpInfoColl.updateOne(andQuery1, updateQuery);
						
					}
					System.out.println(Thread.currentThread().getName() +"Ended for device :"+device.getDeviceUUID() +" on "+System.currentTimeMillis());
				
					return;
				}
				
				for (Document document : folders) {
					allFoldersList.add(document);
					}
				  // The running total is passed in and returned, so sizes from earlier folder
				  // pages carry into later ones.
				  latestFileSizes = calculateSizeForPaths(bkpColl,deviceUUID, allFoldersList, latestFileSizes);
				skip++;
			
			// Reset so the next page's pass does not count this page's folders again.
			allFoldersList = new ArrayList<>();
		
				}
		}
		
		/**
		 * Returns the incoming total plus the latest-version sizes of files directly inside each
		 * given folder.
		 */
		private static long calculateSizeForPaths(MongoCollection bkpColl, String deviceUUID, List<Document> allFoldersList, long latestFileSizes) {
			
			for (Document folder : allFoldersList) {

				String folderName = "";

				// Builds the folder's full path. devicePath "C:/data" with fileName "docs" gives
				// "C:/data/docs"; an empty devicePath gives "docs". Files are matched on that
				// exact devicePath, so files in subfolders are counted when their own folder is
				// processed.
				if (StringUtils.isEmpty(folder.getString("devicePath"))) {
					folderName = folder.getString("fileName");
				} else {
					folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
				}

				BasicDBObject andQuery1 = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				andQuery1.put("$and", whereQuery);

				int skip1 = 0;
				List<BackUpImage> allFilesList = new ArrayList<>();
				// Baseline kept so each page recomputes this folder's share from scratch instead
				// of adding to it again. With 1000 before the folder, page one's latest files of
				// 50 give 1050. If page two adds 30 more, the total is recomputed from 1000 to
				// 1080.
				long sizeBeforeFolder = latestFileSizes;

				while (true) {
					FindIterable < Document > files = bkpColl.find(andQuery1).skip(skip1 * 200).limit(200);
					if (files.first() != null) {
						skip1++;
						int k = 0;
						for (Document document : files) {
							k++;
							BackUpImage backUpImage = new BackUpImage();
							backUpImage.setDevicePath(document.getString("devicePath"));
							backUpImage.setFileName(document.getString("fileName"));

							backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
							// Files lacking a path or a name are left out of the totals.
							if (!(StringUtils.isEmpty(backUpImage.getDevicePath())) && !(StringUtils.isEmpty(backUpImage.getFileName()))) {
								backUpImage.setSize(document.getLong("size"));
								allFilesList.add(backUpImage);

							}
						}
						
						// Filtering runs on all of the folder's pages read so far, so a file whose
						// versions span pages counts once.
						List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
						latestFileSizes = sizeBeforeFolder;
						for (BackUpImage image: list) {
							latestFileSizes = latestFileSizes + image.getSize();

						}
						// k is the number of documents read on this page, including any that were
						// skipped.
						System.out.println(Thread.currentThread().getName() + " " + k + " .... path and size .... " + latestFileSizes + folderName + "..... for deviceUUID " + deviceUUID);
					
					} else {
						break;
					}


				}
			}
			return latestFileSizes;

		}
	}
