package demo.jprov;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Enumeration;

/**
 * This class provides everything required for using the JProv Security Providers.
 * It adds the provider to the Security provider list if it is not registered yet.
 */
public class JProvProvider {
    private Provider provider;
    private String name;
    private String[] properties;

    /**
     * Reuses a provider already registered under this name. Otherwise only two known names are
     * loaded by class name, and any other name throws ProviderException.
     */
    public JProvProvider(String name) throws Throwable {
        this.name=name;

// Check to see if Provider exists in Security providers list
        provider=Security.getProvider(this.name);
        if(provider == null) {
            if(this.name.equals("SAFENET"))
                provider = (Provider) Class.forName("au.com.safenet.crypto.provider.SAFENETProvider").newInstance();
            else if(this.name.equals("SunJCE"))
                provider = (Provider) Class.forName("com.sun.crypto.provider.SunJCE").newInstance();
            else
                throw new ProviderException("Provider "+this.name+" Not Found...");
            // addProvider appends at the lowest priority, so providers registered earlier keep
            // their order.
            Security.addProvider(provider);
        }

// Build string array of provider properties
        Enumeration<?> e = provider.propertyNames();

// Insert alphabetically
        properties = new String[1];
        // Assumes at least one property. An empty provider makes nextElement throw
        // NoSuchElementException.
        properties[0]=(String)e.nextElement();
        int count=1;
        while(e.hasMoreElements()) {
            // Insertion sort. temp holds the sorted list plus the new name, then properties is
            // rebuilt with the new name before the first entry not less than it. For example, [A,
            // C] plus B gives [A, B, C].
            String[] temp = new String[count+1];
            temp[count] = (String)e.nextElement();
            for(int i=0;i<count;i++)
                temp[i]=properties[i];
            count++;
            properties = new String[count];
            boolean fin=false;
            for(int i=0;i<count-1;i++) {
                if(fin)
                    properties[i+1]=temp[i];
                else {
                    if(temp[i].compareTo(temp[count-1])<0)
                        properties[i]=temp[i];
                    else {
                        properties[i]=temp[count-1];
                        properties[i+1]=temp[i];
                        fin=true;
                    }
                }
            }
            // The new name sorts after every existing entry, so it goes last.
            if(fin==false)
                properties[count-1]=temp[count-1];
        }

    }

    /**
     * Removes whichever registered provider has this name, not only this one. The provider field
     * keeps its reference.
     */
    public void removeProvider(String name) {
		Security.removeProvider(name);
	}

    public Provider getProvider() {
        return provider;
    }

    public String getName() {
        return name;
    }

    public String[] getProperties() {
        return properties;
    }

/**
 * Returns the algorithms for the given category of provider
 * For example, "SecureRandom" or "Cipher"
 */
    public String[] getProperties(String property) {
        // Matches keys of the form "Category.Name" and strips the prefix, so "Cipher.AES" under
        // "Cipher" gives "AES". Attribute keys ("Cipher.AES SupportedModes") are skipped. Returns
        // an empty array when nothing matches.
        int count=0;
        for(int i=0;i<properties.length;i++)
            if(properties[i].startsWith(property+".") && properties[i].indexOf(' ')<0)
                count++;
        if(count==0)
            return new String[0];
        String[] list = new String[count];
        count=0;
        for(int i=0;i<properties.length;i++) {
            if(properties[i].startsWith(property+".") && properties[i].indexOf(' ')<0) {
                list[count]=properties[i].substring(property.length()+1);
                count++;
            }
        }
        return list;
    }

}
