package Utility.com.parablu;

public class CrawlAdapterException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public CrawlAdapterException(String message)
   {
      super(message);
   }
}
