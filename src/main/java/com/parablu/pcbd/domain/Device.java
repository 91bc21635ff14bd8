package com.parablu.pcbd.domain;

public class Device
{
   private String  deviceUUID;

   private String  destCollection;

   private Boolean decoupled;

   public String getDeviceUUID()
   {
      return deviceUUID;
   }

   public void setDeviceUUID(String deviceUUID)
   {
      this.deviceUUID = deviceUUID;
   }

   public String getDestCollection()
   {
      return destCollection;
   }

   public void setDestCollection(String destCollection)
   {
      this.destCollection = destCollection;
   }

   public Boolean isDecoupled()
   {
      return decoupled;
   }

   public void setDecoupled(Boolean decoupled)
   {
      this.decoupled = decoupled;
   }
}
