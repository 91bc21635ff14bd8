/*
 * Builds an enabled/disabled map of scheduled jobs from two scheduler XML files and stores it in
 * the JOB_CONFIG collection under this job server's IP. main first calls getResponse once per
 * file, which asks getEnabledJob for the beans the file references and marks each name from a
 * fixed job list true or false in the shared static response map. Only after both files are read
 * does updatetoDb run, either inserting the map as a new record or merging it into an existing
 * one, where values already stored win. An empty map, as when both files fail to read, leaves the
 * database untouched.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bson.Document;

public class DbMoveClass {

	
	 /**
	  * Filled by both getResponse calls and then read by updatetoDb; keys are job names, values
	  * say whether the job is referenced in its scheduler file.
	  */
	 static Map<String, Boolean> response = new HashMap<String, Boolean>();
	 
	 public static void main(String[] args) {
		 
		 // The paracloud file is read before the BluKrypt one; the two fixed name lists share no
		 // entries, so neither call overwrites keys set by the other.
		 getResponse("/var/lib/tomcat-job1/webapps/paracloudjob/WEB-INF/classes/spring-config/scheduler-context.xml", false);
		 getResponse("/var/lib/tomcat-job1/webapps/BluKryptJob/WEB-INF/classes/spring-config/scheduler-context.xml",true);
		 
		 // Iteration order of a HashMap is not fixed, so jobs print in no set order.
		 for(String key : response.keySet()) {
			 
			 System.out.println(new StringBuilder(" Job Name : ").append(key)
				        .append(" enabled : ").append(response.get(key).toString()).toString());
			 
		 }
		 
		 // Arguments are read only after the status is printed, so a run with missing arguments
		 // still shows the parsed jobs before failing; args[1] must parse as an int.
		 String host = args[0];
		 int port = Integer.parseInt(args[1]);
		 String serverIp =  args[2]; 
		 
		 if(!response.isEmpty())
		 updatetoDb(port, host,response,serverIp);
		 
	}
	 
     
     /**
      * Marks every name in the chosen fixed list, true when the file references it and false
      * otherwise; names the file references but the list lacks are ignored. Any exception is
      * printed and leaves response without this file's jobs, since reading happens before any put.
      */
     private static void getResponse(String fileName,boolean blukrypt) {
    	 
		 try {
			List<String> enabledJobs = getEnabledJob(fileName);
			List<String> totalJobs;
			if(blukrypt)
				totalJobs = getBlukryptJobNames();
			else
				totalJobs = getParacloudJobNames();
			for(String str : totalJobs) {
				
				if(enabledJobs.contains(str))
					response.put(str, true);
				else
					response.put(str, false);
				
			 } 
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				} catch (Exception e) {
				
				e.printStackTrace();
				
			}
    	 
     }
     
     /**
      * Returns the bean names from "ref bean" lines in file order, keeping duplicates.
      */
     private static  List<String>  getEnabledJob(String fileName) throws FileNotFoundException {
    	 
         File inXmlFile = new File(fileName);
         Scanner sc = new Scanner(inXmlFile);
         String str = "";
         boolean skip = false;
         List<String> enabledJobs = new ArrayList<String>();
         System.out.println("The enabled job are :");
         while (sc.hasNextLine()) {
        	 str = sc.nextLine();
        	 // lines inside a multi-line XML comment are skipped
        	 if (!skip && str.contains("!--") && !str.contains("-->")) {
     	        // The opening line itself is dropped as well, so a reference on the same line as
     	        // the comment start is never collected.
     	        skip = true;
     	        continue;
     	    }
     	    // The closing line is also dropped, so text after the comment end on that line is
     	    // ignored. A comment that opens and closes on one line never sets skip and is handled
     	    // by the "--" test below instead.
     	    if (skip && str.contains("-->")) {
     	        skip = false;
     	        continue;
     	    }

         if (!skip) {
         	
        // Rejecting lines with "--" leaves out references commented out on a single line, such as
        // a ref bean wrapped in its own comment.
        if(str.contains("ref bean") && !str.contains("--")) {
  			    		
  			        
  				        // The name is the text after the first =" on the line. For <ref
  				        // bean="cronTrigger"/> the second token is cronTrigger"/>, and removing >,
  				        // quotes and slashes, then trimming, leaves cronTrigger.
  				        String[] tokens = str.split("=\"");
  				        
  				        String dbJobName = tokens[1].replace(">", "");
  				        dbJobName = dbJobName.replace("\"", "");
  				        dbJobName = dbJobName.replace("/", "");
  				        dbJobName = dbJobName.trim();
  				        enabledJobs.add(dbJobName);
  				       
  			    	}
         }
         }
         sc.close();
        	 
		return enabledJobs;
    	 
     }
     
     /**
      * Fixed names compared against the paracloud file; a name given twice only puts the same key
      * with the same result again.
      */
     private static List<String> getParacloudJobNames(){
    	 List<String> totalJobs = new ArrayList<String>();
    	 totalJobs.add("auditCleanerTimerTrigger");
    	 totalJobs.add("deleteTimerTrigger");
	 	 totalJobs.add("licenseCheckTrigger");
		 totalJobs.add("backupDeleteTimerTrigger");
		 totalJobs.add("diskSpaceNotifierTrigger");
		 totalJobs.add("fileSharingCleanerTrigger");
		 totalJobs.add("cronTrigger");
		 totalJobs.add("sendUserStorageLimitReachedTrigger");
		 totalJobs.add("externalStorageFileImageUpdateTrigger");
		 totalJobs.add("serverUpgradeCheck");
		 totalJobs.add("serverUpgradeCheck");
		 totalJobs.add("autoUserSyncFromADTimerTrigger");
		 totalJobs.add("sendAuditHistoryReport");
		 totalJobs.add("fileSharingCleanerTrigger");
		 totalJobs.add("authorizationTokenCleanerTimerTrigger");
		 totalJobs.add("sendCloudOverviewTrigger");
		 totalJobs.add("deleteBackupDataTrigger");
		 totalJobs.add("deletedUserCleanerTrigger");
		 totalJobs.add("deleteSyncOverviewTrigger");
		 totalJobs.add("tokenExpiryTrigger");
		 totalJobs.add("agentLastConnectionReportTrigger");
		 totalJobs.add("backupActivityNotifierTrigger");
		 totalJobs.add("backupOverviewExcelTrigger");
		 totalJobs.add("noBackupReportTrigger");
		 totalJobs.add("sendBackupHistory");
		 totalJobs.add("sendRestoreHistoryReport");
		 totalJobs.add("sendStorageUtilizationReport");
		 totalJobs.add("sendFailedBackupHistory");
		 totalJobs.add("sendBakcupOverviewReport");
		 totalJobs.add("checkLicenceExpiry");
		 totalJobs.add("backupBatchCleanerTrigger");
		 totalJobs.add("sendAuditHistoryReport");
		 totalJobs.add("supportLogsCleaner");
		 totalJobs.add("deleteduserDataCleanerTrigger");
		 totalJobs.add("autoUserSyncFromADDTimerTrigger");
		 totalJobs.add("aadTokenExpiryTrigger");
		 
		 return totalJobs;    	 
      }
     
     /**
      * Fixed names compared against the BluKrypt file.
      */
     private static List<String> getBlukryptJobNames(){
    	 
    	 List<String> totalJobs = new ArrayList<String>();
    	 totalJobs.add("backupUploadLatestJobTrigger");
		 totalJobs.add("restoreFailedLatestJobTrigger");
		 totalJobs.add("syncUploadJobTrigger");
		 totalJobs.add("blukryptDeleteExpiredSyncFilesTrigger");
		 totalJobs.add("dailyUserBackupOverviewTrigger");
		 totalJobs.add("failedFilesRetryJobTrigger");
		 totalJobs.add("backupFilesDeletionTrigger");
		 totalJobs.add("pgInfoCleanJobTrigger");
		 totalJobs.add("chunkDeletionJobTrigger");
		 totalJobs.add("deleteExternalStorageDataTimer");
		 totalJobs.add("deleteExternalFileImageTimer");
		 totalJobs.add("blackListUserCleanerJob");
		 
		 return totalJobs; 
    	 
     }
     
    
     /**
      * Connects to the parablu001 database and writes response to JOB_CONFIG. A fresh record
      * holding jobServerName and job is inserted when the collection is missing or when this
      * server has no record while another server does; otherwise the stored job map is merged with
      * response and written back with $set.
      */
     private static void updatetoDb(int port, String host,Map<String, Boolean> response,String serverIp) {
		
    		// Stays 0 for an empty collection, which sends an existing but empty collection past
    		// both insert branches to the final one.
    		long count = 0;
    		
    		String mongoClientURI="mongodb://<db_user>:<db_password>@"+host+":"+port;
    		
    	    MongoClient mongoClient = new MongoClient(new MongoClientURI(mongoClientURI));
            MongoDatabase db = mongoClient.getDatabase("parablu001");
            // Taken before any branch so the first one can tell a missing collection from an empty
            // one.
            boolean collectionExist = db.listCollectionNames().into(new ArrayList<String>()).contains("JOB_CONFIG");


            MongoCollection<Document> jobConfigCollection = db.getCollection("JOB_CONFIG");
            
            if(db.getCollection("JOB_CONFIG").count()>0)
            count = db.getCollection("JOB_CONFIG").count();
            // record is this server's own entry or null; jobServerNameExist is any entry that has
            // a jobServerName at all; with count they choose the branch below.
            Document record = jobConfigCollection.find(new BasicDBObject("jobServerName", serverIp)).first();
            Document jobServerNameExist = jobConfigCollection.find(new BasicDBObject("jobServerName", new BasicDBObject("$exists",true))).first();
            if (!collectionExist) {
                // create a collection
                db.createCollection("JOB_CONFIG");
                MongoCollection<Document> jobConfig = db.getCollection("JOB_CONFIG");
                Document document = new Document();
                document.put("jobServerName",serverIp);
                document.put("job",response);
                jobConfig.insertOne(document);
            }
            
            else if (collectionExist && count >1 && record == null) {
                MongoCollection<Document> jobConfig = db.getCollection("JOB_CONFIG");
                Document document = new Document();
                document.put("jobServerName",serverIp);
                document.put("job",response);
                jobConfig.insertOne(document);
            }
            else if (collectionExist && count >=1 && jobServerNameExist != null && record == null ) {
                MongoCollection<Document> jobConfig = db.getCollection("JOB_CONFIG");
                Document document = new Document();
                document.put("jobServerName",serverIp);
                document.put("job",response);
                jobConfig.insertOne(document);
            }
            else
            {
            	// Reached when this server already has a record, when the collection is empty, or
            	// when its single record has no jobServerName.
            	System.out.println(new StringBuilder("Collection exist ").append(collectionExist).toString());
            	MongoCollection<Document> jobConfig = db.getCollection("JOB_CONFIG");
            	Document filterDoc = record != null ? new Document("jobServerName", serverIp)
            			: new Document("jobServerName", new Document("$exists", false));
            	// jobStatus holds what is stored; resultedjobStatus is what gets written back.
            	Map<String, Boolean> jobStatus = new HashMap<String, Boolean>();
            	Map<String, Boolean> resultedjobStatus = new HashMap<String, Boolean>();

                // Reads only the record updated below: this server's own, else the one without
                // jobServerName.
                for (Iterator<Document> iter = jobConfig.find(filterDoc).iterator(); iter.hasNext();) {
                	 Document jobconf = iter.next();
                	 // The stored job map is read back from its string form: removing braces, the
                	 // word Document and all whitespace leaves pairs like
                	 // cronTrigger=true,deleteTimerTrigger=false, which are split on commas and
                	 // then on =.
                	 String menu = jobconf.get("job").toString();
                	 menu = menu.replace("{", "");
                	 menu = menu.replace("}", "");
                	 menu = menu.replace("Document", "");
                	 menu = menu.replaceAll("\\s","");
                	 for (String str : menu.split(",")) {


                         String[] ltr = str.split("=");
                         // parseBoolean gives true only for the text true in any case; anything
                         // else becomes false.
                         jobStatus.put(ltr[0], Boolean.parseBoolean(ltr[1]));
                     }
                 
                     }
                // Only jobs in response survive the merge: a stored value is kept for a job
                // already present, a new job takes its value from the file, and stored jobs absent
                // from response vanish when the map is replaced. Example: stored {a=false} and
                // response {a=true, b=true} give {a=false, b=true}.
                for(String keys : response.keySet()) {
                	if(!jobStatus.containsKey(keys))
                	{
                		 resultedjobStatus.put(keys, response.get(keys));
                		 System.out.println(new StringBuilder("existing not present ").append(keys).toString());
                		}
                	else {
                		 resultedjobStatus.put(keys, jobStatus.get(keys));
                		 System.out.println(new StringBuilder("old Value retained for the job ").append(keys).toString());
                	}
                	
                }
                System.out.println(new StringBuilder("count ::::: ").append(count).toString());
                    // When this server has a record, only that record is updated.
                    if(record != null) {
                                BasicDBObject searchQuery 
                                	  = new BasicDBObject().append("jobServerName", serverIp);
                                //create updatefields object containing colums to update
                                BasicDBObject updateQuery = new BasicDBObject();
                                updateQuery
                                  .append("$set", new BasicDBObject().append("job", resultedjobStatus));
                     
                             // Without upsert, this changes only the existing record and replaces
                             // its whole job field.
                             jobConfig.updateOne(searchQuery, updateQuery);
                     
                                         
                     	}else {
                     		 BasicDBObject searchQuery 
                           	  = new BasicDBObject().append("jobServerName", new BasicDBObject().append("$exists",false));
                           //create updatefields object containing colums to update
                           BasicDBObject updateQuery = new BasicDBObject();
                           BasicDBObject obj = new BasicDBObject();
                           obj.append("job", resultedjobStatus);
                           // Setting jobServerName here turns a record that had none into this
                           // server's, so later runs find it as record.
                           obj.append("jobServerName",serverIp);
                           updateQuery.put("$set",obj);
                                  
                          // An empty collection gets the record inserted.
                          jobConfig.updateOne(searchQuery, updateQuery, new UpdateOptions().upsert(true));
                     	}

                     	
                   
            }
            	                 
            mongoClient.close();
           
             
     }

}
