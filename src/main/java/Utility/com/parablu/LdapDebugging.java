/*
 * Checks connectivity to MongoDB and to an LDAP server in one run. It connects to MongoDB and
 * prints the document count of the USER collection, then binds over ldaps and searches the domain
 * for one group entry. getLdapContext performs the bind, and getSearchControls supplies the
 * subtree scope and the attributes to return. The search uses both, and only uid is printed for
 * each hit. The hosts come from the mongoIP and ldapIP system properties.
 */
package Utility.com.parablu;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.configuration.ConfigurationException;

public class LdapDebugging {

	@SuppressWarnings("deprecation")
	public static void main(String[] args)
			throws ConfigurationException, NamingException {
		MongoClientURI uri = new MongoClientURI("mongodb://<user>:<password>@" + System.getProperty("mongoIP", "192.168.7.182") + ":27017/sampledb"); 
		   @SuppressWarnings("resource")
		MongoClient client = new MongoClient(uri); 
		   // The database name is taken from the path of the URI, here sampledb.
		   MongoDatabase db = client.getDatabase(uri.getDatabase());
		   System.out.println("connectivity success  ");
		   System.out.println(db.getCollection("USER").count());
		   String adUserName = "CN=testuser,OU=adusers,DC=acme,DC=example";
		   String adUserPassword = "<password>";
		   String adUrl = "ldaps://" + System.getProperty("ldapIP", "192.168.7.151") + ":636";
		   String adCn = "CN=sampleuser,OU=adusers,DC=acme,DC=example";
		   String adBase = "DC=acme,DC=example";

		    // getLdapContext ends the JVM when the bind fails, so the context used below is never
		    // null.
		    LdapContext ldapContext = getLdapContext(adUserName, adUserPassword, adUrl);
		    SearchControls searchControls = getSearchControls();
		    // Matches only entries that are groups and also have cn equal to adusers.
		    String searchFilter = "(&(objectClass=group)(cn=adusers))";
		    // The group is searched for under the whole domain, not under the bind user's own entry.
		    NamingEnumeration answer1 = ldapContext.search(adBase, searchFilter, searchControls);
		    while (answer1.hasMore()) {
				System.out.print("while loop11");

			    SearchResult rslt = (SearchResult)answer1.next();
			    Attributes attrs = rslt.getAttributes();
			    // get returns null when the entry has no uid, so such a hit prints "null"; uid is
			    // among the attributes that getSearchControls requests.
			    System.out.println(attrs.get("uid"));

			   }
		    // main declares NamingException, so an exception during the search propagates and this
		    // close is not reached.
		    ldapContext.close();
	}

	 /**
	  * Binds with simple authentication. On any NamingException it prints the trace and exits with
	  * status 1 instead of returning null.
	  */
	 private static LdapContext getLdapContext(String adUserName, String adUserPassword, String adUrl) {

		    LdapContext ctx = null;

		    try {
		        // Create the initial directory context
		        Hashtable env = new Hashtable();
		        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		        env.put(Context.SECURITY_AUTHENTICATION, "Simple");
		        env.put(Context.SECURITY_PRINCIPAL, adUserName);
		        env.put(Context.SECURITY_CREDENTIALS, adUserPassword);
		        env.put(Context.PROVIDER_URL, adUrl);
		        // With "follow", the provider chases referrals itself instead of raising a
		        // ReferralException for each one.
		        env.put(Context.REFERRAL, "follow");
		        // Passing null means the context is created without request controls.
		        ctx = new InitialLdapContext(env, null);
		        System.out.println("LDAP Connection: COMPLETE11");
		    } catch (NamingException nex) {
		        System.out.println("LDAP Connection: FAILED");
		        nex.printStackTrace();
		        System.exit(1);
		    }
		
		    return ctx;

		}
	 
	  /**
	   * Subtree scope searches the base entry and all its descendants, and the server returns only
	   * the seven listed attributes, so any other attribute is absent from each result.
	   */
	  private static SearchControls getSearchControls() {

		  SearchControls cons = new SearchControls();
		  cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		  String[] attrIDs = {"distinguishedName","sn","givenname","mail","displayName","thumbnailPhoto","uid"};
		  cons.setReturningAttributes(attrIDs);
		  return cons;
	}
	
}
