/*
 * Supplies the fixed key used by UserInfo's stored encoding and decoding.
 */
package cz.dornetix.login;

abstract class KeyProvider {

    protected static String getKey() {
        return "XOR_KEY_PLACEHOLDER";
    }
}
