package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyMultipleFileZipTest
{
   static final Path FOLDER = Path.of("/home/sampleuser/AAd/a");

   @TempDir
   Path              dir;

   @Test
   void mainZipsTheFolderKeepingEntriesThatNoNewFileReplaces() throws Exception
   {
      boolean created = !Files.exists(Path.of("/home/sampleuser"));
      try
      {
         Files.createDirectories(FOLDER.resolve("b"));
         Files.writeString(FOLDER.resolve("b/x.txt"), "first x");
         Files.writeString(FOLDER.resolve("b/y.txt"), "first y");
         StandIns.output(() -> MyMultipleFileZip.main(new String[0]));
         assertEquals(Map.of("/home/sampleuser/AAd/a/x.txt", "first x", "/home/sampleuser/AAd/a/y.txt", "first y"), entries());

         Files.delete(FOLDER.resolve("b/y.txt"));
         Files.writeString(FOLDER.resolve("b/x.txt"), "second x");
         StandIns.output(() -> MyMultipleFileZip.main(new String[0]));
         assertEquals(Map.of("/home/sampleuser/AAd/a/x.txt", "second x", "/home/sampleuser/AAd/a/y.txt", "first y"), entries());
      } finally
      {
         Path root = created ? Path.of("/home/sampleuser") : FOLDER;
         try (Stream<Path> paths = Files.walk(root))
         {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
         }
      }
   }

   static Map<String, String> entries() throws Exception
   {
      Map<String, String> entries = new HashMap<>();
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(FOLDER.resolve("test.zip").toFile())))
      {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
         {
            entries.put(entry.getName(), new String(zip.readAllBytes()));
         }
      }
      return entries;
   }

   @Test
   void splitWritesChunksNamedByTheirMd5AndMergeRebuildsTheFile() throws Exception
   {
      byte[] original = new byte[10 * 1024 * 1024 + 1000];
      new Random(7).nextBytes(original);
      Path source = Files.write(dir.resolve("source.bin"), original);
      Path chunks = Files.createDirectories(dir.resolve("chunks"));

      Map<String, String> names = MyMultipleFileZip.splitAndWrite(source.toString(), chunks + "/", "user");

      assertEquals(3, names.size());
      int[] sizes = { 5 * 1024 * 1024, 5 * 1024 * 1024, 1000 };
      int offset = 0;
      for (int i = 0; i < sizes.length; i++)
      {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(original, offset, sizes[i]);
         String hex = new BigInteger(1, md5.digest()).toString(16);
         String name = String.format("part%06d.%s", i + 1, hex);
         assertEquals(name, names.get(hex));
         assertEquals(sizes[i], Files.size(chunks.resolve(name)));
         offset += sizes[i];
      }
      try (Stream<Path> files = Files.list(chunks))
      {
         assertEquals(3, files.count());
      }

      Path merged = dir.resolve("merged.bin");
      MyMultipleFileZip.merge(new ArrayList<>(names.values()), chunks.toString(), merged.toString());

      assertArrayEquals(original, Files.readAllBytes(merged));
   }

   @Test
   void splitOfAMissingSourceGivesAnEmptyMap() throws Exception
   {
      assertTrue(MyMultipleFileZip.splitAndWrite(dir.resolve("missing").toString(), dir + "/", "user").isEmpty());
   }

   @Test
   void aChunkThatCannotBeWrittenOrReadFailsTheSplitOrTheMerge() throws Exception
   {
      Path source = Files.write(dir.resolve("source.bin"), new byte[1000]);

      assertThrows(IOException.class, () -> MyMultipleFileZip.splitAndWrite(source.toString(), dir + "/missing/", "user"));
      String output = StandIns.output(() -> assertThrows(IOException.class,
               () -> MyMultipleFileZip.merge(new ArrayList<>(List.of("part000001.x")), dir.toString(), dir + "/merged.bin")));
      assertFalse(output.contains("successfully"), output);
   }
}
