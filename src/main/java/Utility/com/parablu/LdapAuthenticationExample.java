/*
 * Binds to an LDAP server over ldaps on port 636 with simple authentication, using a DN built from
 * a user name and a base, then prints what the bound context can read. main opens one DirContext
 * and shares it across every step. It prints the base entry's attributes, runs a subtree search
 * through getSearchResult, lists the base's direct children, and prints the attributes of two
 * fixed entries. getSearchResult reports whether the search matched anything and passes the first
 * match's attributes to displayAttributes. A NamingException at any step skips the remaining steps
 * and is printed.
 */
package Utility.com.parablu;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapAuthenticationExample {

	public static void main(String[] args) {

		String username = "sampleuser,OU=adusers";
		String password = "<password>";
		String base = "DC=acme,DC=example";
		// The user name carries its own OU, so with the base appended the principal becomes
		// "CN=sampleuser,OU=adusers,DC=acme,DC=example".
		String dn = "CN="+username+","+base;
		String ipAddress = System.getProperty("ldapIP", "192.168.7.151");
		String ldapURL = new StringBuilder("ldaps://").append(ipAddress)
				.append(":636").toString();

		
		Hashtable<String, String> environment = new Hashtable<String, String>();
		// LdapCtxFactory is the JDK's built-in LDAP service provider.
		environment.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, ldapURL);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, dn);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		
		try {
			
			// Creating the context performs the bind, so bad credentials fail here with an
			// AuthenticationException and nothing below runs.
			DirContext authContext = new InitialDirContext(environment);
			NamingEnumeration<?> attrs = authContext.getAttributes(base).getAll();
			String key;
			while ( attrs.hasMore() )
			{
				BasicAttribute atributo = (BasicAttribute ) attrs.next();
				key = atributo.getID();
				// get() returns only the first value of the attribute, so a multi-valued attribute
				// prints just one value here.
				System.out.println(new StringBuilder().append(key).append("  ").append((String ) atributo.get()).toString());
			}
			
			// The filter and the search base are fixed strings that are independent of the base
			// used for the bind, and the result is true when at least one entry matches.
			if (getSearchResult(authContext, "sAMAccountName=fooUser", "DC=mycompany,DC=com")) {
				System.out.println("** FOUND ** ");
			} else {
				System.out.println("** NOT FOUND ** ");
			}
			
			// Get list of the top level objects
			System.out.println("********* get attributes of authContext.list(base) ***********");
			// list yields a NameClassPair for each immediate child of the base, not for deeper
			// entries, and the result reuses the attrs variable.
			attrs = authContext.list(base);
			while ( attrs.hasMore() )
			{
				NameClassPair atributo = (NameClassPair ) attrs.next();
				System.out.println(atributo.toString());
			}
			
			// read specific object attributes
			System.out.println("********* get attributes of fooUser ***********");
			String fooUser = "CN=fooUser,OU=SomeOrganizationUnit,DC=mycompany,DC=com";
			attrs = authContext.getAttributes(fooUser).getAll();
			while ( attrs.hasMore() )
			{
				BasicAttribute atributo = (BasicAttribute ) attrs.next();
				key = atributo.getID();
				// The value is appended as an Object, so non-string values print through toString.
				System.out.println(new StringBuilder().append(key).append("  ").append(atributo.get()).toString());
			}
			
			System.out.println("********* get attributes of DC=mycompany,DC=com ***********");
			attrs = authContext.getAttributes("DC=mycompany,DC=com").getAll();
			while ( attrs.hasMore() )
			{
				BasicAttribute atributo = (BasicAttribute ) attrs.next();
				key = atributo.getID();
				System.out.println(new StringBuilder().append(key).append("  ").append(atributo.get()).toString());
			}
			
			
			authContext.close();
		} catch (AuthenticationException ex) {
			ex.printStackTrace();
		} catch (NamingException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Searches the whole subtree under searchBase and returns true if at least one entry matches,
	 * printing the first match's attributes; any further matches are never read.
	 */
	private static final boolean getSearchResult(DirContext dirContext,
			String searchFilter, String searchBase) throws NamingException {
		boolean retVal = false;
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// The two timestamps in milliseconds bracket the search call.
		System.out.println("** Search Starts : " + System.currentTimeMillis());
		NamingEnumeration<?> searchResults = dirContext.search(searchBase,
				searchFilter, constraints);
		System.out.println("** Search Ends : " + System.currentTimeMillis());
		if (searchResults != null) {
			if (searchResults.hasMore()) {
				retVal = true;
				SearchResult searchResult = (SearchResult) searchResults.next();
				LdapAuthenticationExample
						.displayAttributes(searchResult.getAttributes());
			}
		}
		return retVal;
	}

	/**
	 * Prints every value of every attribute, one value per line, unlike main, which prints only
	 * the first value of each attribute; a null set prints a marker instead.
	 */
	private static void displayAttributes(Attributes attributes)
			throws NamingException {
		if (attributes != null) {
			NamingEnumeration enums = attributes.getAll();
			while (enums.hasMore()) {
				Attribute attribute = (Attribute) enums.next();
				System.out.println("Id :" + attribute.getID());
				NamingEnumeration namingEnum = attribute.getAll();
				while (namingEnum.hasMore()) {
					System.out.println("\t        = " + namingEnum.next());
				}
			}
		} else {
			System.out.println("*** No attributes ***");
		}
	}
}
