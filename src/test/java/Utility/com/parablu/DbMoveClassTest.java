package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

class DbMoveClassTest extends MongoJobTest
{
   static final Path     TOMCAT  = Path.of("/var/lib/tomcat-job1");

   static final String   CONFIG  = "WEB-INF/classes/spring-config/scheduler-context.xml";

   static final String[] ARGS    = { "127.0.0.1", "27017", "jobserver1" };

   static boolean        created;

   @BeforeAll
   static void writeSchedulerFiles() throws Exception
   {
      created = !Files.exists(TOMCAT);
      write(TOMCAT.resolve("webapps/paracloudjob").resolve(CONFIG), "<list>\n      <ref bean=\"cronTrigger\"/>\n"
               + "      <!-- <ref bean=\"deleteTimerTrigger\"/> -->\n      <!--\n      <ref bean=\"licenseCheckTrigger\"/>\n"
               + "      -->\n      <ref bean=\"supportLogsCleaner\" />\n</list>\n");
      write(TOMCAT.resolve("webapps/BluKryptJob").resolve(CONFIG), "<list>\n   <ref bean=\"syncUploadJobTrigger\"/>\n</list>\n");
   }

   static void write(Path file, String text) throws Exception
   {
      Files.createDirectories(file.getParent());
      Files.writeString(file, text);
   }

   @AfterAll
   static void removeSchedulerFiles() throws Exception
   {
      if (created)
      {
         try (Stream<Path> paths = Files.walk(TOMCAT))
         {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
         }
      }
   }

   @Test
   void insertsANewServersRecordWithTheJobsEnabledInTheFiles() throws Exception
   {
      String output = StandIns.output(() -> DbMoveClass.main(ARGS));

      assertTrue(output.contains(" Job Name : cronTrigger enabled : true"), output);
      assertTrue(output.contains(" Job Name : deleteTimerTrigger enabled : false"), output);
      assertEquals(1, db.getCollection("JOB_CONFIG").count());
      Document record = db.getCollection("JOB_CONFIG").find().first();
      assertEquals("jobserver1", record.getString("jobServerName"));
      Document job = (Document) record.get("job");
      assertEquals(true, job.getBoolean("cronTrigger"));
      assertEquals(true, job.getBoolean("supportLogsCleaner"));
      assertEquals(true, job.getBoolean("syncUploadJobTrigger"));
      assertEquals(false, job.getBoolean("deleteTimerTrigger"));
      assertEquals(false, job.getBoolean("licenseCheckTrigger"));
      assertEquals(false, job.getBoolean("chunkDeletionJobTrigger"));
   }

   @Test
   void insertsIntoAnEmptyCollectionThenMergesIntoThisServersOwnRecordAlone() throws Exception
   {
      MongoCollection<Document> jobs = db.getCollection("JOB_CONFIG");
      db.createCollection("JOB_CONFIG");
      StandIns.output(() -> DbMoveClass.main(ARGS));
      assertEquals(true, job("jobserver1").getBoolean("cronTrigger"));

      jobs.replaceOne(new Document(), new Document("jobServerName", "jobserver1").append("job", new Document("cronTrigger", false)));
      StandIns.output(() -> DbMoveClass.main(ARGS));
      assertEquals(false, job("jobserver1").getBoolean("cronTrigger"));
      assertEquals(true, job("jobserver1").getBoolean("syncUploadJobTrigger"));

      jobs.insertOne(new Document("jobServerName", "jobserver2").append("job", new Document("cronTrigger", true).append("deleteTimerTrigger", true)));
      StandIns.output(() -> DbMoveClass.main(ARGS));
      assertEquals(2, jobs.count());
      assertEquals(false, job("jobserver1").getBoolean("cronTrigger"));
      assertEquals(false, job("jobserver1").getBoolean("deleteTimerTrigger"));
   }

   static Document job(String server)
   {
      return (Document) db.getCollection("JOB_CONFIG").find(new Document("jobServerName", server)).first().get("job");
   }

   @Test
   void mergesARecordWithoutServerNameKeepingItsStoredValues() throws Exception
   {
      db.getCollection("JOB_CONFIG").insertOne(new Document("job",
               new Document("cronTrigger", false).append("deleteTimerTrigger", true)));

      StandIns.output(() -> DbMoveClass.main(ARGS));

      assertEquals(1, db.getCollection("JOB_CONFIG").count());
      Document record = db.getCollection("JOB_CONFIG").find().first();
      assertEquals("jobserver1", record.getString("jobServerName"));
      Document job = (Document) record.get("job");
      assertEquals(false, job.getBoolean("cronTrigger"));
      assertEquals(true, job.getBoolean("deleteTimerTrigger"));
      assertEquals(true, job.getBoolean("syncUploadJobTrigger"));
      assertEquals(false, job.getBoolean("licenseCheckTrigger"));
   }
}
