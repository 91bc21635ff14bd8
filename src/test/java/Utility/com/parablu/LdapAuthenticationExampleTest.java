package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

class LdapAuthenticationExampleTest
{
   InMemoryDirectoryServer directory;

   @BeforeEach
   void start() throws Exception
   {
      directory = StandIns.startDirectory();
   }

   @AfterEach
   void stop()
   {
      directory.shutDown(true);
   }

   @Test
   void bindsAndPrintsTheBaseTheFoundUserAndTheirAttributes() throws Exception
   {
      String output = StandIns.output(() -> LdapAuthenticationExample.main(new String[0]));

      assertTrue(output.contains("dc  acme\n"), output);
      assertTrue(output.contains("Id :sAMAccountName\n\t        = fooUser\n"), output);
      assertTrue(output.contains("** FOUND ** "), output);
      assertTrue(output.contains("OU=adusers: javax.naming.directory.DirContext"), output);
      assertTrue(output.contains("********* get attributes of fooUser ***********"), output);
      assertTrue(output.contains("mail  fooUser@mycompany.com\n"), output);
      assertTrue(output.substring(output.indexOf("get attributes of DC=mycompany,DC=com")).contains("dc  mycompany\n"), output);
      assertFalse(output.contains("Exception"), output);
   }

   @Test
   void wrongPasswordPrintsTheAuthenticationExceptionAndReadsNothing() throws Exception
   {
      directory.modify("CN=sampleuser,OU=adusers,DC=acme,DC=example",
               new Modification(ModificationType.REPLACE, "userPassword", "another"));

      String output = StandIns.output(() -> LdapAuthenticationExample.main(new String[0]));

      assertTrue(output.startsWith("javax.naming.AuthenticationException"), output);
      assertFalse(output.contains("dc  acme"), output);
   }
}
