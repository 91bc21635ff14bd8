package Utility.com.parablu;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

/** The MongoDB stand-in on 127.0.0.1:27017 for a test class, with an empty parablu001 for each test. */
abstract class MongoJobTest
{
   static MongoServer   server;

   static MongoClient   client;

   static MongoDatabase db;

   @TempDir
   Path                 dir;

   @BeforeAll
   static void startMongo() throws Exception
   {
      server = StandIns.startMongo();
      client = new MongoClient(new MongoClientURI(StandIns.PARABLU_URI));
      db = client.getDatabase("parablu001");
   }

   @AfterAll
   static void stopMongo()
   {
      client.close();
      server.shutdownNow();
   }

   @BeforeEach
   void emptyDatabase()
   {
      db.drop();
   }
}
