/*
 * Reports whether a provider configuration is available after a load attempt.
 */
package cz.dornetix.login;

interface ConfigCallback {
    void onReady(boolean success);
}
