/*
 * Plain record that pairs an alias and an algorithm name with an arbitrary object and four
 * optional strings; toString prints them all on one line.
 */
package demo.jprov;

public class JProvAliasObject {
    public Object object;
    public String alias;
    public String algorithm;
    public String publicKey;
    public String privateKey;
    public String keyPair;
    public String certificate;

    /**
     * Copies field references only, so both instances share the same object.
     */
    public JProvAliasObject(JProvAliasObject o)
    {
        object = o.object;
        alias = o.alias;
        algorithm = o.algorithm;
        publicKey = o.publicKey;
        privateKey = o.privateKey;
        keyPair = o.keyPair;
        certificate = o.certificate;
    }

    public JProvAliasObject(String alias, String algorithm, Object object) {
        this.object=object;
        this.alias=alias;
        this.algorithm=algorithm;
        publicKey=null;
        privateKey=null;
        keyPair=null;
        certificate=null;
    }

    @Override
    public String toString()
    {
        // A new entry prints its unset strings as "null", so alias "k1" with algorithm "AES" gives
        // "k1 [AES,null,null,null,null]".
        return alias+" ["+algorithm+","+publicKey+","+privateKey+","+keyPair+","+certificate+"]";
    }

}
