// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admob;

/** Native ad loader events (gms AdListener). */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}
}
