/*
 * Stand-in for the SafeNet hardware provider (a device, not rebuilt here). It is named SAFENET
 * and hands every algorithm on to the JDK's SUN, SunRsaSign and SunJCE providers by copying
 * their service entries.
 */
package au.com.safenet.crypto.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

public class SAFENETProvider extends Provider {

    public SAFENETProvider() {
        super("SAFENET", "1.0", "Stand-in for the SafeNet hardware provider");
        String[] names = {"SUN", "SunRsaSign", "SunJCE"};
        for (String name : names)
            for (Map.Entry<Object, Object> entry : Security.getProvider(name).entrySet())
                if (!((String) entry.getKey()).startsWith("Provider."))
                    put(entry.getKey(), entry.getValue());
    }
}
