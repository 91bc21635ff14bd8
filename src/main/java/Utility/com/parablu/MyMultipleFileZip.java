/*
 * Writes files into a zip archive, and splits a file into 5 MiB chunks named by MD5 and joins
 * chunks back together. addFilesToZip moves the existing archive to a temp file, writes the given
 * files as entries under a path prefix, then copies back the old entries that zipEntryMatch says
 * were not replaced. splitAndWrite saves each chunk with write, hashes it with getMD5, and renames
 * it to partNNNNNN.<md5>. merge concatenates chunk files in sorted name order, which matches chunk
 * index because the number is zero-padded. main zips every file in one directory.
 */
package Utility.com.parablu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MyMultipleFileZip {

    public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
            String zipFile = "/home/sampleuser/AAd/a/test.zip";
            String[] srcFiles = { "/home/sampleuser/AAd/a/1.jar", "/home/sampleuser/AAd/a/2.jar",
                            "/home/sampleuser/AAd/a/3.jar" };
            List<String> fileNames = new ArrayList<String>();
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000004.7c4c1e12cbed82f1ccdb66068284a07d");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000009.58252b45f5dd6bd52eeb23b8d6a79ca3");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000008.f40413e2792305a3338273e0c8390505");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000007.ead79ab166f5059e88b1b5b473a2a552");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000002.421c8842b77bcd2287b81b637098d96");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000001.e398dd73a8e0b1374a890bda8a2e4773");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000003.5110c2e920b1465000746f376a0fe903");
            fileNames
                            .add("/home/sampleuser/AAd/a/b/part000005.3c15c8ba272363558d512b3021cf5ab7");

            // listFiles guarantees no order, so the order of entries in the zip follows whatever
            // the file system returns.
            File[] files = new File("/home/sampleuser/AAd/a/b/").listFiles();
            System.out.println(files.length);
          
            // Each entry name is the prefix followed by the file name, so a prefix "dir/" and a
            // file "x.bin" give the entry "dir/x.bin".
            MyMultipleFileZip.addFilesToZip(new File(zipFile), files,"/home/sampleuser/AAd/a/");
            
    }

    private static void addFilesToZip(File source, File[] files,String path)
    {
            try
            {
                    // A null suffix gives ".tmp", and the empty temp file is created at once in
                    // the default temp directory.
                    File tmpZip = File.createTempFile(source.getName(), null);
                    // When no archive exists yet, the temp file stays empty, ZipInputStream finds
                    // no entries, and the copy loop below adds nothing.
                    if(source.exists()){
                            Files.move(source.toPath(), tmpZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    if(!tmpZip.exists()){
                            tmpZip.createNewFile();
                    }
                    byte[] buffer = new byte[4096];
                    ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpZip));
                    // The existing archive now lies in tmpZip, so opening source for output loses
                    // none of its entries.
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(source));

                    for(int i = 0; i < files.length; i++)
                    {
                    	System.out.println("Inside first");
                    	InputStream in= new FileInputStream(files[i]);
                           
                            	 // Two files with the same name would produce the same entry name,
                            	 // which ZipOutputStream rejects with a ZipException that the
                            	 // catch below prints.
                            	 out.putNextEntry(new ZipEntry(path + files[i].getName()));
                            
                            for(int read = in.read(buffer); read > -1; read = in.read(buffer))
                            {
                                    out.write(buffer, 0, read);
                            }
                            out.closeEntry();
                            in.close();
                    }
                    
                  //Iterate over an entries in a Zip file  
                    for(ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry())
                    {
                    	System.out.println("Inside secound");
                        // Old entries whose names match a newly written file are skipped; copying
                        // them as well would produce a duplicate entry.
                        if(!zipEntryMatch(ze.getName(), files, path )){
                        	out.putNextEntry(ze);
                            
                            // zin.read reads only the current entry's data and returns -1 at its
                            // end, so each copy stops at the entry boundary.
                            for(int read = zin.read(buffer); read > -1; read = zin.read(buffer))
                            {
                                    out.write(buffer, 0, read);
                            }
                            out.closeEntry();
                        }
                    }
                   
                    out.close();
                    zin.close();
                    
                    
                    // The temp copy is deleted only after both streams are closed, when every old
                    // entry has been copied.
                    tmpZip.delete();
                   
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
    }

    /**
     * Returns true when any file's prefixed name equals the entry name exactly, comparing
     * case-sensitively and scanning all files for each entry.
     */
    private static boolean zipEntryMatch(String zeName, File[] files, String path) {
    
    	for(int i = 0; i < files.length; i++)
        {
        	if((path + files[i].getName()).equals(zeName) ) {
        		return true;
        	}

        }
		return false;
		
	}
    
    /**
     * Appends the chunks, in sorted name order, to destinationPath. Existing content there is
     * kept. Each chunk is read whole into memory. A chunk that cannot be read or written fails
     * the merge with its IOException.
     */
    public static void merge(List<String> nameList, String chunkFilePath, String destinationPath) throws IOException {

		final int fileNumber = nameList.size();
		System.out.println(" NUMBER  OF FILES " + fileNumber);

		try {

			// Sorts the caller's list in place; zero-padding keeps names in chunk order, so
			// "part000002..." sorts before "part000010...".
			Collections.sort(nameList);

			// Opened in append mode, so chunks are added after any existing content.
			FileOutputStream fos = new FileOutputStream(destinationPath, true);
			FileInputStream fis;
			File file;
			byte[] fileBytes;

			for (String name : nameList) {
				System.out.println(" PAth   " + chunkFilePath + "/" + name);
				file = new File(chunkFilePath + "/" + name);
				fis = new FileInputStream(file);
				// splitAndWrite makes chunks of at most 5 MiB, so the int cast and the buffer stay
				// small for its output.
				fileBytes = new byte[(int) file.length()];
				fis.read(fileBytes, 0, (int) file.length());
				fos.write(fileBytes);
				fos.flush();
				fis.close();
			}

			fos.close();

		} catch (Exception e) {

			System.out.println("Merge execution failed...!" + e);
			// Precise rethrow lets an Exception variable pass under "throws IOException", because
			// only IOException can reach this catch as a checked exception.
			throw e;
		}

		System.out.println("Merge was executed successfully.!");
	}

    /**
     * Returns a map from chunk MD5 to the chunk's final name, or an empty map when the source is
     * missing. Chunks with identical content share a key, and the later name wins. A 12 MiB file
     * becomes chunks of 5, 5 and 2 MiB named part000001, part000002 and part000003.
     */
    public static Map<String, String> splitAndWrite(String sourceFilePath,String destinationPath, String userName) throws IOException, NoSuchAlgorithmException {
    	// 5 MiB is 5,242,880 bytes.
    	int maxChunkSize= 5 * 1024 * 1024;
		File willBeRead = new File(sourceFilePath);
		Map<String, String> md5AndFileValueMap =  new HashMap<>();
		if(!willBeRead.exists()) {
			return md5AndFileValueMap;
		}
		long fileSize = willBeRead.length();
		// The count rises after each read, so the temp name uses index 0 while the final name of
		// the first chunk is part000001.
		int numberOfChunks = 0;
		byte[] temporary = null;
		String tempFileName = null;
		long totalBytesRead = 0;
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(
				willBeRead));) {
			while (totalBytesRead < fileSize) {
				String tempName = Integer.toString(numberOfChunks);

				long bytesRemaining = (fileSize - totalBytesRead);
				// The last chunk only holds the remaining bytes
				if (bytesRemaining < maxChunkSize) {
					// bytesRemaining is below an int value here, so the conversion cannot
					// overflow; once lowered, the size stays lowered for the rest of the loop.
					maxChunkSize = Integer.parseInt(Long.toString(bytesRemaining));
					System.out.println("CHUNK SIZE: " + maxChunkSize);
				}
				temporary = new byte[maxChunkSize];
				// A read may return fewer bytes than requested; totalBytesRead advances only by
				// the count actually read.
				int bytesRead = in.read(temporary, 0, maxChunkSize);

				if (bytesRead > 0) //If bytes read is not empty
		
				{
					totalBytesRead = totalBytesRead +bytesRead;
					numberOfChunks++;
				} 

				// temporary name: chunk index + source file name + user name
				tempFileName = destinationPath+tempName+willBeRead.getName()+userName;
				
				System.out.println(willBeRead.getName()+" NEW Temp name .................. " + tempFileName);
				write(temporary, tempFileName);
				

				// Rename the chunk after its MD5
				File tempFile = new File(tempFileName);
				String tempFileMd5 = getMD5(tempFile);

				// %06d pads the chunk number to six digits, so chunk 3 becomes "part000003."
				// followed by its digest.
				String newName = String.format("part%06d.%s", numberOfChunks,tempFileMd5);
				
				File renameFile = new File(destinationPath+newName);
				tempFile.renameTo(renameFile);
				
				md5AndFileValueMap.put(tempFileMd5, newName);
				
			}

		}
		return md5AndFileValueMap;
	}
   
   /**
    * Overwrites destinationFileName. Write errors are printed, then thrown to the caller.
    */
   public static void write(byte[] dataByteArray, String destinationFileName) throws IOException {
		
		try {
			
			// close flushes the buffered bytes to the file.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(destinationFileName));
			output.write(dataByteArray);
			output.close();
		} catch (Exception e) {
			System.out.println("  ********************EXCEPTION FAILED while writing of chunk file ***************** " +e);
			throw e;
		}

	}
   
   
   /**
    * Hashes the file in 8 KiB blocks. BigInteger with signum 1 treats the digest as positive, and
    * toString(16) drops leading zero digits, so the hex string can be shorter than 32 characters.
    */
   public static String getMD5(final File f) throws NoSuchAlgorithmException, FileNotFoundException {
		final MessageDigest digest = MessageDigest.getInstance("MD5");
		String output = "";
		try (final InputStream is = new FileInputStream(f);){
			
			final byte[] buffer = new byte[8192];
			int read = 0;
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			final byte[] md5sum = digest.digest();
			final BigInteger bigInt = new BigInteger(1, md5sum);
			output = bigInt.toString(16);
		} catch (final IOException e) {
			System.out.println("IOException trying to get md5" +e);
		}
		return output;
	}
}
