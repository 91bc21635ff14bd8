package com.parablu.pcbd.domain;

public class BackUpImage
{
   private String devicePath;

   private String fileName;

   private long   lastServerModifiedTime;

   private long   size;

   public String getDevicePath()
   {
      return devicePath;
   }

   public void setDevicePath(String devicePath)
   {
      this.devicePath = devicePath;
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String fileName)
   {
      this.fileName = fileName;
   }

   public long getLastServerModifiedTime()
   {
      return lastServerModifiedTime;
   }

   public void setLastServerModifiedTime(long lastServerModifiedTime)
   {
      this.lastServerModifiedTime = lastServerModifiedTime;
   }

   public long getSize()
   {
      return size;
   }

   public void setSize(long size)
   {
      this.size = size;
   }
}
