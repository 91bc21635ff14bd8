/*
 * Connects to the database named in the URI, with the host taken from the mongoIP property. In the
 * TEMP collection it deletes at most one document whose number field is 2, then at most one whose
 * number is 3, and prints each deleted count, 0 or 1. Any exception is printed and the run ends.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

public class MongoTest {

	public static void main(String[] args) {
		try{
			MongoClientURI uri = new MongoClientURI(
					"mongodb://<user>:<password>@" + System.getProperty("mongoIP", "192.168.7.182") + ":27017/sampledb");
			@SuppressWarnings("resource")
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection tempColl =  db.getCollection("TEMP");
			//Query 1 : Delete document with number 2
			   BasicDBObject document = new BasicDBObject();
			   document.put("number", 2);
			   // deleteOne removes only the first matching document, so other documents with the
			   // same number remain.
			   DeleteResult deleteOne = tempColl.deleteOne(document);
			   System.out.println(deleteOne.getDeletedCount());
			//Query 2 : Delete document with number 3
			   document = new BasicDBObject();
			   document.put("number", 3);
			   DeleteResult deleteOne1 = tempColl.deleteOne(document);
			   System.out.println(deleteOne1.getDeletedCount());
			   

			   System.out.println("Done");
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
