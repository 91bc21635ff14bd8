/*
 * Prints mongo shell remove commands for every chunk md5 of BACKUP_143 entries that have a
 * storagePlace and a chunkFiles list, one against CHUNK_DETAIL and one against its numbered
 * collection; nothing is deleted by the program itself. The host comes from the mongoIP system
 * property, with a fixed default.
 */
package Utility.com.parablu;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class DeleteAzureBlobe {

public static void main(String[] args) throws ConfigurationException {
		
		MongoClientURI uri = new MongoClientURI("mongodb://<db_user>:<db_password>@" + System.getProperty("mongoIP", "192.168.7.13") + ":27017/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");
		MongoCollection bkpColl = db.getCollection("BACKUP_143");
		FindIterable<Document> files = bkpColl.find();
		for(Document file : files){
			if(!StringUtils.isEmpty(file.getString("storagePlace")) && file.get("chunkFiles")!= null){
				List<Document> chunks = (List<Document>) file.get("chunkFiles");
				for(Document chunk : chunks){
					System.out.println("db.CHUNK_DETAIL.remove({\"md5\":\""+chunk.getString("md5")+"\"})");
					String chunkCollName = getChunkNewCollectionName(chunk.getString("md5"));
					System.out.println("db."+chunkCollName+".remove({\"md5\":\""+chunk.getString("md5")+"\"})");
				}
			}
		}
	}

// chunk details are spread over 331 collections by the hash of the md5
private static String getChunkNewCollectionName(String md5) {
	// Arrays.hashCode of the platform-default bytes, then the remainder by 331 made non-negative,
	// gives 0 to 330; a hash of 700 maps to CHUNK_DETAIL_38, and so does -700.
	int hashCode = Arrays.hashCode(md5.getBytes());
	int chunkDetailDest = Math.abs(hashCode % 331);
	return "CHUNK_DETAIL_" + chunkDetailDest;
}

}
